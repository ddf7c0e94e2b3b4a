/*
 * Picks, builds and animates the outdoor landmark that marks a mission site. accepts matches a
 * biome's path against substrings per landmark type, and findSite searches a golden-angle spiral
 * around a desired point for level, dry, in-border ground. build then carves and decorates that
 * ground through MissionObjectiveProtection, and only inside a mission instance level. wisps is
 * called separately for each player to draw particle effects around the same position, using game
 * time so the motion stays smooth between calls.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector3f;

public final class MissionLandmarks {
    /**
     * Matching is by substring, so one biome can suit several types: a path containing
     * "snowy_taiga" passes FROST, WOODLAND and CAVERN. Ocean, river and beach paths are rejected
     * first, so a frozen river fails FROST. Any type string not listed uses the meadow, plains,
     * savanna and cherry list.
     */
    public static boolean accepts(Holder<Biome> biome, String type) {
        String id = biome.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        if (id.contains("ocean") || id.contains("river") || id.contains("beach")) return false;
        return switch (type) {
            case "WOODLAND" -> id.contains("forest") || id.contains("taiga") || id.contains("grove");
            case "FROST" -> id.contains("snow") || id.contains("frozen") || id.contains("ice") || id.contains("grove");
            case "CAVERN" -> id.contains("stony") || id.contains("windswept") || id.contains("taiga") || id.contains("forest");
            case "MARSH" -> id.contains("swamp") || id.contains("dark_forest");
            case "ASHLAND" -> id.contains("badlands") || id.contains("stony") || id.contains("desert");
            default -> id.contains("meadow") || id.contains("plains") || id.contains("savanna") || id.contains("cherry");
        };
    }

    /**
     * Returns the surface position for a site, or null after 40 failed attempts, so callers must
     * handle null.
     */
    public static BlockPos findSite(ServerLevel level, BlockPos desired) {
        for (int attempt = 0; attempt < 40; attempt++) {
            // golden-angle spiral, widening every five attempts
            double a = attempt * 2.399963;
            // Radius grows in steps: attempts 0 to 4 use 0 (the desired column itself), 5 to 9 use
            // 5, and attempt 39 uses 35.
            int dist = (attempt / 5) * 5;
            BlockPos c = desired.m_7918_((int) (Math.cos(a) * dist), 0, (int) (Math.sin(a) * dist));
            if (!MissionDryRoutes.loaded(level, c, 6)) continue;
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c);
            // The block under the surface must hold no fluid, present a sturdy top face, and lack
            // the f_13035_ tag.
            if (!level.m_6425_(p.m_7495_()).m_76178_()
                    || !level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)
                    || level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_13035_)) continue;
            boolean safe = true;
            // Nine samples on a 6-block grid must each sit within 3 blocks of the candidate's
            // height and be fluid-free, or the spot is rejected.
            for (int dx : new int[]{-6, 0, 6}) for (int dz : new int[]{-6, 0, 6}) {
                BlockPos s = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_7918_(dx, 0, dz));
                if (Math.abs(s.m_123342_() - p.m_123342_()) > 3 || !level.m_6425_(s.m_7495_()).m_76178_()) safe = false;
            }
            WorldBorder border = MissionInstances.border(level, p);
            // Both diagonal corners 10 blocks out must lie inside the instance border, so the
            // whole build fits.
            if (safe && border.m_61937_(p.m_7918_(10, 0, 10)) && border.m_61937_(p.m_7918_(-10, 0, -10))) return p;
        }
        return null;
    }

    public static void build(ServerLevel level, BlockPos y, String type, int variant, boolean extraction) {
        MissionObjectiveProtection.build(level, () -> buildAuthored(level, y, type, variant, extraction));
    }

    private static void buildAuthored(ServerLevel level, BlockPos y, String type, int variant, boolean extraction) {
        // Only disposable instance levels may be edited, because the build overwrites terrain
        // freely.
        if (!MissionInstances.isInstance(level.m_46472_())) throw new IllegalArgumentException("Landmarks require a disposable instance");
        // Shifting by 4 turns block coordinates into chunk coordinates, so the 3x3 chunks fetched
        // cover at least 16 blocks on every side of the centre.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.m_6325_((y.m_123341_() >> 4) + x, (y.m_123343_() >> 4) + z);
        // Clears a disc of radius 7 (x*x+z*z at most 49), 18 blocks tall, but only non-empty,
        // fluid-free blocks carrying one of the three tags.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) if (x * x + z * z <= 49) for (int dy = 0; dy < 18; dy++) {
            BlockPos q = y.m_7918_(x, dy, z);
            BlockState w = level.m_8055_(q);
            if ((w.m_204336_(BlockTags.f_13106_) || w.m_204336_(BlockTags.f_13035_) || w.m_204336_(BlockTags.f_278411_)) && !w.m_60795_() && w.m_60819_().m_76178_()) level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
        }
        Block stone = type.equals("FROST") ? Blocks.f_50281_ : type.equals("ASHLAND") ? Blocks.f_50735_ : Blocks.f_50222_;
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            int d = x * x + z * z;
            // Columns beyond d=38 are skipped, and past d=12 a hashed pattern leaves gaps: at
            // (3,3), 144 plus variant divisible by 5 means variant 1 skips it.
            if (d > 38 || (d > 12 && Math.floorMod(x * 17 + z * 31 + variant, 5) == 0)) continue;
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, y.m_7918_(x, 0, z)).m_7495_();
            // Columns more than 4 blocks off the pad's floor level are left untouched, so cliffs
            // are not paved.
            if (Math.abs(top.m_123342_() - (y.m_123342_() - 1)) > 4) continue;
            BlockState s = (Math.floorMod(x * 7 + z * 13, 6) == 0 ? Blocks.f_50224_ : stone).m_49966_();
            level.m_7731_(top, s, 3);
        }
        // Lays a 5x5 floor one below y, propped up by support, and clears four blocks above it for
        // standing room.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos q = y.m_7918_(x, -1, z); support(level, q, stone.m_49966_());
            for (int dy = 0; dy < 4; dy++) level.m_7731_(y.m_7918_(x, dy, z), Blocks.f_50016_.m_49966_(), 3);
        }
        // Overwrites the patterned centre block with a marker whose type depends on extraction.
        level.m_7731_(y.m_7495_(), (extraction ? Blocks.f_50386_ : Blocks.f_50723_).m_49966_(), 3);
        // Four corner posts at (±4, ±4) follow the local surface, each with a cap chosen by
        // extraction.
        for (int x : new int[]{-4, 4}) for (int z : new int[]{-4, 4}) {
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, y.m_7918_(x, 0, z));
            support(level, p, stone.m_49966_());
            level.m_7731_(p.m_7494_(), Blocks.f_50225_.m_49966_(), 3);
            level.m_7731_(p.m_6630_(2), (extraction ? Blocks.f_50681_ : Blocks.f_50682_).m_49966_(), 3);
        }
        // Extraction sites get only the pad and posts; everything below is decoration for ordinary
        // sites.
        if (extraction) return;
        for (int i = 0; i < 18; i++) {
            // Radius cycles 7 to 11; for i=1 the angle is about 2.4 rad and d=8, and truncation
            // gives offset (-5, 5).
            double a = i * 2.399963; int d = 7 + (i % 5);
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, y.m_7918_((int) (Math.cos(a) * d), 0, (int) (Math.sin(a) * d)));
            if (Math.abs(p.m_123342_() - y.m_123342_()) > 5 || !level.m_6425_(p.m_7495_()).m_76178_()) continue;
            Block under = type.equals("FROST") ? Blocks.f_50354_ : type.equals("ASHLAND") ? Blocks.f_152496_ : type.equals("MARSH") ? Blocks.f_220864_ : type.equals("WOODLAND") ? Blocks.f_152549_ : Blocks.f_50079_;
            level.m_7731_(p.m_7495_(), under.m_49966_(), 3);
            // Only every third point (6 of the 18) tries a decoration, and only where the block
            // tests empty and the decoration's placement check passes.
            if (i % 3 == 0 && level.m_8055_(p).m_60795_()) {
                BlockState deco = (type.equals("FROST") ? Blocks.f_50125_ : type.equals("ASHLAND") ? Blocks.f_50036_ : type.equals("MARSH") ? Blocks.f_50072_ : Blocks.f_50035_).m_49966_();
                if (deco.m_60710_(level, p)) level.m_7731_(p, deco, 3);
            }
        }
        // variant % 3 picks one of three set pieces; a negative variant gives a negative remainder
        // and falls through to the last branch.
        if (variant % 3 == 0) {
            for (int x : new int[]{-3, 3}) for (int h = 0; h < 5; h++) level.m_7731_(y.m_7918_(x, h, 4), Blocks.f_50004_.m_49966_(), 3);
            // Beam at height 4 spans x -4..4 and the roof at height 5 covers x -3..3 across z
            // 3..5, with the beam ends also capped at height 5.
            for (int x = -4; x <= 4; x++) { level.m_7731_(y.m_7918_(x, 4, 4), Blocks.f_50745_.m_49966_(), 3); level.m_7731_(y.m_7918_(x, 5, 4), Blocks.f_152561_.m_49966_(), 3); if (Math.abs(x) < 4) for (int z = 3; z <= 5; z++) level.m_7731_(y.m_7918_(x, 5, z), Blocks.f_152561_.m_49966_(), 3); }
            for (int x : new int[]{-3, 3}) support(level, y.m_7918_(x, -1, 4), stone.m_49966_());
            // Banners hang on the pillars at z=3 with their direction property set to NORTH.
            for (int x : new int[]{-3, 3}) level.m_7731_(y.m_7918_(x, 3, 3), Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_, Direction.NORTH), 3);
            level.m_7731_(y.m_7918_(0, 4, 4), Blocks.f_50184_.m_49966_(), 3);
            // The lantern below the centre of the beam gets its boolean property set true.
            level.m_7731_(y.m_7918_(0, 3, 4), Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true), 3);
        } else if (variant % 3 == 1) {
            for (int i = 0; i < 8; i++) {
                // Eight points 45 degrees apart at radius 5; for i=1, cos and sin of π/4 times 5
                // truncate to offset (3, 3).
                double a = i * Math.PI / 4; BlockPos base = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, y.m_7918_((int) (Math.cos(a) * 5), 0, (int) (Math.sin(a) * 5)));
                // Column height is 2 + i % 3, so 2 to 4 blocks, and the cap goes just above it.
                for (int h = 0; h < 2 + i % 3; h++) level.m_7731_(base.m_6630_(h), h == 0 ? Blocks.f_50079_.m_49966_() : Blocks.f_50225_.m_49966_(), 3);
                level.m_7731_(base.m_6630_(2 + i % 3), Blocks.f_50411_.m_49966_(), 3);
            }
        } else {
            BlockPos c = y.m_7918_(0, 0, 5); support(level, c.m_7495_(), Blocks.f_152549_.m_49966_());
            // Trunk rises 8 blocks and steps one block in +x for heights 5 to 7.
            for (int h = 0; h < 8; h++) level.m_7731_(c.m_7918_(h > 4 ? 1 : 0, h, 0), Blocks.f_50009_.m_49966_(), 3);
            for (int side : new int[]{-1, 1}) for (int i = 1; i <= 4; i++) {
                // Branches on each side sit at heights 4, 5, 5 and 6 as i/2 truncates.
                level.m_7731_(c.m_7918_(side * i, 4 + i / 2, 0), Blocks.f_50043_.m_49966_(), 3);
                if (!type.equals("ASHLAND") && i >= 3) {
                    // Foliage only grows on the outer branches i=3 and i=4, centred at (±3, 7, ±1)
                    // and (±4, 8, ±2).
                    BlockPos center = c.m_7918_(side * i, 6 + i / 2, side * (i - 2));
                    // The doubled dy term flattens the blob: at dy=±1 it reaches only dx²+dz² ≤ 3,
                    // at dy=0 up to 5.
                    for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy <= 1; dy++) for (int dz = -2; dz <= 2; dz++) if (dx * dx + dz * dz + 2 * dy * dy <= 5) {
                        BlockPos q = center.m_7918_(dx, dy, dz);
                        // Only empty cells are filled, and leaves get their boolean property set
                        // true; every fifth cell by the hash uses the other leaf block.
                        if (level.m_8055_(q).m_60795_()) level.m_7731_(q, (Math.floorMod(dx + dz + i, 5) == 0 ? Blocks.f_152471_ : Blocks.f_271115_).m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
                    }
                }
                // A root block replaces the surface top under each branch at (side*i, 5+i/2).
                BlockPos root = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, y.m_7918_(side * i, 0, 5 + i / 2)).m_7495_();
                level.m_7731_(root, Blocks.f_152549_.m_49966_(), 3);
            }
        }
    }

    /**
     * Places state at start and then fills downward until it hits a block passing the m_60804_
     * test, so at most 9 blocks are set.
     */
    private static void support(ServerLevel level, BlockPos start, BlockState state) {
        level.m_7731_(start, state, 3);
        for (int y = 1; y <= 8; y++) {
            BlockPos p = start.m_6625_(y); if (level.m_8055_(p).m_60804_(level, p)) break; level.m_7731_(p, state, 3);
        }
    }

    public static void wisps(ServerPlayer player, BlockPos y, boolean dormant, boolean extraction) {
        // Players farther than 256 blocks away (compared squared, 65536) get nothing.
        if (player.m_20275_(y.m_123341_(), y.m_123342_(), y.m_123343_()) > 256.0 * 256.0) return;
        ServerLevel level = player.m_284548_();
        double t = level.m_46467_() * 0.05;
        if (dormant || extraction) {
            for (int i = 0; i < 12; i++) {
                // Twelve points 30 degrees apart rotate slowly with time, on a wider ring for
                // extraction.
                double a = i * Math.PI / 6 + t * 0.3, r = extraction ? 2.5 : 1.8;
                ParticleOptions effect = extraction ? ParticleTypes.f_123810_ : ParticleTypes.f_123809_;
                mote(player, y, effect, Math.cos(a) * r, 0.25, Math.sin(a) * r);
            }
            // Extraction adds a five-particle column at heights 3, 7, 11, 15 and 19.
            if (extraction) for (int i = 0; i < 5; i++) mote(player, y, ParticleTypes.f_123810_, 0, 3 + i * 4, 0);
            return;
        }
        var blackVein = new DustParticleOptions(new Vector3f(0.43F, 0.12F, 0.3F), 0.85F);
        var pallid = new DustParticleOptions(new Vector3f(0.68F, 0.58F, 0.7F), 0.65F);
        // beat oscillates between 0 and 1 and drives both the ring's bob and the eye's opening.
        double beat = 0.5 + 0.5 * Math.sin(t * 1.7);
        for (int i = 0; i < 36; i++) {
            // Radius swings 3.3 ± 0.7 with six lobes; every sixth particle uses the particle type,
            // other multiples of three the pallid dust.
            double a = i * Math.PI / 18.0 - t * 0.12, r = 3.3 + 0.7 * Math.cos(a * 6 + t * 0.18);
            var particle = i % 6 == 0 ? ParticleTypes.f_123810_ : (i % 3 == 0 ? pallid : blackVein);
            mote(player, y, particle, Math.cos(a) * r, 0.18 + 0.12 * beat, Math.sin(a) * r);
        }
        for (int vein = 0; vein < 4; vein++) for (int i = 0; i < 7; i++) {
            // p is each mote's phase in [0, 1) along a vein, rising to 0.3 + 4.2p while the radius
            // shrinks from 3.85 to 0.15.
            double p = ((i / 7.0 + t * 0.12) % 1.0), a = vein * Math.PI / 2 + p * 4.2 - t * 0.2, r = 3.7 * (1 - p) + 0.15;
            mote(player, y, i % 3 == 0 ? pallid : blackVein, Math.cos(a) * r, 0.3 + p * 4.2, Math.sin(a) * r);
        }
        double f = Math.atan2(player.m_20189_() - y.m_123343_(), player.m_20185_() - y.m_123341_());
        // (fx, fz) is perpendicular to the horizontal direction from site to player, so the eye's
        // 1.6-wide ellipse always faces that player, opening 0.3 to 0.7 tall at height 4.4.
        double fx = -Math.sin(f), fz = Math.cos(f), eye = 0.3 + 0.4 * beat;
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12.0, u = Math.cos(a) * 1.6, v = Math.sin(a) * eye;
            var particle = i % 2 == 0 ? ParticleTypes.f_123810_ : pallid;
            mote(player, y, particle, fx * u, 4.4 + v, fz * u);
        }
        for (int i = 0; i < 5; i++) mote(player, y, blackVein, 0.0, 4.1 + i * 0.15, 0.0);
        // Seven motes swirl at radius 0.35 in a column from height 6 to 18.
        for (int i = 0; i < 7; i++) { double a = t * 0.2 + i * 0.7; mote(player, y, ParticleTypes.f_123746_, Math.cos(a) * 0.35, 6 + i * 2, Math.sin(a) * 0.35); }
    }

    private static void mote(ServerPlayer player, BlockPos y, ParticleOptions particle, double x, double height, double z) {
        // Sends one particle with zero spread and speed to the given player, with x and z centred
        // on the block and height measured from its base.
        player.m_284548_().m_8624_(player, particle, true, y.m_123341_() + 0.5 + x, y.m_123342_() + height, y.m_123343_() + 0.5 + z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private MissionLandmarks() {}
}
