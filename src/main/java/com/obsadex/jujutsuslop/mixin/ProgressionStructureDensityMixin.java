/*
 * Opens a ProgressionStructureDensity scope around structure creation and structure locating.
 * createStructures is skipped entirely for levels MissionInstances reports as instances; otherwise
 * the original runs inside a scope built from the level, the structure state, this generator and
 * the template manager. findNearestMapStructure runs inside a scope built from the level and a
 * value from its chunk source. try-with-resources closes each scope even when the wrapped call
 * throws.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Pair;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.ProgressionStructureDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChunkGenerator.class)
public abstract class ProgressionStructureDensityMixin
{
	@WrapMethod(method = "createStructures")
	private void jslop$candidates(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk, StructureTemplateManager templates, Operation<Void> original)
	{
		LevelAccessor accessor = ((StructureManagerLevelAccessor) manager).jslop$getLevel();
		MinecraftServer server = accessor.m_7654_();
		// A WorldGenLevel gives its ServerLevel directly; any other accessor falls back to the
		// server's overworld. With no server, world stays null, the instance check is skipped and
		// the scope is entered with null.
		ServerLevel world = accessor instanceof WorldGenLevel level ? level.m_6018_() : server == null ? null : server.m_129783_();
		// Returning without calling the original means no structures are created for chunks in
		// instance levels.
		if (world != null && MissionInstances.isInstance(world.m_46472_()))
			return;

		try (ProgressionStructureDensity scope = ProgressionStructureDensity.enter(world, state, (ChunkGenerator) (Object) this, templates))
		{
			original.call(registries, state, manager, chunk, templates);
		}
	}

	@WrapMethod(method = "findNearestMapStructure")
	private Pair<BlockPos, Holder<Structure>> jslop$locate(ServerLevel world, HolderSet<Structure> targets, BlockPos pos, int radius, boolean skipKnown, Operation<Pair<BlockPos, Holder<Structure>>> original)
	{
		// This two-argument scope receives the level and a value read from its chunk source, with
		// no generator or template manager.
		try (ProgressionStructureDensity scope = ProgressionStructureDensity.enter(world, world.m_7726_().m_255415_()))
		{
			return original.call(world, targets, pos, radius, skipKnown);
		}
	}
}
