package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

/** Stand-in for Fabric API (not to be had here): the events of a message from the server. */
public final class ClientReceiveMessageEvents {
    /** A listener that returns false hides the game message. */
    public static final Event<AllowGame> ALLOW_GAME = new Event<>();

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
