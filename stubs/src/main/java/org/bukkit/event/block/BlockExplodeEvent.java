package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/** Stand-in for the server API: a block explodes and destroys the listed blocks. */
public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block what, List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
