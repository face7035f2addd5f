/*
 * Caches a snapshot of each beacon's power and haste effects, keyed by dimension and position and
 * stamped with the BeaconCache tick. snapshot reuses an entry that is no older than the TTL;
 * otherwise it asks the dispatcher to refresh it and rereads the map. The default dispatcher
 * recomputes synchronously, but another dispatcher may leave the old entry, or none, for that
 * call. A recompute that fails at any step stores an invalid snapshot with power 0, and
 * BeaconCache's sweep evicts entries older than the eviction age.
 */
package com.obnevik.deepin.bukkit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;

public final class BeaconGeometryCache {

    private static final long DEFAULT_TTL_TICKS = 4L;

    /**
     * This is 400 ticks with the default TTL of 4.
     */
    private static final long DEFAULT_EVICT_AFTER_TICKS = DEFAULT_TTL_TICKS * 100L;

    public record Snapshot(int power, boolean primaryIsHaste, boolean secondaryIsHaste,
                           int primaryAmplifier, long computedAtTick) {
        static Snapshot invalid(long now) {
            return new Snapshot(0, false, false, 0, now);
        }

        public boolean isValid() {
            return power > 0;
        }

        /**
         * From level 2 up, the beacon needs power 4 and either haste as its secondary effect or a
         * primary haste amplifier of at least level minus 1. For example, level 2 with primary
         * amplifier 1 passes, while amplifier 0 with no secondary does not. Below level 2, only
         * the primary effect is checked.
         */
        public boolean qualifies(int requiredLevel) {
            return requiredLevel >= 2
                    ? (power >= 4
                            && (secondaryIsHaste
                                || (primaryIsHaste && primaryAmplifier >= requiredLevel - 1)))
                    : primaryIsHaste;
        }
    }

    public interface RecomputeDispatcher {
        void requestValid(World world, int x, int y, int z);
    }

    private record Key(NamespacedKey dimension, int x, int y, int z) {
    }

    private static final ConcurrentMap<Key, Snapshot> CACHE = new ConcurrentHashMap<>();

    private static volatile RecomputeDispatcher dispatcher =
            BeaconGeometryCache::recomputeInline;

    private BeaconGeometryCache() {
    }

    public static void setDispatcher(RecomputeDispatcher newDispatcher) {
        if (newDispatcher != null) {
            dispatcher = newDispatcher;
        }
    }

    /**
     * Levels of 0 or less need no beacon and pass without a lookup.
     */
    public static boolean providesRequiredHaste(World world, int x, int y, int z,
                                                int requiredLevel) {
        if (requiredLevel <= 0) {
            return true;
        }
        Snapshot snapshot = snapshot(world, x, y, z);
        return snapshot != null && snapshot.qualifies(requiredLevel);
    }

    public static Snapshot snapshot(World world, int x, int y, int z) {
        long now = BeaconCache.currentTick();
        Key key = new Key(world.getKey(), x, y, z);
        Snapshot snapshot = CACHE.get(key);
        // Example with TTL 4: a snapshot computed at tick 10 is reused through tick 14 and
        // refreshed from tick 15.
        if (snapshot == null || now - snapshot.computedAtTick() > ttlTicks()) {
            dispatcher.requestValid(world, x, y, z);
            snapshot = CACHE.get(key);
        }
        return snapshot;
    }

    /**
     * Recomputes and overwrites the entry whatever its age.
     */
    public static Snapshot validateAndCache(World world, int x, int y, int z) {
        Snapshot snapshot = recompute(world, x, y, z, BeaconCache.currentTick());
        CACHE.put(new Key(world.getKey(), x, y, z), snapshot);
        return snapshot;
    }

    public static void invalidate(NamespacedKey dimension, int x, int y, int z) {
        CACHE.remove(new Key(dimension, x, y, z));
    }

    static void sweep(long now) {
        CACHE.entrySet().removeIf(
                e -> now - e.getValue().computedAtTick() > evictTicks());
    }

    static void clear() {
        CACHE.clear();
    }

    private static long ttlTicks() {
        DeepInConfig c = DeepInConfig.instance();
        return c == null ? DEFAULT_TTL_TICKS : c.tuning().geometryCacheTtlTicks();
    }

    private static long evictTicks() {
        DeepInConfig c = DeepInConfig.instance();
        return c == null ? DEFAULT_EVICT_AFTER_TICKS : c.tuning().geometryCacheEvictTicks();
    }

    private static void recomputeInline(World world, int x, int y, int z) {
        long now = BeaconCache.currentTick();
        long ttl = ttlTicks();
        Key key = new Key(world.getKey(), x, y, z);
        // Freshness is checked again inside compute because another caller may have refreshed the
        // entry since snapshot read it. compute also stops two callers from recomputing the same
        // key at once.
        CACHE.compute(key, (k, existing) -> {
            if (existing != null && now - existing.computedAtTick() <= ttl) {
                return existing;
            }
            return recompute(world, x, y, z, now);
        });
    }

    private static Snapshot recompute(World world, int x, int y, int z, long now) {
        BlockState state = world.getBlockState(x, y, z);
        if (state.getType() != Material.BEACON) {
            // Invalid results are stamped too, so a position that is not a beacon is not reread
            // until the TTL passes.
            return Snapshot.invalid(now);
        }
        if (!Validations.hasBeamAccess(world, x, y, z)) {
            return Snapshot.invalid(now);
        }
        try {
            BeaconNbtReader.BeaconData data = BeaconNbtReader.read(state);
            if (data == null || !data.isActive()) {
                return Snapshot.invalid(now);
            }
            return new Snapshot(data.power(), data.primaryIsHaste(), data.secondaryIsHaste(),
                    data.primaryAmplifier(), now);
        } catch (Exception e) {
            // The error is logged and cached as an invalid snapshot instead of being propagated.
            DeepInBukkit.LOGGER.error("Error reading beacon data at ({}, {}, {}): {}", x, y, z,
                    e.getMessage());
            return Snapshot.invalid(now);
        }
    }
}
