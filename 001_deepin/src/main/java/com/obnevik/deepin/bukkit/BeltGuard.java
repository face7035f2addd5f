/*
 * Decides whether a survival-mode block break came too soon to be legitimate. It counts the ticks
 * since the player's mining target was recorded. It estimates per-tick break speed from the held
 * item, its Efficiency level and any haste, divided by the block's hardness and by 30. If the
 * total progress is still below 1, the break should be cancelled and a warning is logged. A
 * missing config or target, creative mode, a listed block, or an unbreakable or instant block
 * never cancels.
 */
package com.obnevik.deepin.bukkit;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class BeltGuard {

    private BeltGuard() {
    }

    /**
     * Assigns speed by substring of the item name, checked in order, so any item containing the
     * word counts; golden_pickaxe gives 12. Glass, glowstone, sea lantern and beacon blocks give 1
     * whatever is held.
     */
    private static float toolTierSpeed(ItemStack stack, Material blockType) {
        if (blockType != null) {
            String b = blockType.name();
            if (b.contains("GLASS") || b.equals("GLOWSTONE")
                    || b.equals("SEA_LANTERN") || b.equals("BEACON")) {
                return 1F;
            }
        }
        if (stack == null || stack.getType() == Material.AIR) {
            return 1F;
        }
        String name = stack.getType().name().toLowerCase();
        if (name.contains("netherite")) {
            return 9F;
        }
        if (name.contains("diamond")) {
            return 8F;
        }
        if (name.contains("gold")) {
            return 12F;
        }
        if (name.contains("iron")) {
            return 6F;
        }
        if (name.contains("stone")) {
            return 4F;
        }
        if (name.contains("wood")) {
            return 2F;
        }
        if (name.equals("shears")) {
            // Shears cut cobweb and leaves at 15, as the game does.
            String b = blockType == null ? "" : blockType.name();
            return b.equals("COBWEB") || b.endsWith("_LEAVES") ? 15F : 5F;
        }
        return 1F;
    }

    public static boolean shouldCancelBreak(Player player, Block block) {
        DeepInConfig config = DeepInConfig.instance();
        if (config == null || player == null || block == null) {
            return false;
        }
        if (player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        Material type = block.getType();
        if (config.isBlockListed(type)) {
            return false;
        }
        BeaconCache.MiningTarget target = BeaconCache.miningTarget(
                player.getUniqueId(), block.getWorld().getKey());
        // No recent target in this dimension, or a target on another block type, means the break
        // cannot be timed, so it is allowed.
        if (target == null || target.block() != type) {
            return false;
        }
        long now = BeaconCache.currentTick();
        // Counts ticks inclusively, at least 1. A target recorded at tick 100 and broken at tick 104
        // gives 5.
        long progressTicks = (now - target.tick()) + 1L;
        if (progressTicks < 1L) {
            progressTicks = 1L;
        }
        ItemStack stack = player.getInventory().getItemInMainHand();
        float speed = toolTierSpeed(stack, type);
        int eff = 0;
        try {
            Enchantment ench = Validations.efficiencyEnchantment();
            if (ench != null) {
                eff = stack.getEnchantmentLevel(ench);
            }
        } catch (Exception ignored) {
        }
        // Adds level squared plus 1 only above base speed: diamond 8 with level 5 gives 34.
        if (speed > 1F && eff > 0) {
            speed += eff * eff + 1;
        }
        int legitAmp = -1;
        try {
            PotionEffect effect = Validations.hasteEffect(player);
            int beltAmp = BeaconCache.beltAmplifier(player.getUniqueId());
            // Haste whose amplifier matches the belt grant is credited only as the cached beacon
            // gives it: 1 if the beacon qualifies for level 2, otherwise 0, and none without a
            // valid haste beacon. Any other haste counts at its own amplifier.
            if (effect != null && beltAmp >= 0
                    && effect.getAmplifier() == beltAmp) {
                BeaconInfo beacon = BeaconCache.cachedPlayersBeacons.get(player.getUniqueId());
                if (beacon != null && beacon.dimension().equals(block.getWorld().getKey())) {
                    BeaconGeometryCache.Snapshot snap =
                            BeaconGeometryCache.snapshot(
                                    block.getWorld(), beacon.x(), beacon.y(), beacon.z());
                    if (snap != null && snap.isValid()
                            && (snap.primaryIsHaste() || snap.secondaryIsHaste())) {
                        legitAmp = snap.qualifies(2) ? 1 : 0;
                    }
                }
            } else if (effect != null) {
                legitAmp = effect.getAmplifier();
            }
        } catch (Exception ignored) {
        }
        // Each haste level adds 20%, so amplifier 1 multiplies speed by 1.4.
        if (legitAmp >= 0) {
            speed *= 1F + 0.2F * (legitAmp + 1);
        }
        float hardness;
        try {
            hardness = type.getHardness();
        } catch (Exception e) {
            return false;
        }
        // Negative hardness marks an unbreakable block and zero an instant one, and neither is
        // cancelled.
        if (hardness < 0F) {
            return false;
        }
        if (hardness == 0F) {
            return false;
        }
        int divisor = 30;
        // Example: speed 8 on hardness 1.5 gives about 0.178 per tick, so 5 ticks reach 0.89 and
        // are cancelled, while 6 ticks reach 1.07 and pass.
        float damagePerTick = speed / hardness / divisor;
        float total = damagePerTick * progressTicks;
        if (total >= 1F) {
            return false;
        }
        DeepInBukkit.LOGGER.warn(
                "BeltGuard: cancelled belt-assisted break of {} by {} at {} (hardness {} progressTicks {} legitSpeed {} total {})",
                type, player.getName(), block.getLocation(), hardness, progressTicks, speed, total);
        return true;
    }
}
