// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;
    protected ChunkGenerator(BiomeSource source) { this.f_62137_ = source; }
    public BiomeSource m_62218_() { return f_62137_; }
    public BiomeSource getBiomeSource() { return f_62137_; }
    /**
     * Gives empty settings for any biome; Minecraft returns the biome's own generation settings.
     */
    public BiomeGenerationSettings m_223131_(Holder<Biome> biome) { return new BiomeGenerationSettings.PlainBuilder().m_255380_(); }
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return Math.max(level.m_141937_(), Math.min(Level.GROUND_Y, level.m_151558_())); }
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = (level.m_141937_() + i < Level.GROUND_Y ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
        return new NoiseColumn(level.m_141937_(), column);
    }
    public ChunkGeneratorStructureState m_255169_(HolderGetter<StructureSet> sets, RandomState random, long seed) {
        // Always an empty list here, so no structure sets are considered; Minecraft fills it from
        // the given sets.
        List<Holder<StructureSet>> list = new ArrayList<>();
        return new ChunkGeneratorStructureState(random, f_62137_, seed, list);
    }
}
