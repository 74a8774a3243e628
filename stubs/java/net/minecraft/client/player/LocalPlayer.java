package net.minecraft.client.player;

import dev.latvian.mods.kubejs.core.ClientPlayerKJS;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the client's player, which KubeJS makes a ClientPlayerKJS. */
public class LocalPlayer implements ClientPlayerKJS {
    public final ClientPacketListener f_108617_ = new ClientPacketListener();

    public void m_5661_(Component message, boolean overlay) {
        StandInClient.showChat(message);
    }
}
