/*
 * Aims and launches a held mass entity. target casts a 60-block ray from the owner's eye along its
 * look vector and stops at block colliders. It then tests living entities near that segment and
 * keeps the closest hit point. Entities skipped are the mass itself, anything dead, unpickable or
 * spectating, and anything whose OWNER_UUID tag equals the owner's UUID. release aims from the
 * mass's centre toward that point and writes the launch state into the mass's persistent data and
 * velocity.
 */
package com.obsadex.jujutsuslop.csm;

import java.util.Optional;

import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class UzumakiAim {

    public static Vec3 target(Entity owner, Entity mass) {
        Vec3 eye  = owner.m_146892_();
        Vec3 end  = eye.m_82549_(owner.m_20154_().m_82490_(60.0));
        Vec3 hit  = owner.m_9236_().m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_82450_();
        // Squared distances are compared throughout. This avoids square roots without changing
        // which hit is nearest.
        double nearest = eye.m_82557_(hit);
        // The search box is the segment's bounding box grown by 1 block on each side.
        for (Entity candidate : owner.m_9236_().m_6249_(owner, new AABB(eye, end).m_82400_(1.0),
                candidate -> candidate != mass && candidate instanceof LivingEntity
                && candidate.m_6084_() && candidate.m_6087_() && !candidate.m_5833_()
                && !owner.m_20149_().equals(candidate.getPersistentData().m_128461_("OWNER_UUID")))) {
            // Each candidate's box is inflated by 0.15, so rays that graze an entity still count
            // as hits.
            Optional<Vec3> intersection = candidate.m_20191_().m_82400_(0.15).m_82371_(eye, end);
            if (intersection.isPresent() && eye.m_82557_(intersection.get()) < nearest) {
                hit = intersection.get();
                nearest = eye.m_82557_(hit);
            }
        }
        return hit;
    }

    public static void release(Entity owner, Entity mass) {
        // The centre is taken at half the mass's height.
        Vec3 center    = mass.m_20182_().m_82520_(0.0, mass.m_20206_() * 0.5, 0.0);
        Vec3 direction = target(owner, mass).m_82546_(center).m_82541_();
        // If the target coincides with the centre, normalising gives a zero vector, so the owner's
        // look direction is used instead.
        if (direction.m_82556_() < 1.0E-8) direction = owner.m_20154_();
        CompoundTag d = mass.getPersistentData();
        // Stored power is three times the unit direction, so aiming straight along +z gives
        // z_power 3.
        d.m_128347_("x_power", direction.f_82479_ * 3.0);
        d.m_128347_("y_power", direction.f_82480_ * 3.0);
        d.m_128347_("z_power", direction.f_82481_ * 3.0);
        d.m_128347_("x_pos", center.f_82479_);
        d.m_128347_("y_pos", center.f_82480_);
        d.m_128347_("z_pos", center.f_82481_);
        d.m_128347_("cnt1", 10.0);
        d.m_128347_("cnt2", 0.0);
        d.m_128379_("Stop", false);
        d.m_128473_("JSLOP_HELD_UZUMAKI");
        if (mass instanceof UzumakiEntity uzumaki)
            uzumaki.m_20088_().m_135381_(UzumakiEntity.DATA_move, true);
        // The initial velocity is 1.5 along the direction, half the stored power.
        mass.m_20256_(direction.m_82490_(1.5));
    }

    private UzumakiAim() {}
}
