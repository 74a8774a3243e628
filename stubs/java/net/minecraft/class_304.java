package net.minecraft;

import standin.KeyBinding;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_304, a key binding. */
public class class_304 extends KeyBinding {
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        super(code);
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public boolean method_1436() {
        return consumeClick();
    }
}
