/*
 * Checks PresetManager's changes to the presets in a config file and the exact messages it gives
 * when it refuses one. Each test first loads the config at a fresh path, which the change methods
 * then take along with a preset name; status reads the merged result and DeepInConfig.instance()
 * shows what the plugin now uses.
 */
package com.obnevik.deepin.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preset overrides, and the checks a preset change must pass before anything is written. */
class PresetRulesTest {
    @TempDir
    Path dir;
    private Path path;

    @BeforeEach
    void loadDefaults() {
        path = dir.resolve("config.json");
        DeepInConfig.load(path);
    }

    private void assertRefused(String message, PresetManager.PresetResult result) throws Exception {
        String before = Files.readString(path);
        assertFalse(result.ok());
        assertEquals(message, result.message());
        assertEquals(before, Files.readString(path));
    }

    @Test
    void pinsAndExclusionsApplyInOrderOnTopOfTheDefaults() {
        // Traced on [a, b]: !a removes a, c is added, the object is ignored, a is added again at
        // the end, and !b removes b, leaving [c, a].
        JsonObject overrides = JsonParser.parseString("{\"blocks\": [\"!a\", \"c\", {}, \"a\", \"!b\"]}").getAsJsonObject();
        assertEquals(List.of("c", "a"), PresetManager.applyIdOverrides(List.of("a", "b"), overrides, "blocks"));
        List<String> base = List.of("a");
        // With no tools key the same list object comes back, not a copy.
        assertSame(base, PresetManager.applyIdOverrides(base, overrides, "tools"));
    }

    @Test
    void numbersAreCheckedAgainstTheirBounds() throws Exception {
        // hasteAmplifier accepts 0 to 255 and hasteDuration 0 to 7200000, both ends included.
        assertTrue(PresetManager.setNumber(path, "deepslate", "hasteAmplifier", 255).ok());
        assertRefused("hasteAmplifier must be between 0 and 255", PresetManager.setNumber(path, "deepslate", "hasteAmplifier", 256));
        assertRefused("hasteDuration must be between 0 and 7200000", PresetManager.setNumber(path, "deepslate", "hasteDuration", -1));
        assertTrue(PresetManager.setNumber(path, "deepslate", "hasteAmplifier", 8).ok());
        // An amplifier of 8 is expected to make the tier read custom instead of fast or instant.
        assertEquals("custom", PresetManager.status("deepslate").tier());
        assertTrue(PresetManager.setNumber(path, "deepslate", "hasteDuration", 7_200_000).ok());
        // The change reaches the loaded config at once, without a separate load.
        assertEquals(7_200_000, DeepInConfig.instance().tools().get(0).hasteDuration());
    }

    @Test
    void namesTiersAndKeysAreChecked() throws Exception {
        // Preset names are matched exactly, so a capital letter makes one unknown.
        assertRefused("Unknown preset: Deepslate", PresetManager.toggle(path, "Deepslate", false));
        assertRefused("Unknown preset: nether", PresetManager.reset(path, "nether"));
        assertRefused("Unknown setting \"speed\" (expected one of: " + String.join(", ", PresetManager.numericKeys()) + ")",
                PresetManager.setNumber(path, "deepslate", "speed", 1));
        assertRefused("Preset deepslate_fillers has no tiers (sustainer-only)", PresetManager.setTier(path, "deepslate_fillers", "fast"));
        assertRefused("Unknown tier \"slow\" for deepslate (expected one of: fast, instant)", PresetManager.setTier(path, "deepslate", "slow"));
        // The all target refuses numbers, tiers and id changes; its message names on/off and reset
        // as what it supports.
        assertFalse(PresetManager.setNumber(path, "all", "hasteAmplifier", 1).ok());
        assertRefused("The 'all' target only supports on/off and reset", PresetManager.setTier(path, "all", "fast"));
        assertFalse(PresetManager.addRemoveId(path, "all", "block", "stone", false).ok());
    }

    @Test
    void idsAreNormalizedAndMustNameAKnownBlockOrItem() throws Exception {
        assertRefused("Unknown kind \"item\" (expected block, sustainer or tool)", PresetManager.addRemoveId(path, "deepslate", "item", "stone", false));
        assertRefused("Missing id", PresetManager.addRemoveId(path, "deepslate", "block", "", false));
        assertRefused("Id must not start with '!'", PresetManager.addRemoveId(path, "deepslate", "block", "!stone", false));
        // Two colons, an empty namespace or path, or a space each make an id invalid.
        for (String bad : List.of("a:b:c", ":x", "x:", "end stone")) {
            assertRefused("Invalid id \"" + bad + "\" (expected block/tool id like minecraft:end_stone)",
                    PresetManager.addRemoveId(path, "deepslate", "block", bad, false));
        }
        assertRefused("Unknown block id \"other:stone\"", PresetManager.addRemoveId(path, "deepslate", "block", "other:stone", false));
        // A bare id gets the minecraft namespace, and an item is not accepted as a block, nor air
        // as a tool.
        assertRefused("Unknown block id \"minecraft:netherite_pickaxe\"", PresetManager.addRemoveId(path, "deepslate", "block", "netherite_pickaxe", false));
        assertRefused("Unknown tool id \"minecraft:air\"", PresetManager.addRemoveId(path, "deepslate", "tool", "air", false));
        // Surrounding spaces are trimmed; adding an id already present, or removing one that is
        // absent, changes nothing and says so.
        assertEquals("minecraft:deepslate is already in deepslate's blocks (no change)",
                PresetManager.addRemoveId(path, "deepslate", "block", " minecraft:deepslate ", false).message());
        assertEquals("minecraft:stone is not in deepslate_fillers's sustainers (no change)",
                PresetManager.addRemoveId(path, "deepslate_fillers", "sustainer", "stone", true).message());
        // The last argument true removes and false adds: adding, removing and adding stone leaves
        // an exclusion then a pin in the file, and applied in order the later pin wins, as with
        // applyIdOverrides.
        assertTrue(PresetManager.addRemoveId(path, "deepslate_fillers", "sustainer", "stone", false).ok());
        assertTrue(PresetManager.addRemoveId(path, "deepslate_fillers", "sustainer", "stone", true).ok());
        assertTrue(PresetManager.addRemoveId(path, "deepslate_fillers", "sustainer", "stone", false).ok());
        assertTrue(PresetManager.status("deepslate_fillers").sustainers().contains("minecraft:stone"), "the later pin wins");
        assertTrue(Files.readString(path).contains("[\n          \"!minecraft:stone\",\n          \"minecraft:stone\"\n        ]"));
    }
}
