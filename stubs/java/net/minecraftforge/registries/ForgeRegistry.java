package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge 47 (not to be had here): a registry that stores its entries by id. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<String, V> entries = new LinkedHashMap<>();

    @Override
    public void register(ResourceLocation key, V value) {
        if (entries.putIfAbsent(key.toString(), value) != null) {
            throw new IllegalStateException("Already registered: " + key);
        }
    }
}
