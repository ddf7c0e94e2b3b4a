/*
 * Doubles the value GetReachProcedure.execute returns when the entity is a ServerPlayer for which
 * ProjectionSuite.maxMomentum holds. For example, a reach of 5.0 becomes 10.0.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.projection.ProjectionSuite;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** At maximum momentum, the returned reach is doubled. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.GetReachProcedure", remap = false)
public class ProjectionReachMixin {

    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void jslop$momentumReach(Entity entity, CallbackInfoReturnable<Double> cir) {
        // Any other entity, including a player instance that is not a ServerPlayer, gets the
        // unchanged result.
        if (entity instanceof ServerPlayer p && ProjectionSuite.maxMomentum(p)) {
            cir.setReturnValue(cir.getReturnValue() * 2.0);
        }
    }
}
