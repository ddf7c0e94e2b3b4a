/*
 * Holds where a traced ray or path began and ended across levels: source level and start, final
 * level and position, direction, remaining distance, portals crossed in order, and an optional
 * actor.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;

/** Immutable result of a ray or path traced through portals. */
public record PortalSpatialContext(ServerLevel sourceLevel, ServerLevel level,
                                   Vec3 sourceStart, Vec3 position, Vec3 direction,
                                   double remainingDistance, List<Portal> crossedPortals,
                                   @Nullable Entity actor) {
    public PortalSpatialContext {
        // List.copyOf rejects null lists and null elements, and stores an unmodifiable copy so
        // later changes to the caller's list do not show through.
        crossedPortals = List.copyOf(crossedPortals);
    }

    public boolean crossedPortal() { return !crossedPortals.isEmpty(); }
    public int hopCount() { return crossedPortals.size(); }
    @Nullable public Entity actor() { return actor; }
}
