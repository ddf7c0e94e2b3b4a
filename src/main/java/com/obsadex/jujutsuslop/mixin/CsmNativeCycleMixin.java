/*
 * Lets CsmNativeTechnique take over the native change-technique key for server players. When its
 * cycle method returns true the native procedure is cancelled; otherwise the native procedure runs
 * as usual.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure", remap = false)
public class CsmNativeCycleMixin {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jslop$cycle(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity instanceof ServerPlayer player && CsmNativeTechnique.cycle(player)) ci.cancel();
	}
}
