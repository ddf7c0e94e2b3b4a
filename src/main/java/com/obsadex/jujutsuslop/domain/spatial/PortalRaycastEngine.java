/*
 * Traces a ray through managed portals. Each pass clips the current segment in the current level
 * with the caller's ClipContext and tests every interactable portal that
 * ManagedDomainPortalTopology lists for that level. When the nearest portal comes no later than
 * the block hit, the segment is mapped through that portal into its destination level and the pass
 * repeats. trace overwrites the shared ClipContext's endpoints during the loop and puts them back
 * in a finally block. The thread-local flag behind begin, end and isRunning is only set or cleared
 * by those three methods, never by trace itself.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import qouteall.imm_ptl.core.ducks.IERayTraceContext;
import qouteall.imm_ptl.core.portal.Portal;

/** Bounded composition of portal ray tests and vanilla block clips. */
public final class PortalRaycastEngine {
    /**
     * Cap on portals crossed by one trace. Once crossed already holds this many and yet another
     * portal beats the block hit, trace gives up at the current end.
     */
    public static final int MAX_HOPS = 8;
    /**
     * Reads false on each thread until begin sets it. end removes the value, so the thread reads
     * false again; if end is skipped, isRunning stays true on that thread.
     */
    private static final ThreadLocal<Boolean> RUNNING = ThreadLocal.withInitial(() -> false);

    /**
     * hit comes from the last level reached. When hopLimitReached is true, hit was built at the
     * current segment end rather than taken from a clip.
     */
    public record Result(BlockHitResult hit, PortalSpatialContext context, boolean hopLimitReached) {}

    private PortalRaycastEngine() {}
    public static boolean isRunning() { return RUNNING.get(); }
    public static void begin() { RUNNING.set(true); }
    public static void end() { RUNNING.remove(); }

    /** Plain vanilla block and fluid clip, without any portal handling. */
    public static BlockHitResult vanillaClip(BlockGetter world, ClipContext context) {
        // For each position, the first lambda tests both the block shape and the fluid shape and
        // returns the closer result. The second lambda builds the result used when that search
        // yields nothing.
        return BlockGetter.m_151361_(context.m_45702_(), context.m_45693_(), context, (ray, pos) -> {
            BlockState state = world.m_8055_(pos);
            FluidState fluid = world.m_6425_(pos);
            Vec3 from = ray.m_45702_(), to = ray.m_45693_();
            VoxelShape blockShape = ray.m_45694_(state, world, pos);
            BlockHitResult blockHit = world.m_45558_(from, to, pos, blockShape, state);
            VoxelShape fluidShape = ray.m_45698_(fluid, world, pos);
            BlockHitResult fluidHit = fluidShape.m_83220_(from, to, pos);
            double blockDist = blockHit == null ? Double.MAX_VALUE : from.m_82557_(blockHit.m_82450_());
            double fluidDist = fluidHit == null ? Double.MAX_VALUE : from.m_82557_(fluidHit.m_82450_());
            // Ties go to the block hit. When only one result is non-null, the other's distance is
            // Double.MAX_VALUE, so the non-null one is returned. When both are null, null is
            // returned.
            return blockDist <= fluidDist ? blockHit : fluidHit;
        }, ray -> {
            // d is derived from both endpoints and picks the Direction for the result built at the
            // end point, whose block position also comes from the end point.
            Vec3 d = ray.m_45702_().m_82546_(ray.m_45693_());
            return BlockHitResult.m_82426_(ray.m_45693_(), Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_),
                    BlockPos.m_274446_(ray.m_45693_()));
        });
    }

    /**
     * Raycasts through managed portals, continuing the ray in each destination level.
     * The loop is bounded by {@link #MAX_HOPS}.
     */
    public static Result trace(ServerLevel source, ClipContext clipContext) {
        // The caller's endpoints are kept so the finally block can restore them and the result can
        // report where the ray began.
        Vec3 sourceStart = clipContext.m_45702_();
        Vec3 sourceEnd = clipContext.m_45693_();
        ServerLevel level = source;
        Vec3 start = sourceStart;
        Vec3 end = sourceEnd;
        // Portals in crossing order; its size is the hop count checked against MAX_HOPS.
        List<Portal> crossed = new ArrayList<>();
        BlockHitResult hit;
        boolean hopLimit = false;

        try {
            for (;;) {
                ((IERayTraceContext) clipContext).setStart(start).setEnd(end);
                hit = level.m_45547_(clipContext);
                Portal nearestPortal = null;
                Vec3 nearestPortalHit = null;
                // Starting at positive infinity means the first portal the segment hits always
                // becomes the nearest.
                double nearestDist = Double.POSITIVE_INFINITY;
                for (Portal portal : ManagedDomainPortalTopology.portals(level)) {
                    if (!portal.isInteractable()) continue;
                    // A null result means this segment misses the portal.
                    Vec3 portalHit = portal.rayTrace(start, end);
                    if (portalHit == null) continue;
                    double dist = start.m_82557_(portalHit);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearestPortal = portal;
                        nearestPortalHit = portalHit;
                    }
                }
                // Stop when no portal is hit, or when the block hit is strictly nearer to start
                // than the nearest portal hit by the same m_82557_ measure. On equal measures the
                // portal wins and the ray goes through it.
                if (nearestPortal == null || hit.m_82450_().m_82557_(start) < nearestDist) break;
                // This check runs only after a portal has beaten the block hit. A trace that
                // crosses exactly 8 portals and then ends on a block is not flagged; only a ninth
                // portal ahead trips the limit.
                if (crossed.size() >= MAX_HOPS) {
                    Vec3 d = end.m_82546_(start);
                    hit = BlockHitResult.m_82426_(end, Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_),
                            BlockPos.m_274446_(end));
                    hopLimit = true;
                    break;
                }
                crossed.add(nearestPortal);
                // The destination world must be a ServerLevel, or this cast throws.
                level = (ServerLevel) nearestPortal.getDestinationWorld();
                // The new segment starts where the ray met the portal and keeps the old far end,
                // both mapped into the destination's coordinates. The ray's far point is therefore
                // carried across every hop.
                start = nearestPortal.transformPoint(nearestPortalHit);
                end = nearestPortal.transformPoint(end);
            }
        } finally {
            ((IERayTraceContext) clipContext).setStart(sourceStart).setEnd(sourceEnd);
        }

        // remaining runs from the last segment start to the final hit. The 1.0e-12 threshold swaps
        // in Vec3.f_82478_ as the direction when the hit lies at or very near that start.
        Vec3 remaining = hit.m_82450_().m_82546_(start);
        // The context pairs the caller's level and start with the level and hit position where the
        // trace ended, and records no actor.
        PortalSpatialContext context = new PortalSpatialContext(source, level, sourceStart, hit.m_82450_(),
                remaining.m_82556_() < 1.0e-12 ? Vec3.f_82478_ : remaining.m_82541_(), remaining.m_82553_(), crossed, null);
        return new Result(hit, context, hopLimit);
    }
}
