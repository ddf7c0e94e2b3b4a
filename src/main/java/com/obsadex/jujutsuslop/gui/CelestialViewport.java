/*
 * Fits a fixed-size canvas into the screen with one uniform scale and a centring offset, and maps
 * screen input back into canvas units. Call layout first, then wrap canvas drawing between begin
 * and end.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Scales and centres a fixed-size canvas on the screen. */
public final class CelestialViewport {

    private float scale = 1.0F;
    private float x;
    private float y;

    public void layout(int screenWidth, int screenHeight, int canvasWidth, int canvasHeight) {
        // Leaves a 6 px margin on each side and clamps the scale to 0.1..1.5, e.g. a 480x270
        // screen with a 400x300 canvas gives min(1.17, 0.86) = 0.86 and offsets 68 and 6.
        scale = Math.min((screenWidth - 12.0F) / canvasWidth,
                (screenHeight - 12.0F) / canvasHeight);
        scale = Math.max(0.10F, Math.min(1.5F, scale));
        x = (screenWidth - canvasWidth * scale) / 2.0F;
        y = (screenHeight - canvasHeight * scale) / 2.0F;
    }

    public double x(double inputX) {
        // Undoes begin's translate-then-scale; delta leaves out the offset, which suits distances
        // such as drags.
        return (inputX - x) / scale;
    }

    public double y(double inputY) {
        return (inputY - y) / scale;
    }

    public double delta(double input) {
        return input / scale;
    }

    public float scale() {
        return scale;
    }

    public float offsetX() {
        return x;
    }

    public float offsetY() {
        return y;
    }

    public void begin(GuiGraphics g) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
    }

    public void end(GuiGraphics g) {
        g.m_280168_().m_85849_();
    }
}
