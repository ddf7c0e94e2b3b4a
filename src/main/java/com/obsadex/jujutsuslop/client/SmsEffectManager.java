package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side storm effect: a particle ring of radius 15 around the cast point,
 * layered with sweeping arcs, sparks, fractal web strikes and periodic surges.
 *
 * The first effect of a cast plays a formation sequence (a lightning drop that
 * grows into the closed ring); each effect then runs until age 240, fading out
 * over its last 40 ticks.
 *
 * Arc recursion: depth 4 on main arcs, depth 3 for short-range arcs.
 * Branch probability 0.55 on recursive arcs, 0.65 on web strikes.
 */
@OnlyIn(Dist.CLIENT)
public final class SmsEffectManager {

    private SmsEffectManager() {}

    static void addLine(Level level, double x, double y, double z,
            double vx, double vy, double vz, Random rng) {
        level.m_7106_(ModParticles.SOLID_SQUARE.get(), x, y, z, vx, vy, vz);
    }
    static void addBold(Level level, double x, double y, double z,
            double vx, double vy, double vz, Random rng) {
        level.m_7106_(ModParticles.SOLID_SQUARE.get(), x, y, z, vx, vy, vz);
    }
    static void addGlow(Level level, double x, double y, double z,
            double vx, double vy, double vz) {
        level.m_7106_(ModParticles.SOLID_SQUARE.get(), x, y, z, vx, vy, vz);
    }

    /** Lay particles along a straight segment; bold uses addBold instead of addLine. */
    static void drawSeg(Level level,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double gap, boolean bold, Random rng) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Segments shorter than 0.01 are skipped, which also avoids dividing by a zero length.
        if (len < 0.01) return;
        // Both endpoints are included, so a segment gets steps + 1 particles. With a 1-block
        // segment and 0.14 gap, that is 8 steps and 9 particles.
        int steps = Math.max(1, (int)Math.ceil(len / gap));
        for (int i = 0; i <= steps; i++) {
            double t = (double)i / steps;
            double px = x1 + dx*t, py = y1 + dy*t, pz = z1 + dz*t;
            if (bold) {
                addBold(level, px, py, pz, 0, 0, 0, rng);
            } else {
                addLine(level, px, py, pz, 0, 0, 0, rng);
            }
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    private static final List<SmsActiveEffect> ACTIVE = new ArrayList<>();
    private static Level lastLevel = null;

    public static void startEffect(double x, double y, double z) {
        Random seed = new Random();
        // First effect: starts at age 0 and plays the formation sequence
        ACTIVE.add(new SmsActiveEffect(x, y, z, 0));
        // Second effect: starts 20–49 ticks in, skipping the formation
        ACTIVE.add(new SmsActiveEffect(x, y, z, 20 + seed.nextInt(30)));
    }

    public static void clientTick(Level level) {
        if (level == null) return;
        // Dropping every effect when the level object changes stops effects from a previous world
        // or dimension from ticking in the new one.
        if (level != lastLevel) { ACTIVE.clear(); lastLevel = level; }
        Iterator<SmsActiveEffect> it = ACTIVE.iterator();
        while (it.hasNext()) if (!it.next().tick(level)) it.remove();
    }

    // ── Web strike ────────────────────────────────────────────────────────────

    /**
     * A live web strike — recursively subdivided arcs (branches sprout from
     * midpoints) that form, hold, optionally flicker, and disperse over 8 or 15 ticks.
     *
     * <p>Callers pass world-space endpoints and an arc depth; the fractal does the rest.
     */
    private static final class WebStrike {
        private static final int BUILD     = 2;
        private static final int HOLD      = 2;
        private static final int FLICKER   = 7;
        private static final int DISPERSE  = 4;

        final List<double[]> segments = new ArrayList<>(); // always {x1,y1,z1,x2,y2,z2}
        final List<double[]> nodes    = new ArrayList<>(); // {x,y,z} displaced midpoints — glow-bloom anchors
        final Random         rng      = new Random();
        private final int    flickerExtra;
        int age = 0;

        private static final double WEB_DISP   = 0.68;
        private static final double WEB_BRANCH = 0.65;

        WebStrike() {
            // Decided once per strike, so about 35% of strikes flicker and their lifetime is 15
            // ticks instead of 8.
            flickerExtra = rng.nextFloat() < 0.35f ? FLICKER : 0;
        }

        // ── factories ─────────────────────────────────────────────────────────

        /** Raw fractal arc between arbitrary world-space endpoints. */
        static WebStrike fromPoints(
                double x1, double y1, double z1,
                double x2, double y2, double z2,
                int depth, boolean allowBranch) {
            WebStrike ws = new WebStrike();
            ws.buildFractal(x1, y1, z1, x2, y2, z2, depth, allowBranch);
            return ws;
        }

        /** Outward jag from the perimeter toward the exterior — 10–38 block reach. */
        static WebStrike outward(double cx, double cy, double cz, Random seed) {
            WebStrike ws = new WebStrike();
            double angle  = seed.nextDouble() * 2 * Math.PI;
            // Reach is 10 to 38 blocks beyond the ring. The sideways jitter grows with reach, up
            // to ±25% of it.
            double reach  = 10.0 + seed.nextDouble() * 28.0;
            double sx     = cx + SmsActiveEffect.RADIUS * Math.cos(angle);
            double sz     = cz + SmsActiveEffect.RADIUS * Math.sin(angle);
            double ex     = cx + (SmsActiveEffect.RADIUS + reach) * Math.cos(angle)
                            + (seed.nextDouble() - 0.5) * reach * 0.50;
            double ez     = cz + (SmsActiveEffect.RADIUS + reach) * Math.sin(angle)
                            + (seed.nextDouble() - 0.5) * reach * 0.50;
            ws.buildFractal(sx, cy + (seed.nextDouble() - 0.5) * 0.10, sz,
                            ex, cy + (seed.nextDouble() - 0.5) * 0.10, ez, 6, true);
            return ws;
        }

        /** Dome-crossing chord arc between perimeter points. */
        static WebStrike chord(double cx, double cy, double cz, Random seed) {
            WebStrike ws = new WebStrike();
            double a1 = seed.nextDouble() * 2 * Math.PI;
            // The second point lies 0.33π to 1.33π past the first, so the chord never collapses to
            // a single point.
            double a2 = a1 + Math.PI * (0.33 + seed.nextDouble() * 1.0);
            ws.buildFractal(cx + SmsActiveEffect.RADIUS * Math.cos(a1), cy + (seed.nextDouble() - 0.5) * 0.10,
                            cz + SmsActiveEffect.RADIUS * Math.sin(a1),
                            cx + SmsActiveEffect.RADIUS * Math.cos(a2), cy + (seed.nextDouble() - 0.5) * 0.10,
                            cz + SmsActiveEffect.RADIUS * Math.sin(a2), 6, true);
            return ws;
        }

        // ── fractal builder ───────────────────────────────────────────────────

        private void buildFractal(double x1, double y1, double z1,
                                   double x2, double y2, double z2,
                                   int depth, boolean allowBranch) {
            if (depth <= 0) {
                // Only depth-0 calls store segments, so the list holds 2^depth base segments plus
                // any branch segments.
                segments.add(new double[]{x1, y1, z1, x2, y2, z2});
                return;
            }
            double mx = (x1 + x2) * 0.5, my = (y1 + y2) * 0.5, mz = (z1 + z2) * 0.5;
            double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
            double len  = Math.sqrt(dx*dx + dy*dy + dz*dz);
            // Displacement shrinks with depth (depth / 5), so the first split bends the most. At
            // depth 6 the factor is 1.2, so a 20-block span can push its midpoint about 16 blocks
            // sideways.
            double disp = len * WEB_DISP * (depth / 5.0);
            double pa   = rng.nextDouble() * 2 * Math.PI;
            mx += Math.cos(pa) * disp;
            mz += Math.sin(pa) * disp;
            my += (rng.nextDouble() - 0.5) * disp * 0.45;
            // Each displaced midpoint is recorded even at depths that later draw nothing extra;
            // the hold phase uses these points as glow anchors.
            nodes.add(new double[]{mx, my, mz});
            buildFractal(x1, y1, z1, mx, my, mz, depth - 1, allowBranch);
            buildFractal(mx, my, mz, x2, y2, z2, depth - 1, allowBranch);
            // Branches split only at depth 3 or more and recurse two levels shallower. A branch
            // can branch again only when its parent was at depth 4 or more, which keeps the total
            // segment count bounded.
            if (allowBranch && depth >= 3 && rng.nextDouble() < WEB_BRANCH) {
                double bLen   = len * (0.18 + rng.nextDouble() * 0.30);
                double ba     = rng.nextDouble() * 2 * Math.PI;
                buildFractal(mx, my, mz,
                             mx + Math.cos(ba) * bLen,
                             my + (rng.nextDouble() - 0.5) * bLen * 0.5,
                             mz + Math.sin(ba) * bLen,
                             depth - 2, depth >= 4);
            }
        }

        // ── ticking ───────────────────────────────────────────────────────────

        boolean tick(Level level) {
            int total = BUILD + HOLD + flickerExtra + DISPERSE;
            // Ends after 8 ticks without flicker or 15 with it (2 build, 2 hold, 7 flicker, 4
            // disperse); the same count is recomputed each tick, so flickerExtra must stay fixed
            // once set in the constructor.
            if (age >= total) return false;

            if (age < BUILD) {
                // Reveals segments in list order over the two build ticks: with 16 segments, tick
                // 0 draws 8 and tick 1 draws all 16. The min guard keeps the rounded-up count
                // within the list size.
                int frac = Math.min(segments.size(),
                        (int)Math.ceil((double)segments.size() * (age + 1) / BUILD));
                for (int i = 0; i < frac; i++) renderSeg(level, segments.get(i));

            } else if (age < BUILD + HOLD) {
                for (double[] seg : segments) renderSeg(level, seg);
                for (double[] n : nodes) {
                    if (rng.nextFloat() < 0.55f) {
                        double ba = rng.nextDouble() * 2 * Math.PI;
                        double sp = 0.08 + rng.nextDouble() * 0.14;
                        addGlow(level, n[0], n[1], n[2], Math.cos(ba) * sp, rng.nextDouble() * 0.06, Math.sin(ba) * sp);
                    }
                }

            } else if (flickerExtra > 0 && age < BUILD + HOLD + flickerExtra) {
                int ft = age - BUILD - HOLD;
                // Draws only on even flicker ticks, so the strike blinks on and off during the
                // seven flicker ticks.
                if (ft % 2 == 0) for (double[] seg : segments) renderSeg(level, seg);

            } else {
                int dt = age - BUILD - HOLD - flickerExtra;
                float t = dt / (float) DISPERSE;
                for (double[] seg : segments) {
                    // Skips more segments as dispersal goes on. With t at 0.75, about 64% are
                    // dropped. At t = 0 nothing is skipped, and since t never reaches 1, some
                    // segments can still survive on the last tick.
                    if (rng.nextFloat() < t * 0.85f) continue;
                    double mx = (seg[0]+seg[3]) * 0.5, my = (seg[1]+seg[4]) * 0.5, mz = (seg[2]+seg[5]) * 0.5;
                    double ba = rng.nextDouble() * 2 * Math.PI;
                    // Speed scales with (1 - t), so fragments slow down as the strike fades.
                    double sp = (0.04 + rng.nextDouble() * 0.10) * (1.0 - t);
                    level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                        mx, my, mz, Math.cos(ba) * sp, (rng.nextDouble() - 0.2) * 0.04 * (1.0f - t), Math.sin(ba) * sp);
                }
            }
            age++;
            return true;
        }

        private void renderSeg(Level level, double[] s) {
            double sdx = s[3] - s[0], sdy = s[4] - s[1], sdz = s[5] - s[2];
            double slen = Math.sqrt(sdx*sdx + sdy*sdy + sdz*sdz);
            if (slen < 0.01) return;
            // Segments use the same 0.14 spacing as the ring, and both endpoints are drawn.
            int steps = Math.max(1, (int)Math.ceil(slen / SmsActiveEffect.RING_GAP));
            for (int i = 0; i <= steps; i++) {
                double t = (double)i / steps;
                level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                    s[0] + sdx*t, s[1] + sdy*t, s[2] + sdz*t, 0, 0, 0);
            }
        }
    }

    // ── Per-effect controller ─────────────────────────────────────────────────

    private static final class SmsActiveEffect {

        // ── Geometry / tuning constants ───────────────────────────────────────
        private static final double RADIUS        = 15.0;
        private static final double RING_GAP      = 0.14;   // particle spacing along the ring
        private static final double ARC_GAP       = 0.14;
        private static final int    ARC_DEPTH     = 4;      // → ~16 sub-segments per arc

        private static final double DISP_FACTOR   = 0.62;
        private static final double BRANCH_CHANCE = 0.55;

        private static final int DURATION   = 240;  // 12s
        private static final int FADE_START = 200;
        private static final int FORM_DURATION = 28;

        // ── State ─────────────────────────────────────────────────────────────
        final double cx, cy, cz;
        final Random rng;
        int age;

        double sweep;   // primary sweep angle
        double crawl;   // independent crawling-bolt position — moves at its own speed

        int toSurge;
        int toWeb;
        int toMegaWeb;

        // Formation state (fires on first effect only)
        final boolean doFormation;
        final double  formAngle;   // pre-rolled strike position

        // Live web strikes
        final List<WebStrike> webStrikes = new ArrayList<>();

        SmsActiveEffect(double cx, double cy, double cz, int initialAge) {
            // The small vertical lift keeps ring particles just above the floor surface.
            this.cx = cx; this.cy = cy + 0.02; this.cz = cz;
            this.rng = new Random();
            this.age = initialAge;
            // An initial age of 0 is the only case that turns formation on; any other start age
            // skips it.
            this.doFormation = (initialAge == 0);
            this.formAngle   = rng.nextDouble() * 2 * Math.PI;

            this.sweep = rng.nextDouble() * 2 * Math.PI;
            this.crawl = rng.nextDouble() * 2 * Math.PI;   // separate random start position
            // Short initial delay so each effect feels unique
            this.toSurge   = 18 + rng.nextInt(18);
            this.toWeb     = 10 + rng.nextInt(16);
            this.toMegaWeb = 55 + rng.nextInt(30);
        }

        boolean tick(Level level) {
            // The check uses >, so the effect still ticks at age 240 with a fade of exactly 0. All
            // fade-gated spawners return at that point, and only the already-live web strikes keep
            // running.
            if (age > DURATION) return false;

            // During formation the regular layers, timers and web-strike ticking are all skipped.
            // Any WebStrike added later starts fresh after tick 28.
            if (doFormation && age < FORM_DURATION) {
                tickFormation(level);
                age++;
                return true;
            }

            // Fade is 1 until age 200, then drops linearly to 0 at 240. At age 220, fade = 20/40 =
            // 0.5.
            float fade = age < FADE_START ? 1.0f : (DURATION - age) / (float)(DURATION - FADE_START);

            // At 0.022 rad per tick, the sweep takes about 286 ticks per lap, longer than one
            // effect's life.
            sweep += 0.022;
            crawl += 0.055;   // crawl 2.5× faster than sweep

            // These countdowns advance only after formation, so their first firing is measured
            // from the end of formation on the first effect.
            toSurge--;
            toWeb--;
            toMegaWeb--;

            // ═══════════════════════════════════════════════════════════════════
            // 1. SWEEP ARC — main sweep drawn in three offset passes
            // ═══════════════════════════════════════════════════════════════════
            spawnSweepArc(level, fade);

            // 2. FLOOR FLICKER — wide spread so floor fills from the first tick
            spawnFlickerSparks(level, fade, 45 + rng.nextInt(20));

            // 3. COUNTER-SWEEP — shorter arc on the opposite side of the ring
            if (age % 2 == 0) spawnCounterSweep(level, fade);

            // 4. CRAWLING BOLTS — short fractal arcs race around the floor
            if (age % 3 == 0) spawnCrawlingBolt(level, fade);

            // 5. UPWARD ARCS + WITCH DRIFT
            if (age % 4 == 0) {
                spawnUpwardArc(level, fade);
                spawnWitchDrift(level, fade, 6 + rng.nextInt(5));
            }

            // 6. SPRAY BURST — particles shoot radially from the ring
            if (age % 5 == 0) spawnSprayBurst(level, fade, 50 + rng.nextInt(20));

            // 7. INNER DRIFT — field noise inside the dome
            if (age % 6 == 0) spawnInnerDrift(level, fade, 28 + rng.nextInt(14));

            // 8. PORTAL VORTEX — particles drawn inward toward the center
            if (age % 8 == 0) spawnPortalVortex(level, fade, 12 + rng.nextInt(6));

            // 9. GROUND CRACKS — cracks run outward from the ring edge
            if (age % 10 == 0) spawnGroundCracks(level, fade);

            // 10. HORIZONTAL ARCS — one every 14 ticks, rolling between two random ring points
            if (age % 14 == 0) spawnHorizontalArc(level, fade);

            // 11. TENDRILS — fractal arcs reaching inward from the ring
            if (age % 17 == 0) spawnTendril(level, fade);

            // 12. RING RIPPLE
            if (age % 24 == 0) spawnRipple(level, fade);

            // 13. AURA RING
            if (age % 30 == 0) spawnAuraRing(level, fade);

            // ── Mega: SURGE BURST ─────────────────────────────────────────────
            if (toSurge <= 0) {
                spawnSurge(level, fade);
                toSurge = 18 + rng.nextInt(20);
            }

            // ── Mega: WEB STRIKE — a jag or chord, sometimes a second jag ─────
            if (toWeb <= 0) {
                webStrikes.add(rng.nextFloat() < 0.30f
                    ? WebStrike.chord(cx, cy, cz, rng)
                    : WebStrike.outward(cx, cy, cz, rng));  // dominant
                if (rng.nextFloat() < 0.50f)
                    webStrikes.add(WebStrike.outward(cx, cy, cz, rng));     // sometimes 2
                toWeb = 10 + rng.nextInt(16);
            }

            // ── Mega: MEGA WEB — 4–6 jags, often plus 2 chords ────────────────
            if (toMegaWeb <= 0 && fade > 0.30f) {
                int outCount  = 4 + rng.nextInt(3);   // 4, 5, or 6 outward jags
                for (int i = 0; i < outCount;   i++) webStrikes.add(WebStrike.outward(cx, cy, cz, rng));
                int chordCount = rng.nextFloat() < 0.65f ? 2 : 0;
                for (int i = 0; i < chordCount; i++) webStrikes.add(WebStrike.chord(cx, cy, cz, rng));
                toMegaWeb = 55 + rng.nextInt(30);
            }

            // Tick and cull finished web strikes
            webStrikes.removeIf(ws -> !ws.tick(level));

            age++;
            return true;
        }

        // ── 1. Sweep arc ──────────────────────────────────────────────────────

private void spawnSweepArc(Level level, float fade) {
    if (fade <= 0f) return;
    // One 60° arc drawn in three slightly offset passes
    double span = Math.PI / 3.0;
    // For a 60° arc: (π/3 · 15) / 0.14 gives 112 steps, so particles sit about 0.14 apart along
    // the arc.
    int    steps = Math.max(1, (int)(span * RADIUS / RING_GAP));
    for (int pass = 0; pass < 3; pass++) {
        // Each pass is shifted by a fixed angle, so the three passes overlap into a thicker band
        // instead of sitting on the same points.
        double off = pass * 0.039269908169872414;
        double s = sweep + off, e = s + span;
        for (int i = 0; i <= steps; i++) {
            double a = s + (e - s) * i / steps;
            double px = cx + RADIUS * Math.cos(a), pz = cz + RADIUS * Math.sin(a);
            double py = cy + (rng.nextDouble() - 0.5) * 0.05;
            double j  = (rng.nextDouble() - 0.5) * 0.06;
            addLine(level, px, py, pz,
                Math.cos(a) * j, rng.nextDouble() * 0.03 * fade, Math.sin(a) * j, rng);
        }
    }
    for (int i = 0; i < 3; i++) {
        double a = sweep + span * rng.nextDouble();
        addGlow(level, cx + RADIUS * Math.cos(a),
                      cy + (rng.nextDouble() - 0.5) * 0.10,
                      cz + RADIUS * Math.sin(a),
                      0, rng.nextDouble() * 0.015 * fade, 0);
    }
}

private void spawnCounterSweep(Level level, float fade) {
    if (fade <= 0f) return;
    double span = Math.PI * 2.0 / 7.0;
    // A span of 2π/7 at radius 15 gives 96 steps at the ring spacing.
    int    steps = Math.max(1, (int)(span * RADIUS / RING_GAP));
    for (int pass = 0; pass < 3; pass++) {
        double off = pass * 0.034906585039886591;
        // Adding π places the counter-sweep across the ring from the main sweep, and it follows
        // the sweep as it turns.
        double s = sweep + Math.PI + off, e = s + span;
        for (int i = 0; i <= steps; i++) {
            double a = s + (e - s) * i / steps;
            double px = cx + RADIUS * Math.cos(a), pz = cz + RADIUS * Math.sin(a);
            double j  = (rng.nextDouble() - 0.5) * 0.05;
            addLine(level, px,
                cy + (rng.nextDouble() - 0.5) * 0.05,
                pz, Math.cos(a) * j, rng.nextDouble() * 0.025 * fade, Math.sin(a) * j, rng);
        }
    }
}

        // ── 2. Floor flicker ─────────────────────────────────────────────────

        private void spawnFlickerSparks(Level level, float fade, int count) {
            if (fade <= 0f) return;
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 2 * Math.PI;
                double r = RADIUS * (0.85 + rng.nextDouble() * 0.30);
                addLine(level, cx + r * Math.cos(a), cy + rng.nextDouble() * 0.15, cz + r * Math.sin(a),
                    (rng.nextDouble()-0.5)*0.04, (rng.nextDouble()-0.5)*0.01, (rng.nextDouble()-0.5)*0.04, rng);
            }
        }

        // ── 2b. Crawling bolt — independent short arcs that race along the floor ─

        private void spawnCrawlingBolt(Level level, float fade) {
            if (fade <= 0f) return;
            // Arc length varies 0.25–0.60 rad; position is fully independent of sweep
            double span = 0.25 + rng.nextDouble() * 0.35;
            double x1 = cx + RADIUS * Math.cos(crawl);
            double z1 = cz + RADIUS * Math.sin(crawl);
            double x2 = cx + RADIUS * Math.cos(crawl + span);
            double z2 = cz + RADIUS * Math.sin(crawl + span);
            // These bolts are depth-3 without branches, so each one is at most 8 segments.
            webStrikes.add(WebStrike.fromPoints(
                x1, cy + (rng.nextDouble()-0.5)*0.05, z1,
                x2, cy + (rng.nextDouble()-0.5)*0.05, z2,
                3, false));
        }

        // ── 5. Upward arc — arc that rears up to a random height ─────────────

        private void spawnUpwardArc(Level level, float fade) {
            // Larger arcs stop before the fade ends: upward arcs and surges below fade 0.15, and
            // horizontal arcs, tendrils and cracks below 0.20.
            if (fade < 0.15f) return;
            // Pick a random ring point, then aim an arc upward
            double a  = rng.nextDouble() * 2 * Math.PI;
            double ax = cx + RADIUS * Math.cos(a);
            double az = cz + RADIUS * Math.sin(a);
            double high = 2.0 + rng.nextDouble() * 4.0;   // end point height: floor+2 to floor+6
            webStrikes.add(WebStrike.fromPoints(
                ax, cy, az,
                ax + (rng.nextDouble()-0.5)*high*0.55, cy + high,
                az + (rng.nextDouble()-0.5)*high*0.55,
                4, true));
        }

        // ── 7. Inner drift ────────────────────────────────────────────────────

        private void spawnInnerDrift(Level level, float fade, int count) {
            if (fade <= 0f) return;
            for (int i = 0; i < count; i++) {
                double r  = rng.nextDouble() * 3.0;
                double a  = rng.nextDouble() * 2 * Math.PI;
                addLine(level, cx + r*Math.cos(a), cy + rng.nextDouble()*0.25, cz + r*Math.sin(a),
                    (rng.nextDouble()-0.5)*0.06, rng.nextDouble()*0.04, (rng.nextDouble()-0.5)*0.06, rng);
            }
        }

        // ── 6. Spray burst — particles fire radially from the ring ───────────

        private void spawnSprayBurst(Level level, float fade, int count) {
            if (fade <= 0f) return;
            for (int i = 0; i < count; i++) {
                double a  = rng.nextDouble() * 2 * Math.PI;
                double r  = RADIUS * (0.88 + rng.nextDouble() * 0.30);
                double sp = (0.06 + rng.nextDouble() * 0.18) * fade;
                addLine(level,
                    cx + r * Math.cos(a), cy + rng.nextDouble() * 0.20, cz + r * Math.sin(a),
                    Math.cos(a) * sp, rng.nextDouble() * 0.06 * fade, Math.sin(a) * sp, rng);
            }
        }

        // ── 10. Horizontal arc — rolls across the floor between two random ring points

        private void spawnHorizontalArc(Level level, float fade) {
            if (fade < 0.20f) return;
            double startA  = rng.nextDouble() * 2 * Math.PI;
            // The end angle lies 0.2π to 0.85π past the start, so the two ring points are never
            // the same or opposite.
            double endA    = startA + Math.PI * (0.20 + rng.nextDouble() * 0.65);
            double x1 = cx + RADIUS * Math.cos(startA), z1 = cz + RADIUS * Math.sin(startA);
            double x2 = cx + RADIUS * Math.cos(endA),   z2 = cz + RADIUS * Math.sin(endA);
            webStrikes.add(WebStrike.fromPoints(
                x1, cy + (rng.nextDouble()-0.5)*0.05, z1,
                x2, cy + (rng.nextDouble()-0.5)*0.05, z2,
                4, true));
        }

        // ── 11. Tendril — a fractal arc that reaches inward from the ring ────

        private void spawnTendril(Level level, float fade) {
            if (fade < 0.20f) return;
            double a     = rng.nextDouble() * 2 * Math.PI;
            double reach = RADIUS * (0.35 + rng.nextDouble() * 0.45); // 35–80% of floor radius
            double sx = cx + RADIUS * Math.cos(a), sz = cz + RADIUS * Math.sin(a);
            // The end point is along the same radius but closer to the center. With a reach of 9,
            // it lands 6 blocks from the center.
            double ex = cx + (RADIUS - reach) * Math.cos(a);
            double ez = cz + (RADIUS - reach) * Math.sin(a);
            webStrikes.add(WebStrike.fromPoints(sx, cy, sz, ex, cy, ez, 3, true));
        }

        // ── 5b. Witch drift — upward particles near the ring ─────────────────

        private void spawnWitchDrift(Level level, float fade, int count) {
            if (fade <= 0f) return;
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 2 * Math.PI;
                double r = RADIUS * (0.90 + rng.nextDouble() * 0.20);
                level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                    cx + r*Math.cos(a), cy, cz + r*Math.sin(a),
                    (rng.nextDouble()-0.5)*0.02, 0.04 + rng.nextDouble()*0.07, (rng.nextDouble()-0.5)*0.02);
            }
        }

        // ── 8. Portal vortex — energy draws inward toward the center ─────────

        private void spawnPortalVortex(Level level, float fade, int count) {
            if (fade <= 0f) return;
            // Spawn around the center and drift toward it
            for (int i = 0; i < count; i++) {
                double r  = 1.5 + rng.nextDouble() * 3.5;  // spawn between r 1.5–5
                double a  = rng.nextDouble() * 2 * Math.PI;
                double px = cx + r*Math.cos(a), pz = cz + r*Math.sin(a);
                double py = cy + rng.nextDouble() * 0.4;
                // Pull strongly toward center
                double pull = 0.04;
                // A velocity proportional to the offset means particles farther out move inward
                // faster. At r = 5, the pull is 0.2 blocks per tick.
                level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                    px, py, pz,
                    (cx - px)*pull + (rng.nextDouble()-0.5)*0.03,
                    rng.nextDouble()*0.03,
                    (cz - pz)*pull + (rng.nextDouble()-0.5)*0.03);
            }
        }

        // ── 9. Ground cracks — cracks streaming outward from the ring edge ───

        private void spawnGroundCracks(Level level, float fade) {
            if (fade < 0.20f) return;
            int count = 3 + rng.nextInt(3);
            for (int c = 0; c < count; c++) {
                double a     = rng.nextDouble() * 2 * Math.PI;
                double reach = 4.0 + rng.nextDouble() * 7.0;  // 4–11 blocks beyond the edge
                // Start near the perimeter
                double sx = cx + (RADIUS - 0.5) * Math.cos(a);
                double sz = cz + (RADIUS - 0.5) * Math.sin(a);
                // Crack tip drives outward
                double ex = cx + (RADIUS + reach) * Math.cos(a)
                              + (rng.nextDouble()-0.5)*reach*0.3;
                double ez = cz + (RADIUS + reach) * Math.sin(a)
                              + (rng.nextDouble()-0.5)*reach*0.3;
                // Short depth for crack segments — sharp and jagged
                webStrikes.add(WebStrike.fromPoints(sx, cy, sz, ex, cy, ez, 2, false));
            }
        }

        // ── 12. Ring ripple — a ring pulse travelling outward from the centre ─

        private void spawnRipple(Level level, float fade) {
            if (fade <= 0f) return;
            int n = 180;
            double r = RADIUS * (0.25 + rng.nextDouble() * 0.15);
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                double sp = 0.35 * fade;
                addLine(level, cx + r * Math.cos(a), cy + 0.05, cz + r * Math.sin(a),
                    Math.cos(a) * sp, 0, Math.sin(a) * sp, rng);
            }
        }

        // ── 13. Aura ring — a raised ring over the floor ring, drifting upward ─

        private void spawnAuraRing(Level level, float fade) {
            if (fade <= 0f) return;
            int n = 240;
            double h = 0.8 + rng.nextDouble() * 0.6;
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n + rng.nextDouble() * 0.01;
                addGlow(level, cx + RADIUS * Math.cos(a), cy + h, cz + RADIUS * Math.sin(a),
                    0, (0.02 + rng.nextDouble() * 0.03) * fade, 0);
            }
        }

        // ── d. Surge burst ────────────────────────────────────────────────────

        private void spawnSurge(Level level, float fade) {
            if (fade < 0.15f) return;

            // Full-ring bold brightening
            int gridN = 673;  // ~0.14 spacing at radius 15
            for (int i = 0; i < gridN; i++) {
                double a  = 2 * Math.PI * i / gridN;
                double px = cx + RADIUS * Math.cos(a), pz = cz + RADIUS * Math.sin(a);
                double j  = (rng.nextDouble()-0.5) * 0.08;
                addBold(level, px, cy + (rng.nextDouble()-0.5)*0.06, pz,
                    Math.cos(a)*j, rng.nextDouble()*0.05*fade, Math.sin(a)*j, rng);
            }

            // Inner ring (r=13.2): static pass just inside the main ring.
            // Half-step offset (π/n) keeps its points between the main ring's angles.
            {
                // 592 points on the 13.2 circle (about 82.9 around) also spaces them about 0.14
                // apart.
                int ring2 = 592;
                for (int i = 0; i < ring2; i++) {
                    double a  = 2 * Math.PI * i / ring2 + Math.PI / ring2;
                    double r2 = 13.2;
                    addLine(level, cx + r2*Math.cos(a), cy, cz + r2*Math.sin(a), 0, 0, 0, rng);
                }
            }

            // Rising wave — glow particles pushed outward from the ring
            for (int i = 0; i < 90; i++) {
                // Dividing by 60 while looping 90 times goes one and a half turns, so half of the
                // ring gets two glow particles per angle.
                double a  = 2 * Math.PI * i / 60.0;
                double sp = (0.18 + rng.nextDouble() * 0.22) * fade;
                double ox2 = cx + RADIUS * Math.cos(a), oz2 = cz + RADIUS * Math.sin(a);
                addGlow(level, ox2, cy, oz2,
                    Math.cos(a)*sp, rng.nextDouble()*0.04, Math.sin(a)*sp);
            }

            // High arcs — rear up to different random heights, plasma sub-branching
            int arcCount = 8 + rng.nextInt(6);
            for (int i = 0; i < arcCount; i++) {
                double a = rng.nextDouble() * 2 * Math.PI;
                double ax = cx + RADIUS * Math.cos(a), az = cz + RADIUS * Math.sin(a);
                double high = 3.0 + rng.nextDouble() * 5.0;
                webStrikes.add(WebStrike.fromPoints(
                    ax, cy, az,
                    ax + (rng.nextDouble()-0.5)*high*0.45, cy + high,
                    az + (rng.nextDouble()-0.5)*high*0.45,
                    4, true));
            }

            // Crown sparks — only on some surges (probabilistic)
            if (rng.nextFloat() < 0.55f) {
                int crownCount = 15 + rng.nextInt(8);
                for (int i = 0; i < crownCount; i++) {
                    // Spacing the crown arcs evenly, plus a small jitter, spreads them around the
                    // whole ring.
                    double a    = 2 * Math.PI * i / crownCount + rng.nextDouble() * 0.15;
                    double ax   = cx + RADIUS * Math.cos(a), az = cz + RADIUS * Math.sin(a);
                    double high = 4.0 + rng.nextDouble() * 4.0;
                    double ex   = ax + Math.cos(a) * (0.3 + rng.nextDouble() * 0.5);
                    double ez   = az + Math.sin(a) * (0.3 + rng.nextDouble() * 0.5);
                    webStrikes.add(WebStrike.fromPoints(ax, cy, az, ex, cy + high, ez, 4, false));
                }
                // Outward particle burst from around the ring
                for (int i = 0; i < 40; i++) {
                    double a   = rng.nextDouble() * 2 * Math.PI;
                    double r   = RADIUS * (0.85 + rng.nextDouble() * 0.30); // R ≈ 12.75–17.25
                    double sp  = (0.06 + rng.nextDouble() * 0.14) * fade;
                    level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                        cx + r*Math.cos(a), cy + rng.nextDouble()*0.3, cz + r*Math.sin(a),
                        Math.cos(a)*sp, rng.nextDouble()*0.10*fade, Math.sin(a)*sp);
                }
            }

            // Center column — wide scatter so the floor center fills,
            // with particles moving outward and upward.
            for (int i = 0; i < 70; i++) {
                double r  = rng.nextDouble() * 4.5;   // wider pop area
                double a  = rng.nextDouble() * 2 * Math.PI;
                double sp = (0.06 + rng.nextDouble() * 0.16) * fade;
                addBold(level, cx + r*Math.cos(a), cy + rng.nextDouble()*0.4, cz + r*Math.sin(a),
                    Math.cos(a)*sp, rng.nextDouble()*0.08*fade, Math.sin(a)*sp, rng);
            }

        }

        // ── 1b. Formation ─────────────────────────────────────────────────────

        private void tickFormation(Level level) {
            double strikeX = cx + RADIUS * Math.cos(formAngle);
            double strikeZ = cz + RADIUS * Math.sin(formAngle);

            // ── Lightning drop (ticks 0–5) ────────────────────────────────────
            // A bolt descends from 13 blocks up to the strike point on the ring,
            // its tip reaching the floor at tick 5.
            if (age <= 5) {
                double topY = cy + 13.0;
                // The tip descends linearly: at age 2 it sits 13 · 0.6 = 7.8 blocks above the
                // floor, and at age 5 it is on the floor.
                double tipY = topY - (topY - cy) * (age / 5.0);
                // At age 0 the tip is still at the top, so no stem is drawn; the 0.2 threshold
                // skips stems that are near zero length.
                if (topY - tipY > 0.2) {
                    // Main stem: zig-zag arc without side branches
                    arcRecurse(level,
                        strikeX + (rng.nextDouble()-0.5)*0.5, topY, strikeZ + (rng.nextDouble()-0.5)*0.5,
                        strikeX, tipY, strikeZ, 3, false, true);
                }
                // Ambient electric drift grows each tick
                for (int i = 0; i < 4 + age * 3; i++) {
                    double a  = rng.nextDouble() * 2 * Math.PI;
                    double r  = rng.nextDouble() * 0.7;
                    level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                        strikeX + r*Math.cos(a), tipY + rng.nextDouble()*0.2, strikeZ + r*Math.sin(a),
                        (rng.nextDouble()-0.5)*0.07, rng.nextDouble()*0.05, (rng.nextDouble()-0.5)*0.07);
                }
            }

            // ── Impact flash (ticks 5–9) ──────────────────────────────────────
            // The strike hits the floor: particles explode outward from the strike
            // point, and on the impact tick the whole ring pops once.
            if (age >= 5 && age <= 9) {
                // Age 5 is both the last drop tick and the impact tick; the big 70-particle burst
                // happens only there, and ages 6 to 9 add small bursts.
                int burst = (age == 5) ? 70 : 14;
                for (int i = 0; i < burst; i++) {
                    double a  = rng.nextDouble() * 2 * Math.PI;
                    double sp = 0.10 + rng.nextDouble() * 0.30;
                    addBold(level, strikeX, cy + rng.nextDouble()*0.1, strikeZ,
                        Math.cos(a)*sp, rng.nextDouble()*0.18, Math.sin(a)*sp, rng);
                }
                if (age == 5) {
                    // Full-ring pop from primary impact
                    int gridN = 673;
                    for (int i = 0; i < gridN; i++) {
                        double a  = 2*Math.PI*i/gridN;
                        double sp = 0.06 + rng.nextDouble()*0.08;
                        addBold(level, cx + RADIUS*Math.cos(a), cy, cz + RADIUS*Math.sin(a),
                            Math.cos(a)*sp, rng.nextDouble()*0.06, Math.sin(a)*sp, rng);
                    }
                }
            }

            // ── Ring lightning builds (ticks 7–24) ────────────────────────────
            // Two arms expand along the ring from the strike point in opposite
            // directions; every other tick each arm's tip fires a fractal arc.
            if (age >= 7 && age <= 24) {
                // Progress runs from 0 at age 7 to 1 at age 24. Each arm covers π, so the two arms
                // together go once around the ring.
                double ringProgress = (age - 7.0) / 17.0;
                double arcSpan = ringProgress * Math.PI;   // grows 0 → π rad each arm

                // Ring glow grows in both directions from the strike point
                int steps = Math.max(1, (int)(arcSpan * RADIUS / RING_GAP));
                for (int pass = 0; pass < 2; pass++) {
                    double dir = pass == 0 ? 1.0 : -1.0;
                    double s = formAngle, e = formAngle + dir * arcSpan;
                    for (int i = 0; i <= steps; i++) {
                        double a = s + (e - s) * i / steps;
                        addLine(level,
                            cx + RADIUS*Math.cos(a), cy + (rng.nextDouble()-0.5)*0.05,
                            cz + RADIUS*Math.sin(a), 0, rng.nextDouble()*0.01, 0, rng);
                    }
                }

                // Arm tips fire a branching fractal arc in a random direction
                if (age % 2 == 0 && ringProgress < 0.95) {
                    for (int pass = 0; pass < 2; pass++) {
                        double dir      = pass == 0 ? 1.0 : -1.0;
                        double tipAngle = formAngle + dir * arcSpan;
                        double tx = cx + RADIUS * Math.cos(tipAngle);
                        double tz = cz + RADIUS * Math.sin(tipAngle);
                        double reach = 3.0 + rng.nextDouble() * 6.5;
                        double ba = rng.nextDouble() * 2 * Math.PI;
                        arcRecurse(level,
                            tx, cy + (rng.nextDouble()-0.5)*0.10, tz,
                            tx + Math.cos(ba)*reach, cy + rng.nextDouble()*2.5, tz + Math.sin(ba)*reach,
                            3, true, true);
                    }
                }
            }

            // ── Full ring connection (ticks 24–27) ────────────────────────────
            // Ring is closed and glowing — snap into steady state.
            if (age >= 24) {
                // The two arms meet directly opposite the strike point, so the burst is placed
                // there.
                double meetAngle = formAngle + Math.PI;
                double mx = cx + RADIUS*Math.cos(meetAngle), mz = cz + RADIUS*Math.sin(meetAngle);
                int gridN = 673;
                for (int i = 0; i < gridN; i++) {
                    double a  = 2*Math.PI*i/gridN;
                    double j  = (rng.nextDouble()-0.5)*0.06;
                    addLine(level, cx + RADIUS*Math.cos(a), cy + (rng.nextDouble()-0.5)*0.04,
                        cz + RADIUS*Math.sin(a), Math.cos(a)*j, rng.nextDouble()*0.02, Math.sin(a)*j, rng);
                }
                if (age == 24) {
                    // Meetpoint burst + ring-close pop
                    for (int i = 0; i < 60; i++) {
                        double a  = rng.nextDouble() * 2 * Math.PI;
                        double sp = 0.12 + rng.nextDouble() * 0.22;
                        addBold(level, mx, cy, mz, Math.cos(a)*sp, rng.nextDouble()*0.14, Math.sin(a)*sp, rng);
                    }
                    for (int i = 0; i < 50; i++) {
                        double a  = 2*Math.PI*i/50.0;
                        double sp = 0.14 + rng.nextDouble()*0.18;
                        addBold(level, cx + RADIUS*Math.cos(a), cy, cz + RADIUS*Math.sin(a),
                            Math.cos(a)*sp, rng.nextDouble()*0.06, Math.sin(a)*sp, rng);
                    }
                }
            }
        }

        // ── Recursive arc helpers ─────────────────────────────────────────────

        /**
         * Recursively subdivides a line by inserting displaced midpoints,
         * producing organic plasma arcs. Each midpoint is pushed in a random
         * horizontal direction, so depth n gives 2^n sub-segments plus branches.
         */
        void arcRecurse(Level level,
                double x1, double y1, double z1,
                double x2, double y2, double z2,
                int depth, boolean allowBranch, boolean bold) {
            if (depth <= 0) {
                // Leaf segments are drawn immediately, unlike WebStrike, which stores its segments
                // and draws them over several ticks.
                drawSeg(level, x1, y1, z1, x2, y2, z2, ARC_GAP, bold, rng);
                return;
            }
            double mx = (x1+x2)*0.5, my = (y1+y2)*0.5, mz = (z1+z2)*0.5;
            double dx = x2-x1, dy = y2-y1, dz = z2-z1;
            double len    = Math.sqrt(dx*dx + dy*dy + dz*dz);
            // Displacement is scaled by depth over ARC_DEPTH (4). A depth-3 stem 13 blocks long
            // can push its first midpoint about 6 blocks sideways.
            double disp   = len * DISP_FACTOR * (depth / (double)ARC_DEPTH);
            double pa     = rng.nextDouble() * 2 * Math.PI;
            mx += Math.cos(pa) * disp;
            mz += Math.sin(pa) * disp;
            my += (rng.nextDouble() - 0.5) * disp * 0.35;
            arcRecurse(level, x1, y1, z1, mx, my, mz, depth-1, allowBranch, bold);
            arcRecurse(level, mx, my, mz, x2, y2, z2, depth-1, allowBranch, bold);
            // Branches pass allowBranch as false, so side arcs never branch again. Each split can
            // therefore add at most one extra sub-tree.
            if (allowBranch && depth >= 2 && rng.nextDouble() < BRANCH_CHANCE) {
                double bLen  = len * (0.20 + rng.nextDouble() * 0.30);
                double ba    = rng.nextDouble() * 2 * Math.PI;
                arcRecurse(level, mx, my, mz,
                    mx + Math.cos(ba)*bLen,
                    my + rng.nextDouble()*bLen*0.55,
                    mz + Math.sin(ba)*bLen,
                    depth-1, false, bold);
            }
        }
    }
}
