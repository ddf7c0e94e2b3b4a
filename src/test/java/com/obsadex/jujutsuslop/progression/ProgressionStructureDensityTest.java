/*
 * Checks that ProgressionStructureDensity, while the jslopOverhauledProgression gamerule is on,
 * treats some random-spread placements as managed, tightens their spacing and separation, and
 * filters candidate sites by clearance against overlapping neighbours. The test registers three
 * synthetic structures in the server's structure registry, wraps each in a one-entry structure
 * set, and builds a ChunkGeneratorStructureState over them. Density queries are asked only inside
 * the scope returned by enter. After that scope closes, the same placements report inactive and
 * regain clearance, and a scope entered while the gamerule is off reports them inactive.
 */
package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionStructureDensityTest {
    static final Launcher game = Launcher.boot();
    static final Holder<Biome> PLAINS = Holder.direct(null);
    static final long SEED = 12345L;

    /** A structure whose start spans 400 blocks around its chunk in the given biomes. */
    static Holder<Structure> structure(String id, HolderSet<Biome> biomes) {
        // The single piece's box reaches 200 blocks either way, in x and z, from the two
        // coordinates the chunk reports, and spans heights 60 to 80, so starts in nearby chunks
        // overlap and clearance has something to reject.
        Structure structure = new Structure(biomes) {
            @Override protected List<StructurePiece> pieces(ChunkPos chunk, ChunkGenerator generator, RandomState random, LevelHeightAccessor heights) {
                return List.of(new StructurePiece(new BoundingBox(chunk.m_45604_() - 200, 60, chunk.m_45605_() - 200, chunk.m_45604_() + 200, 80, chunk.m_45605_() + 200)) {});
            }
        };
        // The structure goes into the running server's own registry, and its holder is then looked
        // up under the same key, so the density code meets it as a named registry entry rather
        // than a bare value.
        MappedRegistry<Structure> registry = (MappedRegistry<Structure>) game.server.m_206579_().m_175515_(Registries.f_256944_);
        registry.register(new ResourceLocation(id), structure);
        return registry.m_246971_(ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(id)));
    }

    static Holder<StructureSet> set(Holder<Structure> structure, RandomSpreadStructurePlacement placement) {
        // Each set holds exactly one structure with weight 1, so a set and its structure stand for
        // each other in the clearance checks.
        return Holder.direct(new StructureSet(List.of(new StructureSet.StructureSelectionEntry(structure, 1)), placement));
    }

    // J5: while the overhaul is on, managed random-spread sets are packed closer and a site gives way to a higher-ranked overlapping neighbour.
    @Test
    void densityPacksManagedSetsAndKeepsClearance() {
        // The gamerule must be on before enter is called, because the second scope below shows
        // that enter reads it.
        game.run("/gamerule jslopOverhauledProgression true");
        ServerLevel world = game.server.overworld();
        // The first two numbers match the assertions below: the graveyard's nominal spacing is 34
        // and its separation 8, and the village's spacing is 20.
        var graveyard = new RandomSpreadStructurePlacement(34, 8, 1);
        var tower = new RandomSpreadStructurePlacement(40, 10, 2);
        var village = new RandomSpreadStructurePlacement(20, 16, 3);
        BiomeSource biomes = new BiomeSource(PLAINS);
        ChunkGenerator generator = new ChunkGenerator(biomes) {};
        // All three sets share one seed with the RandomState, so candidate chunks computed below
        // come from the same seed that the state was built with. The tower's holder set gets no
        // biomes where the other two get PLAINS.
        var state = new ChunkGeneratorStructureState(RandomState.m_255302_(null, null, SEED), biomes, SEED, List.of(
                set(structure("jujutsucraft:graveyard_1", HolderSet.m_205809_(PLAINS)), graveyard),
                set(structure("jujutsucraft:temple_tower", HolderSet.m_205809_()), tower),
                set(structure("minecraft:village_plains", HolderSet.m_205809_(PLAINS)), village)));
        try (var scope = ProgressionStructureDensity.enter(world, state, generator, null)) {
            assertTrue(ProgressionStructureDensity.active(graveyard));
            assertFalse(ProgressionStructureDensity.active(village));
            // Managed placements shrink, so spacing 34 becomes 27 and separation 8 becomes 3. The
            // unmanaged village keeps its spacing of 20 unchanged.
            assertEquals(27, ProgressionStructureDensity.spacing(graveyard, 34));
            assertEquals(3, ProgressionStructureDensity.separation(graveyard, 8, 34));
            assertEquals(20, ProgressionStructureDensity.spacing(village, 20));
            int admitted = 0, total = 0;
            // Samples a 6 by 6 grid of regions 34 chunks apart, matching the graveyard's nominal
            // spacing, and asks the placement for the candidate chunk of each. That gives 36
            // candidates, of which clearance must admit some but not all.
            for (int rx = 0; rx < 6; rx++) for (int rz = 0; rz < 6; rz++) {
                ChunkPos pos = graveyard.m_227008_(SEED, rx * 34, rz * 34);
                total++;
                if (ProgressionStructureDensity.hasClearance(graveyard, SEED, pos.f_45578_, pos.f_45579_)) admitted++;
            }
            assertTrue(admitted > 0 && admitted < total, admitted + "/" + total);
            // Inside the scope the tower's site at chunk 0,0 gives way to an overlapping
            // neighbour, while the unmanaged village is always cleared.
            assertFalse(ProgressionStructureDensity.hasClearance(tower, SEED, 0, 0));
            assertTrue(ProgressionStructureDensity.hasClearance(village, SEED, 0, 0));
        }
        // Once the scope closes, the same query that failed at chunk 0,0 now passes, so the
        // scope's state does not outlive it.
        assertFalse(ProgressionStructureDensity.active(graveyard));
        assertTrue(ProgressionStructureDensity.hasClearance(tower, SEED, 0, 0));
        game.run("/gamerule jslopOverhauledProgression false");
        try (var scope = ProgressionStructureDensity.enter(world, state, generator, null)) {
            assertFalse(ProgressionStructureDensity.active(graveyard));
        } finally {
            // The gamerule is put back on in finally even if the assertion inside the scope fails.
            game.run("/gamerule jslopOverhauledProgression true");
        }
    }
}
