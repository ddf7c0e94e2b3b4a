package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

/** A technique's emblem: a small diamond seal in the emblem colours. */
final class TechniqueEmblems {
    static void mark(GuiGraphics g, double x, double y, double size, int technique, int color, int accent,
            double t, int style, double weight) {
        if (((color >>> 24) & 255) == 0) return;
        int r = Math.max(1, (int) Math.round(size * 0.5));
        g.m_280509_((int) x - r, (int) y - 1, (int) x + r, (int) y + 1, color);
        g.m_280509_((int) x - 1, (int) y - r, (int) x + 1, (int) y + r, style == 1 ? accent : color);
    }

    static void draw(GuiGraphics g, int technique, double t, int color, int accent, double scale) {
        mark(g, 0, 0, 40 * scale, technique, color, accent, t, 1, scale);
    }

    private TechniqueEmblems() {}
}
