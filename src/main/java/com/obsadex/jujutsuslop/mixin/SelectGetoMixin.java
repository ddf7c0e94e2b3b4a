/*
 * Takes over SelectGetoProcedure.execute for server players: CsmTechnique.select runs with the
 * same world and coordinates, and the original body is cancelled.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmTechnique;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes SelectGetoProcedure selection for server players to CSM (Cursed Soul Manipulation),
 * replacing the original procedure at HEAD.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SelectGetoProcedure", remap = false)
public class SelectGetoMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void selectReplacementCsm(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Any other entity, including null, returns without cancelling, so the original procedure
        // runs unchanged.
        if (!(entity instanceof ServerPlayer player)) return;

        CsmTechnique.select(world, x, y, z, player);
        // Cancelling only after select means a server player never reaches the original selection
        // logic.
        ci.cancel();
    }
}
