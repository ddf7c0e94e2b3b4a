package com.obsadex.jujutsuslop.shrine;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One shrine instance: owner, domain center, and bounds.
 */
public final class ShrineCast {
    /** Radius of an open domain around the shrine. */
    public static final double OPEN_RADIUS = 200.0;
    /** Horizontal radius around the shrine that is never cut. */
    public static final double SANCTUARY = 10.0;
    /** How far below the casting height open-domain cuts reach. */
    public static final int DESTRUCTION_DEPTH = 8;

    public final UUID owner;
    public final Vec3 center,shrine;
    public final double radius,castingY;
    public final int floorY;
    public final boolean open;
    public final long started;
    /** Server game tick of the last shrine hit (rate limit). Long.MIN_VALUE = never. */
    public long lastAttack=Long.MIN_VALUE;
    /** Open-domain terrain state. Null for closed domains, where no block destruction exists. */
    public final ShrineTerrain terrain;

    public ShrineCast(UUID owner,Vec3 center,Vec3 shrine,double radius,double castingY,boolean open,long started) {
        // The floor is rounded up, so a cast at y 70.4 gives ceil(62.4) = 63 and cuts reach down
        // to layer 63 only.
        this.owner=owner; this.center=center; this.shrine=shrine; this.radius=radius; this.castingY=castingY; floorY=(int)Math.ceil(castingY-DESTRUCTION_DEPTH);
        this.open=open; this.started=started;
        // Only open casts carry terrain state; callers must check open before touching terrain.
        terrain=open?new ShrineTerrain(this):null;
    }

    /**
     * Inclusive test on squared distance, so a point exactly at the radius counts as inside.
     */
    public boolean contains(Vec3 p) { return center.m_82557_(p)<=radius*radius; }
    /** Outside the shrine's sanctuary, at or above the floor, and inside the domain. */
    public boolean cuts(BlockPos p) {
        double dx=p.m_123341_()+.5-shrine.f_82479_, dz=p.m_123343_()+.5-shrine.f_82481_;
        // Compares squared horizontal distance from block center to the shrine with 100, which is
        // SANCTUARY squared; changing SANCTUARY alone does not move this bound.
        return open&&p.m_123342_()>=floorY&&dx*dx+dz*dz>100.0&&contains(Vec3.m_82512_(p));
    }
}
