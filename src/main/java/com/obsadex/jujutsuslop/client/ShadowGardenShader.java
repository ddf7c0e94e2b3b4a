package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.GuiGraphics;

/** The Shadow Garden's moving ink layer; without its shader it is a faint violet wash over the 860x500 canvas. */
public final class ShadowGardenShader {
    public static void draw(GuiGraphics g, double time, double mouseX, double mouseY, int eye) {
        // Alpha swings between 12 and 36 with a period of about 12.6 seconds.
        int a = (int) (24 + 12 * Math.sin(time * 0.5));
        g.m_280509_(0, 0, 860, 500, a << 24 | (eye > 0 ? 0x2A1240 : 0x120A1C));
    }

    private ShadowGardenShader() {}
}
