/*
 * Hooks the domain-expiry procedure so that ShrineEngine.end runs for the caster unless it still
 * carries the domain expansion effect. The inject never cancels, so the original expiry procedure
 * always continues afterwards.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ends the shrine only when the caster no longer has the domain expansion effect.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure", remap = false)
public class ShrineCleanupMixin {
    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$end(LevelAccessor world, double x, double y, double z,
            Entity caster, CallbackInfo ci) {
        // Non-living casters, including null, skip this check and go straight to ShrineEngine.end.
        if (caster instanceof LivingEntity living
                && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            return;
        }
        ShrineEngine.end(caster);
    }
}
