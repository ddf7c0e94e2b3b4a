/*
 * Redirects the one call in applyCarvers that asks the chunk for its carver biome settings, and
 * chooses where those settings come from for each generator instance. A RestoredNoiseGenerator
 * calls the supplier directly, while every other generator keeps the chunk path through m_223014_.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.RestoredNoiseGenerator;

import java.util.function.Supplier;

import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class ProgressionCarverCacheMixin {
    // Restored generators take the supplier's settings directly instead of the chunk's cached carver biome.
    @Redirect(method = "applyCarvers", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;carverBiome(Ljava/util/function/Supplier;)Lnet/minecraft/world/level/biome/BiomeGenerationSettings;"))
    private BiomeGenerationSettings jslop$carvers(final ChunkAccess chunk,
            final Supplier<BiomeGenerationSettings> supplier) {
        // The cast to Object is needed because the mixin class is not a RestoredNoiseGenerator at
        // compile time. At run time, this is the generator applying the carvers.
        return (Object) this instanceof RestoredNoiseGenerator ? supplier.get() : chunk.m_223014_(supplier);
    }
}
