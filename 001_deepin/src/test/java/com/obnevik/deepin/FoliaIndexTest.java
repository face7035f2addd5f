/*
 * Starts the Folia form of the Rig and, after each chunk or beacon event, counts the beacons the
 * region index reports around the origin, so each assertion shows whether that event alone updated
 * the index. The index is reached only by reflection.
 */
package com.obnevik.deepin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Folia region index keeps its beacons in step with chunk loads and unloads and beacon changes. */
class FoliaIndexTest {
    @TempDir
    Path root;

    /**
     * Calls the static findCovering by reflection at y 0 with radius 20 and keeps only the size of
     * the returned list, so 1 means the origin beacon is indexed and 0 that it is not.
     */
    private static int indexed(Rig rig, int x, int z) throws Exception {
        return ((List<?>) rig.pluginClass("com.obnevik.deepin.spigot.RegionBeaconIndex")
                .getMethod("findCovering", World.class, int.class, int.class, int.class, int.class)
                .invoke(null, rig.server.world(), x, 0, z, 20)).size();
    }

    @Test
    void chunksAreIndexedOnLoadAndChangeAndDroppedOnUnload() throws Exception {
        try (Rig rig = Rig.startFolia(root)) {
            rig.run(Rig.beacon(0, 0, 0, "haste"));
            rig.run("tick 1");
            assertEquals(0, indexed(rig, 0, 0), "a newly generated chunk is not scanned");
            // A player placing the beacon is what puts it in the index; the tick lets that update
            // run.
            rig.run("join alex 3.5 1 3.5", "place alex 0 0 0 beacon", "tick 1");
            assertEquals(1, indexed(rig, 0, 0));
            rig.run("unload");
            assertEquals(0, indexed(rig, 0, 0));
            // Setting a block at height 300 in chunk 0, 0 is what loads that chunk again after the
            // unload.
            rig.run("setblock 1 300 1 air", "tick 1");
            assertEquals(1, indexed(rig, 0, 0), "a chunk loaded again is scanned");
            rig.run("explode 0 0 0", "tick 1");
            assertEquals(0, indexed(rig, 0, 0));
        }
    }

    @Test
    void aBeaconFoundValidAgainIsIndexedAgain() throws Exception {
        try (Rig rig = Rig.startFolia(root)) {
            rig.run(Rig.beacon(0, 0, 0, "haste"));
            rig.run("setblock 5 0 5 deepslate", "join alex 3.5 1 3.5", "hold alex netherite_pickaxe 5",
                    "effect alex haste 1 600", "place alex 0 0 0 beacon", "tick 1");
            rig.run("dig alex 5 0 5", "tick 41", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"));
            // A pyramid block goes: alex's revalidation drops the beacon from the index. It is put
            // back before the revalidation already queued runs and finds the beacon valid again.
            rig.run("setblock 1 -1 1 air");
            // Up to ten ticks are allowed for the queued revalidation to drop the beacon, so the
            // test does not depend on the exact tick it runs on.
            for (int i = 0; i < 10 && indexed(rig, 0, 0) == 1; i++) {
                rig.run("tick 1");
            }
            assertEquals(0, indexed(rig, 0, 0));
            // Restoring the pyramid block puts the beacon back in the index on the next tick.
            rig.run("setblock 1 -1 1 iron_block", "tick 1");
            assertEquals(1, indexed(rig, 0, 0));
            rig.run("dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"), "found again in grace");
        }
    }
}
