// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    /**
     * Only stores its arguments, unlike Minecraft, whose state also works out structure
     * placements.
     */
    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed, List<Holder<StructureSet>> sets) { this.randomState = randomState; this.biomeSource = biomeSource; this.levelSeed = levelSeed; this.possibleStructureSets = sets; }
    public long m_254887_() { return levelSeed; }
    public RandomState m_255046_() { return randomState; }
    public List<Holder<StructureSet>> m_255252_() { return possibleStructureSets; }
    public BiomeSource biomeSource() { return biomeSource; }
}
