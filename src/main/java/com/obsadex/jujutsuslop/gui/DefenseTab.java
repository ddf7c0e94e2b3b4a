/*
 * Hosts one of two defense pages inside a menu tab, choosing guard or dodge from the static flag
 * guardSelected. buildWidgets stores the tab rectangle and builds the page, but returns an empty
 * widget list, so the page gets every draw and input call through this tab. Each call subtracts
 * the stored origin so the page works in its own coordinates. buildWidgets must run first: until
 * then page is null, so render, clicks, scrolls and drags do nothing.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.defense.DefenseDodgeScreen;
import com.obsadex.jujutsuslop.client.defense.DefenseGuardScreen;
import com.obsadex.jujutsuslop.client.defense.DefenseScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Defense panel. Displays either the Guard page or the Dodge page
 * depending on the currently-selected guard-stance state.
 */
public final class DefenseTab implements IMenuTab {

    /** Selects the Guard page instead of the Dodge page; the page is rebuilt when this changes. */
    public static boolean guardSelected = false;

    private Screen page;
    /**
     * Value of guardSelected when the page was last built; render compares the two to detect a
     * switch.
     */
    private boolean displayedGuard;
    private int x, y, width, height;

    @Override public Component getTitle()                { return Component.m_237113_("Defense"); }
    @Override public int       tabActiveColor()          { return 0xFF29404B; }
    @Override public int       titleColor()              { return 0xFFB0C6CC; }

    @Override
    public List<AbstractWidget> buildWidgets(int x, int y, int w, int h) {
        this.x = x; this.y = y;
        this.width = w; this.height = h;
        createPage();
        return List.of();
    }

    private void createPage() {
        Minecraft mc = Minecraft.m_91087_();
        displayedGuard = guardSelected;
        page = displayedGuard
                ? new DefenseGuardScreen(mc.f_91080_, true)
                : new DefenseDodgeScreen(mc.f_91080_, true);
        // Sizes the page to the tab's width and height, not the whole window.
        page.m_6575_(mc, width, height);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partialTick) {
        if (page == null) return;
        // Other code can flip guardSelected at any time; the new page is built on the next frame
        // and the old page's state is discarded.
        if (displayedGuard != guardSelected) createPage();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.x, this.y, 0.0F);
        // Mouse position in page space: with the tab at x 40 and the mouse at 100, the page sees
        // 60.
        page.m_88315_(g, mx - this.x, my - this.y, partialTick);
        g.m_280168_().m_85849_();
    }

    @Override
    public void renderTooltips(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!(page instanceof DefenseScreen screen)) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.x, this.y, 0.0F);
        screen.renderHints(g, mx - this.x, my - this.y);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks and drags are passed on without a bounds check; only scrolling is limited to the
        // tab rectangle.
        return page != null && page.m_6375_(mx - x, my - y, button);
    }

    @Override
    public boolean onMouseScrolled(double mx, double my, double delta) {
        // The bounds are half-open, so a cursor exactly at x + width or y + height counts as
        // outside.
        return page != null
                && mx >= x && mx < x + width
                && my >= y && my < y + height
                && page.m_6050_(mx - x, my - y, delta);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return page != null && page.m_7979_(mx - x, my - y, button, dx, dy);
    }
}
