package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_3675, the input utilities, with the kinds of key. */
public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        field_1668
    }
}
