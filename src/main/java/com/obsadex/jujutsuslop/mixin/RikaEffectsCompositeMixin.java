/*
 * Hooks the client's GameRenderer so that the Rika compositing step runs at the end of each
 * renderLevel call.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.rika.RikaEffectComposite;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Composites the Rika screen effect into the scene once {@code GameRenderer.renderLevel} has finished.
 */
@Mixin(GameRenderer.class)
public class RikaEffectsCompositeMixin {

    /**
     * The RETURN injection runs after the level pass has drawn, and its parameters must match
     * renderLevel's float, long and PoseStack signature.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void jslop$rikaAfterShaders(float partial, long nanos, PoseStack pose, CallbackInfo ci) {
        RikaEffectComposite.finishScene();
    }
}
