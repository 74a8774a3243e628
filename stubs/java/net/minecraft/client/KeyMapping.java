package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;
import standin.KeyBinding;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; a key mapping, with the constructor Forge adds. */
public class KeyMapping extends KeyBinding {
    public KeyMapping(String description, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        super(keyCode);
    }

    public boolean m_90859_() {
        return consumeClick();
    }
}
