package com.obsadex.jujutsuslop;

import java.util.Random;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only electric field particle effect.
 *
 * <p>The field is drawn on the ground plane around the centre:
 * <ul>
 *   <li>A dense moulding ring at the base (the perimeter wall)</li>
 *   <li>Upright and flat fractal lightning arcs along the rim</li>
 *   <li>Upward spray particles and a small central discharge cluster</li>
 *   <li>Short tendrils reaching inward from the rim</li>
 * </ul>
 *
 * <p>All particles use {@link ModParticles#SOLID_SQUARE}.
 */
@OnlyIn(Dist.CLIENT)
public final class SmsElectricField {

    private SmsElectricField() {}

    private static final double RADIUS             = 15.0;
    private static final double RING_PARTICLE_GAP  = 0.14;   // dense moulding spacing
    private static final double ARC_PARTICLE_GAP   = 0.07;   // finer gap → smoother curves
    private static final int    ARC_DEPTH          = 4;       // 16-segment curve
    private static final double DISP_FACTOR        = 0.58;   // midpoint displacement relative to length
    private static final double BRANCH_CHANCE      = 0.50;   // chance of a branch per subdivision

    // ── Public entry point ────────────────────────────────────────────────────

    public static void spawnEffect(Level level, double cx, double cy, double cz) {
        Random rng = new Random();
        // Raised 0.08 above the centre so ground particles sit just over the surface.
        double ringY = cy + 0.08;

        // ── 1. Ground moulding ring ───────────────────────────────────────────
        spawnGroundRing(level, rng, cx, ringY, cz);

        // ── 2. Upright arcs rising from the rim ───────────────────────────────
        int upCount = 18 + rng.nextInt(7);
        // Between 18 and 24 upright arcs.
        for (int i = 0; i < upCount; i++) {
            double angle  = 2 * Math.PI * rng.nextDouble();
            double sx = cx + RADIUS * Math.cos(angle);
            double sz = cz + RADIUS * Math.sin(angle);
            double high = 2.0 + rng.nextDouble() * 3.5;
            // The horizontal lean scales with height, so a 4-block arc drifts at most 1 block each
            // way.
            double ex = sx + (rng.nextDouble() - 0.5) * high * 0.5;
            double ez = sz + (rng.nextDouble() - 0.5) * high * 0.5;
            spawnArcSegment(level, rng, sx, ringY, sz, ex, ringY + high, ez, ARC_DEPTH, true);
        }

        // ── 3. Ground flat arcs crawling along the rim ────────────────────────
        int flatCount = 8 + rng.nextInt(6);
        for (int i = 0; i < flatCount; i++) {
            double startAngle  = 2 * Math.PI * rng.nextDouble();
            // The span ranges from 0.2π to 0.85π radians, roughly 36° to 153° of rim.
            double arcSpan     = Math.PI * (0.2 + rng.nextDouble() * 0.65);
            double endAngle    = startAngle + arcSpan;

            double sx = cx + RADIUS * Math.cos(startAngle);
            double sz = cz + RADIUS * Math.sin(startAngle);
            double ex = cx + RADIUS * Math.cos(endAngle);
            double ez = cz + RADIUS * Math.sin(endAngle);
            // A jitter of ±0.075 keeps flat arcs from lying exactly on the ring.
            double sy = ringY + (rng.nextDouble() - 0.5) * 0.15;
            double ey = ringY + (rng.nextDouble() - 0.5) * 0.15;

            spawnArcSegment(level, rng, sx, sy, sz, ex, ey, ez, ARC_DEPTH, false);
        }

        // ── 4. Ground upward sprays ───────────────────────────────────────────
        spawnSprays(level, rng, cx, ringY, cz, 140);

        // ── 5. Central static discharge cluster ───────────────────────────────
        for (int i = 0; i < 70; i++) {
            // Discharge particles stay within 2.8 blocks of the centre.
            double r = rng.nextDouble() * 2.8;
            double a = 2 * Math.PI * rng.nextDouble();
            double py = ringY + rng.nextDouble() * 0.5;
            double vx = (rng.nextDouble() - 0.5) * 0.12;
            double vy = rng.nextDouble() * 0.08;
            double vz = (rng.nextDouble() - 0.5) * 0.12;
            level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                cx + r * Math.cos(a), py, cz + r * Math.sin(a),
                vx, vy, vz);
        }

        // ── 6. Rim tendrils reaching inward ───────────────────────────────────
        int branchCount = 10 + rng.nextInt(6);
        for (int i = 0; i < branchCount; i++) {
            double angle  = 2 * Math.PI * rng.nextDouble();
            double rimX   = cx + RADIUS * Math.cos(angle);
            double rimZ   = cz + RADIUS * Math.sin(angle);
            // Tendrils reach 35–75 % of the radius inward, which is 5.25 to 11.25 blocks.
            double reach  = RADIUS * (0.35 + rng.nextDouble() * 0.40);
            double endX   = cx + (RADIUS - reach) * Math.cos(angle);
            double endZ   = cz + (RADIUS - reach) * Math.sin(angle);
            // Depth 2 with no branching gives each tendril four straight segments.
            spawnArcSegment(level, rng, rimX, ringY, rimZ, endX, ringY, endZ, 2, false);
        }
    }

    // ── Ring of moulding particles at the base ────────────────────────────────

    /**
     * Lays a dense ring of particles along the boundary circle plus a second
     * slightly inset, sparser row, giving a "crown moulding" look at the base.
     */
    private static void spawnGroundRing(Level level, Random rng,
                                         double cx, double cy, double cz) {
        double circumference = 2 * Math.PI * RADIUS;
        // Example: 2π·15 ≈ 94.2, and 94.2 / 0.14 rounds up to 674 particles.
        int ringParticles = (int) Math.ceil(circumference / RING_PARTICLE_GAP);

        // Outer ring — full radius
        for (int i = 0; i < ringParticles; i++) {
            double angle = 2 * Math.PI * i / ringParticles;
            double px = cx + RADIUS * Math.cos(angle);
            double pz = cz + RADIUS * Math.sin(angle);
            double py = cy + (rng.nextDouble() - 0.5) * 0.12;   // slight height jitter
            // Small random radial drift, inward or outward
            double nudge = (rng.nextDouble() - 0.5) * 0.06;
            double jx = Math.cos(angle) * nudge;
            double jz = Math.sin(angle) * nudge;
            double vy = rng.nextDouble() * 0.03;                   // slow rise
            level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                px, py, pz, jx, vy, jz);
        }

        // Inner ring at 92% radius — gives the wall "depth / shell" appearance
        double innerR = RADIUS * 0.92;
        // Spacing here is 1.6× wider: 2π·13.8 ≈ 86.7, and 86.7 / 0.224 rounds up to 388 particles.
        int innerParticles = (int) Math.ceil(2 * Math.PI * innerR / (RING_PARTICLE_GAP * 1.6));
        for (int i = 0; i < innerParticles; i++) {
            // Shifts the inner ring by half of its own spacing.
            double angle = 2 * Math.PI * i / innerParticles + Math.PI / innerParticles; // offset by half step
            double px = cx + innerR * Math.cos(angle);
            double pz = cz + innerR * Math.sin(angle);
            level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                px, cy, pz, 0, 0, 0);
        }
    }

    // ── Fractal lightning (recursive midpoint displacement) ──────────────────

    private static void spawnArcSegment(Level level, Random rng,
                                         double x1, double y1, double z1,
                                         double x2, double y2, double z2,
                                         int depth, boolean allowBranches) {
        // Recursion ends at depth 0, so ARC_DEPTH 4 splits one arc into 16 straight segments, plus
        // any branches.
        if (depth <= 0) {
            drawSegment(level, x1, y1, z1, x2, y2, z2);
            return;
        }

        double mx = (x1 + x2) * 0.5;
        double my = (y1 + y2) * 0.5;
        double mz = (z1 + z2) * 0.5;

        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Displacement shrinks as depth falls: 0.58 × len at depth 4, down to 0.145 × len at depth
        // 1.
        double disp = len * DISP_FACTOR * ((double) depth / ARC_DEPTH);
        double perpAngle = rng.nextDouble() * 2 * Math.PI;

        mx += Math.cos(perpAngle) * disp;
        mz += Math.sin(perpAngle) * disp;
        // Vertical offset is scaled to 35 % of disp, so arcs wander mostly sideways.
        my += (rng.nextDouble() - 0.5) * disp * 0.35; // tighter vertical wobble

        spawnArcSegment(level, rng, x1, y1, z1, mx, my, mz, depth - 1, allowBranches);
        spawnArcSegment(level, rng, mx, my, mz, x2, y2, z2, depth - 1, allowBranches);

        // Branches only where allowed; branches themselves never branch again
        if (allowBranches && depth >= 2 && rng.nextFloat() < BRANCH_CHANCE) {
            double branchLen = len * (0.25 + rng.nextDouble() * 0.35);
            double branchAngle = rng.nextDouble() * 2 * Math.PI;
            double bx = mx + Math.cos(branchAngle) * branchLen;
            double bz = mz + Math.sin(branchAngle) * branchLen;
            double by = my + rng.nextDouble() * branchLen * 0.6;
            spawnArcSegment(level, rng, mx, my, mz, bx, by, bz, depth - 1, false);
        }
    }

    private static void drawSegment(Level level,
                                     double x1, double y1, double z1,
                                     double x2, double y2, double z2) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Near-zero segments are skipped.
        if (len < 0.01) return;

        int steps = Math.max(1, (int)(Math.ceil(len / ARC_PARTICLE_GAP)));
        // The loop is inclusive, so both endpoints are drawn and a joint shared by two segments
        // gets two particles.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                x1 + dx * t,
                y1 + dy * t,
                z1 + dz * t,
                0, 0, 0);
        }
    }

    // ── Upward sprays ─────────────────────────────────────────────────────────

    private static void spawnSprays(Level level, Random rng,
                                     double cx, double cy, double cz,
                                     int count) {
        for (int i = 0; i < count; i++) {
            double angle  = 2 * Math.PI * rng.nextDouble();
            // Sprays cluster around the rim
            double rDist  = RADIUS * (0.85 + rng.nextDouble() * 0.30);

            double px = cx + rDist * Math.cos(angle);
            double pz = cz + rDist * Math.sin(angle);
            double py = cy + rng.nextDouble() * 0.5;

            double speed = 0.08 + rng.nextDouble() * 0.22;
            double vx    = Math.cos(angle) * speed;
            double vz    = Math.sin(angle) * speed;
            double vy    = rng.nextDouble() * 0.14;

            level.m_7106_(ModParticles.SOLID_SQUARE.get(),
                px, py, pz, vx, vy, vz);
        }
    }
}
