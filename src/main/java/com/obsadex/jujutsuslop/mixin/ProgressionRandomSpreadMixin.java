/*
 * Lets ProgressionStructureDensity change how densely random-spread structures are laid out and
 * veto candidate chunks. While density is active for this placement, the spacing and separation
 * read inside getPotentialStructureChunk are replaced. The public spacing and separation getters
 * return values adjusted by the same calls, so code reading them sees the grid actually used. A
 * true isPlacementChunk result becomes false when the chunk lacks the clearance the density rules
 * require.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.obsadex.jujutsuslop.progression.ProgressionStructureDensity;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomSpreadStructurePlacement.class)
public abstract class ProgressionRandomSpreadMixin
{
	/**
	 * Shadowed so its value can be handed to ProgressionStructureDensity.separation along with the
	 * current separation.
	 */
	@Shadow @Final
	private int f_204973_;

	@Inject(method = "isPlacementChunk", at = @At("RETURN"), cancellable = true)
	private void jslop$sharedClearance(ChunkGeneratorStructureState state, int x, int z, CallbackInfoReturnable<Boolean> cir)
	{
		// Only a true result is checked, so the clearance lookup never runs for chunks the
		// original method already rejected.
		if (cir.getReturnValue() && !ProgressionStructureDensity.hasClearance((RandomSpreadStructurePlacement) (Object) this, state.m_254887_(), x, z))
			cir.setReturnValue(false);
	}

	/**
	 * Changes the value at each read of the spacing field inside getPotentialStructureChunk; the
	 * stored field itself is left unchanged.
	 */
	@ModifyExpressionValue(method = "getPotentialStructureChunk", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/levelgen/structure/placement/RandomSpreadStructurePlacement;spacing:I"))
	private int jslop$spacing(int spacing)
	{
		return ProgressionStructureDensity.active(this) ? ProgressionStructureDensity.spacing(this, spacing) : spacing;
	}

	@ModifyExpressionValue(method = "getPotentialStructureChunk", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/levelgen/structure/placement/RandomSpreadStructurePlacement;separation:I"))
	private int jslop$separation(int separation)
	{
		// Separation is adjusted by its own rule, which also receives the shadowed field value,
		// rather than being derived from the adjusted spacing.
		return ProgressionStructureDensity.active(this) ? ProgressionStructureDensity.separation(this, separation, f_204973_) : separation;
	}

	/**
	 * Uses the same spacing call as the field read above, so the getter and grid computation agree
	 * while density is active.
	 */
	@Inject(method = "spacing", at = @At("RETURN"), cancellable = true)
	private void jslop$locateSpacing(CallbackInfoReturnable<Integer> cir)
	{
		if (ProgressionStructureDensity.active(this))
			cir.setReturnValue(ProgressionStructureDensity.spacing(this, cir.getReturnValue()));
	}

	/**
	 * Uses the same separation call as the field read above, keeping the getter in line with the
	 * grid used.
	 */
	@Inject(method = "separation", at = @At("RETURN"), cancellable = true)
	private void jslop$locateSeparation(CallbackInfoReturnable<Integer> cir)
	{
		if (ProgressionStructureDensity.active(this))
			cir.setReturnValue(ProgressionStructureDensity.separation(this, cir.getReturnValue(), f_204973_));
	}

}
