/*
 * Bridges Bukkit player, block and world events into the shared beacon and upkeep code, turning
 * Bukkit objects into server handles through NmsBridge. Each joining or respawning player gets a
 * repeating per-tick task on their own entity scheduler. The task is tracked in playerLoops by
 * UUID, so a restart cancels the previous task first and quitting cancels it. Block damage and
 * breaks record the mined block per player. Placements, breaks and explosions that touch a beacon
 * invalidate its cached geometry and notify the region index. World unloads drop that dimension
 * from the beacon cache.
 */
package com.obnevik.deepin.paper;

import com.obnevik.deepin.BeaconCache;
import com.obnevik.deepin.BeaconGeometryCache;
import com.obnevik.deepin.MainListener;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper/Folia build: per-player upkeep loop and beacon cache/index maintenance
 * via Bukkit listeners.
 */
public final class DeepInListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Holds at most one upkeep task per player UUID, because startUpkeepLoop always cancels and
     * removes the old entry before putting the new one.
     */
    private final Map<UUID, ScheduledTask> playerLoops = new ConcurrentHashMap<>();

    public DeepInListener(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Starts this player's once-per-tick upkeep on the player's entity scheduler. */
    private void startUpkeepLoop(Player player) {
        UUID uuid = player.getUniqueId();
        // Cancels first so that a respawn, which starts the loop again without a quit in between,
        // does not leave two tasks ticking the same player.
        cancelUpkeepLoop(uuid);
        // Initial delay and period are both one tick, and the retired callback is null. The server
        // handle is looked up through NmsBridge on every run rather than captured once.
        ScheduledTask task = player.getScheduler().runAtFixedRate(
                plugin,
                t -> MainListener.onPlayerTick(NmsBridge.serverPlayer(player)),
                null, 1L, 1L);
        playerLoops.put(uuid, task);
    }

    private void cancelUpkeepLoop(UUID uuid) {
        ScheduledTask t = playerLoops.remove(uuid);
        if (t != null) {
            t.cancel();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Hop to the player's own scheduler before running the join logic.
        player.getScheduler().run(plugin,
                t -> MainListener.onPlayerJoined(NmsBridge.serverPlayer(player)), null);
        // The join logic is only scheduled, but the loop is registered right away; its first run
        // still comes one tick later.
        startUpkeepLoop(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Stops the per-tick upkeep before the beacon cache releases this player's state.
        cancelUpkeepLoop(player.getUniqueId());
        BeaconCache.onPlayerQuit(NmsBridge.serverPlayer(player));
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Clears the cached beacon data for this UUID and restarts the loop; the restart replaces
        // the running task through cancelUpkeepLoop.
        BeaconCache.clearPlayer(player.getUniqueId());
        startUpkeepLoop(player);
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        BeaconCache.onDimensionUnload(NmsBridge.level(event.getWorld()).dimension());
    }

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        recordMiningTarget(event.getPlayer(), event.getBlock());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        recordMiningTarget(event.getPlayer(), event.getBlock());
        // BlockBreakEvent fires before the block is removed, so handleBeaconBlock still sees a
        // beacon here.
        handleBeaconBlock(event.getBlock());
    }

    /** Records the block the player is mining, with its dimension, in the beacon cache. */
    private void recordMiningTarget(Player player, Block block) {
        BeaconCache.recordMiningTarget(player.getUniqueId(),
                NmsBridge.level(block.getWorld()).dimension(),
                NmsBridge.blockState(block).getBlock());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // BlockPlaceEvent fires after the block is set, so a newly placed beacon already reports
        // Material.BEACON.
        handleBeaconBlock(event.getBlock());
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // The blocks in the explosion list have not been destroyed yet, so beacons among them
        // still match the type check.
        for (Block block : event.blockList()) {
            handleBeaconBlock(block);
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            handleBeaconBlock(block);
        }
    }

    /** Invalidates the geometry cache and updates the region index for one affected block. */
    private void handleBeaconBlock(Block block) {
        // Non-beacon blocks are ignored, so only beacon changes touch the geometry cache or the
        // index.
        if (block.getType() != Material.BEACON) {
            return;
        }
        BlockPos pos = new BlockPos(block.getX(), block.getY(), block.getZ());
        BeaconGeometryCache.invalidate(NmsBridge.level(block.getWorld()).dimension(), pos);
        // onBeaconBlockChanged returns at once unless the region index was installed, which
        // happens only on Folia; on Paper only the geometry invalidation above has an effect.
        RegionBeaconIndex.onBeaconBlockChanged(NmsBridge.level(block.getWorld()), pos);
    }
}
