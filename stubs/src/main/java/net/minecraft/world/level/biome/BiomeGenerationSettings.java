// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.biome;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Keeps carvers by carving step and placed features by step index; the builder pads feature steps
 * with empty lists up to each index it is given.
 */
public class BiomeGenerationSettings {
    private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;
    BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers, List<HolderSet<PlacedFeature>> features) { this.carvers = carvers; this.features = features; }
    public Iterable<Holder<ConfiguredWorldCarver<?>>> m_204187_(GenerationStep.Carving step) { return carvers.getOrDefault(step, List.of()); }
    public Set<GenerationStep.Carving> getCarvingStages() { return carvers.keySet(); }
    public List<HolderSet<PlacedFeature>> m_47818_() { return features; }
    public static class PlainBuilder {
        private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers = new EnumMap<>(GenerationStep.Carving.class);
        private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();
        public PlainBuilder m_254863_(GenerationStep.Carving step, Holder<ConfiguredWorldCarver<?>> carver) { carvers.computeIfAbsent(step, k -> new ArrayList<>()).add(carver); return this; }
        public PlainBuilder m_254982_(int step, Holder<PlacedFeature> feature) { while (features.size() <= step) features.add(new ArrayList<>()); features.get(step).add(feature); return this; }
        @SuppressWarnings("unchecked")
        public BiomeGenerationSettings m_255380_() {
            List<HolderSet<PlacedFeature>> sets = new ArrayList<>();
            for (List<Holder<PlacedFeature>> l : features) sets.add(HolderSet.m_205809_(l.toArray(new Holder[0])));
            return new BiomeGenerationSettings(carvers, sets);
        }
    }
}
