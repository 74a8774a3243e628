package net.minecraft;

import dev.latvian.mods.kubejs.core.ClientPlayerKJS;
import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_746, the client's player, which KubeJS makes a ClientPlayerKJS. */
public class class_746 implements ClientPlayerKJS {
    public void method_7353(class_2561 message, boolean overlay) {
        StandInClient.showChat(message);
    }
}
