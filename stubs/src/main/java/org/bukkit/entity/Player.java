package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

/** Stand-in for the server API: a connected player. */
public interface Player extends HumanEntity {
    boolean isOnline();

    void sendBlockChange(Location location, BlockData data);

    Spigot spigot();

    /** Spigot's chat extras; a server overrides what it supports. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("this server sends no chat components");
        }
    }
}
