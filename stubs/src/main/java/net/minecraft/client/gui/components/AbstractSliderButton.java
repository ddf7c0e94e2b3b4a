// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int w, int h, Component message, double value) { super(x, y, w, h, message); this.f_93577_ = value; }
    protected abstract void m_5695_();
    protected abstract void m_5697_();
    /**
     * Draws nothing in this stub; Minecraft draws the track, the handle and the label.
     */
    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) { }
    private void setValueFromMouse(double mx) { setValue((mx - (m_252754_() + 4)) / (double) (f_93618_ - 8)); }
    public void setValue(double v) { double old = f_93577_; f_93577_ = Math.max(0.0D, Math.min(1.0D, v)); if (old != f_93577_) m_5697_(); m_5695_(); }
    public double getValue() { return f_93577_; }
    @Override public void m_5716_(double mx, double my) { setValueFromMouse(mx); }
    @Override protected void m_7212_(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }
    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (key == 263 || key == 262) { setValue(f_93577_ + (key == 263 ? -1.0F : 1.0F) / (f_93618_ - 8)); return true; }
        return false;
    }
}
