package com.obnevik.deepin.standin;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

/** Stand-in server: a snapshot of a block's type. */
class StandInBlockState implements BlockState {
    protected final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private final Material type;

    StandInBlockState(StandInWorld world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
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

    /** False, and nothing written, when the block was changed to another type since the snapshot. */
    @Override
    public boolean update() {
        if (world.type(x, y, z) != type) {
            return false;
        }
        write();
        return true;
    }

    /** Writes the state's own data back; a plain block has none beyond its type. */
    void write() {
    }
}
