package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the client, with a player in a world. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_ = new LocalPlayer();
    private final SoundManager soundManager = new SoundManager();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void execute(Runnable task) {
        StandInClient.execute(task);
    }

    public SoundManager m_91106_() {
        return soundManager;
    }
}
