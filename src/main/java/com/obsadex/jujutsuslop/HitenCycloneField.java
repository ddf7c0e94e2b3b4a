package com.obsadex.jujutsuslop;

import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pure visual for Hiten's Cyclone Field.
 *
 * All layers are spawned at once from the cast point:
 *   Ground shockwave rings + terrain sweep
 *   Ground storm overlay filling the full radius
 *   Tornado funnel: interior fill, ribbons, helical bands, arc streaks and apex cloud
 */
@OnlyIn(Dist.CLIENT)
public final class HitenCycloneField {

    // ── Field geometry constants ──────────────────────────────────────────────
    public static final double OUTER_RADIUS        = 100.0;
    /**
     * The funnel widens linearly from this radius at the ground to FUNNEL_APEX_RADIUS at
     * FUNNEL_HEIGHT; every layer recomputes the wall radius with lerp over the same pair, so
     * changing either moves all layers together.
     */
    public static final double FUNNEL_BASE_RADIUS  =  16.0;  // column at the ground
    public static final double FUNNEL_APEX_RADIUS  =  32.0;  // widens to this at the top
    public static final double FUNNEL_HEIGHT       =  52.0;  // apex height above cast point

    // ── Spacing and arc tuning ────────────────────────────────────────────────
    private static final double GROUND_GAP   = 0.4;
    /**
     * Declared but not read by any of the spawn methods.
     */
    private static final double HEIGHT_STEP  = 0.65;
    /**
     * Sets the particle count per band: ceil(52 / 0.12) = 434 steps, so 435 points per band and
     * about 10,440 across 24 bands.
     */
    private static final double BAND_STEP    = 0.12;  // step along a single helical band (tight so bands are continuous)
    /**
     * Each final arc segment gets ceil(len / 0.08) + 1 particles, so a 4-block segment draws 51
     * squares.
     */
    private static final double STREAK_GAP   = 0.08;  // gap between particles along arc streak segments
    /**
     * Each arc is split into 2^4 = 16 straight segments; each extra level doubles the segment
     * count.
     */
    private static final int    ARC_DEPTH    = 4;     // lightning midpoint displacement subdivisions
    /**
     * Displacement is len * 0.38 at the top level and shrinks linearly with depth, so later
     * subdivisions stray less than earlier ones.
     */
    private static final double DISP_FACTOR  = 0.38;  // how much arcs stray from straight lines

    private HitenCycloneField() {}

    // ── Entry point ───────────────────────────────────────────────────────────

    public static void spawnEffect(Level level, double cx, double cy, double cz) {
        // A fresh unseeded Random per cast, so every cast scatters differently.
        Random rng = new Random();
        // All particles start slightly above cy so they sit above the block face
        double groundY = cy + 0.08;

        // Layers are spawned in one call with no delay between them; the order only affects which
        // particles enter the particle engine first.
        spawnGroundShockwave(level, rng, cx, groundY, cz);
        spawnGroundStorm(level, rng, cx, groundY, cz);
        spawnFunnelInterior(level, rng, cx, groundY, cz);
        spawnFunnelRibbons(level, rng, cx, groundY, cz);
        spawnHelicalBands(level, rng, cx, groundY, cz);
        spawnFunnelStreaks(level, rng, cx, groundY, cz);
        spawnApexCloud(level, rng, cx, groundY, cz);
    }

    // ── Phase 1: Expanding shockwave ring + terrain rain ─────────────────────

    private static void spawnGroundShockwave(Level level, Random rng, double cx, double cy, double cz) {
        // Several concentric rings moving outward
        double[] shockRadii = { 4, 9, 15, 21, 28, 36, 45, 55 };
        for (int ri = 0; ri < shockRadii.length; ri++) {
            double r        = shockRadii[ri];
            // Runs from 1.0 for the innermost ring down to 1/8 = 0.125 for the outermost, never
            // reaching zero.
            float  intensity = 1.0f - (float) ri / shockRadii.length; // inner rings have higher intensity
            // One particle per 0.6 blocks of circumference; the 55-block ring gets ceil(2π·55 /
            // 0.6) = 576 points.
            int    steps    = Math.max(1, (int) Math.ceil(2.0 * Math.PI * r / 0.6));
            for (int i = 0; i < steps; i++) {
                double a   = 2.0 * Math.PI * i / steps;
                double px  = cx + r * Math.cos(a);
                double pz  = cz + r * Math.sin(a);
                double py  = cy + rng.nextDouble() * 0.8;  // rise off ground with wide spread

                // Outward velocity — outer rings move faster
                double spd = 0.28 + (1.0 - intensity) * 0.65;
                double vx  = Math.cos(a) * spd + (rng.nextDouble() - 0.5) * 0.05;
                double vz  = Math.sin(a) * spd + (rng.nextDouble() - 0.5) * 0.05;
                double vy  = 0.10 + rng.nextDouble() * 0.25;

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }

        // Continuous terrain sweep — cloud particles blown outward as the wind spreads
        for (int i = 0; i < 800; i++) {
            // Random radius (denser toward the centre)
            double r  = rng.nextDouble() * 50.0;
            double a  = rng.nextDouble() * 2.0 * Math.PI;
            double px = cx + r * Math.cos(a);
            double pz = cz + r * Math.sin(a);
            double py = cy + rng.nextDouble() * 1.4;  // start near the ground, scattered upward

            // Outward speed scales with distance: about 0.58 at the 50-block edge, near 0 at the
            // centre, plus up to 0.12 jitter.
            double spd = (r / 50.0) * 0.58 + rng.nextDouble() * 0.12;
            double vx  = Math.cos(a) * spd;
            double vz  = Math.sin(a) * spd;
            double vy  = 0.07 + rng.nextDouble() * 0.20;  // upward component lifts particles off the ground

            level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
        }

        // Flying debris — SOLID_SQUARE particles shoot outward as if blasted into the air
        for (int i = 0; i < 22; i++) {
            double a  = rng.nextDouble() * 2.0 * Math.PI;
            // Elevation spans 0 to π, so cos(el) is negative for half the draws; the +0.05 offset
            // only partly lifts those, and some debris moves downward.
            double el = rng.nextDouble() * Math.PI;
            double spd = 0.22 + rng.nextDouble() * 0.40;
            double vx  = Math.cos(a) * Math.sin(el) * spd;
            double vy  = Math.cos(el) * Math.abs(spd) + 0.05;
            double vz  = Math.sin(a) * Math.sin(el) * spd;
            level.m_7106_(ModParticles.SOLID_SQUARE.get(), cx, cy + 1.0, cz, vx, vy, vz);
        }
    }

    // ── Phase 2: Ground storm overlay — fills the full domain radius ──────────
    // Covers from 5 blocks out to OUTER_RADIUS. Particles spread radially outward
    // as they rise slightly off the ground, forming a low-level storm canopy.
    // CLOUD particles are purely visual — no terrain is destroyed.

    private static void spawnGroundStorm(Level level, Random rng, double cx, double cy, double cz) {
        int    ringCount = 40;
        double rMin      =  5.0;
        double rMax      = OUTER_RADIUS;

        for (int ri = 0; ri < ringCount; ri++) {
            // With 40 rings from 5 to 100 the spacing is 95 / 39 ≈ 2.44 blocks; ringCount must
            // stay above 1 or this divides by zero.
            double r    = rMin + (rMax - rMin) * ri / (ringCount - 1);
            float  frac = (float) ((r - rMin) / (rMax - rMin));
            // One particle per 0.7 blocks; the 100-block ring alone is about 898 points, and all
            // 40 rings total roughly 18,000.
            int    steps = Math.max(1, (int) Math.ceil(2.0 * Math.PI * r / 0.7));

            for (int i = 0; i < steps; i++) {
                double a   = 2.0 * Math.PI * i / steps;
                double px  = cx + r * Math.cos(a);
                double pz  = cz + r * Math.sin(a);
                double py  = cy + rng.nextDouble() * 0.55;  // barely above ground

                // Radial velocity: stronger further out
                double radSpd = (0.015 + rng.nextDouble() * 0.055) * (0.2 + frac * 0.8);
                // Tangential velocity: weaker further out → vortex
                double tangSpd = (0.025 + rng.nextDouble() * 0.065) * (1.4 - frac);
                // Rotates (radial, tangential) into world x/z; the tangential part is
                // counter-clockwise seen from above.
                double vx = Math.cos(a) * radSpd - Math.sin(a) * tangSpd;
                double vz = Math.sin(a) * radSpd + Math.cos(a) * tangSpd;
                double vy = 0.012 + rng.nextDouble() * 0.04;        // light rise

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }
    }

    // ── Phase 3a: Semi-transparent whiteout interior ──────────────────────────

    private static void spawnFunnelInterior(Level level, Random rng, double cx, double groundY, double cz) {
        // Fill dense CLOUD particles throughout the funnel cross-section at each height level
        double interiorStep = 1.5;
        // ceil(52 / 1.5) = 35, and the loop runs 0..35 inclusive, so the top level sits at 52.5,
        // just above FUNNEL_HEIGHT; lerp clamps t so the radius stays at the apex value there.
        int    heightSteps  = (int) Math.ceil(FUNNEL_HEIGHT / interiorStep);
        int    fillPerStep  = 30;  // random scatter points per height level

        for (int hi = 0; hi <= heightSteps; hi++) {
            double h    = hi * interiorStep;
            double t    = h / FUNNEL_HEIGHT;
            double rMax = lerp(FUNNEL_BASE_RADIUS, FUNNEL_APEX_RADIUS, t);
            double y    = groundY + h;

            for (int j = 0; j < fillPerStep; j++) {
                // sqrt distribution → uniform area coverage within the disc
                double r  = Math.sqrt(rng.nextDouble()) * rMax;
                double a  = rng.nextDouble() * 2.0 * Math.PI;
                double px = cx + r * Math.cos(a);
                double pz = cz + r * Math.sin(a);
                double py = y + (rng.nextDouble() - 0.5) * interiorStep;

                // Gentle tangential drift + slow upward rise — semi-transparent quality from being CLOUD
                double wallFrac = r / rMax;
                // Particles near the axis barely spin; those at the wall move up to 0.14 at the
                // top.
                double tangSpd  = (0.04 + t * 0.10) * wallFrac;
                double vx = -Math.sin(a) * tangSpd + (rng.nextDouble() - 0.5) * 0.02;
                double vz =  Math.cos(a) * tangSpd + (rng.nextDouble() - 0.5) * 0.02;
                double vy = 0.03 + t * 0.08 + rng.nextDouble() * 0.04;

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }
    }

    // ── Phase 3b: Flowing ribbons — tight helical bands that morph with the funnel ──
    //
    // Several tight "ribbon" clusters that flow vertically and helically as one.
    // Each ribbon is a narrow bundle of CLOUD particles that follow the spiral
    // tightly — wide woven sheets of wind rather than scattered tufts.

    private static void spawnFunnelRibbons(Level level, Random rng, double cx, double groundY, double cz) {
        // 360 / 32 = 11.25° between ribbons at the same height.
        int    ribbonCount  = 32;    // tight ribbon bundles (~11° gap between ribbons)
        double turns        =  5.0;
        double clusterSpread =  0.6;  // wide fan — ribbons morph with and overlap the baseline
        double ribbonHStep  =  1.0;   // height step between ribbon layers
        int    heightSteps  = (int) Math.ceil(FUNNEL_HEIGHT / ribbonHStep);

        for (int hi = 0; hi <= heightSteps; hi++) {
            double h = hi * ribbonHStep;
            double t = h / FUNNEL_HEIGHT;
            double y = groundY + h;

            for (int b = 0; b < ribbonCount; b++) {
                double startAngle = 2.0 * Math.PI * b / ribbonCount;
                double r          = lerp(FUNNEL_BASE_RADIUS, FUNNEL_APEX_RADIUS, t);
                // Five full turns over the funnel height, i.e. one turn per 10.4 blocks.
                double angle      = startAngle + t * 2.0 * Math.PI * turns;

                // Tangential speed — much faster than the helical bands so ribbons read
                // as distinct flowing sheets
                double tangSpd = 0.42 + t * 0.28;
                double upSpd   = 0.08 + t * 0.18;

                // Small lateral scatter — enough to give volume, not enough to blur the ribbon shape
                double radOff  = (rng.nextDouble() - 0.5) * clusterSpread;
                double tangOff = (rng.nextDouble() - 0.5) * clusterSpread * 0.4;

                // radOff pushes along the radius and tangOff along the tangent, so the scatter
                // stays aligned with the spiral at any angle.
                double px = cx + r * Math.cos(angle) + Math.cos(angle) * radOff - Math.sin(angle) * tangOff;
                double pz = cz + r * Math.sin(angle) + Math.sin(angle) * radOff + Math.cos(angle) * tangOff;
                double py = y + (rng.nextDouble() - 0.5) * ribbonHStep * 0.6;

                double vx = -Math.sin(angle) * tangSpd + (rng.nextDouble() - 0.5) * 0.02;
                double vz =  Math.cos(angle) * tangSpd + (rng.nextDouble() - 0.5) * 0.02;
                double vy = upSpd + rng.nextDouble() * 0.01;

                // CLOUD — soft particles blend with the ground storm and funnel layers
                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }
    }

    // ── Phase 3c: Helical bands — dense SOLID_SQUARE spirals ─────────────────

    private static void spawnHelicalBands(Level level, Random rng, double cx, double groundY, double cz) {
        // 360 / 24 = 15° between bands.
        int    bandCount  = 24;    // 15° gap between bands
        double turns      =  4.5;
        int    steps      = (int) Math.ceil(FUNNEL_HEIGHT / BAND_STEP);

        for (int b = 0; b < bandCount; b++) {
            double startAngle = 2.0 * Math.PI * b / bandCount;

            for (int si = 0; si <= steps; si++) {
                double h  = si * BAND_STEP;
                double t  = h / FUNNEL_HEIGHT;
                double r  = lerp(FUNNEL_BASE_RADIUS, FUNNEL_APEX_RADIUS, t);
                // 4.5 turns over the full height; with one particle every 0.12 blocks the band
                // reads as a continuous line.
                double angle = startAngle + t * 2.0 * Math.PI * turns;

                double px = cx + r * Math.cos(angle);
                double pz = cz + r * Math.sin(angle);
                double py = groundY + h;

                // Upward velocity spirals — gives the column a rising twisting look
                double vx = -Math.sin(angle) * 0.03;
                double vz =  Math.cos(angle) * 0.03;
                double vy = 0.01 + rng.nextDouble() * 0.02;

                // SOLID_SQUARE — small hard fragments, not cloud puffs
                level.m_7106_(ModParticles.SOLID_SQUARE.get(), px, py, pz, vx, vy, vz);
            }
        }
    }

    // ── Phase 3d: Lightning arc streaks ──────────────────────────────────────
    //
    // Each arc starts at the ground, spins around the column as it rises,
    // and ends at the funnel wall at height.

    private static void spawnFunnelStreaks(Level level, Random rng, double cx, double groundY, double cz) {
        int streakCount = 90;
        for (int i = 0; i < streakCount; i++) {
            double startAngle = 2.0 * Math.PI * i / streakCount;

            // Each streak reaches a different height — some are short, some reach the apex
            double arcFrac = 0.35 + rng.nextDouble() * 0.65;   // 35 % (short) → 100 % (full)
            double arcH    = FUNNEL_HEIGHT * arcFrac;
            double t2      = arcFrac;   // funnel-shape progress at this streak's endpoint

            // Start: ground level, at the funnel base radius
            double r1     = lerp(FUNNEL_BASE_RADIUS, FUNNEL_APEX_RADIUS, 0.0)
                    + (rng.nextDouble() - 0.5) * 2.0;
            double x1     = cx + Math.max(0.5, r1) * Math.cos(startAngle);
            double z1     = cz + Math.max(0.5, r1) * Math.sin(startAngle);
            double y1     = groundY + rng.nextDouble() * 1.5;   // just above the block face

            // End: on the funnel wall at the streak's height; arcFrac sets how far
            // around the funnel the streak travels
            double endAngle    = startAngle + 4.5 * Math.PI * t2
                    + (rng.nextDouble() - 0.5) * 0.8;
            double rEndTarget  = lerp(FUNNEL_BASE_RADIUS, FUNNEL_APEX_RADIUS, t2);
            double r2          = rEndTarget + (rng.nextDouble() - 0.5) * 2.5;
            double x2          = cx + Math.max(0.5, r2) * Math.cos(endAngle);
            double z2          = cz + Math.max(0.5, r2) * Math.sin(endAngle);
            double y2          = groundY + arcH;

            // Each streak draws 16 segments; at about 0.08 spacing a single full-height arc emits
            // well over a thousand squares.
            spawnArcSegment(level, rng, x1, y1, z1, x2, y2, z2, ARC_DEPTH);
        }
    }

    // ── Phase 3e: Apex cloud ──────────────────────────────────────────────────

    private static void spawnApexCloud(Level level, Random rng, double cx, double groundY, double cz) {
        double apexY = groundY + FUNNEL_HEIGHT;
        for (int i = 0; i < 250; i++) {
            double a  = rng.nextDouble() * 2.0 * Math.PI;
            // Radius reaches 48, 1.5× the apex radius, with uniform sampling so the cloud is
            // denser near the centre.
            double r  = rng.nextDouble() * FUNNEL_APEX_RADIUS * 1.5;  // slight overspill
            double px = cx + r * Math.cos(a);
            double pz = cz + r * Math.sin(a);
            double py = apexY + (rng.nextDouble() - 0.5) * 8.0;

            double vx = (rng.nextDouble() - 0.5) * 0.2;
            double vy = 0.03 + rng.nextDouble() * 0.16;
            double vz = (rng.nextDouble() - 0.5) * 0.2;
            level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
        }
    }

    // ── Lightning arc helper ──────────────────────────────────────────────────

    /**
     * Draws a jagged arc from (x1,y1,z1) to (x2,y2,z2) by recursively
     * displacing the midpoint in a random direction.
     */
    private static void spawnArcSegment(Level level, Random rng,
                                        double x1, double y1, double z1,
                                        double x2, double y2, double z2,
                                        int depth) {
        // Recursion ends at depth 0 with a straight fill; a depth of d produces 2^d segments.
        if (depth <= 0) {
            drawStreakSeg(level, x1, y1, z1, x2, y2, z2);
            return;
        }

        // Midpoint + random displacement (bolt-within-bolt)
        double mx = (x1 + x2) * 0.5;
        double my = (y1 + y2) * 0.5;
        double mz = (z1 + z2) * 0.5;

        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For a 40-block chord at full depth, disp = 40·0.38 = 15.2, and the actual offset is 0.55
        // of that, about 8.4 blocks.
        double disp = len * DISP_FACTOR * ((double) depth / ARC_DEPTH);

        // Scatter horizontally in a random direction + vertically so the arc bulges
        // and varies in height, giving the jagged bolt look rather than a flat strip
        double pa = rng.nextDouble() * 2.0 * Math.PI;
        mx += Math.cos(pa) * disp * 0.55;
        mz += Math.sin(pa) * disp * 0.55;
        my += (rng.nextDouble() - 0.5) * disp * 0.55;

        // Both halves reuse the same rng, so the shape depends on call order; the two halves
        // always meet at the displaced midpoint.
        spawnArcSegment(level, rng, x1, y1, z1, mx, my, mz, depth - 1);
        spawnArcSegment(level, rng, mx, my, mz, x2, y2, z2, depth - 1);
    }

    /** Fills a straight segment from A to B with SOLID_SQUARE particles. */
    private static void drawStreakSeg(Level level, double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips near-zero segments so they emit nothing.
        if (len < 0.01) return;

        int steps = Math.max(1, (int) Math.ceil(len / STREAK_GAP));
        // Inclusive loop draws both endpoints, so adjacent segments duplicate the shared point.
        for (int i = 0; i <= steps; i++) {
            double t  = (double) i / steps;
            double px = x1 + dx * t;
            double py = y1 + dy * t;
            double pz = z1 + dz * t;
            level.m_7106_(ModParticles.SOLID_SQUARE.get(), px, py, pz, 0, 0, 0);
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    static float lerp(double a, double b, double t) {
        // t is clamped to [0,1], so heights past the apex keep the apex radius instead of
        // extrapolating.
        t = Math.max(0.0, Math.min(1.0, t));
        return (float) (a + (b - a) * t);
    }
}
