package net.minecraft;

import standin.StandInClient;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_634, the client's connection to the server. */
public class class_634 {
    public void method_45730(String command) {
        StandInClient.print("[command] /" + command);
    }
}
