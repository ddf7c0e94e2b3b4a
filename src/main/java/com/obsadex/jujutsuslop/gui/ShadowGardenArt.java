/*
 * Draws the shadow garden's animated line art from single lines and elliptical rings handled by
 * ArchiveVisuals, while seal figures are drawn by ShadowSealAnatomy. Each animated method takes a
 * time or phase value and derives positions, sweeps and alpha from sines and wrapped fractions of
 * it, so redrawing every frame with a growing value animates the figure. The class holds no
 * mutable state. Colours are packed ARGB ints, and alpha() rescales them before each stroke.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.ShadowGardenShader;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Line-art drawing helpers for the shadow garden screens: seals, wheels, the shadow gate and
 * the background atmosphere.
 */
public final class ShadowGardenArt {
    /**
     * Packed ARGB with a full alpha byte, so alpha() fades them from opaque.
     */
    public static final int IVORY = 0xFFE4DFED;
    public static final int VIOLET = 0xFFAA91DC;
    public static final int INK = 0xFF070610;
    public static final int DIM = 0xFF635D77;

    private static final double TAU = Math.PI * 2.0;

    private ShadowGardenArt() {
    }

    /** A single line. Everything here is built from these; see {@link ArchiveVisuals}. */
    public static void line(GuiGraphics g, double x, double y, double ex, double ey, int color) {
        ArchiveVisuals.line(g, x, y, ex, ey, color);
    }

    /** A circular arc centred at ({@code cx}, {@code cy}) starting at angle {@code a0} sweeping {@code sweep} radians. */
    public static void arc(GuiGraphics g, double cx, double cy, double r, double a0, double sweep, int color) {
        // A circle is the ring call with equal horizontal and vertical radii.
        ArchiveVisuals.ring(g, cx, cy, r, r, a0, sweep, color);
    }

    public static int alpha(int color, double amount) {
        return ArchiveVisuals.alpha(color, amount);
    }

    /**
     * Treats the values as x,y pairs joined in order: n pairs give n-1 segments, and a single pair
     * draws nothing.
     */
    private static void path(GuiGraphics g, int color, double... points) {
        for (int i = 2; i < points.length; i += 2) {
            line(g, points[i - 2], points[i - 1], points[i], points[i + 1], color);
        }
    }

    /** Mirror a line set across the vertical axis without duplicating every coordinate. */
    private static void mirrored(GuiGraphics g, int color, int side, double... points) {
        for (int i = 2; i < points.length; i += 2) {
            line(g, points[i - 2] * side, points[i - 1], points[i] * side, points[i + 1], color);
        }
    }

    /** Drifting wells of violet ink. */
    public static void pool(GuiGraphics g, double x, double y, double w, double h, double time, double strength) {
        for (int i = 0; i < 9; i++) {
            // Each of the nine rings has a phase in 0..1, staggered by a ninth of a cycle. A ring
            // grows from 12% to 100% of w and h and fades out as it grows; for example, at time 0,
            // ring 3 has phase 1/3 and width 0.413w.
            double phase = (time * 0.055 + i / 9.0) % 1.0;
            double pw = w * (0.12 + phase * 0.88);
            double ph = h * (0.12 + phase * 0.88);
            ArchiveVisuals.ring(g, x, y, pw, ph, 0.06 * Math.sin(time * 0.2 + i),
                    TAU, alpha(VIOLET, (1.0 - phase) * 0.23 * strength));
        }
        // Five faint three-quarter ivory arcs sway sideways by up to 0.65w around x.
        for (int i = 0; i < 5; i++) {
            double x2 = x + Math.sin(time * 0.08 + i * 2.4) * w * 0.65;
            ArchiveVisuals.ring(g, x2, y + Math.cos(i * 2.1) * h * 0.3,
                    w * 0.12, h * 0.11, time * 0.05 + i, TAU * 0.75,
                    alpha(IVORY, 0.07 * strength));
        }
    }

    /** Background gradient, shader, falling specks, side strands and a pool at the bottom. */
    public static void atmosphere(GuiGraphics g, double time, double mouseX, double mouseY, int eye) {
        // The gradient and every coordinate below assume a fixed 860 by 500 area.
        g.m_280024_(0, 0, 860, 500, 0xFF030308, 0xFF0B0814);
        ShadowGardenShader.draw(g, time, mouseX, mouseY, eye);
        for (int i = 0; i < 100; i++) {
            // The multiplier scatters the x values across the width; for example, speck 7 lands at
            // 963.991 mod 860, which is 103.991.
            double sx = (i * 137.713) % 860.0;
            // Specks fall at one of five speeds, (1 + i % 5) * 0.7 per time unit, and wrap at the
            // bottom; every seventh speck is ivory.
            double sy = ((i * i * 23.31) + time * (1 + i % 5) * 0.7) % 500.0;
            int color = alpha(i % 7 == 0 ? IVORY : VIOLET,
                    0.08 + 0.22 * (0.5 + 0.5 * Math.sin(i + time * 0.6)));
            line(g, sx, sy, sx, sy + 1.0 + i % 3, color);
        }
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 8; i++) {
                // Eight strands per side start 180 to 439 units from the centre line and curve
                // inward to 40 units from it at the bottom, with alpha rising from 0.012 to 0.026.
                double bx = 430 + side * (180 + i * 37);
                path(g, alpha(VIOLET, 0.012 + i * 0.002),
                        bx, 80.0, bx - side * 12, 210.0, bx - side * 65, 375.0, 430 + side * 40, 460.0);
            }
        }
        pool(g, 350.0, 435.0, 430.0, 65.0, time, 0.32);
    }

    /** A small seal glyph. */
    public static void glyph(GuiGraphics g, int index, double x, double y, double scale, int color, double time) {
        ShadowSealAnatomy.draw(g, index, x, y, scale, color, time, false, 0.0, 0.0);
    }

    /** A compact wheel with hub, spokes and seats. */
    public static void wheel(GuiGraphics g, double x, double y, double size, int seats, double time, int color) {
        // The outer rim uses 0.64 of size and the hub 0.22, while seats sit at the full size.
        arc(g, x, y, size * 0.64, 0.0, TAU, color);
        arc(g, x, y, size * 0.22, 0.0, TAU, color);
        for (int i = 0; i < seats; i++) {
            // Angles step by an eighth of a turn from the top whatever seats is, so 3 seats sit at
            // the top, upper right and right.
            double a = -Math.PI / 2.0 + i * TAU / 8.0;
            double sx = x + Math.cos(a) * size;
            double sy = y + Math.sin(a) * size;
            line(g, x + Math.cos(a) * size * 0.22, y + Math.sin(a) * size * 0.22, sx, sy, color);
            ArchiveVisuals.ring(g, sx, sy, size * 0.115, size * 0.115, 0.0, TAU, color);
            // Adds a crossbar 0.34 of size long at each seat, perpendicular to its spoke.
            line(g, sx - Math.sin(a) * size * 0.17, sy + Math.cos(a) * size * 0.17,
                    sx + Math.sin(a) * size * 0.17, sy - Math.cos(a) * size * 0.17, color);
        }
    }

    public static void seal(GuiGraphics g, int index, double x, double y, int state, double time, double focus) {
        // With focus from 0 to 1, the radius goes from 26 to 31.
        double radius = 26.0 + focus * 5.0;
        double breath = 1.0 + 0.025 * Math.sin(time * 1.5 + index);
        // State 0 is dim, state 3 uses its own muted colour, and every other state is ivory.
        int color = state == 0 ? DIM : state == 3 ? 0xFF9B6F8E : IVORY;
        pool(g, x, y + 26.0, 39.0, 8.0, time + index, 0.6 + focus * 0.5);
        ShadowSealAnatomy.frame(g, index, x, y, radius + 3.0,
                alpha(color, state == 0 ? 0.52 : 0.92), time, 0.7 + focus * 0.3);
        // State 3 swaps the full rings for four offset, broken arcs and a jagged crack through the
        // seal.
        if (state == 3) {
            for (int i = 0; i < 4; i++) {
                arc(g, x + (i % 2) * 3, y + (i / 2) * 3, radius,
                        i * Math.PI / 2.0 + 0.13, 1.12, alpha(color, 0.7));
            }
            path(g, alpha(color, 0.9), x - 4, y - radius, x + 2, y - 12, x - 6, y - 3,
                    x + 4, y + 5, x, y + 17, x + 8, y + radius);
        } else {
            // State 0 sweeps 4.5 radians, leaving the breathing ring visibly open.
            arc(g, x, y, radius * breath, time * 0.12, state == 0 ? 4.5 : TAU,
                    alpha(color, 0.5 + focus * 0.35));
            arc(g, x, y, radius + 5.0, -time * 0.09, TAU * 0.6, alpha(VIOLET, 0.28 + focus * 0.35));
        }
        // State 2 adds eight hooked spikes that rotate slowly around the rim.
        if (state == 2) {
            for (int i = 0; i < 8; i++) {
                double a = i * TAU / 8.0 + time * 0.07;
                path(g, alpha(VIOLET, 0.55), x + Math.cos(a) * radius, y + Math.sin(a) * radius,
                        x + Math.cos(a + 0.22) * (radius + 10), y + Math.sin(a + 0.22) * (radius + 10),
                        x + Math.cos(a + 0.35) * (radius + 16), y + Math.sin(a + 0.35) * (radius + 16));
            }
        }
        // The sine exceeds 0.994 only briefly per cycle, so a state 0 glyph jolts 2 units sideways
        // for a moment.
        double distort = state == 0 && Math.sin(time * 3.0 + index) > 0.994 ? 2.0 : 0.0;
        ShadowSealAnatomy.draw(g, index, x + distort, y, 20.0 + focus * 3.0,
                alpha(color, state == 0 ? 0.66 : 0.98), time, state == 3, 0.0, 0.0);
        if (state == 3) {
            for (int i = 0; i < 4; i++) {
                // Four drips in state 3 fall 15 units and fade as they go.
                double drop = (time * 0.4 + i * 0.25) % 1.0;
                line(g, x + i * 4 - 6, y + 22 + drop * 15, x + i * 4 - 6,
                        y + 25 + drop * 15, alpha(color, (1.0 - drop) * 0.5));
            }
        }
    }

    /** The shadow gate opening animation. */
    public static void shadowGate(GuiGraphics g, double cx, double cy, double phase, double alphaScale) {
        // Rise is a smoothstep over phase 0 to 0.85, and escape is one over phase 1.05 to 2.4.
        // Example: at phase 0.425, rise is 0.5, so the gate still sits 39 units below cy.
        double rise = Math.max(0.0, Math.min(1.0, phase / 0.85));
        rise = rise * rise * (3.0 - 2.0 * rise);
        double escape = Math.max(0.0, Math.min(1.0, (phase - 1.05) / 1.35));
        escape = escape * escape * (3.0 - 2.0 * escape);
        // The radius widens from 72 to 155 as escape completes.
        double radius = 72.0 + escape * 83.0;
        cy += (1.0 - rise) * 78.0;

        ArchiveVisuals.disk(g, (int) cx, (int) cy, (int) (radius * 0.73),
                alpha(0xFF010105, alphaScale * 0.95));
        for (int i = 0; i < 3; i++) {
            double ring = radius - 14.0 + i * 7;
            // The vertical radius, squashed to 40% of the horizontal at first, and the sweep both
            // grow with rise; the three rings alternate their spin direction.
            ArchiveVisuals.ring(g, cx, cy, ring, ring * (0.4 + 0.6 * rise),
                    phase * 0.08 * (i % 2 == 0 ? 1 : -1), TAU * rise,
                    alpha(VIOLET, alphaScale * (0.28 - i * 0.055)));
        }

        for (int i = 0; i < 10; i++) {
            // The ten panels orbit slowly, and the orbit stops once escape reaches 1.
            double a = -Math.PI / 2.0 + i * TAU / 10.0 + phase * 0.12 * (1.0 - escape);
            double boundary = radius + Math.sin(i * 2.3 + phase) * 2.0;
            double x = cx + Math.cos(a) * boundary;
            double y = cy + Math.sin(a) * boundary * (0.4 + 0.6 * rise);
            // The push, translate and rotate let each panel be drawn around its own origin; the
            // pop afterwards returns to screen coordinates for the tether and flakes.
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x, y, 0.0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (a + Math.PI / 2.0)));

            int edge = alpha(IVORY, alphaScale * 0.75);
            int shadow = alpha(VIOLET, alphaScale * 0.4);
            line(g, -10, -17, 8, -19, edge);
            line(g, 8, -19, 12, 11, shadow);
            line(g, 12, 11, 4, 20, edge);
            line(g, 4, 20, -9, 15, shadow);
            line(g, -9, 15, -10, -17, edge);
            line(g, -7, -13, 5, -14, shadow);
            line(g, -6, 12, 5, 14, shadow);
            glyph(g, i, 0, 0, 7.0, alpha(IVORY, alphaScale * 0.9), phase);
            g.m_280168_().m_85849_();

            double mouthRadius = radius * 0.63;
            // A tether runs from the mouth at 0.63 of the radius to a point 19 units inward from
            // the panel centre.
            line(g, cx + Math.cos(a) * mouthRadius, cy + Math.sin(a) * mouthRadius,
                    x - Math.cos(a) * 19.0, y - Math.sin(a) * 19.0,
                    alpha(VIOLET, alphaScale * 0.23));

            for (int j = 0; j < 3; j++) {
                double flake = (phase * 0.3 + i * 0.1 + j * 0.3) % 1.0;
                line(g, x + j * 3 - 3, y + 24 + flake * 19, x + j * 3 - 3,
                        y + 26 + flake * 19, alpha(VIOLET, alphaScale * (1.0 - flake) * 0.35));
            }
        }

        // Openness rises from 0 to 1 at phase 1.4 and falls back to 0 at phase 2.8, where it
        // stays. At phase 1.4, the centre ring is 49 tall and the slit spans 78.
        double openness = Math.sin(Math.min(1.0, phase / 2.8) * Math.PI);
        ArchiveVisuals.ring(g, cx, cy, 6.0 + escape * 32.0, 49.0 * openness, 0.0,
                TAU, alpha(IVORY, alphaScale * 0.65));
        line(g, cx, cy - 39.0 * openness, cx, cy + 39.0 * openness,
                alpha(VIOLET, alphaScale * 0.45));
    }

    /** A large seal figure with a faint violet echo behind it. */
    public static void beast(GuiGraphics g, int index, double x, double y, double time, double alphaScale,
                             int state, double eyeX, double eyeY) {
        // The echo is drawn first so it sits behind; it sways 2 units side to side at 12% violet
        // alpha.
        ShadowSealAnatomy.draw(g, index, x + Math.sin(time * 0.24) * 2.0, y - 2.0, 52.0,
                alpha(VIOLET, alphaScale * 0.12), time, state == 3, eyeX, eyeY);
        ShadowSealAnatomy.frame(g, index, x, y, 55.0, alpha(IVORY, alphaScale), time, 1.0);
        // The main figure is drawn last, slightly smaller than the frame, and is the only ivory
        // seal drawn on top.
        ShadowSealAnatomy.draw(g, index, x, y, 49.0, alpha(IVORY, alphaScale * 0.95), time, state == 3, eyeX, eyeY);
    }
}
