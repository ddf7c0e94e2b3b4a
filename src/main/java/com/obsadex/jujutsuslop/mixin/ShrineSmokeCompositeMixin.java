/*
 * Runs the shrine's client-side finishing passes at each return of GameRenderer.renderLevel, after
 * the level has been drawn.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.ShrineSkyMaterial;
import com.obsadex.jujutsuslop.client.ShrineSmokeRing;
import com.obsadex.jujutsuslop.client.ShrineVisualHandler;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class ShrineSmokeCompositeMixin {
    // Finishes the shrine sky, smoke and pulse passes after the level has rendered.
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void jslop$smokeAfterScene(float partialTicks, long finishNanoTime, PoseStack poseStack,
            CallbackInfo ci) {
        // The passes run in this fixed order every frame: sky material, smoke ring, smoke overlay,
        // then the pulse, which is the only one given partialTicks.
        ShrineSkyMaterial.finishScene();
        ShrineSmokeRing.finishScene();
        ShrineVisualHandler.finishSmokeOverlay();
        ShrineVisualHandler.finishPulse(partialTicks);
    }
}
