package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2378, a registry. */
public interface class_2378<T> {
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        registry.add(id, entry);
        return entry;
    }

    void add(class_2960 id, T entry);
}
