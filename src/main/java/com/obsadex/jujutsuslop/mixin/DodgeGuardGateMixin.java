/*
 * Cancels the jujutsucraft StartGuardProcedure for every Player, and for any other entity on which
 * DodgeSystem.active reports true. Players therefore never start a guard through this procedure,
 * while other entities lose it only during that state.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.StartGuardProcedure", remap = false)
public class DodgeGuardGateMixin {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void recovery(LevelAccessor world, Entity entity, CallbackInfo ci) {
		if (entity instanceof Player || DodgeSystem.active(entity)) ci.cancel();
	}
}
