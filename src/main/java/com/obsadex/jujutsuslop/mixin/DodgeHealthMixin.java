/*
 * Checks each setHealth call on a living entity against the attacker stored in DodgeSystem.ATTACK,
 * which is only set while a wrapped attack is running.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels health loss set during a tracked attack when the target evades
 * that attacker.
 */
@Mixin(LivingEntity.class)
public class DodgeHealthMixin {
	@Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
	private void directCombat(float health, CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		Entity attacker = DodgeSystem.ATTACK.get();
		// Only a value below the current m_21223_ from a different entity is tested. evade is
		// checked last, so it runs only in that case. Outside a wrapped attack the attacker is
		// null and the health change goes through.
		if (attacker != null && attacker != self && health < self.m_21223_()
				&& DodgeSystem.evade(self, attacker)) ci.cancel();
	}
}
