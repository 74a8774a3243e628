package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/** Stand-in for Fabric API (not to be had here): registers a mod's key bindings with the game. */
public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        REGISTERED.add(binding);
        return binding;
    }

    /** The bindings the stand-in client hands key presses to. */
    public static List<class_304> registered() {
        return REGISTERED;
    }
}
