package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A technique's emblem, drawn with {@link EmblemPen}: a plain diamond seal in the emblem colours
 * stands for every technique's glyph. The emblem is 40 units across at {@code size} pixels, and
 * {@code weight} is the least stroke width in pixels.
 */
final class TechniqueEmblems {
    /**
     * One pen is reused for every emblem, so begin and end must pair up and marks cannot be drawn
     * while another is in progress.
     */
    private static final EmblemPen PEN = new EmblemPen();

    static void mark(GuiGraphics g, double x, double y, double size, int technique, int color, int accent,
            double t, int style, double weight) {
        // A colour whose alpha byte is 0 would draw nothing, so the pen is never begun for it.
        if (((color >>> 24) & 255) == 0) return;
        // Emblem coordinates run from -20 to 20, so size / 40 maps units to pixels: size 80 gives
        // 2 pixels per unit.
        EmblemPen p = PEN.begin(g, x, y, size / 40.0, weight, 2, color, accent, t);
        p.closed(2.0, p.c, 0, -20, 20, 0, 0, 20, -20, 0);
        p.line(-11, 0, 11, 0, 2.0, p.c);
        // Style 1 crosses the seal in the accent colour and gives it a glow.
        p.line(0, -11, 0, 11, 2.0, style == 1 ? p.d : p.c);
        if (style == 1) p.bloom(0, 0, 12, EmblemPen.al(p.d, 0.5));
        p.end();
    }

    static void draw(GuiGraphics g, int technique, double t, int color, int accent, double scale) {
        // Draws at the origin in style 1. With scale 2 the emblem is 80 pixels across and the
        // least stroke is 2 pixels.
        mark(g, 0, 0, 40 * scale, technique, color, accent, t, 1, scale);
    }

    private TechniqueEmblems() {}
}
