/*
 * Draws the animated decoration for the combat screen: a themed backdrop with a side seal,
 * drifting streaks and guide lines, an energy frame for the panel, and highlights for list rows.
 * Each animation comes only from the `now` millisecond timestamp the caller passes, so the class
 * keeps no state and can be called every frame in any order. Colours are built by putting a fixed
 * alpha on the accent's RGB bits.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

final class CsmCombatChrome {
    private CsmCombatChrome() {}

    static void backdrop(GuiGraphics g, int width, int height, int panelX, int panelY,
                         int panelW, int panelH, int accent, long now) {
        CelestialUi.backdrop(g, width, height, CelestialUi.Theme.CSM);
        // The seal radius is 10% of the width or 18% of the height, whichever is smaller, capped
        // at 60; at 400x300 that gives min(60, 40, 54) = 40.
        double r = Math.min(60, Math.min(width * 0.10, height * 0.18));
        // The seal aims to sit r+28 right of the panel but is clamped to stay at least r+12 inside
        // the screen edge.
        double sx = Math.min(width - r - 12, panelX + panelW + r + 28);
        double sy = height * 0.50;
        // The seal is skipped when clamping would bring its left edge within 8 px of the panel.
        if (sx - r > panelX + panelW + 8)
            CelestialUi.seal(g, sx, sy, r, CelestialUi.Theme.CSM, now / 1000.0, 0.55);

        for (int i = 0; i < 28; i++) {
            int seed = i * 71 + 19;
            // Each streak moves one pixel every 38 to 74 ms, depending on i % 5. It wraps over
            // width+80 and is shifted by -40 so streaks enter and leave off-screen.
            int x = Math.floorMod(seed * 37 + (int)(now / (38L + i % 5 * 9L)), width + 80) - 40;
            // Using max(1, height) avoids a modulo by zero when the screen height is 0.
            int y = Math.floorMod(seed * 23 + i * i * 7, Math.max(1, height));
            int alpha = 0x12 + i % 4 * 0x08;
            int col = (alpha << 24) | (accent & 0x00FFFFFF);
            int len = 3 + i % 11;
            g.m_280509_(x, y, x + len, y + 1, col);
            // Every fourth streak gets a 1x3 tick at its right end.
            if (i % 4 == 0) g.m_280509_(x + len, y - 1, x + len + 1, y + 2, col);
        }

        // The pulse steps 0..47 once per 45 ms, repeating every 2160 ms.
        int pulse = (int)(now / 45L % 48L);
        int midY = panelY + panelH / 2;
        // Masking the accent with 0x0F0F0F only tints the low bits of the dim 0x300040 base.
        g.m_280509_(0, midY, Math.max(0, panelX - 16), midY + 1, 0x28300040 | (accent & 0x0F0F0F));
        g.m_280509_(panelX + panelW + 16, midY, width, midY + 1, 0x28300040 | (accent & 0x0F0F0F));
        // The pulse moves left from the gap before the panel and is clamped at x = 0; it is drawn
        // only when that gap exists.
        if (panelX - 16 > 0) g.m_280509_(Math.max(0, panelX - 16 - pulse), midY - 1,
            Math.max(0, panelX - 12 - pulse), midY + 2, 0x88707070 | (accent & 0x7F7F7F));
    }

    static void panelEnergy(GuiGraphics g, int x, int y, int w, int h,
                            int accent, long now, float opening) {
        CelestialUi.frame(g, x, y, w, h, accent);
        // The opening fraction sets a centred reveal at least 1 px wide; for w=200 and opening
        // 0.5, reveal is 100 and rx is x+50.
        int reveal = Math.max(1, Math.round(w * opening));
        int rx = x + (w - reveal) / 2;
        // This is a drop shadow offset 3 px right and 4 px down.
        g.m_280509_(x + 3, y + 4, x + w + 3, y + h + 4, 0x72000000);
        g.m_280509_(rx, y, rx + reveal, y + h, 0xC9040509);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, 0x55101018);
        g.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x33101018);
        // The scan line moves down one pixel every 24 ms within the inner h-6 rows and wraps;
        // max(1, ...) guards short panels.
        int scanY = y + 3 + Math.floorMod((int)(now / 24L), Math.max(1, h - 6));
        g.m_280509_(x + 2, scanY, x + w - 2, scanY + 1, 0x22000000 | (accent & 0x00FFFFFF));
        // Outer 12 px brackets sit on the panel's corners; dimmer 6 px brackets sit 3 px inside
        // them.
        corner(g, x, y, false, false, accent, 12);
        corner(g, x + w, y, true, false, accent, 12);
        corner(g, x, y + h, false, true, accent, 12);
        corner(g, x + w, y + h, true, true, accent, 12);
        int dim = 0x66000000 | (accent & 0x00FFFFFF);
        corner(g, x + 3, y + 3, false, false, dim, 6);
        corner(g, x + w - 3, y + 3, true, false, dim, 6);
        corner(g, x + 3, y + h - 3, false, true, dim, 6);
        corner(g, x + w - 3, y + h - 3, true, true, dim, 6);
    }

    static void rowEnergy(GuiGraphics g, int x, int y, int w, int h, boolean selected,
                          boolean hovered, int accent, long now, int index) {
        // A row that is neither selected nor hovered gets only a faint divider along its bottom
        // edge.
        if (!selected && !hovered) {
            g.m_280509_(x + 5, y + h - 1, x + w - 5, y + h, 0x22181820);
            return;
        }
        // The accent is masked to a few bits per channel, so the fill stays dark; selected rows
        // use a stronger alpha.
        int fill = selected ? (0x4A000000 | (accent & 0x00202020))
            : (0x25000000 | (accent & 0x00181818));
        g.m_280509_(x + 2, y + 1, x + w - 2, y + h - 1, fill);
        g.m_280509_(x + 2, y + 1, x + 4, y + h - 1, selected ? accent : (0x88000000 | (accent & 0x00FFFFFF)));
        // Offsetting by index*23 keeps each row's sweep out of step with the others; it wraps over
        // w-18.
        int sweep = Math.floorMod((int)(now / 16L) + index * 23, Math.max(1, w - 18));
        g.m_280509_(x + 8 + sweep, y + 2, x + 11 + sweep, y + 3, 0x99000000 | (accent & 0x00FFFFFF));
    }

    private static void corner(GuiGraphics g, int x, int y, boolean right, boolean bottom,
                               int color, int length) {
        // The signs make each arm point back toward the panel's interior from the given corner.
        int sx = right ? -length : length;
        int sy = bottom ? -length : length;
        // Min/max plus 1 makes each arm cover length+1 pixels, including the corner pixel, in
        // either direction.
        g.m_280509_(Math.min(x, x + sx), y, Math.max(x, x + sx) + 1, y + 1, color);
        g.m_280509_(x, Math.min(y, y + sy), x + 1, Math.max(y, y + sy) + 1, color);
    }
}
