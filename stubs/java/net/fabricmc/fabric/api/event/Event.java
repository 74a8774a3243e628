package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Fabric API (not to be had here): an event, which keeps its listeners in order. */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The stand-in client fires the event by calling each of these. */
    public List<T> listeners() {
        return listeners;
    }
}
