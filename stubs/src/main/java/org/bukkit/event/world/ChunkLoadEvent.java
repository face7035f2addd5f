package org.bukkit.event.world;

import org.bukkit.Chunk;

/** Stand-in for the server API: a chunk loads; new when it was just generated. */
public class ChunkLoadEvent extends ChunkEvent {
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
        this.newChunk = newChunk;
    }

    public boolean isNewChunk() {
        return newChunk;
    }
}
