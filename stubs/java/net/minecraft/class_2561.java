package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_2561, a chat text. */
public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    String getString();
}
