package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge 47 (not to be had here): fired when the game closes. */
public class GameShuttingDownEvent extends Event {
}
