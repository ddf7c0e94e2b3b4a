package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.GuiGraphics;

/** Backdrop of the binding-vow dialogue: a dark field whose red pulse follows the heartbeat and the hold. */
public final class PactFx {
    public static void background(GuiGraphics g, int sw, int sh, double t, double hold, double sealed, double refused,
            double time, double mouseX, double mouseY, double beat) {
        g.m_280509_(0, 0, sw, sh, 0xFF050204);
        // The base of 0.08 rises with hold and beat and is clamped. Full hold and beat give 0.53,
        // or alpha 84.
        double pulse = Math.max(0, Math.min(1, 0.08 + 0.25 * hold + 0.2 * beat));
        // A negative refused or sealed leaves that phase out.
        if (refused >= 0) pulse *= Math.max(0, 1 - refused);
        g.m_280509_(0, 0, sw, sh, ((int) (pulse * 160) << 24) | 0x5A0A12);
        if (sealed >= 0 && sealed < 1) g.m_280509_(0, 0, sw, sh, ((int) ((1 - sealed) * 200) << 24) | 0xFFFFFF);
    }

    private PactFx() {}
}
