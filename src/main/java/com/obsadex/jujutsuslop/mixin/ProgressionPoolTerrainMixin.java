/*
 * Gives single-pool jigsaw elements a template id accessor and sets a thread-local terrain profile
 * while each element is placed. When StructureTerrain.PLACING is true on the current thread, place
 * looks up the profile for this element's template id. It keeps that profile only if the
 * template's unrotated size equals the profile's width, height and depth. The profile is stored in
 * StructureTerrain.TEMPLATE while the original placement runs, and the earlier value is put back
 * afterwards so enclosing and later placements keep their own context.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;
import com.obsadex.jujutsuslop.progression.PoolTerrainTemplateAccess;
import com.obsadex.jujutsuslop.progression.StructureTerrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SinglePoolElement.class)
public abstract class ProgressionPoolTerrainMixin implements PoolTerrainTemplateAccess
{
	@Shadow @Final
	protected Either<ResourceLocation, StructureTemplate> f_210411_;

	@Override
	public ResourceLocation jslop$templateId()
	{
		// Only a template referenced by id, the left side of the Either, has an id; an inline
		// template yields null, which gives no profile.
		return f_210411_.left().orElse(null);
	}

	@WrapMethod(method = "place")
	private boolean jslop$exteriorContext(StructureTemplateManager templates, WorldGenLevel world, StructureManager manager, ChunkGenerator generator, BlockPos origin, BlockPos pivot, Rotation rotation, BoundingBox clip, RandomSource random, boolean keepJigsaws, Operation<Boolean> original)
	{
		// Saved so the finally block can put back whatever an enclosing placement had set.
		StructureTerrain.Profile before = StructureTerrain.TEMPLATE.get();
		// A PLACING value of null or false both mean no profile is looked up.
		StructureTerrain.Profile p = Boolean.TRUE.equals(StructureTerrain.PLACING.get()) ? StructureTerrain.profile(jslop$templateId()) : null;
		if (p != null)
		{
			// The terrain profile only applies when the template's unrotated size matches it.
			Vec3i size = ((SinglePoolElement) (Object) this).m_213577_(templates, Rotation.NONE);
			// Example: a 16x8x16 profile is dropped for a template measuring 16x9x16, so TEMPLATE
			// is cleared for this element.
			if (size.m_123341_() != p.width() || size.m_123342_() != p.height() || size.m_123343_() != p.depth())
				p = null;
		}

		// Removing the value, rather than leaving the outer one in place, keeps an enclosing
		// element's profile from applying to an element with no match.
		if (p == null)
			StructureTerrain.TEMPLATE.remove();
		else
			StructureTerrain.TEMPLATE.set(p);
		try
		{
			return original.call(templates, world, manager, generator, origin, pivot, rotation, clip, random, keepJigsaws);
		}
		finally
		{
			// Runs even when placement throws, so this element's profile never stays on the thread
			// past its own call.
			if (before == null)
				StructureTerrain.TEMPLATE.remove();
			else
				StructureTerrain.TEMPLATE.set(before);
		}
	}

}
