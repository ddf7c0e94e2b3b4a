/*
 * Draws the animated guard and dodge graphics: wavy glowing filaments, a mirrored petal glyph, a
 * full panel background and a compact status card. Each is built from many short TechniqueSigilArt
 * strokes and flat fills, with alpha from ArchiveVisuals.alpha and the time value t moving the
 * glow. widget combines filament, glyph and glitch on a 124 by 58 area, choosing colours from
 * guard, locked and charge.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.obsadex.jujutsuslop.gui.ArchiveVisuals;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class DefenseArt {
    public static final int MINT = -9047087;
    public static final int IRIS = -4808449;
    public static final int WHITE = -2036500;
    public static final int DIM = -7957346;

    public static void filament(GuiGraphics g, double x, double y, double width, double height,
                                double t, int colour, double warmth) {
        // Each of the five strands is a 56-segment polyline from the left middle. sin(πp) tapers
        // the wave to zero at both ends, while the last term fans the strands apart: at the right
        // end strand 0 sits 0.24·height above centre and strand 4 the same distance below.
        int samples = 56;
        int strands = 5;
        for (int j = 0; j < strands; j++) {
            double px = x, py = y + height * 0.5;
            for (int s = 1; s <= samples; s++) {
                double p = (double) s / samples;
                double taper = Math.sin(Math.PI * p);
                double nx = x + p * width;
                double ny = y + height * 0.5
                        + Math.sin(p * 5.6 + j * 0.36 + Math.sin(t * 0.25) * 0.3) * height * 0.34 * taper
                        + (j - (strands - 1) * 0.5) * height * 0.12 * p;
                // Raising phase to the 12th power leaves narrow bright spots that slide toward
                // larger p as t grows. Each segment gets a wide faint stroke and a thin brighter
                // one, both scaled by warmth.
                double phase = 0.5 + 0.5 * Math.sin(p * 13 - t * 2.3 + j * 0.9);
                double lit = Math.pow(phase, 12);
                TechniqueSigilArt.stroke(g, px, py, nx, ny, 2.6, ArchiveVisuals.alpha(colour, warmth * (0.018 + 0.04 * lit)));
                TechniqueSigilArt.stroke(g, px, py, nx, ny, 0.6, ArchiveVisuals.alpha(colour, warmth * (0.14 + 0.6 * lit)));
                px = nx;
                py = ny;
            }
        }
    }

    public static void glyph(GuiGraphics g, double cx, double cy, double r, double t, boolean guard, int colour) {
        // Three petals per side, mirrored by side, each a 42-segment curve from 0.7r above the
        // centre to 0.65r below. The petal radius starts at 0.34r, 0.50r or 0.66r and shrinks to
        // 45% of that by the end.
        for (int side : new int[]{-1, 1}) {
            for (int petal = 0; petal < 3; petal++) {
                double px = cx, py = cy - r * 0.7;
                for (int s = 1; s <= 42; s++) {
                    double p = (double) s / 42;
                    double a = p * Math.PI * 1.4;
                    double pr = r * (0.34 + petal * 0.16) * (1 - p * 0.55);
                    double nx = cx + side * (Math.sin(a) * pr + p * r * 0.19);
                    double ny = cy - r * 0.7 + p * r * 1.35;
                    // Without guard, the petals also splay outward and bow downward, most in the
                    // middle.
                    if (!guard) {
                        nx += side * p * r * 0.32;
                        ny += Math.sin(p * Math.PI) * r * 0.18;
                    }
                    double glow = 0.3 + 0.6 * Math.pow(0.5 + 0.5 * Math.sin(p * 9 - t * 2 + petal), 8);
                    TechniqueSigilArt.stroke(g, px, py, nx, ny, 3.0, ArchiveVisuals.alpha(colour, 0.06));
                    TechniqueSigilArt.stroke(g, px, py, nx, ny, 0.9, ArchiveVisuals.alpha(colour, glow));
                    px = nx; py = ny;
                }
            }
        }
        TechniqueSigilArt.stroke(g, cx, cy - r * 0.4, cx, cy + r * 0.4, 0.55, ArchiveVisuals.alpha(WHITE, 0.4));
    }

    public static void page(GuiGraphics g, double t, boolean guard) {
        g.m_280509_(0, 0, 578, 310, -16315888);
        g.m_280509_(0, 0, 578, 43, -16052199);
        g.m_280509_(12, 43, 565, 44, -14076866);
        filament(g, 307, 45, 255, 35, t, guard ? MINT : IRIS, 0.55);
        filament(g, 410, 200, 150, 40, t * 0.8, guard ? IRIS : MINT, 0.48);
    }

    public static void widget(GuiGraphics g, boolean guard, int style, double charge, String message, String hint,
                              double t, boolean locked, double intensity) {
        var font = Minecraft.m_91087_().f_91062_;
        int colour = guard ? MINT : IRIS;
        // Locking swaps the accent used by the edge, filament, glyph and guard message for a fixed
        // grey. The charge bar, dodge cells and top line pick their own colours.
        int active = locked ? -9208955 : colour;
        g.m_280509_(0, 0, 124, 58, -637006829);
        g.m_280509_(1, 1, 123, 57, 874391863);
        g.m_280509_(0, 0, 2, 58, ArchiveVisuals.alpha(active, locked ? 0.4 : 0.95));
        filament(g, 3, 1, 116, 30, t, active, locked ? 0.35 : 0.8);
        glyph(g, 17, 19, 17, t, guard, active);
        g.m_280056_(font, guard ? "GUARD" : "DODGE", 36, 7, locked ? -7170146 : WHITE, false);
        if (guard) {
            var compact = message;
            // The message shrinks to fit 82 pixels but never grows, so a 164-pixel message draws
            // at scale 0.5. Math.max keeps an empty message from dividing by zero.
            float fit = Math.min(1f, 82f / Math.max(1, font.m_92895_(compact)));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(36, 20, 0);
            g.m_280168_().m_85841_(fit, fit, 1f);
            g.m_280056_(font, compact, 0, 0, active, false);
            g.m_280168_().m_85849_();
            g.m_280509_(8, 38, 116, 40, -14143430);
            // charge is clamped to 0..1 before sizing the 108-pixel bar, so a charge of 0.5 fills
            // 54 pixels. Above 0.8 the bar changes colour unless locked.
            int filled = (int) (108 * Math.max(0, Math.min(1, charge)));
            g.m_280509_(8, 38, 8 + filled, 40, locked ? -9866885 : charge > 0.8 ? -1338963 : colour);
        } else {
            for (int i = 0; i < 2; i++) {
                // style counts the ready dodge cells, so style 1 marks the first cell ready and
                // the second as recharging. Glitch noise covers only the empty cells.
                boolean ready = i < style;
                int px = 36 + i * 42;
                int inner = ready && !locked ? colour : -10327178;
                g.m_280509_(px, 20, px + 35, 32, ready && !locked ? 876559209 : -15196891);
                g.m_280509_(px, 31, px + 35, 32, ArchiveVisuals.alpha(inner, ready ? 0.9 : 0.4));
                TechniqueSigilArt.stroke(g, px + 5, 24, px + 11, 27, 0.8, inner);
                TechniqueSigilArt.stroke(g, px + 11, 27, px + 19, 23, 0.8, inner);
                if (!ready) {
                    // Only the next empty cell shows recharge progress.
                    double progress = i == style ? charge : 0;
                    g.m_280509_(px, 31, px + (int) (35 * progress), 32, -6182477);
                    glitch(g, px, 20, 35, 11, t + i, 0.5);
                }
            }
            g.m_280056_(font, message, 8, 36, locked ? -7169115 : WHITE, false);
        }
        float hintFit = Math.min(1f, 108f / Math.max(1, font.m_92895_(hint)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(8, 48, 0);
        g.m_280168_().m_85841_(hintFit, hintFit, 1f);
        g.m_280056_(font, hint, 0, 0, locked ? -9208955 : DIM, false);
        g.m_280168_().m_85849_();
        if (locked) {
            glitch(g, 3, 2, 118, 43, t, 1);
        }
        if (intensity > 0) {
            g.m_280509_(2, 0, 124, 1, ArchiveVisuals.alpha(colour, intensity));
        }
    }

    public static void glitch(GuiGraphics g, int x, int y, int width, int height, double t, double strength) {
        // moment steps 18 times per unit of t. Each of three candidate lines is drawn only when
        // its hash, 0 to 210, is at most 65. At moment 0 only i = 0 passes (hashes 0, 83, 166),
        // giving a line from x to x + 5 on row y.
        int moment = (int) (t * 18);
        for (int i = 0; i < 3; i++) {
            int hash = Math.floorMod(moment * 37 + i * 83, 211);
            if (hash > 65) {
                continue;
            }
            int row = y + Math.floorMod(hash * 13 + i * 7, Math.max(1, height));
            // Math.max(1, ...) keeps floorMod from dividing by zero when the area is 15 pixels
            // wide or less, which pins lines to the left edge; right is clipped to the area.
            int left = x + Math.floorMod(hash * 7, Math.max(1, width - 15));
            int right = Math.min(x + width, left + 5 + hash % 17);
            g.m_280509_(left, row, right, row + 1, ArchiveVisuals.alpha(-3748656, 0.25 * strength));
        }
    }

    private DefenseArt() {
    }
}
