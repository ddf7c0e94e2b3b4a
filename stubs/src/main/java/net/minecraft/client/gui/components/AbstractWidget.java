// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    public int f_93618_, f_93619_;
    private int x, y;
    public boolean f_93623_ = true, f_93624_ = true;
    protected boolean f_93622_;
    protected float f_93625_ = 1.0F;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;
    /** The widget's centre in screen space when it was last drawn (NaN until drawn). */
    public float shownX = Float.NaN, shownY = Float.NaN;

    public AbstractWidget(int x, int y, int w, int h, Component message) { this.x = x; this.y = y; this.f_93618_ = w; this.f_93619_ = h; this.message = message; }

    /**
     * Unlike Minecraft's render, this stub never shows the widget's tooltip on hover or focus.
     */
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (!f_93624_) return;
        f_93622_ = mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
        // Where the player sees the widget's centre: the pose the screen drew it under maps it to screen space.
        org.joml.Vector3f c = g.m_280168_().m_85850_().m_252922_().transformPosition(new org.joml.Vector3f(x + f_93618_ / 2f, y + f_93619_ / 2f, 0));
        shownX = c.x; shownY = c.y;
        m_87963_(g, mx, my, pt);
    }
    public void render(GuiGraphics g, int mx, int my, float pt) { m_88315_(g, mx, my, pt); }
    protected abstract void m_87963_(GuiGraphics g, int mx, int my, float pt);
    protected void m_280139_(GuiGraphics g, net.minecraft.client.gui.Font f, int color) { g.m_280653_(f, message, x + f_93618_ / 2, y + (f_93619_ - 8) / 2, color); }

    public int m_252754_() { return x; }
    public int getX() { return x; }
    public int m_252907_() { return y; }
    public int getY() { return y; }
    public void m_252865_(int v) { x = v; }
    public void setX(int v) { x = v; }
    public void m_253211_(int v) { y = v; }
    public void setY(int v) { y = v; }
    public void m_264152_(int nx, int ny) { x = nx; y = ny; }
    public void setPosition(int nx, int ny) { m_264152_(nx, ny); }
    public int m_5711_() { return f_93618_; }
    public int getWidth() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    public int getHeight() { return f_93619_; }
    public void m_93674_(int w) { f_93618_ = w; }
    public void setWidth(int w) { f_93618_ = w; }
    public void setHeight(int h) { f_93619_ = h; }
    public void m_93650_(float a) { f_93625_ = a; }
    public void setAlpha(float a) { f_93625_ = a; }
    public Component m_6035_() { return message; }
    public Component getMessage() { return message; }
    public void m_93666_(Component c) { message = c; }
    public void setMessage(Component c) { message = c; }
    public void m_257544_(Tooltip t) { tooltip = t; }
    public void setTooltip(Tooltip t) { tooltip = t; }
    public Tooltip m_278622_() { return tooltip; }
    public boolean m_274382_() { return f_93622_; }
    public boolean isHovered() { return f_93622_; }
    public boolean m_198029_() { return f_93622_ || focused; }
    public boolean isHoveredOrFocused() { return m_198029_(); }
    public boolean m_142518_() { return f_93624_ && f_93623_; }
    public boolean isActive() { return m_142518_(); }
    @Override public boolean m_93696_() { return focused; }
    public boolean isFocused() { return focused; }
    @Override public void m_93692_(boolean f) { focused = f; }
    public void setFocused(boolean f) { focused = f; }

    public void m_5716_(double mx, double my) { }
    public void onClick(double mx, double my) { m_5716_(mx, my); }
    public void m_7691_(double mx, double my) { }
    protected void m_7212_(double mx, double my, double dx, double dy) { }
    protected boolean m_7972_(int button) { return button == 0; }
    protected boolean m_93680_(double mx, double my) { return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_; }
    /**
     * Plays no sound in this stub; Minecraft plays the button click sound here.
     */
    public void m_7435_(SoundManager sounds) { }

    @Override public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mx, my)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mx, my);
        return true;
    }
    @Override public boolean m_6348_(double mx, double my, int button) { if (m_7972_(button)) { m_7691_(mx, my); return true; } return false; }
    @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) { if (m_7972_(button)) { m_7212_(mx, my, dx, dy); return true; } return false; }
    @Override public boolean m_5953_(double mx, double my) { return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_; }
    public boolean mouseClicked(double mx, double my, int button) { return m_6375_(mx, my, button); }
}
