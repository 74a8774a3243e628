package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import standin.StyledText;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; a chat text that can be coloured and appended to. */
public class MutableComponent extends StyledText implements Component {
    MutableComponent(String text) {
        super(text);
    }

    public MutableComponent m_130940_(ChatFormatting formatting) {
        setColor(formatting.name().toLowerCase(Locale.ROOT));
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        appendText((StyledText) sibling);
        return this;
    }
}
