/*
 * Draws the Hiten cyclone's lightning as short-lived jagged bolts. spawnBolt turns a start and an
 * end point into SEGMENTS + 1 jittered points and adds the bolt to the shared BOLTS list. Each
 * clientTick call traces any untraced bolt once with JAGGED_SPARK particles, then ages every bolt
 * and removes it once it reaches LIFE ticks. Both static methods work on that one unsynchronised
 * list.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.level.Level;

/** Hiten cyclone lightning: each bolt is a jagged polyline that flickers for a few ticks, traced with spark particles. */
public final class HitenLightningManager {
    public static final int LIFE = 6, SEGMENTS = 10;
    private static final Random RANDOM = new Random();

    public static final class Bolt {
        public final double[] points;
        public int age;
        boolean traced;

        Bolt(double[] points) { this.points = points; }
    }

    private static final List<Bolt> BOLTS = new ArrayList<>();

    public static void spawnBolt(double x1, double y1, double z1, double x2, double y2, double z2) {
        double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        // Jitter grows with bolt length but is capped at 1.5 blocks. A 10-block bolt gets 0.8,
        // while a 30-block bolt would get 2.4 and is held to 1.5.
        double jitter = Math.min(1.5, length * 0.08);
        double[] p = new double[(SEGMENTS + 1) * 3];
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            // The two endpoints stay exact so the bolt joins its two positions. Each interior
            // point moves on every axis by a uniform amount in [-j, j).
            double j = i == 0 || i == SEGMENTS ? 0 : jitter;
            p[i * 3] = x1 + (x2 - x1) * t + (RANDOM.nextDouble() - 0.5) * 2 * j;
            p[i * 3 + 1] = y1 + (y2 - y1) * t + (RANDOM.nextDouble() - 0.5) * 2 * j;
            p[i * 3 + 2] = z1 + (z2 - z1) * t + (RANDOM.nextDouble() - 0.5) * 2 * j;
        }
        BOLTS.add(new Bolt(p));
    }

    public static void clientTick(Level level) {
        for (Bolt b : BOLTS) {
            if (b.traced) continue;
            b.traced = true;
            // Sparks are placed only at points 0 to SEGMENTS - 1, so the final endpoint gets none.
            for (int i = 0; i < SEGMENTS; i++) {
                level.m_7106_(ModParticles.JAGGED_SPARK.get(), b.points[i * 3], b.points[i * 3 + 1], b.points[i * 3 + 2], 0.0, 0.0, 0.0);
            }
        }
        // The age is pre-incremented, so with LIFE 6 a bolt is traced on its first tick and
        // dropped on the sixth call to clientTick.
        BOLTS.removeIf(b -> ++b.age >= LIFE);
    }

    private HitenLightningManager() {}
}
