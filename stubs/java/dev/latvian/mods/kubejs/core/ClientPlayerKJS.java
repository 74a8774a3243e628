package dev.latvian.mods.kubejs.core;

import net.minecraft.class_2487;
import net.minecraft.nbt.CompoundTag;
import standin.StandInClient;

/**
 * Stand-in for KubeJS (not to be had here): what KubeJS adds to the client's player. One stand-in
 * serves both loaders, with the compound type of each naming.
 */
public interface ClientPlayerKJS {
    default void kjs$sendData(String channel, class_2487 data) {
        StandInClient.sendData(channel, data);
    }

    default void kjs$sendData(String channel, CompoundTag data) {
        StandInClient.sendData(channel, data);
    }
}
