package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_7923, the game's registries. */
public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2370<>();

    private class_7923() {
    }
}
