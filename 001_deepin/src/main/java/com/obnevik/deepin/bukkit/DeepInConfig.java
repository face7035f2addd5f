package com.obnevik.deepin.bukkit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Holds one loaded configuration. Instances are built only by read or createDefaults, and every
 * field is set there before load publishes the object.
 */
public final class DeepInConfig {

    // Built-in fallback values (only used if a key is entirely absent from the config).
    private static final int DEFAULT_HASTE_DURATION = 10;
    private static final int DEFAULT_HASTE_AMPLIFIER = 9;
    private static final int DEFAULT_EFFICIENCY_REQUIREMENT = 5;
    private static final int DEFAULT_HASTE_REQUIREMENT = 2;

    /**
     * Tuning fallbacks are used twice: completeConfig writes them into a missing tuning key, and
     * the Tuning constructor uses them when a value in the file cannot be read as the right type.
     */
    private static final int DEFAULT_GRACE_DURATION_TICKS = 120;
    private static final int DEFAULT_RENEW_SKIP_TICKS = 5;
    private static final int DEFAULT_MINING_TARGET_TTL_TICKS = 40;
    private static final int DEFAULT_BEACON_SCAN_RANGE = 50;
    /**
     * A permission prefix or action bar message that is empty or not a primitive in the file reads
     * back as its default, through getString.
     */
    private static final String DEFAULT_PERMISSION_NODE_PREFIX = "deepin";

    private static final int DEFAULT_GEOMETRY_CACHE_TTL_TICKS = 4;
    private static final int DEFAULT_GEOMETRY_CACHE_EVICT_TICKS = 400;
    private static final int DEFAULT_SEARCH_COOLDOWN_TICKS = 40;
    private static final int DEFAULT_CACHE_SWEEP_INTERVAL_TICKS = 6000;

    /**
     * Action bar messages stay off unless the file sets actionBarFeedback to true.
     */
    private static final boolean DEFAULT_ACTION_BAR_FEEDBACK = false;
    private static final String DEFAULT_ACTION_BAR_ON_MESSAGE = "DeepIn: belt active";
    private static final String DEFAULT_ACTION_BAR_OFF_MESSAGE = "DeepIn: belt lost";
    private static final int DEFAULT_SUSTAIN_TIMEOUT_TICKS = 100;

    // Known keys per section, used to warn (but never modify) for unknown keys.
    private static final Set<String> TOP_LEVEL_KEYS = Set.of("defaults", "tools", "presets", "tuning");
    /**
     * Holds the same four names as TOOL_FALLBACK_KEYS. A key added to one usually belongs in the
     * other and in getDefault.
     */
    private static final Set<String> DEFAULTS_KEYS =
            Set.of("hasteDuration", "hasteAmplifier", "efficiencyRequirement", "hasteRequirement");
    /**
     * Custom tool entries use the singular tool key, which may hold one id or an array of ids,
     * beside the four threshold keys.
     */
    private static final Set<String> TOOL_KEYS =
            Set.of("tool", "blocks", "sustainerBlocks",
                    "efficiencyRequirement", "hasteRequirement", "hasteAmplifier", "hasteDuration");
    /**
     * A preset entry carries only an enabled flag and an optional overrides object.
     */
    private static final Set<String> PRESET_KEYS =
            Set.of("enabled", "overrides");
    /**
     * Override entries name tools in the plural, unlike custom tool entries, and share the four
     * threshold names.
     */
    private static final Set<String> OVERRIDE_KEYS =
            Set.of(
                    "hasteRequirement",
                    "efficiencyRequirement",
                    "hasteAmplifier",
                    "hasteDuration",
                    "tools",
                    "blocks",
                    "sustainerBlocks");
    /**
     * Each tuning name here is also filled by completeConfig, written by defaultTuningJson and
     * read by the Tuning constructor. A new tuning value must be added in all four places, or it
     * will be warned about as unknown or never written to the file.
     */
    private static final Set<String> TUNING_KEYS = Set.of(
            "graceDurationTicks",
            "renewSkipTicks",
            "miningTargetTtlTicks",
            "beaconScanRange",
            "permissionNodePrefix",
            "geometryCacheTtlTicks",
            "geometryCacheEvictTicks",
            "searchCooldownTicks",
            "cacheSweepIntervalTicks",
            "actionBarFeedback",
            "actionBarOnMessage",
            "actionBarOffMessage",
            "sustainTimeoutTicks");

    // Per-tool-config keys that fall back to the global defaults section when missing from a tool entry.
    private static final String[] TOOL_FALLBACK_KEYS =
            {"efficiencyRequirement", "hasteRequirement", "hasteAmplifier", "hasteDuration"};

    /**
     * Shared configuration that load replaces wholesale. It stays null until load runs, and save
     * does nothing while it is null.
     */
    private static DeepInConfig instance;

    /**
     * Global values from the defaults section. Custom tools and presets fall back to these when
     * they lack their own.
     */
    private int hasteDuration;
    private int hasteAmplifier;
    private int efficiencyRequirement;
    private int hasteRequirement;
    /**
     * Custom tools followed by enabled presets, built once in read or createDefaults. The order
     * decides which rule toolForItem returns.
     */
    private List<ToolConfig> tools;
    /**
     * Never null once built, since read and createDefaults both construct it; a null section gives
     * all defaults.
     */
    private Tuning tuning;

    // Raw file document, kept so saving can preserve every key the plugin does not understand.
    private JsonObject document;

    /**
     * Returns null before the first load call.
     */
    public static DeepInConfig instance() {
        return instance;
    }

    /**
     * Writes the default file first when none exists, so a first start reads the same tree it just
     * generated. If that write failed, read throws on the absent file and the catch installs the
     * built-in defaults. The same fallback applies to unparsable JSON and to a top level that is
     * not an object.
     */
    public static void load(Path path) {
        if (Files.notExists(path)) {
            writeDefaults(path);
        }
        try {
            instance = read(path);
        } catch (Exception e) {
            // Only the exception message is logged and the file on disk is left as it was. A later
            // save, however, writes the default tree over it.
            DeepInBukkit.LOGGER.error("Could not read config at {}, using defaults: {}", path, e.getMessage());
            instance = createDefaults();
        }
    }

    public int hasteDuration() {
        return hasteDuration;
    }

    public int hasteAmplifier() {
        return hasteAmplifier;
    }

    public int efficiencyRequirement() {
        return efficiencyRequirement;
    }

    public int hasteRequirement() {
        return hasteRequirement;
    }

    /**
     * Returns the first rule whose tool set holds the item's material, so a custom tool shadows a
     * preset for the same material. Returns null for a null item or when no rule matches.
     */
    public ToolConfig toolForItem(ItemStack item) {
        if (item == null) {
            return null;
        }
        for (ToolConfig toolConfig : tools) {
            if (toolConfig.tools().contains(item.getType())) {
                return toolConfig;
            }
        }
        return null;
    }

    /** Every tool config a held item qualifies for, in list order (empty when it matches none). */
    public List<ToolConfig> toolConfigsForItem(ItemStack item) {
        // A null item gives an empty list rather than null, so callers can iterate the result
        // directly.
        List<ToolConfig> out = new ArrayList<>();
        if (item == null) {
            return out;
        }
        for (ToolConfig toolConfig : tools) {
            if (toolConfig.tools().contains(item.getType())) {
                out.add(toolConfig);
            }
        }
        return out;
    }

    /** Every valid custom tool config followed by every enabled preset. */
    public List<ToolConfig> tools() {
        // Hands out the internal list itself, so a caller that changes it changes what every
        // lookup sees.
        return tools;
    }

    /**
     * Null when no rule was valid, a case effectiveToolConfigs also logs as instamine being
     * disabled.
     */
    public ToolConfig firstToolConfig() {
        return tools.isEmpty() ? null : tools.get(0);
    }

    /**
     * A material counts when any rule lists it either as a block or as a sustainer block, and null
     * gives false. For example, a material listed only under a preset's sustainerBlocks still
     * returns true.
     */
    public boolean isBlockListed(Material block) {
        if (block == null) {
            return false;
        }
        for (ToolConfig toolConfig : tools) {
            if (toolConfig.blocks().contains(block)
                    || toolConfig.sustainers().contains(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The raw "presets" section of the loaded document, or null when there is none.
     */
    public JsonObject presetsSection() {
        // Returns the live object inside the kept tree, so edits made through it are what the next
        // save writes to disk.
        if (document != null && document.has("presets") && document.get("presets").isJsonObject()) {
            return document.getAsJsonObject("presets");
        }
        return null;
    }

    /**
     * Rewrites the on-disk config from the in-memory document. The rewrite drops user comments like any
     * config save. No-op when nothing was ever loaded.
     */
    public static void save(Path path) {
        // Writes whatever instance load last installed. After a failed read, that is the generated
        // default tree.
        DeepInConfig config = instance();
        if (config == null || config.document == null) {
            return;
        }
        writeConfig(path, config.document);
    }

    /**
     * Timing and engine tuning values, overridable via the "tuning" section.
     */
    public Tuning tuning() {
        return tuning;
    }

    /**
     * Throws on an unreadable file or bad JSON and leaves the fallback to load. Completion runs
     * before any value is read, so the lookups below always find the defaults, tuning, tools and
     * presets sections in place.
     */
    private static DeepInConfig read(Path path) throws Exception {
        // Strip // and /* */ comments so a config the user has annotated still parses.
        String content = stripJsonComments(Files.readString(path, StandardCharsets.UTF_8));
        try (Reader reader = new StringReader(content)) {
            // getAsJsonObject throws when the top level is an array or a primitive, and that
            // exception reaches the catch in load.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Fill in any missing keys with the defaults and rewrite the file.
            if (completeConfig(json)) {
                DeepInBukkit.LOGGER.info("Config at {} was missing entries; completing it with the defaults", path);
                // The rewrite serialises the stripped tree, so any comments the user wrote are
                // gone from the file after a completion.
                writeConfig(path, json);
            }
            // completeConfig has already replaced a missing or non-object defaults section, so
            // this lookup yields an object. getInt still falls back per key when a value is not an
            // integer, such as a text value that does not parse.
            JsonObject defaults = json.getAsJsonObject("defaults");
            int defaultHasteDuration = getInt(defaults, "hasteDuration", DEFAULT_HASTE_DURATION);
            int defaultHasteAmplifier = getInt(defaults, "hasteAmplifier", DEFAULT_HASTE_AMPLIFIER);
            int defaultEfficiencyRequirement = getInt(defaults, "efficiencyRequirement", DEFAULT_EFFICIENCY_REQUIREMENT);
            int defaultHasteRequirement = getInt(defaults, "hasteRequirement", DEFAULT_HASTE_REQUIREMENT);

            // The same four global values are handed to effectiveToolConfigs for custom tools that
            // lack them.
            DeepInConfig config = new DeepInConfig();
            config.hasteDuration = defaultHasteDuration;
            config.hasteAmplifier = defaultHasteAmplifier;
            config.efficiencyRequirement = defaultEfficiencyRequirement;
            config.hasteRequirement = defaultHasteRequirement;
            // effectiveToolConfigs lists the custom tools first, then the enabled built-in presets.
            config.tools = effectiveToolConfigs(
                    json,
                    defaultEfficiencyRequirement,
                    defaultHasteRequirement,
                    defaultHasteAmplifier,
                    defaultHasteDuration);
            // Completion guarantees a tuning object here. A key inside it that cannot be read
            // still takes its built-in value.
            config.tuning = new Tuning(json.has("tuning") ? json.getAsJsonObject("tuning") : null);
            // Kept after all reads so that save and presetsSection work on the same completed
            // tree.
            config.document = json;
            return config;
        }
    }

    /**
     * Strips {@code //} line comments and {@code /* ... *&#47;} block comments from JSON text while leaving
     * string literals untouched. A minimal character scan is required because {@code //} may also appear inside
     * ordinary string values — a regex would cut those.
     */
    static String stripJsonComments(String content) {
        // Copies the text one character at a time, tracking whether the scan is inside a string
        // literal and whether the previous string character was a backslash.
        StringBuilder sb = new StringBuilder(content.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Inside a string, every character is copied. A backslash sets escaped so that an
            // escaped quote does not end the string, and the flag clears after that one character.
            if (inString) {
                sb.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            // An opening quote starts string mode and is copied.
            if (c == '"') {
                inString = true;
                sb.append(c);
                continue;
            }
            // A slash starts a comment only when another character follows it. A slash that is the
            // last character, or that is followed by anything other than a slash or star, is
            // copied as is.
            if (c == '/' && i + 1 < content.length()) {
                char next = content.charAt(i + 1);
                // Skips to the newline but not past it. The appended newline stands in for the
                // skipped one, because the for loop's own increment then steps over it. A line
                // holding 1 followed by a line comment therefore becomes 1 and a single newline,
                // so line counts stay the same for line comments.
                if (next == '/') {
                    while (i < content.length() && content.charAt(i) != '\n') {
                        i++;
                    }
                    sb.append('\n');
                    continue;
                }
                // Block comments do not nest: the first star-slash after the opener ends the
                // comment.
                if (next == '*') {
                    // Starts the search after the opener, so the text slash-star-slash is not
                    // taken as already closed.
                    i += 2;
                    while (i + 1 < content.length()
                            && (content.charAt(i) != '*' || content.charAt(i + 1) != '/')) {
                        i++;
                    }
                    // The loop stops on the closing star; this step moves to its slash, and the
                    // for increment skips past it. With no closing pair, the loop stops at the
                    // last character and the rest of the text is dropped. Either way the whole
                    // comment becomes one newline, so a block comment spanning several lines
                    // shortens the text by those lines.
                    i++;
                    sb.append('\n');
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Creates missing parent folders first. A bare file name has no parent and skips that step.
     */
    private static void writeDefaults(Path path) {
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, configText(defaultConfigJson()), StandardCharsets.UTF_8);
            DeepInBukkit.LOGGER.info("Generated default config at {}", path);
        } catch (Exception e) {
            // Failure is only logged. load then tries to read the missing file and falls back to
            // built-in defaults.
            DeepInBukkit.LOGGER.error("Could not write default config at {}: {}", path, e.getMessage());
        }
    }

    /** Rewrites the config file with the current (completed) tree, keeping everything the user set. */
    private static void writeConfig(Path path, JsonObject json) {
        // Uses the same folder handling as writeDefaults and replaces the whole file with the
        // pretty-printed tree. A failed write leaves the in-memory config in use.
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, configText(json), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DeepInBukkit.LOGGER.error("Could not rewrite config at {}: {}", path, e.getMessage());
        }
    }

    /**
     * Completes the tree in place: unknown keys are only warned about, missing known keys are warned about
     * and filled with the defaults. Returns true when anything was added.
     */
    private static boolean completeConfig(JsonObject json) {
        // Records whether any section or key was added. Unknown keys only log, so they never set
        // this flag and never cause a rewrite on their own.
        boolean changed = false;

        warnUnknownKeys(json, "top level", TOP_LEVEL_KEYS);

        JsonObject defaults;
        // A defaults value that is not an object is replaced by a fresh default section, dropping
        // whatever was there, and counts as a change.
        if (json.has("defaults") && json.get("defaults").isJsonObject()) {
            defaults = json.getAsJsonObject("defaults");
        } else {
            defaults = defaultDefaultsJson();
            json.add("defaults", defaults);
            DeepInBukkit.LOGGER.warn("Missing config section \"defaults\", adding the default values");
            changed = true;
        }
        warnUnknownKeys(defaults, "defaults", DEFAULTS_KEYS);
        // Uses |= so that every missing key is added and logged, where a short-circuit || would
        // stop after the first addition. Only absent keys count; a key present with a wrong type
        // stays, and getInt handles it later.
        changed |= addMissingInt(defaults, "defaults", "hasteDuration", DEFAULT_HASTE_DURATION);
        changed |= addMissingInt(defaults, "defaults", "hasteAmplifier", DEFAULT_HASTE_AMPLIFIER);
        changed |= addMissingInt(defaults, "defaults", "efficiencyRequirement", DEFAULT_EFFICIENCY_REQUIREMENT);
        changed |= addMissingInt(defaults, "defaults", "hasteRequirement", DEFAULT_HASTE_REQUIREMENT);

        JsonObject tuning;
        if (json.has("tuning") && json.get("tuning").isJsonObject()) {
            tuning = json.getAsJsonObject("tuning");
        } else {
            tuning = defaultTuningJson();
            json.add("tuning", tuning);
            DeepInBukkit.LOGGER.warn("Missing config section \"tuning\", adding the default values");
            changed = true;
        }
        warnUnknownKeys(tuning, "tuning", TUNING_KEYS);
        // Follows the same pattern as defaults: each absent tuning key is added with its built-in
        // value.
        changed |= addMissingInt(tuning, "tuning", "graceDurationTicks", DEFAULT_GRACE_DURATION_TICKS);
        changed |= addMissingInt(tuning, "tuning", "renewSkipTicks", DEFAULT_RENEW_SKIP_TICKS);
        changed |= addMissingInt(tuning, "tuning", "miningTargetTtlTicks", DEFAULT_MINING_TARGET_TTL_TICKS);
        changed |= addMissingInt(tuning, "tuning", "beaconScanRange", DEFAULT_BEACON_SCAN_RANGE);
        changed |= addMissingString(tuning, "tuning", "permissionNodePrefix", DEFAULT_PERMISSION_NODE_PREFIX);
        changed |= addMissingInt(tuning, "tuning", "geometryCacheTtlTicks", DEFAULT_GEOMETRY_CACHE_TTL_TICKS);
        changed |= addMissingInt(tuning, "tuning", "geometryCacheEvictTicks", DEFAULT_GEOMETRY_CACHE_EVICT_TICKS);
        changed |= addMissingInt(tuning, "tuning", "searchCooldownTicks", DEFAULT_SEARCH_COOLDOWN_TICKS);
        changed |= addMissingInt(tuning, "tuning", "cacheSweepIntervalTicks", DEFAULT_CACHE_SWEEP_INTERVAL_TICKS);
        changed |= addMissingBoolean(tuning, "tuning", "actionBarFeedback", DEFAULT_ACTION_BAR_FEEDBACK);
        changed |= addMissingString(tuning, "tuning", "actionBarOnMessage", DEFAULT_ACTION_BAR_ON_MESSAGE);
        changed |= addMissingString(tuning, "tuning", "actionBarOffMessage", DEFAULT_ACTION_BAR_OFF_MESSAGE);
        changed |= addMissingInt(tuning, "tuning", "sustainTimeoutTicks", DEFAULT_SUSTAIN_TIMEOUT_TICKS);

        // Entries of tools that are not objects are left in the file untouched, and
        // effectiveToolConfigs skips them too.
        if (json.has("tools") && json.get("tools").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("tools")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject tool = element.getAsJsonObject();
                warnUnknownKeys(tool, "tools[]", TOOL_KEYS);
                // Each missing threshold is copied from the defaults section, or from the built-in
                // value when that section's entry is unreadable. For example, with hasteDuration
                // 20 in defaults, a tool without hasteDuration gets 20 written into it. From then
                // on the tool keeps that number, even if defaults later changes.
                for (String key : TOOL_FALLBACK_KEYS) {
                    // A flat tool falls back to the global default wherever the default section has the value.
                    changed |= addMissingInt(tool, "tools[]", key, getInt(defaults, key, getDefault(key)));
                }
            }
        } else {
            // Any tools value that is not an array is replaced by an empty array.
            json.add("tools", new JsonArray());
            DeepInBukkit.LOGGER.warn("Missing config section \"tools\", adding an empty custom tool set");
            changed = true;
        }

        JsonObject presets;
        // Presets follow the defaults pattern, and afterwards every catalog preset is checked one
        // by one.
        if (json.has("presets") && json.get("presets").isJsonObject()) {
            presets = json.getAsJsonObject("presets");
        } else {
            presets = defaultPresetsJson();
            json.add("presets", presets);
            DeepInBukkit.LOGGER.warn("Missing config section \"presets\", adding the default preset set");
            changed = true;
        }
        // Each catalog preset gets an entry. A missing or non-object entry becomes an object
        // holding only the preset's default enabled flag.
        for (PresetCatalog.Preset preset : PresetCatalog.all()) {
            JsonElement element = presets.get(preset.name());
            if (element == null || !element.isJsonObject()) {
                presets.add(preset.name(), defaultPresetJson(preset));
                DeepInBukkit.LOGGER.warn("Missing preset entry \"{}\", adding the default state", preset.name());
                changed = true;
            } else {
                JsonObject presetEntry = element.getAsJsonObject();
                warnUnknownKeys(presetEntry, "presets." + preset.name(), PRESET_KEYS);
                // An entry that is present but lacks enabled gets the catalog default written in,
                // so the file records the state actually used.
                if (!presetEntry.has("enabled")) {
                    presetEntry.addProperty("enabled", preset.enabledByDefault());
                    DeepInBukkit.LOGGER.warn("Missing preset key \"enabled\" in \"{}\", adding default ({})",
                            preset.name(), preset.enabledByDefault());
                    changed = true;
                }
                // An overrides value that is not an object is swapped for an empty one. An absent
                // overrides key is left absent.
                if (presetEntry.has("overrides")) {
                    if (!presetEntry.get("overrides").isJsonObject()) {
                        presetEntry.add("overrides", new JsonObject());
                        DeepInBukkit.LOGGER.warn(
                                "Preset entry \"{}\" has a non-object \"overrides\", replacing it",
                                preset.name());
                        changed = true;
                    } else {
                        warnUnknownKeys(
                                presetEntry.getAsJsonObject("overrides"),
                                "presets." + preset.name() + ".overrides",
                                OVERRIDE_KEYS);
                    }
                }
            }
        }
        // Preset names outside the built-in catalog are kept untouched.
        for (String key : presets.keySet()) {
            // Only logged, because effectiveToolConfigs walks the catalog rather than this
            // section. Such an entry therefore has no effect but survives every rewrite.
            if (!PresetCatalog.exists(key)) {
                DeepInBukkit.LOGGER.warn(
                        "Unknown preset name \"{}\" in section \"presets\", ignored (preserved in the file)", key);
            }
        }

        return changed;
    }

    private static int getDefault(String key) {
        // Gives the built-in value for one of the four tool threshold keys, and any other key
        // throws. completeConfig passes only TOOL_FALLBACK_KEYS, so the throw is not reached from
        // there.
        switch (key) {
            case "hasteDuration":
                return DEFAULT_HASTE_DURATION;
            case "hasteAmplifier":
                return DEFAULT_HASTE_AMPLIFIER;
            case "efficiencyRequirement":
                return DEFAULT_EFFICIENCY_REQUIREMENT;
            case "hasteRequirement":
                return DEFAULT_HASTE_REQUIREMENT;
            default:
                throw new IllegalArgumentException("No default for key: " + key);
        }
    }

    /**
     * Logs each key missing from the known set and leaves it in place, so it survives rewrites.
     */
    private static void warnUnknownKeys(JsonObject section, String sectionName, Set<String> knownKeys) {
        for (String key : section.keySet()) {
            if (!knownKeys.contains(key)) {
                DeepInBukkit.LOGGER.warn("Unknown config key \"{}\" in section \"{}\", ignored", key, sectionName);
            }
        }
    }

    /**
     * Fills only an absent key. A present key of any type, even a JSON null, returns false. The
     * boolean feeds completeConfig's changed flag.
     */
    private static boolean addMissingInt(JsonObject section, String sectionName, String key, int defaultValue) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, defaultValue);
        DeepInBukkit.LOGGER.warn("Missing config key \"{}\" in section \"{}\", adding default ({})",
                key, sectionName, defaultValue);
        return true;
    }

    /**
     * String counterpart of addMissingInt, with the same rule for keys that are already present.
     */
    private static boolean addMissingString(JsonObject section, String sectionName, String key, String defaultValue) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, defaultValue);
        DeepInBukkit.LOGGER.warn("Missing config key \"{}\" in section \"{}\", adding default \"{}\"",
                key, sectionName, defaultValue);
        return true;
    }

    /**
     * Boolean counterpart of addMissingInt.
     */
    private static boolean addMissingBoolean(JsonObject section, String sectionName, String key, boolean defaultValue) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, defaultValue);
        DeepInBukkit.LOGGER.warn("Missing config key \"{}\" in section \"{}\", adding default ({})",
                key, sectionName, defaultValue);
        return true;
    }

    /**
     * Builds a fresh object on every call, so each caller can add it into a tree without sharing
     * it.
     */
    private static JsonObject defaultDefaultsJson() {
        JsonObject json = new JsonObject();
        json.addProperty("hasteDuration", DEFAULT_HASTE_DURATION);
        json.addProperty("hasteAmplifier", DEFAULT_HASTE_AMPLIFIER);
        json.addProperty("efficiencyRequirement", DEFAULT_EFFICIENCY_REQUIREMENT);
        json.addProperty("hasteRequirement", DEFAULT_HASTE_REQUIREMENT);
        return json;
    }

    /**
     * Must list the same keys as TUNING_KEYS.
     */
    private static JsonObject defaultTuningJson() {
        JsonObject json = new JsonObject();
        json.addProperty("graceDurationTicks", DEFAULT_GRACE_DURATION_TICKS);
        json.addProperty("renewSkipTicks", DEFAULT_RENEW_SKIP_TICKS);
        json.addProperty("miningTargetTtlTicks", DEFAULT_MINING_TARGET_TTL_TICKS);
        json.addProperty("beaconScanRange", DEFAULT_BEACON_SCAN_RANGE);
        json.addProperty("permissionNodePrefix", DEFAULT_PERMISSION_NODE_PREFIX);
        json.addProperty("geometryCacheTtlTicks", DEFAULT_GEOMETRY_CACHE_TTL_TICKS);
        json.addProperty("geometryCacheEvictTicks", DEFAULT_GEOMETRY_CACHE_EVICT_TICKS);
        json.addProperty("searchCooldownTicks", DEFAULT_SEARCH_COOLDOWN_TICKS);
        json.addProperty("cacheSweepIntervalTicks", DEFAULT_CACHE_SWEEP_INTERVAL_TICKS);
        json.addProperty("actionBarFeedback", DEFAULT_ACTION_BAR_FEEDBACK);
        json.addProperty("actionBarOnMessage", DEFAULT_ACTION_BAR_ON_MESSAGE);
        json.addProperty("actionBarOffMessage", DEFAULT_ACTION_BAR_OFF_MESSAGE);
        json.addProperty("sustainTimeoutTicks", DEFAULT_SUSTAIN_TIMEOUT_TICKS);
        return json;
    }

    /**
     * Builds the whole default tree: the global defaults, an empty custom tool list, every catalog
     * preset with its default flag, and the tuning values.
     */
    private static JsonObject defaultConfigJson() {
        JsonObject json = new JsonObject();
        json.add("defaults", defaultDefaultsJson());
        json.add("tools", new JsonArray());
        json.add("presets", defaultPresetsJson());
        json.add("tuning", defaultTuningJson());
        return json;
    }

    /**
     * Pretty-prints with a new Gson instance on each call. The output has no comments, since JSON
     * itself has none.
     */
    private static String configText(JsonObject json) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(json);
    }

    /**
     * Fallback used when the file cannot be read. It takes built-in values, presets from the
     * catalog's default enabled states, and a Tuning built from null so that every value is its
     * default.
     */
    private static DeepInConfig createDefaults() {
        DeepInConfig config = new DeepInConfig();
        config.hasteDuration = DEFAULT_HASTE_DURATION;
        config.hasteAmplifier = DEFAULT_HASTE_AMPLIFIER;
        config.efficiencyRequirement = DEFAULT_EFFICIENCY_REQUIREMENT;
        config.hasteRequirement = DEFAULT_HASTE_REQUIREMENT;
        JsonObject json = defaultConfigJson();
        config.tools = effectiveToolConfigs(
                json,
                DEFAULT_EFFICIENCY_REQUIREMENT,
                DEFAULT_HASTE_REQUIREMENT,
                DEFAULT_HASTE_AMPLIFIER,
                DEFAULT_HASTE_DURATION);
        // Null makes every getInt, getBool and getString call in the constructor return its
        // default.
        config.tuning = new Tuning(null);
        config.document = json;
        return config;
    }

    /**
     * Builds the effective tool list from the custom "tools" array plus every enabled built-in preset, in that
     * order. Invalid entries (unknown/empty materials) are skipped, as is a preset that resolves to no usable
     * tools or blocks on this server version. Preset thresholds come from the defaults section, falling back to
     * the preset's own values; the optional overrides may replace those thresholds, tools, blocks, and sustainer
     * blocks.
     */
    private static List<ToolConfig> effectiveToolConfigs(
            JsonObject json,
            int defaultEfficiencyRequirement,
            int defaultHasteRequirement,
            int defaultHasteAmplifier,
            int defaultHasteDuration) {
        // Custom tools are appended to this list before any preset.
        List<ToolConfig> tools = new ArrayList<>();
        if (json.has("tools") && json.get("tools").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("tools")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                ToolConfig toolConfig = ToolConfig.fromJson(
                        element.getAsJsonObject(),
                        defaultEfficiencyRequirement,
                        defaultHasteRequirement,
                        defaultHasteAmplifier,
                        defaultHasteDuration);
                // A rule with no resolvable tool is dropped, as is one with neither blocks nor
                // sustainers. Every kept rule can therefore match both an item and at least one
                // material.
                if (toolConfig.tools().isEmpty()) {
                    DeepInBukkit.LOGGER.warn("Skipping tool config with unknown tool ids");
                    continue;
                }
                // Sustainers alone are enough to keep a rule.
                if (toolConfig.blocks().isEmpty() && toolConfig.sustainers().isEmpty()) {
                    DeepInBukkit.LOGGER.warn("Skipping tool config for {}: no blocks configured", toolConfig.tools());
                    continue;
                }
                tools.add(toolConfig);
            }
        }
        // A missing presets section behaves as empty, so in that case no preset is enabled.
        JsonObject presets =
                json.has("presets") && json.get("presets").isJsonObject()
                        ? json.getAsJsonObject("presets")
                        : new JsonObject();
        // Walks the catalog in its own order, so preset order in the list follows the catalog and
        // not the file.
        for (PresetCatalog.Preset preset : PresetCatalog.all()) {
            JsonElement element = presets.get(preset.name());
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            // An enabled value that is absent or not a primitive falls back to the catalog
            // default.
            if (!getBool(entry, "enabled", preset.enabledByDefault())) {
                continue;
            }
            // A null defaults argument makes fromPreset fall back to the preset's own thresholds.
            ToolConfig toolConfig = ToolConfig.fromPreset(
                    preset,
                    entry,
                    json.has("defaults") && json.get("defaults").isJsonObject()
                            ? json.getAsJsonObject("defaults")
                            : null);
            // These checks match the custom-tool checks. The messages point at the server because
            // the ids come from the catalog or from overrides and failed to resolve.
            if (toolConfig.tools().isEmpty()) {
                DeepInBukkit.LOGGER.warn(
                        "Skipping preset \"{}\": no tools resolvable on this server version", preset.name());
                continue;
            }
            if (toolConfig.blocks().isEmpty() && toolConfig.sustainers().isEmpty()) {
                DeepInBukkit.LOGGER.warn(
                        "Skipping preset \"{}\": no blocks resolvable on this server version", preset.name());
                continue;
            }
            tools.add(toolConfig);
        }
        // Still returns the empty list, so lookups then find nothing.
        if (tools.isEmpty()) {
            DeepInBukkit.LOGGER.warn("No valid tool configs found (custom or enabled presets); instamine is disabled");
        }
        return tools;
    }

    /**
     * Every built-in preset with its default enabled state.
     */
    private static JsonObject defaultPresetsJson() {
        // Creates one entry per catalog preset, each holding only the enabled flag.
        JsonObject presets = new JsonObject();
        for (PresetCatalog.Preset preset : PresetCatalog.all()) {
            presets.add(preset.name(), defaultPresetJson(preset));
        }
        return presets;
    }

    private static JsonObject defaultPresetJson(PresetCatalog.Preset preset) {
        JsonObject entry = new JsonObject();
        entry.addProperty("enabled", preset.enabledByDefault());
        return entry;
    }

    /**
     * Resolves preset ids. Unknown ids are logged and dropped, and the LinkedHashSet keeps
     * first-seen order while removing repeats.
     */
    private static Set<Material> resolveMaterials(List<String> ids) {
        Set<Material> materials = new LinkedHashSet<>();
        for (String id : ids) {
            Material material = resolveMaterial(id);
            if (material != null) {
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * A null object, an absent key or a non-primitive value gives the default.
     */
    private static boolean getBool(JsonObject json, String key, boolean defaultValue) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return json.get(key).getAsBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null object or absent key gives the default. A value getAsInt cannot convert, such as an
     * object or an unparsable string, is caught and also gives the default.
     */
    private static int getInt(JsonObject json, String key, int defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        try {
            return json.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Strings come straight from user config: a non-primitive or empty value reads as the default.
    private static String getString(JsonObject json, String key, String defaultValue) {
        // An empty string counts as unset.
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            String value = json.get(key).getAsString();
            return value == null || value.isEmpty() ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null for an id Bukkit cannot match, after logging it.
     */
    private static Material resolveMaterial(String id) {
        Material material = Material.matchMaterial(id);
        if (material == null) {
            DeepInBukkit.LOGGER.warn("Unknown material id in config: {}", id);
        }
        return material;
    }

    // Resolves a single material id; anything other than a JSON primitive reads as null.
    private static Material resolveMaterial(JsonElement element) {
        // Returns null silently for arrays, objects and absent elements, so only primitives reach
        // the logged lookup.
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return resolveMaterial(element.getAsString());
    }

    /**
     * Resolves a JSON id array in order, skipping items that resolve to null. A null array gives
     * an empty set.
     */
    private static Set<Material> resolveMaterials(JsonArray ids) {
        Set<Material> materials = new LinkedHashSet<>();
        if (ids == null) {
            return materials;
        }
        for (JsonElement element : ids) {
            Material material = resolveMaterial(element);
            if (material != null) {
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * One instamine rule: the tools that trigger it, the blocks it applies to, the sustainer
     * blocks, and its thresholds and haste settings. It is built only by fromJson or fromPreset,
     * and its fields are final.
     */
    public static final class ToolConfig {
        /**
         * Ordered sets of resolved materials, any of which may be empty. effectiveToolConfigs,
         * however, keeps only rules that have tools and also blocks or sustainers.
         */
        private final Set<Material> tools;
        private final Set<Material> blocks;
        private final Set<Material> sustainers;
        private final int efficiencyRequirement;
        private final int hasteRequirement;
        private final int hasteAmplifier;
        private final int hasteDuration;

        private ToolConfig(
                Set<Material> tools,
                Set<Material> blocks,
                Set<Material> sustainers,
                int efficiencyRequirement,
                int hasteRequirement,
                int hasteAmplifier,
                int hasteDuration) {
            this.tools = tools;
            this.blocks = blocks;
            this.sustainers = sustainers;
            this.efficiencyRequirement = efficiencyRequirement;
            this.hasteRequirement = hasteRequirement;
            this.hasteAmplifier = hasteAmplifier;
            this.hasteDuration = hasteDuration;
        }

        /**
         * "tool" may be a single id or an array of ids; "blocks" and "sustainerBlocks" that are not
         * arrays read as empty. Non-primitive items and unknown ids are dropped, so the set can end
         * up empty. Threshold keys that are missing or unreadable take the caller's defaults.
         */
        static ToolConfig fromJson(
                JsonObject json,
                int defaultEfficiencyRequirement,
                int defaultHasteRequirement,
                int defaultHasteAmplifier,
                int defaultHasteDuration) {
            // A single id and an array of ids both land in this set. A tool value that is an
            // object resolves to nothing.
            Set<Material> tools = new LinkedHashSet<>();
            if (json.has("tool")) {
                JsonElement toolElement = json.get("tool");
                if (toolElement.isJsonArray()) {
                    for (JsonElement element : toolElement.getAsJsonArray()) {
                        Material material = resolveMaterial(element);
                        if (material != null) {
                            tools.add(material);
                        }
                    }
                } else {
                    Material material = resolveMaterial(toolElement);
                    if (material != null) {
                        tools.add(material);
                    }
                }
            }
            Set<Material> blocks = new LinkedHashSet<>();
            // A non-array blocks value leaves the empty set created above.
            if (json.has("blocks") && json.get("blocks").isJsonArray()) {
                blocks = DeepInConfig.resolveMaterials(json.getAsJsonArray("blocks"));
            }
            Set<Material> sustainers = new LinkedHashSet<>();
            if (json.has("sustainerBlocks") && json.get("sustainerBlocks").isJsonArray()) {
                sustainers = DeepInConfig.resolveMaterials(json.getAsJsonArray("sustainerBlocks"));
            }
            // Each threshold is read from the entry itself, falling back to the value passed in,
            // which read takes from the defaults section.
            return new ToolConfig(
                    tools,
                    blocks,
                    sustainers,
                    getInt(json, "efficiencyRequirement", defaultEfficiencyRequirement),
                    getInt(json, "hasteRequirement", defaultHasteRequirement),
                    getInt(json, "hasteAmplifier", defaultHasteAmplifier),
                    getInt(json, "hasteDuration", defaultHasteDuration));
        }

        /**
         * Builds a preset rule in three layers: the catalog values, then the user's defaults
         * section, then the entry's overrides. Each later layer wins wherever it holds a readable
         * value.
         */
        static ToolConfig fromPreset(
                PresetCatalog.Preset preset, JsonObject entry, JsonObject userDefaults) {
            // Completion writes all four keys into defaults. The preset's own threshold is
            // therefore reached only when the defaults value is not an integer, or when
            // userDefaults is null.
            int efficiencyRequirement =
                    DeepInConfig.getInt(userDefaults, "efficiencyRequirement", preset.efficiencyRequirement());
            int hasteRequirement =
                    DeepInConfig.getInt(userDefaults, "hasteRequirement", preset.hasteRequirement());
            int hasteAmplifier =
                    DeepInConfig.getInt(userDefaults, "hasteAmplifier", preset.hasteAmplifier());
            int hasteDuration =
                    DeepInConfig.getInt(userDefaults, "hasteDuration", preset.hasteDuration());
            // Id lists start from the catalog and are resolved to materials only at the end, after
            // any overrides.
            List<String> toolIds = preset.toolIds();
            List<String> blockIds = preset.blockIds();
            List<String> sustainerIds = preset.sustainerIdsSafe();

            // Overrides apply only when the key holds an object. A threshold missing there keeps
            // the value from the layer before.
            if (entry.has("overrides") && entry.get("overrides").isJsonObject()) {
                JsonObject overrides = entry.getAsJsonObject("overrides");
                efficiencyRequirement =
                        DeepInConfig.getInt(overrides, "efficiencyRequirement", efficiencyRequirement);
                hasteRequirement =
                        DeepInConfig.getInt(overrides, "hasteRequirement", hasteRequirement);
                hasteAmplifier =
                        DeepInConfig.getInt(overrides, "hasteAmplifier", hasteAmplifier);
                hasteDuration =
                        DeepInConfig.getInt(overrides, "hasteDuration", hasteDuration);
                // The current list, the overrides object and the key name go to PresetManager, and
                // its result replaces the list.
                toolIds = PresetManager.applyIdOverrides(toolIds, overrides, "tools");
                blockIds = PresetManager.applyIdOverrides(blockIds, overrides, "blocks");
                sustainerIds = PresetManager.applyIdOverrides(sustainerIds, overrides, "sustainerBlocks");
            }

            // Unknown ids are logged and dropped during resolution. An override naming no valid
            // material can therefore leave a set empty and cause the preset to be skipped.
            return new ToolConfig(
                    resolveMaterials(toolIds),
                    resolveMaterials(blockIds),
                    resolveMaterials(sustainerIds),
                    efficiencyRequirement,
                    hasteRequirement,
                    hasteAmplifier,
                    hasteDuration);
        }

        public Set<Material> tools() {
            return tools;
        }

        public Set<Material> blocks() {
            return blocks;
        }

        public Set<Material> sustainers() {
            return sustainers;
        }

        public int efficiencyRequirement() {
            return efficiencyRequirement;
        }

        public int hasteRequirement() {
            return hasteRequirement;
        }

        public int hasteAmplifier() {
            return hasteAmplifier;
        }

        public int hasteDuration() {
            return hasteDuration;
        }
    }

    /**
     * Timing and display values read once from the tuning section. Each field falls back to its
     * built-in default when the value is missing or unreadable.
     */
    public static final class Tuning {
        private final int graceDurationTicks;
        private final int renewSkipTicks;
        private final int miningTargetTtlTicks;
        private final int beaconScanRange;
        private final String permissionNodePrefix;
        private final int geometryCacheTtlTicks;
        private final int geometryCacheEvictTicks;
        private final int searchCooldownTicks;
        private final int cacheSweepIntervalTicks;
        private final boolean actionBarFeedback;
        private final String actionBarOnMessage;
        private final String actionBarOffMessage;
        private final int sustainTimeoutTicks;

        /**
         * Accepts null, which yields an instance made entirely of defaults.
         */
        Tuning(JsonObject json) {
            // No range checks are made, so zero or negative numbers from the file are kept as
            // written.
            this.graceDurationTicks =
                    DeepInConfig.getInt(json, "graceDurationTicks", DEFAULT_GRACE_DURATION_TICKS);
            this.renewSkipTicks =
                    DeepInConfig.getInt(json, "renewSkipTicks", DEFAULT_RENEW_SKIP_TICKS);
            this.miningTargetTtlTicks =
                    DeepInConfig.getInt(json, "miningTargetTtlTicks", DEFAULT_MINING_TARGET_TTL_TICKS);
            this.beaconScanRange =
                    DeepInConfig.getInt(json, "beaconScanRange", DEFAULT_BEACON_SCAN_RANGE);
            // Strings are read with getString, so an empty prefix or message reads as the default.
            this.permissionNodePrefix =
                    DeepInConfig.getString(json, "permissionNodePrefix", DEFAULT_PERMISSION_NODE_PREFIX);
            this.geometryCacheTtlTicks =
                    DeepInConfig.getInt(json, "geometryCacheTtlTicks", DEFAULT_GEOMETRY_CACHE_TTL_TICKS);
            this.geometryCacheEvictTicks =
                    DeepInConfig.getInt(json, "geometryCacheEvictTicks", DEFAULT_GEOMETRY_CACHE_EVICT_TICKS);
            this.searchCooldownTicks =
                    DeepInConfig.getInt(json, "searchCooldownTicks", DEFAULT_SEARCH_COOLDOWN_TICKS);
            this.cacheSweepIntervalTicks =
                    DeepInConfig.getInt(json, "cacheSweepIntervalTicks", DEFAULT_CACHE_SWEEP_INTERVAL_TICKS);
            this.actionBarFeedback =
                    DeepInConfig.getBool(json, "actionBarFeedback", DEFAULT_ACTION_BAR_FEEDBACK);
            this.actionBarOnMessage =
                    DeepInConfig.getString(json, "actionBarOnMessage", DEFAULT_ACTION_BAR_ON_MESSAGE);
            this.actionBarOffMessage =
                    DeepInConfig.getString(json, "actionBarOffMessage", DEFAULT_ACTION_BAR_OFF_MESSAGE);
            this.sustainTimeoutTicks =
                    DeepInConfig.getInt(json, "sustainTimeoutTicks", DEFAULT_SUSTAIN_TIMEOUT_TICKS);
        }

        public int graceDurationTicks() {
            return graceDurationTicks;
        }

        public int renewSkipTicks() {
            return renewSkipTicks;
        }

        public int miningTargetTtlTicks() {
            return miningTargetTtlTicks;
        }

        public int beaconScanRange() {
            return beaconScanRange;
        }

        /**
         * Never empty, since an empty value in the file is replaced by the default.
         */
        public String permissionNodePrefix() {
            return permissionNodePrefix;
        }

        public int geometryCacheTtlTicks() {
            return geometryCacheTtlTicks;
        }

        public int geometryCacheEvictTicks() {
            return geometryCacheEvictTicks;
        }

        public int searchCooldownTicks() {
            return searchCooldownTicks;
        }

        public int cacheSweepIntervalTicks() {
            return cacheSweepIntervalTicks;
        }

        public boolean actionBarFeedback() {
            return actionBarFeedback;
        }

        /**
         * Follows the same rule as the prefix: an empty message in the file reads as the default
         * text.
         */
        public String actionBarOnMessage() {
            return actionBarOnMessage;
        }

        public String actionBarOffMessage() {
            return actionBarOffMessage;
        }

        /**
         * Read with getInt like the other tick values, so an unreadable entry gives the built-in
         * default.
         */
        public int sustainTimeoutTicks() {
            return sustainTimeoutTicks;
        }
    }
}
