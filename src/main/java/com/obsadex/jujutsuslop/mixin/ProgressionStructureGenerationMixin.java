/*
 * Wraps each structure generation attempt with two pieces of progression logic. The wrapper keeps
 * StructureTerrain.GENERATING set to the server's overworld on the current thread for the whole
 * attempt and restores the earlier value afterwards. A head injection on the same method returns
 * false for five listed jujutsucraft structures while the overworld has overhauled progression
 * enabled. Both hooks reach the server through the level held by the StructureManager.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.progression.StructureTerrain;

import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ProgressionStructureGenerationMixin
{
	/**
	 * Paths are matched only within the jujutsucraft namespace; a structure with one of these
	 * paths in another namespace is unaffected.
	 */
	private static final Set<String> jslop$disabledStructures = Set.of(
			"gymnasium", "parking", "reformatory", "shopping_street", "village_heisei");

	@WrapMethod(method = "tryGenerateStructure")
	private boolean jslop$terrainGenerationContext(StructureSet.StructureSelectionEntry entry, StructureManager manager, RegistryAccess registries, RandomState randomState, StructureTemplateManager templates, long seed, ChunkAccess chunk, ChunkPos chunkPos, SectionPos sectionPos, Operation<Boolean> original)
	{
		// Saved so a nested attempt restores the outer value instead of clearing it.
		ServerLevel before = StructureTerrain.GENERATING.get();
		LevelAccessor world = ((StructureManagerLevelAccessor) manager).jslop$getLevel();
		MinecraftServer server = world.m_7654_();
		// The overworld is stored whichever dimension the chunk belongs to; with no server,
		// GENERATING keeps any outer value or stays empty.
		if (server != null)
			StructureTerrain.GENERATING.set(server.m_129783_());
		try
		{
			return original.call(entry, manager, registries, randomState, templates, seed, chunk, chunkPos, sectionPos);
		}
		finally
		{
			// Runs even when the attempt throws, so the overworld value never outlives this call
			// on the thread.
			if (before == null)
				StructureTerrain.GENERATING.remove();
			else
				StructureTerrain.GENERATING.set(before);
		}
	}

	/**
	 * Being in the method body, this check runs inside the wrapper above, after GENERATING is set;
	 * a cancelled attempt still has it restored in the wrapper's finally.
	 */
	@Inject(method = "tryGenerateStructure", at = @At("HEAD"), cancellable = true)
	private void jslop$filterProgressionStructures(StructureSet.StructureSelectionEntry entry, StructureManager manager, RegistryAccess registries, RandomState randomState, StructureTemplateManager templates, long seed, ChunkAccess chunk, ChunkPos chunkPos, SectionPos sectionPos, CallbackInfoReturnable<Boolean> cir)
	{
		// A structure with no registry key, such as a direct holder, is never filtered.
		ResourceKey<Structure> key = entry.f_210026_().m_203543_().orElse(null);
		if (key == null || !"jujutsucraft".equals(key.m_135782_().m_135827_()) || !jslop$disabledStructures.contains(key.m_135782_().m_135815_()))
			return;

		// The listed structures are skipped while the overworld has overhauled progression enabled.
		LevelAccessor world = ((StructureManagerLevelAccessor) manager).jslop$getLevel();
		MinecraftServer server = world.m_7654_();
		// Only the overworld's rule is read, so attempts in other dimensions are filtered by that
		// same setting.
		if (server != null && JslopGamerules.isOverhauledProgressionEnabled(server.m_129783_()))
			cir.setReturnValue(false);
	}
}
