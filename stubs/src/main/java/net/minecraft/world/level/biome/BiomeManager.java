// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
    public static long m_47877_(long seed) { long h = seed * 0x9E3779B97F4A7C15L; return h ^ (h >>> 29); }
}
