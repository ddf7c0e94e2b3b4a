/*
 * Skips GameRenderer.bobView entirely on frames where DodgeClient.active() is true, so view
 * bobbing adds no camera movement then; on other frames bobbing runs unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.defense.DodgeClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class DodgeCameraMixin {
	@Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
	private void jslop$dodgeCamera(PoseStack pose, float partial, CallbackInfo ci) {
		if (DodgeClient.active()) ci.cancel();
	}
}
