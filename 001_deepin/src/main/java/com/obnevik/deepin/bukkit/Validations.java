package com.obnevik.deepin.bukkit;

import java.lang.reflect.Field;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Beacon-area and haste checks, plus reflection-resolved lookups for potion-effect / enchantment
 * constants whose names differ between Bukkit versions.
 */
public final class Validations {
    private static final String TAG_LEVELS = "Levels";

    // Resolved by name from a list of candidate field names; if none exists on the running
    // server, the slot is null and the haste helpers do nothing.
    private static final PotionEffectType HASTE =
            resolvePotionEffectType("HASTE", "FAST_DIGGING", "INCREASE_DIG_SPEED");
    /**
     * Null when none of the candidate names exists on this server.
     */
    private static final Enchantment EFFICIENCY =
            resolveEnchantment("EFFICIENCY", "DIG_SPEED", "FAST_DIGGING");

    private Validations() {
    }

    public static Enchantment efficiencyEnchantment() {
        return EFFICIENCY;
    }

    public static PotionEffectType hasteType() {
        return HASTE;
    }

    /**
     * Scans the column above the beacon up to the world's max height and denies access if any
     * occluding block other than bedrock sits in it.
     */
    public static boolean hasBeamAccess(World world, int beaconX, int beaconY, int beaconZ) {
        if (world == null) {
            return false;
        }

        // The scan starts one block above the beacon and ends at the topmost block index. A beacon
        // at the top of the world therefore always has access.
        for (int y = beaconY + 1, maxY = world.getMaxHeight() - 1; y <= maxY; y++) {
            Material m = world.getBlockState(beaconX, y, beaconZ).getType();
            // Only occluding blocks block the beam. Bedrock is exempt even though it occludes.
            if (m.isOccluding() && m != Material.BEDROCK) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the player's bounding-box center first, then intersects the box with the beacon area:
     * horizontally {@code [beacon - range, beacon + range + 1)} on X and Z, vertically unbounded above
     * the beacon and reaching {@code range} blocks below it.
     */
    public static boolean isPlayerOnBeaconArea(Player player, int beaconX, int beaconY, int beaconZ, int beaconLevel) {
        if (player == null) {
            return false;
        }

        BoundingBox box = player.getBoundingBox();
        // The center is floored to the block it is in, so a center X of -3.7 is tested as -4.
        if (isPointOnBeaconArea((int) Math.floor(box.getCenterX()), (int) Math.floor(box.getCenterY()), (int) Math.floor(box.getCenterZ()), beaconX, beaconY, beaconZ, beaconLevel)) {
            return true;
        }

        double minX = box.getMinX(), maxX = box.getMaxX();
        double minY = box.getMinY(), maxY = box.getMaxY();
        double minZ = box.getMinZ(), maxZ = box.getMaxZ();

        double range = getBeaconRange(beaconLevel);

        double bMinX = beaconX - range;
        // The +1 covers the beacon block's own width. At X=0 and level 1 (range 20), the span is
        // [-20, 21).
        double bMaxX = beaconX + range + 1.0;
        double bMinZ = beaconZ - range;
        double bMaxZ = beaconZ + range + 1.0;

        // The comparisons are strict, so a box that only touches an edge does not intersect.
        boolean xIntersects = !(maxX <= bMinX) && !(minX >= bMaxX);
        boolean zIntersects = !(maxZ <= bMinZ) && !(minZ >= bMaxZ);

        if (!xIntersects || !zIntersects) {
            return false;
        }

        // No upper bound above the beacon.
        if (minY >= beaconY) {
            return true;
        }

        // Below the beacon the box must reach above beaconY - range. At Y=64 and range 20, that
        // means maxY > 44.
        double bMinY = beaconY - range;
        return maxY > bMinY;
    }

    public static boolean isPointOnBeaconArea(int posX, int posY, int posZ, int beaconX, int beaconY, int beaconZ, int beaconLevel) {
        // Bounds are inclusive. The point may be at most r blocks away on X and Z, any height
        // above, and at most r below.
        int r = getBeaconRange(beaconLevel);
        int dx = Math.abs(posX - beaconX);
        int dz = Math.abs(posZ - beaconZ);

        if (dx > r || dz > r) {
            return false;
        }

        int dy = posY - beaconY;
        if (dy >= 0) {
            return true;
        }

        return Math.abs(dy) <= r;
    }

    public static int getBeaconRange(int beaconLevel) {
        // Level 0 gives 10, level 1 gives 20 and level 4 gives 50. Higher levels stay capped at
        // 50.
        return Math.min(beaconLevel * 10 + 10, 50);
    }

    public static boolean playerHasHaste(Player player, int requiredLevel) {
        // Zero or below means no requirement. This passes even when the haste type could not be
        // resolved.
        if (requiredLevel <= 0) {
            return true;
        }

        PotionEffect e = hasteEffect(player);
        // The requirement is a 1-based level where level N matches amplifier N-1.
        // Therefore hasteRequirement=2 accepts Haste II/amplifier 1 and above.
        if (e == null || e.getAmplifier() < requiredLevel - 1) {
            return false;
        }
        // Infinite haste has a duration of -1.
        return e.getDuration() > 0 || e.getDuration() == PotionEffect.INFINITE_DURATION;
    }

    public static PotionEffect hasteEffect(Player player) {
        // Returns null without touching the player when no haste type was resolved.
        if (HASTE == null) {
            return null;
        }
        return player.getPotionEffect(HASTE);
    }

    public static void addHaste(Player player, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (HASTE == null) {
            return;
        }
        player.addPotionEffect(new PotionEffect(HASTE, duration, amplifier, ambient, particles, icon));
    }

    public static void removeHaste(Player player) {
        if (HASTE == null) {
            return;
        }
        player.removePotionEffect(HASTE);
    }

    private static PotionEffectType resolvePotionEffectType(String... names) {
        return (PotionEffectType) resolveStaticField(PotionEffectType.class, names);
    }

    private static Enchantment resolveEnchantment(String... names) {
        return (Enchantment) resolveStaticField(Enchantment.class, names);
    }

    /**
     * Candidates are tried in order and the first existing public field wins. Null means none of
     * them matched.
     */
    private static Object resolveStaticField(Class<?> owner, String[] names) {
        for (String name : names) {
            try {
                // getField finds public fields only; the value is read as a static.
                Field field = owner.getField(name);
                return field.get(null);
            } catch (ReflectiveOperationException ignored) {
                // fall through to next candidate
            }
        }
        return null;
    }
}
