package org.bukkit.event;

/** Stand-in for the server API: something that happened, passed to listeners. */
public abstract class Event {
}
