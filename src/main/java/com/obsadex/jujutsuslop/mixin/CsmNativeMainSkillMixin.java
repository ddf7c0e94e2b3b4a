/*
 * Replaces the native main-skill key action for server players whose CsmNativeTechnique is active:
 * each press calls recallAll and cancels the native procedure. Other entities and inactive players
 * keep the native behaviour.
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
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure", remap = false)
public class CsmNativeMainSkillMixin {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jslop$mainSkill(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player) || !CsmNativeTechnique.isActive(player)) return;
		CsmNativeTechnique.recallAll(player);
		ci.cancel();
	}
}
