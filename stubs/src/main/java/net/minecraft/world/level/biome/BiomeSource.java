// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Holder<Biome> biome;
    public BiomeSource(Holder<Biome> biome) { this.biome = biome; }
    /**
     * Ignores position; Minecraft's sources vary.
     */
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
