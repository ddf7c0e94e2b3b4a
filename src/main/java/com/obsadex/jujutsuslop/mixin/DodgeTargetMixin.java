/*
 * Lets DodgeSystem.evade veto the jujutsucraft LogicAttackProcedure check. When evade returns true
 * for the target and attacker, the procedure returns false without running; otherwise it runs as
 * usual.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackProcedure", remap = false)
public class DodgeTargetMixin {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void evade(LevelAccessor level, Entity attacker, Entity target,
			CallbackInfoReturnable<Boolean> ci) {
		if (DodgeSystem.evade(target, attacker)) ci.setReturnValue(false);
	}
}
