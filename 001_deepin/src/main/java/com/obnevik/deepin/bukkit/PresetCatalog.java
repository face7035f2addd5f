package com.obnevik.deepin.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in presets, in catalog order. Ids are {@code minecraft:}-namespaced, the form PresetManager
 * normalizes user input to, and names are matched exactly.
 */
public final class PresetCatalog {

    /**
     * A preset's defaults. The sustainer list and the tier map are never null: a preset with no
     * sustainers has an empty list, and a sustainer-only preset has no tiers.
     */
    public record Preset(
            String name,
            boolean enabledByDefault,
            int efficiencyRequirement,
            int hasteRequirement,
            int hasteAmplifier,
            int hasteDuration,
            List<String> toolIds,
            List<String> blockIds,
            List<String> sustainerIdsSafe,
            Map<String, Integer> tierAmplifiersSafe) {
        public Preset {
            toolIds = List.copyOf(toolIds);
            blockIds = List.copyOf(blockIds);
            sustainerIdsSafe = sustainerIdsSafe == null ? List.of() : List.copyOf(sustainerIdsSafe);
            // A LinkedHashMap keeps the tiers in the order they are offered, weakest first.
            tierAmplifiersSafe = tierAmplifiersSafe == null
                    ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(tierAmplifiersSafe));
        }
    }

    private static final String NETHERITE_PICKAXE = "minecraft:netherite_pickaxe";

    private static Map<String, Integer> tiers(String weaker, int weakerAmp, String stronger, int strongerAmp) {
        Map<String, Integer> tiers = new LinkedHashMap<>();
        tiers.put(weaker, weakerAmp);
        tiers.put(stronger, strongerAmp);
        return tiers;
    }

    /**
     * The legacy mod that LegacyModChecker refuses made deepslate insta-minable; "instant" (amplifier
     * 9) is the config's default strength and "fast" (7) the strength of the older version. The
     * fillers preset only keeps a deepslate belt alive through the stone a deepslate tunnel runs
     * through; it never starts one, so it has no tiers.
     */
    private static final List<Preset> ALL = List.of(
            new Preset("deepslate", true, 5, 2, 9, 10,
                    List.of(NETHERITE_PICKAXE),
                    List.of("minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:polished_deepslate",
                            "minecraft:chiseled_deepslate", "minecraft:deepslate_bricks",
                            "minecraft:cracked_deepslate_bricks", "minecraft:deepslate_tiles",
                            "minecraft:cracked_deepslate_tiles", "minecraft:infested_deepslate",
                            "minecraft:deepslate_coal_ore", "minecraft:deepslate_iron_ore",
                            "minecraft:deepslate_copper_ore", "minecraft:deepslate_gold_ore",
                            "minecraft:deepslate_redstone_ore", "minecraft:deepslate_emerald_ore",
                            "minecraft:deepslate_lapis_ore", "minecraft:deepslate_diamond_ore"),
                    List.of(),
                    tiers("fast", 7, "instant", 9)),
            new Preset("deepslate_fillers", true, 5, 2, 9, 10,
                    List.of(NETHERITE_PICKAXE),
                    List.of(),
                    List.of("minecraft:tuff", "minecraft:calcite", "minecraft:smooth_basalt",
                            "minecraft:dripstone_block", "minecraft:gravel"),
                    null));

    private PresetCatalog() {
    }

    public static List<Preset> all() {
        return ALL;
    }

    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Preset preset : ALL) {
            names.add(preset.name());
        }
        return names;
    }

    /** Null when no preset has exactly this name. */
    public static Preset byName(String name) {
        for (Preset preset : ALL) {
            if (preset.name().equals(name)) {
                return preset;
            }
        }
        return null;
    }

    public static boolean exists(String name) {
        return byName(name) != null;
    }
}
