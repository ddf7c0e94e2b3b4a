/*
 * Forces JJC's guard-success check to report failure in two cases: while GuardSystem has an active
 * guard for the entity, or while it has the Projection Sorcery effect.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.GuardSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicGuardSuccessProcedure", remap = false)
public class GuardNativeReductionMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void activeGuard(Entity entity, Entity source, CallbackInfoReturnable<Boolean> ci) {
        // An active guard system takes precedence, so JJC's native guard reduction does not apply
        // on top of it.
        if (GuardSystem.active(entity)) {
            ci.setReturnValue(false);
            return;
        }

        if (entity instanceof LivingEntity l && l.m_21023_(
                JujutsucraftModMobEffects.PROJECTION_SORCERY.get())) {
            // Without either condition the injection leaves the return value alone and the
            // original check runs.
            ci.setReturnValue(false);
        }
    }
}
