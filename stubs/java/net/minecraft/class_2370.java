package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2370, a registry that stores its entries by id. */
public class class_2370<T> implements class_2378<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();

    @Override
    public void add(class_2960 id, T entry) {
        if (entries.putIfAbsent(id.toString(), entry) != null) {
            throw new IllegalStateException("Already registered: " + id);
        }
    }
}
