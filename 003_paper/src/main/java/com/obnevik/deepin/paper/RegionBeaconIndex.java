package com.obnevik.deepin.paper;

import com.obnevik.deepin.BeaconDiscovery;
import com.obnevik.deepin.BeaconGeometryCache;
import com.obnevik.deepin.BeaconInfo;
import com.obnevik.deepin.Validations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Region-wise beacon index used for beacon discovery on Folia.
 *
 * The index maps {@code (dimension, chunk) → beacons} for loaded chunks,
 * holding only beacons with beam access and a positive power level. It is
 * kept up to date from chunk load/unload events and beacon block changes;
 * scans and re-validations run on the region thread owning the chunk.
 */
public final class RegionBeaconIndex {

    private record ChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {}

    /**
     * Lists are never mutated after being stored; every update builds a new list and swaps it in.
     * That lets findCovering iterate without locking. Empty lists are never stored: the key is
     * removed instead.
     */
    private static final Map<ChunkKey, List<BeaconInfo>> INDEX = new ConcurrentHashMap<>();

    private static volatile JavaPlugin plugin;
    private static volatile boolean installed;

    private RegionBeaconIndex() {}

    /** Wires the index into the core: discovery strategy, re-validation dispatcher, and event maintenance. */
    public static void install(JavaPlugin javaPlugin) {
        // Later calls return without re-registering listeners or rescanning.
        if (installed) {
            return;
        }
        plugin = javaPlugin;
        installed = true;

        // Strategy and dispatcher are set before the existing chunks are scanned. Until those
        // queued scans finish, findCovering returns nothing for those chunks.
        BeaconDiscovery.setStrategy(RegionBeaconIndex::findCovering);
        BeaconGeometryCache.setDispatcher(RegionBeaconIndex::requestValid);

        javaPlugin.getServer().getPluginManager().registerEvents(new IndexUpdater(), javaPlugin);

        // Index chunks that are already loaded.
        for (World world : javaPlugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                requestScan(NmsBridge.level(world), chunk.getX(), chunk.getZ());
            }
        }
    }

    public static boolean isInstalled() {
        return installed;
    }

    /**
     * Every indexed beacon in {@code level} whose X/Z lie within
     * {@code radius} of {@code center}.
     */
    public static List<BeaconInfo> findCovering(ServerLevel level, BlockPos center, int radius) {
        List<BeaconInfo> found = new ArrayList<>();
        // The shift is floor division by 16 and stays correct for negatives. For example, center X
        // -5 with radius 10 gives chunks -15>>4 = -1 through 5>>4 = 0.
        int minChunkX = (center.getX() - radius) >> 4;
        int maxChunkX = (center.getX() + radius) >> 4;
        int minChunkZ = (center.getZ() - radius) >> 4;
        int maxChunkZ = (center.getZ() + radius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                List<BeaconInfo> chunkBeacons = INDEX.get(new ChunkKey(level.dimension(), cx, cz));
                if (chunkBeacons == null) {
                    continue;
                }
                for (BeaconInfo b : chunkBeacons) {
                    BlockPos pos = b.pos();
                    // The chunk range over-covers, so each beacon is checked against the exact
                    // square. Y is ignored.
                    if (Math.abs(pos.getX() - center.getX()) > radius
                            || Math.abs(pos.getZ() - center.getZ()) > radius) {
                        continue;
                    }
                    found.add(b);
                }
            }
        }
        return found;
    }

    /**
     * Runs {@link BeaconGeometryCache#validateAndCache} for one beacon on the
     * region thread that owns its chunk, then updates or drops its index entry.
     */
    private static void requestValid(ServerLevel level, BlockPos pos) {
        // The task is keyed by the beacon's chunk, so validation and the index update run on the
        // region thread owning that chunk.
        Bukkit.getRegionScheduler().run(plugin, NmsBridge.world(level), pos.getX() >> 4, pos.getZ() >> 4, t -> {
            BeaconGeometryCache.Snapshot snap = BeaconGeometryCache.validateAndCache(level, pos);
            if (snap.isValid()) {
                refreshBeacon(level, pos, snap.power());
            } else {
                removeBeacon(level, pos);
            }
        });
    }

    /** Schedules a (re)scan of one chunk on its region thread. */
    private static void requestScan(ServerLevel level, int chunkX, int chunkZ) {
        Bukkit.getRegionScheduler().run(plugin, NmsBridge.world(level), chunkX, chunkZ, t -> scanChunk(level, chunkX, chunkZ));
    }

    /**
     * Rebuilds the chunk's entry from its beacon block entities that have beam
     * access and a positive power level; drops it if the chunk isn't loaded.
     */
    private static void scanChunk(ServerLevel level, int chunkX, int chunkZ) {
        ChunkKey key = new ChunkKey(level.dimension(), chunkX, chunkZ);
        // Passing false never loads or generates the chunk. A chunk that is unloaded or not yet
        // FULL has its entry dropped.
        ChunkAccess access = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (!(access instanceof LevelChunk levelChunk)) {
            INDEX.remove(key);
            return;
        }

        List<BeaconInfo> found = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : levelChunk.getBlockEntities().entrySet()) {
            if (!(entry.getValue() instanceof BeaconBlockEntity)) {
                continue;
            }
            BlockPos pos = entry.getKey();
            if (!Validations.hasBeamAccess(level, pos)) {
                continue;
            }
            // Power is computed from the block entity's full saved NBT.
            CompoundTag tag = entry.getValue().saveWithFullMetadata(level.registryAccess());
            int power = Validations.computeBeaconLevel(tag);
            if (power <= 0) {
                continue;
            }
            found.add(new BeaconInfo(level.dimension(), pos, power));
        }
        // An empty result removes the key rather than storing an empty list.
        if (found.isEmpty()) {
            INDEX.remove(key);
        } else {
            INDEX.put(key, found);
        }
    }

    /** Writes a freshly computed power into the beacon's index entry, adding it when missing. */
    private static void refreshBeacon(ServerLevel level, BlockPos pos, int power) {
        ChunkKey key = new ChunkKey(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
        INDEX.compute(key, (k, list) -> {
            // A beacon missing from the index, as its chunk's scan saw it inactive, is added.
            BeaconInfo valid = new BeaconInfo(level.dimension(), pos, power);
            if (list == null) {
                return List.of(valid);
            }
            List<BeaconInfo> updated = new ArrayList<>(list.size() + 1);
            boolean listed = false;
            for (BeaconInfo b : list) {
                if (b.pos().equals(pos)) {
                    updated.add(valid);
                    listed = true;
                    continue;
                }
                updated.add(b);
            }
            if (!listed) {
                updated.add(valid);
            }
            return updated;
        });
    }

    /** Drops a no-longer-valid beacon from its index entry. */
    private static void removeBeacon(ServerLevel level, BlockPos pos) {
        ChunkKey key = new ChunkKey(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
        INDEX.compute(key, (k, list) -> {
            // Returning the same list leaves the mapping untouched; returning null below removes
            // the key once its last beacon is gone.
            if (list == null || list.stream().noneMatch(b -> b.pos().equals(pos))) {
                return list;
            }
            List<BeaconInfo> updated = new ArrayList<>(list.size());
            for (BeaconInfo b : list) {
                if (!b.pos().equals(pos)) {
                    updated.add(b);
                }
            }
            return updated.isEmpty() ? null : updated;
        });
    }

    /** Beacon block changed: re-scan its chunk. */
    public static void onBeaconBlockChanged(ServerLevel level, BlockPos pos) {
        // Without Folia the index is never installed, so this is a no-op and no scan is scheduled.
        if (!installed) {
            return;
        }
        requestScan(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static final class IndexUpdater implements Listener {
        @EventHandler
        public void onChunkLoad(ChunkLoadEvent event) {
            // Freshly generated chunks are not scanned.
            if (event.isNewChunk()) {
                return; // new chunks have no beacons yet
            }
            requestScan(NmsBridge.level(event.getWorld()), event.getChunk().getX(), event.getChunk().getZ());
        }

        @EventHandler
        public void onChunkUnload(ChunkUnloadEvent event) {
            // Removed straight from the event thread instead of through the region scheduler.
            INDEX.remove(new ChunkKey(NmsBridge.level(event.getWorld()).dimension(), event.getChunk().getX(), event.getChunk().getZ()));
        }
    }

}
