package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_3414, a sound event. */
public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) {
        this.id = id;
    }

    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
