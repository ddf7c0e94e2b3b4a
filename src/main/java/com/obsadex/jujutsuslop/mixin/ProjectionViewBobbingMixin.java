/*
 * Cancels GameRenderer.bobView at its start whenever ProjectionCamera reports itself active, so no
 * bobbing is applied to the pose during that time.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.ProjectionCamera;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses view bobbing while the projection camera is active. */
@Mixin(GameRenderer.class)
public class ProjectionViewBobbingMixin {

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void jslop$stableProjectionCamera(PoseStack pose, float partial, CallbackInfo ci) {
        // When the camera is inactive, bobbing runs as vanilla applies it.
        if (ProjectionCamera.active()) {
            ci.cancel();
        }
    }
}
