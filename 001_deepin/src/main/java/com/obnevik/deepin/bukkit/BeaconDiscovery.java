/*
 * Routes beacon lookups for a point and radius through one replaceable strategy, which starts as
 * BeaconScanner::findBeaconsNear; findCovering forwards to whichever strategy is current.
 */
package com.obnevik.deepin.bukkit;

import java.util.List;

import org.bukkit.World;

public final class BeaconDiscovery {
    @FunctionalInterface
    public interface Strategy {
        List<BeaconInfo> findCovering(World world, int centerX, int centerY, int centerZ, int radius);
    }

    /**
     * volatile so that a strategy set on one thread is seen by callers on others.
     */
    private static volatile Strategy strategy = BeaconScanner::findBeaconsNear;

    private BeaconDiscovery() {
    }

    /**
     * Null is ignored, so the strategy is never null.
     */
    public static void setStrategy(Strategy newStrategy) {
        if (newStrategy != null) {
            strategy = newStrategy;
        }
    }

    public static List<BeaconInfo> findCovering(World world, int centerX, int centerY,
                                                 int centerZ, int radius) {
        return strategy.findCovering(world, centerX, centerY, centerZ, radius);
    }
}
