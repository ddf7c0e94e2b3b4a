package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side tornado effect manager.
 * <p>
 *   • Ribbon particle stream spiral column.<br>
 *   • Ground debris swirl ring that rotates on the floor.<br>
 *   • Gradually widening vortex: fully formed early, holds steady, fades in last 60 ticks.<br>
 *   • Periodic lightning strikes at random positions that stop once the tornado fades.
 * </p>
 */
@OnlyIn(Dist.CLIENT)
public final class HitenCycloneManager {

    /**
     * Holds only static state and entry points, so instances are never created.
     */
    private HitenCycloneManager() {}

    /**
     * Accessed without locking, so startEffect and clientTick are expected to run on the same
     * client thread.
     */
    private static final List<HitenActiveEffect> ACTIVE = new ArrayList<>();
    private static Level lastLevel = null;

    // ---- Public API --------------------------------------------------------

    public static void startEffect(double x, double y, double z, boolean skipInitialLightning) {
        HitenActiveEffect effect = new HitenActiveEffect(x, y, z, skipInitialLightning);
        ACTIVE.add(effect);
        if (!skipInitialLightning) {
            effect.sound = new HitenCycloneSound(x, y + 10.0, z);
            Minecraft.m_91087_().m_91106_().m_120367_(effect.sound);
        }
    }

    /**
     * Expected once per client tick; each call advances every active effect by exactly one age
     * step.
     */
    public static void clientTick(Level level) {
        if (level == null) return;
        // A new Level instance, such as after a dimension change or rejoin, drops all effects so
        // none keep drawing around coordinates from the previous world.
        if (level != lastLevel) {
            ACTIVE.clear();
            lastLevel = level;
        }
        Iterator<HitenActiveEffect> it = ACTIVE.iterator();
        while (it.hasNext()) {
            // The iterator's remove is used so effects can be dropped during the loop without a
            // ConcurrentModificationException.
            if (!it.next().tick(level)) it.remove();
        }
    }

    // ---- State -------------------------------------------------------------

    @OnlyIn(Dist.CLIENT)
    static final class HitenActiveEffect {

        // ── Tuning constants ─────────────────────────────────────────────────
        /**  Total lifetime in ticks (13 s).  */
        static final int  DURATION  = 260;
        /**  Tick at which fade-out begins.  */
        static final int  FADE_START = 200;
        /**  Ticks over which the tornado rises to full height (~2.9 s).  */
        static final int  FORM_TICKS = 58;

        /**  Maximum column height (blocks) — full height is reached at FORM_TICKS.  */
        private static final double FUNNEL_H        = 52.0;
        /**  Inner funnel radius — tight vortex at ground level.  */
        private static final double FUNNEL_BASE_R   = 16.0;
        /**  Outer funnel radius — wide vortex at apex.  */
        private static final double FUNNEL_APEX_R   = 32.0;
        /**  Outer edge of the ground debris field.  */
        private static final double OUTER_RADIUS    = 100.0;

        /**
         * cy is the lifted base height, and every spawn height and lightning ground point is
         * measured from it.
         */
        final double  cx, cy, cz;
        final Random  rng;
        final boolean skipInitialLightning;
        HitenCycloneSound sound = null;

        int age;

        HitenActiveEffect(double cx, double cy, double cz, boolean skipInitialLightning) {
            this.cx  = cx;
            // Lifts the base 0.08 blocks so particles spawned at cy sit just above the floor
            // surface.
            this.cy  = cy + 0.08;   // slight lift above floor
            this.cz  = cz;
            this.rng = new Random();
            this.age = 0;
            this.skipInitialLightning = skipInitialLightning;
        }

        boolean tick(Level level) {
            // Once age exceeds DURATION (260) the manager discards this effect.
            if (age > DURATION) return false;

            // Intensity: 1.0 for most of the duration, fades to 0 in the last 60 ticks.
            float fade = age < FADE_START ? 1.0f : (DURATION - age) / 60.0f;

            // fade reaches 0 only at age 260, so this branch runs once, bumps age to 261 and
            // returns true; removal happens on the following tick.
            if (fade <= 0f) { age++; return age <= DURATION; }

            // Fires exactly once, because age passes 200 only once; the sound then fades over its
            // own 60 ticks, in step with the visual fade from 200 to 260.
            if (age == FADE_START && sound != null) {
                sound.startFade();
            }

            // How far up the column has grown (0 → FUNNEL_H over FORM_TICKS).
            double currentHeight = age < FORM_TICKS
                    ? FUNNEL_H * (age / (double) FORM_TICKS)
                    : FUNNEL_H;

            // Ribbon stream — the primary body of the tornado.
            tickRibbonStream(level, currentHeight, fade);

            // Ground swirl — particles orbiting the floor around the cy.
            tickGroundSwirl(level, fade);

            // White sparkles inside the funnel — rising and spiraling.
            tickWhiteSparkles(level, currentHeight, fade);

            // Outer debris shards — particles drifting outward at wide radii.
            if (age % 2 == 0) tickOuterDebris(level, fade);
            // Block debris — chunks flung from the outer funnel wall.
            if (age % 2 == 0) tickBlockDebris(level, currentHeight, fade);

            // Helical color band — a glowing spiral stripe that wraps up the funnel.
            if (age % 3 == 0) tickHelicalBand(level, currentHeight, fade);

            // Occasional dramatic streak from floor to a height.
            if (age % 15 == 0) tickStreak(level, currentHeight, fade);

            // Centre burst — upward burst from the column core.
            if (age % 6 == 0) tickInnerBurst(level, currentHeight, fade);

            // Outer ring pulse — expanding ground ring at the wide funnel edge.
            if (age % 12 == 0) tickOuterRingPulse(level, fade);

            // Lightning — a periodic random strike while the effect is still strong.
            if (age % 80 == 22 && fade > 0.3f) tickLightningStrike();

            // Apex flash — on the tick the column reaches full height.
            if (age == FORM_TICKS) spawnApexFlash(level);

            // Single opening lightning bolt, unless suppressed.
            if (age == 5 && !skipInitialLightning) spawnInitialBolts();

            // Incremented after all spawns, so the age-based triggers (age 5, age 58, the modulo
            // checks) each see every value exactly once.
            age++;
            return true;
        }

        // ── Individual effect ticks ──────────────────────────────────────────

        /**
         * Ribbon particle stream.
         * Six spiral arms rotate around the column; each arm is fed with
         * particles that move tangentially and upward, creating a
         * continuous funnel image.
         */
        private void tickRibbonStream(Level level, double currentHeight, float fade) {
            // Below half a block there is nothing meaningful to draw, and this also skips the very
            // first tick, when age is 0 and height is 0.
            if (currentHeight < 0.5) return;

            // ---- Spiral geometry ----
            double turns   = 5.0;     // full rotations over the full FUNNEL_H
            // hSteps is rounded up and h is clamped to currentHeight, so the top sample lands
            // exactly at the current tip. At full height that is 48 samples per arm, 6 × 48 = 288
            // particles per tick.
            double hStep   = 1.1;     // blocks between spawned samples along each arm
            int    hSteps  = (int) Math.ceil(currentHeight / hStep);
            // 0.4 rad per tick turns the whole spiral about once every 16 ticks.
            double rotOff  = age * 0.4;

            for (int arm = 0; arm < 6; arm++) {
                // Six arms are spaced evenly at 60° apart.
                double angle0 = 2.0 * Math.PI * arm / 6.0 + rotOff;
                for (int hi = 0; hi <= hSteps; hi++) {
                    double h = Math.min(hi * hStep, currentHeight);
                    double t = h / FUNNEL_H;

                    // t is measured against full FUNNEL_H, not currentHeight, so a half-grown
                    // column keeps the narrow lower radii instead of stretching.
                    double r = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, t);
                    double ang = angle0 + t * 2.0 * Math.PI * turns;

                    // Particles flow tangentially at ~0.55–0.9 b/t and upward at ~0.09–0.26 b/t
                    double tangSpd = (0.55 + t * 0.35) * fade;
                    double upSpd   = (0.09 + t * 0.17) * fade;
                    double spread  = 0.5;
                    double radOff  = (rng.nextDouble() - 0.5) * spread;
                    double tangOff = (rng.nextDouble() - 0.5) * spread * 0.4;

                    // radOff jitters along the radial direction and tangOff along the tangent, so
                    // the noise stays aligned with the spiral.
                    double px = cx + r * Math.cos(ang) + Math.cos(ang) * radOff  - Math.sin(ang) * tangOff;
                    double pz = cz + r * Math.sin(ang) + Math.sin(ang) * radOff  + Math.cos(ang) * tangOff;
                    double py = cy + h + (rng.nextDouble() - 0.5) * hStep * 0.4;

                    // Velocity: tangential (-sinA, +cosA) + upward
                    double vx = -Math.sin(ang) * tangSpd + (rng.nextDouble() - 0.5) * 0.025;
                    double vz =  Math.cos(ang) * tangSpd + (rng.nextDouble() - 0.5) * 0.025;
                    double vy = upSpd + rng.nextDouble() * 0.01;

                    level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
                }
            }
        }

        /**
         * Ground debris ring.
         * Particles spawn around the funnel base and spiral inward along the
         * floor, clearly attached to the column base.
         */
        private void tickGroundSwirl(Level level, float fade) {
            // Full strength gives 80 particles per tick, and the count drops linearly to 0 as fade
            // falls.
            int count = (int) (80F * fade);
            for (int i = 0; i < count; i++) {
                // Spawn radius runs from 0.3× to 3.8× the base radius, i.e. 4.8 to 60.8 blocks.
                double r     = FUNNEL_BASE_R * (0.3 + rng.nextDouble() * 3.5);
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = cy + rng.nextDouble() * 0.5;

                // Inward (-cosA, -sinA) + tangential
                double inSpd   = 0.06 + rng.nextDouble() * 0.08;
                double tangSpd = 0.22 + rng.nextDouble() * 0.20;
                // fade scales velocity as well as count, so the swirl slows as it fades.
                double vx = (-Math.cos(angle) * inSpd  - Math.sin(angle) * tangSpd) * fade;
                double vz = (-Math.sin(angle) * inSpd  + Math.cos(angle) * tangSpd) * fade;
                double vy = rng.nextDouble() * 0.005;

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Outer debris shards.
         * Particles across the wide outer field drifting outward along the
         * ground — gives the impression of debris being pushed from the tornado wall.
         */
        private void tickOuterDebris(Level level, float fade) {
            // Runs on even ticks only, so at full fade this averages 35 particles per tick.
            int count = (int) (70F * fade);
            for (int i = 0; i < count; i++) {
                // Spawn anywhere from just outside the core to the full outer radius
                double r     = FUNNEL_BASE_R + rng.nextDouble() * 84.0;
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = cy + rng.nextDouble() * 0.6;

                // Outward + gentle upward — stronger outward component at the far edge
                float  frac   = (float)((r - FUNNEL_BASE_R) / 84.0);  // 0 = core, 1 = far edge
                double outSpd = (0.03 + rng.nextDouble() * 0.09) * frac;
                double vx =  Math.cos(angle) * outSpd + (rng.nextDouble() - 0.5) * 0.003;
                double vz =  Math.sin(angle) * outSpd + (rng.nextDouble() - 0.5) * 0.003;
                double vy = rng.nextDouble() * 0.005;

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Block debris chunks.
         * Spawn at random heights along the funnel wall and fling outward + up.
         */
        private void tickBlockDebris(Level level, double currentHeight, float fade) {
            // Skipped until the column is 4 blocks tall and once fade drops below 0.25 (age 245
            // onward).
            if (currentHeight < 4.0 || fade < 0.25f) return;
            int count = (int) (10F * fade);
            for (int i = 0; i < count; i++) {
                boolean isStone = rng.nextBoolean();
                BlockParticleOption block = new BlockParticleOption(ParticleTypes.f_123794_,
                        isStone ? Blocks.f_50069_.m_49966_() : Blocks.f_50652_.m_49966_());
                // t starts at 0.15 so chunks never spawn at the very foot of the wall.
                double t     = 0.15 + rng.nextDouble() * 0.85;
                double h     = t * currentHeight;
                // Places chunks 1.5–7.5 blocks outside the funnel surface at their height.
                double r     = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, t) + 1.5 + rng.nextDouble() * 6.0;
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = cy + h;
                // Strong tangential swirl + outward + upward
                double tangSpd = (6.0 + rng.nextDouble() * 4.0) * fade;
                // Outward speed is not multiplied by fade, unlike the swirl and lift, so chunks
                // are still pushed out while fading.
                double outSpd  = 0.4 + rng.nextDouble() * 0.8;
                double upSpd   = (1.5 + rng.nextDouble() * 2.5) * fade;
                double vx = -Math.sin(angle) * tangSpd + Math.cos(angle) * outSpd;
                double vz =  Math.cos(angle) * tangSpd + Math.sin(angle) * outSpd;
                double vy = upSpd;
                level.m_7106_(block, px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Helical color band.
         * 12 phase-separated streams snake up the funnel shell in a tight
         * spiral, creating a swirling stripe that winds around the tornado.
         * Streams are kept close to the funnel radius.
         */
        private void tickHelicalBand(Level level, double currentHeight, float fade) {
            if (currentHeight < 2.0 || fade < 0.2f) return;

            // Pick one of the phase-separated streams (12 in total)
            int bandIdx = (age / 3) % 12;
            double bandOffset = 2.0 * Math.PI * bandIdx / 12.0;

            // Spiral geometry — 4.5 turns over the full height
            double turns  = 4.5;
            // The segment starts in the lower half of the current column and is clamped so it
            // never rises past the tip.
            double segStart = rng.nextDouble() * currentHeight * 0.5;
            double segEnd   = segStart + currentHeight * (0.3 + rng.nextDouble() * 0.5);
            segEnd = Math.min(segEnd, currentHeight);

            // At 0.2-block spacing, a 40-block segment means about 200 particles in a single call.
            double hStep  = 0.2;
            int    steps  = (int) Math.ceil((segEnd - segStart) / hStep);
            double rotOff = age * 0.05;

            for (int si = 0; si <= steps; si++) {
                double h = segStart + si * hStep;
                // Because of rounding up, the last step can overshoot segEnd; this stops it there.
                if (h > segEnd) break;
                double t = h / FUNNEL_H;

                double r     = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, t);
                double angle = bandOffset + t * 2.0 * Math.PI * turns + rotOff;

                double px = cx + r * Math.cos(angle);
                double pz = cz + r * Math.sin(angle);
                double py = cy + h;

                // Strong tangential — particles race around the helix
                double vx = -Math.sin(angle) * 0.35 * fade;
                double vz =  Math.cos(angle) * 0.35 * fade;
                double vy = 0.06 + rng.nextDouble() * 0.06;  // slow rise along the band

                level.m_7106_(ModParticles.SOLID_SQUARE.get(), px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Draws a bolt from near the funnel foot up to a random 35–100% of the current height,
         * twisting around the axis as it climbs.
         */
        private void tickStreak(Level level, double currentHeight, float fade) {
            if (currentHeight < 2.0 || fade < 0.2f) return;
            double startAngle = rng.nextDouble() * 2.0 * Math.PI;
            double arcFrac    = 0.35 + rng.nextDouble() * 0.65;
            double arcH       = currentHeight * arcFrac;

            // Start near ground (slight radius variation keeps it off the very centre)
            double t1 = arcH / FUNNEL_H;
            // lerp at t = 0 is just FUNNEL_BASE_R; the Math.max(0.5, …) below keeps the radius
            // from ever reaching the centre.
            double r1 = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, 0.0) + (rng.nextDouble() - 0.5) * 1.5;
            double x1 = cx + Math.max(0.5, r1) * Math.cos(startAngle);
            double z1 = cz + Math.max(0.5, r1) * Math.sin(startAngle);
            double y1 = cy + rng.nextDouble() * 1.5;

            // End at arcH with moderate spiral, staying inside the funnel
            double endAngle = startAngle + Math.PI * 4.5 * t1 + (rng.nextDouble() - 0.5) * 0.8;
            double r2 = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, t1) + (rng.nextDouble() - 0.5) * 2.0;
            double x2 = cx + Math.max(0.5, r2) * Math.cos(endAngle);
            double z2 = cz + Math.max(0.5, r2) * Math.sin(endAngle);
            double y2 = cy + arcH;

            HitenLightningManager.spawnBolt(x1, y1, z1, x2, y2, z2);
        }

        /**
         * Centre burst — moderate upward burst from the column core.
         * Particles rise from near the ground inside the core with a mild swirl.
         */
        private void tickInnerBurst(Level level, double currentHeight, float fade) {
            // Runs every 6 ticks at full strength, giving 55 particles per call.
            if (currentHeight < 3.0 || fade < 0.25f) return;
            int count = (int) (55F * fade);
            for (int i = 0; i < count; i++) {
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                // 16 × 1.8 = 28.8-block spread, reaching well beyond the 16-block base radius.
                double r     = rng.nextDouble() * FUNNEL_BASE_R * 1.8;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = cy + rng.nextDouble() * 2.5;

                // Mild tangential swirl + moderate upward
                double tangSpd = (0.10 + rng.nextDouble() * 0.12) * fade;
                double vx = -Math.sin(angle) * tangSpd;
                double vz =  Math.cos(angle) * tangSpd;
                double vy = (0.09 + rng.nextDouble() * 0.14) * fade;

                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Outer ring pulse.
         * A sparse ring of particles spawns ~1 block apart at a random radius
         * within the outer band, each shooting outward gently.
         */
        private void tickOuterRingPulse(Level level, float fade) {
            if (fade < 0.3f) return;
            // Ring radius is picked between 32 and 100 blocks.
            double r = FUNNEL_APEX_R + rng.nextDouble() * (OUTER_RADIUS - FUNNEL_APEX_R);
            // Place particles roughly 1 block apart around the full circumference
            int steps = Math.max(1, (int) Math.ceil(2.0 * Math.PI * r / 1.0));
            // frac uses the base radius, unlike r, so even the innermost ring moves at (32−16)/84
            // ≈ 0.19 of full outward speed.
            float frac = (float)((r - FUNNEL_BASE_R) / (OUTER_RADIUS - FUNNEL_BASE_R));
            for (int i = 0; i < steps; i++) {
                double angle = 2.0 * Math.PI * i / steps;
                double px = cx + r * Math.cos(angle);
                double pz = cz + r * Math.sin(angle);
                double py = cy + rng.nextDouble() * 0.6;
                double radSpd = (0.03 + rng.nextDouble() * 0.06) * frac;
                double vx = Math.cos(angle) * radSpd;
                double vz = Math.sin(angle) * radSpd;
                double vy = rng.nextDouble() * 0.004;
                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }
        }

        /**
         * Apex flash.
         * A slowly drifting cloud at the top of the fully-formed funnel plus
         * scattered solid-square shards around the apex.
         * Triggered on the tick the tornado reaches full height.
         */
        private void spawnApexFlash(Level level) {
            // Placed at full FUNNEL_H, which holds because the only caller fires when age equals
            // FORM_TICKS.
            double apexY = cy + FUNNEL_H;

            // Gentle drift around the apex
            for (int i = 0; i < 40; i++) {
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double r     = rng.nextDouble() * FUNNEL_APEX_R * 1.4;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = apexY + (rng.nextDouble() - 0.5) * 6.0;
                // Mild lateral + upward
                double vx = (rng.nextDouble() - 0.5) * 0.018;
                double vy = 0.006 + rng.nextDouble() * 0.016;
                double vz = (rng.nextDouble() - 0.5) * 0.018;
                level.m_7106_(ParticleTypes.f_123777_, px, py, pz, vx, vy, vz);
            }

            // Scattered Solid Square shards across the apex
            for (int i = 0; i < 45; i++) {
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double r     = rng.nextDouble() * FUNNEL_APEX_R * 1.0;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = apexY + (rng.nextDouble() - 0.5) * 4.0;
                // Random velocity on every axis so cubes scatter in all directions
                double vx = (rng.nextDouble() - 0.5) * 0.22;
                double vy = (rng.nextDouble() - 0.5) * 0.22;
                double vz = (rng.nextDouble() - 0.5) * 0.22;
                level.m_7106_(ModParticles.SOLID_SQUARE.get(), px, py, pz, vx, vy, vz);
            }

        }

        /**
         * Random lightning formation sequence.
         * Spawns one bolt at a random offset angle around the vortex core,
         * striking down to the column base (cy).
         */
        private void spawnInitialBolts() {
            // Only called at age 5, so by then the column is only about 4.5 blocks tall.
            double angle   = rng.nextDouble() * 2.0 * Math.PI;
            double r       = 20.0 + rng.nextDouble() * 12.0;
            double strikeX = cx + r * Math.cos(angle);
            double strikeZ = cz + r * Math.sin(angle);
            double skyY    = cy + 18.0 + rng.nextDouble() * 8.0;
            HitenLightningManager.spawnBolt(strikeX, skyY, strikeZ, strikeX, cy, strikeZ);
        }

        /**
         * Fires at ages 22, 102 and 182; at 262 the effect is already gone, and the fade > 0.3
         * check cuts off only ticks past age 242.
         */
        private void tickLightningStrike() {
            double angle    = rng.nextDouble() * 2.0 * Math.PI;
            // Strikes land 20–34 blocks out, beyond the 16-block base radius.
            double r        = 20.0 + rng.nextDouble() * 14.0;
            double strikeX  = cx + r * Math.cos(angle);
            double strikeZ  = cz + r * Math.sin(angle);
            double skyY     = cy + 18.0 + rng.nextDouble() * 8.0;
            HitenLightningManager.spawnBolt(strikeX, skyY, strikeZ, strikeX, cy, strikeZ);
        }

        /**
         * Inner sparkles.
         * Fast solid-square particles spiralling inside the funnel at random heights,
         * adding visual variety between the ribbon samples.
         */
        private void tickWhiteSparkles(Level level, double currentHeight, float fade) {
            if (currentHeight < 1.0) return;
            int count = (int) (10F * fade);
            for (int i = 0; i < count; i++) {
                double t     = rng.nextDouble();
                double h     = t * currentHeight;
                // Stay around the funnel radius at this height
                double r     = lerp(FUNNEL_BASE_R, FUNNEL_APEX_R, t) * (0.4 + rng.nextDouble() * 0.8);
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double px    = cx + r * Math.cos(angle);
                double pz    = cz + r * Math.sin(angle);
                double py    = cy + h;

                // Strong tangential swirl + upward
                double tangSpd = (3.0 + t * 4.0) * fade;
                double vx = -Math.sin(angle) * tangSpd + (rng.nextDouble() - 0.5) * 0.05;
                double vz =  Math.cos(angle) * tangSpd + (rng.nextDouble() - 0.5) * 0.05;
                double vy = (0.5 + t * 1.5) * fade;

                level.m_7106_(ModParticles.SOLID_SQUARE.get(), px, py, pz, vx, vy, vz);
            }
        }

        // ── Helpers ──────────────────────────────────────────────────────────

        private void spawnArc(Level level, double x1, double y1, double z1, double x2, double y2, double z2, int depth) {
            // Midpoint displacement: each level splits the segment in two, so depth d ends in 2^d
            // straight segments. Displacement shrinks with depth, giving fine jitter near the
            // leaves.
            if (depth <= 0) { drawSeg(level, x1, y1, z1, x2, y2, z2); return; }
            double mx = (x1+x2)*0.5, my = (y1+y2)*0.5, mz = (z1+z2)*0.5;
            double dx = x2-x1, dy = y2-y1, dz = z2-z1;
            double len = Math.sqrt(dx*dx+dy*dy+dz*dz);
            double disp = len * 0.38 * (depth/3.0);
            double pa = rng.nextDouble() * 2.0 * Math.PI;
            mx += Math.cos(pa) * disp * 0.55;
            mz += Math.sin(pa) * disp * 0.55;
            my += (rng.nextDouble() - 0.5) * disp * 0.55;
            spawnArc(level, x1,y1,z1, mx,my,mz, depth-1);
            spawnArc(level, mx,my,mz, x2,y2,z2, depth-1);
        }

        private void drawSeg(Level level, double x1, double y1, double z1, double x2, double y2, double z2) {
            double dx=x2-x1, dy=y2-y1, dz=z2-z1;
            double len = Math.sqrt(dx*dx+dy*dy+dz*dz);
            // Segments shorter than 0.01 are skipped to avoid dividing by a near-zero length.
            if (len < 0.01) return;
            // One square every 0.12 blocks; the loop includes both endpoints, so neighbouring
            // segments share a particle at their joint.
            int steps = Math.max(1, (int) Math.ceil(len / 0.12));
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                        x1+dx*t, y1+dy*t, z1+dz*t, 0,0,0);
            }
        }
    }

    /**
     * t is clamped to [0, 1], so heights past FUNNEL_H never give radii beyond APEX_R. The result
     * is narrowed to float precision.
     */
    private static float lerp(double a, double b, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return (float)(a + (b - a) * t);
    }
}
