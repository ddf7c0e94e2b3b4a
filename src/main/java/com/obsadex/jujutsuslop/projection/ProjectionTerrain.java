/*
 * Pure geometry for moving a point through space defined by a Clearance test. escape finds the
 * nearest clear spot around a stuck point. travel walks toward a target in short steps, and step
 * lets each move slide along walls, climb onto ledges or keep level; the Result gives where the
 * walk stopped and whether it was blocked.
 */
package com.obsadex.jujutsuslop.projection;

public final class ProjectionTerrain {
    @FunctionalInterface
    public interface Clearance {
        boolean clear(double x, double y, double z);
    }

    public record Result(double x, double y, double z, boolean blocked) {
    }

    private ProjectionTerrain() {}

    /**
     * Tries a 5×5 grid at 0.5 spacing with heights 0 to 2 in 0.25 steps, never below the start,
     * and keeps the clear point with the smallest squared offset; ties keep the first one found.
     * If no point is clear, the start is returned as blocked.
     */
    public static Result escape(double x, double y, double z, Clearance space) {
        Result best = new Result(x, y, z, true);
        double distance = Double.POSITIVE_INFINITY;
        for (int ix = -2; ix <= 2; ix++)
            for (int iz = -2; iz <= 2; iz++) {
                for (int iy = 0; iy <= 8; iy++) {
                    double dx = ix * .5, dy = iy * .25, dz = iz * .5;
                    double next = dx * dx + dy * dy + dz * dz;
                    if (next < distance && space.clear(x + dx, y + dy, z + dz)) {
                        best = new Result(x + dx, y + dy, z + dz, false);
                        distance = next;
                    }
                }
            }
        return best;
    }

    public static Result travel(double x, double y, double z, double tx, double ty,
            double tz, Clearance space) {
        return travel(x, y, z, tx, ty, tz, Double.POSITIVE_INFINITY, space);
    }

    public static Result travel(double x, double y, double z, double tx, double ty,
            double tz, double maxDistance, Clearance space) {
        double dx = tx - x, dy = ty - y, dz = tz - z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A non-finite distance, or a start that is not clear, returns the start as blocked.
        if (!Double.isFinite(length) || !space.clear(x, y, z))
            return new Result(x, y, z, true);
        // Steps are at most 0.2 long and capped at 640, so length 1 gives 5 steps of 0.2. At
        // length 200 there are still 640 steps but the divisor becomes 1000, so each step stays
        // 0.2; the walk stops after 128 blocks and the final length test reports it as blocked.
        int steps = Math.min(640, (int) Math.ceil(length / .2));
        if (steps == 0)
            return new Result(x, y, z, false);
        double maxComponent = Math.max((double) steps, length / .2);
        dx /= maxComponent;
        dy /= maxComponent;
        dz /= maxComponent;
        for (int i = 0; i < steps; i++) {
            Result next = step(x, y, z, dx, dy, dz, ty, space);
            double moved = Math.sqrt((next.x() - x) * (next.x() - x)
                    + (next.y() - y) * (next.y() - y) + (next.z() - z) * (next.z() - z));
            // A step that would overrun the remaining maxDistance is dropped, and the point before
            // it is returned as blocked.
            if (moved > maxDistance + 1e-6)
                return new Result(x, y, z, true);
            x = next.x();
            y = next.y();
            z = next.z();
            maxDistance -= moved;
            if (next.blocked())
                return next;
        }
        return new Result(x, y, z, length > 128D);
    }

    private static Result step(double x, double y, double z, double dx, double dy,
            double dz, double ty, Clearance space) {
        // Upward motion is clamped at the target height ty, so the walk never climbs past it.
        double nx = x + dx, ny = dy > 0 ? Math.max(y, Math.min(ty, y + dy)) : y + dy, nz = z + dz;
        if (space.clear(nx, ny, nz))
            return new Result(nx, ny, nz, false);
        // For horizontal moves, a blocked descent first tries staying level, then tries rises up
        // to 3 blocks in 0.25 steps while the space above the current point stays clear.
        if (dx * dx + dz * dz > 1e-6) {
            if (dy < 0 && space.clear(nx, y, nz))
                return new Result(nx, y, nz, false);
            for (int rise = 1; rise <= 12; rise++) {
                double up = rise * .25;
                if (!space.clear(x, y + up, z))
                    break;
                if (space.clear(nx, y + up, nz)) {
                    double low = y, high = y + up;
                    // Twelve halvings narrow down the lowest clear height in the new column; that
                    // height is taken only if 0.05 below it is not clear, meaning there is a
                    // surface to stand on.
                    for (int search = 0; search < 12; search++) {
                        double middle = (low + high) * .5;
                        if (space.clear(nx, middle, nz))
                            high = middle;
                        else
                            low = middle;
                    }
                    if (!space.clear(nx, high - .05, nz))
                        return new Result(nx, high, nz, false);
                }
            }
        }
        // Otherwise slides one axis at a time in the order y, x, z, each using the coordinates
        // already moved; the step counts as blocked only when no axis could move.
        boolean result = false;
        if (dy != 0 && space.clear(x, ny, z)) {
            y = ny;
            result = true;
        }
        if (dx != 0 && space.clear(nx, y, z)) {
            x = nx;
            result = true;
        }
        if (dz != 0 && space.clear(x, y, nz)) {
            z = nz;
            result = true;
        }
        return new Result(x, y, z, !result);
    }
}
