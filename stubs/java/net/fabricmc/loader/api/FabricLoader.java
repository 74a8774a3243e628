package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.StandInClient;

/** Stand-in for Fabric Loader (not to be had here): the loader, with the game's config folder. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInClient::configDirectory;
    }

    Path getConfigDir();
}
