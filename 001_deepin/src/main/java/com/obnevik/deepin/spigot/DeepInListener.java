/*
 * Connects Bukkit events to the shared player, mining and beacon state. Joining schedules a
 * one-off join hook on the player's own scheduler and starts a per-tick upkeep loop, and respawn
 * restarts that loop. Quitting cancels the loop. The loops sit in a map keyed by player UUID.
 * Damaging or breaking a block records what the player is mining. Placing, breaking or exploding a
 * beacon invalidates its cached geometry and asks the region index to rescan its chunk. Breaks
 * that BeltGuard rejects are cancelled before any of this runs.
 */
package com.obnevik.deepin.spigot;

import com.obnevik.deepin.bukkit.BeaconCache;
import com.obnevik.deepin.bukkit.BeaconGeometryCache;
import com.obnevik.deepin.bukkit.BeltGuard;
import com.obnevik.deepin.bukkit.MainListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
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

public final class DeepInListener implements Listener {

    /**
     * Upkeep task per player UUID, so quit and respawn can find and cancel the running loop;
     * concurrent because scheduler threads and event threads may both touch it.
     */
    private final Map<UUID, SchedulerBridge.Task> playerLoops = new ConcurrentHashMap<>();

    private void startUpkeepLoop(Player player) {
        UUID id = player.getUniqueId();
        // Cancelling first keeps one loop per player when a respawn or repeated join calls this
        // again for a player who already has one.
        cancelUpkeepLoop(id);
        // Delay and period of 1 tick: the tick hook first runs on the next tick, then every tick
        // until cancelled.
        SchedulerBridge.Task task = Schedulers.get().runPlayerFixedRate(player, () -> MainListener.onPlayerTick(player), 1L, 1L);
        playerLoops.put(id, task);
    }

    private void cancelUpkeepLoop(UUID id) {
        SchedulerBridge.Task prev = playerLoops.remove(id);
        if (prev != null) prev.cancel();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Schedulers.get().runPlayerOnce(player, () -> MainListener.onPlayerJoined(player));
        startUpkeepLoop(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        cancelUpkeepLoop(player.getUniqueId());
        BeaconCache.onPlayerQuit(player);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Cached beacon state is dropped on respawn before the loop restarts, so the new loop
        // starts from empty state.
        BeaconCache.clearPlayer(player.getUniqueId());
        startUpkeepLoop(player);
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        BeaconCache.onDimensionUnload(event.getWorld().getKey());
    }

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        recordMiningTarget(event.getPlayer(), event.getBlock());
    }

    /**
     * HIGHEST runs after lower priorities, so a BeltGuard cancel here overrides earlier handlers
     * that left the break allowed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        if (BeltGuard.shouldCancelBreak(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            try {
                // Resends the real block so the client, which already shows it broken, redraws it;
                // a failure here is ignored because the break is already cancelled.
                event.getPlayer().sendBlockChange(event.getBlock().getLocation(), event.getBlock().getBlockData());
            } catch (Exception ignored) {
            }
            return;
        }
        // Only breaks that were not cancelled above record the target and update beacon state.
        recordMiningTarget(event.getPlayer(), event.getBlock());
        handleBeaconBlock(event.getBlock());
    }

    private void recordMiningTarget(Player player, Block block) {
        BeaconCache.recordMiningTarget(player.getUniqueId(), block.getWorld().getKey(), block.getType());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        handleBeaconBlock(event.getBlock());
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) handleBeaconBlock(block);
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) handleBeaconBlock(block);
    }

    private void handleBeaconBlock(Block block) {
        // Explosion handlers pass blocks before removal, so a beacon still reads as BEACON here;
        // every other block type is ignored.
        if (block.getType() != Material.BEACON) return;
        World world = block.getWorld();
        NamespacedKey dim = world.getKey();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        BeaconGeometryCache.invalidate(dim, x, y, z);
        // When the index is not installed, as on non-Folia servers, this call returns without
        // scanning.
        RegionBeaconIndex.onBeaconBlockChanged(world, x, y, z);
    }
}
