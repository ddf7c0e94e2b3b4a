/*
 * Finds a dry landing point in terrain that has not been generated yet, with mission sites around
 * it that can be reached over dry ground. prepare builds the survey on the calling side and
 * returns a supplier, and run does the search only when that supplier is called. Column heights
 * are read from the chunk generator's noise columns and memoised in cache, which both search
 * passes share. The 30-second deadline is fixed when the survey is built, so any delay before the
 * supplier runs uses up part of the budget.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Searches generated terrain for a dry landing point with reachable mission sites around it. */
final class MissionSurvey {
    /** Surface marker for columns without usable dry ground. */
    private static final int WET = Integer.MIN_VALUE;
    /**
     * Thirty seconds in nanoseconds. It is checked once per cell, so a single cell's work can run
     * past it.
     */
    private static final long DEADLINE_NANOS = 30_000_000_000L;

    /**
     * plan returns either exactly the requested number of sites or an empty list, so a Result
     * always holds the full count.
     */
    record Result(BlockPos landing, List<BlockPos> sites) {}

    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    /**
     * Keyed by the long built from x and z with y fixed at 0, so each column is sampled at most
     * once per survey.
     */
    private final HashMap<Long, Integer> cache = new HashMap<>();
    private final long deadline = System.nanoTime() + DEADLINE_NANOS;

    private MissionSurvey(ServerLevel level) {
        this.generator = level.m_7726_().m_8481_();
        this.random = level.m_7726_().m_214994_();
        this.height = LevelHeightAccessor.m_186487_(level.m_141937_(), level.m_141928_());
    }

    static Supplier<Result> prepare(ServerLevel level, BlockPos center, long seed, String theme,
                                    int radius, int sites) {
        var survey = new MissionSurvey(level);
        return () -> survey.run(center, seed, theme, radius, sites);
    }

    private Result run(BlockPos center, long seed, String theme, int radius, int sites) {
        Result found = search(center, seed, theme, radius, sites);
        // The second pass repeats the same seeded order but drops the theme filter; with a null
        // theme a failed search returns null directly.
        return found == null && theme != null ? search(center, seed, null, radius, sites) : found;
    }

    private Result search(BlockPos center, long seed, String theme, int radius, int sites) {
        // 12x12 grid of 1024-block cells around the center, visited in seeded order.
        var cells = new ArrayList<Integer>();
        // Cell c maps to column c % 12 and row c / 12, each offset by -6..5 and then moved 512
        // blocks to the cell middle: cell 0 lands at center -5632,-5632, and cell 78 lands at
        // center +512,+512.
        for (int i = 0; i < 144; i++) cells.add(i);
        // Seeding the shuffle makes the same seed always visit cells in the same order.
        Collections.shuffle(cells, new Random(seed));
        for (int cell : cells) {
            if (System.nanoTime() > deadline) return null;
            int x = center.m_123341_() + (cell % 12 - 6) * 1024 + 512;
            int z = center.m_123343_() + (cell / 12 - 6) * 1024 + 512;
            var biome = generator.m_62218_().m_203407_(x >> 2, 20, z >> 2, random.m_224579_());
            // A biome without a key yields an empty path, which passes the name filter below.
            String path = biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
            if (path.contains("ocean") || path.contains("river") || path.contains("beach"))
                continue;
            if (theme != null && !MissionLandmarks.accepts(biome, theme)) continue;
            int y = surface(x, z);
            // area with radius 24 and step 4 samples 13x13 columns around the cell middle.
            if (y == WET || !area(x, z, 24, 4)) continue;
            var selected = plan(new BlockPos(x, y, z), radius, sites, seed);
            if (!selected.isEmpty())
                return new Result(new BlockPos(x, y, z), selected);
        }
        return null;
    }

    /**
     * Walks the column down from the top, skipping states for which the first check holds. The
     * first other state gives y + 1 only if its second check passes and it lies more than two
     * blocks above the bottom and more than five below the top; otherwise, or when nothing is
     * found, the result is WET.
     */
    private int surface(int x, int z) {
        return cache.computeIfAbsent(BlockPos.m_121882_(x, 0, z), unused -> {
            NoiseColumn column = generator.m_214184_(x, z, height, random);
            for (int y = height.m_151558_() - 1; y > height.m_141937_(); y--) {
                var state = column.m_183556_(y);
                if (state.m_60795_()) continue;
                return state.m_60819_().m_76178_() && y > height.m_141937_() + 2
                        && y < height.m_151558_() - 5 ? y + 1 : WET;
            }
            return WET;
        });
    }

    /**
     * Samples a square grid, not a disc, with (2 * radius / step + 1) squared points, and fails at
     * the first WET column.
     */
    private boolean area(int cx, int cz, int radius, int step) {
        for (int x = -radius; x <= radius; x += step)
            for (int z = -radius; z <= radius; z += step)
                if (surface(cx + x, cz + z) == WET) return false;
        return true;
    }

    /**
     * Samples the straight line every clearance blocks, so the exact endpoint may be skipped: from
     * 0,0 to 30,40 the length is 50, and with clearance 16 the samples fall at 0, 16, 32 and 48.
     * The route fails on a WET column or on a height change above 2 * clearance between
     * neighbouring samples.
     */
    private boolean route(BlockPos from, BlockPos to, int clearance, boolean sides) {
        double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        double length = Math.hypot(dx, dz);
        if (length < 1) return true;
        int last = surface(from.m_123341_(), from.m_123343_());
        for (double s = 0; s <= length; s += clearance) {
            int x = (int) Math.floor(from.m_123341_() + dx * s / length);
            int z = (int) Math.floor(from.m_123343_() + dz * s / length);
            int y = surface(x, z);
            if (y == WET || Math.abs(y - last) > clearance * 2) return false;
            last = y;
            // (-dz, dx) / length is the unit perpendicular, so the check probes 5 blocks to each
            // side of every sample.
            if (sides) for (int side : new int[] { -5, 5 }) if (surface(x + (int) Math.round(-dz / length * side), z + (int) Math.round(dx / length * side)) == WET) return false;
        }
        return true;
    }

    private List<BlockPos> plan(BlockPos home, int radius, int sites, long seed) {
        var out = new ArrayList<BlockPos>();
        // The start angle comes only from the seed, so every cell tried in one survey uses the
        // same angle pattern.
        double offset = new Random(seed).nextDouble() * Math.PI * 2;
        // Candidates are spread around the home point by the golden angle.
        for (int i = 0; i < 16 && out.size() < sites; i++) {
            // Steps of 2.399963 radians spread up to 16 candidates evenly on a circle of the given
            // radius.
            double angle = offset + i * 2.399963;
            var p = home.m_7918_((int) Math.round(Math.cos(angle) * radius), 0, (int) Math.round(Math.sin(angle) * radius));
            // Rejects candidates whose squared distance to an accepted site is under 4900. The
            // coarse route runs before the finer, costlier checks.
            if (out.stream().anyMatch(other -> other.m_123331_(p) < 70 * 70) || !route(home, p, 16, false)) continue;
            if (!route(home, p, 4, true) || !area(p.m_123341_(), p.m_123343_(), 36, 6)) continue;
            // The stored site takes its surface height, not home's y.
            out.add(new BlockPos(p.m_123341_(), surface(p.m_123341_(), p.m_123343_()), p.m_123343_()));
        }
        return out.size() == sites ? out : List.of();
    }
}
