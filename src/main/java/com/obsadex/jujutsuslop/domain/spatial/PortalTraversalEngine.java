/*
 * Carries a straight segment through managed portals without any block collision. Each hop finds
 * the nearest teleportable portal the segment hits. It maps the hit point through that portal and
 * nudges it along the portal's content direction. The rest of the segment is carried across as a
 * vector, and the destination becomes the current level. Hopping stops when no portal is hit or
 * after maxHops hops. The final segment end and level are returned together with the actor.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

/** Bounded continuation of a straight path through managed portals. */
public final class PortalTraversalEngine {
    public static final int DEFAULT_MAX_HOPS = 8;
    /**
     * Offset along the exit portal's content direction, so the next hop's segment starts slightly
     * off the exit surface rather than on it.
     */
    private static final double EXIT_EPSILON = 1.0e-3D;

    private PortalTraversalEngine() {}

    /** Portals that cannot teleport the actor are skipped. */
    public static PortalSpatialContext traverse(ServerLevel source, Vec3 from, Vec3 to,
                                                @Nullable Entity actor) {
        return traverse(source, from, to, actor, DEFAULT_MAX_HOPS);
    }

    public static PortalSpatialContext traverse(ServerLevel source, Vec3 from, Vec3 to,
                                                @Nullable Entity actor, int maxHops) {
        ServerLevel level = source;
        Vec3 start = from, end = to;
        List<Portal> crossed = new ArrayList<>();

        // A negative maxHops counts as zero, which returns the untouched segment in the source
        // level.
        for (int hop = 0; hop < Math.max(0, maxHops); hop++) {
            Portal nearest = null;
            Vec3 nearestHit = null;
            double nearestDistanceSqr = Double.POSITIVE_INFINITY;
            for (Portal portal : ManagedDomainPortalTopology.portals(level)) {
                // With a null actor only isTeleportable is checked; otherwise the portal must also
                // accept this actor.
                if (!portal.isTeleportable() || actor != null && !portal.canTeleportEntity(actor)) continue;
                Vec3 hit = portal.rayTrace(start, end);
                if (hit == null) continue;
                double d = start.m_82557_(hit);
                if (d < nearestDistanceSqr) {
                    nearest = portal;
                    nearestHit = hit;
                    nearestDistanceSqr = d;
                }
            }
            if (nearest == null) break;
            // Part of the segment beyond the portal hit. It is mapped with transformLocalVec as a
            // vector, while the hit point itself goes through transformPoint.
            Vec3 remaining = end.m_82546_(nearestHit);
            ServerLevel destination = (ServerLevel) nearest.getDestinationWorld();
            Vec3 exitStart = nearest.transformPoint(nearestHit);
            Vec3 exitDelta = nearest.transformLocalVec(remaining);
            // Nudge the exit point a little along the portal's content direction.
            Vec3 outward = nearest.getContentDirection().m_82490_(EXIT_EPSILON);
            start = exitStart.m_82549_(outward);
            // end is rebuilt from the nudged start, so the far point shifts by the same
            // EXIT_EPSILON offset.
            end = start.m_82549_(exitDelta);
            level = destination;
            crossed.add(nearest);
        }
        // position is the final segment end, not a hit. An exact zero remaining vector gives
        // Vec3.f_82478_ as the direction.
        Vec3 remaining = end.m_82546_(start);
        return new PortalSpatialContext(source, level, from, end,
                remaining.m_82556_() == 0.0D ? Vec3.f_82478_ : remaining.m_82541_(),
                remaining.m_82553_(), crossed, actor);
    }
}
