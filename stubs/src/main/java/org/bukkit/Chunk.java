package org.bukkit;

import org.bukkit.block.BlockState;

/** Stand-in for the server API: a 16 x 16 column of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    BlockState[] getTileEntities();
}
