/*
 * Disables the client player's auto-jump while DodgeClient.active() is true. It zeroes the
 * shadowed f_108613_ field at the start of each aiStep and cancels updateAutoJump before it runs.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.defense.DodgeClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public class DodgeAutoJumpMixin {
	@Shadow private int f_108613_;

	@Inject(method = "aiStep", at = @At("HEAD"))
	private void jslop$clearQueuedAutoJump(CallbackInfo ci) {
		if (DodgeClient.active()) f_108613_ = 0;
	}

	@Inject(method = "updateAutoJump", at = @At("HEAD"), cancellable = true)
	private void jslop$dodgeAutoJump(float x, float z, CallbackInfo ci) {
		if (DodgeClient.active()) ci.cancel();
	}
}
