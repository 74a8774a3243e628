package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge 47 (not to be had here): a registry. */
public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);
}
