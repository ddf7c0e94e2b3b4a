/*
 * Holds the guard HUD's placement, scale and opacity, reads and writes them through ModConfigs,
 * and works out the box's on-screen rectangle for a screen size. x and y are fractions of the free
 * space left beside the box, and a negative value selects an automatic spot. at turns a dragged
 * top-left corner back into those fractions using the current bounds.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

public record GuardHudSettings(double x, double y, double size, double opacity) {
    public static final GuardHudSettings DEFAULT = new GuardHudSettings(-1, -1, 1, 1);
    public static final double WIDTH = 124, HEIGHT = 58;

    /**
     * Every component is clamped on construction and a non-finite value becomes its default: x and
     * y to −1..1 (default −1), size to 0.5..2.5 (default 1), opacity to 0..1 (default 1).
     */
    public GuardHudSettings { x = finite(x, -1, -1, 1); y = finite(y, -1, -1, 1); size = finite(size, 1, .5, 2.5); opacity = finite(opacity, 1, 0, 1); }
    private static double finite(double v, double d, double lo, double hi) { return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : d; }

    public static GuardHudSettings load() { return new GuardHudSettings(ModConfigs.GUARD_HUD_X.get(), ModConfigs.GUARD_HUD_Y.get(), ModConfigs.GUARD_HUD_SIZE.get(), ModConfigs.GUARD_HUD_OPACITY.get()); }
    public void save() { ModConfigs.GUARD_HUD_X.set(x); ModConfigs.GUARD_HUD_Y.set(y); ModConfigs.GUARD_HUD_SIZE.set(size); ModConfigs.GUARD_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save(); }

    public Bounds bounds(int w, int h) {
        // Caps the scale so the 124×58 box fits inside an 8-pixel margin; a 200-wide screen allows
        // 192 / 124 ≈ 1.55 even if size is 2.5.
        double fit = Math.max(.01, Math.min((w - 8) / WIDTH, (h - 8) / HEIGHT));
        double s = Math.min(fit, size);
        double tx = Math.max(0, w - 8 - WIDTH * s), ty = Math.max(0, h - 8 - HEIGHT * s);
        // Negative coordinates pick the automatic position; either result is then clamped between
        // 4 and 4 plus the free space.
        double sx = x < 0 ? Math.min(w - WIDTH * s - 6, w / 2.0 - 128) : 4 + x * tx;
        double sy = y < 0 ? h - 100 * s : 4 + y * ty;
        return new Bounds(Math.max(4, Math.min(4 + tx, sx)), Math.max(4, Math.min(4 + ty, sy)), s);
    }
    /**
     * Any negative fraction from dragging past the margin is raised to 0 by normalized, so a
     * dragged box never returns to automatic placement.
     */
    public GuardHudSettings at(double px, double py, int w, int h) { Bounds b = bounds(w, h); return new GuardHudSettings((px - 4) / Math.max(1, w - 8 - b.width()), (py - 4) / Math.max(1, h - 8 - b.height()), size, opacity).normalized(); }
    private GuardHudSettings normalized() { return new GuardHudSettings(Math.max(0, x), Math.max(0, y), size, opacity); }
    public record Bounds(double x, double y, double scale) { public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; } public boolean contains(double px, double py) { return px >= x && py >= y && px < x + width() && py < y + height(); } }
}
