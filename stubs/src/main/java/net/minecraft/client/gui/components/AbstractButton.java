// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int w, int h, Component message) { super(x, y, w, h, message); }
    public abstract void m_5691_();
    public void onPress() { m_5691_(); }
    @Override public void m_5716_(double mx, double my) { m_5691_(); }
    /**
     * Only the label is drawn here; Minecraft also draws the button's background sprite.
     */
    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) { m_280139_(g, Minecraft.m_91087_().f_91062_, f_93623_ ? 0xFFFFFF : 0xA0A0A0); }
    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (!f_93623_ || !f_93624_ || key != 257 && key != 32 && key != 335) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5691_();
        return true;
    }
}
