// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class NoiseGeneratorSettings {
    public static final ResourceKey<NoiseGeneratorSettings> f_64432_ = key("overworld"), f_188869_ = key("large_biomes"), f_64433_ = key("amplified");
    private static ResourceKey<NoiseGeneratorSettings> key(String id) { return ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation("minecraft", id)); }
    private final int seaLevel;
    /**
     * Only sea level is held here; Minecraft's settings carry far more.
     */
    public NoiseGeneratorSettings(int seaLevel) { this.seaLevel = seaLevel; }
    public int m_64486_() { return seaLevel; }
}
