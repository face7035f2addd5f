package com.obnevik.deepin.spigot;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Hides the difference between Spigot and Folia scheduling.
 */
public interface SchedulerBridge {
    Task runGlobalTick(Runnable task);

    Task runPlayerOnce(Player player, Runnable task);

    Task runPlayerFixedRate(Player player, Runnable task, long initialDelayTicks, long periodTicks);

    /**
     * Runs a task on the thread that owns the given chunk.
     */
    Task runRegionChunk(World world, int chunkX, int chunkZ, Runnable task);

    /**
     * Some implementations return a handle whose cancel does nothing.
     */
    interface Task {
        void cancel();
    }
}
