package net.minecraft;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the chat colours the mod uses. */
public enum ChatFormatting {
    GRAY,
    DARK_RED,
    DARK_GRAY,
    BLUE,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    GOLD
}
