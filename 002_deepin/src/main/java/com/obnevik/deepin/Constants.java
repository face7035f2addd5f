/*
 * Holds shared tuning numbers and block and item sets. The sets come from Set.of, so they are
 * immutable, reject null, and a duplicate entry would throw when the class is initialised.
 */
package com.obnevik.deepin;

import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;

public class Constants {
    public static final int HASTE_DURATION = 10;
    public static final int HASTE_AMPLIFIER = 7;
    /**
     * BeaconSearchAlgorithm scans each probe column up to this many blocks plus one above the rod,
     * and BEACON_HEIGHT is derived from it.
     */
    public static final int BEACON_RADIUS = 50;
    public static final int BEACON_LENGTH = 9;
    /**
     * Integer division gives 50 / 10 = 5, so changing BEACON_RADIUS also moves the levels
     * findBeaconFromBase probes.
     */
    public static final int BEACON_HEIGHT = BEACON_RADIUS / 10;

    /**
     * Includes the beacon block, so column scans and cube probes count it as pyramid material.
     */
    public static final Set<class_2248> BEACON_MATERIALS = Set.of(
            class_2246.field_10085, // Iron block
            class_2246.field_10205, // Gold block
            class_2246.field_10201, // Diamond block
            class_2246.field_10234, // Emerald block
            class_2246.field_22108, // Netherite block
            class_2246.field_10327 // Beacon
    );

    /**
     * The same minerals without the beacon; getCenterPos measures base rows with this set, so a
     * beacon block in a row ends the run there.
     */
    public static final Set<class_2248> BEACON_MINERAL_BLOCKS = Set.of(
            class_2246.field_10085, // Iron block
            class_2246.field_10205, // Gold block
            class_2246.field_10201, // Diamond block
            class_2246.field_10234, // Emerald block
            class_2246.field_22108 // Netherite block
    );

    public static final Set<class_2248> DEEPSLATE_BLOCKS = Set.of(
        class_2246.field_28888,
        class_2246.field_29031,
        class_2246.field_28889,
        class_2246.field_28890,
        class_2246.field_28891,
        class_2246.field_28904,
        class_2246.field_28892,
        class_2246.field_28893,
        class_2246.field_28894,
        class_2246.field_28895,
        class_2246.field_28900,
        class_2246.field_28901,
        class_2246.field_28902,
        class_2246.field_28903,
        class_2246.field_28896,
        class_2246.field_29223,
        class_2246.field_28897,
        class_2246.field_28898,
        class_2246.field_28899
    );

    public static final Set<class_1792> NETHERITE_TOOLS = Set.of(
            class_1802.field_22022,
            class_1802.field_22025,
            class_1802.field_22024,
            class_1802.field_22023,
            class_1802.field_22026
    );
}
