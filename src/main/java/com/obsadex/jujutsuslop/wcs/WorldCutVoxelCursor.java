/*
 * Yields the blocks a cut plane passes through. The constructor picks the normal's dominant axis,
 * lays a grid of columns over the other two axes (u, v) of the plane's bounding box, and picks a
 * stride coprime to the column count. next finds where the plane crosses each column and returns 2
 * * layers + 1 blocks stacked along the dominant axis around that point before moving on. hasNext
 * turns false once every column has been visited.
 */
package com.obsadex.jujutsuslop.wcs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Enumerates only actual slash-plane voxels in the plane's bounding box. */
public final class WorldCutVoxelCursor {
    private final WorldCutPlane plane;
    private final int axis, u, v, minU, minV, sizeU, layers;
    private final long count, stride;
    private long column;
    private int layer;

    public WorldCutVoxelCursor(WorldCutPlane plane, int minY, int maxY) {
        this.plane = plane;
        Vec3 normal = plane.normal();
        axis = Math.abs(normal.f_82479_) >= Math.abs(normal.f_82480_)
            && Math.abs(normal.f_82479_) >= Math.abs(normal.f_82481_) ? 0
            : Math.abs(normal.f_82480_) >= Math.abs(normal.f_82481_) ? 1 : 2;
        u = (axis + 1) % 3;
        v = (axis + 2) % 3;
        AABB bounds = plane.bounds(minY, maxY);
        double[] minimum = {bounds.f_82288_, bounds.f_82289_, bounds.f_82290_};
        double[] maximum = {bounds.f_82291_, bounds.f_82292_, bounds.f_82293_};
        minU = (int) Math.floor(minimum[u]);
        minV = (int) Math.floor(minimum[v]);
        sizeU = Math.max(1, (int) Math.ceil(maximum[u]) - minU + 1);
        // Each span counts from floor to ceil inclusive: a u range of 0.2 to 3.7 gives 4 - 0 + 1 =
        // 5 columns.
        count = (long) sizeU * Math.max(1, (int) Math.ceil(maximum[v]) - minV + 1);
        // Half-width along the dominant axis plus one layer of margin for rounding.
        layers = (int) Math.ceil(plane.width() * 0.5
            / Math.abs(component(normal, axis))) + 1;
        // A stride coprime to count visits every column once, in scattered order.
        long candidate = Math.max(1L, (long) Math.sqrt(count));
        while (gcd(candidate, count) != 1L) candidate++;
        stride = candidate;
    }

    public boolean hasNext() { return column < count; }

    public BlockPos next() {
        // A coprime stride permutes 0..count-1: count 6 gets stride 5 (2, 3 and 4 share factors
        // with 6) and visits 0, 5, 4, 3, 2, 1.
        long ordinal = (column * stride) % count;
        double coordinateU = minU + ordinal % sizeU + 0.5;
        double coordinateV = minV + ordinal / sizeU + 0.5;
        Vec3 normal = plane.normal();
        Vec3 origin = plane.origin();
        // Solves normal·(p - origin) = 0 for the dominant coordinate at the column centre;
        // dividing by the largest component means the coordinate shifts by at most one block per
        // unit step in u or v.
        double coordinateAxis = component(origin, axis) - (component(normal, u)
            * (coordinateU - component(origin, u))
            + component(normal, v) * (coordinateV - component(origin, v)))
            / component(normal, axis);
        int[] position = new int[3];
        position[u] = (int) Math.floor(coordinateU);
        position[v] = (int) Math.floor(coordinateV);
        position[axis] = (int) Math.floor(coordinateAxis) + layer - layers;
        if (++layer > 2 * layers) { layer = 0; column++; }
        return new BlockPos(position[0], position[1], position[2]);
    }

    private static double component(Vec3 vector, int axis) {
        return axis == 0 ? vector.f_82479_ : axis == 1 ? vector.f_82480_ : vector.f_82481_;
    }

    private static long gcd(long left, long right) {
        while (right != 0L) {
            long remainder = left % right;
            left = right;
            right = remainder;
        }
        return left;
    }
}
