package com.obsadex.jujutsuslop.client.purelove;

import java.util.Random;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera shake for Pure Love.
 *
 * <ul>
 *   <li><b>Build</b> is a tremor that grows over a given duration and then stops, together with
 *       a FOV squeeze.
 *   <li><b>Hit</b> is a short jolt: decaying yaw/pitch jitter, a damped pitch recoil, a roll and
 *       a FOV punch. Starting a hit ends any build.
 * </ul>
 *
 * <p>Everything is added on top of the angles and FOV already in the events and is timed by
 * wall-clock.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
final class PureLoveShake {

    private static final Random RNG = new Random();

    /** -1 while idle; otherwise when the current build started. */
    private static long buildStart = -1;
    private static double buildSeconds = 0.5;
    private static double buildPeak;

    /** When the current hit started (-1 while idle), and how hard it lands. */
    private static long hitStart = -1;
    private static double hitPeak;

    private PureLoveShake() {
    }

    /**
     * Starts a build, replacing any build in progress. Ignored for a non-positive intensity.
     *
     * @param seconds   how long the build lasts
     * @param intensity how hard it ends
     */
    static void build(double seconds, double intensity) {
        if (intensity <= 0) {
            return;
        }
        buildStart = System.nanoTime();
        buildSeconds = seconds;
        buildPeak = intensity;
    }

    /**
     * Starts a hit and ends any build in progress.
     */
    static void hit(double intensity) {
        if (intensity <= 0) {
            return;
        }
        // Don't replace a recent hit whose decayed jolt is still stronger than the new one.
        double ageNow = hitStart < 0 ? 9 : since(hitStart);
        // A hit's jolt decays as exp(-age/0.075). For example, a 1.0 hit 0.1 s old is still about
        // 0.26 strong, so a new 0.2 hit is dropped; past 0.30 s any new hit replaces it.
        if (ageNow < 0.30 && hitPeak * Math.exp(-ageNow / 0.075) > intensity) {
            return;
        }
        hitStart = System.nanoTime();
        hitPeak = intensity;
        // A hit ends any running build.
        buildStart = -1;
    }

    private static double since(long start) {
        // Uses nanoTime, so the timing follows wall-clock time and ignores ticks and pause.
        return (System.nanoTime() - start) / 1_000_000_000.0;
    }

    /** Rising intensity while a build runs; 0 once it has lasted its duration. */
    private static double build() {
        if (buildStart < 0) {
            return 0;
        }
        // For a non-positive duration, t is infinite or NaN. Either way the build returns 0
        // without shaking; for NaN the comparison fails and the result is NaN, which is still not
        // above 0.
        double t = since(buildStart) / buildSeconds;
        if (t >= 1) {
            return 0;
        }
        // ease in
        return t * t * buildPeak;
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles e) {
        double rumble = build();

        if (rumble > 0) {
            // Build: random yaw/pitch offset each frame; no roll.
            e.setYaw((float) (e.getYaw() + (RNG.nextDouble() - 0.5) * 2.4 * rumble));
            e.setPitch((float) (e.getPitch() + (RNG.nextDouble() - 0.5) * 1.6 * rumble));
        }

        if (hitStart < 0) {
            return;
        }
        double t = since(hitStart);
        // Hits expire after one second; the FOV code reads hitStart without expiring it, so this
        // handler is what resets it.
        if (t > 1.0) {
            hitStart = -1;
            return;
        }
        // random jitter decaying with a ~75 ms time constant
        double jitter = hitPeak * 62.0 * Math.exp(-t / 0.075);
        // damped oscillating pitch recoil
        double lift = hitPeak * 7.5 * Math.exp(-t * 6.5) * Math.cos(t * 23.0);
        // damped oscillating roll
        double tilt = hitPeak * 5.0 * Math.exp(-t * 6.0) * Math.sin(t * 31.0 + 0.6);

        e.setYaw((float) (e.getYaw() + (RNG.nextDouble() - 0.5) * jitter));
        e.setPitch((float) (e.getPitch() + (RNG.nextDouble() - 0.5) * jitter * 0.5 - lift));
        e.setRoll((float) (e.getRoll() + tilt));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // leave the FOV alone when it isn't the configured one
        if (!e.usedConfiguredFov()) {
            return;
        }
        // a build narrows the FOV...
        double squeeze = build() * 7.0;
        // ...and a hit widens it in a damped pulse
        double punch = 0;
        if (hitStart >= 0) {
            double t = since(hitStart);
            punch = hitPeak * 20.0 * Math.exp(-t * 7.5) * Math.cos(t * 12.0);
        }
        // The FOV is left untouched when neither effect contributes.
        if (squeeze != 0 || punch != 0) {
            e.setFOV(e.getFOV() - squeeze + punch);
        }
    }
}
