/*
 * Models a straight slab cut that starts at origin, runs range blocks along forward and is width
 * thick along normal; when spread is positive it also widens sideways with distance. gesture turns
 * two picked points into a fan-shaped cut, contains tests points or padded boxes against it, and
 * bounds gives an enclosing box for block and entity searches.
 */
package com.obsadex.jujutsuslop.wcs;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A cutting volume spanning from its origin along forward for range blocks, fanning out by spread. */
public record WorldCutPlane(Vec3 origin, Vec3 forward, Vec3 normal,
                            int range, int width, double spread) {
    public WorldCutPlane {
        // The normal component with the largest magnitude (ties favour x, then y) is made
        // non-negative by flipping the whole normal, which fixes which slab face contains treats
        // as exclusive.
        double facing = Math.abs(normal.f_82479_) >= Math.abs(normal.f_82480_)
            && Math.abs(normal.f_82479_) >= Math.abs(normal.f_82481_)
            ? normal.f_82479_ : Math.abs(normal.f_82480_) >= Math.abs(normal.f_82481_)
            ? normal.f_82480_ : normal.f_82481_;
        if (facing < 0.0) normal = normal.m_82490_(-1.0);
    }

    public Vec3 across() {
        return normal.m_82537_(forward).m_82541_();
    }

    /** Project the left-drag chord onto the player's viewing plane, not the terrain. */
    public static WorldCutPlane gesture(Vec3 eye, Vec3 start, Vec3 end) {
        if (!finite(eye) || !finite(start) || !finite(end)) return null;
        Vec3 startRay = start.m_82546_(eye), endRay = end.m_82546_(eye);
        double startDistance = startRay.m_82553_(), endDistance = endRay.m_82553_();
        // Picks nearer than 1e-6 give no direction, and picks beyond 128 blocks are refused.
        if (startDistance < 0.000001 || endDistance < 0.000001
                || startDistance > 128.0 || endDistance > 128.0) return null;
        startRay = startRay.m_82541_();
        endRay = endRay.m_82541_();
        double cosine = Math.max(-1.0, Math.min(1.0, startRay.m_82526_(endRay)));
        Vec3 forward = startRay.m_82549_(endRay).m_82541_();
        if (forward.m_82556_() < 1.0e-10) forward = new Vec3(0, 0, -1);
        Vec3 normal = startRay.m_82537_(endRay).m_82541_();
        // Parallel rays give no normal, so one is derived from forward and a helper axis, which is
        // world up unless forward is nearly vertical.
        if (normal.m_82556_() < 1.0e-10) {
            Vec3 up = Math.abs(forward.f_82480_) < 0.95
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            normal = forward.m_82537_(up).m_82541_();
        }
        // sqrt((1 - c)/(1 + c)) is the tangent of half the angle between the rays, clamped to
        // [0.04, 1.5]: rays 90 degrees apart give 1.0, and rays 10 degrees apart give about 0.087.
        double spread = Math.max(0.04, Math.min(1.5,
            Math.sqrt(Math.max(0.0, 1.0 - cosine) / Math.max(0.000001, 1.0 + cosine))));
        return new WorldCutPlane(eye.m_82549_(forward.m_82490_(2.0)),
            forward, normal, 256, 2, spread);
    }

    /**
     * The offset is projected on forward, normal and the sideways axis; each limit is widened by
     * the box half extents ex, ey, ez projected on that axis, so all zeros tests the bare point.
     */
    public boolean contains(Vec3 point, double ex, double ey, double ez) {
        Vec3 delta = point.m_82546_(origin);
        Vec3 side = across();
        double along = delta.m_82526_(forward);
        double half = Math.abs(delta.m_82526_(normal));
        double alongAllowance = extent(forward, ex, ey, ez);
        double halfAllowance = extent(normal, ex, ey, ez);
        if (along < -alongAllowance || along > range + alongAllowance
                || half > width * 0.5 + halfAllowance) return false;
        // Point tests treat the positive face of the slab as exclusive.
        if (ex == 0.0 && ey == 0.0 && ez == 0.0 && delta.m_82526_(normal) >= width * 0.5) return false;
        if (spread <= 0.0) return true;
        // The sideways half width grows from 2 blocks behind the origin and is at least 1: a point
        // 10 blocks along with spread 0.5 may be 6 blocks off-centre.
        double allowedSide = Math.max(1.0, (along + 2.0 + alongAllowance) * spread)
            + extent(side, ex, ey, ez);
        return Math.abs(delta.m_82526_(side)) <= allowedSide;
    }

    public AABB bounds(int minY, int maxY) {
        if (spread <= 0.0) {
            Vec3 end = origin.m_82549_(forward.m_82490_(range));
            return new AABB(Math.min(origin.f_82479_, end.f_82479_) - width, minY,
                Math.min(origin.f_82481_, end.f_82481_) - width,
                Math.max(origin.f_82479_, end.f_82479_) + width, maxY,
                Math.max(origin.f_82481_, end.f_82481_) + width);
        }
        Vec3 side = across();
        AABB result = new AABB(origin, origin);
        // The four fan corners at distances 0 and range, padded by width + 1, enclose the fan; y
        // is then clamped into [minY, maxY].
        for (int along : new int[]{0, range}) {
            for (int sign : new int[]{-1, 1}) {
                Vec3 corner = origin.m_82549_(forward.m_82490_(along))
                    .m_82549_(side.m_82490_(sign * Math.max(1.0, (along + 2) * spread)));
                result = result.m_82367_(new AABB(corner, corner));
            }
        }
        result = result.m_82400_(width + 1);
        return new AABB(result.f_82288_,
            Math.max(minY, Math.min(maxY - 1, result.f_82289_)), result.f_82290_,
            result.f_82291_, Math.max(minY, Math.min(maxY, result.f_82292_)), result.f_82293_);
    }

    private static double extent(Vec3 axis, double ex, double ey, double ez) {
        return Math.abs(axis.f_82479_) * ex + Math.abs(axis.f_82480_) * ey
            + Math.abs(axis.f_82481_) * ez;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
            && Double.isFinite(vector.f_82481_);
    }
}
