/*
 * Placement for the cursed-spirit guard panel, kept as normalised anchors. load prefers client
 * config, but until that config is first saved it reads a legacy per-player position. bounds turns
 * anchors into pixels for the current screen, and at converts a dragged pixel position back into
 * anchors.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.ModConfigs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;

/** Configurable placement for the cursed-spirit guard HUD. A normalised anchor survives resizes. */
public record CsmGuardHudSettings(double x, double y, double size, double opacity) {
    public static final CsmGuardHudSettings DEFAULT = new CsmGuardHudSettings(-1, -1, 1, 1);
    public static final double WIDTH = 160, HEIGHT = 72;

    public CsmGuardHudSettings {
        x = finite(x, -1, -1, 1); y = finite(y, -1, -1, 1);
        size = finite(size, 1, .5, 2.5); opacity = finite(opacity, 1, 0, 1);
    }

    private static double finite(double value, double fallback, double lo, double hi) {
        return Double.isFinite(value) ? Math.max(lo, Math.min(hi, value)) : fallback;
    }

    public static CsmGuardHudSettings load() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Legacy per-player placement, used only while the client config was never configured.
        if (!((boolean) ModConfigs.CSM_HUD_CONFIGURED.get()) && player != null) {
            CompoundTag tag = player.getPersistentData();
            int px = AdvTechPoints.guardHudX(tag);
            int py = AdvTechPoints.guardHudY(tag);
            return new CsmGuardHudSettings(px < 0 ? -1 : px / 10000.0, py < 0 ? -1 : py / 10000.0,
                    1, AdvTechPoints.guardHudOpacity(tag) / 100.0);
        }
        return new CsmGuardHudSettings(ModConfigs.CSM_HUD_X.get(), ModConfigs.CSM_HUD_Y.get(),
                ModConfigs.CSM_HUD_SIZE.get(), ModConfigs.CSM_HUD_OPACITY.get());
    }

    public void save() {
        // Setting the flag retires the legacy per-player path for every later load.
        ModConfigs.CSM_HUD_CONFIGURED.set(true);
        ModConfigs.CSM_HUD_X.set(x); ModConfigs.CSM_HUD_Y.set(y);
        ModConfigs.CSM_HUD_SIZE.set(size); ModConfigs.CSM_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save();
    }

    /** Default bottom-centre placement for the composed panel at the current GUI scale. */
    public Bounds bounds(int screenWidth, int screenHeight) {
        double fit = Math.max(.01, Math.min((screenWidth - 8.0) / WIDTH, (screenHeight - 8.0) / HEIGHT));
        double scale = Math.min(fit, size);
        double travelX = Math.max(0, screenWidth - 8 - WIDTH * scale);
        double travelY = Math.max(0, screenHeight - 8 - HEIGHT * scale);
        // Default x is centred but kept at least 6 pixels from the right edge; default y sits 166
        // scaled pixels above the bottom. At 400x300 with size 1 this gives x = min(234, 120) =
        // 120 and y = 134, both inside the clamp of [4, 236] by [4, 224].
        double resolvedX = x < 0 ? Math.min(screenWidth - WIDTH * scale - 6, (screenWidth - WIDTH * scale) / 2) : 4 + x * travelX;
        double resolvedY = y < 0 ? screenHeight - 166.0 * scale : 4 + y * travelY;
        return new Bounds(Math.max(4, Math.min(4 + travelX, resolvedX)),
                Math.max(4, Math.min(4 + travelY, resolvedY)), scale);
    }

    /**
     * Inverse of bounds for a top-left pixel: left=120 on a 400-wide screen with width 160 gives
     * 116/232 = 0.5. normalized lifts negatives to 0, so a dragged panel never turns back into the
     * default anchor. The constructor caps values at 1.
     */
    public CsmGuardHudSettings at(double left, double top, int screenWidth, int screenHeight) {
        Bounds b = bounds(screenWidth, screenHeight);
        return new CsmGuardHudSettings((left - 4) / Math.max(1, screenWidth - 8 - b.width()),
                (top - 4) / Math.max(1, screenHeight - 8 - b.height()), size, opacity).normalized();
    }

    private CsmGuardHudSettings normalized() {
        return new CsmGuardHudSettings(Math.max(0, x), Math.max(0, y), size, opacity);
    }

    public record Bounds(double x, double y, double scale) {
        public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; }
        /**
         * Half-open: points on the right and bottom edges count as outside.
         */
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width() && my < y + height();
        }
    }
}
