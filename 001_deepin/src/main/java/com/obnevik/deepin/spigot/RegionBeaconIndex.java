package com.obnevik.deepin.spigot;

import com.obnevik.deepin.bukkit.BeaconDiscovery;
import com.obnevik.deepin.bukkit.BeaconGeometryCache;
import com.obnevik.deepin.bukkit.BeaconInfo;
import com.obnevik.deepin.bukkit.BeaconNbtReader;
import com.obnevik.deepin.bukkit.Validations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chunk-keyed index of active beacons, filled on the thread that owns each chunk.
 * Serves as the beacon discovery strategy and the geometry cache dispatcher once
 * installed. Entries are refreshed or dropped when a beacon is revalidated, and a
 * chunk's entries are rescanned on load and on beacon block changes and cleared on unload.
 */
public final class RegionBeaconIndex {

    /**
     * The dimension is part of the key so equal chunk coordinates in different worlds stay apart.
     */
    private record ChunkKey(NamespacedKey dimension, int chunkX, int chunkZ) {
    }

    /**
     * Lists stored here are replaced, never changed in place, so findCovering can iterate one
     * while another thread swaps it.
     */
    private static final Map<ChunkKey, List<BeaconInfo>> INDEX = new ConcurrentHashMap<>();

    private static volatile JavaPlugin plugin;
    private static volatile boolean installed;

    private RegionBeaconIndex() {}

    /**
     * Installs the index as discovery strategy and geometry dispatcher, registers its
     * listener and scans the chunks already loaded. Idempotent.
     */
    public static void install(JavaPlugin p) {
        // A second call returns before setting the strategy again or registering a second
        // listener.
        if (installed) return;
        plugin = p;
        installed = true;
        BeaconDiscovery.setStrategy(RegionBeaconIndex::findCovering);
        BeaconGeometryCache.setDispatcher(RegionBeaconIndex::requestValid);
        p.getServer().getPluginManager().registerEvents(new IndexUpdater(), p);
        // Scan the chunks that are already loaded at install.
        for (World world : p.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Each scan is queued to the thread that owns that chunk.
                requestScan(world, chunk.getX(), chunk.getZ());
            }
        }
    }

    public static boolean isInstalled() {
        return installed;
    }

    // ---- discovery path (BeaconDiscovery strategy) ------------------------------------------

    public static List<BeaconInfo> findCovering(World world, int centerX, int centerY, int centerZ, int radius) {
        List<BeaconInfo> found = new ArrayList<>();
        // Shifting right by 4 is floor division by 16 and also holds for negatives (-1 gives chunk
        // -1). For center 100 and radius 20, the chunks are 80>>4 = 5 through 120>>4 = 7.
        int minChunkX = (centerX - radius) >> 4;
        int maxChunkX = (centerX + radius) >> 4;
        int minChunkZ = (centerZ - radius) >> 4;
        int maxChunkZ = (centerZ + radius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                List<BeaconInfo> chunkBeacons = INDEX.get(new ChunkKey(world.getKey(), cx, cz));
                if (chunkBeacons == null) continue;
                for (BeaconInfo b : chunkBeacons) {
                    // Edge chunks can hold beacons outside the square, so each one is tested. The
                    // test uses x and z only; y is not checked.
                    if (Math.abs(b.x() - centerX) <= radius && Math.abs(b.z() - centerZ) <= radius) {
                        found.add(b);
                    }
                }
            }
        }
        return found;
    }

    // ---- validation path (BeaconGeometryCache dispatcher) -----------------------------------

    private static void requestValid(World world, int x, int y, int z) {
        // Validation runs on the chunk's owning thread. A valid result updates the entry and an
        // invalid one drops it.
        Schedulers.get().runRegionChunk(world, x >> 4, z >> 4, () -> {
            BeaconGeometryCache.Snapshot snap = BeaconGeometryCache.validateAndCache(world, x, y, z);
            if (snap.isValid()) {
                // refreshBeacon updates a listed entry, or adds the beacon when its chunk's scan
                // missed it.
                refreshBeacon(world, x, y, z, snap.power());
            } else {
                removeBeacon(world, x, y, z);
            }
        });
    }

    // ---- scan / refresh ---------------------------------------------------------------------

    private static void requestScan(World world, int chunkX, int chunkZ) {
        Schedulers.get().runRegionChunk(world, chunkX, chunkZ, () -> scanChunk(world, chunkX, chunkZ));
    }

    /** Must run on the thread that owns this chunk. */
    private static void scanChunk(World world, int chunkX, int chunkZ) {
        ChunkKey key = new ChunkKey(world.getKey(), chunkX, chunkZ);
        // If the chunk unloaded before the task ran, its entries are dropped rather than loading
        // it again.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            INDEX.remove(key);
            return;
        }
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        List<BeaconInfo> found = new ArrayList<>();
        for (BlockState state : chunk.getTileEntities()) {
            if (state.getType() != Material.BEACON) continue;
            int x = state.getX(), y = state.getY(), z = state.getZ();
            // Beacons without beam access, or whose data is missing or inactive, are not listed.
            if (!Validations.hasBeamAccess(world, x, y, z)) continue;
            BeaconNbtReader.BeaconData data = BeaconNbtReader.read(state);
            if (data == null || !data.isActive()) continue;
            found.add(new BeaconInfo(world.getKey(), x, y, z, data.power()));
        }
        // An empty chunk keeps no key, which findCovering skips through its null check.
        if (found.isEmpty()) {
            INDEX.remove(key);
        } else {
            INDEX.put(key, found);
        }
    }

    private static void refreshBeacon(World world, int x, int y, int z, int power) {
        ChunkKey key = new ChunkKey(world.getKey(), x >> 4, z >> 4);
        // compute makes the read, copy and replace atomic for this key.
        INDEX.compute(key, (k, list) -> {
            // A beacon that the chunk's scan missed, as inactive then, is added.
            BeaconInfo valid = new BeaconInfo(world.getKey(), x, y, z, power);
            if (list == null) return List.of(valid);
            List<BeaconInfo> next = new ArrayList<>(list.size() + 1);
            boolean listed = false;
            for (BeaconInfo b : list) {
                if (b.x() == x && b.y() == y && b.z() == z) {
                    next.add(valid);
                    listed = true;
                } else {
                    next.add(b);
                }
            }
            if (!listed) next.add(valid);
            return next;
        });
    }

    private static void removeBeacon(World world, int x, int y, int z) {
        ChunkKey key = new ChunkKey(world.getKey(), x >> 4, z >> 4);
        INDEX.compute(key, (k, list) -> {
            if (list == null) return null;
            // Skip the copy when this chunk does not list the beacon.
            if (list.stream().noneMatch(b -> b.x() == x && b.y() == y && b.z() == z)) return list;
            List<BeaconInfo> next = new ArrayList<>(list.size());
            for (BeaconInfo b : list) {
                if (b.x() != x || b.y() != y || b.z() != z) next.add(b);
            }
            // Returning null removes the key when its last beacon goes.
            return next.isEmpty() ? null : next;
        });
    }

    /** Rescans the chunk of a beacon block that was placed, broken or exploded. */
    public static void onBeaconBlockChanged(World world, int x, int y, int z) {
        // Before install, as on Spigot, nothing is indexed.
        if (!installed) return;
        requestScan(world, x >> 4, z >> 4);
    }

    // ---- listener ---------------------------------------------------------------------------

    private static final class IndexUpdater implements Listener {

        @EventHandler
        public void onChunkLoad(ChunkLoadEvent event) {
            // Newly generated chunks have no beacons yet; a later placement triggers the scan.
            if (event.isNewChunk()) return;
            requestScan(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
        }

        @EventHandler
        public void onChunkUnload(ChunkUnloadEvent event) {
            // Entries are dropped straight away on unload, without a queued scan.
            INDEX.remove(new ChunkKey(event.getWorld().getKey(), event.getChunk().getX(), event.getChunk().getZ()));
        }
    }
}
