package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's API: runs tasks on the region that owns a chunk. */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);
}
