/*
 * Stops the jujutsucraft StartCursedTechniqueProcedure before it runs whenever DodgeSystem.active
 * or GuardSystem.blocksAction reports true for the entity. No cursed technique can start through
 * this procedure in either state.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.defense.GuardSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure", remap = false)
public class DodgeCastGateMixin {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void recovery(LevelAccessor level, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (DodgeSystem.active(entity) || GuardSystem.blocksAction(entity)) ci.cancel();
	}
}
