package org.bukkit;

import java.util.Locale;

/**
 * Stand-in for the server API: just the materials that the plugin, its presets and the runs use, each
 * with the game's hardness and whether it is a block, an item and a full occluding block.
 */
public enum Material {
    AIR(0F, true, false, false),
    STONE(1.5F, true, true, true),
    COBBLESTONE(2F, true, true, true),
    DIRT(0.5F, true, true, true),
    GLASS(0.3F, true, true, false),
    BEDROCK(-1F, true, true, true),
    OBSIDIAN(50F, true, true, true),
    END_STONE(3F, true, true, true),
    GRAVEL(0.6F, true, true, true),
    TUFF(1.5F, true, true, true),
    CALCITE(0.75F, true, true, true),
    SMOOTH_BASALT(1.25F, true, true, true),
    DRIPSTONE_BLOCK(1.5F, true, true, true),
    DEEPSLATE(3F, true, true, true),
    COBBLED_DEEPSLATE(3.5F, true, true, true),
    POLISHED_DEEPSLATE(3.5F, true, true, true),
    CHISELED_DEEPSLATE(3.5F, true, true, true),
    DEEPSLATE_BRICKS(3.5F, true, true, true),
    CRACKED_DEEPSLATE_BRICKS(3.5F, true, true, true),
    DEEPSLATE_TILES(3.5F, true, true, true),
    CRACKED_DEEPSLATE_TILES(3.5F, true, true, true),
    INFESTED_DEEPSLATE(1.5F, true, true, true),
    DEEPSLATE_COAL_ORE(4.5F, true, true, true),
    DEEPSLATE_IRON_ORE(4.5F, true, true, true),
    DEEPSLATE_COPPER_ORE(4.5F, true, true, true),
    DEEPSLATE_GOLD_ORE(4.5F, true, true, true),
    DEEPSLATE_REDSTONE_ORE(4.5F, true, true, true),
    DEEPSLATE_EMERALD_ORE(4.5F, true, true, true),
    DEEPSLATE_LAPIS_ORE(4.5F, true, true, true),
    DEEPSLATE_DIAMOND_ORE(4.5F, true, true, true),
    IRON_BLOCK(5F, true, true, true),
    GOLD_BLOCK(3F, true, true, true),
    DIAMOND_BLOCK(5F, true, true, true),
    EMERALD_BLOCK(5F, true, true, true),
    NETHERITE_BLOCK(50F, true, true, true),
    BEACON(3F, true, true, false),
    COBWEB(4F, true, true, false),
    OAK_LEAVES(0.2F, true, true, false),
    SHEARS(0F, false, true, false),
    IRON_PICKAXE(0F, false, true, false),
    DIAMOND_PICKAXE(0F, false, true, false),
    NETHERITE_PICKAXE(0F, false, true, false);

    private final float hardness;
    private final boolean block;
    private final boolean item;
    private final boolean occluding;

    Material(float hardness, boolean block, boolean item, boolean occluding) {
        this.hardness = hardness;
        this.block = block;
        this.item = item;
        this.occluding = occluding;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isOccluding() {
        return occluding;
    }

    /** Only blocks have a hardness; -1 is unbreakable. */
    public float getHardness() {
        if (!block) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return hardness;
    }

    /** Takes {@code stone}, {@code STONE} and {@code minecraft:stone}; null when unknown. */
    public static Material matchMaterial(String name) {
        // Trims first, and a null name throws NullPointerException here, unlike Bukkit, which does
        // not trim and rejects null with IllegalArgumentException.
        String value = name.trim();
        if (value.startsWith(NamespacedKey.MINECRAFT + ":")) {
            value = value.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        try {
            // Only single spaces become underscores here; Bukkit turns each run of whitespace into
            // one underscore and drops other non-word characters, so "stone." matches STONE there
            // but gives null here.
            return valueOf(value.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
