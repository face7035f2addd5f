/*
 * Keeps per-player state for the beacon checks in static maps keyed by player UUID, plus a tick
 * counter that onGlobalTick advances by one on each call. Grace deadlines and mining targets are
 * stamped from currentTick, so they only make sense when compared against that same counter.
 * onPlayerJoin drops the player's grace and search cooldown and rechecks any cached beacon.
 * onPlayerQuit and clearPlayer remove the player from each map, and onServerStopping empties all
 * of them along with BeaconGeometryCache. The periodic sweep removes expired grace entries and old
 * geometry snapshots.
 */
package com.obnevik.deepin.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class BeaconCache {
    /**
     * Maps a player's UUID to the beacon last cached for them. The map is public and writable from
     * outside. Here it is pruned on quit, on dimension unload, and on join when the beacon no
     * longer checks out.
     */
    public static final Map<UUID, BeaconInfo> cachedPlayersBeacons = new ConcurrentHashMap<>();

    /**
     * Holds an exclusive tick deadline per player; isInGrace is true only while currentTick is
     * below it.
     */
    private static final Map<UUID, Long> graceUntil = new ConcurrentHashMap<>();
    /**
     * Holds the tick passed to markSearch for each player, which searchAllowed compares against
     * the search cooldown.
     */
    private static final Map<UUID, Long> lastSearch = new ConcurrentHashMap<>();

    /**
     * Used when no config instance exists; a target older than this many ticks is ignored.
     */
    private static final long DEFAULT_MINING_TARGET_TTL_TICKS = 40L;

    /**
     * tick is the currentTick value at the moment recordMiningTarget ran.
     */
    public record MiningTarget(NamespacedKey dimension, Material block, long tick) {}
    private static final Map<UUID, MiningTarget> miningTargets = new ConcurrentHashMap<>();

    public record BeltGrant(int amplifier, int hasteRequirement, int hasteDuration) {}
    private static final Map<UUID, BeltGrant> beltGrants = new ConcurrentHashMap<>();

    /**
     * Replaces any earlier grant for the player; a null UUID is ignored.
     */
    public static void recordBeltGrant(UUID playerUuid, int amplifier, int hasteRequirement,
                                       int hasteDuration) {
        if (playerUuid == null) {
            return;
        }
        beltGrants.put(playerUuid, new BeltGrant(amplifier, hasteRequirement, hasteDuration));
    }

    /**
     * Same as the four-argument form, with a haste duration of 10.
     */
    public static void recordBeltGrant(UUID playerUuid, int amplifier, int hasteRequirement) {
        recordBeltGrant(playerUuid, amplifier, hasteRequirement, 10);
    }

    public static void clearBeltGrant(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        beltGrants.remove(playerUuid);
    }

    /**
     * Returns -1 when there is no grant or the UUID is null; BeltGuard treats any value of 0 or
     * more as a grant being present.
     */
    public static int beltAmplifier(UUID playerUuid) {
        if (playerUuid == null) {
            return -1;
        }
        BeltGrant grant = beltGrants.get(playerUuid);
        return grant == null ? -1 : grant.amplifier();
    }

    public static int beltHasteRequirement(UUID playerUuid, int defaultRequired) {
        if (playerUuid == null) {
            return defaultRequired;
        }
        BeltGrant grant = beltGrants.get(playerUuid);
        return grant == null ? defaultRequired : grant.hasteRequirement();
    }

    public static int beltHasteDuration(UUID playerUuid, int fallback) {
        if (playerUuid == null) {
            return fallback;
        }
        BeltGrant grant = beltGrants.get(playerUuid);
        return grant == null ? fallback : grant.hasteDuration();
    }

    private static final Map<UUID, Long> lastUnlockTick = new ConcurrentHashMap<>();

    public static void recordUnlock(UUID playerUuid, long tick) {
        if (playerUuid == null) {
            return;
        }
        lastUnlockTick.put(playerUuid, tick);
    }

    /**
     * Long.MIN_VALUE stands for no recorded unlock, and is also what a null UUID returns.
     */
    public static long lastUnlockTick(UUID playerUuid) {
        if (playerUuid == null) {
            return Long.MIN_VALUE;
        }
        Long t = lastUnlockTick.get(playerUuid);
        return t == null ? Long.MIN_VALUE : t;
    }

    public static void clearUnlock(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        lastUnlockTick.remove(playerUuid);
    }

    /**
     * Starts at 0 and only onGlobalTick advances it; onServerStopping does not reset it.
     */
    private static final AtomicLong TICK = new AtomicLong();

    private static final long DEFAULT_SWEEP_INTERVAL_TICKS = 6000L;
    private static final int DEFAULT_SEARCH_COOLDOWN_TICKS = 40;

    private BeaconCache() {
    }

    public static long currentTick() {
        return TICK.get();
    }

    public static void onServerStopping() {
        cachedPlayersBeacons.clear();
        graceUntil.clear();
        lastSearch.clear();
        miningTargets.clear();
        beltGrants.clear();
        lastUnlockTick.clear();
        BeaconGeometryCache.clear();
    }

    /**
     * The counter is incremented before anything else, so the first call sees tick 1. The sweep
     * runs when the new tick is a multiple of the interval, for example ticks 6000, 12000 and so
     * on with the default. A configured interval of 0 makes the % throw ArithmeticException.
     */
    public static void onGlobalTick() {
        long now = TICK.incrementAndGet();
        long sweepInterval = DEFAULT_SWEEP_INTERVAL_TICKS;
        DeepInConfig c = DeepInConfig.instance();
        if (c != null) {
            sweepInterval = c.tuning().cacheSweepIntervalTicks();
        }
        if (now % sweepInterval == 0) {
            // isInGrace already ignores passed deadlines, so this only frees entries; a deadline
            // equal to now counts as expired in both places.
            graceUntil.entrySet().removeIf(e -> now >= e.getValue());

            BeaconGeometryCache.sweep(now);
        }
    }

    /**
     * Example: grantGrace at tick 100 for 40 ticks stores 140, so the player is in grace on ticks
     * 100 to 139.
     */
    public static boolean isInGrace(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        Long until = graceUntil.get(playerUuid);
        return until != null && currentTick() < until;
    }

    /**
     * Overwrites any earlier deadline rather than extending it, so a shorter grant can cut a
     * longer one short.
     */
    public static void grantGrace(UUID playerUuid, long durationTicks) {
        if (playerUuid == null) {
            return;
        }
        graceUntil.put(playerUuid, currentTick() + durationTicks);
    }

    public static void clearGrace(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        graceUntil.remove(playerUuid);
    }

    /**
     * Only checks the cooldown and records nothing; callers pair it with markSearch. With a
     * cooldown of 40 and a last search at tick 100, searching is allowed again from tick 140. A
     * player with no recorded search is allowed, but a null UUID is refused.
     */
    public static boolean searchAllowed(UUID playerUuid, long now) {
        if (playerUuid == null) {
            return false;
        }
        int cooldown = DEFAULT_SEARCH_COOLDOWN_TICKS;
        DeepInConfig c = DeepInConfig.instance();
        if (c != null) {
            cooldown = c.tuning().searchCooldownTicks();
        }
        Long last = lastSearch.get(playerUuid);
        return last == null || now - last >= cooldown;
    }

    public static void markSearch(UUID playerUuid, long now) {
        if (playerUuid == null) {
            return;
        }
        lastSearch.put(playerUuid, now);
    }

    public static void resetSearch(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        lastSearch.remove(playerUuid);
    }

    /**
     * Ignored if any argument is null; otherwise replaces the player's target with one stamped at
     * the current tick.
     */
    public static void recordMiningTarget(UUID playerUuid, NamespacedKey dimension,
                                          Material block) {
        if (playerUuid == null || dimension == null || block == null) {
            return;
        }
        miningTargets.put(playerUuid, new MiningTarget(dimension, block, currentTick()));
    }

    /**
     * Returns null when there is no target, when the target is in another dimension or
     * currentDimension is null, or when it is older than the TTL. An age equal to the TTL still
     * passes: a target recorded at tick 100 with TTL 40 is returned through tick 140 and gives
     * null from 141. Stale targets stay in the map until they are replaced or cleared.
     */
    public static MiningTarget miningTarget(UUID playerUuid, NamespacedKey currentDimension) {
        if (playerUuid == null) {
            return null;
        }
        MiningTarget target = miningTargets.get(playerUuid);
        if (target == null) {
            return null;
        }
        long ttl = DEFAULT_MINING_TARGET_TTL_TICKS;
        DeepInConfig c = DeepInConfig.instance();
        if (c != null) {
            ttl = c.tuning().miningTargetTtlTicks();
        }
        if (!target.dimension().equals(currentDimension) || (currentTick() - target.tick()) > ttl) {
            return null;
        }
        return target;
    }

    public static void onPlayerQuit(Player player) {
        if (player == null) {
            return;
        }
        clearPlayer(player.getUniqueId());
    }

    /**
     * Geometry snapshots are keyed by position, not player, so they are left alone here.
     */
    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        cachedPlayersBeacons.remove(playerUuid);
        graceUntil.remove(playerUuid);
        lastSearch.remove(playerUuid);
        miningTargets.remove(playerUuid);
        beltGrants.remove(playerUuid);
        lastUnlockTick.remove(playerUuid);
    }

    /**
     * Only cached beacons are dropped; grace, cooldown and other per-player entries stay.
     */
    public static void onDimensionUnload(NamespacedKey dimension) {
        if (dimension == null) {
            return;
        }
        cachedPlayersBeacons.entrySet().removeIf(
                e -> e.getValue().dimension().equals(dimension));
    }

    /**
     * The cached beacon is kept only if it is in the player's current world, still provides the
     * required haste, and still has the player inside its area.
     */
    public static void onPlayerJoin(Player player) {
        if (player == null) {
            return;
        }
        UUID playerUuid = player.getUniqueId();
        clearGrace(playerUuid);
        resetSearch(playerUuid);
        BeaconInfo cachedBeacon = cachedPlayersBeacons.get(playerUuid);
        if (cachedBeacon == null) {
            return;
        }
        World world = player.getWorld();
        if (!cachedBeacon.dimension().equals(world.getKey())) {
            cachedPlayersBeacons.remove(playerUuid);
            return;
        }

        DeepInConfig config = DeepInConfig.instance();
        // A required haste level of 2 is used when no config is loaded.
        int requiredLevel = (config == null) ? 2 : config.hasteRequirement();

        // This lookup may recompute the snapshot through the geometry dispatcher. If no snapshot
        // is available afterwards, the beacon counts as not providing haste and is dropped.
        if (!BeaconGeometryCache.providesRequiredHaste(
                    world, cachedBeacon.x(), cachedBeacon.y(), cachedBeacon.z(), requiredLevel)
                || !Validations.isPlayerOnBeaconArea(player, cachedBeacon.x(), cachedBeacon.y(),
                        cachedBeacon.z(), cachedBeacon.power())) {
            cachedPlayersBeacons.remove(playerUuid);
        }
    }
}
