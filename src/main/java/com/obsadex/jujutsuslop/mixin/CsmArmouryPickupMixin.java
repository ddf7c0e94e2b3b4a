/*
 * Hooks the start of JJC's entity right-click procedure so a defensive-clone proxy is recalled
 * instead of picked up. A server player who clicks the proxy recalls it through
 * DecoyEscapeEventHandler. The native procedure is then cancelled, whether or not a recall
 * happened.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.csm.CsmDefensiveClones;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercept JJC's storage pickup prompt so right-clicking a proxy recalls it instead of
 * running the normal pickup.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedSpiritGrade37RightClickedOnEntityProcedure",
       remap = false)
public class CsmArmouryPickupMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$proxyRecall(LevelAccessor world, double x, double y, double z,
                                          Entity entity, Entity sourceentity, CallbackInfo ci) {
        // Every entity that is not a proxy gets JJC's normal handling untouched.
        if (!CsmDefensiveClones.isProxy(entity)) return;

        if (sourceentity instanceof ServerPlayer player) {
            DecoyEscapeEventHandler.recall(player, entity);
        }
        // This cancel is reached for every proxy, even when the clicker is not a ServerPlayer, so
        // a proxy never goes through the native pickup.
        ci.cancel();
    }
}
