package org.bukkit.event.world;

import org.bukkit.World;

/** Stand-in for the server API: a world unloads. */
public class WorldUnloadEvent extends WorldEvent {
    public WorldUnloadEvent(World world) {
        super(world);
    }
}
