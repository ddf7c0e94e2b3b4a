/*
 * Runs before Player.travel, but only for the client's LocalPlayer. SuiteClient.travel is asked
 * first, and DodgeClient.travel only if that returned false. If either returns true, vanilla
 * travel is skipped for that call.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.defense.DodgeClient;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public class DodgeTravelMixin {
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void dodge(Vec3 input, CallbackInfo ci) {
		// Other players, including server-side ones, reach travel unchanged.
		if (!((Object) this instanceof LocalPlayer p)) return;
		if (SuiteClient.travel(p) || DodgeClient.travel(p)) ci.cancel();
	}
}
