package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Line-drawn shadow-seal diagrams.  Most figures are symmetric about x = 0
 * (one side is given, the other mirrored); y runs head-top to feet-bottom.
 * Coordinates are in unit space, scaled by size / 100 onto the canvas.
 */
public final class ShadowSealAnatomy {
    private ShadowSealAnatomy() {}

    private static final double TAU = Math.PI * 2.0;

    /** Each seal's subject tint, blended at 30% into the caller's color. */
    private static final int[] TINT = {
        0xC5BEDD, 0xA2B8EA, 0xA6CABC, 0xCAA4C6, 0xD0BDDF,
        0xA7BED4, 0xBAD8C8, 0xCFB6A6, 0xD3AEC1, 0xCFC6E7,
    };

    /**
     * Per-channel linear blend; t = 0 gives a, t = 1 gives b. Alpha bits of the inputs are
     * dropped.
     */
    private static int blend(int a, int b, double t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int gr = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    private static final class Pen {
        final VertexConsumer out;
        final Matrix4f matrix;
        final double x, y, scale, opacity, time, gx, gy;
        final boolean fine;
        final int tone;

        /**
         * seal indexes TINT directly, so it must be 0..9 or construction throws.
         */
        Pen(GuiGraphics g, int seal, double x, double y, double size, int color, double timeSeconds, double gx, double gy) {
            this.out = g.m_280091_().m_6299_(RenderType.m_285907_());
            this.matrix = g.m_280168_().m_85850_().m_252922_();
            this.x = x; this.y = y;
            this.scale = size / 100.0;
            // Alpha comes from the top byte of color; a color with zero alpha makes every stroke
            // invisible.
            this.opacity = ((color >>> 24) & 255) / 255.0;
            this.time = timeSeconds;
            // Below 35 px fewer curve segments are used and the optional detail layers are
            // skipped.
            this.fine = size >= 35.0;  // detail layers vanish at small sizes
            this.gx = Math.max(-1, Math.min(1, gx));
            this.gy = Math.max(-1, Math.min(1, gy));
            int base = color & 0x00FFFFFF;
            int tint = TINT[seal];
            this.tone = blend(base, tint, 0.30);
        }

        /** Tone color at the given [0,1] opacity, scaled by the pen's opacity. */
        int c(double o) {
            // Clamped after multiplying by the pen opacity so the alpha byte stays within 0..255.
            o = Math.max(0, Math.min(1, o * opacity));
            return ((int) (o * 255) << 24) | tone;
        }

        /** Dark ink at the given opacity; for pupils and fractures. */
        int ink(double o) {
            o = Math.max(0, Math.min(1, o * opacity));
            return ((int) (o * 255) << 24) | 0x090A14;
        }

        void v(double px, double py, int color) {
            out.m_252986_(matrix, (float) (x + px * scale), (float) (y + py * scale), 0f)
                    .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24).m_5752_();
        }

        /** One screen-space convex quad c1,c2,c3,c4. */
        void quad(double x1, double y1, int c1, double x2, double y2, int c2,
                  double x3, double y3, int c3, double x4, double y4, int c4) {
            // Winding flips under mirroring/rotation; reverse the vertex
            // order when needed so every quad is emitted with one winding.
            v(x1, y1, c1);
            // Sign of the cross product of edges 1→2 and 1→3 tells the winding; when positive the
            // order is reversed to 1,4,3,2 so every quad reaches the buffer with the same
            // orientation.
            if ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) > 0) {
                v(x4, y4, c4); v(x3, y3, c3); v(x2, y2, c2);
            } else {
                v(x2, y2, c2); v(x3, y3, c3); v(x4, y4, c4);
            }
        }

        /**
         * One line from (x1,y1) to (x2,y2).  {@code ink} scales core
         * opacity; both sides get a soft edge fading to transparent.
         */
        void stroke(double x1, double y1, double x2, double y2, double width, double ink) {
            double dx = x2 - x1, dy = y2 - y1;
            double len = Math.hypot(dx, dy);
            // Near-zero segments are skipped because the normal below divides by len.
            if (len < 1e-3) return;
            double nx = -dy / len, ny = dx / len;
            // Half-width in unit space, floored so the core never drops below about 0.32 screen
            // pixels; at size 50 (scale 0.5) the floor is 0.64 units, halved to 0.32.
            double w = Math.max(width * 0.76, 0.32 / scale) / 2.0;
            // Dividing by scale keeps the fade band a fixed screen width whatever the diagram
            // size.
            double f = 0.35 / scale;  // soft edge, ~0.35 screen px
            int c = c(ink), clear = c(0);
            quad(x1 - nx * w, y1 - ny * w, c, x2 - nx * w, y2 - ny * w, c,
                    x2 + nx * w, y2 + ny * w, c, x1 + nx * w, y1 + ny * w, c);
            // Fringe quads on each side run from the core colour to fully transparent tone, giving
            // the anti-aliased edge.
            quad(x1 - nx * (w + f), y1 - ny * (w + f), clear, x2 - nx * (w + f), y2 - ny * (w + f), clear,
                    x2 - nx * w, y2 - ny * w, c, x1 - nx * w, y1 - ny * w, c);
            quad(x1 + nx * w, y1 + ny * w, c, x2 + nx * w, y2 + ny * w, c,
                    x2 + nx * (w + f), y2 + ny * (w + f), clear, x1 + nx * (w + f), y1 + ny * (w + f), clear);
        }

        /** Polyline. */
        void path(double width, double ink, double... p) {
            // Consumes coordinates in pairs; an odd trailing value would index past the end.
            for (int i = 2; i < p.length; i += 2) stroke(p[i - 2], p[i - 1], p[i], p[i + 1], width, ink);
        }

        /** A polyline with its x coordinates scaled by {@code side}. */
        void mirror(int side, double width, double ink, double... p) {
            // Only x is multiplied by side, so side = -1 reflects the polyline about x = 0.
            for (int i = 2; i < p.length; i += 2) {
                stroke(p[i - 2] * side, p[i - 1], p[i] * side, p[i + 1], width, ink);
            }
        }

        /**
         * Filled polygon, centroid-fanned as gradient quads: full strength
         * along the outline, 38% at the centroid.  Concave outlines can
         * overflow.
         */
        void shape(double ink, double... p) {
            double cx = 0, cy = 0;
            for (int i = 0; i < p.length; i += 2) { cx += p[i]; cy += p[i + 1]; }
            // The centroid is the mean of the listed vertices, not the area centroid; p.length /
            // 2.0 is the vertex count, so an odd-length or empty array gives a skewed or NaN
            // centre.
            cx /= p.length / 2.0; cy /= p.length / 2.0;
            for (int i = 0; i < p.length; i += 2) {
                // Wraps the last vertex back to the first so the fan closes; every edge becomes
                // one quad with a degenerate fourth corner at the centroid.
                int j = (i + 2) % p.length;
                quad(cx, cy, c(ink * 0.38), p[i], p[i + 1], c(ink), p[j], p[j + 1], c(ink), cx, cy, c(ink * 0.38));
            }
        }

        /**
         * Filled polygon in a flat color (no gradient), fanned from the
         * first vertex.
         */
        void solid(int color, double... p) {
            // Fan from vertex 0; each quad repeats vertex 0 as its fourth corner, so it draws a
            // triangle. Needs at least three vertices to draw anything.
            for (int i = 2; i < p.length - 2; i += 2) {
                quad(p[0], p[1], color, p[i], p[i + 1], color,
                        p[i + 2], p[i + 3], color, p[0], p[1], color);
            }
        }

        /** Elliptical arc stroke. */
        void oval(double cx, double cy, double rx, double ry, double from, double sweep, double width, double ink) {
            // Segment count grows with the arc's on-screen length, about one segment per 0.9 px,
            // clamped to 8..100; a full circle of radius 60 at scale 1 gives 100.
            int steps = Math.max(8, Math.min(100, (int) (Math.abs(sweep) * Math.max(rx, ry) * scale / 0.9)));
            for (int i = 0; i < steps; i++) {
                double a = from + sweep * i / steps, b = from + sweep * (i + 1) / steps;
                stroke(cx + Math.cos(a) * rx, cy + Math.sin(a) * ry,
                        cx + Math.cos(b) * rx, cy + Math.sin(b) * ry, width, ink);
            }
        }

        /** Cubic bezier stroke. */
        void curve(double width, double ink, double x1, double y1, double x2, double y2,
                   double x3, double y3, double x4, double y4) {
            int n = fine ? 20 : 10;
            double px = x1, py = y1;
            for (int i = 1; i <= n; i++) {
                double t = i / (double) n, u = 1 - t;
                double xx = u * u * u * x1 + 3 * u * u * t * x2 + 3 * u * t * t * x3 + t * t * t * x4;
                double yy = u * u * u * y1 + 3 * u * u * t * y2 + 3 * u * t * t * y3 + t * t * t * y4;
                stroke(px, py, xx, yy, width, ink); px = xx; py = yy;
            }
        }

        /** A blinking eye whose iris follows {@code gx}/{@code gy}; slit or round pupil. */
        void eye(double ex, double ey, double r, double phase, boolean dark) {
            // The cosine raised to the 44th power stays near zero except for a brief spike each
            // period, so the eye is open most of the time and blinks briefly; blink ranges 0.1..1.
            double blink = 1 - 0.9 * Math.pow(Math.max(0, Math.cos(time * 0.54 + phase)), 44);
            // Lid bulge shrinks with blink, so both lid curves flatten toward the eye line while
            // closing.
            double d = r * 0.43 * blink;
            curve(2.0, 0.95, ex - r, ey, ex - r * 0.35, ey - d * 1.8, ex + r * 0.35, ey - d * 1.8, ex + r, ey);
            curve(1.3, 0.62, ex - r, ey, ex - r * 0.25, ey + d * 1.5, ex + r * 0.3, ey + d * 1.5, ex + r, ey);
            if (fine) {
                // Extra lid lines above and below.
                curve(0.8, 0.35, ex - r * 1.13, ey - r * 0.16, ex - r * 0.3, ey - d * 2.3, ex + r * 0.4, ey - d * 2.2, ex + r * 1.1, ey - r * 0.16);
                curve(0.7, 0.23, ex - r * 0.95, ey + r * 0.23, ex - r * 0.3, ey + d * 2.1, ex + r * 0.4, ey + d * 2.2, ex + r * 0.98, ey + r * 0.19);
            }
            // Gaze offsets are bounded because gx and gy are clamped to [-1, 1] in the
            // constructor.
            double px = ex + gx * r * 0.17, py = ey + gy * r * 0.06;
            // Below 0.45 the lids are nearly shut, so iris, pupil and catchlight are all skipped.
            if (blink > 0.45) {
                oval(px, py, r * 0.38, r * 0.4 * blink, 0, TAU, 1.1, 0.8);
                if (fine) {
                    // Iris rays.
                    int rays = scale > 0.8 ? 48 : 24;
                    for (int i = 0; i < rays; i++) {
                        double a = i * TAU / rays;
                        stroke(px + Math.cos(a) * r * 0.19, py + Math.sin(a) * r * 0.19 * blink,
                                px + Math.cos(a) * r * 0.35, py + Math.sin(a) * r * 0.35 * blink, 0.65, 0.5);
                    }
                }
                if (dark) {
                    solid(ink(1.0), px - r * 0.08, py, px, py - r * 0.3 * blink, px + r * 0.08, py, px, py + r * 0.3 * blink);
                } else {
                    // Round pupil as a 16-sided fan.
                    int pts = 16;
                    for (int i = 0; i < pts; i++) {
                        double a = i * TAU / pts, b = (i + 1) * TAU / pts;
                        quad(px, py, ink(1.0), px + Math.cos(a) * r * 0.16, py + Math.sin(a) * r * 0.16,
                                ink(1.0), px + Math.cos(b) * r * 0.16, py + Math.sin(b) * r * 0.16, ink(1.0), px, py, ink(1.0));
                    }
                }
                // Catchlight.
                stroke(px - r * 0.12, py - r * 0.18, px + r * 0.04, py - r * 0.18, 1.5, 1.0);
            }
        }

        /** A short rune stroke along {@code heading} with three barbs whose sides alternate by seed. */
        void etch(double cx, double cy, double length, double heading, int seed, double bright) {
            double fx = Math.cos(heading), fy = Math.sin(heading);
            double sx = -fy, sy = fx;
            stroke(cx, cy, cx + fx * length, cy + fy * length, 1.1, bright);
            for (int i = 1; i <= 3; i++) {
                double f = i * 0.23;
                // Barb side alternates with seed + i, so neighbouring seeds flip the pattern.
                double side = ((seed + i) & 1) == 0 ? 1.0 : -1.0;
                stroke(cx + fx * length * f, cy + fy * length * f,
                        cx + fx * length * (f + 0.12) + sx * side * 2.0, cy + fy * length * (f + 0.12) + sy * side * 2.0,
                        0.8, bright * 0.7);
            }
        }
    }

    /**
     * Layers are drawn in order: underlay texture, seal figure, then the crack on top when broken.
     * Seal values outside 0..9 fail in the Pen constructor before anything is drawn.
     */
    public static void draw(GuiGraphics g, int seal, double x, double y, double size, int color,
                            double timeSeconds, boolean broken, double gx, double gy) {
        Pen p = new Pen(g, seal, x, y, size, color, timeSeconds, gx, gy);
        underlay(p, seal);
        switch (seal) {
            case 0 -> dogs(p);
            case 1 -> nue(p);
            case 2 -> toad(p);
            case 3 -> serpent(p);
            case 4 -> rabbit(p);
            case 5 -> elephant(p);
            case 6 -> deer(p);
            case 7 -> ox(p);
            case 8 -> tiger(p);
            case 9 -> wheel(p);
            default -> {}
        }
        if (broken) fracture(p);
    }

    /**
     * A field of short texture strokes scattered over an ellipse: outward
     * fur strokes, or short curved plates when {@code fur} is false.  Fine
     * diagrams only.
     */
    private static void skin(Pen p, double cx, double cy, double rx, double ry, int seed, boolean fur) {
        if (!p.fine) return;
        // Stroke count drops from 90 to 40 when scale is 0.8 or less.
        int n = p.scale > 0.8 ? 90 : 40;
        for (int i = 0; i < n; i++) {
            // 2.399963 rad is close to the golden angle, spreading successive strokes evenly
            // around the ellipse without clustering.
            double a = i * 2.399963 + seed;
            // Pseudo-random radius from a mod-97 hash; the square root evens density over area,
            // and 0.2 keeps strokes off the exact centre.
            double r = 0.2 + 0.78 * Math.sqrt(((i * 37 + seed * 13) % 97) / 97.0);
            double sx = cx + Math.cos(a) * rx * r, sy = cy + Math.sin(a) * ry * r;
            double hx = Math.cos(a), hy = Math.sin(a);
            double len = 3.0 + (i % 5) * 1.1;
            if (fur) {
                // Fur strand pointing outward from the center.
                p.curve(0.55, 0.14 + (i % 4) * 0.035, sx, sy,
                        sx + hx * len * 0.3 - hy, sy + hy * len * 0.3 + hx,
                        sx + hx * len * 0.7, sy + hy * len * 0.7, sx + hx * len, sy + hy * len);
            } else {
                // Hide plating: short arched strokes, no fur.
                p.curve(0.6, 0.13 + (i % 3) * 0.04, sx - 3, sy, sx - 1, sy - 1.8, sx + 2, sy - 1.8, sx + 4, sy + 0.6);
            }
        }
    }

    /** Per-seal texture drawn beneath the line work. */
    private static void underlay(Pen p, int seal) {
        switch (seal) {
            case 0 -> {
                for (int s : new int[]{-1, 1}) {
                    skin(p, s * 23, 15, 10, 44, 2, true);
                    skin(p, s * 57, 9, 17, 7, 3, true);
                }
            }
            case 1 -> {
                skin(p, 0, 13, 12, 35, 4, true);
                for (int s : new int[]{-1, 1}) p.oval(s * 9, -19, 14, 15, 0, TAU, 0.8, 0.24);  // rings around the eyes
            }
            case 2 -> // toad hide
                skin(p, 0, 20, 42, 28, 7, false);
            case 4 -> // rabbit fur
                skin(p, 0, 26, 40, 39, 4, true);
            case 5 -> { // elephant hide
                skin(p, 0, -30, 19, 30, 2, false);          // forehead
                for (int s : new int[]{-1, 1}) skin(p, s * 65, -1, 17, 31, 8, false);  // ear skin
            }
            case 6 -> // deer fur
                skin(p, 0, 29, 13, 27, 6, true);
            case 7 -> // ox hide
                skin(p, 0, 6, 32, 44, 3, true);
            case 8 -> // tiger pelt
                skin(p, 0, 0, 43, 43, 8, true);
            default -> {}
        }
    }

    /** Divine Dogs: two dog heads side by side, one per half. */
    private static void dogs(Pen p) {
        for (int s : new int[]{-1, 1}) {
            // The left dog is drawn dimmer than the right.
            double color = s < 0 ? 0.65 : 0.96;
            double[] silhouette = {4,77, 17,48, 14,13, 7,-21, 20,-83, 38,-55, 47,-30, 75,-13, 93,9, 80,24, 51,30, 43,57, 20,83};
            // Silhouette is rebuilt each pass because negating x in place would otherwise flip it
            // back on the second side.
            for (int i = 0; i < silhouette.length; i += 2) silhouette[i] *= s;
            p.shape(s < 0 ? 0.07 : 0.16, silhouette);
            p.mirror(s, 2.2, color, 4,77, 17,48, 14,13, 7,-21, 20,-83, 38,-55, 47,-30, 75,-13, 93,9, 80,24, 51,30, 43,57, 20,83);
            // Inner contour lines of ear, brow and muzzle.
            p.mirror(s, 1.4, 0.55, 16,-22, 22,-65, 31,-47, 28,-15, 43,-9, 54,2, 75,6, 90,10);
            p.mirror(s, 1.2, 0.63, 46,4, 53,15, 78,17, 84,12);
            p.mirror(s, 2.0, 0.80, 51,30, 58,22, 68,24, 79,21);
            p.eye(s * 38, -11, 10, s + 2, true);
            // Small V marks along the jaw.
            for (int i = 0; i < 5; i++) {
                double wx = 54 + i * 4.4;
                p.mirror(s, 1.1, 0.70, wx, 21, wx + 1.0, 26 + (i % 2) * 2, wx + 3.0, 21);
            }
            // Fur strokes down the neck.
            int bodyLines = p.fine ? 24 : 9;
            for (int i = 0; i < bodyLines; i++) {
                double y0 = 4 + i * 68.0 / bodyLines;
                double x0 = 17 + Math.sin(i * 0.37) * 4.0;
                p.mirror(s, 0.9, 0.24 + (i % 4) * 0.06,
                        x0, y0, x0 + 7, y0 + 5, x0 + 13, y0 + 2, x0 + 9, y0 + 14);
            }
            if (p.fine) {
                for (int i = 0; i < 9; i++) {
                    p.mirror(s, 0.8, 0.25, 51 + i * 2, 8, 64 + i * 2, 3 + i * 0.7);
                }
            }
            p.mirror(s, 1.0, 0.50, 20,-39, 24,-32, 20,-26);  // ear inner line
        }
        // Center column between the two dogs.
        p.oval(0, 6, 11, 69, -Math.PI / 2.0, TAU, 1.0, 0.20);
        p.path(1.4, 0.80, -4,-7, 0,-15, 4,-7, 0,1, -4,-7);
        p.path(1.0, 0.32, 0,18, 0,59, -5,66, 0,73, 5,66, 0,59);
    }

    /** Nue: a bird with a narrow body, two eyes, a beak and spread flapping wings. */
    private static void nue(Pen p) {
        double flap = Math.sin(p.time * 0.8) * 3.0;
        // Body.
        p.shape(0.17, -20,-28, 0,-53, 20,-28, 16,26, 0,66, -16,26);
        p.path(2.0, 0.85, -20,-28, 0,-53, 20,-28, 16,26, 0,66, -16,26, -20,-28);
        p.eye(-9, -19, 8, 1, true);
        p.eye(9, -19, 8, 1, true);
        p.shape(0.65, -6,-9, 6,-9, 0,9);  // beak
        p.path(1.4, 0.8, -6,-9, 0,9, 6,-9);
        for (int s : new int[]{-1, 1}) {
            // Wing outline; the wing tip moves with the flap.
            p.mirror(s, 2.0, 0.70, 18,-18, 43,-38, 66,-70 + flap, 94,-41, 89,-10, 72,26, 46,44, 15,24);
            // Primary quills on a staircase of tip heights; the flap
            // shifts the outer quills more than the inner ones.
            for (int i = 0; i < 8; i++) {
                // Each quill's base steps outward and upward, and receives flap in proportion to
                // i/8, so outer quills move most.
                double bx = 29 + i * 7.8, by = -22 - i * 3.4 + flap * i / 8.0;
                double tx = 48 - i * 8.5;
                p.mirror(s, 1.3, 0.64, bx, by, bx + 3, tx, bx + 8, tx - 9, bx + 5, by - 5);
                // Barbs along the quill.
                if (p.fine) {
                    for (int j = 0; j < 7; j++) {
                        double f = j / 8.0, fy = by + (tx - by) * f;
                        p.mirror(s, 0.7, 0.30, bx + 3 * f, fy, bx + 3 * f + 5, fy - 3);
                    }
                }
            }
            p.mirror(s, 1.0, 0.43, 6,41, 18,63, 9,57, 13,74, 0,64);  // tail feathers
            // Stepped wing tip.
            if (p.fine) p.mirror(s, 0.9, 0.45, 70,-71, 76,-78, 80,-71, 87,-82, 83,-70);
        }
        // Chevrons down the chest.
        for (int i = 0; i < 5; i++) {
            p.path(1.0, 0.35, -10 + i, 8 + i * 6, 0, 13 + i * 6, 10 - i, 8 + i * 6);
        }
        // Arc over the head.
        p.oval(0, -18, 30, 31, Math.PI, Math.PI, 1.0, 0.24);
    }

    /** Toad: wide flat body with raised eyes, splayed legs and warts. */
    private static void toad(Pen p) {
        double breathe = Math.sin(p.time * 1.2) * 2.0;
        // Body silhouette.
        p.shape(0.12, -56, -22, -43, -56, -20, -38, 20, -38, 43, -56, 56, -22, 57, 26, 30, 58, -30, 58, -57, 26);
        // Belly outline; its low point moves with the breath.
        p.curve(2.0, 0.85, -58, -12, -72, 32, -22, 70, 0, 63 + breathe);
        p.curve(2.0, 0.85, 0, 63 + breathe, 22, 70, 72, 32, 58, -12);
        for (int s : new int[]{-1, 1}) {
            // Eye mound and eye.
            p.oval(s * 34, -24, 24, 27, Math.PI, Math.PI, 2.0, 0.83);
            p.eye(s * 34, -25, 17, s * 0.7, false);
            // Splayed leg.
            p.mirror(s, 1.8, 0.70, 51,3, 77,5, 93,40, 62,34, 47,50, 64,70, 82,69, 93,79, 71,80, 56,87, 41,71, 30,55);
            // Toes.
            for (int i = 0; i < 3; i++) {
                p.mirror(s, 1.0, 0.48, 62 + i * 7, 68, 64 + i * 9, 77, 59 + i * 7, 81);
            }
            // Warts.
            int n = p.fine ? 20 : 7;
            for (int i = 0; i < n; i++) {
                double a = i * 2.39996, rr = 8 + (i % 4) * 5;
                p.oval(s * (29 + Math.cos(a) * rr), 19 + Math.sin(a) * rr, 1.8 + (i % 3) * 0.5, 1.4, 0, TAU, 0.8, 0.32);
            }
        }
        // Mouth creases below the eyes.
        p.curve(1.7, 0.80, -47, -2, -18, 11, 18, 11, 47, -2);
        p.curve(1.0, 0.45, -41, 8, -16, 24, 16, 24, 41, 8);
        // Throat rings swelling with the breath.
        for (int i = 0; i < 4; i++) p.oval(0, 21 + breathe, 26 + i * 4, 17 + i * 5, 0, Math.PI, 1.0, 0.30 - i * 0.03);
        // Diamond between the eyes.
        p.path(1.3, 0.70, -6,-22, 0,-29, 6,-22, 0,-15, -6,-22);
    }

    /**
     * Serpent: a vertical S-shaped coil drawn as a tapering scaled ribbon,
     * with the head at the top.
     */
    private static void serpent(Pen p) {
        int n = p.fine ? 90 : 38;
        double amp = 43, turns = 1.14;
        double[] cx = new double[n + 1], cy = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            // Sine path with amplitude shrinking from 43 to 26 toward the tail, plus a small time
            // wobble.
            cx[i] = Math.sin(t * TAU * turns - 0.6) * (amp - 17 * t) + Math.sin(p.time * 0.35 + t * 6) * 2.0;
            cy[i] = -67 + t * 147;
        }
        // Ribbon: band tapering toward the tail, drawn tail first.
        for (int i = n - 1; i >= 0; i--) {
            double t = i / (double) n, w = 14 * (1 - t * 0.8);
            double dx = cx[i + 1] - cx[i], dy = cy[i + 1] - cy[i];
            double len = Math.hypot(dx, dy);
            // len can be zero only if two consecutive points coincide, which the constant y step
            // of 147/n prevents.
            double nx = -dy / len, ny = dx / len;
            // Band shaded from one edge to the other, with both edges outlined.
            p.quad(cx[i] - nx * w, cy[i] - ny * w, p.c(0.28), cx[i + 1] - nx * w, cy[i + 1] - ny * w, p.c(0.25),
                    cx[i + 1] + nx * w, cy[i + 1] + ny * w, p.c(0.035), cx[i] + nx * w, cy[i] + ny * w, p.c(0.035));
            p.stroke(cx[i] - nx * w, cy[i] - ny * w, cx[i + 1] - nx * w, cy[i + 1] - ny * w, 1.6, 0.75);  // left edge
            p.stroke(cx[i] + nx * w, cy[i] + ny * w, cx[i + 1] + nx * w, cy[i + 1] + ny * w, 1.2, 0.45);  // right edge
            // Scale rows: chevrons across the band.
            if (i % (p.fine ? 3 : 4) == 0) {
                p.path(0.85, 0.50, cx[i] - nx * w * 0.8, cy[i] - ny * w * 0.8,
                        cx[i] + dx * 2, cy[i] + dy * 2, cx[i] + nx * w * 0.8, cy[i] + ny * w * 0.8);
                // Inner scale rows.
                if (p.fine) {
                    p.path(0.7, 0.28, cx[i] - nx * w * 0.4, cy[i] - ny * w * 0.4,
                            cx[i] + dx, cy[i] + dy, cx[i] + nx * w * 0.4, cy[i] + ny * w * 0.4);
                }
            }
        }
        // Head at the top of the coil.
        p.shape(0.20, -35,-65, -24,-83, 0,-88, 24,-76, 13,-58, -6,-50);
        p.path(2.0, 0.92, -35,-65, -24,-83, 0,-88, 24,-76, 13,-58, -6,-50, -35,-65);
        p.eye(-4, -72, 10, 2.8, true);
        // Mouth line, fang and forked tongue.
        p.path(1.4, 0.80, -21,-61, 0,-60, 15,-70);
        p.path(1.5, 0.90, -8,-57, -3,-45, 1,-57);
        p.path(1.0, 0.70, 10,-61, 21,-45, 31,-42, 27,-35, 31,-42, 37,-39);
        // Head scales.
        if (p.fine) for (int i = 0; i < 7; i++) p.path(0.8, 0.35, -24 + i * 4, -77, -21 + i * 4, -80, -18 + i * 4, -76);
    }

    /** Rabbit: round furry head with long ears, cheeks and twitching whiskers. */
    private static void rabbit(Pen p) {
        double sway = Math.sin(p.time * 0.7) * 2.0;
        // Faint outline of the head.
        p.oval(0, 4, 61, 66, -2.8, 5.6, 1.0, 0.14);
        for (int s : new int[]{-1, 1}) {
            // Long ear, wide at the crown and tapering to the tip.
            p.mirror(s, 2.0, 0.85, 9,-14, 12,-49, 20,-94, 30,-91, 34,-59, 26,-17);
            p.mirror(s, 1.0, 0.45, 17,-23, 20,-61, 24,-83, 28,-65, 22,-27);  // inner ear ridge
            // Veins across the inner ear.
            if (p.fine) {
                for (int i = 0; i < 13; i++) {
                    p.mirror(s, 0.8, 0.27, 20 + i * 0.15, -31 - i * 3.7, 25 + i * 0.1, -37 - i * 3.4);
                }
            }
            // Cheek.
            p.curve(1.9, 0.84, s * 26, -17, s * 66, 4, s * 67, 42, s * 26, 65);
            p.eye(s * 25, 13, 11, s + 2.7, false);
            p.mirror(s, 1.0, 0.45, 14,37, 21,42, 30,39);
            // Fur strokes along the cheek edge.
            int pufCount = p.fine ? 16 : 6;
            for (int i = 0; i < pufCount; i++) {
                double a = -0.15 + i * 0.105;
                double px = Math.cos(a) * 47, py = 28 + Math.sin(a) * 40;
                p.mirror(s, 0.80, 0.30, px - 5, py, px + 6, py + 8, px + 2, py + 14);
            }
            // Whiskers, twitching at the tips.
            for (int i = 0; i < 4; i++) {
                p.curve(0.9, 0.48, s * 18, 38 + i * 3, s * 43, 27 + i * 7, s * 60, 26 + i * 11, s * (77 + sway), 25 + i * 14);
            }
        }
        // Nose and split upper lip.
        p.shape(0.60, -7,34, 7,34, 0,42);
        p.path(1.2, 0.80, 0,42, 0,50, -7,54);
        p.path(1.2, 0.80, 0,50, 7,54);
        // Chin.
        p.curve(1.3, 0.55, -26,65, -12,77, 12,77, 26,65);
        // Mouth.
        p.path(1.0, 0.35, -5,54, -5,61, 0,62, 5,61, 5,54);
        // Chevrons on the forehead.
        for (int i = 0; i < 4; i++) {
            p.path(1.0, 0.28, -11 + i * 3, -2, 0, -10 - i * 3, 11 - i * 3, -2);
        }
    }

    /** Elephant: large ears, tusks, a head mask and a swaying trunk. */
    private static void elephant(Pen p) {
        // Ears with inner folds.
        for (int s : new int[]{-1, 1}) {
            p.mirror(s, 2.0, 0.75, 25,-39, 54,-60, 84,-49, 98,-14, 91,36, 63,52, 36,24);
            for (int i = 0; i < 5; i++) {
                p.curve(1.0, 0.25 + i * 0.055, s * (30 + i * 4), -33, s * (65 + i * 5), -55, s * (95 - i * 2), 27, s * (48 + i * 3), 35);
            }
            // Fine ear wrinkles.
            if (p.fine) for (int i = 0; i < 14; i++) p.mirror(s, 0.7, 0.22, 59, -35 + i * 4, 75, -29 + i * 4, 84, -33 + i * 4);
            p.curve(2.4, 0.95, s * 33, 19, s * 70, 68, s * 39, 85, s * 25, 49);  // tusk
            p.curve(1.5, 0.45, s * 33, 20, s * 53, 63, s * 37, 65, s * 25, 49);
            p.eye(s * 27, -11, 10, s + 1.4, false);
            // Brow line above the eye.
            p.mirror(s, 1.0, 0.48, 16,-20, 29,-28, 38,-21);
        }
        // Head mask.
        p.shape(0.16, -34,-27, -22,-64, 0,-73, 22,-64, 34,-27, 24,30, -24,30);
        p.path(2.0, 0.90, -34,-27, -22,-64, 0,-73, 22,-64, 34,-27);
        // Forehead wrinkles.
        for (int i = 0; i < 4; i++) {
            p.curve(1.0, 0.45, -22 + i * 2, -39 - i * 5, -8, -48 - i * 5, 8, -48 - i * 5, 22 - i * 2, -39 - i * 5);
        }
        // Diamond on the forehead.
        p.path(1.3, 0.8, -8,-45, 0,-59, 8,-45, 0,-31, -8,-45);
        // Trunk: two strands dropping under the mask, closed at the tip,
        // with the tip swaying.
        double trunkSway = Math.sin(p.time * 0.43) * 5.0;
        p.curve(2.0, 0.90, -14, 0, -25, 41, -8, 95, 19 + trunkSway, 82);
        p.curve(2.0, 0.70, 14, 0, 9, 32, 2, 70, 16 + trunkSway, 66);   // right strand
        p.curve(1.5, 0.75, 19 + trunkSway, 82, 44 + trunkSway, 70, 30 + trunkSway, 49, 16 + trunkSway, 66);  // tip closure
        // Trunk ring creases.
        for (int i = 0; i < (p.fine ? 19 : 9); i++) {
            double t = i / (p.fine ? 19.0 : 9.0), y = 3 + t * 65;
            double cx = -t * 2.0;  // drifts slightly left down the trunk
            p.curve(0.8, 0.40, cx - 11 + t * 5, y, cx - 4, y + 3, cx + 3, y + 4, cx + 12 - t * 12, y + 1);
        }
        p.oval(25 + trunkSway, 67, 6, 4, 0, TAU, 1.0, 0.55);  // nostril
    }

    /** Deer: branching antlers, ears, long face, and motes drifting off the antlers. */
    private static void deer(Pen p) {
        for (int s : new int[]{-1, 1}) {
            // Antlers.
            p.mirror(s, 2.1, 0.86, 17,-22, 31,-40, 37,-61, 29,-77, 32,-96);  // beam
            p.mirror(s, 1.2, 0.40, 22,-24, 37,-40, 42,-61, 34,-78, 36,-96);  // beam highlight
            p.mirror(s, 1.7, 0.72, 37,-59, 61,-64, 75,-83, 73,-99);          // outer tine
            p.mirror(s, 1.3, 0.70, 58,-62, 73,-48, 91,-60);
            p.mirror(s, 1.3, 0.65, 30,-73, 13,-77, 9,-91);                   // inner tine
            p.mirror(s, 1.1, 0.50, 67,-74, 58,-83, 62,-92);                  // short tip fork
            p.mirror(s, 1.2, 0.65, 78,-51, 84,-42, 97,-47);
            // Ear.
            p.mirror(s, 1.5, 0.75, 21,-15, 58,-33, 51,-7, 25,1);
            p.mirror(s, 0.8, 0.37, 27,-12, 47,-24, 41,-9);
            p.eye(s * 19, 9, 9, s + 1.9, false);
            p.mirror(s, 1.6, 0.80, 25,-10, 28,18, 15,52, 5,65, 0,65);       // face outline
            p.mirror(s, 1.0, 0.40, 14,20, 11,41, 3,51);
            if (p.fine) {
                // Hatching along the antler beam and the muzzle.
                for (int i = 0; i < 8; i++) p.mirror(s, 0.7, 0.30, 29 + i * 0.7, -37 - i * 4, 36 + i * 0.6, -38 - i * 4);
                for (int i = 0; i < 9; i++) p.mirror(s, 0.7, 0.27, 6 + i * 1.2, 55 - i * 3, 16 + i * 1.3, 65 - i * 3);
            }
            // A mote drifting up and out from each antler, fading as it goes.
            double drift = (p.time * 0.12 + (s + 2) * 0.3) % 1.0;
            p.oval(s * (63 + drift * 12), -83 - drift * 17, 1.7, 1.7, 0, TAU, 1.0, (1 - drift) * 0.80);
        }
        // Concentric rings on the forehead.
        for (int i = 0; i < 4; i++) p.oval(0, -11, 4 + i * 3, 6 + i * 4, 0, TAU, 0.8, 0.50 - i * 0.08);
        // Nose and philtrum.
        p.shape(0.50, -5,46, 5,46, 0,54);
        p.path(1.0, 0.50, 0,54, 0,63);
        // Strokes under the chin.
        for (int i = 0; i < 5; i++) p.curve(0.8, 0.25, -6 + i * 3, 63, -20 + i * 8, 73, -14 + i * 7, 80, -23 + i * 10, 92);
    }

    /** Ox: front-facing head with wide curved horns and breath puffs from the nose. */
    private static void ox(Pen p) {
        // Head fill.
        p.shape(0.17, -41,-30, -21,-51, 21,-51, 41,-30, 42,20, 26,68, 0,81, -26,68, -42,20);
        // Heavy head outline.
        p.path(2.3, 0.90, -41,-30, -21,-51, 21,-51, 41,-30, 42,20, 26,68, 0,81, -26,68, -42,20, -41,-30);
        for (int s : new int[]{-1, 1}) {
            // Horns.
            p.curve(2.7, 0.97, s * 30,-31, s * 86,-12, s * 108,-50, s * 67,-83);   // outer arc, wide
            p.curve(1.8, 0.57, s * 30,-31, s * 62,-30, s * 84,-48, s * 67,-83);    // inner arc, tight
            int hornFill = p.fine ? 16 : 7;
            for (int i = 0; i < hornFill; i++) {
                double a = 0.12 + i * 1.92 / hornFill;
                double hx = 63 + Math.sin(a) * 23, hy = -47 + Math.cos(a) * 22;
                p.mirror(s, 0.9, 0.38, hx - 5, hy - 2, hx + 3, hy - 6);
            }
            // Heavy brow over the eye.
            p.mirror(s, 3.0, 0.70, 7,-7, 24,-17, 37,-8);
            p.eye(s * 24, 0, 10, s + 2.3, true);
            // Side of the muzzle.
            p.mirror(s, 1.2, 0.53, 13,12, 19,33, 31,39, 28,57, 12,67);
            // Nostril.
            p.oval(s * 13, 49, 6, 4, -0.2, 4.8, 2.0, 0.83);
            if (p.fine) for (int i = 0; i < 14; i++) p.mirror(s, 0.8, 0.30, 29 + (i % 3) * 2, 6 + i * 3, 37, 10 + i * 3, 34, 17 + i * 3);
        }
        // Forehead diamond and crease.
        p.path(1.4, 0.70, -14,-33, 0,-40, 14,-33, 0,-17, -14,-33);
        p.path(1.0, 0.45, -8,-33, 0,-29, 8,-33);
        // Mouth.
        p.curve(1.4, 0.75, -23,60, -9,67, 9,67, 23,60);
        // Breath puffs drifting down from the nostrils and fading.
        double breath = p.time * 0.22 % 1.0;
        for (int s : new int[]{-1, 1}) {
            p.curve(1.0, (1.0 - breath) * 0.20, s * 14,52, s * 23,61, s * (18 + breath * 10), 69 + breath * 10, s * 25, 75 + breath * 13);
        }
    }

    /** Tiger: front-facing striped face with fangs and whiskers. */
    private static void tiger(Pen p) {
        // Face mask.
        p.shape(0.16, -54,-20, -51,-68, -31,-53, 0,-64, 31,-53, 51,-68, 54,-20, 65,15, 38,66, 0,87, -38,66, -65,15);
        p.path(2.0, 0.87, -54,-20, -51,-68, -31,-53, 0,-64, 31,-53, 51,-68, 54,-20, 65,15, 38,66, 0,87, -38,66, -65,15, -54,-20);
        for (int s : new int[]{-1, 1}) {
            p.mirror(s, 1.2, 0.42, 35,-48, 45,-58, 46,-37);  // inner ear
            p.eye(s * 23, -13, 14, s + 3, true);
            p.mirror(s, 2.0, 0.80, 8,-27, 20,-35, 44,-25);   // brow
            // Stripes on the sides of the face.
            for (int i = 0; i < 4; i++) {
                double y = -36 + i * 17;
                // Stripe is built with side already applied because shape has no mirroring
                // variant.
                double[] stripe = {s * 53, y, s * (27 + (i % 2) * 5), y + 7, s * 47, y + 5, s * 59, y + 12};
                p.shape(0.45, stripe);
                p.mirror(s, 0.9, 0.60, 53, y, 27 + (i % 2) * 5, y + 7);
            }
            p.curve(1.4, 0.72, s * 6,10, s * 42,7, s * 50,23, s * 22,35);
            p.mirror(s, 2.0, 0.95, 28,29, 25,61, 17,42, 16,32);  // fang
            for (int i = 0; i < 3; i++) {
                p.mirror(s, 1.0, 0.65, 3 + i * 4, 35, 5 + i * 4, 43, 7 + i * 4, 35);
            }
            // Whiskers.
            for (int i = 0; i < 4; i++) {
                p.curve(0.8, 0.5, s * 32, 19 + i * 4, s * 53, 15 + i * 6, s * 67, 14 + i * 9, s * 80, 10 + i * 11);
            }
            // Whisker dots.
            if (p.fine) {
                for (int i = 0; i < 10; i++) {
                    p.oval(s * (24 + (i % 3) * 7), 17 + i / 3 * 5, 1.0, 1.0, 0, TAU, 0.8, 0.5);
                }
            }
        }
        // Nose and split upper lip.
        p.shape(0.75, -11,4, 11,4, 0,16);
        p.path(1.5, 0.80, 0,16, 0,29, -10,34);
        p.path(1.5, 0.80, 0,29, 10,34);
        // Chin.
        p.curve(1.6, 0.75, -26,59, -13,81, 13,81, 26,59);
        // Forehead chevrons and center line.
        for (int i = 0; i < 3; i++) p.path(1.4, 0.60, -15 + i * 3, -49 + i * 7, 0, -44 + i * 7, 15 - i * 3, -49 + i * 7);
        p.path(1.2, 0.65, 0,-56, 0,-23);
        // Fur strokes under the chin.
        if (p.fine) {
            for (int i = 0; i < 8; i++) p.path(0.8, 0.24, -15 + i * 4, 68, 0, 76 + (i % 2) * 4);
        }
    }

    /** Wheel: a slowly turning eight-spoked wheel with a toothed rim and hub. */
    private static void wheel(Pen p) {
        double spin = p.time * 0.022;  // visibly turns
        p.oval(0, 0, 61, 61, 0, TAU, 3.0, 0.80);             // outer rim
        p.oval(0, 0, 55, 55, 0, TAU, 1.0, 0.40);             // tick ring
        p.oval(0, 0, 66, 66, spin, TAU, 1.0, 0.42);          // outer turning ring
        // Eight spokes, each ending in a ringed knob with a crossbar.
        for (int i = 0; i < 8; i++) {
            double a = i * TAU / 8 - Math.PI / 2 + spin, ca = Math.cos(a), sa = Math.sin(a);
            double px = -sa, py = ca;
            p.path(2.0, 0.88, ca * 24 + px * 3, sa * 24 + py * 3, ca * 87 + px * 3, sa * 87 + py * 3,
                    ca * 92, sa * 92, ca * 87 - px * 3, sa * 87 - py * 3, ca * 24 - px * 3, sa * 24 - py * 3);
            p.oval(ca * 84, sa * 84, 12, 12, 0, TAU, 2.0, 0.92);
            p.oval(ca * 84, sa * 84, 7, 7, 0, TAU, 0.85, 0.42);
            p.stroke(ca * 84 + px * 19, sa * 84 + py * 19, ca * 84 - px * 19, sa * 84 - py * 19, 2.0, 0.80);
            for (int j = 0; j < 4; j++) {
                double rr = 34 + j * 6; p.stroke(ca * rr - px * 5, sa * rr - py * 5, ca * rr + px * 5, sa * rr + py * 5, 0.9, 0.43);
            }
            if (p.fine) for (int j = 0; j < 12; j++) {
                double ma = j * TAU / 12;
                p.stroke(ca * 84 + Math.cos(ma) * 8.5, sa * 84 + Math.sin(ma) * 8.5,
                        ca * 84 + Math.cos(ma) * 11, sa * 84 + Math.sin(ma) * 11, 0.65, 0.40);
            }
        }
        // Rim teeth, turning against the spokes.
        int ticks = p.fine ? 96 : 32;
        for (int i = 0; i < ticks; i++) {
            // Teeth rotate by -spin while spokes rotate by +spin, so they turn against each other;
            // every fourth tooth is longer and darker.
            double a = i * TAU / ticks - spin, m = (i % 4 == 0) ? 64 : 61;
            p.stroke(Math.cos(a) * 56, Math.sin(a) * 56, Math.cos(a) * m, Math.sin(a) * m, 0.8, i % 4 == 0 ? 0.62 : 0.25);
        }
        // Hub rings.
        p.oval(0, 0, 27, 27, 0, TAU, 1.8, 0.80);
        p.oval(0, 0, 22, 22, 0, TAU, 1.0, 0.40);
        for (int i = 0; i < (p.fine ? 48 : 20); i++) {       // hub rays with shimmering inner ends
            double a = i * TAU / (p.fine ? 48 : 20) + spin;
            double rr = 11 + Math.sin(i * 2.13 + p.time * 0.4) * 2.0;
            p.stroke(Math.cos(a) * rr, Math.sin(a) * rr,
                    Math.cos(a + 0.04) * 21, Math.sin(a + 0.04) * 21, 0.9, 0.55);
        }
        p.oval(0, 0, 9, 9, 0, TAU, 1.2, 0.80);               // axle
        p.path(1.5, 0.75, -3,0, 0,-5, 3,0, 0,5, -3,0);
    }

    /** Filled band between two edges a and b of matching vertex pairs, one quad per step. */
    private static void strip(Pen p, int color, double[] a, double[] b) {
        for (int i = 2; i < a.length; i += 2) {
            p.solid(color, a[i - 2], a[i - 1], a[i], a[i + 1], b[i], b[i + 1], b[i - 2], b[i - 1]);
        }
    }

    /** Crack drawn over a broken seal. */
    private static void fracture(Pen p) {
        // Two dark crack shards with lit edges, then chips falling below.
        strip(p, p.ink(1.0), new double[]{-14,-96, -8,-45, -16,-19, 0,10, -8,39, 11,90},
                new double[]{-9,-96, -3,-44, -11,-20, 5,9, -3,39, 16,90});
        p.path(1.0, 0.60, -14,-91, -8,-45, -16,-19, 0,10, -8,39, 11,87);
        p.path(0.8, 0.28, -3,-44, -11,-20, 5,9, -3,39, 16,87);
        strip(p, p.ink(1.0), new double[]{-53,28, -26,20, 0,10, 18,16, 45,2},
                new double[]{-53,31, -26,25, 0,15, 19,20, 47,6});
        for (int i = 0; i < 5; i++) {
            // Each chip falls over a 1/0.14 ≈ 7 s loop, staggered by 0.2 of a cycle, fading as it
            // falls.
            double f = (p.time * 0.14 + i * 0.2) % 1.0, ax = -23 + i * 12, ay = 64 + f * 33;
            p.path(1.0, (1 - f) * 0.45, ax, ay, ax + 3, ay + 4, ax - 1, ay + 8);
        }
    }

    /**
     * The rotating ring around a seal: segmented band, tick comb, inner
     * rings, per-seal marks at the cuts, and a sparse starfield outside.
     * {@code opacity} scales every layer.
     */
    public static void frame(GuiGraphics g, int seal, double x, double y, double half, int color,
                             double timeSeconds, double opacity) {
        // half is passed as size, so the ring's unit radius 100 maps to half screen pixels.
        Pen p = new Pen(g, seal, x, y, half, color, timeSeconds, 0, 0);
        // Wheel frames spin faster; even seals turn one way and odd seals the other.
        double spin = timeSeconds * (seal == 9 ? 0.035 : 0.014) * (seal % 2 == 0 ? 1 : -1);

        // Segmented band with ticks; large frames get small hooks inside it.
        int divisions = half >= 45 ? 96 : 32;
        for (int i = 0; i < divisions; i++) {
            // Each band segment covers 0.78 of its slot, leaving a gap between segments.
            double a = i * TAU / divisions + spin, b = (i + 0.78) * TAU / divisions + spin;
            double innerRadius = 92 + (i % 3) * 0.4, outerRadius = 100;
            p.quad(Math.cos(a) * innerRadius, Math.sin(a) * innerRadius, p.c(0.025 * opacity),
                    Math.cos(a) * outerRadius, Math.sin(a) * outerRadius, p.c(0.15 * opacity),
                    Math.cos(b) * outerRadius, Math.sin(b) * outerRadius, p.c(0.13 * opacity),
                    Math.cos(b) * innerRadius, Math.sin(b) * innerRadius, p.c(0.025 * opacity));
            double tickTop = 95 + ((i % 4 == 0) ? 1 : 2);
            p.stroke(Math.cos(a) * tickTop, Math.sin(a) * tickTop, Math.cos(a) * 101, Math.sin(a) * 101, 0.7,
                    (i % 4 == 0 ? 0.55 : 0.22) * opacity);
            if (half >= 45 && i % 2 == 0) {
                double midAngle = (a + b) / 2.0;
                double dx = Math.cos(midAngle), dy = Math.sin(midAngle);
                double px = -dy, py = dx;
                p.path(0.65, 0.31 * opacity,
                        dx * 86 - px, dy * 86 - py,
                        dx * 90 + px, dy * 90 + py,
                        dx * 88 + px * 2, dy * 88 + py * 2);
            }
        }

        // Faint inner ring, with scalloped petals on large frames.
        p.oval(0, 0, 84, 84, -spin, TAU, 0.6, 0.12 * opacity);
        if (half >= 45) {
            // Petal count depends on seal: 8, 10, 12, 14 or 16.
            int segs = 8 + (seal % 5) * 2;
            for (int i = 0; i < segs; i++) {
                double a = i * TAU / segs + spin, b = (i + 1) * TAU / segs + spin;
                double m = (a + b) / 2.0;
                p.curve(0.65, 0.19 * opacity,
                        Math.cos(a) * 86, Math.sin(a) * 86,
                        Math.cos(m) * 80, Math.sin(m) * 80,
                        Math.cos(m) * 80, Math.sin(m) * 80,
                        Math.cos(b) * 86, Math.sin(b) * 86);
            }
        }

        // Outer ring and a counter-rotating partial ring.
        p.oval(0, 0, 100, 100, spin, TAU, 1.1, 0.52 * opacity);
        // The partial ring covers 87% of a turn and rotates opposite to the outer ring.
        p.oval(0, 0, 92, 92, -spin, TAU * 0.87, 0.9, 0.19 * opacity);

        // Primary cuts (8 for the wheel, 12 otherwise), each with a rune
        // and a per-seal mark.
        int cuts = seal == 9 ? 8 : 12;
        for (int i = 0; i < cuts; i++) {
            double a = i * TAU / cuts + spin, ca = Math.cos(a), sa = Math.sin(a);
            double px = -sa, py = ca;
            p.stroke(ca * 94, sa * 94, ca * (i % 3 == 0 ? 104 : 100), sa * (i % 3 == 0 ? 104 : 100), 1,
                    0.50 * opacity);
            // seal + i seeds the rune so barbs alternate between neighbouring cuts.
            if (half >= 32) p.etch(ca * 106, sa * 106, 6, a + Math.PI / 2, seal + i, 0.40 * opacity);
            switch (seal) {
                case 0 -> {
                    if (i % 3 == 0) p.path(1.0, 0.50 * opacity,
                            ca * 86 + px * 3, sa * 86 + py * 3, ca * 92, sa * 92, ca * 86 - px * 3, sa * 86 - py * 3);
                }
                case 1 -> p.path(0.9, 0.35 * opacity,
                        ca * 101, sa * 101, ca * 107 + px * 4, sa * 107 + py * 4, ca * 105 + px *  7, sa * 105 + py *  7);
                case 2 -> { if (i % 2 == 0) p.oval(ca * 103, sa * 103, 2.5, 2.5, 0, TAU, 1.0, 0.35 * opacity); }
                case 3 -> p.path(1.0, 0.40 * opacity, ca * 97 + px * 4, sa * 97 + py * 4, ca * 104, sa * 104, ca * 97 - px * 4, sa * 97 - py * 4);
                case 4 -> { if (i % 3 == 0) p.oval(ca * 105, sa * 105, 3, 3, a, TAU * 0.75, 1.0, 0.45 * opacity); }
                case 5 -> p.stroke(ca * 86 - px * 2, sa * 86 - py * 2, ca * 90 + px * 2, sa * 90 + py * 2, 1, 0.30 * opacity);
                case 6 -> p.path(0.9, 0.45 * opacity, ca * 100, sa * 100, ca * 111, sa * 111, ca * 115 + px * 3, sa * 115 + py * 3);
                case 7 -> { if (i % 3 == 0) p.path(1.3, 0.50 * opacity, ca * 106 + px * 5, sa * 106 + py * 5, ca * 100, sa * 100, ca * 106 - px * 5, sa * 106 - py * 5); }
                case 8 -> { if (i % 2 == 0) for (int k = 0; k < 3; k++) p.stroke(ca * 94 + px * k * 2, sa * 94 + py * k * 2, ca * 104 + px * (k * 2 + 2), sa * 104 + py * (k * 2 + 2), 0.8, 0.40 * opacity); }
                case 9 -> p.oval(ca * 105, sa * 105, 3, 3, 0, TAU, 1.1, 0.60 * opacity);
                default -> { }
            }
        }

        // Sparse twinkling starfield outside the ring.
        int cosmos = half >= 50 ? 16 : 6;
        for (int i = 0; i < cosmos; i++) {
            // Golden-angle spacing again, slowly rotating with time.
            double a = i * 2.399963 + timeSeconds * 0.05;
            double rr = 112 + 7 * Math.sin(timeSeconds * 0.4 + i);
            // Twinkle varies ink between 0.2 and 0.5 before the opacity factor.
            double ink = (0.2 + 0.3 * (0.5 + 0.5 * Math.sin(timeSeconds + i))) * opacity;
            p.stroke(Math.cos(a) * rr, Math.sin(a) * rr, Math.cos(a) * (rr + 1.7), Math.sin(a) * (rr + 1.7), 1.0, ink);
        }
    }
}
