package net.minecraftforge.client.settings;

/** Stand-in for Forge 47 (not to be had here): the key conflict contexts. */
public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME
}
