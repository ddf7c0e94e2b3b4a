// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> f_64318_;
    public NoiseBasedChunkGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings) { super(source); this.f_64318_ = settings; }
    public Holder<NoiseGeneratorSettings> m_224341_() { return f_64318_; }
    public Holder<NoiseGeneratorSettings> generatorSettings() { return f_64318_; }
}
