package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_1113, a sound to play. */
public interface class_1113 {
    String soundEventId();
}
