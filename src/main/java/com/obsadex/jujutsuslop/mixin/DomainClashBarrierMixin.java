/*
 * Hooks the start of the base barrier-breaking procedure and cancels it whenever DomainClashes
 * reports that the owner's barrier is still shared with a surviving domain.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips breaking the barrier while a surviving domain still shares it.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.BreakDomainProcedure", remap = false)
public class DomainClashBarrierMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void preserveWinner(LevelAccessor world, Entity owner, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole procedure. When the check is false, the base code
        // runs unchanged.
        if (DomainClashes.sharesSurvivingBarrier(owner)) ci.cancel();
    }
}
