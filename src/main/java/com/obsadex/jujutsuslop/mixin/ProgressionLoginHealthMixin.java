/*
 * Passes each server player's saved data to PlayerProgression.captureLoadedHealth after the player
 * has finished reading it.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ProgressionLoginHealthMixin {
    /**
     * TAIL places the capture after all of readAdditionalSaveData has run.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void jslop$rememberUnclampedHealth(CompoundTag saved, CallbackInfo ci) {
        PlayerProgression.captureLoadedHealth((ServerPlayer) (Object) this, saved);
    }
}
