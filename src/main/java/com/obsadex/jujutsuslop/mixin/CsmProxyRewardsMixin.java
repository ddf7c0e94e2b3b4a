/*
 * Cancels the upstream entity-death procedure at its start when the dying entity is a proxy, so
 * none of that procedure's effects run for it; other deaths proceed normally.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmDefensiveClones;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the upstream entity-death procedure for proxies, so their deaths
 * grant no rewards.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.WhenEntityDieProcedure", remap = false)
public class CsmProxyRewardsMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void jslop$noProxyRewards(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// The entity is checked as passed, without a cast to LivingEntity, so any entity handed to
		// the upstream procedure is covered.
		if (CsmDefensiveClones.isProxy(entity))
			ci.cancel();
	}
}
