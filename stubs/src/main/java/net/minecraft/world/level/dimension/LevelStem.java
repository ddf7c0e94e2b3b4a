// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class LevelStem {
    public static final ResourceKey<LevelStem> f_63971_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<LevelStem> f_63972_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<LevelStem> f_63973_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "the_end"));
    public static final Codec<LevelStem> f_63970_ = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LevelStem input) { return DataResult.success(ops.empty()); }
        @Override public <T> DataResult<LevelStem> parse(DynamicOps<T> ops, T input) { return DataResult.success(new LevelStem(null)); }
    };
    private final ChunkGenerator generator;
    public LevelStem(ChunkGenerator generator) { this.generator = generator; }
    public ChunkGenerator f_63976_() { return generator; }
    public ChunkGenerator generator() { return generator; }
}
