package net.minecraftforge.registries;

import net.minecraft.sounds.SoundEvent;

/** Stand-in for Forge 47 (not to be had here): the game's registries. */
public final class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>();

    private ForgeRegistries() {
    }
}
