/*
 * Wraps every addEffect call in the base effect-expiry procedure and rewrites the unstable effect
 * only when clashes are enabled for the owner. Other effects, and all effects while clashes are
 * off, pass through unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reworks the unstable effect applied when a domain ends. Creative players get
 * none; otherwise the strongest unstable effect is kept and lasts at least 3600
 * ticks, or stays infinite if it already was.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure", remap = false)
public class DomainClashBurnoutMixin {
    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            remap = true))
    private static boolean burnout(LivingEntity owner, MobEffectInstance effect, Operation<Boolean> original) {
        if (DomainClashes.enabled(owner) && effect.m_19544_() == JujutsucraftModMobEffects.UNSTABLE.get()) {
            // Returning false without calling the original means a creative player never receives
            // the effect, as if addEffect had refused it.
            if (owner instanceof Player player && player.m_7500_()) return false;
            var old = owner.m_21124_(effect.m_19544_());
            // Example: an existing unstable effect with 1200 ticks left gives max(3600, 1200) =
            // 3600, one with 5000 left keeps 5000, and an infinite one stays -1.
            int duration = old != null && old.m_267577_() ? -1
                    : Math.max(3600, old == null ? 0 : old.m_19557_());
            // The level is the higher of the new and old levels. The flags make the effect
            // non-ambient and hide its particles while keeping its icon.
            effect = new MobEffectInstance(effect.m_19544_(), duration,
                    Math.max(effect.m_19564_(), old == null ? 0 : old.m_19564_()), false, false, true);
        }
        // The possibly replaced instance still goes through the original addEffect, so the normal
        // effect logic applies to it.
        return original.call(owner, effect);
    }
}
