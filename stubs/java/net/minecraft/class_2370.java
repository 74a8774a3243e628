package net.minecraft;

import standin.Registry;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2370, a registry that stores its entries by id. */
public class class_2370<T> extends Registry<T> implements class_2378<T> {
    @Override
    public void add(class_2960 id, T entry) {
        store(id, entry);
    }
}
