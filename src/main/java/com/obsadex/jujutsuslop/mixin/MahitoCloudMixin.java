/*
 * Cancels LevelRenderer's cloud pass at its head whenever PerfectionScene reports that it
 * surrounds the camera, so no vanilla clouds are drawn during that frame.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.mahito.PerfectionScene;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips vanilla cloud rendering while the camera is surrounded by the Perfection scene.
 */
@Mixin(LevelRenderer.class)
public abstract class MahitoCloudMixin {
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void jslop$domainClouds(CallbackInfo ci) {
        if (PerfectionScene.surroundsCamera()) ci.cancel();
    }
}
