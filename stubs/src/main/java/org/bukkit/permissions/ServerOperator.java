package org.bukkit.permissions;

/** Stand-in for the server API: something that may be a server operator. */
public interface ServerOperator {
    boolean isOp();
}
