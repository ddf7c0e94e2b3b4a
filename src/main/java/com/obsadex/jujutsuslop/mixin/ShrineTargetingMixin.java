/*
 * Adjusts LogicAttackDomainProcedure during shrine hits. At the start of execute, a target the
 * shrine deems ineligible for a hitting caster gets false without the body running. Every
 * NEUTRALIZATION check inside execute reads true while any hit is active. ShrineRangeQueryMixin
 * uses this procedure as its filter, so both hooks shape which entities the shrine hits.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the shrine is hitting, domain attack targets are limited to those the
 * shrine considers eligible.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure", remap = false)
public class ShrineTargetingMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$realArea(LevelAccessor world, Entity caster, Entity target,
            CallbackInfoReturnable<Boolean> cir) {
        // The null check keeps a casterless call away from ShrineEngine. With no hit, or with an
        // eligible target, the original logic decides.
        if (caster != null && ShrineEngine.hitting(caster) && !ShrineEngine.eligible(caster, target)) cir.setReturnValue(false);
    }

    /** During a shrine hit, targets count as already neutralized. */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
            remap = true))
    private static boolean jslop$ownedArea(LivingEntity target, MobEffect effect, Operation<Boolean> original) {
        // Other effects, and every check made outside a hit, query the target as usual.
        if (ShrineEngine.hit() != null && effect == JujutsucraftModMobEffects.NEUTRALIZATION.get()) return true;
        return original.call(target, effect);
    }
}
