package org.bukkit.command;

import org.bukkit.permissions.ServerOperator;

/** Stand-in for the server API: whoever sends a command and is sent its answers. */
public interface CommandSender extends ServerOperator {
    void sendMessage(String message);

    String getName();
}
