package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the server API: a player leaves. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
