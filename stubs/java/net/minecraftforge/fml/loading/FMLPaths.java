package net.minecraftforge.fml.loading;

import java.nio.file.Path;

import standin.StandInClient;

/** Stand-in for Forge 47 (not to be had here): the game's folders. */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return StandInClient.configDirectory();
    }
}
