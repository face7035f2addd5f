package org.bukkit.block;

/** Stand-in for the server API: the state of a block that holds data of its own. */
public interface TileState extends BlockState {
}
