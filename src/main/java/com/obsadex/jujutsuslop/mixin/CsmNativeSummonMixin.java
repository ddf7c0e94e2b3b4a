/*
 * Runs at the start of the upstream technique-tick procedure and sends five skill-id branches to
 * this mod's own code, cancelling the upstream body in each of them. Non-player entities and any
 * other skill id fall through to the upstream procedure unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import net.mcreator.jujutsucraft.procedures.WombProfusionProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts the Cursed Spirit Manipulation skill ids on the technique tick and
 * runs this mod's implementations instead of the upstream procedure.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure", remap = false)
public class CsmNativeSummonMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jslop$summon(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player))
			return;
		// The stored skill value is truncated to an int before comparison, so a stored 5104.7
		// still matches the 5104 branch.
		int skill = (int) player.getPersistentData().m_128459_("skill");
		if (skill == 5103) {
			CsmNativeTechnique.recallAll(player);
			// Cancelling here keeps the upstream tick from also handling this id in the same call.
			ci.cancel();
		} else if (skill == 5104) {
			CsmNativeTechnique.executeSummon(player);
			ci.cancel();
		} else if (skill == 5105) {
			CsmNativeTechnique.executeUzumaki(world, x, y, z, player);
			ci.cancel();
		} else if (skill == 5120) {
			// Id 5120 runs the upstream womb procedure with the original entity rather than the
			// cast player, then still cancels the tick body.
			WombProfusionProcedure.execute(world, x, y, z, entity);
			ci.cancel();
		} else if (skill >= 5117 && skill <= 5119) {
			// Ids 5117 to 5119 map to presets 1 to 3; for example 5118 gives 5118 - 5116 = 2.
			CsmNativeTechnique.executeCreativePreset(player, skill - 5116);
			ci.cancel();
		}
	}
}
