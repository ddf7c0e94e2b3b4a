package com.obsadex.jujutsuslop.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side scatter particle manager for Stick of Truth.
 *
 * All particle spawning is driven here in the client world.
 *
 * Composition:
 *   - Initial burst  : several particle layers scattered through a cylinder
 *                      of radius RADIUS around the impact point.
 *   - Sustained smoke: two smoke variants, tapering off linearly over
 *                      SUSTAIN_TICKS.
 *   - Sustained ash  : slowly rising particles with wide horizontal drift,
 *                      also tapering off over SUSTAIN_TICKS.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StickImpactParticleHandler {

    private static final int RADIUS         = 50;
    /**
     * 80 ticks at 20 ticks per second is 4 seconds.
     */
    private static final int SUSTAIN_TICKS  = 80; // 4 s total

    private static boolean active = false;
    private static int tick = 0;
    private static double cx, cy, cz;

    /** Single shared RNG. */
    private static final Random RNG = new Random();

    public static void start(double x, double y, double z) {
        cx = x; cy = y; cz = z;
        tick   = 0;
        active = true;
        // The burst spawns once, right away. Later ticks only add the tapering sustain particles.
        spawnInitialBurst();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips when there is no client world, because scatter calls into it, and while paused,
        // which also holds the countdown.
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        tick++;
        // Density falls from 79/80 on the first tick to 0 on tick 80.
        float density = 1f - tick / (float) SUSTAIN_TICKS;

        // Per-tick counts shrink linearly with density, with at least one of each.
        int smokeCount = (int)(22 * density) + 1;
        // With density 0.5 this gives 11 + 1 = 12 smoke particles and 5 + 1 = 6 ash particles.
        int ashCount   = (int)(10 * density) + 1;
        for (int i = 0; i < smokeCount; i++) spawnSmokeParticle(mc);
        for (int i = 0; i < ashCount;   i++) spawnAshParticle(mc);

        // Cleared after the spawn, so tick 80 still spawns one smoke and one ash particle.
        if (tick >= SUSTAIN_TICKS) {
            active = false;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        tick   = 0;
    }

    // ── Particle types ────────────────────────────────────────────────────────

    private static void spawnInitialBurst() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a world the burst is skipped, while the sustain phase still runs once a world
        // exists.
        if (mc.f_91073_ == null) return;

        // Stationary layer near the ground (y -1 to 2.5).
        for (int i = 0; i < 40; i++)
            scatter(mc, ParticleTypes.f_123812_, -1, 2.5, 0, 0, 0);

        // Stationary layer from y 0 to 6.
        for (int i = 0; i < 120; i++)
            scatter(mc, ParticleTypes.f_123813_, 0, 6, 0, 0, 0);

        // Dense low layer drifting slowly upward.
        for (int i = 0; i < 350; i++)
            scatter(mc, ParticleTypes.f_123755_, -1, 2.5, rng(-0.05, 0.05), rng(0.03, 0.12),  rng(-0.05, 0.05));

        // Tall column from y 0 to 14 rising almost straight up.
        for (int i = 0; i < 250; i++)
            scatter(mc, ParticleTypes.f_123777_, 0, 14, rng(-0.01, 0.01), rng(0.05, 0.09), rng(-0.01, 0.01));

        // High layer up to y 18 with wide horizontal drift.
        for (int i = 0; i < 300; i++)
            scatter(mc, ParticleTypes.f_123783_, -0.5, 18, rng(-0.2, 0.2), rng(0.01, 0.08), rng(-0.2, 0.2));

        // 160 particles from y=-0.5 to 1.5, flung outward and upward.
        for (int i = 0; i < 160; i++)
            scatter(mc, ParticleTypes.f_123759_, -0.5, 1.5, rng(-0.4, 0.4), rng(0.1, 0.6), rng(-0.4, 0.4));
    }

    private static void spawnSmokeParticle(Minecraft mc) {
        // Alternate between two smoke variants to vary rise speed and plume shape.
        if (RNG.nextBoolean()) {
            scatter(mc, ParticleTypes.f_123777_, -1, 5, rng(-0.01,0.01), rng(0.04,0.08), rng(-0.01,0.01));
        } else {
            scatter(mc, ParticleTypes.f_123755_, -1, 4, rng(-0.04,0.04), rng(0.03,0.10), rng(-0.04,0.04));
        }
    }

    private static void spawnAshParticle(Minecraft mc) {
        // Ash rises slowly with wide random horizontal drift.
        scatter(mc, ParticleTypes.f_123783_, 0, 14,
                rng(-0.12, 0.12), rng(0.01, 0.05), rng(-0.12, 0.12));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Spawns a particle at a uniformly-distributed random position within the
     * cylinder [0, RADIUS] × [yMin, yMax]. sqrt() on the radius random gives
     * uniform area distribution across the circle rather than clustering at centre.
     */
    private static <T extends ParticleOptions> void scatter(
            Minecraft mc, T type,
            double yMin, double yMax,
            double vx, double vy, double vz) {
        double angle = RNG.nextDouble() * 2.0 * Math.PI;
        // Because area grows with r², taking the square root of a uniform value spreads points
        // evenly over the disc.
        double r     = Math.sqrt(RNG.nextDouble()) * RADIUS;
        double y     = yMin + RNG.nextDouble() * (yMax - yMin);
        // The y offset is relative to cy, so yMin and yMax are heights measured from the impact
        // point.
        mc.f_91073_.m_7106_(type, cx + Math.cos(angle) * r, cy + y, cz + Math.sin(angle) * r, vx, vy, vz);
    }

    /**
     * Returns a uniform value in [min, max).
     */
    private static double rng(double min, double max) {
        return min + RNG.nextDouble() * (max - min);
    }
}
