package net.minecraftforge.client.settings;

/** Stand-in for Forge 47 (not to be had here): when a key mapping is active. */
public interface IKeyConflictContext {
}
