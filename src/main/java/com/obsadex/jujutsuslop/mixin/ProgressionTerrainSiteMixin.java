/*
 * Wraps Structure.generate so that managed structures are placed only on sites that suit the
 * terrain. It narrows the biome predicate, lets the original generation run, then asks
 * StructureTerrain to fit the result. A fitting start is shifted by the fit and flagged through
 * TerrainAdaptedStart, which ProgressionTerrainStartMixin stores, saves, and uses to widen the
 * bounds and reshape the land.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.progression.StructureTerrain;
import com.obsadex.jujutsuslop.progression.TerrainAdaptedStart;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Structure.class)
public abstract class ProgressionTerrainSiteMixin {

    @WrapMethod(method = "generate")
    private StructureStart jslop$selectNaturalSite(
        RegistryAccess registries,
        ChunkGenerator generator,
        BiomeSource sampler,
        RandomState state,
        StructureTemplateManager templates,
        long seed,
        ChunkPos chunk,
        int references,
        LevelHeightAccessor heights,
        Predicate<Holder<Biome>> biomeTest,
        Operation<StructureStart> original
    ) {
        // When heights is not a ServerLevel, the level is taken from StructureTerrain.GENERATING
        // instead.
        ServerLevel level = heights instanceof ServerLevel server ? server : StructureTerrain.GENERATING.get();
        boolean managed = StructureTerrain.enabled(level) && StructureTerrain.allowed((Structure) (Object) this, registries);
        // Unmanaged structures keep the caller's predicate untouched. Managed ones route every
        // biome check through StructureTerrain.biomeAllowed, which also receives the original
        // test.
        Predicate<Holder<Biome>> test = managed
            ? biome -> StructureTerrain.biomeAllowed(biome, biomeTest)
            : biomeTest;
        StructureStart start = original.call(registries, generator, sampler, state, templates, seed, chunk, references, heights, test);
        // Unmanaged structures, and starts for which m_73603_() is false, pass through without a
        // terrain check.
        if (!managed || !start.m_73603_()) {
            return start;
        }
        StructureTerrain.SiteFit fit = StructureTerrain.fit(start, generator, state, heights);
        if (!fit.suitable()) {
            // A site that does not fit discards the whole start by returning
            // StructureStart.f_73561_.
            return StructureStart.f_73561_;
        }
        start = StructureTerrain.align(start, fit.shift());
        ((TerrainAdaptedStart) start).jslop$terrainAdapted(true);
        return start;
    }
}
