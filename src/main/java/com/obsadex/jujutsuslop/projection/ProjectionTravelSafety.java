/*
 * Tracks whether terrain handling ever changed a requested position, and once it has, limits how
 * far a reported move may go. record sets a sticky flag when a result is blocked or lands more
 * than 0.01 blocks from the requested point.
 */
package com.obsadex.jujutsuslop.projection;

public final class ProjectionTravelSafety {
    private boolean terrainAdjusted;

    public void record(ProjectionTerrain.Result actual, double requestedX,
            double requestedY, double requestedZ) {
        double dx = actual.x() - requestedX;
        double dy = actual.y() - requestedY;
        double dz = actual.z() - requestedZ;
        terrainAdjusted |= actual.blocked()
                || dx * dx + dy * dy + dz * dz > 1e-4D;
    }

    public boolean shouldLimit(double previousX, double previousY,
            double previousZ, double reportedX, double reportedY,
            double reportedZ, double nativeLimit) {
        if (!terrainAdjusted)
            return false;
        double limit = movementBudget(nativeLimit);
        double dx = reportedX - previousX;
        double dy = reportedY - previousY;
        double dz = reportedZ - previousZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        return !Double.isFinite(distanceSquared)
                || distanceSquared >= limit * limit;
    }

    /**
     * The budget is three quarters of the native limit, at most 12: 10 gives 7.5 and 20 gives 12.
     * shouldLimit flags moves that reach the budget, and any non-finite move.
     */
    public double movementBudget(double nativeLimit) {
        return Math.min(12D, nativeLimit * 0.75D);
    }

    public boolean terrainAdjusted() {
        return terrainAdjusted;
    }
}
