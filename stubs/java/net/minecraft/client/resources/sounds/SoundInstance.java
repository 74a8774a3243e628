package net.minecraft.client.resources.sounds;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; a sound to play. */
public interface SoundInstance {
    String soundEventId();
}
