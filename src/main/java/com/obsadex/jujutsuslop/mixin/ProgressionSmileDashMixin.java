/*
 * Lets MissionSmileMovement veto and shorten the high-speed move procedure. At the head of
 * execute, begin is called for any non-null entity and a false result cancels the move. Every
 * literal 48 in execute becomes 16 when MissionSmileMovement applies to the entity.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.progression.MissionSmileMovement;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.HighSpeedMoveProcedure", remap = false)
public class ProgressionSmileDashMixin
{
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void jslop$begin(LevelAccessor world, Entity entity, CallbackInfo ci)
	{
		// A null entity skips begin and lets the procedure run as before.
		if (entity != null && !MissionSmileMovement.begin(entity))
			ci.cancel();
	}

	/**
	 * Matched by value, so each occurrence of the int 48 in execute is replaced, not only one used
	 * as a distance.
	 */
	@ModifyConstant(method = "execute", constant = @Constant(intValue = 48))
	private static int jslop$distance(int distance, @Local(argsOnly = true) Entity entity)
	{
		return MissionSmileMovement.applies(entity) ? 16 : distance;
	}
}
