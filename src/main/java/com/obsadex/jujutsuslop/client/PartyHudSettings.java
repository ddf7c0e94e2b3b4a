/*
 * Holds the party HUD's placement as screen fractions plus a size and an opacity. The compact
 * constructor clamps each value. load reads all four from ModConfigs, and save writes them back
 * and then saves CLIENT_SPEC. bounds turns the fractions into a pixel position and scale for a
 * given screen size, and Bounds.contains hit-tests that box.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;
import com.obsadex.jujutsuslop.client.party.PartyHud;

/** Movable party widget placement; x or y of -1 keeps the default spot at the left of the screen. */
public record PartyHudSettings(double x, double y, double size, double opacity) {
    /**
     * HEIGHT is the header plus MAX_ROWS rows plus 14 more pixels.
     */
    public static final double WIDTH = PartyHud.W, HEIGHT = PartyHud.TOP + PartyHud.MAX_ROWS * PartyHud.ROW + 14;

    /**
     * Non-finite values fall back to a default; finite values are clamped. A NaN size becomes 1
     * and a size of 3 becomes 2.5. An x or y of -1 survives clamping and means automatic
     * placement.
     */
    public PartyHudSettings { x = finite(x, -1, -1, 1); y = finite(y, -1, -1, 1);
        size = finite(size, 1, .5, 2.5); opacity = finite(opacity, 1, 0, 1); }
    private static double finite(double v, double fallback, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback; }

    public static PartyHudSettings load() {
        return new PartyHudSettings(ModConfigs.PARTY_HUD_X.get(), ModConfigs.PARTY_HUD_Y.get(),
                ModConfigs.PARTY_HUD_SIZE.get(), ModConfigs.PARTY_HUD_OPACITY.get()); }

    public void save() { ModConfigs.PARTY_HUD_X.set(x); ModConfigs.PARTY_HUD_Y.set(y);
        ModConfigs.PARTY_HUD_SIZE.set(size); ModConfigs.PARTY_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save(); }

    public Bounds bounds(int sw, int sh) {
        // The largest scale that fits the widget inside the screen less an 8 px margin. The 0.01
        // floor keeps the scale positive on tiny screens.
        double fit = Math.max(0.01, Math.min((sw - 8.0) / WIDTH, (sh - 8.0) / HEIGHT));
        double scale = Math.min(fit, size);
        // tx and ty are the free travel, and a fraction of 0..1 maps to 4..4 + tx. On a 400-wide
        // screen with a 100 px widget, tx is 292, so x = 0.5 puts the widget at 150.
        double tx = Math.max(0, sw - 8 - WIDTH * scale), ty = Math.max(0, sh - 8 - HEIGHT * scale);
        // Auto placement: left edge, a third of the way down.
        return new Bounds(Math.max(4, Math.min(4 + tx, x < 0 ? 6 : 4 + x * tx)),
                Math.max(4, Math.min(4 + ty, y < 0 ? sh / 3.0 : 4 + y * ty)), scale);
    }

    /**
     * Gives the position and size in screen pixels. contains includes the left and top edges but
     * excludes the right and bottom ones.
     */
    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; }
        public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width() && my < y + height(); }
    }
}
