// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    private final HolderSet<Biome> biomes;
    protected Structure(HolderSet<Biome> biomes) { this.biomes = biomes; }
    public HolderSet<Biome> m_226559_() { return biomes; }
    protected List<StructurePiece> pieces(ChunkPos chunk, ChunkGenerator generator, RandomState random, LevelHeightAccessor heights) { return List.of(); }
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource source, RandomState random, StructureTemplateManager templates, long seed, ChunkPos chunk, int references, LevelHeightAccessor heights, Predicate<Holder<Biome>> biomeTest) {
        List<StructurePiece> list = pieces(chunk, generator, random, heights);
        // Samples the biome at the chunk's minimum corner and a fixed quart height of 16;
        // Minecraft samples at the generation point the structure chose.
        if (list.isEmpty() || !biomeTest.test(source.m_203407_(chunk.m_45604_() >> 2, 16, chunk.m_45605_() >> 2, random.m_224579_()))) return StructureStart.f_73561_;
        return new StructureStart(this, chunk, references, new PiecesContainer(new java.util.ArrayList<>(list)));
    }
}
