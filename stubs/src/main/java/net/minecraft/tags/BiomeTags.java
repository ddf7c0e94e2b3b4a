// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}
    private static TagKey<Biome> tag(String name) { return TagKey.m_203882_(Registries.BIOME, new ResourceLocation(name)); }
    public static final TagKey<Biome> f_215817_ = tag("is_overworld");
    public static final TagKey<Biome> f_207603_ = tag("is_ocean");
    public static final TagKey<Biome> f_207605_ = tag("is_river");
}
