package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for the server API: a snapshot of a block, written back by {@link #update()}. */
public interface BlockState {
    Material getType();

    int getX();

    int getY();

    int getZ();

    boolean update();
}
