package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; a sound event. */
public class SoundEvent {
    private final ResourceLocation id;

    private SoundEvent(ResourceLocation id) {
        this.id = id;
    }

    public static SoundEvent m_262824_(ResourceLocation id) {
        return new SoundEvent(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
