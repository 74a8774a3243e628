package net.minecraftforge.api.distmarker;

/** Stand-in for Forge 47 (not to be had here): the side the game runs as; the stand-in client is always the client. */
public enum Dist {
    CLIENT
}
