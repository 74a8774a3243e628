package net.fabricmc.api;

/** Stand-in for Fabric Loader (not to be had here): a client entrypoint of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
