/*
 * After the native reset-technique key procedure returns, a server player with an active
 * CsmNativeTechnique has jslop_csm_cycle_index set back to 0. The technique is then refreshed for
 * that player.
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
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure", remap = false)
public class CsmNativeResetMixin {
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jslop$reset(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player) || !CsmNativeTechnique.isActive(player)) return;
		// Zeroing the index before calling refresh means refresh reads index 0.
		player.getPersistentData().m_128405_("jslop_csm_cycle_index", 0);
		CsmNativeTechnique.refresh(player);
	}
}
