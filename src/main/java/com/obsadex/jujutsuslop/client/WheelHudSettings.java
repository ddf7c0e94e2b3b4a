/*
 * Holds the wheel HUD's position, size and opacity, clamping each value on construction, and turns
 * them into pixel bounds for a given screen size. load and save copy the four values to and from
 * ModConfigs, at turns a dragged pixel position back into fractional placement, and Bounds does
 * hit tests.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

public record WheelHudSettings(double x, double y, double size, double opacity) {
    /**
     * A negative x or y centers the HUD on that axis, because bounds treats any value below zero
     * that way.
     */
    public static final WheelHudSettings DEFAULT = new WheelHudSettings(-1, -1, 1, 1);
    public static final double WIDTH = 300, HEIGHT = 392, TOP = 206, MIN_OPACITY = .15;
    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; }
        public double cx() { return x + (WIDTH / 2) * scale; } public double cy() { return y + TOP * scale; }
        public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width() && my < y + height(); }
    }
    public WheelHudSettings {
        // Values that are not finite fall back to -1 for position and 1 for size and opacity;
        // finite values are clamped.
        x = finite(x, -1, -1, 1); y = finite(y, -1, -1, 1); size = finite(size, 1, .5, 2.5); opacity = finite(opacity, 1, 0, 1);
    }
    private static double finite(double v, double fallback, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }
    /**
     * Maps opacity 0..1 onto 0.15..1, so 0.5 gives 0.575.
     */
    public double alpha() { return MIN_OPACITY + (1 - MIN_OPACITY) * opacity; }

    public static WheelHudSettings load() { return new WheelHudSettings(
        ModConfigs.WHEEL_HUD_X.get(), ModConfigs.WHEEL_HUD_Y.get(),
        ModConfigs.WHEEL_HUD_SIZE.get(), ModConfigs.WHEEL_HUD_OPACITY.get()); }
    public void save() {
        ModConfigs.WHEEL_HUD_X.set(x); ModConfigs.WHEEL_HUD_Y.set(y);
        ModConfigs.WHEEL_HUD_SIZE.set(size); ModConfigs.WHEEL_HUD_OPACITY.set(opacity);
        ModConfigs.CLIENT_SPEC.save();
    }
    public Bounds bounds(int width, int height) {
        // With a 660x660 screen and size 1, base is 1.15 and fit is 1.66, so scale is 1.15 and a
        // centered x is (660-345)/2 = 157.5.
        double base = Math.min(1.15, Math.min(width / 330.0, height / 330.0));
        double fit = Math.max(.01, Math.min((width - 8.0) / WIDTH, (height - 8.0) / HEIGHT));
        double scale = Math.min(fit, base * size);
        double travelX = Math.max(0, width - 8 - WIDTH * scale), travelY = Math.max(0, height - 8 - HEIGHT * scale);
        double xx = x < 0 ? (width - WIDTH * scale) / 2 : 4 + x * travelX;
        double yy = y < 0 ? height / 2.0 - TOP * scale : 4 + y * travelY;
        return new Bounds(Math.max(4, Math.min(4 + travelX, xx)), Math.max(4, Math.min(4 + travelY, yy)), scale);
    }
    public WheelHudSettings at(double pixelX, double pixelY, int width, int height) {
        Bounds b = bounds(width, height);
        return new WheelHudSettings(
            Math.max(0, (pixelX - 4) / Math.max(1, width - 8 - b.width())),
            Math.max(0, (pixelY - 4) / Math.max(1, height - 8 - b.height())), size, opacity);
    }
}
