/*
 * Tests whether an offset (x, z) from an origin lies within length along the unit direction
 * (forwardX, forwardZ) and within width/2 to either side, each limit widened by halfEntityWidth
 * times |forwardX| + |forwardZ|.
 */
package com.obsadex.jujutsuslop.wcs;

/**
 * Pure swept-volume intersection for one entity in the horizontal plane.
 */
public final class WorldCutGeometry {
    private WorldCutGeometry() {}

    public static boolean intersects(double x, double z, double forwardX, double forwardZ,
                                     double length, double width, double halfEntityWidth) {
        double movementAllowance = halfEntityWidth * (Math.abs(forwardX) + Math.abs(forwardZ));
        double forward = x * forwardX + z * forwardZ;
        double lateral = Math.abs(-x * forwardZ + z * forwardX);
        return forward >= -movementAllowance && forward <= length + movementAllowance
            && lateral <= width * 0.5 + movementAllowance;
    }
}
