package com.obnevik.deepin.bukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * Mutates and inspects presets through the shared {@code "presets"} section of the DeepIn config
 * ({@link DeepInConfig}). All mutating methods save the config and then reload it so the in-memory
 * view stays in sync.
 *
 * <p>Toggle / number fields live in a per-preset {@code overrides} child; block / tool / sustainer ids
 * are computed by overlay on the preset's defaults — a bare {@code "minecraft:..."} pins an id in, a
 * leading {@code "!"} excludes one, and every other default id is kept as-is.
 * Targeting is name-based: the {@code name} argument is the preset's catalog name, or {@code "all"}
 * where supported.
 */
public final class PresetManager {

    /**
     * Result of every mutating command. A failure never reaches persist(), so the config file is
     * untouched whenever ok is false.
     */
    public record PresetResult(boolean ok, String message) {
        static PresetResult ok(String message) {
            return new PresetResult(true, message);
        }

        static PresetResult fail(String message) {
            return new PresetResult(false, message);
        }
    }

    public record PresetStatus(
            String name,
            boolean enabled,
            int efficiencyRequirement,
            int hasteRequirement,
            int hasteAmplifier,
            int hasteDuration,
            List<String> tools,
            List<String> blocks,
            List<String> sustainers,
            String tier) {

        /** Tool/block-only view with no sustainer ids; the tier is derived from the catalog preset. */
        public PresetStatus(
                String name,
                boolean enabled,
                int efficiencyRequirement,
                int hasteRequirement,
                int hasteAmplifier,
                int hasteDuration,
                List<String> tools,
                List<String> blocks) {
            // This view has no sustainer ids. Its tier is worked out from the amplifier the same
            // way the full status() path does it.
            this(name, enabled, efficiencyRequirement, hasteRequirement, hasteAmplifier, hasteDuration, tools, blocks, List.of(),
                    tierFor(presetForName(name), hasteAmplifier));
        }

        /** The catalog preset for {@code name}, or null when unknown. */
        private static PresetCatalog.Preset presetForName(String name) {
            return PresetCatalog.byName(name);
        }

        /** The tier whose amplifier matches {@code amp}, the empty string for a no-tier preset, or {@code "custom"} otherwise. */
        private static String tierFor(PresetCatalog.Preset preset, int amp) {
            // A name missing from the catalog cannot be matched to any tier, so it always reports
            // "custom".
            if (preset == null) {
                return "custom";
            }
            for (Map.Entry<String, Integer> e : preset.tierAmplifiersSafe().entrySet()) {
                if (e.getValue() == amp) {
                    return e.getKey();
                }
            }
            // The first tier whose amplifier equals amp wins. A preset with no tiers at all
            // reports "" rather than "custom".
            return preset.tierAmplifiersSafe().isEmpty() ? "" : "custom";
        }
    }

    /**
     * Must hold exactly the keys of NUMERIC_BOUNDS. setNumber reads bounds for any key that passes
     * this set, so a key missing from the bounds map would throw.
     */
    private static final Set<String> NUMERIC_KEYS = Set.of(
            "hasteRequirement", "efficiencyRequirement", "hasteAmplifier", "hasteDuration");

    /**
     * Both ends are inclusive, as {min, max}. For example hasteAmplifier accepts 255 and rejects
     * 256.
     */
    private static final Map<String, int[]> NUMERIC_BOUNDS = Map.of(
            "hasteDuration", new int[] {0, 7_200_000},
            "hasteAmplifier", new int[] {0, 255},
            "efficiencyRequirement", new int[] {0, 255},
            "hasteRequirement", new int[] {0, 255});

    private PresetManager() {}

    public static Set<String> numericKeys() {
        return NUMERIC_KEYS;
    }

    /** All built-in preset names plus the "all" shorthand. */
    public static List<String> suggestedNames() {
        // "all" comes first, followed by the catalog names in catalog order.
        List<String> names = new ArrayList<>();
        names.add("all");
        names.addAll(PresetCatalog.names());
        return names;
    }

    /** Enable or disable a preset (by name), or "all" for every preset. */
    public static PresetResult toggle(Path configPath, String name, boolean on) {
        // Targets are resolved before the config is touched, so an unknown name fails without
        // writing anything.
        List<String> targets = resolveTargets(name);
        if (targets.isEmpty()) {
            return PresetResult.fail("Unknown preset: " + name);
        }
        JsonObject presets = presetsSection();
        if (presets == null) {
            return PresetResult.fail("DeepIn config is not loaded");
        }
        for (String target : targets) {
            entry(presets, target).addProperty("enabled", on);
        }
        // Saved once, after every target has been written, so "all" costs a single save/reload.
        persist(configPath);
        return PresetResult.ok((on ? "Enabled " : "Disabled ") + joined(targets));
    }

    /** Set one of the numeric override fields (writes into the preset's {@code overrides} child). */
    public static PresetResult setNumber(Path configPath, String name, String key, int value) {
        // "all" is rejected before name resolution, even though resolveTargets would accept it.
        if ("all".equals(name)) {
            return PresetResult.fail("The 'all' target only supports on/off and reset; set numbers per preset or in the config's \"defaults\" section (which every tool config, presets included, falls back to)");
        }
        List<String> targets = resolveTargets(name);
        if (targets.isEmpty()) {
            return PresetResult.fail("Unknown preset: " + name);
        }
        if (!NUMERIC_KEYS.contains(key)) {
            return PresetResult.fail("Unknown setting \"" + key + "\" (expected one of: " + String.join(", ", NUMERIC_KEYS) + ")");
        }
        // Never null here, because the key has just been checked against NUMERIC_KEYS.
        int[] bounds = NUMERIC_BOUNDS.get(key);
        if (value < bounds[0] || value > bounds[1]) {
            return PresetResult.fail(key + " must be between " + bounds[0] + " and " + bounds[1]);
        }
        JsonObject presets = presetsSection();
        if (presets == null) {
            return PresetResult.fail("DeepIn config is not loaded");
        }
        for (String target : targets) {
            overrides(entry(presets, target)).addProperty(key, value);
        }
        persist(configPath);
        return PresetResult.ok(key + " = " + value + " on " + joined(targets));
    }

    /**
     * Set a preset's tier by name — writes the tier's amplifier into the preset's
     * {@code hasteAmplifier} override. Rejects presets with no tiers (sustainer-only) and unknown tier names.
     */
    public static PresetResult setTier(Path configPath, String name, String tier) {
        if ("all".equals(name)) {
            return PresetResult.fail("The 'all' target only supports on/off and reset");
        }
        PresetCatalog.Preset preset = PresetCatalog.byName(name);
        if (preset == null) {
            return PresetResult.fail("Unknown preset: " + name);
        }
        Map<String, Integer> tiers = preset.tierAmplifiersSafe();
        if (tiers.isEmpty()) {
            return PresetResult.fail("Preset " + name + " has no tiers (sustainer-only)");
        }
        Integer amp = tiers.get(tier);
        if (amp == null) {
            return PresetResult.fail("Unknown tier \"" + tier + "\" for " + name + " (expected one of: " + String.join(", ", tiers.keySet()) + ")");
        }
        // Routed through setNumber so the tier's amplifier still goes through the hasteAmplifier
        // bounds check.
        return setNumber(configPath, name, "hasteAmplifier", amp);
    }

    /**
     * Add or remove a block / tool / sustainer id for a preset, idempotent. The id is recorded as a
     * pin ({@code minecraft:..}) on add or an exclusion ({@code !minecraft:..}) on remove in the
     * preset's {@code overrides} child.
     */
    public static PresetResult addRemoveId(Path configPath, String name, String kind, String id, boolean remove) {
        if ("all".equals(name)) {
            return PresetResult.fail("The 'all' target only supports on/off and reset; add/remove ids on a specific preset instead");
        }
        List<String> targets = resolveTargets(name);
        if (targets.isEmpty()) {
            return PresetResult.fail("Unknown preset: " + name);
        }
        if (!kind.equals("block") && !kind.equals("tool") && !kind.equals("sustainer")) {
            return PresetResult.fail("Unknown kind \"" + kind + "\" (expected block, sustainer or tool)");
        }
        if (id == null || id.isEmpty()) {
            return PresetResult.fail("Missing id");
        }
        // A leading "!" is the exclusion marker inside stored overrides, so it cannot also be part
        // of an id.
        if (id.startsWith("!")) {
            return PresetResult.fail("Id must not start with '!'");
        }
        String normalized = normalizeId(id);
        if (normalized == null) {
            return PresetResult.fail("Invalid id \"" + id + "\" (expected block/tool id like "
                    + (kind.equals("tool") ? "minecraft:netherite_pickaxe" : "minecraft:end_stone") + ")");
        }
        Material material = Material.matchMaterial(normalized);
        // Tools must resolve to an item. Blocks and sustainers must resolve to a block.
        boolean exists = kind.equals("tool") ? (material != null && material.isItem()) : (material != null && material.isBlock());
        if (!exists) {
            return PresetResult.fail("Unknown " + kind + " id \"" + normalized + "\"");
        }
        PresetStatus status = status(name);
        List<String> effective;
        if (kind.equals("tool")) {
            effective = status.tools();
        } else if (kind.equals("block")) {
            effective = status.blocks();
        } else {
            effective = status.sustainers();
        }
        // Compared against the effective list (defaults plus overrides), so adding a default id or
        // removing an absent one reports no change and writes nothing.
        boolean present = effective.contains(normalized);
        if (remove && !present) {
            return PresetResult.ok(normalized + " is not in " + name + "'s " + kind + "s (no change)");
        }
        if (!remove && present) {
            return PresetResult.ok(normalized + " is already in " + name + "'s " + kind + "s (no change)");
        }
        String key = kind.equals("tool") ? "tools" : (kind.equals("block") ? "blocks" : "sustainerBlocks");
        // Add stores the bare id as a pin, and remove stores "!id" as an exclusion. Both act on
        // top of the defaults.
        String marker = remove ? "!" + normalized : normalized;
        JsonObject presets = presetsSection();
        if (presets == null) {
            return PresetResult.fail("DeepIn config is not loaded");
        }
        // Only a single named preset reaches this point, because "all" was rejected above.
        JsonObject overrides = overrides(entry(presets, name));
        JsonArray list;
        // A missing or non-array value at this key is replaced by a new empty array.
        if (overrides.has(key) && overrides.get(key).isJsonArray()) {
            list = overrides.getAsJsonArray(key);
        } else {
            list = new JsonArray();
            overrides.add(key, list);
        }
        // The same marker is never stored twice: an earlier copy is dropped and the marker goes last.
        // In applyIdOverrides a later entry overrides an earlier opposite one, so
        // ["!minecraft:stone", "minecraft:stone"] leaves stone in.
        list.remove(new JsonPrimitive(marker));
        list.add(marker);
        persist(configPath);
        return PresetResult.ok((remove ? "Removed " : "Added ") + kind + " " + normalized + " to " + name);
    }

    /** Drop a preset's overrides, falling back to built-in defaults; the enabled flag is kept. */
    public static PresetResult reset(Path configPath, String name) {
        List<String> targets = resolveTargets(name);
        if (targets.isEmpty()) {
            return PresetResult.fail("Unknown preset: " + name);
        }
        JsonObject presets = presetsSection();
        if (presets == null) {
            return PresetResult.fail("DeepIn config is not loaded");
        }
        for (String target : targets) {
            // Only the overrides child is dropped. The entry itself, and its enabled flag, stay in
            // place.
            entry(presets, target).remove("overrides");
        }
        persist(configPath);
        return PresetResult.ok("Reset " + joined(targets) + " to defaults");
    }

    /** Effective status of every built-in preset, in catalog order. */
    public static List<PresetStatus> list() {
        List<PresetStatus> out = new ArrayList<>();
        JsonObject presets = presetsSection();
        for (PresetCatalog.Preset preset : PresetCatalog.all()) {
            // A preset with no entry in the config, or with no config loaded, gets a null entry
            // and so reports pure catalog defaults.
            out.add(status(preset, presets == null ? null : presets.getAsJsonObject(preset.name())));
        }
        return out;
    }

    /** Effective status of the built-in preset {@code name}, or null when unknown. */
    public static PresetStatus status(String name) {
        PresetCatalog.Preset preset = PresetCatalog.byName(name);
        if (preset == null) {
            return null;
        }
        JsonObject presets = presetsSection();
        return status(preset, presets == null ? null : presets.getAsJsonObject(preset.name()));
    }

    /**
     * Apply the preset {@code overrides} to the default list at key {@code key}: bare ids are pinned
     * in (added if absent), {@code "!<id>"} exclusions are pulled out, and all other default ids are
     * kept. Returns the default, untouched, when there is no such override.
     */
    public static List<String> applyIdOverrides(List<String> base, JsonObject overrides, String key) {
        // With no usable override, the base list itself is returned, not a copy.
        if (overrides == null || !overrides.has(key) || !overrides.get(key).isJsonArray()) {
            return base;
        }
        // A LinkedHashSet keeps the default order, drops duplicates and appends pins at the end.
        // Entries are applied in order, so base [a, b] with ["!a", "c", "a"] yields [b, c, a].
        Set<String> out = new LinkedHashSet<>(base);
        for (JsonElement element : overrides.getAsJsonArray(key)) {
            // Objects, arrays and nulls in the override array are ignored.
            if (!element.isJsonPrimitive()) {
                continue;
            }
            String id = element.getAsString();
            if (id.startsWith("!")) {
                out.remove(id.substring(1));
            } else {
                out.add(id);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Starts from the catalog defaults, then layers on the config's enabled flag and its overrides
     * child.
     */
    private static PresetStatus status(PresetCatalog.Preset preset, JsonObject entry) {
        boolean enabled = preset.enabledByDefault();
        int efficiencyRequirement = preset.efficiencyRequirement();
        int hasteRequirement = preset.hasteRequirement();
        int hasteAmplifier = preset.hasteAmplifier();
        int hasteDuration = preset.hasteDuration();
        List<String> tools = preset.toolIds();
        List<String> blocks = preset.blockIds();
        List<String> sustainers = preset.sustainerIdsSafe();
        if (entry != null) {
            // Enabled is read from the entry itself, not from overrides, which is why reset leaves
            // it in effect.
            if (entry.has("enabled") && entry.get("enabled").isJsonPrimitive()) {
                enabled = entry.get("enabled").getAsBoolean();
            }
            if (entry.has("overrides") && entry.get("overrides").isJsonObject()) {
                JsonObject overrides = entry.getAsJsonObject("overrides");
                efficiencyRequirement = getInt(overrides, "efficiencyRequirement", efficiencyRequirement);
                hasteRequirement = getInt(overrides, "hasteRequirement", hasteRequirement);
                hasteAmplifier = getInt(overrides, "hasteAmplifier", hasteAmplifier);
                hasteDuration = getInt(overrides, "hasteDuration", hasteDuration);
                tools = applyIdOverrides(tools, overrides, "tools");
                blocks = applyIdOverrides(blocks, overrides, "blocks");
                sustainers = applyIdOverrides(sustainers, overrides, "sustainerBlocks");
            }
        }
        // The tier comes from the final amplifier. An overridden amplifier that matches no tier
        // shows as "custom".
        String tier = tierFor(preset, hasteAmplifier);
        return new PresetStatus(
                preset.name(), enabled, efficiencyRequirement, hasteRequirement, hasteAmplifier, hasteDuration, tools, blocks, sustainers, tier);
    }

    /**
     * Same rule as PresetStatus.tierFor, but the preset is always non-null here.
     */
    private static String tierFor(PresetCatalog.Preset preset, int amp) {
        for (Map.Entry<String, Integer> e : preset.tierAmplifiersSafe().entrySet()) {
            if (e.getValue() == amp) {
                return e.getKey();
            }
        }
        return preset.tierAmplifiersSafe().isEmpty() ? "" : "custom";
    }

    /** The preset(s) addressed by {@code name}: one by exact name, or {@code "all"} for every built-in preset; empty when unknown. */
    private static List<String> resolveTargets(String name) {
        // A null name addresses nothing, so callers report it as unknown.
        if (name == null) {
            return List.of();
        }
        if ("all".equals(name)) {
            return PresetCatalog.names();
        }
        return PresetCatalog.exists(name) ? List.of(name) : List.of();
    }

    /** Normalize a user-supplied id to {@code minecraft:}-namespaced form, or null when bad. */
    private static String normalizeId(String id) {
        // The id is trimmed, and any inner whitespace rejects it. "stone" becomes
        // "minecraft:stone", "foo:bar" is kept as it is, and "a:b:c", ":x" and "x:" all give null.
        String value = id.trim();
        if (value.isEmpty()) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return null;
            }
        }
        int colon = value.indexOf(':');
        if (colon < 0) {
            return "minecraft:" + value;
        }
        if (value.indexOf(':', colon + 1) >= 0 || colon == 0 || colon == value.length() - 1) {
            return null;
        }
        return value;
    }

    private static String joined(List<String> targets) {
        return String.join(", ", targets);
    }

    /** The {@code "presets"} object inside the loaded config, or null when no config is loaded. */
    private static JsonObject presetsSection() {
        DeepInConfig config = DeepInConfig.instance();
        // Null when no DeepInConfig instance exists, and callers turn that into "not loaded".
        return config == null ? null : config.presetsSection();
    }

    /** The preset's entry inside the {@code "presets"} object, created empty if absent. */
    private static JsonObject entry(JsonObject presets, String name) {
        // Writes into the live presets object, so later edits land in the loaded config.
        JsonObject entry = presets.getAsJsonObject(name);
        if (entry == null) {
            entry = new JsonObject();
            presets.add(name, entry);
        }
        return entry;
    }

    /** The preset's {@code overrides} child, created empty if absent. */
    private static JsonObject overrides(JsonObject entry) {
        // A non-object overrides value is replaced by a new empty object, which discards the old
        // value.
        if (entry.has("overrides") && entry.get("overrides").isJsonObject()) {
            return entry.getAsJsonObject("overrides");
        }
        JsonObject overrides = new JsonObject();
        entry.add("overrides", overrides);
        return overrides;
    }

    /**
     * An absent key, a non-primitive value, or a value getAsInt cannot read (such as a non-numeric
     * string) all fall back to defaultValue.
     */
    private static int getInt(JsonObject json, String key, int defaultValue) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return json.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The save must come first. Loading first would replace the in-memory edits with the old file
     * contents.
     */
    private static void persist(Path configPath) {
        DeepInConfig.save(configPath);
        DeepInConfig.load(configPath);
    }
}
