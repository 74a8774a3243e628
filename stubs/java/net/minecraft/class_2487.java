package net.minecraft;

import standin.Compound;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2487, an NBT compound. */
public class class_2487 extends Compound {
    public void method_10582(String key, String value) {
        putString(key, value);
    }
}
