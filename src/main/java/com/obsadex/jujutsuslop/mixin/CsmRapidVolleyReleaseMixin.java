/*
 * After the upstream key-release procedure finishes, stops Rapid Volley for a server player whose
 * technique is active; the upstream release handling itself is never skipped.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops Rapid Volley when the technique key is released. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure", remap = false)
public class CsmRapidVolleyReleaseMixin {
	/**
	 * Injecting at RETURN without cancellable lets the upstream release logic run to completion
	 * before the volley is stopped.
	 */
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jslop$stopVolley(Entity entity, CallbackInfo ci) {
		// Non-player entities and players without an active technique are ignored, so the stop
		// call only runs where a volley can belong.
		if (entity instanceof ServerPlayer player && CsmNativeTechnique.isActive(player))
			CsmNativeTechnique.stopRapidVolley(player);
	}
}
