/*
 * Moves dismantle slash entities itself, in place of projectile motion, for slashes flagged as
 * visuals whose style is not 2. Each tick call sweeps ten half-block steps, 5 blocks in total,
 * along the slash direction. At each step it samples points along a line of the slash's length,
 * rotated by its roll. It cuts each solid block met through DismantleTerrain and attacks each
 * living entity the line reaches, once per slash. The slash is discarded when a cut fails, a
 * sampled cell fails m_46805_, it is stopped or dead, or its flight age reaches ten.
 * DismantleVisuals is told of each move and of the end.
 */
package com.obsadex.jujutsuslop.dismantle;

import java.util.HashSet;
import java.util.List;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismantleMotion {
    /**
     * Blocks per tick; it agrees with the sweep, since LIFETIME steps of 0.5 make 5, and it also
     * sizes the candidate box and the final position.
     */
    public static final double SPEED = 5.0D;
    /**
     * Serves both as the flight age limit and as the number of sweep steps per tick.
     */
    public static final int LIFETIME = 10;
    private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge:ranged_ammo"));

    private DismantleMotion() {}

    public static boolean handles(Entity slash) {
        return slash != null && slash.getPersistentData().m_128471_("jslop_dismantle_visual")
                && slash.getPersistentData().m_128451_("jslop_slash_style") != 2;
    }

    /** Returns true when this class drives the slash's motion instead of the default projectile motion. */
    public static boolean tick(Entity slash) {
        if (!handles(slash)) {
            return false;
        }
        // Off the server side this still returns true, so default motion is suppressed there
        // without any sweep.
        if (!(slash.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        CompoundTag data = slash.getPersistentData();
        if (!slash.m_6084_() || data.m_128471_("Stop") || data.m_128451_("jslop_flight_age") >= LIFETIME) {
            end(slash);
            return true;
        }

        Vec3 direction = DismantleVisuals.direction(slash);
        Vec3 start = slash.m_20182_();
        // Crosses with the x axis instead of up when the direction is nearly vertical (|y| >
        // 0.95), because a cross product of near-parallel vectors is near zero.
        Vec3 horizontal = direction.m_82537_(Math.abs(direction.f_82480_) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        double roll = data.m_128457_("jslop_slash_roll");
        // Rotates the horizontal vector about the direction by roll: roll 0 keeps the line
        // horizontal, and roll π/2 turns it perpendicular to that.
        Vec3 width = horizontal.m_82490_(Math.cos(roll)).m_82549_(direction.m_82537_(horizontal).m_82490_(Math.sin(roll)));
        double length = data.m_128457_("jslop_slash_length");
        Vec3 span = width.m_82490_(length * 0.5D);
        // Gathered once per tick from a box covering the whole 5-block path, grown by half the
        // length plus one, excluding the slash, dead entities, ranged-ammo types and the owner by
        // UUID string.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                new AABB(start, start.m_82549_(direction.m_82490_(SPEED))).m_82400_(length * 0.5D + 1.0D),
                target -> target != slash && target.m_6084_() && !target.m_6095_().m_204039_(AMMO)
                        && !target.m_20149_().equals(data.m_128461_("OWNER_UUID")));
        // Overlapping slices and steps hit the same cells, so each cell is examined only once per
        // tick.
        HashSet<BlockPos> tested = new HashSet<>();
        Entity owner = DismantleTerrain.owner(slash);
        // Zero velocity and no gravity leave this method as the only thing moving the slash.
        slash.m_20256_(Vec3.f_82478_);
        slash.m_20242_(true);

        // Sweep the path in half-block steps, cutting blocks and hitting entities along the slash line.
        for (int step = 1; step <= LIFETIME; ++step) {
            Vec3 center = start.m_82549_(direction.m_82490_(step * 0.5D));
            Vec3 left = center.m_82546_(span);
            Vec3 right = center.m_82549_(span);
            // Example: length 3 gives 6 slices, so 7 sample points half a block apart from left to
            // right.
            int slices = Math.max(1, (int) Math.ceil(length * 2.0D));
            for (int slice = 0; slice <= slices; ++slice) {
                BlockPos cell = BlockPos.m_274446_(left.m_165921_(right, slice / (double) slices));
                if (!level.m_46805_(cell)) {
                    finishSegment(slash, start, center);
                    end(slash);
                    return true;
                }
                if (tested.add(cell)) {
                    BlockState state = level.m_8055_(cell);
                    if (!state.m_60812_(level, cell).m_83281_()) {
                        if (!DismantleTerrain.cut(level, cell, slash, owner)) {
                            finishSegment(slash, start, center);
                            end(slash);
                            return true;
                        }
                        // Counts the blocks removed over the slash's whole flight, since the count
                        // lives in persistent data.
                        data.m_128405_("jslop_destroyed", data.m_128451_("jslop_destroyed") + 1);
                    }
                }
            }
            // Moved to each step's centre so the attack procedures see the slash at that point.
            slash.m_146884_(center);
            for (LivingEntity target : candidates) {
                // The key is stored in persistent data, so each entity is hit at most once over
                // the whole flight.
                String key = "jslop_hit_" + target.m_20149_();
                if (data.m_128471_(key)) {
                    continue;
                }
                AABB box = target.m_20191_().m_82400_(0.26D);
                // A target is reached if either end of the line lies inside its box grown by 0.26,
                // or the segment crosses that box.
                if (!box.m_82390_(left) && !box.m_82390_(right) && box.m_82371_(left, right).isEmpty()) {
                    continue;
                }
                if (LogicAttackProcedure.execute(level, slash, target)) {
                    data.m_128379_(key, true);
                    // Example: cnt6 of 5 gives 15 × 1.5 = 22.5 damage.
                    data.m_128347_("Damage", 15.0D * (1.0D + data.m_128459_("cnt6") * 0.1D));
                    data.m_128347_("Range", 0.05D);
                    data.m_128347_("effect", 4.0D);
                    data.m_128347_("knockback", 0.0D);
                    data.m_128379_("noEffect", false);
                    Vec3 impact = target.m_20191_().m_82399_();
                    RangeAttackProcedure.execute(level, impact.f_82479_, impact.f_82480_, impact.f_82481_, slash);
                }
            }
        }

        int age = data.m_128451_("jslop_flight_age") + 1;
        data.m_128405_("jslop_flight_age", age);
        data.m_128347_("cnt_life", (double) age);
        data.m_128347_("cnt1", (double) age);
        // A sweep that was not cut short leaves the slash at the full 5-block end point.
        finishSegment(slash, start, start.m_82549_(direction.m_82490_(SPEED)));
        if (age >= LIFETIME) {
            end(slash);
        }
        return true;
    }

    /** Damps motion against the slash's horizontal direction, scaled down by knockback resistance. */
    public static void applyHitDrag(LivingEntity target, Entity slash, Vec3 originalMotion) {
        Vec3 direction = directionHorizontal(slash);
        double forward = originalMotion.m_82526_(direction);
        double load = Mth.m_14008_(target.m_21133_(Attributes.f_22278_), 0.0D, 1.0D);
        // With zero resistance this removes 55% of a backward component, and with load 0.5 it
        // removes 27.5%, so forward -1 becomes -0.725; forward motion is left unchanged.
        Vec3 adjusted = forward < 0.0D
                ? originalMotion.m_82546_(direction.m_82490_(forward * 0.55D * (1.0D - load)))
                : originalMotion;
        target.m_20256_(adjusted);
        target.f_19864_ = true;
    }

    private static Vec3 directionHorizontal(Entity slash) {
        Vec3 direction = DismantleVisuals.direction(slash);
        // A straight-up direction normalizes to the zero vector, so no drag is applied.
        return new Vec3(direction.f_82479_, 0.0D, direction.f_82481_).m_82541_();
    }

    private static void finishSegment(Entity slash, Vec3 origin, Vec3 position) {
        slash.m_146884_(position);
        slash.m_20256_(Vec3.f_82478_);
        DismantleVisuals.moved(slash, origin, position);
    }

    /**
     * Visuals are notified before the entity is removed.
     */
    private static void end(Entity slash) {
        DismantleVisuals.ended(slash);
        slash.m_146870_();
    }
}
