// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final NoiseGeneratorSettings settings;
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();
    private RandomState(NoiseGeneratorSettings settings, long seed) { this.settings = settings; this.seed = seed; }
    /**
     * The noise parameters are ignored here; Minecraft builds its noises from them.
     */
    public static RandomState m_255302_(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) { return new RandomState(settings, seed); }
    public Climate.Sampler m_224579_() { return sampler; }
    public NoiseGeneratorSettings settings() { return settings; }
    public long seed() { return seed; }
}
