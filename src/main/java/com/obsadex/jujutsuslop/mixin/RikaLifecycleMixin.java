/*
 * Wraps each run of Rika's native AI procedure. On entry it applies balance, then lets the
 * lifecycle and feeding checks veto the run. On exit it asks PureLoveControl to clear a finished
 * pose.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.PureLoveControl;
import com.obsadex.jujutsuslop.rika.RikaBalance;
import com.obsadex.jujutsuslop.rika.RikaFeeding;
import com.obsadex.jujutsuslop.rika.RikaLifecycle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs Rika's balance, lifecycle and feeding checks before her native AI and clears the finished pose after it. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIRikaProcedure", remap = false)
public class RikaLifecycleMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void tick(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // Balance is applied on every run with an entity, including runs that the checks below
        // cancel.
        RikaBalance.apply(entity);
        // The || short-circuits, so feeding is checked only when the lifecycle allows the AI; a
        // false from either cancels the native AI for this run.
        if (!RikaLifecycle.beforeAi(entity) || !RikaFeeding.beforeAi(entity)) ci.cancel();
    }

    @Inject(method = "execute", at = @At("RETURN"))
    private static void clearPose(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        PureLoveControl.clearFinishedPose(entity);
    }
}
