package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge 47 (not to be had here): an event bus. */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to each listener of its type; true when a listener canceled it. */
    boolean post(Event event);
}
