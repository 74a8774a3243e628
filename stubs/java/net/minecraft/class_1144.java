package net.minecraft;

import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_1144, the sound manager. */
public class class_1144 {
    public void method_4873(class_1113 sound) {
        StandInClient.playSound(sound.soundEventId());
    }
}
