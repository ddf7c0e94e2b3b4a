/*
 * Cancels the death-loot and experience drops at their start whenever CsmDefensiveClones reports
 * the dying entity as a proxy; every other entity drops as usual.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmDefensiveClones;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cursed Spirit Manipulation proxies drop no loot and no experience when they
 * die.
 */
@Mixin(LivingEntity.class)
public class CsmProxyDropsMixin {

	@Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
	private void jslop$loot(DamageSource source, CallbackInfo ci) {
		// The double cast lets this mixin class, which does not extend LivingEntity, pass itself
		// as the target entity.
		if (CsmDefensiveClones.isProxy((LivingEntity) (Object) this))
			ci.cancel();
	}

	@Inject(method = "dropExperience", at = @At("HEAD"), cancellable = true)
	private void jslop$xp(CallbackInfo ci) {
		if (CsmDefensiveClones.isProxy((LivingEntity) (Object) this))
			ci.cancel();
	}
}
