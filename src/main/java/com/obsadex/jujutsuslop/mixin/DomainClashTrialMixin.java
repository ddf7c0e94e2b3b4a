/*
 * Hooks the start of the base deadly-sentencing tick and lets DomainTrialState decide on each tick
 * whether the trial is paused. A true answer cancels that tick entirely.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.clash.DomainTrialState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the sentencing tick while the trial is paused by a clash.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DeadlySentencingActiveProcedure", remap = false)
public class DomainClashTrialMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void contestedTrial(LevelAccessor world, double x, double y, double z, Entity owner, CallbackInfo ci) {
        // pauseOrResume runs on every tick, paused or not, so DomainTrialState sees each one. Only
        // a true result skips the base procedure.
        if (DomainTrialState.pauseOrResume(owner)) ci.cancel();
    }
}
