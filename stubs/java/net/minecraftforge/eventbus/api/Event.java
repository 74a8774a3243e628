package net.minecraftforge.eventbus.api;

/** Stand-in for Forge 47 (not to be had here): an event, which a listener may cancel. */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
