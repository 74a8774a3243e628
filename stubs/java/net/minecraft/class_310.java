package net.minecraft;

import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_310, the client, with a player in a world. */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724 = new class_746();
    private final class_1144 soundManager = new class_1144();
    private final class_634 networkHandler = new class_634();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        StandInClient.execute(task);
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
