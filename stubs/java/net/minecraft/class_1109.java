package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_1109, a sound played to the player. */
public class class_1109 implements class_1113 {
    private final class_3414 sound;

    private class_1109(class_3414 sound) {
        this.sound = sound;
    }

    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return new class_1109(sound);
    }

    @Override
    public String soundEventId() {
        return sound.toString();
    }
}
