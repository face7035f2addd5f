package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Stand-in for the server API: a player starts digging a block. */
public class BlockDamageEvent extends BlockEvent {
    private final Player player;

    public BlockDamageEvent(Player player, Block block) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
