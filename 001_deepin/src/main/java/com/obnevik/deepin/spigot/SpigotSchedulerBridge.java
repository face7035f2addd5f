package com.obnevik.deepin.spigot;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spigot and Paper have one main thread, so every task, whatever player or chunk it is for, runs on
 * the BukkitScheduler there.
 */
public final class SpigotSchedulerBridge implements SchedulerBridge {
    private final JavaPlugin plugin;

    public SpigotSchedulerBridge(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Task runGlobalTick(Runnable task) {
        // Every tick, first on the next one.
        BukkitTask handle = plugin.getServer().getScheduler().runTaskTimer(plugin, task, 1L, 1L);
        return handle::cancel;
    }

    @Override
    public Task runPlayerOnce(Player player, Runnable task) {
        BukkitTask handle = plugin.getServer().getScheduler().runTask(plugin, task);
        return handle::cancel;
    }

    @Override
    public Task runPlayerFixedRate(Player player, Runnable task, long delay, long period) {
        BukkitTask handle = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period);
        return handle::cancel;
    }

    @Override
    public Task runRegionChunk(World world, int chunkX, int chunkZ, Runnable task) {
        BukkitTask handle = plugin.getServer().getScheduler().runTask(plugin, task);
        return handle::cancel;
    }
}
