package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Stand-in for the server API: an event about a block. */
public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block block) {
        this.block = block;
    }

    public final Block getBlock() {
        return block;
    }
}
