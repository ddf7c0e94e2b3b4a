package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Opening of the progression menus: a dark veil with a scan line sweeping down until 0.45 s,
 * then the veil fades out by 0.78 s while panels fade in.
 */
public final class ProgressionOpeningEffect {
    public static final double SCAN_END = 0.45, REVEAL_END = 0.78;
    public static double reveal(double seconds) {
        // The value is 0 until SCAN_END, then rises linearly to 1 at REVEAL_END. At 0.615 s it is
        // 0.5.
        return Math.max(0, Math.min(1, (seconds - SCAN_END) / (REVEAL_END - SCAN_END)));
    }

    public void overlay(GuiGraphics g, int width, int height, double seconds) {
        if (seconds >= REVEAL_END) return;
        double veil = 1 - reveal(seconds);
        g.m_280509_(0, 0, width, height, alpha(0xF0050308, veil));
        if (seconds < SCAN_END) {
            // The 2-pixel line travels from top to bottom over the scan.
            int y = (int) (height * (seconds / SCAN_END));
            g.m_280509_(0, Math.max(0, y - 1), width, Math.min(height, y + 1), alpha(0xFFE8D6B0, 0.8));
        }
    }

    /** The panel colour with its alpha scaled by the reveal; a solid panel only starts at the scan's end. */
    public static int panelColor(int argb, double seconds, boolean translucent) {
        double k = reveal(seconds);
        // Solid panels stay hidden through the scan, then the square root brings them in faster. A
        // reveal of 0.25 gives 0.5.
        if (!translucent) k = seconds < SCAN_END ? 0 : Math.sqrt(k);
        return alpha(argb, k);
    }

    private static int alpha(int argb, double k) {
        // Scales the colour's own alpha, so a half-transparent colour never exceeds half.
        int a = (int) Math.round(((argb >>> 24) & 255) * Math.max(0, Math.min(1, k)));
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
