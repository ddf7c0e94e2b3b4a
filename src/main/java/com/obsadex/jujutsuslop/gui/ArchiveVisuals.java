/*
 * Draws the animated visuals of an archive introduction screen, built entirely from two
 * primitives. `line` draws a one-pixel-high rectangle turned to the segment's angle, and `disk`
 * fills one horizontal span per row. `ring` and `polygon` sample angles and join the points with
 * `line`, while `seal`, `eye`, `calamityEye` and `abyss` layer these into larger figures.
 * `introduction` picks a sequence by grade and drives every animation from the elapsed value it is
 * given. No state is kept between calls, so each frame is redrawn wholly from its arguments.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class ArchiveVisuals {
    private ArchiveVisuals() {
    }

    /**
     * The scaled opacity passes through Mth.m_14045_ with bounds 0 and 255 and goes into the top
     * byte, while the low 24 bits of rgb keep the colour; a=0.5 gives 127, so 0x123456 becomes
     * 0x7F123456, and any alpha already in rgb is dropped.
     */
    public static int alpha(int rgb, double a) {
        return Mth.m_14045_((int) (a * 255), 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Draws the segment as a rectangle one pixel high anchored at (x1,y1) and turned by
     * atan2(dy,dx) radians. Its width is the rounded-up length with a minimum of 1, so (0,0) to
     * (3,4) gives width 5 and a zero-length call still marks one pixel.
     */
    public static void line(GuiGraphics g, double x1, double y1, double x2, double y2, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // The first and last calls on m_280168_ frame the translate and turn for this one
        // rectangle; keep them paired around the fill.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x1, y1, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
        g.m_280509_(0, 0, Math.max(1, (int) Math.ceil(Math.hypot(dx, dy))), 1, color);
        g.m_280168_().m_85849_();
    }

    public static void ring(GuiGraphics g, double cx, double cy, double rx, double ry, double start, double arc, int color) {
        // The segment count grows with swept arc length: a full circle of radius 30 gives 2π·30/3
        // ≈ 62 segments, and small arcs never go below 12. A negative arc sweeps the other way,
        // since abs is used only for the count.
        int segments = Math.max(12, (int) (Math.abs(arc) * Math.max(rx, ry) / 3.0));
        for (int i = 0; i < segments; i++) {
            // Neighbouring segments share endpoints, so the outline stays continuous; unequal rx
            // and ry give an ellipse.
            double a1 = start + arc * i / segments;
            double a2 = start + arc * (i + 1) / segments;
            line(g, cx + Math.cos(a1) * rx, cy + Math.sin(a1) * ry,
                    cx + Math.cos(a2) * rx, cy + Math.sin(a2) * ry, color);
        }
    }

    /**
     * Joins `sides` equally spaced vertices on a circle of radius r, the first at angle rotation;
     * the last edge closes back to the first vertex because i+1 reaches sides, and sides of 0
     * draws nothing.
     */
    public static void polygon(GuiGraphics g, double cx, double cy, double r, int sides, double rotation, int color) {
        for (int i = 0; i < sides; i++) {
            double a1 = rotation + i * Math.PI * 2 / sides;
            double a2 = rotation + (i + 1) * Math.PI * 2 / sides;
            line(g, cx + Math.cos(a1) * r, cy + Math.sin(a1) * r, cx + Math.cos(a2) * r, cy + Math.sin(a2) * r, color);
        }
    }

    public static void disk(GuiGraphics g, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Each row gets a span of half-width floor(sqrt(r²−y²)), with +1 making it inclusive;
            // radius 3 gives half-widths 0,2,2,3,2,2,0, so the top and bottom rows are single
            // pixels.
            int span = (int) Math.sqrt(radius * radius - y * y);
            g.m_280509_(cx - span, cy + y, cx + span + 1, cy + y + 1, color);
        }
    }

    public static void stars(GuiGraphics g, int x, int y, int width, int height, double time, int color, int count) {
        for (int i = 0; i < count; i++) {
            // Positions come only from the index and time, so stars stay stable between frames.
            // depth, taken from i mod 11, runs from 0.25 to about 0.96 and sets the drift speed,
            // with x moving twice as fast as y and y decreasing.
            double depth = 0.25 + (i % 11) / 14.0;
            // floorMod wraps the drifting coordinate back into the box, and max(1, …) keeps a zero
            // width or height from being a zero modulus.
            int sx = x + Math.floorMod((int) (i * 73.91 + time * depth * 2), Math.max(1, width));
            int sy = y + Math.floorMod((int) (i * i * 17.13 + i * 29 - time * depth), Math.max(1, height));
            // Opacity pulses between 0.15 and 0.40, with a different phase for each star.
            double shine = 0.15 + 0.25 * (0.5 + 0.5 * Math.sin(time * 0.6 + i * 2.17));
            int c = alpha(color, shine);
            g.m_280509_(sx, sy, sx + 1, sy + 1, c);
            // Every 19th star, starting with star 0, also gets a 5-pixel cross.
            if (i % 19 == 0) {
                line(g, sx - 2, sy, sx + 2, sy, c);
                line(g, sx, sy - 2, sx, sy + 2, c);
            }
        }
    }

    public static void seal(GuiGraphics g, int cx, int cy, double radius, int grade, double time, double assembly, int color) {
        // t is assembly passed through Mth.m_14008_ with bounds 0 and 1. It scales the sweep of
        // both rings, the opacity of both polygons and how many of the 24 ticks appear, so t=0.5
        // gives half-drawn rings and ticks 0 to 11.
        double t = Mth.m_14008_(assembly, 0, 1);
        ring(g, cx, cy, radius, radius, -time * 0.11, Math.PI * 2 * t, alpha(color, 0.75));
        ring(g, cx, cy, radius + 6, radius + 6, time * 0.08, Math.PI * 2 * t, alpha(color, 0.30));
        // The outer polygon has grade+3 sides and the inner one (grade mod 3)+3, so grade 7 gives
        // a decagon around a quadrilateral; rings and polygons turn at different rates and in
        // different directions.
        polygon(g, cx, cy, radius * 0.81, grade + 3, time * 0.045, alpha(color, 0.45 * t));
        polygon(g, cx, cy, radius * 0.58, (grade % 3) + 3, -time * 0.08, alpha(color, 0.65 * t));
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 + time * 0.015;
            double r = radius + 13;
            double x = cx + Math.cos(a) * r;
            double y = cy + Math.sin(a) * r;
            if (i < 24 * t) {
                // Tick length cycles through 5, 8 and 11 pixels with i mod 3.
                line(g, x, y, cx + Math.cos(a) * (r + 5 + i % 3 * 3), cy + Math.sin(a) * (r + 5 + i % 3 * 3), alpha(color, 0.55));
            }
        }
    }

    /**
     * Paints a dark disk and a partial ring, then an almond-shaped lid column by column, with its
     * half-height following a sine from 0 at the edges to 0.34·radius·open at the centre. The iris
     * and slit are drawn only when open exceeds 0.4.
     */
    public static void eye(GuiGraphics g, int cx, int cy, int radius, double open, double look, double time, int color) {
        disk(g, cx, cy, radius, 0xFF020208);
        ring(g, cx, cy, radius + 2, radius + 2, time * 0.04, Math.PI * 1.6, alpha(color, 0.60));
        for (int x = -radius; x <= radius; x++) {
            // n runs from 0 at x=−radius to π at x=radius, so the lid is widest at cx.
            double n = (x + radius) * Math.PI / (radius * 2);
            int amplitude = (int) (Math.sin(n) * radius * 0.34 * Mth.m_14008_(open, 0, 1));
            g.m_280509_(cx + x, cy - amplitude, cx + x + 1, cy + amplitude + 1, 0xFF311625);
            g.m_280509_(cx + x, cy - amplitude, cx + x + 1, cy - amplitude + 1, alpha(color, 0.85));
            g.m_280509_(cx + x, cy + amplitude, cx + x + 1, cy + amplitude + 1, alpha(color, 0.55));
        }
        if (open > 0.4) {
            // look shifts the iris sideways by at most 0.17·radius.
            int irisX = cx + (int) (Mth.m_14008_(look, -1, 1) * radius * 0.17);
            ring(g, irisX, cy, radius * 0.22, radius * 0.23, 0, Math.PI * 2, 0xFFE2BBC7);
            ring(g, irisX, cy, radius * 0.15, radius * 0.17, -time * 0.5, Math.PI * 1.7, 0xFF946C88);
            g.m_280509_(irisX - 2, cy - (int) (radius * 0.24), irisX + 2, cy + (int) (radius * 0.24) + 1, 0xFF010105);
        }
    }

    public static void calamityEye(GuiGraphics g, int cx, int cy, int radius, double open, double lookX, double lookY, double time) {
        // Smoothstep 3a²−2a³ eases the lid open and shut: 0.5 stays 0.5, but 0.25 becomes about
        // 0.16.
        double awake = Mth.m_14008_(open, 0, 1);
        awake = awake * awake * (3 - 2 * awake);
        // breath swells the lid by up to 1.8% over time.
        double breath = 1 + 0.018 * Math.sin(time * 0.63);
        int r = radius;
        double lid = r * 0.70 * awake * breath;

        // Concentric pressure wells around the socket.
        for (int i = 0; i < 5; i++) {
            // Rings are flattened to 0.76 of their width, grow by 5 pixels and gain opacity going
            // outward.
            ring(g, cx, cy, r + 5 + i * 5, (r + 5 + i * 5) * 0.76, i * 0.7 + Math.sin(time * 0.08) * 0.03,
                    Math.PI * (1.3 + i * 0.10), alpha(0x713447, 0.08 + i * 0.025));
        }
        // Orbiting veins and cuts.
        for (int i = 0; i < 32; i++) {
            // Each of the 32 veins turns 2.399963 radians from the previous one, and its radius
            // cycles over four steps with i mod 4.
            double a = i * 2.399963;
            double rr = r * (1.01 + i % 4 * 0.035);
            double x = cx + Math.cos(a) * rr;
            double y = cy + Math.sin(a) * rr * 0.76;
            double x2 = cx + Math.cos(a + 0.06 * Math.sin(time * 0.2 + i)) * rr * 1.24;
            double y2 = cy + Math.sin(a + 0.08) * rr * 0.91;
            line(g, x, y, x2, y2, alpha(0xAB5669, 0.12 + 0.10 * awake));
            line(g, x2, y2, x2 + Math.cos(a + 0.8) * 7, y2 + Math.sin(a + 0.8) * 7, 0x284B2035);
        }
        // The socket disk covers the inner ends of the veins, so the order must stay veins, then
        // socket, then lid fill.
        disk(g, cx, cy, r + 4, 0xFF02050C);

        // Fills the lid opening with half-height sin·lid, the same almond profile as eye.
        for (int x = -r; x <= r; x++) {
            double center = (x + r) * Math.PI / (2 * r);
            double amp = Math.sin(center) * lid;
            int yy = (int) amp;
            g.m_280509_(cx + x, cy - yy, cx + x + 1, cy + yy + 1, 0xFF260C19);
        }

        // Gaze moves the iris up to 0.40·r sideways and 0.23·r vertically; ir is 0.47·r, which is
        // 49 for r=105.
        int irisX = cx + (int) (Mth.m_14008_(lookX, -1, 1) * r * 0.40);
        int irisY = cy + (int) (Mth.m_14008_(lookY, -1, 1) * r * 0.23);
        int ir = (int) (r * 0.47);
        // Outer blood vessels / infected sclera striations.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 12; i++) {
                double base = cx + side * r * 0.94;
                double y = cy + (i - 5.5) * r * 0.025;
                for (int j = 1; j <= 5; j++) {
                    double nx = cx + side * r * (0.94 - j * 0.105);
                    double ny = cy + (i - 5.5) * r * 0.072 * j / 5.0 + Math.sin(i * 7 + j * 1.9) * 3;
                    line(g, base, y, nx, ny, alpha(0x965064, 0.25 + 0.13 * Math.sin(i + 2)));
                    if (j % 2 == 0) {
                        line(g, nx, ny, nx - side * 5, ny + (i - 5.5) * 1.5, 0x504E2539);
                    }
                    base = nx;
                    y = ny;
                }
            }
        }

        // The iris goes on after the veins so it covers them, with a dark outline 3 pixels wider.
        disk(g, irisX, irisY, ir + 3, 0xFF06030B);
        disk(g, irisX, irisY, ir, 0xFF51213B);
        // Iris folds: radial rays with occasional inner cuts.
        for (int i = 0; i < 144; i++) {
            double a = i * Math.PI * 2 / 144;
            double rr1 = ir * (0.28 + 0.08 * Math.sin(i * 2.73));
            double rr2 = ir * (0.82 + 0.15 * Math.sin(i * 1.93));
            double curl = 0.035 * Math.sin(time * 0.24 + i);
            int c = i % 5 == 0 ? 0xE0B5C3 : i % 3 == 0 ? 0x9D718E : 0x943D58;
            line(g, irisX + Math.cos(a) * rr1, irisY + Math.sin(a) * rr1,
                    irisX + Math.cos(a + curl) * rr2, irisY + Math.sin(a + curl) * rr2,
                    alpha(c, 0.32 + 0.28 * (0.5 + 0.5 * Math.sin(i * 4.1))));
            if (i % 4 == 0) {
                line(g, irisX + Math.cos(a) * ir * 0.73, irisY + Math.sin(a) * ir * 0.73,
                        irisX + Math.cos(a + 0.07) * ir * 0.91, irisY + Math.sin(a + 0.07) * ir * 0.91, 0x8040132D);
            }
        }
        ring(g, irisX, irisY, ir * 0.97, ir * 0.97, 0, Math.PI * 2, 0xFFAD798B);
        // Inner iris ring, then a dark slit pupil.
        ring(g, irisX, irisY, ir * 0.59, ir * 0.59, 0, Math.PI * 2, 0x705E324C);
        // The pupil half-width peaks at y=0 and shrinks to 0 at ±ir through d^0.65, with a slight
        // wobble over time; for ir=49 the centre half-width is 0.20·49 = 9.8 before the wobble,
        // which truncates to 9.
        for (int y = -ir; y <= ir; y++) {
            double d = Math.max(0, 1 - Math.abs(y) / (double) ir);
            int pw = (int) (ir * 0.20 * Math.pow(d, 0.65) * (1 + 0.12 * Math.sin(y * 0.8 + time * 0.3)));
            g.m_280509_(irisX - pw, irisY + y, irisX + pw + 1, irisY + y + 1, 0xFF010106);
            if (y % 5 == 0 && Math.abs(y) < ir * 0.85) {
                line(g, irisX - pw - 3, irisY + y - 2, irisX - pw, irisY + y, 0xAAE0A4B1);
                line(g, irisX + pw + 3, irisY + y + 2, irisX + pw, irisY + y, 0xAA8F4964);
            }
        }
        // Adds a short 0.32-radian arc offset up and left of the iris centre.
        ring(g, irisX - ir * 0.19, irisY - ir * 0.15, ir * 0.68, ir * 0.68, 3.8, 0.32, 0xAADAADB9);

        // Infected eyelids; upper and lower crescents with serrated eroded edges.
        for (int x = -r - 4; x <= r + 4; x++) {
            // x runs 4 pixels past r to cover the whole socket. The lid angle uses x passed
            // through Mth.m_14045_ with bounds −r and r, so columns outside the lid take the edge
            // angle, where the sine is near 0.
            double center = (Mth.m_14045_(x, -r, r) + r) * Math.PI / (2 * r);
            int h = (int) (Math.sin(center) * lid);
            int socket = (int) Math.sqrt(Math.max(0, (r + 4) * (r + 4) - x * x));
            // These two fills repaint socket colour above the upper lid and below the lower lid,
            // hiding any iris, ray or pupil pixels outside the opening, which is why the eyelid
            // pass comes last.
            g.m_280509_(cx + x, cy - socket, cx + x + 1, cy - h, 0xFF02050C);
            g.m_280509_(cx + x, cy + h + 1, cx + x + 1, cy + socket + 1, 0xFF02050C);
            if (Math.abs(x) <= r) {
                g.m_280509_(cx + x, cy - h - 2, cx + x + 1, cy - h, 0xFF542237);
                g.m_280509_(cx + x, cy - h, cx + x + 1, cy - h + 1, 0xFFC38B9C);
                g.m_280509_(cx + x, cy + h, cx + x + 1, cy + h + 2, 0xFF804456);
                // Every 9th column gets a tooth 2 to 5 pixels tall above the upper rim.
                if (x % 9 == 0) {
                    int tooth = 2 + (int) (3 * (0.5 + 0.5 * Math.sin(x * 2.1)));
                    g.m_280509_(cx + x, cy - h - 2 - tooth, cx + x + 1, cy - h - 2, 0xFF53243A);
                }
            }
        }
    }

    /**
     * mx and my are pointer coordinates; only mx is read, turning each small eye by its horizontal
     * offset divided by w.
     */
    public static void abyss(GuiGraphics g, int w, int h, double time, double mx, double my) {
        stars(g, 0, 0, w, h, time, 0xC299B0, 85);
        double breath = 0.5 + 0.5 * Math.sin(time * 0.55);
        int cx = w / 2;
        int cy = h / 2;
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI / 9.0 + time * 0.008;
            // Spokes start at radius 190, 212 or 234 on an ellipse squashed to 0.68 and reach 60
            // further out.
            double rr = 190 + i % 3 * 22;
            double x = cx + Math.cos(a) * rr;
            double y = cy + Math.sin(a) * rr * 0.68;
            line(g, x, y, cx + Math.cos(a + 0.12) * (rr + 60), cy + Math.sin(a + 0.12) * (rr + 60) * 0.68, alpha(0x894559, 0.12 + 0.08 * breath));
            // Every third spoke, 6 of the 18, carries a small eye; its radius alternates between 8
            // and 10 with index parity, and its opening oscillates between 0 and 1.
            if (i % 3 == 0) {
                eye(g, (int) x, (int) y, 8 + 2 * (i % 2), 0.5 + 0.5 * Math.sin(time * 0.25 + i), (mx - x) / w, time, 0xFF6E384E);
            }
        }
        for (int i = 0; i < 22; i++) {
            // Twenty-two strands hang from the top, each mirrored by one rising from the bottom; x
            // is i·37.3 wrapped into w−20 and offset by 10.
            int x = 10 + (int) ((i * 37.3) % Math.max(1, w - 20));
            int wave = 18 + (int) (30 * (0.5 + 0.5 * Math.sin(time * 0.12 + i)));
            g.m_280024_(x, 0, x + 1, wave, 0x4058243B, 0x0058243B);
            g.m_280024_(w - x, h - wave, w - x + 1, h, 0x0058243B, 0x4058243B);
        }
        for (int i = 0; i < 38; i++) {
            double a = i * 2.39996 + time * 0.02;
            // rr lies in (85, 240] and falls as time grows, then jumps back, so the particles
            // stream inward in a loop, staggered by their index.
            double rr = 240 - (time * 6 + i * 13) % 155;
            int x = cx + (int) (Math.cos(a) * rr);
            int y = cy + (int) (Math.sin(a) * rr * 0.64);
            line(g, x, y, x - Math.cos(a) * 5, y - Math.sin(a) * 3, 0x555C2D44);
        }
    }

    /**
     * Grade 7 gets 8.4, which leaves room for its final caption stage after 5.3. Every other grade
     * gets 4.8, just after the divider finishes growing at elapsed 4.1.
     */
    public static double duration(int grade) {
        return grade == 7 ? 8.4 : 4.8;
    }

    public static void introduction(GuiGraphics g, Font font, int w, int h, int grade, double elapsed, int color, int mx, int my, double gazeX, double gazeY) {
        // The whole screen is cleared first, because every figure is redrawn from scratch on each
        // call.
        g.m_280509_(0, 0, w, h, 0xFF02050C);
        int cx = w / 2;
        // cy sits 22 pixels above the screen middle, and the seal, eye, captions and divider are
        // all placed relative to it.
        int cy = h / 2 - 22;
        if (grade == 7) {
            abyss(g, w, h, elapsed, mx, my);
            // Assembly runs over elapsed 0.6 to 2.3 and shatter over 2.7 to 4.0, which pushes the
            // seal out by up to 38 and the 12 shards outward. The eye appears once shatter passes
            // 0 and opens over 3.1 to 8.5.
            double assemble = Mth.m_14008_((elapsed - 0.6) / 1.7, 0, 1);
            double shatter = Mth.m_14008_((elapsed - 2.7) / 1.3, 0, 1);
            seal(g, cx, cy, 104 + shatter * 38, 7, elapsed, assemble, 0xFFC1A7B7);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                line(g, cx + Math.cos(a) * (116 + shatter * 28), cy + Math.sin(a) * (116 + shatter * 28),
                        cx + Math.cos(a + 0.08) * (132 + shatter * 75), cy + Math.sin(a + 0.08) * (132 + shatter * 75),
                        alpha(0xE1BDC8, 0.7 * shatter));
            }
            if (shatter > 0) {
                calamityEye(g, cx, cy, 105, Mth.m_14008_((elapsed - 3.1) / 5.4, 0, 1), gazeX, gazeY, elapsed);
            }
            // The caption changes at 1.4, 3.2 and 5.3.
            String state = elapsed < 1.4 ? "CALAMITY ARCHIVE / SEALED" : elapsed < 3.2 ? "CONTAINMENT GEOMETRY / UNSTABLE" : elapsed < 5.3 ? "THREAT MODEL / EXCEEDED" : "NO UPPER BOUND";
            g.m_280137_(font, state, cx, 54, 0xFFBF92A7);
            // After 5.3, the title is drawn at the transformed origin, so its own coordinates are
            // 0,0.
            if (elapsed > 5.3) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, cy + 112, 0);
                g.m_280168_().m_85841_(1.6F, 1.6F, 1F);
                g.m_280137_(font, "C A L A M I T Y", 0, 0, 0xFFF1D6E0);
                g.m_280168_().m_85849_();
                g.m_280137_(font, "SURVIVAL ESTIMATE / UNAVAILABLE", cx, cy + 151, 0xFFBC839A);
            }
        } else {
            stars(g, 0, 0, w, h, elapsed * 0.6, color, 110);
            // For other grades, assembly runs over 0 to 1.5, and the reveal over 2.7 to 4.1
            // spreads the seal from radius 82 to 152 and the grade+4 orbiting diamonds from 52 to
            // 162.
            double assemble = Mth.m_14008_(elapsed / 1.5, 0, 1);
            double reveal = Mth.m_14008_((elapsed - 2.7) / 1.4, 0, 1);
            seal(g, cx, cy, 82 + reveal * 70, grade, elapsed, assemble, color);
            for (int i = 0; i < grade + 4; i++) {
                double a = i * Math.PI * 2 / (grade + 4) - elapsed * 0.12;
                double spread = 52 + reveal * 110;
                polygon(g, cx + Math.cos(a) * spread, cy + Math.sin(a) * spread, 4 + i % 3, 4, a, alpha(color, 0.7));
            }
            g.m_280137_(font, elapsed < 1.5 ? "ARCHIVE SEAL / ASSEMBLING" : "ACCESS SIGNATURE / RECOGNIZED", cx, 60, alpha(color, 0.8));
            if (elapsed > 1.5) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, cy - 5, 0);
                g.m_280168_().m_85841_(1.45F, 1.45F, 1F);
                // MissionCatalog.GRADES is indexed directly by grade, so grade must be a valid
                // index; the number below shows grade+1 padded to two digits, so grade 2 shows 03.
                g.m_280137_(font, MissionCatalog.GRADES[grade].toUpperCase(Locale.ROOT), 0, 0, 0xFFEAF3FC);
                g.m_280168_().m_85849_();
                g.m_280137_(font, "MISSION ARCHIVE / " + String.format(Locale.ROOT, "%02d", grade + 1), cx, cy + 125, color);
            }
            // The divider grows from zero to the full screen width over elapsed 3.5 to 4.1,
            // centred on cx.
            int line = (int) (w * Mth.m_14008_((elapsed - 3.5) / 0.6, 0, 1));
            g.m_280509_(cx - line / 2, cy + 150, cx + line / 2, cy + 151, alpha(color, 0.4));
        }
        // The key prompt is drawn in both branches.
        g.m_280137_(font, "SPACE / CONTINUE    ESC / CLOSE", cx, h - 29, 0xFF768199);
    }
}
