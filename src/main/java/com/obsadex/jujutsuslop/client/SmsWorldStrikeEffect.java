/*
 * Plays a lightning strike built from JAGGED_SPARK particles. start adds a Strike to the static
 * ACTIVE list and, when the client level is present, also adds a SmsVolumetricLightningParticle at
 * the same point. clientTick must run once per client tick to advance every strike and drop those
 * whose tick returns false. Each Strike builds its trunk and branch segments once, then redraws
 * them on set ticks through draw, adds a burst of ground cracks on its first tick and raises a
 * crown of splinters every third tick.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SmsWorldStrikeEffect {
    private SmsWorldStrikeEffect() {}

    /**
     * Shared by start and clientTick. A strike stays here until its tick returns false.
     */
    private static final List<Strike> ACTIVE = new ArrayList<>();

    public static void start(double x, double y, double z) {
        ACTIVE.add(new Strike(x, y, z));
        Minecraft mc = Minecraft.m_91087_();
        // With no level, the strike is still recorded and ticks, but the volumetric particle is
        // skipped.
        if (mc.f_91073_ != null) {
            mc.f_91061_.m_107344_(new SmsVolumetricLightningParticle(mc.f_91073_, new Vec3(x, y, z)));
        }
    }

    public static void clientTick(Level level) {
        Iterator<Strike> it = ACTIVE.iterator();
        while (it.hasNext()) if (!it.next().tick(level)) it.remove();
    }

    private static final class Strike {
        private final double x, y, z;
        private final Random random;
        /**
         * Each entry holds six doubles: start x, y, z, then end x, y, z.
         */
        private final List<double[]> trunk = new ArrayList<>();
        private final List<double[]> branches = new ArrayList<>();
        private int age;

        Strike(double x, double y, double z) {
            this.x = x; this.y = y; this.z = z;
            // The seed comes from position, so strikes at the same spot repeat the same bolt and
            // spark jitter.
            this.random = new Random(Double.doubleToLongBits(x * 31 + z * 17 + y));
            buildBolt();
        }

        // Zigzag trunk from 46 blocks above down to the strike point, with occasional side branches.
        private void buildBolt() {
            double px = x + (random.nextDouble() - 0.5) * 1.5;
            double py = y + 46;
            double pz = z + (random.nextDouble() - 0.5) * 1.5;
            int nodes = 18;
            for (int i = 1; i <= nodes; i++) {
                double t = i / (double) nodes;
                // Jitter shrinks toward the ground, from about ±1.575 near the top to ±0.175 at
                // the strike point.
                double nx = x + (random.nextDouble() - 0.5) * (2.8 * (1.0 - t) + 0.35);
                double ny = y + 46 * (1.0 - t);
                double nz = z + (random.nextDouble() - 0.5) * (2.8 * (1.0 - t) + 0.35);
                trunk.add(new double[]{px, py, pz, nx, ny, nz});
                // Only i = 6, 9, 12 and 15 pass, giving four branches.
                if (i > 3 && i < nodes - 2 && i % 3 == 0) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double reach = 3.0 + random.nextDouble() * 6.0;
                    // A branch ends 3 to 9 out sideways and 1 to 5 below its node.
                    branches.add(new double[]{nx, ny, nz, nx + Math.cos(angle) * reach, ny - 1.0 - random.nextDouble() * 4.0, nz + Math.sin(angle) * reach});
                }
                px = nx;
                py = ny;
                pz = nz;
            }
        }

        // Returns false once the strike has finished.
        boolean tick(Level level) {
            if (age == 0) impact(level);
            // The trunk is redrawn at ages 0, 1, 3, 6, 8, 14, 21 and 27. Gap is the spacing
            // between sparks, so 0.20 at ages 0 and 1 draws a denser bolt than 0.34.
            boolean returnStroke = age == 8 || age == 14 || age == 21 || age == 27;
            if (age <= 1 || age == 3 || age == 6 || returnStroke) {
                double density = age <= 1 ? 0.20 : 0.34;
                for (double[] segment : trunk) draw(level, segment, density, true);
                // Branches appear only at ages 0, 1 and 3 and on the four return strokes.
                if (age <= 3 || returnStroke) for (double[] segment : branches) {
                    draw(level, segment, returnStroke ? 0.48 : 0.31, false);
                }
            }
            // Crowns appear at ages 0, 3, …, 30, with frame cycling through 0, 3 and 6.
            if (age < 32 && age % 3 == 0) spawnSplinterCrown(level, age % 9);
            age++;
            // Age runs from 0 to 34, so tick is called 35 times and returns false on the last
            // call.
            return age < 35;
        }

        private void impact(Level level) {
            // Each of the 72 cracks is two segments joined at a midpoint, and bend swings the
            // outer half further round.
            for (int i = 0; i < 72; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double length = 5.0 + random.nextDouble() * 17.0;
                double bend = (random.nextDouble() - 0.5) * 2.1;
                double sx = x + Math.cos(angle) * 0.3;
                double sz = z + Math.sin(angle) * 0.3;
                double mx = x + Math.cos(angle + bend * 0.18) * length * 0.48;
                double mz = z + Math.sin(angle + bend * 0.18) * length * 0.48;
                double ex = x + Math.cos(angle + bend * 0.34) * length;
                double ez = z + Math.sin(angle + bend * 0.34) * length;
                draw(level, new double[]{sx, y + 0.09, sz, mx, y + 0.42, mz}, 0.38, true);
                draw(level, new double[]{mx, y + 0.42, mz, ex, y + 0.07, ez}, 0.42, true);
            }
        }

        private void spawnSplinterCrown(Level level, int frame) {
            for (int i = 0; i < 36; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The reach grows with frame, up to 16.3 out when frame is 6.
                double radius = 1.2 + random.nextDouble() * (8.5 + frame * 1.1);
                double sx = x + Math.cos(angle) * radius;
                double sz = z + Math.sin(angle) * radius;
                double lean = (random.nextDouble() - 0.5) * 6.5;
                double height = 3.0 + random.nextDouble() * 12.0;
                draw(level, new double[]{sx, y + 0.05, sz, sx + Math.cos(angle) * lean, y + height, sz + Math.sin(angle) * lean}, 0.38, true);
            }
        }

        // Places sparks along the segment, jittered most in its middle; non-core segments skip every third spark.
        private void draw(Level level, double[] s, double gap, boolean core) {
            double dx = s[3] - s[0], dy = s[4] - s[1], dz = s[5] - s[2];
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // At least one step. For example, a length of 46 with a gap of 0.34 gives 136 steps
            // and 137 sparks.
            int steps = Math.max(1, (int) Math.ceil(length / gap));
            for (int i = 0; i <= steps; i++) {
                double t = i / (double) steps;
                // Pin is zero at both ends, so sparks there sit exactly on the endpoints and the
                // jitter peaks mid-segment.
                double pin = Math.sin(Math.PI * t);
                double chaos = core ? 0.22 : 0.34;
                double px = s[0] + dx * t + (random.nextDouble() - 0.5) * chaos * pin;
                double py = s[1] + dy * t + (random.nextDouble() - 0.5) * chaos * 0.55 * pin;
                double pz = s[2] + dz * t + (random.nextDouble() - 0.5) * chaos * pin;
                if (core || i % 3 != 1) level.m_7106_(ModParticles.JAGGED_SPARK.get(), px, py, pz, 0, 0, 0);
            }
        }
    }
}
