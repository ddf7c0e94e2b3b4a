/*
 * A noise-based chunk generator whose per-biome generation settings are rebuilt once and cached.
 * Each carver keyed in the minecraft namespace is replaced by the registry entry named by
 * ProgressionWorldgen.restored of its path, when that entry exists. Every other carver and every
 * feature step is carried over unchanged. The ConcurrentHashMap is keyed by the settings the
 * parent returns, so concurrent chunk generation shares one rebuilt copy per original.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public final class RestoredNoiseGenerator extends NoiseBasedChunkGenerator {
	private final RegistryAccess registries;
	/**
	 * Keys are the parent's settings objects and values are their rebuilt copies.
	 */
	private final ConcurrentHashMap<BiomeGenerationSettings,BiomeGenerationSettings> carvers = new ConcurrentHashMap<>();

	public RestoredNoiseGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings, RegistryAccess registries){
		super(source, settings);
		this.registries = registries;
	}

	// Swaps vanilla carvers for their restored counterparts where one is registered; features are copied unchanged.
	@Override
	public BiomeGenerationSettings m_223131_(Holder<Biome> biome){
		return carvers.computeIfAbsent(super.m_223131_(biome), original -> {
			var builder = new BiomeGenerationSettings.PlainBuilder();
			var registry = registries.m_175515_(Registries.f_257003_);
			for(var stage : original.getCarvingStages())
				for(var holder : original.m_204187_(stage)){
					// A direct holder with no key keeps its original carver.
					var key = holder.m_203543_().orElse(null);
					var replacement = key != null && key.m_135782_().m_135827_().equals("minecraft")
						? registry.m_203636_(ResourceKey.m_135785_(Registries.f_257003_,
ProgressionWorldgen.restored(key.m_135782_().m_135815_()))).orElse(null)
						: null;
					builder.m_254863_(stage,replacement == null ? holder : replacement);
				}
			// Features go back under the same step index, so decoration order is preserved.
			for(int step=0; step<original.m_47818_().size(); step++)
				for(var feature : original.m_47818_().get(step))
					builder.m_254982_(step,feature);
			return builder.m_255380_();
		});
	}
}
