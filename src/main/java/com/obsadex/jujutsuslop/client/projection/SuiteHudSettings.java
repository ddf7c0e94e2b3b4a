/*
 * Holds one widget's placement settings and turns them into screen bounds. The compact constructor
 * clamps every value. load and save map the record onto config entries, one set for widget 0 and
 * another for any other index. bounds picks a scale that keeps the footprint on screen, then
 * places it either at a default spot or at a fraction of the free space.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.obsadex.jujutsuslop.ModConfigs;

/**
 * Position, size and opacity for the two frame-suite HUDs (0 momentum,
 * 1 maximum speed), stored in the client config.
 *
 * <p>Negative coordinates mean the default placement; otherwise {@code x} and
 * {@code y} are fractions of the free space on screen.</p>
 */
public record SuiteHudSettings(int widget, double x, double y, double size, double opacity) {

    /** Every widget's footprint at scale {@code 1.0}. */
    public static final double[] WIDTH = {200.0, 236.0};
    public static final double[] HEIGHT = {66.0, 106.0};

    public record Bounds(double x, double y, double scale, double w, double h) {
        public double width() {
            return w * scale;
        }

        public double height() {
            return h * scale;
        }

        /**
         * Half-open: a point on the right or bottom edge counts as outside.
         */
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width() && my < y + height();
        }
    }

    /**
     * Non-finite values fall back: x and y to -1 (default placement), size and opacity to 1.
     * Finite values are clamped, size to 0.5..2.5.
     */
    public SuiteHudSettings {
        x = finite(x, -1.0, -1.0, 1.0);
        y = finite(y, -1.0, -1.0, 1.0);
        size = finite(size, 1.0, 0.5, 2.5);
        opacity = finite(opacity, 1.0, 0.0, 1.0);
    }

    private static double finite(double v, double fallback, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }

    public static SuiteHudSettings load(int widget) {

        return widget == 0
                ? new SuiteHudSettings(0, ModConfigs.MOMENTUM_HUD_X.get(), ModConfigs.MOMENTUM_HUD_Y.get(),
                ModConfigs.MOMENTUM_HUD_SIZE.get(), ModConfigs.MOMENTUM_HUD_OPACITY.get())
                : new SuiteHudSettings(1, ModConfigs.SPEED_HUD_X.get(), ModConfigs.SPEED_HUD_Y.get(),
                ModConfigs.SPEED_HUD_SIZE.get(), ModConfigs.SPEED_HUD_OPACITY.get());
    }

    /**
     * Writes all four values to this widget's config entries, then saves the client spec.
     */
    public void save() {
        if (widget == 0) {
            ModConfigs.MOMENTUM_HUD_X.set(x);
            ModConfigs.MOMENTUM_HUD_Y.set(y);
            ModConfigs.MOMENTUM_HUD_SIZE.set(size);
            ModConfigs.MOMENTUM_HUD_OPACITY.set(opacity);
        } else {
            ModConfigs.SPEED_HUD_X.set(x);
            ModConfigs.SPEED_HUD_Y.set(y);
            ModConfigs.SPEED_HUD_SIZE.set(size);
            ModConfigs.SPEED_HUD_OPACITY.set(opacity);
        }
        ModConfigs.CLIENT_SPEC.save();
    }

    public Bounds bounds(int gw, int gh) {
        double w = WIDTH[widget];
        double h = HEIGHT[widget];
        // The largest scale that fits with a 4-unit margin on each side, never below 0.01; on a
        // 480x270 screen widget 0 fits at min(2.36, 3.97) = 2.36, so size 2.5 is cut to 2.36.
        double fit = Math.max(0.01, Math.min((gw - 8.0) / w, (gh - 8.0) / h));
        double scale = Math.min(fit, size);
        // Free space left after the scaled footprint and margins; x = 0.5 puts the left edge at 4
        // plus half of tx.
        double tx = Math.max(0.0, gw - 8 - w * scale);
        double ty = Math.max(0.0, gh - 8 - h * scale);
        // By default momentum sits 134 scaled units right of centre, pulled left to stay 6 in from
        // the right edge, and speed sits at x 10 and 30% down the screen.
        double bx = x < 0.0
                ? (widget == 0 ? Math.min(gw - w * scale - 6.0, gw / 2.0 + 134.0 * scale) : 10.0)
                : 4.0 + x * tx;
        double by = y < 0.0
                ? (widget == 0 ? gh - 100.0 * scale : gh * 0.30)
                : 4.0 + y * ty;
        // A final clamp keeps the origin inside the margins for default and saved positions alike.
        return new Bounds(Math.max(4.0, Math.min(4.0 + tx, bx)),
                Math.max(4.0, Math.min(4.0 + ty, by)), scale, w, h);
    }
}
