/*
 * Static drawing routines for menu art, built from ArchiveVisuals primitives (rings, lines,
 * polygons, stars, eyes) and direct pixel fills on a GuiGraphics. All motion comes from a time
 * value. defense reads it from CelestialUi.time(), while the two Rika routines take t from the
 * caller, and rikaMaw also takes an age that drives a one-time opening. Nothing is stored between
 * calls, so each frame is redrawn in full from its arguments.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

public final class CursedMenuArt {
    /**
     * Draws the defense emblem: a split shield with a central diamond when guarding,
     * otherwise three small hooded figures. Drawn dimmer while not unlocked.
     */
    public static void defense(final GuiGraphics g, final double x, final double y,
                               final boolean guard, final boolean unlocked) {
        // Reading the shared UI clock here ties every moving part of the emblem to the same time
        // base as the rest of the menu.
        final double t = CelestialUi.time();
        final int base = guard ? 0xFF7AE2AE : 0xFF89DAF5;
        final double intensity = unlocked ? 1.0 : 0.68;

        ArchiveVisuals.ring(g, x, y, 24, 15, t * 0.25, Math.PI * 1.3, ArchiveVisuals.alpha(base, 0.28));
        for (int i = 0; i < 9; i++) {
            // Each dot turns by a fixed angle step plus a slow drift. Its radius cycles through
            // 18, 22 and 26 as i % 3 goes 0, 1, 2, and the 0.55 factor on y flattens the orbit
            // into an ellipse.
            final double a = i * 2.39996 + t * 0.25, r = 18 + i % 3 * 4;
            final int px = (int) (x + Math.cos(a) * r), py = (int) (y + Math.sin(a) * r * 0.55);
            g.m_280509_(px, py, px + 1, py + 1, ArchiveVisuals.alpha(base, intensity * 0.60));
        }

        // The guard branch returns early, so the hooded figures below are only drawn when guard is
        // false.
        if (guard) {
            // A side of -1 and then 1 mirrors the same five-point outline across x to form the two
            // halves of the shield. Four segments join the five points, and three shorter strokes
            // add inner hatching at 0.65 of the alpha.
            for (final int side : new int[]{-1, 1}) {
                final double[] xx = {0, 12, 15, 12, 0}, yy = {-14, -10, 2, 9, 16};
                for (int i = 0; i < 4; i++) ArchiveVisuals.line(g, x + side * xx[i], y + yy[i], x + side * xx[i + 1], y + yy[i + 1], ArchiveVisuals.alpha(base, intensity));
                for (int i = 0; i < 3; i++) ArchiveVisuals.line(g, x + side * (12 - i), y - 5 + i * 5, x + side * (6 - i), y - 2 + i * 5, ArchiveVisuals.alpha(base, intensity * 0.65));
            }
            // The diamond is a four-sided polygon turned by a quarter pi, and its size swings
            // between 3 and 5 over time.
            ArchiveVisuals.polygon(g, x, y, 4 + Math.sin(t * 1.3), 4, Math.PI / 4, 0xFFD5F8E8);
            ArchiveVisuals.ring(g, x, y, 20, 19, -t * 0.5, Math.PI * 0.55, ArchiveVisuals.alpha(base, 0.45));
            return;
        }

        // The loop runs from 2 down to 0 so the brightest figure (i = 0, alpha factor 1.0) is
        // drawn last and on top, while i = 2 uses 0.5. The offsets (i - 1) * 13 place the figures
        // at -13, 0 and +13.
        for (int i = 2; i >= 0; i--) {
            final double xx = x + (i - 1) * 13 + Math.sin(t * 0.8 + i) * 2;
            final double yy = y + Math.sin(t * 0.6 + i) * 2;
            final int c = ArchiveVisuals.alpha(base, intensity * (1.0 - i * 0.25));
            // A half ring starting at pi forms the hood. The lines that follow draw the sides, the
            // notched hem and the two eyes.
            ArchiveVisuals.ring(g, xx, yy - 4, 6, 8, Math.PI, Math.PI, c);
            ArchiveVisuals.line(g, xx - 6, yy - 4, xx - 4, yy + 9, c);
            ArchiveVisuals.line(g, xx + 6, yy - 4, xx + 4, yy + 9, c);
            ArchiveVisuals.line(g, xx - 4, yy + 9, xx, yy + 5, c);
            ArchiveVisuals.line(g, xx, yy + 5, xx + 4, yy + 9, c);
            ArchiveVisuals.line(g, xx - 3, yy - 2, xx - 1, yy, c);
            ArchiveVisuals.line(g, xx + 3, yy - 2, xx + 1, yy, c);
            // The trailing stroke grows with i, giving lengths of 5, 8 and 11 pixels.
            ArchiveVisuals.line(g, xx - 8, yy + 13, xx - 13 - i * 3, yy + 13, c);
        }
    }

    public static void rikaBackdrop(final GuiGraphics g, final int w, final int h, final double t) {
        // Paints a vertical gradient, then 65 stars, then the side strands on top.
        g.m_280024_(0, 0, w, h, 0xFD09040C, 0xFE020308);
        ArchiveVisuals.stars(g, 0, 0, w, h, t * 0.6, 0xFFAB708D, 65);
        for (final int side : new int[]{-1, 1}) for (int i = 0; i < 11; i++) {
            // Rows sit at i * h / 10, so the 11 strands span the full height including both edges.
            double x = side < 0 ? 0 : w, y = i * h / 10.0;
            for (int j = 0; j < 8; j++) {
                // Each step moves 9 pixels inward: side -1 starts at x = 0 and goes right, side 1
                // starts at w and goes left. Carrying x and y forward joins the 8 segments into
                // one wavy chain.
                final double nx = x - side * (j + 1) * 9, ny = y + Math.sin(j * 0.7 + t * 0.15 + i) * 5;
                // Alpha fades toward the tip, from 0.16 at j = 0 down to 0.09 at j = 7.
                ArchiveVisuals.line(g, x, y, nx, ny, ArchiveVisuals.alpha(0xFF8D3D59, 0.08 + 0.08 * (1 - j / 8.0)));
                x = nx;
                y = ny;
            }
        }
    }

    public static void rikaMaw(final GuiGraphics g, final double x, final double y, final double t, final double age) {
        // awaken stays 0 until age 0.10 and reaches 1 at age 1.50, and ease is its smoothstep.
        // Example: age 0.80 gives awaken 0.5 and ease 0.5.
        final double awaken = Math.min(1, Math.max(0, (age - 0.10) / 1.40)), ease = awaken * awaken * (3 - 2 * awaken);
        // The width is fixed, while the vertical radius opens from 44 to 138 with ease (91 at ease
        // 0.5) and then breathes by up to 2.2 percent.
        final double rx = 137, ry = (44 + 94 * ease) * (1 + 0.022 * Math.sin(t * 0.8));

        // Halo rings are drawn largest first, with alpha rising from 0.09 at i = 5 to about 0.205
        // at i = 0.
        for (int i = 5; i >= 0; i--) ArchiveVisuals.ring(g, x, y, rx + i * 3, ry + i * 3, 0.2 * i + Math.sin(t * 0.11) * 0.04, Math.PI * 1.8, ArchiveVisuals.alpha(0xFF9D536E, 0.09 + (5 - i) * 0.023));

        for (int i = 0; i < 36; i++) {
            final double a = i * Math.PI / 18;
            final double ex = x + Math.cos(a) * rx, ey = y + Math.sin(a) * ry;
            final double q = 1.08 + 0.06 * Math.sin(i * 2.3 + t * 0.16);
            ArchiveVisuals.line(g, ex, ey, x + Math.cos(a + 0.03) * rx * q, y + Math.sin(a + 0.03) * ry * q, 0x886B354D);
            final double p = a + 0.08 * Math.sin(t * 0.22 + i);
            ArchiveVisuals.line(g, x + Math.cos(p) * rx * q, y + Math.sin(p) * ry * q, x + Math.cos(p + 0.08) * rx * (q + 0.06), y + Math.sin(p + 0.08) * ry * (q + 0.06), 0x554F2943);
        }

        // Scanline fill of the dark interior. The half-width comes from the ellipse equation, and
        // max(0, ...) keeps the square root defined on the top and bottom rows, where rounding can
        // push the term below zero.
        for (int yy = -(int) ry; yy <= (int) ry; yy++) {
            final int half = (int) (rx * Math.sqrt(Math.max(0, 1 - yy * yy / (ry * ry))));
            g.m_280509_((int) x - half, (int) y + yy, (int) x + half + 1, (int) y + yy + 1, 0xFF010207);
        }

        // Teeth are drawn after the fill so they lie on top of it. Lengths cycle from 8 to 17.6,
        // tips point inward with the vertical pull scaled by 1.2, and every third tooth uses the
        // pale colour.
        for (int i = 0; i < 38; i++) {
            final double a = i * Math.PI * 2 / 38 + 0.015 * Math.sin(t * 0.45 + i), len = 8 + i % 5 * 2.4;
            final double ex = x + Math.cos(a) * rx, ey = y + Math.sin(a) * ry, tipx = x + Math.cos(a + 0.015) * (rx - len), tipy = y + Math.sin(a + 0.015) * (ry - len * 1.20);
            final int c = ArchiveVisuals.alpha(i % 3 == 0 ? 0xFFE5C8CC : 0xFFA56F81, 0.55 + 0.20 * ease);
            ArchiveVisuals.line(g, ex, ey, tipx, tipy, c);
            ArchiveVisuals.line(g, x + Math.cos(a + 0.026) * rx, y + Math.sin(a + 0.026) * ry, tipx, tipy, 0x8858364C);
        }

        // Three eyes per side, mirrored by side. Their openness is multiplied by ease, so they
        // stay shut until the maw starts to open.
        for (final int side : new int[]{-1, 1}) for (int i = 0; i < 3; i++) {
            final double ex = x + side * (112 - i * 10), ey = y - 94 + i * 25;
            ArchiveVisuals.eye(g, (int) ex, (int) ey, 5 + i, ease * (0.60 + 0.25 * Math.sin(t * 0.3 + i)), Math.sin(t * 0.14) * 0.8, t, 0xFFAD6A81);
        }

        for (int i = 0; i < 48; i++) {
            // life cycles through [0, 1) for each particle. Over that cycle the radius factor
            // shrinks from 1.20 to 0.92, and the alpha peaks at 0.47 mid-life against 0.12 at
            // either end.
            final double a = i * 2.399963 + t * 0.035, life = (t * 0.10 + i * 0.618) % 1.0, r = 1.20 - life * 0.28;
            final double px = x + Math.cos(a) * rx * r, py = y + Math.sin(a) * ry * r;
            ArchiveVisuals.line(g, px, py, px - Math.cos(a) * (2 + i % 4), py - Math.sin(a) * 3, ArchiveVisuals.alpha(0xFFD59AAE, 0.12 + 0.35 * Math.sin(life * Math.PI)));
        }
    }

    private CursedMenuArt() {}
}
