package net.minecraft.nbt;

import standin.Compound;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; an NBT compound. */
public class CompoundTag extends Compound {
    public void m_128359_(String key, String value) {
        putString(key, value);
    }
}
