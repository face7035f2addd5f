package com.obnevik.deepin.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** Stand-in server: a block position; reads and writes go to the world. */
record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.set(x, y, z, type);
    }

    @Override
    public BlockState getState() {
        return world.getBlockState(x, y, z);
    }

    /**
     * Holds only the material; Bukkit's block data also holds the block's properties, such as
     * facing or age.
     */
    @Override
    public BlockData getBlockData() {
        Material type = getType();
        return () -> type;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
