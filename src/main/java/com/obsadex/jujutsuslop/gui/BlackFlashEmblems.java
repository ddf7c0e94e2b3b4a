/*
 * Draws five small animated emblems as flat colored triangles around a screen point, chosen by
 * index in draw. Each emblem routine describes its shapes in coordinates relative to that point
 * and hands them to a Pen. The Pen turns polylines, strokes and filled fans into feathered quads
 * on one vertex consumer. The time argument drives moving highlights, spins and pulses, and the
 * accent selects which of two fixed reds is used.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Vector tableau emblems used by the bespoke Black Flash art.
 */
public final class BlackFlashEmblems {
    private BlackFlashEmblems() {
    }

    /**
     * Only emblem indices 0 to 4 are drawn; any other value throws before anything is emitted, but
     * only after a Pen has been built.
     */
    public static void draw(GuiGraphics g, int centerX, int centerY, int emblem, double time, int accent) {
        Pen pen = new Pen(g, centerX, centerY, accent);
        switch (emblem) {
            case 0 -> precision(pen, time);
            case 1 -> release(pen, time);
            case 2 -> energy(pen, time);
            case 3 -> recovery(pen, time);
            case 4 -> command(pen, time);
            default -> throw new IllegalArgumentException("Unknown Black Flash emblem: " + emblem);
        }
    }

    /**
     * Each solid path has a second path rotated 180 degrees about the centre. The two traces are
     * offset by 0.5, so their moving highlights stay half a cycle apart.
     */
    private static void precision(Pen pen, double time) {
        pen.path(1.5, pen.main, -14, -10, -7, -15, -2, -15, -2, -7, -7, -2);
        pen.path(1.5, pen.main, 14, 10, 7, 15, 2, 15, 2, 7, 7, 2);
        pen.path(1.2, pen.main, 5, -15, 13, -7, 13, -2, 6, 5);
        pen.path(1.2, pen.main, -5, 15, -13, 7, -13, 2, -6, -5);
        pen.facet(pen.main, 0, -7, 3, 0, 0, 7, -3, 0);
        pen.facet(0xFF09070E, 0, -3, 1, 0, 0, 3, -1, 0);
        pen.path(0.8, pen.dim, -16, -3, -16, 5, -10, 11);
        pen.path(0.8, pen.dim, 16, 3, 16, -5, 10, -11);
        pen.trace(time * 0.22, -14, -10, -7, -15, -2, -15, -2, -7, -7, -2);
        pen.trace(time * 0.22 + 0.5, 14, 10, 7, 15, 2, 15, 2, 7, 7, 2);
    }

    /**
     * The traces run along the two upper bars, started 0.45 of a cycle apart, and move slightly
     * faster than in precision.
     */
    private static void release(Pen pen, double time) {
        pen.path(1.6, pen.main, -12, -14, 8, -14, 3, -9, 3, -5, -4, -5);
        pen.path(1.6, pen.main, -8, -1, 10, -1, 5, 4, 5, 8, -2, 8);
        pen.path(1.6, pen.main, -5, 12, 7, 12, 2, 17);
        pen.path(1.1, pen.main, -13, -9, -13, -4, -9, 0, -13, 4, -13, 10);
        pen.path(0.9, pen.dim, 14, -11, 14, -5, 11, -2);
        pen.path(0.9, pen.dim, 14, 4, 14, 10, 10, 14);
        pen.facet(pen.main, -8, 5, -5, 8, -8, 11, -11, 8);
        pen.stroke(-9, -18, 0, -18, 0.7, pen.dim);
        pen.trace(time * 0.25, -12, -14, 8, -14, 3, -9, 3, -5, -4, -5);
        pen.trace(time * 0.25 + 0.45, -8, -1, 10, -1, 5, 4, 5, 8, -2, 8);
    }

    /**
     * Three identical arms are rotated to 0, 120 and 240 degrees. Each arm has a spark whose phase
     * is shifted by i/3, so the three sparks are staggered by a third of a cycle.
     */
    private static void energy(Pen pen, double time) {
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2.0 / 3.0;
            pen.rotated(angle, 1.5, pen.main, 0, -16, 10, -10, 10, -3, 6, 1, 2, -2, 2, -6, 5, -7);
            pen.rotated(angle, 0.8, pen.dim, -2, -19, 7, -15, 12, -10);
            // As phase goes from 0 to 1 the spark slides from local (2,-14) to (10,-8). It is then
            // rotated with its arm, and its alpha factor sin(phase*pi) is 0 at both ends and 1 at
            // phase 0.5.
            double phase = (time * 0.21 + i / 3.0) % 1.0;
            double localX = 2.0 + phase * 8.0;
            double localY = -14.0 + phase * 6.0;
            double x = localX * Math.cos(angle) - localY * Math.sin(angle);
            double y = localX * Math.sin(angle) + localY * Math.cos(angle);
            pen.stroke(x, y, x + Math.cos(angle) * 1.3, y + Math.sin(angle) * 1.3, 1.2, ArchiveVisuals.alpha(0xFFFF6072, Math.sin(phase * Math.PI)));
        }
        pen.path(0.9, pen.main, 0, -4, 3.5, 2, -3.5, 2, 0, -4);
    }

    /**
     * Like precision, the second of each path pair is the first turned 180 degrees, and the two
     * traces are half a cycle apart.
     */
    private static void recovery(Pen pen, double time) {
        pen.path(1.4, pen.main, -3, -15, -12, -9, -12, 4, -7, 9, -7, 15);
        pen.path(1.4, pen.main, 3, 15, 12, 9, 12, -4, 7, -9, 7, -15);
        pen.path(1.3, pen.main, -8, -6, -3, -9, 2, -4, -3, 1, -8, -2);
        pen.path(1.3, pen.main, 8, 6, 3, 9, -2, 4, 3, -1, 8, 2);
        pen.path(0.8, pen.dim, -16, -6, -16, 8, -11, 13);
        pen.path(0.8, pen.dim, 16, 6, 16, -8, 11, -13);
        pen.stroke(-2, -17, 3, -17, 1.2, pen.main);
        pen.stroke(-3, 17, 2, 17, 1.2, pen.main);
        pen.facet(pen.main, 0, -2, 2, 0, 0, 2, -2, 0);
        pen.trace(time * 0.2, -3, -15, -12, -9, -12, 4, -7, 9, -7, 15);
        pen.trace(time * 0.2 + 0.5, 3, 15, 12, 9, 12, -4, 7, -9, 7, -15);
    }

    private static void command(Pen pen, double time) {
        // Four spiral arms start a quarter turn apart and slowly rotate with time. Each arm is 17
        // segments sweeping 1.7 radians while the radius grows from 3 to 17. Y is squashed by 0.53
        // and shifted up 4 to read as a tilted disc.
        for (int arm = 0; arm < 4; arm++) {
            double start = arm * Math.PI * 0.5 + time * 0.1;
            for (int i = 0; i < 17; i++) {
                double t0 = i / 17.0;
                double t1 = (i + 1) / 17.0;
                double a0 = start + t0 * 1.7;
                double a1 = start + t1 * 1.7;
                double r0 = 3 + t0 * 14;
                double r1 = 3 + t1 * 14;
                double x0 = Math.cos(a0) * r0;
                double y0 = Math.sin(a0) * r0 * 0.53 - 4;
                double x1 = Math.cos(a1) * r1;
                double y1 = Math.sin(a1) * r1 * 0.53 - 4;
                // Even arms are brighter (0.95) than odd ones (0.63), and brightness falls by up
                // to a quarter toward the arm tip. A wide faint stroke sits under each narrow one
                // as a glow.
                double intensity = (arm % 2 == 0 ? 0.95 : 0.63) * (1.0 - t0 * 0.25);
                pen.stroke(x0, y0, x1, y1, 3.1, ArchiveVisuals.alpha(pen.main, 0.055));
                pen.stroke(x0, y0, x1, y1, 1.35 - t0 * 0.4, ArchiveVisuals.alpha(pen.main, intensity));
            }
        }

        // 48 steps of pi/24 make one full turn of a 17 by 7.5 ellipse. Steps 0 to 2 and 24 to 26
        // are skipped, leaving two opposite gaps. Subtracting a share of x tilts the ring.
        for (int i = 0; i < 48; i++) {
            int beat = i % 24;
            if (beat < 3) continue;
            double a0 = Math.PI * i / 24.0;
            double a1 = Math.PI * (i + 1) / 24.0;
            double x0 = Math.cos(a0) * 17.0;
            double y0 = Math.sin(a0) * 7.5;
            double x1 = Math.cos(a1) * 17.0;
            double y1 = Math.sin(a1) * 7.5;
            pen.stroke(x0, y0 - 4 - x0 * 0.18, x1, y1 - 4 - x1 * 0.18, 0.75, ArchiveVisuals.alpha(pen.main, 0.48));
        }

        // The ring repeats every 5.5 time units, growing from radius 2 to 18. Its alpha factor
        // sin(burst*pi)*0.4 fades it in and out.
        double burst = (time / 5.5) % 1.0;
        double ring = 2.0 + burst * 16.0;
        for (int i = 0; i < 36; i++) {
            double a0 = Math.PI * i / 18.0;
            double a1 = Math.PI * (i + 1) / 18.0;
            double x0 = Math.cos(a0) * ring;
            double y0 = Math.sin(a0) * ring * 0.48;
            double x1 = Math.cos(a1) * ring;
            double y1 = Math.sin(a1) * ring * 0.48;
            pen.stroke(x0, y0 - 4 - x0 * 0.25, x1, y1 - 4 - x1 * 0.25, 0.65, ArchiveVisuals.alpha(pen.main, Math.sin(burst * Math.PI) * 0.4));
        }

        // Two twisting strands are offset by pi and run from y=16 up to y=-4, narrowing to nothing
        // as t reaches 1. The moving phase term makes them appear to spin.
        for (int bundle = 0; bundle < 2; bundle++) {
            double rail = bundle * Math.PI;
            for (int i = 0; i < 28; i++) {
                double t0 = i / 28.0;
                double t1 = (i + 1) / 28.0;
                double a0 = t0 * Math.PI * 2.2 - time * 1.05 + rail;
                double a1 = t1 * Math.PI * 2.2 - time * 1.05 + rail;
                double x0 = Math.sin(a0) * (1.0 - t0) * 6.3;
                double y0 = 16.0 - t0 * 20.0;
                double x1 = Math.sin(a1) * (1.0 - t1) * 6.3;
                double y1 = 16.0 - t1 * 20.0;
                // Shine ranges from 0.48 on the far side of the twist (cos = -1) to 1.0 on the
                // near side.
                double shine = 0.48 + 0.52 * (0.5 + 0.5 * Math.cos(a0));
                pen.stroke(x0, y0, x1, y1, 3.4, ArchiveVisuals.alpha(pen.main, 0.065));
                pen.stroke(x0, y0, x1, y1, 1.15, ArchiveVisuals.alpha(pen.main, shine));
            }
            // The particle reuses the strand formula at its own parameter, so it rides exactly on
            // its strand. The two particles are half a cycle apart.
            double particle = (time * 0.23 + bundle * 0.5) % 1.0;
            double a = particle * Math.PI * 2.2 - time * 1.05 + rail;
            double x = Math.sin(a) * (1.0 - particle) * 6.3;
            double y = 16.0 - particle * 20.0;
            pen.facet(0xFFFF7A89, x, y - 1, x + 0.75, y, x, y + 1, x - 0.75, y);
        }

        for (int star = 0; star < 3; star++) {
            double a = star * Math.PI * 2.0 / 3.0 + time * 0.1 + 0.7;
            double x = Math.cos(a) * 17.0;
            double y = Math.sin(a) * 9.0 - 4;
            pen.facet(ArchiveVisuals.alpha(pen.main, 0.65), x, y - 1.2, x + 1.2, y, x, y + 1.2, x - 1.2, y);
        }
        pen.path(0.8, pen.dim, -4, -15, 0, -18, 4, -15);
        pen.stroke(0, -15, 0, -10, 0.8, ArchiveVisuals.alpha(pen.main, 0.65));
        // Flame brightness stays between 0.75 and 1.0. Cubing the 0..1 sine makes it sit low and
        // flare briefly.
        double flame = 0.75 + 0.25 * Math.pow(0.5 + 0.5 * Math.sin(time * 1.05), 3);
        pen.facet(ArchiveVisuals.alpha(pen.main, flame), 0, -8, 1, -4, 0, 0, -1, -4);
        pen.facet(ArchiveVisuals.alpha(pen.main, flame), -4, -4, 0, -5, 4, -4, 0, -3);
        pen.facet(0xFFFFB1B9, 0, -6, 1, -4, 0, -2, -1, -4);
    }

    /**
     * The consumer and matrix are fetched once in the constructor, so every shape drawn through a
     * Pen uses the pose that was current when it was created.
     */
    private static final class Pen {
        final VertexConsumer out;
        final Matrix4f matrix;
        final double x;
        final double y;
        final int main;
        final int dim;

        Pen(GuiGraphics g, double x, double y, int accent) {
            out = g.m_280091_().m_6299_(RenderType.m_285907_());
            matrix = g.m_280168_().m_85850_().m_252922_();
            this.x = x;
            this.y = y;
            // An accent of exactly 0xFFFFEEE5 selects the lighter red; any other accent selects
            // the other one.
            main = accent == 0xFFFFEEE5 ? 0xFFFF3854 : 0xFFFF163D;
            dim = 0x905F132D;
        }

        /**
         * Offsets a local point by the pen origin, sets z to 0, and splits the ARGB int into red,
         * green, blue and the top alpha byte.
         */
        void v(double px, double py, int c) {
            out.m_252986_(matrix, (float) (x + px), (float) (y + py), 0f)
                    .m_6122_(c >> 16 & 255, c >> 8 & 255, c & 255, c >>> 24)
                    .m_5752_();
        }

        /**
         * Emits four vertices. The sign of the cross product (b-a)x(c-a) picks the order a,d,c,b
         * or a,b,c,d, so the winding comes out the same whichever way the caller listed the
         * corners. For example, a(0,0), b(1,0), c(1,1) gives 1 and is reversed.
         */
        void quad(double ax, double ay, int ac, double bx, double by, int bc, double cx, double cy, int cc, double dx, double dy, int dc) {
            v(ax, ay, ac);
            if ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax) > 0) {
                v(dx, dy, dc);
                v(cx, cy, cc);
                v(bx, by, bc);
            } else {
                v(bx, by, bc);
                v(cx, cy, cc);
                v(dx, dy, dc);
            }
        }

        /**
         * A segment shorter than 0.001 is skipped, which also avoids dividing by zero when
         * building the unit normal.
         */
        void stroke(double ax, double ay, double bx, double by, double width, int color) {
            double len = Math.hypot(bx - ax, by - ay);
            if (len < 0.001) return;
            double nx = -(by - ay) / len;
            double ny = (bx - ax) / len;
            double w = width * 0.5;
            double e = 0.35;
            // The solid core spans half the width on each side. Two extra bands of 0.35 fade from
            // the color to the same RGB with zero alpha. For (0,0) to (10,0) at width 1.5, the
            // core covers y from -0.75 to 0.75 and the fade reaches y = ±1.1.
            quad(ax - nx * w, ay - ny * w, color, bx - nx * w, by - ny * w, color,
                    bx + nx * w, by + ny * w, color, ax + nx * w, ay + ny * w, color);
            int soft = color & 0x00FFFFFF;
            quad(ax - nx * (w + e), ay - ny * (w + e), soft, bx - nx * (w + e), by - ny * (w + e), soft,
                    bx - nx * w, by - ny * w, color, ax - nx * w, ay - ny * w, color);
            quad(ax + nx * w, ay + ny * w, color, bx + nx * w, by + ny * w, color,
                    bx + nx * (w + e), by + ny * (w + e), soft, ax + nx * (w + e), ay + ny * (w + e), soft);
        }

        /**
         * The values are read as x,y pairs. Each consecutive pair of points gets a halo stroke 2.4
         * wider at alpha factor 0.085, then the real stroke on top.
         */
        void path(double width, int c, double... p) {
            for (int i = 2; i < p.length; i += 2) {
                stroke(p[i - 2], p[i - 1], p[i], p[i + 1], width + 2.4, ArchiveVisuals.alpha(c, 0.085));
                stroke(p[i - 2], p[i - 1], p[i], p[i + 1], width, c);
            }
        }

        /**
         * Rotates the points about the pen origin by overwriting the passed array in place, then
         * draws them as a path.
         */
        void rotated(double angle, double width, int c, double... p) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            for (int i = 0; i < p.length; i += 2) {
                double px = p[i];
                double py = p[i + 1];
                p[i] = px * cos - py * sin;
                p[i + 1] = px * sin + py * cos;
            }
            path(width, c, p);
        }

        /**
         * Draws a short highlight of up to 2.5 units ending at progress (mod 1) of the polyline's
         * total length. The tail is clipped at its segment's start. For segments of 5 and 10 at
         * progress 0.4, distance is 6, so it falls 1 unit into the second segment and the stroke
         * runs from 0 to 1 there.
         */
        void trace(double progress, double... p) {
            double length = 0;
            for (int i = 2; i < p.length; i += 2) length += Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
            double distance = progress % 1.0 * length;
            for (int i = 2; i < p.length; i += 2) {
                double segment = Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
                if (distance < segment) {
                    double t0 = Math.max(0, distance - 2.5);
                    stroke(p[i - 2] + (p[i] - p[i - 2]) * t0 / segment,
                            p[i - 1] + (p[i + 1] - p[i - 1]) * t0 / segment,
                            p[i - 2] + (p[i] - p[i - 2]) * distance / segment,
                            p[i - 1] + (p[i + 1] - p[i - 1]) * distance / segment,
                            1.4, 0xFFFF7585);
                    return;
                }
                distance -= segment;
            }
        }

        /**
         * Fills a convex fan from the first point. Each quad repeats p[0] as its fourth corner, so
         * it is really one triangle; a four-point diamond yields two.
         */
        void facet(int c, double... p) {
            for (int i = 2; i < p.length - 2; i += 2) {
                quad(p[0], p[1], c, p[i], p[i + 1], c, p[i + 2], p[i + 3], c, p[0], p[1], c);
            }
        }
    }
}
