/*
 * Reshapes RangeAttackProcedure while ShrineEngine reports a shrine hit. The entity query in
 * execute is swapped for a LivingEntity query over the same box, filtered by ShrineEngine.eligible
 * and by LogicAttackDomainProcedure, whose own hooks in ShrineTargetingMixin change its answer
 * during a hit. Velocity writes in execute are dropped whenever any hit is active.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure", remap = false)
public class ShrineRangeQueryMixin {
    /** While the shrine is hitting, the query returns living entities the shrine can reach
     *  that pass LogicAttackDomain with the true caster, and briefly neutralizes them. */
    @SuppressWarnings("unchecked")
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/LevelAccessor;getEntitiesOfClass(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;", remap = true))
    private static List<?> jslop$oneSphere(LevelAccessor world, Class<?> type, AABB box,
            Predicate<Entity> predicate, Operation<List<?>> original,
            LevelAccessor procedureWorld, double x, double y, double z, Entity caster) {
        // Outside a hit for this caster, the original query runs with its own type and predicate.
        if (!ShrineEngine.hitting(caster)) {
            return original.call(world, type, box, predicate);
        }
        // The original class and predicate are ignored here. Eligibility is checked first, so
        // LogicAttackDomainProcedure only runs for candidates the shrine accepts.
        List<LivingEntity> targets = world.m_6443_(LivingEntity.class, box, candidate ->
                ShrineEngine.eligible(caster, candidate)
                        && LogicAttackDomainProcedure.execute(world, caster, candidate));
        for (LivingEntity target : targets) {
            // Targets already under NEUTRALIZATION are skipped, so an existing instance is not
            // replaced. All others get a 20-tick instance at amplifier 11 with both flags false.
            if (!target.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) {
                target.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.NEUTRALIZATION.get(), 20, 11, false, false));
            }
        }
        return targets;
    }

    /** During a shrine hit the target's velocity is left unchanged. */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", remap = true))
    private static void jslop$noVelocityErasure(Entity target, Vec3 motion, Operation<Void> original) {
        // A non-null hit() skips the call for every target, whichever caster the hit belongs to.
        if (ShrineEngine.hit() == null) original.call(target, motion);
    }
}
