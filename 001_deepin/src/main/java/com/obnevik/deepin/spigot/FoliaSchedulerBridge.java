package com.obnevik.deepin.spigot;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoliaSchedulerBridge implements SchedulerBridge {
    private final JavaPlugin plugin;

    public FoliaSchedulerBridge(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Task runGlobalTick(Runnable task) {
        // Runs on the global region scheduler every tick, first after one tick.
        ScheduledTask handle = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), 1L, 1L);
        return handle::cancel;
    }

    @Override
    public Task runPlayerOnce(Player player, Runnable task) {
        // The retired callback is null, so nothing runs if the player entity is retired first. No
        // handle is kept, so the returned task cannot cancel.
        player.getScheduler().run(plugin, t -> task.run(), null);
        return () -> {
        };
    }

    @Override
    public Task runPlayerFixedRate(Player player, Runnable task, long delay, long period) {
        // Also passes a null retired callback; cancelling goes through Folia's ScheduledTask. A
        // player already retired gets no task (a null handle), so the returned task cancels nothing.
        ScheduledTask handle = player.getScheduler().runAtFixedRate(plugin, t -> task.run(), null, delay, period);
        return handle == null ? () -> {
        } : handle::cancel;
    }

    /**
     * Runs the task on the region scheduler that owns the given chunk. The returned
     * handle does nothing when cancelled.
     */
    @Override
    public Task runRegionChunk(World world, int chunkX, int chunkZ, Runnable task) {
        plugin.getServer().getRegionScheduler().run(plugin, world, chunkX, chunkZ, t -> task.run());
        return () -> {
        };
    }
}
