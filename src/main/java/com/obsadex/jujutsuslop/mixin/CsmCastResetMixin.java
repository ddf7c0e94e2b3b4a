/*
 * Passes the same entity to CsmCastCooldowns.pin each time the native counter-reset procedure
 * finishes.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps cast cooldowns intact when the native counter reset runs. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.ResetCounterProcedure", remap = false)
public abstract class CsmCastResetMixin {
    /**
     * Injecting at RETURN means pin sees the entity's data after the native reset has changed it,
     * so pin has the last word.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void preserveCooldown(Entity entity, CallbackInfo ci) { CsmCastCooldowns.pin(entity); }
}
