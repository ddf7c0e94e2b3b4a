// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.dimension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public class LevelStem {
    public static final ResourceKey<LevelStem> f_63971_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<LevelStem> f_63972_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<LevelStem> f_63973_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "the_end"));
    /** A stem's JSON form, as a data pack's dimension file holds it: a noise generator with its settings and a fixed biome. */
    public static final Codec<LevelStem> f_63970_ = new Codec<>() {
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LevelStem input) {
            // Only a noise generator written through JSON ops, plain or wrapped, can be encoded
            // here; Minecraft's codec accepts any generator and format.
            if (!(input.generator instanceof NoiseBasedChunkGenerator noise) || !((ops instanceof RegistryOps<T> r ? r.delegate() : ops) instanceof JsonOps)) return DataResult.error(() -> "Unsupported generator or format " + input.generator);
            JsonObject biome = new JsonObject(), generator = new JsonObject(), stem = new JsonObject();
            biome.addProperty("type", "minecraft:fixed");
            // Writes the biome the source gives at the origin as a fixed biome, where Minecraft
            // encodes the biome source as it stands.
            biome.addProperty("biome", noise.m_62218_().m_203407_(0, 0, 0, null).m_203543_().orElseThrow().m_135782_().toString());
            generator.addProperty("type", "minecraft:noise");
            generator.addProperty("settings", noise.m_224341_().m_203543_().orElseThrow().m_135782_().toString());
            generator.add("biome_source", biome);
            stem.add("generator", generator);
            return DataResult.success((T) stem);
        }
        @Override public <T> DataResult<LevelStem> parse(DynamicOps<T> ops, T input) {
            RegistryAccess registries = ops instanceof RegistryOps<T> r ? r.registries() : RegistryAccess.EMPTY;
            JsonObject generator = ((JsonElement) input).getAsJsonObject().getAsJsonObject("generator");
            JsonObject biome = generator.getAsJsonObject("biome_source");
            // Reading ignores every field but the generator, including the dimension type
            // Minecraft requires.
            if (!generator.get("type").getAsString().equals("minecraft:noise") || !biome.get("type").getAsString().equals("minecraft:fixed")) return DataResult.error(() -> "Unsupported generator " + generator);
            var biomes = registries.m_175515_(Registries.f_256952_).m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(biome.get("biome").getAsString())));
            var settings = registries.m_175515_(Registries.f_256932_).m_203636_(ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation(generator.get("settings").getAsString())));
            if (biomes.isEmpty() || settings.isEmpty()) return DataResult.error(() -> "Unknown biome or settings in " + generator);
            return DataResult.success(new LevelStem(new NoiseBasedChunkGenerator(new BiomeSource(biomes.get()), settings.get())));
        }
    };
    private final ChunkGenerator generator;
    public LevelStem(ChunkGenerator generator) { this.generator = generator; }
    public ChunkGenerator f_63976_() { return generator; }
    public ChunkGenerator generator() { return generator; }
}
