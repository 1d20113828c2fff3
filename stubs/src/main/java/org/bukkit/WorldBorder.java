// Stands in for the Paper server API.
package org.bukkit;

public final class WorldBorder {

    private double centerX;
    private double centerZ;
    private double size = 60_000_000;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * Sizes are not range-checked here, unlike Paper, which rejects sizes below 1.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public boolean isInside(Location location) {
        return Math.abs(location.getX() - centerX) < size / 2 && Math.abs(location.getZ() - centerZ) < size / 2;
    }
}
