package org.bukkit.util;

/** Stand-in for the server API: an axis-aligned box between two corners. */
public class BoundingBox {
    /**
     * Final fields make this box immutable, unlike Bukkit's BoundingBox, whose resize, expand and
     * shift change it in place.
     */
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getCenterX() {
        return minX + (maxX - minX) / 2;
    }

    public double getCenterY() {
        return minY + (maxY - minY) / 2;
    }

    public double getCenterZ() {
        return minZ + (maxZ - minZ) / 2;
    }
}
