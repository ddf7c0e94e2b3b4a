/*
 * Wraps TechniqueRika1Procedure. At its start it cancels the procedure and resets skill to 0 when
 * RikaLifecycle.fullSummonBlocked returns true for a server player; at its return it calls
 * RikaLifecycle.bindFull.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaLifecycle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.TechniqueRika1Procedure", remap = false)
public class RikaSummonGuardMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void guard(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && RikaLifecycle.fullSummonBlocked(player)) {
            player.getPersistentData().m_128347_("skill", 0);
            ci.cancel();
        }
    }

    /**
     * A cancellation at HEAD returns before the original body's return points, so bindFull runs
     * only after the procedure has reached its end.
     */
    @Inject(method = "execute", at = @At("RETURN"))
    private static void bind(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) RikaLifecycle.bindFull(player);
    }
}
