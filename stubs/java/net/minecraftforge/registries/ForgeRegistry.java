package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import standin.Registry;

/** Stand-in for Forge 47 (not to be had here): a registry that stores its entries by id. */
public class ForgeRegistry<V> extends Registry<V> implements IForgeRegistry<V> {
    @Override
    public void register(ResourceLocation key, V value) {
        store(key, value);
    }
}
