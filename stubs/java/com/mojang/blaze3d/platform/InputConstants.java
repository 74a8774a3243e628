package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the input constants, with the kinds of key. */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
