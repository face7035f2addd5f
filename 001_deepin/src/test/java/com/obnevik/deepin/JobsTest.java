/*
 * Runs one end-to-end scenario for each plugin feature on a fresh Rig: each test starts the
 * plugin, drives it with text commands through rig.run, and checks the haste amplifier, the
 * written config.json, command replies, or scheduler and cache state. Plugin internals such as
 * BeaconCache, RegionBeaconIndex, Schedulers and DeepInAdmin are reached by reflection through
 * rig.pluginClass, so these tests hang on those class, field and method names. Config edits are
 * plain text replacements followed by deepin reload, which needs the written JSON to keep its
 * exact key and value spacing.
 */
package com.obnevik.deepin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Beacon;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, each run from the plugin's start on the stand-in server. */
class JobsTest {
    @TempDir
    Path root;

    /**
     * Reads the public static cachedPlayersBeacons map of BeaconCache by reflection and returns
     * the live map object, not a copy of its entries.
     */
    private static Map<?, ?> cachedBeacons(Rig rig) throws Exception {
        return (Map<?, ?>) rig.pluginClass("com.obnevik.deepin.bukkit.BeaconCache").getField("cachedPlayersBeacons").get(null);
    }

    @Test
    void startWritesTheConfigAndStopClearsTheCaches() throws Exception {
        // No try-with-resources here, because the test closes the Rig itself and then checks what
        // close leaves behind.
        Rig rig = Rig.start(root);
        JsonObject config = JsonParser.parseString(rig.config()).getAsJsonObject();
        // The written config has exactly these four top-level sections; an extra or missing
        // section fails the test.
        assertEquals(Set.of("defaults", "tools", "presets", "tuning"), config.keySet());
        assertEquals(9, config.getAsJsonObject("defaults").get("hasteAmplifier").getAsInt());
        // These are the defaults written on first start: amplifier 9 and a 40-tick search
        // cooldown, the values the belt timings in the other tests rest on.
        assertEquals(40, config.getAsJsonObject("tuning").get("searchCooldownTicks").getAsInt());
        for (String preset : List.of("deepslate", "deepslate_fillers")) {
            assertTrue(config.getAsJsonObject("presets").getAsJsonObject(preset).get("enabled").getAsBoolean());
        }
        rig.scene();
        rig.run("dig alex 5 0 5", "tick 2");
        assertEquals(9, rig.haste("alex"));
        Map<?, ?> cached = cachedBeacons(rig);
        assertFalse(cached.isEmpty());
        // The map fetched before close is checked after it, so close has to empty this same map
        // instance rather than replace it with a new one.
        rig.close();
        assertTrue(cached.isEmpty());
    }

    @Test
    void configIsCompletedAndItsCustomToolsComeFirst() throws Exception {
        Files.createDirectories(configFile(root).getParent());
        Files.writeString(configFile(root), """
                {
                  // a custom tool for stone; the unknown block id is skipped
                  "tools": [{"tool": "minecraft:diamond_pickaxe", "blocks": ["stone", "minecraft:no_such_block"], "hasteAmplifier": 4}],
                  /* deepslate is switched off */
                  "presets": {"deepslate": {"enabled": false}},
                  "tuning": {"myOwnKey": "kept"}
                }
                """);
        try (Rig rig = Rig.start(root)) {
            JsonObject config = JsonParser.parseString(rig.config()).getAsJsonObject();
            // An unknown tuning key survives the rewrite, while a missing one such as
            // graceDurationTicks is added with its default of 120.
            assertEquals("kept", config.getAsJsonObject("tuning").get("myOwnKey").getAsString());
            assertEquals(120, config.getAsJsonObject("tuning").get("graceDurationTicks").getAsInt());
            // The custom tool is still first in the tools array and has been given the default
            // efficiencyRequirement of 5.
            assertEquals(5, config.getAsJsonArray("tools").get(0).getAsJsonObject().get("efficiencyRequirement").getAsInt());
            assertTrue(config.getAsJsonObject("presets").getAsJsonObject("deepslate_fillers").get("enabled").getAsBoolean());
            rig.scene();
            // Deepslate dug with the netherite pickaxe gives only alex's own amplifier 1, because
            // its preset is switched off.
            rig.run("setblock 4 0 5 stone", "dig alex 5 0 5", "tick 2");
            assertEquals(1, rig.haste("alex"), "the deepslate preset is off");
            // A diamond pickaxe on stone matches the custom tool entry, so that entry's
            // hasteAmplifier of 4 is granted instead of the preset's 9.
            rig.run("hold alex diamond_pickaxe 5", "dig alex 4 0 5", "tick 2");
            assertEquals(4, rig.haste("alex"));
        }
    }

    private static Path configFile(Path root) {
        return root.resolve("plugins/DeepIn/config.json");
    }

    @Test
    void beltHasteIsGrantedAtABeaconAndRenewedWhileMining() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // The replacement only takes effect if the file holds exactly "actionBarFeedback":
            // false; deepin reload then reads the edited file.
            Files.writeString(rig.configPath(), rig.config().replace("\"actionBarFeedback\": false", "\"actionBarFeedback\": true"));
            rig.run("deepin reload");
            rig.scene();
            String out = rig.run("dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"));
            assertTrue(out.contains("[alex action bar] DeepIn: belt active"), out);
            rig.run("tick 30");
            assertEquals(9, rig.haste("alex"));
            // The preset's hasteDuration is 10 ticks, so more than 5 ticks left after 30 shows the
            // effect was renewed rather than granted once.
            assertTrue(rig.hasteTicks("alex") > 5);
        }
    }

    @Test
    void losingABeltConditionGivesGraceDuringWhichTheBeaconIsFoundAgain() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            rig.run("dig alex 5 0 5", "tick 2", "hold alex diamond_pickaxe 5", "tick 1");
            assertEquals(1, rig.haste("alex"));
            // 119 is the 120-tick grace less the one tick since the tool swap, and the amplifier
            // falls to the beacon's Haste II level, 1.
            assertEquals(119, rig.hasteTicks("alex"));
            // Back on the netherite pickaxe inside grace, one tick after a dig is enough to find
            // the beacon again and restore amplifier 9.
            rig.run("hold alex netherite_pickaxe 5", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"));
        }
    }

    @Test
    void sustainersKeepABeltButNeverStartOne() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            // Bob digs only tuff, a sustainer, so he never gets a belt and stays at his own
            // amplifier 1.
            rig.run("join bob 3.5 1 4.5", "hold bob netherite_pickaxe 5", "effect bob haste 1 600", "dig bob 6 0 5", "tick 2");
            assertEquals(1, rig.haste("bob"));
            // Alex starts the belt on deepslate and then keeps it on tuff for 20 more ticks.
            rig.run("dig alex 5 0 5", "tick 2", "dig alex 6 0 5", "tick 20");
            assertEquals(9, rig.haste("alex"));
        }
    }

    @Test
    void beltGuardCancelsABreakFasterThanLegitimateMining() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            rig.run("dig alex 5 0 5", "tick 2");
            // Alex has belt haste and end stone is not a listed block, so the guard judges this
            // break against the speed of legitimate mining.
            String out = rig.run("dig alex 7 0 5", "break alex 7 0 5");
            // The block change sends end stone back to alex's client, so he sees the block that
            // the cancelled break left standing.
            assertTrue(out.contains("[alex] block change at 7 0 5: END_STONE"), out);
            assertTrue(out.contains("Break at 7 0 5 was cancelled"), out);
            assertEquals(Material.END_STONE, rig.server.world().getBlockAt(7, 0, 5).getType());
            assertEquals("", rig.run("dig alex 5 0 5", "break alex 5 0 5"), "a listed block is never guarded");
            // A break in creative mode passes the guard silently.
            assertEquals("", rig.run("gamemode alex creative", "dig alex 7 0 5", "break alex 7 0 5"));
        }
    }

    @Test
    void permissionsComeFromLuckPermsUnderTheConfiguredPrefix() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // With the prefix switched to mine, the plugin checks mine.use; the old deepin.use
            // node then has no effect, as the second run shows.
            Files.writeString(rig.configPath(), rig.config().replace("\"permissionNodePrefix\": \"deepin\"", "\"permissionNodePrefix\": \"mine\""));
            rig.run("deepin reload");
            rig.scene();
            // perm sets a node for alex in LuckPerms; with mine.use denied, digging deepslate
            // gives no belt.
            rig.run("perm alex mine.use false", "dig alex 5 0 5", "tick 2");
            assertEquals(1, rig.haste("alex"));
            rig.run("perm alex mine.use true", "perm alex deepin.use false", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"));
        }
    }

    @Test
    void reloadNeedsTheReloadPermission() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.run("join alex 0 1 0");
            // replaceFirst switches off the first enabled flag in the file, which belongs to
            // deepslate, but only a successful reload reads it.
            Files.writeString(rig.configPath(), rig.config().replaceFirst("\"enabled\": true", "\"enabled\": false"));
            assertEquals("[alex] You do not have permission to use this command\n", rig.run("as alex deepin reload"));
            assertTrue(rig.run("deepin preset list").contains("deepslate: on"), "config.json was not read again");
            // Being op lets alex reload, until the explicit deny set next overrides it.
            rig.run("op alex");
            assertTrue(rig.run("as alex deepin reload").contains("[alex] DeepIn config reloaded from"));
            assertTrue(rig.run("deepin preset list").contains("deepslate: off"));
            rig.run("perm alex deepin.reload false");
            assertTrue(rig.run("as alex deepin reload").contains("You do not have permission"));
            // Bob is not op, so the granted node on its own lets him reload.
            rig.run("join bob 0 1 0", "perm bob deepin.reload true");
            assertTrue(rig.run("as bob deepin reload").contains("reloaded"));
            // The console's reply starts with the message itself, without any player prefix.
            assertTrue(rig.run("deepin reload").startsWith("DeepIn config reloaded from"));
        }
    }

    @Test
    void presetListAndDetails() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // The 17 blocks and 5 sustainers are the sizes of the catalog's deepslate block list
            // and fillers sustainer list; a tier is shown only for a preset that has tiers.
            String list = "deepslate: on (1 tools, 17 blocks, tier instant)\n"
                    + "deepslate_fillers: on (1 tools, 0 blocks, 5 sustainers)\n";
            assertEquals(list, rig.run("deepin preset"));
            assertEquals(list, rig.run("deepin preset list"));
            assertEquals(list, rig.run("deepin preset all"));
            String details = rig.run("deepin preset deepslate_fillers");
            assertTrue(details.startsWith("deepslate_fillers: enabled\n  tools: minecraft:netherite_pickaxe\n  blocks: \n"
                    + "  sustainers: minecraft:tuff, minecraft:calcite, minecraft:smooth_basalt, minecraft:dripstone_block, minecraft:gravel\n"
                    + "  efficiencyRequirement: 5, hasteRequirement: 2, hasteAmplifier: 9, hasteDuration: 10"), details);
        }
    }

    @Test
    void presetChangesAreWrittenAndInForceAtOnce() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            // Choosing the fast tier sets hasteAmplifier to 7, the tier's catalog value, saves it,
            // and applies it to the very next belt.
            assertEquals("hasteAmplifier = 7 on deepslate\n", rig.run("deepin preset deepslate tier fast"));
            assertTrue(rig.config().contains("\"hasteAmplifier\": 7"));
            assertTrue(rig.run("deepin preset deepslate").contains("  tier: fast\n"));
            rig.run("dig alex 5 0 5", "tick 1");
            assertEquals(7, rig.haste("alex"));
            assertEquals("Added block minecraft:end_stone to deepslate\n", rig.run("deepin preset deepslate add block end_stone"));
            assertEquals("Removed block minecraft:deepslate to deepslate\n",
                    rig.run("deepin preset deepslate remove block deepslate"));
            // Removing a built-in block is saved as the id with a leading ! in config.json.
            assertTrue(rig.config().contains("\"!minecraft:deepslate\""));
            assertEquals("Disabled deepslate, deepslate_fillers\n", rig.run("deepin preset all off"));
            assertTrue(rig.run("deepin preset list").contains("deepslate: off"));
            assertEquals("Reset deepslate to defaults\n", rig.run("deepin preset deepslate reset"));
            // Reset drops the preset's saved changes, so no overrides entry is left in
            // config.json.
            assertFalse(rig.config().contains("overrides"));
            assertEquals("Unknown preset: nether\n", rig.run("deepin preset nether on"));
        }
    }

    @Test
    void tabCompletesTheCommand() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // What is offered depends on the argument position: subcommands first, then list, all
            // and the preset names in catalog order, then the only actions the all target allows.
            assertEquals("reload, preset\n", rig.run("tab deepin "));
            assertEquals("list, all, deepslate, deepslate_fillers\n", rig.run("tab deepin preset "));
            assertEquals("on, off, reset\n", rig.run("tab deepin preset all "));
            assertEquals("fast, instant\n", rig.run("tab deepin preset deepslate tier "));
            // remove tool offers only the tools the preset currently has.
            assertEquals("minecraft:netherite_pickaxe\n", rig.run("tab deepin preset deepslate remove tool "));
            rig.run("join alex 0 1 0");
            // For alex, who is not op, the plugin's own completion gives way to the server's
            // default, here the online player names.
            assertEquals("alex\n", rig.run("tab as alex deepin "), "a sender without the preset permission gets the server's completion");
        }
    }

    @Test
    void playerLifecycleKeepsOneUpkeepLoopAWhileOnline() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // The pending-task count before any player joins is the baseline; each online player
            // should add exactly one upkeep loop.
            int idle = rig.server.scheduler().pendingTasks();
            rig.scene();
            rig.run("tick 1");
            assertEquals(idle + 1, rig.server.scheduler().pendingTasks());
            // Two respawns still leave one loop, so respawning must not start a second.
            rig.run("respawn alex", "respawn alex", "tick 1");
            assertEquals(idle + 1, rig.server.scheduler().pendingTasks());
            rig.run("effect alex haste 1 600", "dig alex 5 0 5", "tick 2");
            assertFalse(cachedBeacons(rig).isEmpty());
            // Unloading the chunks empties the beacon cache.
            rig.run("unload");
            assertTrue(cachedBeacons(rig).isEmpty());
            // Quitting cancels the player's loop within a tick, bringing the count back to the
            // baseline.
            rig.run("quit alex", "tick 1");
            assertEquals(idle, rig.server.scheduler().pendingTasks());
        }
    }

    @Test
    void breakingTheBeaconEndsTheBeltOnTheNextTick() throws Exception {
        try (Rig rig = Rig.start(root)) {
            rig.scene();
            rig.run("dig alex 5 0 5", "tick 2");
            // Alex breaks the beacon block himself, and the next tick's upkeep finds it gone and
            // ends the belt.
            rig.run("break alex 0 0 0", "tick 1");
            // Grace haste, at 0 since the beacon it would come from is gone.
            assertEquals(0, rig.haste("alex"));
        }
    }

    @Test
    void foliaFindsAPlacedBeaconThroughTheRegionIndex() throws Exception {
        try (Rig rig = Rig.startFolia(root)) {
            assertEquals(true, rig.pluginClass("com.obnevik.deepin.spigot.RegionBeaconIndex").getMethod("isInstalled").invoke(null));
            // The upkeep loop runs on the player's own scheduler: one a player, gone on quit.
            int idle = rig.server.scheduler().pendingTasks();
            // The count is read only after the respawn and a tick, by which time bob's loop is
            // running on his own scheduler.
            rig.run("join bob 100 1 100", "respawn bob", "tick 1");
            assertEquals(idle + 1, rig.server.scheduler().pendingTasks());
            Player bob = rig.server.player("bob");
            rig.run("quit bob", "tick 1");
            assertEquals(idle, rig.server.scheduler().pendingTasks());
            // A loop asked for a player who has just left is never scheduled, and its handle cancels nothing.
            Object bridge = rig.pluginClass("com.obnevik.deepin.spigot.Schedulers").getMethod("get").invoke(null);
            // The bridge is taken from Schedulers and called by reflection for bob, who has
            // already quit.
            Object loop = bridge.getClass().getMethod("runPlayerFixedRate", Player.class, Runnable.class, long.class, long.class)
                    .invoke(bridge, bob, (Runnable) () -> { }, 1L, 1L);
            rig.pluginClass("com.obnevik.deepin.spigot.SchedulerBridge$Task").getMethod("cancel").invoke(loop);
            assertEquals(idle, rig.server.scheduler().pendingTasks());
            String[] beacon = Rig.beacon(0, 0, 0, "haste");
            // All but the last two commands of the beacon build are run, so the beacon itself
            // arrives through alex's placement and the beacon command on the next line, which the
            // region index watches.
            rig.run(java.util.Arrays.copyOf(beacon, beacon.length - 2));
            rig.run("setblock 5 0 5 deepslate", "join alex 3.5 1 3.5", "hold alex netherite_pickaxe 5",
                    "effect alex haste 1 600", "place alex 0 0 0 beacon", "beacon 0 0 0 haste haste", "tick 2");
            // The first look validates the beacon's geometry on its region's next tick, too late for
            // that look; the next is allowed after the search cooldown.
            rig.run("dig alex 5 0 5", "tick 1");
            assertEquals(1, rig.haste("alex"));
            // The 40 ticks wait out the search cooldown started by the first, too-early look.
            rig.run("tick 40", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"));
        }
    }

    @Test
    void devRigBuildsAHasteBeacon40TicksAfterStart() throws Exception {
        // Setting this property before the Rig starts turns on the dev rig; the finally block
        // clears it so later tests start without it.
        System.setProperty("deepin.e2erig", "");
        try (Rig rig = Rig.start(root)) {
            rig.run("tick 39");
            // On tick 39 nothing stands at 0 5 0; on tick 40 a tier 4 beacon with Haste II as its
            // primary effect is there.
            assertEquals(Material.AIR, rig.server.world().getBlockAt(0, 5, 0).getType());
            rig.run("tick 1");
            Beacon beacon = (Beacon) rig.server.world().getBlockAt(0, 5, 0).getState();
            assertEquals(4, beacon.getTier());
            assertEquals(1, beacon.getPrimaryEffect().getAmplifier());
        } finally {
            System.clearProperty("deepin.e2erig");
        }
    }

    @Test
    void applyPresetsSavesThenReloads() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // The file is overwritten so it holds only a disabled deepslate preset and no other
            // sections.
            Files.writeString(rig.configPath(), "{\"presets\": {\"deepslate\": {\"enabled\": false}}}");
            rig.pluginClass("com.obnevik.deepin.spigot.DeepInAdmin").getMethod("applyPresets", JavaPlugin.class, Path.class)
                    .invoke(null, rig.plugin, rig.configPath());
            JsonObject config = JsonParser.parseString(rig.config()).getAsJsonObject();
            // The file says enabled again and has its tuning back, so applyPresets wrote the
            // plugin's current settings over the edited file before reloading from it.
            assertTrue(config.getAsJsonObject("presets").getAsJsonObject("deepslate").get("enabled").getAsBoolean());
            assertTrue(config.has("tuning"));
        }
    }
}
