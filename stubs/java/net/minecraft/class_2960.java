package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2960, a namespaced id. */
public class class_2960 {
    private final String id;

    public class_2960(String namespace, String path) {
        this.id = namespace + ":" + path;
    }

    @Override
    public String toString() {
        return id;
    }
}
