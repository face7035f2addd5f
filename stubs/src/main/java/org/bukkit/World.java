package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/** Stand-in for the server API: a world of blocks, chunks and players. */
public interface World extends Keyed {
    String getName();

    List<Player> getPlayers();

    Block getBlockAt(int x, int y, int z);

    BlockState getBlockState(int x, int y, int z);

    int getMinHeight();

    int getMaxHeight();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);
}
