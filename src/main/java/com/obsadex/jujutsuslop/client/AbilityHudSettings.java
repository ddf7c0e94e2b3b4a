/*
 * Holds the HUD's position, size multiplier and opacity, clamped on construction and stored in the
 * client config. bounds() turns these into an on-screen rectangle and scale for a given GUI size.
 * at() does the reverse and maps a pixel position back to fractions, so a dragged widget keeps its
 * relative place across window sizes.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

/**
 * Client-only presentation settings for the selected-technique HUD.  The
 * persisted position is normalized and the render-time scale is recomputed from
 * the caller's GUI size, keeping the widget inside the game window.
 */
public record AbilityHudSettings(double x, double y, double size, double opacity) {
    /**
     * x or y below zero means the default anchored position, not a fraction.
     */
    public static final AbilityHudSettings DEFAULT =
            new AbilityHudSettings(-1d, -1d, 1d, 1d);
    public static final double WIDTH = 220d, HEIGHT = 84d;

    /**
     * Non-finite values take the fallback and finite ones are clamped, e.g. size 4 becomes 2.5 and
     * NaN opacity becomes 1.
     */
    public AbilityHudSettings {
        x = finite(x, -1d, -1d, 1d); y = finite(y, -1d, -1d, 1d);
        size = finite(size, 1d, 0.5d, 2.5d);
        opacity = finite(opacity, 1d, 0d, 1d);
    }

    private static double finite(double v, double fallback, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }

    public static AbilityHudSettings load() {
        return new AbilityHudSettings(ModConfigs.ABILITY_HUD_X.get(),
                ModConfigs.ABILITY_HUD_Y.get(), ModConfigs.ABILITY_HUD_SIZE.get(),
                ModConfigs.ABILITY_HUD_OPACITY.get());
    }

    public void save() {
        ModConfigs.ABILITY_HUD_X.set(x);
        ModConfigs.ABILITY_HUD_Y.set(y);
        ModConfigs.ABILITY_HUD_SIZE.set(size);
        ModConfigs.ABILITY_HUD_OPACITY.set(opacity);
        ModConfigs.CLIENT_SPEC.save();
    }

    /**
     * Example at 480 by 270, size 1: base = min(480*.36/222, 170/98) ≈ 0.778, fit ≈ 2.145, so
     * scale ≈ 0.778, width ≈ 171.2, travelX ≈ 300.8.
     */
    public Bounds bounds(int width, int height) {
        double base = Math.max(0.1d, Math.min(1d, Math.min(
                width * .36d / (WIDTH + 2), (height - 100d) / (HEIGHT + 14))));
        double fit = Math.max(.01d, Math.min((width - 8d) / WIDTH, (height - 8d) / HEIGHT));
        double scale = Math.min(fit, base * size);
        double travelX = Math.max(0d, width - 8 - WIDTH * scale);
        double travelY = Math.max(0d, height - 8 - HEIGHT * scale);
        // Uses 60 when the scaled widget plus 8 fits in width/2 - 104, otherwise 82; at 480 wide,
        // 136 < 179.2 gives 82, so the default y ≈ 270 - 82 - 65.4 = 122.6.
        int bottomInset = width / 2 - 104 >= WIDTH * scale + 8d ? 60 : 82;
        double xx = x < 0d ? 8d : 4d + x * travelX;
        double yy = y < 0d ? height - bottomInset - HEIGHT * scale : 4d + y * travelY;
        // Clamping keeps the widget between 4 pixels and 4 plus the travel on each axis, even when
        // the window shrinks.
        return new Bounds(Math.max(4d, Math.min(4d + travelX, xx)),
                Math.max(4d, Math.min(4d + travelY, yy)), scale);
    }

    /**
     * Inverse of bounds(): the fraction is the offset past the 4-pixel margin over the travel. The
     * divisor is at least 1 so zero travel cannot divide by zero.
     */
    public AbilityHudSettings at(double pixelX, double pixelY, int width, int height) {
        Bounds b = bounds(width, height);
        return new AbilityHudSettings(
                (pixelX - 4d) / Math.max(1d, width - 8 - b.width()),
                (pixelY - 4d) / Math.max(1d, height - 8 - b.height()),
                size, opacity).normalized();
    }

    private AbilityHudSettings normalized() {
        // Clamps negatives to 0 so a dragged position never turns back into the default-anchor
        // sentinel.
        return new AbilityHudSettings(Math.max(0d, x), Math.max(0d, y), size, opacity);
    }

    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; }
        public double height() { return HEIGHT * scale; }
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width() && my < y + height();
        }
    }
}
