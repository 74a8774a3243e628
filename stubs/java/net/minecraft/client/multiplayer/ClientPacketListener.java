package net.minecraft.client.multiplayer;

import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; the client's connection to the server. */
public class ClientPacketListener {
    public void m_246623_(String command) {
        StandInClient.print("[command] /" + command);
    }
}
