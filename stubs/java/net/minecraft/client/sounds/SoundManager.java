package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the sound manager. */
public class SoundManager {
    public void m_120367_(SoundInstance sound) {
        StandInClient.playSound(sound.soundEventId());
    }
}
