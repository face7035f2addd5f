/*
 * Finds field_10327 blocks that stand above wide mineral bases near a centre position, in three
 * passes. searchBeacon walks a square spiral of vertical probe columns spaced ROD_SPACING apart,
 * driven by getNextRodPosition through the currentDirection, rodLineLength and stepsTaken fields;
 * searchRod records the bottom of each stack of BEACON_MATERIALS in each column.
 * findBeaconFromBase then centres each hit on both horizontal axes with getCenterPos and scans
 * cubes a few levels up with findBeaconsFromBeacon. Candidates are kept only where
 * Validations.validateBeacon returns true, and since the spiral state lives in fields, one
 * instance must not run two searches at once.
 */
package com.obnevik.deepin;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public class BeaconSearchAlgorithm {
    /**
     * Caps the steps in a single spiral leg; the walk ends on the 16th step of the leg of length
     * 16, after 256 columns forming a 16 by 16 grid.
     */
    private static final int ROD_RADIUS = 15;
    /**
     * With columns 9 apart, any run of 9 blocks along x or z inside the grid area crosses a probe
     * column; getCenterPos also uses this as the minimum base width.
     */
    private static final int ROD_SPACING = 9;
    /**
     * Half-width of the line getCenterPos scans: offsets -12 through +13, 26 blocks in all.
     */
    private static final int BEACON_BASE_LINE_SEARCH_LENGTH = 12;
    /**
     * Radius 3 makes findBeaconsFromBeacon scan a 7 by 7 by 7 cube, 343 blocks per level.
     */
    private static final int BEACON_SEARCH_RADIUS = 3;

    private final class_3218 world;
    private final class_2338 center;

    /**
     * Spiral state read and changed by getNextRodPosition; rodLineLength grows by 0.5 per turn, so
     * its floor gives leg lengths 1, 1, 2, 2, 3, 3 and so on.
     */
    private Direction currentDirection;
    private float rodLineLength;
    private int stepsTaken;

    private enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST;

        /**
         * Cycles NORTH, EAST, SOUTH, WEST, so successive legs wrap around the centre in one
         * rotational sense.
         */
        public Direction next() {
            return switch(this) {
                case NORTH -> EAST;
                case SOUTH -> WEST;
                case EAST -> SOUTH;
                case WEST -> NORTH;
            };
        }
    }

    public BeaconSearchAlgorithm(class_3218 world, class_2338 center) {
        this.world = world;
        this.center = center;

        currentDirection = Direction.NORTH;
        rodLineLength = 1;
        stepsTaken = 0;
    }

    /**
     * Resets the spiral state first so repeated calls on the same instance restart at the centre;
     * each stage returns an empty set early when it found nothing.
     */
    public Set<class_2338> searchBeacon() {
        stepsTaken = 0;
        rodLineLength = 1;
        currentDirection = Direction.NORTH;

        Set<class_2338> beaconMaterialsPositions = new HashSet<>();
        Set<class_2338> beaconPositions = new HashSet<>();

        class_2338 rodSearchPosition;
        // The centre column is probed first; getNextRodPosition returning null ends the loop.
        for (rodSearchPosition = center; rodSearchPosition != null; rodSearchPosition = getNextRodPosition(rodSearchPosition)) {
            searchRod(rodSearchPosition, beaconMaterialsPositions);
        }

        if (beaconMaterialsPositions.isEmpty()) {
            return new HashSet<>();
        }

        // Several probe hits on one base resolve to the same centre, and the HashSet collapses the
        // duplicate finds.
        for (class_2338 pos : beaconMaterialsPositions) {
            findBeaconFromBase(pos, beaconPositions);
        }

        if (beaconPositions.isEmpty()) {
            return new HashSet<>();
        }

        Set<class_2338> validBeaconPositions = new HashSet<>();

        for (class_2338 beaconPos : beaconPositions) {
            if (Validations.validateBeacon(world, beaconPos)) {
                validBeaconPositions.add(beaconPos);
            }
        }

        return validBeaconPositions;
    }

    /**
     * Scans the column at the rod's x and z from the world's lowest y up to BEACON_RADIUS + 1
     * above the rod's y, adding the lowest block of each unbroken vertical run of
     * BEACON_MATERIALS; materials at y 10 to 13 and at y 20 add y 10 and y 20. The parameter
     * center shadows the field and is the rod position here.
     */
    private void searchRod(class_2338 center, Set<class_2338> positions) {
        int minY = world.method_31607();
        int maxY = center.method_10264() + Constants.BEACON_RADIUS + 1;
        int maxHeight = world.method_31605() - minY - 1;

        // After this cap maxY never exceeds method_31605() minus minY minus 1, whatever the rod's
        // y.
        if (maxY > maxHeight) {
            maxY = maxHeight;
        }

        int centerX = center.method_10263();
        int centerZ = center.method_10260();

        boolean lastPosWasBeaconMaterial = false;

        for (int y = minY; y <= maxY; y++) {
            class_2338 pos = new class_2338(centerX, y, centerZ);
            class_2248 block = world.method_8320(pos).method_26204();

            // A non-material block ends the current run, so the next material block above it
            // starts a new run and is recorded.
            if (!Constants.BEACON_MATERIALS.contains(block)) {
                lastPosWasBeaconMaterial = false;
            }
            else if (!lastPosWasBeaconMaterial) {
                positions.add(pos);
                lastPosWasBeaconMaterial = true;
            }
        }
    }

    /**
     * Gets the next rod position, which is a spiral pattern around the center rod.
     * @param lastRodPosition The last rod position.
     * @return The next rod position, or null if the search is done.
     */
    private class_2338 getNextRodPosition(class_2338 lastRodPosition) {
        // Moves ROD_SPACING along the current direction before any turn, so the returned position
        // uses the old direction. From the centre: call 1 goes north 9 and turns east, call 2 goes
        // east 9 and turns south, calls 3 and 4 go south twice before turning west.
        int x = lastRodPosition.method_10263();
        int z = lastRodPosition.method_10260();

        switch (currentDirection) {
            case NORTH -> z -= ROD_SPACING;
            case SOUTH -> z += ROD_SPACING;
            case EAST -> x += ROD_SPACING;
            case WEST -> x -= ROD_SPACING;
        }

        stepsTaken++;

        // Legs up to 15 reset stepsTaken when it reaches 15 without exceeding it, so null comes
        // only on the 16th step of the leg whose floor length is 16.
        if (stepsTaken > ROD_RADIUS) {
            return null;
        }

        if (stepsTaken >= Math.floor(rodLineLength)) {
            stepsTaken = 0;
            rodLineLength += 0.5f;
            currentDirection = currentDirection.next();
        }

        return new class_2338(x, lastRodPosition.method_10264(), z);
    }

    private void findBeaconFromBase(class_2338 pos, Set<class_2338> beaconPositions) {
        // Finds the x centre along the row through the hit, then the z centre along the line
        // through that x centre; either failing drops this hit.
        class_2338 xCenterPos = getCenterPos(pos, true);
        if (xCenterPos == null) {
            return;
        }

        class_2338 zCenterPos = getCenterPos(xCenterPos, false);
        if (zCenterPos == null) {
            return;
        }

        // With BEACON_HEIGHT 5 this probes levels 4 and 5 above the centred base, stopping after
        // level 4 if its cube holds no material.
        for (int y = zCenterPos.method_10264() + Constants.BEACON_HEIGHT - 1; y <= zCenterPos.method_10264() + Constants.BEACON_HEIGHT; y++) {
            class_2338 blockPos = new class_2338(zCenterPos.method_10263(), y, zCenterPos.method_10260());
            boolean foundBeaconMaterial = findBeaconsFromBeacon(blockPos, beaconPositions);

            if (!foundBeaconMaterial) {
                break;
            }
        }
    }

    /**
     * Gets the center position of a beacon base, regardless of the axis.
     * @param initialPos The initial position to search from.
     * @param isXAxis Whether to search along the X-axis or Z-axis.
     * @return The center position of the beacon base, or null if not found.
     */
    private class_2338 getCenterPos(class_2338 initialPos, boolean isXAxis) {
        // Only the first run of BEACON_MINERAL_BLOCKS in the window counts, since the loop breaks
        // at the first non-mineral after it; a run reaching past the window is measured only
        // inside it, at most 26 blocks.
        class_2338 firstBeaconMaterialBlockPos = null;
        int beaconMaterialLength = 0;

        for (int i = 0; i <= BEACON_BASE_LINE_SEARCH_LENGTH * 2 + 1; i++) {
            class_2338 currentPos = isXAxis ? initialPos.method_10069(i - BEACON_BASE_LINE_SEARCH_LENGTH, 0, 0)
                    : initialPos.method_10069(0, 0, i - BEACON_BASE_LINE_SEARCH_LENGTH);

            class_2248 block = world.method_8320(currentPos).method_26204();

            if (!Constants.BEACON_MINERAL_BLOCKS.contains(block)) {
                if (firstBeaconMaterialBlockPos != null) {
                    break;
                }
            }
            else {
                if (firstBeaconMaterialBlockPos == null) {
                    firstBeaconMaterialBlockPos = currentPos;
                }

                beaconMaterialLength++;
            }
        }

        // Runs shorter than ROD_SPACING are not taken as a base.
        if (firstBeaconMaterialBlockPos == null || beaconMaterialLength < ROD_SPACING) {
            return null;
        }

        if (isXAxis) {
            // Integer division picks the middle: a run of 9 from x 97 gives 97 + 4 = 101, and a
            // run of 10 from x 97 gives 102, the upper of the two middle blocks.
            int xCenter = firstBeaconMaterialBlockPos.method_10263() + beaconMaterialLength / 2;
            return new class_2338(xCenter, initialPos.method_10264(), initialPos.method_10260());
        }
        else {
            int zCenter = firstBeaconMaterialBlockPos.method_10260() + beaconMaterialLength / 2;
            return new class_2338(initialPos.method_10263(), initialPos.method_10264(), zCenter);
        }
    }

    /**
     * Finds beacons in the cube of BEACON_SEARCH_RADIUS around a position.
     * @param beaconPos The position to search around.
     * @param beaconPositions The set of beacon positions to add to.
     * @return Whether any beacon material was found; if not, the pyramid ends here.
     */
    private boolean findBeaconsFromBeacon(class_2338 beaconPos, Set<class_2338> beaconPositions) {
        boolean foundBeaconMaterial = false;

        for (int x = -BEACON_SEARCH_RADIUS; x <= BEACON_SEARCH_RADIUS; x++) {
            for (int y = -BEACON_SEARCH_RADIUS; y <= BEACON_SEARCH_RADIUS; y++) {
                for (int z = -BEACON_SEARCH_RADIUS; z <= BEACON_SEARCH_RADIUS; z++) {
                    class_2338 currentPos = beaconPos.method_10069(x, y, z);
                    class_2248 block = world.method_8320(currentPos).method_26204();

                    // Every field_10327 in the cube becomes a candidate, while the flag separately
                    // notes whether any BEACON_MATERIALS block, field_10327 included, was seen.
                    if (block == class_2246.field_10327) {
                        beaconPositions.add(currentPos);
                    }

                    if (Constants.BEACON_MATERIALS.contains(block)) {
                        foundBeaconMaterial = true;
                    }
                }
            }
        }

        return foundBeaconMaterial;
    }
}
