package net.minecraft.network.chat;

/** Stand-in for Minecraft 1.20.1 on Forge (not to be had here): Mojang class name, SRG members; a chat text. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
