/*
 * Wraps the whole RangeAttackProcedure.execute so that DodgeSystem.ATTACK holds the attacker for
 * the length of the call. Health hooks reached during the call, such as the setHealth check, can
 * then read who is attacking.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.defense.DodgeSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure", remap = false)
public class DodgeAttackContextMixin {
	@WrapMethod(method = "execute")
	private static void context(LevelAccessor level, double x, double y, double z, Entity attacker,
			Operation<Void> original) {
		Entity old = DodgeSystem.ATTACK.get();
		DodgeSystem.ATTACK.set(attacker);
		try {
			original.call(level, x, y, z, attacker);
		} finally {
			// Restoring the earlier value in finally keeps nested calls and thrown exceptions
			// consistent. When there was no earlier value the entry is removed, so the attacker
			// does not outlast the call.
			if (old == null) DodgeSystem.ATTACK.remove();
			else DodgeSystem.ATTACK.set(old);
		}
	}
}
