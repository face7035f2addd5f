/*
 * Calls Validations, BeaconGeometryCache and BeaconCache directly, without loading the plugin
 * through a Rig, to check beacon range and area, which snapshots may give haste level 1 or 2, how
 * long a snapshot is reused, and when grace ends. Their methods are static, so time passes here
 * only through BeaconCache.onGlobalTick, and the geometry test drops any entry held for the origin
 * before its first snapshot.
 */
package com.obnevik.deepin.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevik.deepin.standin.Console;
import com.obnevik.deepin.standin.StandInServer;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Beacon range and area, what a beacon must offer, how long its geometry is trusted, and grace. */
class BeaconRulesTest {
    @TempDir
    Path dir;
    private StandInServer server;

    @BeforeEach
    void defaults() throws Exception {
        DeepInConfig.load(dir.resolve("config.json"));
        server = new StandInServer(dir, System.out);
    }

    private boolean onArea(double x, double y, double z) {
        return Validations.isPlayerOnBeaconArea(server.join("p", x, y, z), 0, 0, 0, 4);
    }

    @Test
    void theAreaReachesTheRangeAroundAndBelowAndEveryHeightAbove() {
        // The expected values fit 10 plus 10 a tier, held at tier 4's 50 for higher tiers: 0 gives
        // 10, 4 gives 50 and 7 still 50.
        assertEquals(10, Validations.getBeaconRange(0));
        assertEquals(50, Validations.getBeaconRange(4));
        assertEquals(50, Validations.getBeaconRange(7));
        assertTrue(Validations.isPointOnBeaconArea(50, 300, -50, 0, 0, 0, 4));
        assertFalse(Validations.isPointOnBeaconArea(51, 0, 0, 0, 0, 0, 4));
        assertTrue(Validations.isPointOnBeaconArea(0, -50, 0, 0, 0, 0, 4));
        assertFalse(Validations.isPointOnBeaconArea(0, -51, 0, 0, 0, 0, 4));
        // The box's center is floored to its block, then the box itself may still touch the area.
        assertFalse(onArea(-50.7, 1, 0.5));
        // These cases fit a box 0.3 to each side of its center: x 51.2 floors to block 51 but
        // reaches back to 50.9 in block 50, while 51.3 reaches only 51.0.
        assertTrue(onArea(51.2, 1, 0.5));
        assertFalse(onArea(51.3, 1, 0.5));
        assertTrue(onArea(0.5, -51.5, 0.5));
        assertFalse(onArea(0.5, -52, 0.5));
    }

    @Test
    void levelTwoNeedsAFullPyramidAndASecondHaste() {
        // Level 2 asks for tier 4 and either the third argument true or the fourth at 1; level 1
        // needs the second argument true, which a tier-4 snapshot without it fails.
        assertTrue(new BeaconGeometryCache.Snapshot(4, true, true, 1, 0).qualifies(2));
        assertTrue(new BeaconGeometryCache.Snapshot(4, true, false, 1, 0).qualifies(2));
        assertFalse(new BeaconGeometryCache.Snapshot(4, true, false, 0, 0).qualifies(2));
        assertFalse(new BeaconGeometryCache.Snapshot(3, true, true, 1, 0).qualifies(2));
        assertTrue(new BeaconGeometryCache.Snapshot(1, true, false, 0, 0).qualifies(1));
        assertFalse(new BeaconGeometryCache.Snapshot(4, false, true, 0, 0).qualifies(1));
    }

    @Test
    void geometryIsTrustedForFourTicksUnlessInvalidated() {
        Console console = new Console(server, System.out);
        for (int level = 1; level <= 4; level++) {
            for (int dx = -level; dx <= level; dx++) {
                for (int dz = -level; dz <= level; dz++) {
                    console.execute("setblock " + dx + " " + -level + " " + dz + " iron_block");
                }
            }
        }
        console.execute("setblock 0 0 0 beacon");
        console.execute("beacon 0 0 0 haste haste");
        World world = server.world();
        // Drops any snapshot already held for this point, so the first read is built from the
        // beacon just set.
        BeaconGeometryCache.invalidate(world.getKey(), 0, 0, 0);
        BeaconGeometryCache.Snapshot first = BeaconGeometryCache.snapshot(world, 0, 0, 0);
        assertTrue(first.qualifies(2));
        // Switching to speed changes the block, but for four global ticks the same snapshot object
        // is still returned.
        console.execute("beacon 0 0 0 speed");
        for (int tick = 0; tick < 4; tick++) {
            BeaconCache.onGlobalTick();
            assertSame(first, BeaconGeometryCache.snapshot(world, 0, 0, 0));
        }
        BeaconCache.onGlobalTick();
        assertFalse(BeaconGeometryCache.snapshot(world, 0, 0, 0).primaryIsHaste());
        console.execute("beacon 0 0 0 haste haste");
        BeaconGeometryCache.Snapshot cached = BeaconGeometryCache.snapshot(world, 0, 0, 0);
        // Invalidating forces a new snapshot before the ticks run out, and that snapshot sees the
        // haste pair set again.
        BeaconGeometryCache.invalidate(world.getKey(), 0, 0, 0);
        BeaconGeometryCache.Snapshot fresh = BeaconGeometryCache.snapshot(world, 0, 0, 0);
        assertNotSame(cached, fresh);
        assertTrue(fresh.qualifies(2));
    }

    @Test
    void graceEndsOnItsLastTick() {
        UUID player = UUID.randomUUID();
        // Granted for 3 ticks: still in grace after two global ticks, over after the third.
        BeaconCache.grantGrace(player, 3);
        BeaconCache.onGlobalTick();
        BeaconCache.onGlobalTick();
        assertTrue(BeaconCache.isInGrace(player));
        BeaconCache.onGlobalTick();
        assertFalse(BeaconCache.isInGrace(player));
    }
}
