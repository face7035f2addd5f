/*
 * Drives the plugin through Rig command scripts and reads back the haste amplifier to pin each
 * belt rule at its boundary. Tick counts are chosen so one assertion lands on the last tick a rule
 * still holds and the next on the first tick it fails. Each test builds its own Rig over a fresh
 * temporary directory and closes it when its try block ends.
 */
package com.obnevik.deepin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timings and checks that belt haste rests on, at their boundaries, with the default tuning. */
class BeltRulesTest {
    /**
     * JUnit gives each test a new empty directory, so a config.json written in one test never
     * reaches another.
     */
    @TempDir
    Path root;

    @Test
    void aMiningTargetLasts40TicksThenTheBeltEnds() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            rig.run("dig alex 5 0 5", "tick 40");
            assertEquals(9, rig.haste("alex"));
            // One tick later the target has lapsed, so a dug block counts as a mining target for
            // exactly 40 ticks; 1 is amplifier 1, Haste II, the level JobsTest shows a player
            // keeps during grace.
            rig.run("tick 1");
            assertEquals(1, rig.haste("alex"));
        }
    }

    @Test
    void aSustainerKeepsTheBelt100TicksAfterTheLastDirectMining() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            // Deepslate is mined last on tick 1; tuff from tick 2 on, dug again before its target expires.
            rig.run("dig alex 5 0 5", "tick 1", "dig alex 6 0 5", "tick 30", "dig alex 6 0 5", "tick 30",
                    "dig alex 6 0 5", "tick 30", "dig alex 6 0 5", "tick 10");
            // The ticks add up to 1 + 30 + 30 + 30 + 10 = 101, exactly 100 past the last deepslate
            // dig, while the tuff dug 10 ticks earlier is still a live target; so the belt ending
            // on the next tick shows the sustainer window running out, not the target.
            assertEquals(9, rig.haste("alex"));
            rig.run("tick 1");
            assertEquals(1, rig.haste("alex"));
        }
    }

    @Test
    void aFailedSearchWaits40TicksUnlessThePlayerRejoinsOrTheConfigReloads() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // Alex looks for a beacon on this first tick while none has been built, so the search
            // fails and starts the cooldown.
            rig.run("setblock 5 0 5 deepslate", "join alex 3.5 1 3.5", "hold alex netherite_pickaxe 5",
                    "effect alex haste 1 600", "dig alex 5 0 5", "tick 1");
            rig.run(Rig.beacon(0, 0, 0, "haste"));
            // The failed look was one tick before this dig, so 1 + 39 = 40 ticks is still inside
            // the cooldown and alex keeps his own amplifier 1; the next tick ends the cooldown and
            // the search finds the beacon.
            rig.run("dig alex 5 0 5", "tick 39");
            assertEquals(1, rig.haste("alex"));
            rig.run("tick 1");
            assertEquals(9, rig.haste("alex"));

            // Bob searches first from z 60, too far from the beacon, which starts his cooldown;
            // after rejoining close by he has the belt two ticks later, well inside 40 ticks.
            rig.run("join bob 3.5 1 60", "hold bob netherite_pickaxe 5", "effect bob haste 1 600", "dig bob 5 0 5", "tick 1");
            rig.run("quit bob", "join bob 3.5 1 3.5", "hold bob netherite_pickaxe 5", "effect bob haste 1 600", "dig bob 5 0 5", "tick 2");
            assertEquals(9, rig.haste("bob"));

            // A reload revalidates every online player on the next tick, which resets the cooldown too.
            rig.run("join carl 3.5 1 60", "hold carl netherite_pickaxe 5", "effect carl haste 1 600", "dig carl 5 0 5", "tick 1");
            rig.run("tp carl 3.5 1 3.5", "deepin reload", "dig carl 5 0 5", "tick 2");
            assertEquals(9, rig.haste("carl"));
        }
    }

    @Test
    void onlyAFullHastePyramidInRangeWithAClearBeamIsUsed() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.run(Rig.beacon(0, 0, 0, "haste"));
            rig.run(Rig.beacon(200, 0, 0, "haste"));
            rig.run(Rig.beacon(400, 0, 0, "regeneration"));
            rig.run(Rig.beacon(600, 0, 0, "haste"));
            // The air at 204 -4 0 takes one block out of the second beacon's pyramid, and each
            // deepslate block is placed near the spot where its player joins.
            rig.run("setblock 0 200 0 stone", "setblock 204 -4 0 air", "setblock 60 0 0 deepslate",
                    "setblock 205 0 5 deepslate", "setblock 405 0 5 deepslate", "setblock 605 0 5 deepslate");
            // Each entry is a name, a join position and the x of the deepslate that player digs;
            // alex digs at z 0 and the others at z 5.
            String[] players = {"alex 60.5 1 0.5 60", "bob 203.5 1 3.5 205", "carl 403.5 1 3.5 405", "dana 603.5 1 3.5 605"};
            for (String p : players) {
                String[] w = p.split(" ");
                rig.run("join " + w[0] + " " + w[1] + " " + w[2] + " " + w[3], "hold " + w[0] + " netherite_pickaxe 5",
                        "effect " + w[0] + " haste 1 600", "dig " + w[0] + " " + w[4] + " 0 " + (w[0].equals("alex") ? 0 : 5));
            }
            rig.run("tick 2");
            assertEquals(1, rig.haste("alex"), "60 blocks away");
            assertEquals(1, rig.haste("bob"), "a pyramid missing a block");
            assertEquals(1, rig.haste("carl"), "haste without a second haste");
            assertEquals(9, rig.haste("dana"));
            rig.run("setblock 600 100 0 stone", "tick 5");
            // Five ticks after the stone roof goes up at height 100, dana's revalidation rejects
            // the beacon, and her grace haste is 0 because no valid beacon supplies a level.
            assertEquals(0, rig.haste("dana"), "a roof over the beacon: grace from no valid beacon");
            // The 40 ticks wait out the search cooldown set off by the rejected beacon before dana
            // digs again.
            rig.run("setblock 600 100 0 glass", "tick 40", "dig dana 605 0 5", "tick 1");
            assertEquals(9, rig.haste("dana"), "glass lets the beam through");
        }
    }

    @Test
    void withoutHasteOrGraceNoBeaconIsLookedFor() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            // Swapping to a diamond pickaxe breaks the tool rule and starts grace; 121 ticks
            // outlast the default 120-tick grace, so alex is left with no haste at all, read back
            // as -1.
            rig.run("dig alex 5 0 5", "tick 1", "hold alex diamond_pickaxe 5", "tick 121");
            assertEquals(-1, rig.haste("alex"));
            rig.run("hold alex netherite_pickaxe 5", "dig alex 5 0 5", "tick 1");
            // With neither haste nor grace, digging with the right tool does not set off a search,
            // so haste stays absent.
            assertEquals(-1, rig.haste("alex"));
        }
    }

    @Test
    void beltGuardMeasuresTheBreakAgainstToolEfficiencyAndLegitimateHaste() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            rig.run("setblock 8 0 5 end_stone", "setblock 9 0 5 stone", "dig alex 5 0 5", "tick 1");
            // Belt haste counts as the beacon's Haste II: 49 a tick against end stone's 3 needs two ticks.
            assertTrue(rig.run("dig alex 7 0 5", "break alex 7 0 5").contains("was cancelled"));
            // Waiting one tick between dig and break gives end stone the two ticks it needs, so
            // the break passes and nothing is printed.
            assertEquals("", rig.run("dig alex 7 0 5", "tick 1", "break alex 7 0 5"));
            assertEquals("", rig.run("dig alex 9 0 5", "break alex 9 0 5"), "stone breaks in one tick");
            // Haste that is not the belt's counts as it is: Haste X with a diamond pickaxe breaks end stone at once.
            rig.run("hold alex diamond_pickaxe 5", "tick 1", "effect alex haste 9 100");
            assertEquals("", rig.run("dig alex 8 0 5", "break alex 8 0 5"));
            rig.run("setblock 9 0 5 stone", "hold alex deepslate 5");
            assertTrue(rig.run("dig alex 9 0 5", "break alex 9 0 5").contains("was cancelled"), "no efficiency without a tool");
            // Without haste: an iron pickaxe takes some 25 ticks on an iron block; shears cut leaves at once, cobweb in 8.
            rig.run("join bob 3.5 1 6.5", "hold bob iron_pickaxe", "setblock 9 0 6 iron_block",
                    "setblock 8 0 6 oak_leaves", "setblock 7 0 6 cobweb");
            // After 23 ticks the iron block is still short of its roughly 25, so the break is
            // cancelled; two more ticks let it through.
            assertTrue(rig.run("dig bob 9 0 6", "tick 23", "break bob 9 0 6").contains("was cancelled"));
            assertEquals("", rig.run("tick 2", "break bob 9 0 6"));
            rig.run("hold bob shears");
            assertEquals("", rig.run("dig bob 8 0 6", "break bob 8 0 6"));
            // As with end stone, the dig's own tick counts, so 1 + 7 ticks covers the cobweb's 8.
            assertEquals("", rig.run("dig bob 7 0 6", "tick 7", "break bob 7 0 6"));
        }
    }
}
