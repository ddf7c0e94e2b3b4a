/*
 * Measures how much the start-cursed-technique procedure raises a player's technique-use counter
 * and passes that change to BreakthroughStudy. At the head of execute, PlayerTechniqueUsedNumber
 * is stored in a shared local; at each normal return the stored value is subtracted from the
 * current one and reported with the player. Both hooks act only for server players with
 * progression enabled and player variables present.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalDoubleRef;
import com.obsadex.jujutsuslop.progression.BreakthroughStudy;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure", remap = false)
public abstract class ProgressionTechniquePracticeMixin
{
	@Inject(method = "execute", at = @At("HEAD"))
	private static void jslop$beforeTechnique(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("techniqueUse") LocalDoubleRef before)
	{
		if (entity instanceof ServerPlayer p && PlayerProgression.enabled(p))
		{
			JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(p);
			// If this is skipped, the shared local keeps its default of 0, so a later report
			// covers the whole counter.
			if (vars != null)
				before.set(vars.PlayerTechniqueUsedNumber);
		}
	}

	@Inject(method = "execute", at = @At("RETURN"))
	private static void jslop$afterTechnique(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("techniqueUse") LocalDoubleRef before)
	{
		if (entity instanceof ServerPlayer p && PlayerProgression.enabled(p))
		{
			JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(p);
			// Example: a counter of 12 before and 13 after reports 1; a call that changed nothing
			// reports 0.
			if (vars != null)
				BreakthroughStudy.technique(p, vars.PlayerTechniqueUsedNumber - before.get());
		}
	}
}
