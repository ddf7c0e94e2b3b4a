/*
 * Clamped placement for the spirit summon HUD, stored in client config. A negative x or y picks
 * the default spot, 6 pixels from the left and vertically centred. Any other value is a 0 to 1
 * fraction of the free travel inside a 4-pixel margin.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

/** CSM cursed-spirit summon HUD position and scale. */
public record CsmSpiritHudSettings(double x, double y, double size, double opacity) {
    public static final double WIDTH = 204, HEIGHT = 76;

    /**
     * Non-finite inputs fall back to -1 for position and 1 for size and opacity. Other inputs
     * clamp to [-1, 1], [0.5, 2.5] and [0, 1].
     */
    public CsmSpiritHudSettings {
        x = finite(x, -1, -1, 1);
        y = finite(y, -1, -1, 1);
        size = finite(size, 1, .5, 2.5);
        opacity = finite(opacity, 1, 0, 1);
    }

    private static double finite(double v, double fallback, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback;
    }

    public static CsmSpiritHudSettings load() {
        return new CsmSpiritHudSettings(ModConfigs.CSM_SPIRIT_HUD_X.get(),
                ModConfigs.CSM_SPIRIT_HUD_Y.get(), ModConfigs.CSM_SPIRIT_HUD_SIZE.get(),
                ModConfigs.CSM_SPIRIT_HUD_OPACITY.get());
    }

    public void save() {
        ModConfigs.CSM_SPIRIT_HUD_X.set(x);
        ModConfigs.CSM_SPIRIT_HUD_Y.set(y);
        ModConfigs.CSM_SPIRIT_HUD_SIZE.set(size);
        ModConfigs.CSM_SPIRIT_HUD_OPACITY.set(opacity);
        ModConfigs.CLIENT_SPEC.save();
    }

    public Bounds bounds(int sw, int sh) {
        // At 400x300 with size 1, fit is min(392/204, 292/76) = 1.92, so s stays 1. Travel is then
        // 188 by 216, and a default y gives (300-76)/2 = 112.
        double fit = Math.max(.01, Math.min((sw - 8) / WIDTH, (sh - 8) / HEIGHT));
        double s = Math.min(fit, size);
        double tx = Math.max(0, sw - 8 - WIDTH * s), ty = Math.max(0, sh - 8 - HEIGHT * s);
        return new Bounds(Math.max(4, Math.min(4 + tx, x < 0 ? 6 : 4 + x * tx)),
                Math.max(4, Math.min(4 + ty, y < 0 ? (sh - HEIGHT * s) / 2 : 4 + y * ty)), s);
    }

    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; }
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width() && my < y + height();
        }
    }
}
