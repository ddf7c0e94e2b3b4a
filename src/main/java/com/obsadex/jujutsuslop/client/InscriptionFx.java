/*
 * Paints the inscription backdrop with a top colour and a bottom colour taken from the frame, then
 * a white flash over it. Of Frame's fields, this code reads only mono, veil, tintA, tintB and
 * flash. mix does the per-channel colour blending.
 */
package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.GuiGraphics;

/** Backdrop of the technique inscription stage; without its shader it paints the ink ground in the tint colours. */
public final class InscriptionFx {
    public record Frame(double now, double[] cam, double[] fwd, double[] right, double[] up, double focal,
                        int tintA, int tintB, double[] halo, double veil, double hold, double surge, double flash,
                        double pillar, double fade, double mono, double[] light, double[][] ripples) {}

    public static void background(GuiGraphics g, int sw, int sh, float offsetX, float offsetY, float scale, Frame frame) {
        // A mono value above 0.5 forces pure black. Otherwise the dark base is pulled toward tintA
        // by 8% of veil, so a veil of 1 blends 0.08 of the tint.
        int top = frame.mono() > 0.5 ? 0xFF000000 : mix(0xFF07060A, frame.tintA(), 0.08 * frame.veil());
        int bottom = frame.mono() > 0.5 ? 0xFF000000 : mix(0xFF020203, frame.tintB(), 0.05 * frame.veil());
        g.m_280024_(0, 0, sw, sh, top, bottom);
        // Flashes below 0.01 are skipped. Above that, white is laid over at an alpha of min(1,
        // flash) × 255.
        if (frame.flash() > 0.01) g.m_280509_(0, 0, sw, sh, ((int) (Math.min(1, frame.flash()) * 255) << 24) | 0xFFFFFF);
    }

    /**
     * Blends each channel linearly with k clamped to 0..1, and the result is always opaque
     * whatever the inputs' alpha. For example, mixing a red of 0 with a red of 255 at k 0.5 gives
     * 127.
     */
    static int mix(int a, int b, double k) {
        k = Math.max(0, Math.min(1, k));
        int r = (int) (((a >> 16) & 255) * (1 - k) + ((b >> 16) & 255) * k);
        int gg = (int) (((a >> 8) & 255) * (1 - k) + ((b >> 8) & 255) * k);
        int bb = (int) ((a & 255) * (1 - k) + (b & 255) * k);
        return 0xFF000000 | r << 16 | gg << 8 | bb;
    }

    private InscriptionFx() {}
}
