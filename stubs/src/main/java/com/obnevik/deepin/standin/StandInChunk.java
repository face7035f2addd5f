package com.obnevik.deepin.standin;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;

/** Stand-in server: a chunk of the world; its tile entities are its beacons. */
record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public BlockState[] getTileEntities() {
        return world.beaconStates(x, z);
    }
}
