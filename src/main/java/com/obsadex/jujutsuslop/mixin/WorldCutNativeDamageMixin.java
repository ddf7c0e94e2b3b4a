/*
 * Cancels both native attack handlers at their start when the damage source's m_19385_ equals
 * jujutsuslop.world_cut.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the native attack handlers for damage from the world cut source.
 */
@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.WhenEntityAttacked1Procedure",
        "net.mcreator.jujutsucraft.procedures.WhenEntityAttacked2Procedure"
}, remap = false)
public class WorldCutNativeDamageMixin {
    @Inject(method = "onEntityAttacked", at = @At("HEAD"), cancellable = true, remap = false)
    private static void keepSpatialDamage(LivingAttackEvent event, CallbackInfo ci) {
        // A null event, or any other source, lets the native handler run.
        if (event != null && "jujutsuslop.world_cut".equals(event.getSource().m_19385_())) ci.cancel();
    }
}
