/*
 * Short-circuits the base domain attack-target check. It forces a false result when DomainClashes
 * says the target is protected by an ongoing clash against the caster.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * This is a cancellable HEAD injection on a boolean method, so setting a return value returns at
 * once and skips the base checks.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure", remap = false)
public class DomainClashTargetMixin {
    /**
     * A target protected by an ongoing clash is not a valid domain attack target.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void contested(LevelAccessor world, Entity caster, Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Otherwise the base logic decides as usual.
        if (DomainClashes.protectedByClash(caster, target)) cir.setReturnValue(false);
    }
}
