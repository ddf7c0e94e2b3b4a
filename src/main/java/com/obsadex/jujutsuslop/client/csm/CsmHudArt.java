/*
 * Draws the CSM HUD widgets in panel-local coordinates, so the caller places and scales them. Each
 * public method first calls panel for the background, then draws its text lines and finishes with
 * a progress bar through bar. secs formats the countdowns.
 */
package com.obsadex.jujutsuslop.client.csm;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/** Panels of the CSM HUD widgets (guard, spirit command, extraction), drawn in panel-local space. */
public final class CsmHudArt {
    /**
     * The constants are ARGB colours. BG is the only translucent one.
     */
    private static final int BG = 0xC8100A0E, EDGE = 0xFF6B1E2A, BAR = 0xFFB3263A, TEXT = 0xFFEDE6D6, DIM = 0xFF9A8F86;

    public static void guard(GuiGraphics g, double t, double progress, double seconds, int defenders, boolean active) {
        panel(g, 148, 44);
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280056_(font, active ? "CURSED GUARD" : "CURSED GUARD READY", 6, 5, TEXT, false);
        // The seconds countdown appears only while the guard is active.
        g.m_280056_(font, "DEFENDERS " + defenders + (active ? "  " + secs(seconds) : ""), 6, 17, DIM, false);
        bar(g, 6, 32, 136, progress);
    }

    public static void spirit(GuiGraphics g, double t, float partial, LivingEntity body, String name, int tone,
            int selected, int total, String ability, int state, double progress, double seconds, String hint,
            String prompt, double opacity) {
        panel(g, 190, 64);
        Font font = Minecraft.m_91087_().f_91062_;
        // A 4 px strip in the spirit's tone colour is forced opaque by ORing in 0xFF000000.
        g.m_280509_(4, 4, 8, 60, 0xFF000000 | tone);
        // A null or empty name shows NO SPIRIT. The counter is one-based, so selected 0 with total
        // 3 reads "1/3", and it is left out when total is 0.
        String title = name == null || name.isEmpty() ? "NO SPIRIT" : name.toUpperCase(Locale.ROOT);
        g.m_280056_(font, title + (total > 0 ? "  " + (selected + 1) + "/" + total : ""), 12, 5, TEXT, false);
        // The ability line is drawn only for a non-empty ability. It is dimmed when state is 2,
        // and the seconds are added only while they are positive.
        if (ability != null && !ability.isEmpty())
            g.m_280056_(font, ability + (seconds > 0 ? "  " + secs(seconds) : ""), 12, 17, state == 2 ? DIM : TEXT, false);
        if (hint != null && !hint.isEmpty()) g.m_280056_(font, hint, 12, 29, DIM, false);
        if (prompt != null && !prompt.isEmpty()) g.m_280056_(font, prompt, 12, 41, DIM, false);
        bar(g, 12, 56, 172, progress);
    }

    public static void extraction(GuiGraphics g, double t, double progress, double seconds, boolean active) {
        panel(g, 168, 52);
        Font font = Minecraft.m_91087_().f_91062_;
        // The label is chosen in order: EXTRACTING while active, then a countdown while seconds
        // are positive, and otherwise READY.
        g.m_280056_(font, active ? "EXTRACTING" : seconds > 0 ? "EXTRACTION " + secs(seconds) : "EXTRACTION READY", 6, 6, TEXT, false);
        bar(g, 6, 38, 156, progress);
    }

    private static void panel(GuiGraphics g, int w, int h) {
        g.m_280509_(0, 0, w, h, BG);
        // One-pixel edge lines run along the top and bottom only.
        g.m_280509_(0, 0, w, 1, EDGE);
        g.m_280509_(0, h - 1, w, h, EDGE);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, double progress) {
        g.m_280509_(x, y, x + w, y + 4, 0xFF2A1A1E);
        // The progress is clamped so out-of-range values cannot overrun the track. For example,
        // 0.5 on a 136 px bar fills 68 px, and a fill of 0 skips the second rectangle.
        int fill = (int) Math.round(w * Math.max(0, Math.min(1, progress)));
        if (fill > 0) g.m_280509_(x, y, x + fill, y + 4, BAR);
    }

    /**
     * Negative seconds show as "0.0s". Locale.ROOT keeps the decimal point, so 2.345 becomes
     * "2.3s".
     */
    private static String secs(double seconds) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, seconds)); }

    private CsmHudArt() {}
}
