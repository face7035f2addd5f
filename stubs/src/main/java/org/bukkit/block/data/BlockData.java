package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for the server API: the data of a block, as sent to a client. */
public interface BlockData {
    Material getMaterial();
}
