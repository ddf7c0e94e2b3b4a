/*
 * Clamped placement for the extraction HUD, read from and written to client config. x and y are
 * anchors in [0, 1] across the free travel inside a 4-pixel margin. A negative anchor picks the
 * default spot, horizontally centred and 30 pixels from the top.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

/** Separate movable HUD for CSM's extraction channel. */
public record CsmExtractHudSettings(double x, double y, double size, double opacity) {
    public static final double WIDTH = 168, HEIGHT = 52;

    /**
     * Non-finite values fall back: x and y to -1, size and opacity to 1. Other values clamp:
     * position to [-1, 1], size to [0.5, 2.5], opacity to [0, 1].
     */
    public CsmExtractHudSettings { x = finite(x,-1,-1,1); y = finite(y,-1,-1,1);
        size = finite(size,1,.5,2.5); opacity = finite(opacity,1,0,1); }
    private static double finite(double v, double fallback, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback; }

    public static CsmExtractHudSettings load() {
        return new CsmExtractHudSettings(ModConfigs.CSM_EXTRACT_HUD_X.get(), ModConfigs.CSM_EXTRACT_HUD_Y.get(),
                ModConfigs.CSM_EXTRACT_HUD_SIZE.get(), ModConfigs.CSM_EXTRACT_HUD_OPACITY.get()); }

    public void save() { ModConfigs.CSM_EXTRACT_HUD_X.set(x); ModConfigs.CSM_EXTRACT_HUD_Y.set(y);
        ModConfigs.CSM_EXTRACT_HUD_SIZE.set(size); ModConfigs.CSM_EXTRACT_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save(); }

    public Bounds bounds(int sw, int sh) {
        // Scale is the smaller of size and what fits in the screen minus 8 pixels. At 400x300 with
        // size 1, fit is min(392/168, 292/52) = 2.33, so scale stays 1. Travel is then 224 by 240,
        // and a default x gives (400-168)/2 = 116.
        double fit = Math.max(0.01, Math.min((sw - 8.0) / WIDTH, (sh - 8.0) / HEIGHT));
        double scale = Math.min(fit, size);
        double tx = Math.max(0, sw - 8 - WIDTH * scale), ty = Math.max(0, sh - 8 - HEIGHT * scale);
        return new Bounds(Math.max(4, Math.min(4 + tx, x < 0 ? (sw - WIDTH * scale) / 2 : 4 + x * tx)),
                Math.max(4, Math.min(4 + ty, y < 0 ? 30 : 4 + y * ty)), scale);
    }
    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH*scale; } public double height() { return HEIGHT*scale; }
        public boolean contains(double mx,double my){ return mx>=x&&my>=y&&mx<x+width()&&my<y+height(); }
    }
}
