package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Stand-in for the server API: one block position in a world. */
public interface Block {
    Material getType();

    void setType(Material type);

    BlockState getState();

    BlockData getBlockData();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
