/*
 * Writes config text to a temporary file, loads it through DeepInConfig.load and checks
 * DeepInConfig.instance() and, where the loader rewrites it, the file. The tests cover comment
 * stripping outside strings, what unparseable text gives, how malformed preset entries are
 * rewritten, and how custom tool entries and enabled presets are merged into the tools list.
 */
package com.obnevik.deepin.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config loading: comment stripping, completion, fallbacks and how tool configs are built. */
class ConfigRulesTest {
    @TempDir
    Path dir;

    private DeepInConfig load(String text) throws Exception {
        Path path = dir.resolve("config.json");
        Files.writeString(path, text);
        DeepInConfig.load(path);
        return DeepInConfig.instance();
    }

    @Test
    void commentsAreStrippedOutsideStringsOnly() {
        assertEquals("{\"url\": \"http://a//b\", \n\"q\": \"say \\\"/*hi*/\\\"\"\n}",
                DeepInConfig.stripJsonComments("{\"url\": \"http://a//b\", // note\n\"q\": \"say \\\"/*hi*/\\\"\"/* gone */}"));
        // A lone slash at the end starts no comment and is kept.
        assertEquals("a /", DeepInConfig.stripJsonComments("a /"));
    }

    @Test
    void anUnreadableFileGivesTheBuiltInDefaultsAndIsLeftAsItIs() throws Exception {
        DeepInConfig config = load("{ not json");
        assertEquals(2, config.tools().size());
        assertEquals(120, config.tuning().graceDurationTicks());
        assertEquals("{ not json", Files.readString(dir.resolve("config.json")));
    }

    @Test
    void brokenPresetEntriesAreReplacedAndUnknownPresetsKept() throws Exception {
        // deepslate is a number instead of an object and the fillers' overrides an array; each is
        // expected to be replaced, while the unknown preset mine stays.
        load("{\"presets\": {\"deepslate\": 5, \"deepslate_fillers\": {\"overrides\": []}, \"mine\": {}}}");
        JsonObject presets = JsonParser.parseString(Files.readString(dir.resolve("config.json")))
                .getAsJsonObject().getAsJsonObject("presets");
        assertTrue(presets.getAsJsonObject("deepslate").get("enabled").getAsBoolean());
        assertEquals(new JsonObject(), presets.getAsJsonObject("deepslate_fillers").get("overrides"));
        assertTrue(presets.has("mine"));
    }

    @Test
    void customToolsComeBeforeEnabledPresetsAndUnusableEntriesAreSkipped() throws Exception {
        // Of the four tool entries only the last yields a config: the first names an unknown tool,
        // the second has no blocks and the third gives blocks as a plain string and
        // sustainerBlocks as null.
        DeepInConfig config = load("""
                {"defaults": {"hasteAmplifier": 6},
                 "tools": [
                   {"tool": "minecraft:nothing", "blocks": ["stone"]},
                   {"tool": "diamond_pickaxe", "blocks": []},
                   {"tool": "iron_pickaxe", "blocks": "stone", "sustainerBlocks": null},
                   {"tool": ["diamond_pickaxe", "netherite_pickaxe"], "blocks": ["stone", "unknown_block"], "hasteAmplifier": 3}
                 ],
                 "presets": {"deepslate": {"enabled": true, "overrides": {"hasteDuration": 30}},
                             "deepslate_fillers": {"enabled": false}}}
                """);
        List<DeepInConfig.ToolConfig> tools = config.tools();
        assertEquals(2, tools.size());
        // unknown_block is dropped, and the entry's own amplifier 3 is kept over the defaults' 6.
        assertEquals(Set.of(Material.STONE), tools.get(0).blocks());
        assertEquals(3, tools.get(0).hasteAmplifier());
        assertEquals(5, tools.get(0).efficiencyRequirement(), "completion copies the defaults into the tool");
        assertEquals(6, tools.get(1).hasteAmplifier(), "a preset takes the defaults section over its own value");
        assertEquals(30, tools.get(1).hasteDuration(), "an override beats both");
        // A netherite pickaxe matches both configs, the custom one first.
        assertEquals(tools, config.toolConfigsForItem(new ItemStack(Material.NETHERITE_PICKAXE)));
        assertTrue(config.isBlockListed(Material.DEEPSLATE));
        assertFalse(config.isBlockListed(Material.TUFF), "the fillers preset is off");
    }

    @Test
    void aPresetLeftWithoutBlocksIsSkipped() throws Exception {
        // Excluding these five sustainer ids is expected to leave the fillers preset with no
        // blocks, so only deepslate's config remains.
        DeepInConfig config = load("{\"presets\": {\"deepslate_fillers\": {\"enabled\": true, \"overrides\": {\"sustainerBlocks\": "
                + "[\"!minecraft:tuff\", \"!minecraft:calcite\", \"!minecraft:smooth_basalt\", \"!minecraft:dripstone_block\", \"!minecraft:gravel\"]}}}}");
        assertEquals(1, config.tools().size());
        assertTrue(config.tools().get(0).blocks().contains(Material.DEEPSLATE));
    }
}
