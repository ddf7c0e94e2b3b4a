package com.obsadex.jujutsuslop.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Data object for a single in-progress SMS distortion sphere.
 *
 * Timeline (all driven by ticks since creation):
 *   0  → 12   Sphere opens to full radius (fast ease-out)
 *   0  → 60   Full lifespan; strength fades out after the first 20%
 */
@OnlyIn(Dist.CLIENT)
public class SmsDistortionEffect {

    // Visual constants
    public static final float MAX_RADIUS   = 22.0F;
    public static final float SPHERE_WIDTH = 2.5F;   // innerSphereRadius = sphere radius - SPHERE_WIDTH
    public static final int   DURATION     = 60;     // total ticks before removal

    public int  currentTime = 0;
    public Vec3 position;

    public SmsDistortionEffect(Vec3 pos) {
        this.position = pos;
    }

    /** @return true when the effect should be removed. */
    public boolean tick() {
        // The counter clamps at DURATION, so removal is reported on the 60th tick and further
        // calls keep returning true.
        currentTime = Mth.m_14045_(currentTime + 1, 0, DURATION);
        return currentTime == DURATION;
    }

    /** 0-to-1 progress over the effect's lifespan. */
    public float getPercent(float pticks) {
        // Partial ticks push progress between whole ticks so the value moves smoothly each frame;
        // at currentTime 30 and pticks 0.5 the result is 30.5 / 60 = 0.508.
        return Mth.m_14036_((currentTime + pticks) / DURATION, 0.0F, 1.0F);
    }

    /**
     * Returns the current sphere radius, snapping open quickly (ease-out) so
     * the sphere "pops" into existence rather than growing slowly.
     */
    public float getSphereRadius(float pticks) {
        // The radius reaches full size after 12 ticks; at tick 6 t is 0.5, easeOut gives 0.75 and
        // the radius is 16.5.
        float fastPercent = Math.min(1.0F, (currentTime + pticks) / 12.0F);
        return easeOut(fastPercent) * MAX_RADIUS;
    }

    /** The inner distortion boundary, always a fixed offset inside the outer radius. */
    public float getInnerSphereRadius(float pticks) {
        // Clamped at zero because the outer radius is below SPHERE_WIDTH during the first frames.
        return Math.max(0.0F, getSphereRadius(pticks) - SPHERE_WIDTH);
    }

    /**
     * Global strength multiplier fed to the shader. Fades out with a smoothstep
     * curve over the last 80% of the lifespan.
     */
    public float getEffectStrength(float pticks) {
        float p     = getPercent(pticks);
        // Strength stays at full for the first 20% of life (12 ticks); at p = 0.6 fadeP is 0.5, so
        // smoothstep gives 0.5 and the strength is 0.5.
        float fadeP = Math.max(0.0F, (p - 0.2F) / 0.8F);
        return 1.0F - fadeP * fadeP * (3.0F - 2.0F * fadeP);  // smoothstep
    }

    /** Quadratic ease-out: starts fast, decelerates to 1. */
    private static float easeOut(float t) { return 1.0F - (1.0F - t) * (1.0F - t); }
}
