/*
 * Overwrites BlockGetter's clip. On a server level with a managed portal, during a JJC procedure
 * call, PortalRaycastEngine traces the ray through portals. A trace that crosses no portal returns
 * its hit unchanged. A trace that does cross is remembered in PortalRaycastProvenance, audited and
 * logged. For the projection sorcery skill, the result is cut short at the first crossed portal's
 * entry point.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;
import com.obsadex.jujutsuslop.domain.spatial.ManagedDomainPortalTopology;
import com.obsadex.jujutsuslop.domain.spatial.PortalRaycastEngine;
import com.obsadex.jujutsuslop.domain.spatial.PortalRaycastProvenance;
import com.obsadex.jujutsuslop.projection.AlternateProjection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Server-side JJC procedure raycasts in a level with managed portals are traced through those
 * portals. All other clips fall back to the vanilla behaviour.
 */
@Mixin(BlockGetter.class)
public interface JjcPortalRaycastMixin {

    @Overwrite
    default BlockHitResult m_45547_(ClipContext context) {
        BlockGetter self = (BlockGetter) this;
        // A running engine trace means this clip is nested inside it, so it takes the vanilla path
        // and does not recurse. The same path serves non-server getters, levels without a portal
        // and callers outside JJC procedures.
        if (PortalRaycastEngine.isRunning()
                || !(self instanceof ServerLevel source)
                || !ManagedDomainPortalTopology.hasPortal(source)
                || !JjcPortalCompatibility.isJjcProcedureCall()) {
            return PortalRaycastEngine.vanillaClip(self, context);
        }

        // begin and end bracket the trace so isRunning is true for nested clips. end sits in
        // finally so a throwing trace cannot leave the flag set.
        PortalRaycastEngine.begin();
        PortalRaycastEngine.Result result;
        try {
            result = PortalRaycastEngine.trace(source, context);
        } finally {
            PortalRaycastEngine.end();
        }

        // A trace that crossed nothing skips the provenance, audit and diagnostic steps.
        if (!result.context().crossedPortal()) {
            return result.hit();
        }

        PortalRaycastProvenance.remember(result.context());
        // The outcome is HOP_LIMIT when the engine stopped at its hop cap, otherwise TRANSFORMED.
        // The destination level is taken from the trace context.
        JjcPortalAudit.record(
                JjcPortalAudit.jjcCaller(),
                JjcPortalAudit.Primitive.RAYCAST,
                result.hopLimitReached()
                        ? JjcPortalAudit.Outcome.HOP_LIMIT
                        : JjcPortalAudit.Outcome.TRANSFORMED,
                source,
                result.context().level()
        );
        JjcPortalCompatibility.diagnostic(result.hopLimitReached()
                ? "raycast_hop_limit"
                : "raycast_crossed");

        // For JJC's projection sorcery, end the hit at the first crossed portal's
        // boundary and note that point for the projection.
        if (JjcPortalAudit.jjcCaller().contains(
                "SkillProjectionSorceryProcedure")) {
            // Index 0 relies on crossedPortals being non-empty whenever crossedPortal() is true.
            Portal first = result.context().crossedPortals().get(0);
            // The original start and end (m_45702_, m_45693_) are tested against the first portal.
            // A null entry falls through to the full traced hit.
            Vec3 entry = first.rayTrace(context.m_45702_(), context.m_45693_());
            if (entry != null) {
                AlternateProjection.notePortalRaycast(result.context(), entry);
                // The hit face is the axis direction nearest to end minus start. For example, a
                // ray direction of (0, 0, 5) picks the positive-Z face. The block position is the
                // block containing the entry point.
                Vec3 direction = context.m_45693_().m_82546_(context.m_45702_());
                JjcPortalCompatibility.diagnostic(
                        "projection_raycast_segmented");
                return BlockHitResult.m_82426_(
                        entry,
                        Direction.m_122366_(
                                direction.f_82479_,
                                direction.f_82480_,
                                direction.f_82481_
                        ),
                        BlockPos.m_274446_(entry)
                );
            }
        }

        // Crossed traces from any other caller, or a projection ray that misses the first portal,
        // return the engine's final hit.
        return result.hit();
    }
}
