/*
 * Draws a two-tab menu screen on a fixed 720x400 virtual canvas, with a sidebar, a hero strip and
 * a content panel, and passes input and drawing to the selected IMenuTab. Every mouse handler
 * converts raw coordinates through the viewport before any hit test. Mouse input is swallowed for
 * the first 0.78 seconds of the opening scan, and before 0.45 seconds only the scan overlay is
 * drawn. The screen owns the scrollbar drag state, while each tab owns its own scroll offset,
 * content height and widgets. Switching tabs closes the old tab and then rebuilds the widget list
 * from the new one.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.client.ProgressionOpeningEffect;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.gui.CelestialUi;
import com.obsadex.jujutsuslop.gui.CelestialViewport;
import com.obsadex.jujutsuslop.gui.CursedToolsTab;
import com.obsadex.jujutsuslop.gui.HrTab;
import com.obsadex.jujutsuslop.gui.IMenuTab;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Heavenly Restriction menu, rendered through {@link CelestialUi}.
 *
 * <p>Layout: brand sidebar (left) + hero strip (middle) + the active tab's
 * content (right). Tabs swap in place and each owns its widgets, so switching
 * tabs rebuilds them.
 */
public class HeavenlyRestrictionScreen extends Screen implements ScanMenu {

    /* ---- Layout ---- */
    private static final int SIDEBAR_W = 96;
    private static final int CONTENT_W = 370;
    private static final int PANEL_H = 310;
    private static final int BORDER = 1;
    private static final int TAB_H = 28;
    private static final int HEADER_H = 34;

    /* ---- Celestial palette ---- */
    private static final int COL_VIGNETTE = 0xBB000000;
    private static final int COL_SIDEBAR = 0xFF060609;
    private static final int COL_CONTENT = 0xFF08080E;
    private static final int COL_BORDER = 0xFF8BA5B9;
    private static final int COL_BORDER_INNER = 0xFF2A2A3C;
    private static final int COL_DIVIDER = 0xFF101018;
    private static final int COL_CORNER_BRIGHT = 0xFF606070;
    private static final int COL_CORNER_DIM = 0xFF303040;

    private static final int COL_TAB_HOVER = 0x20181828;
    private static final int COL_TAB_ACTIVE_BG = 0xFF101018;
    private static final int COL_TEXT_BRAND = 0xFF8BA5B9;
    private static final int COL_TEXT_INACTIVE = 0xFFACBECE;
    private static final int COL_TEXT_HOVER = 0xFFE3EDF8;
    private static final int COL_TEXT_ACTIVE = 0xFFB8C8DC;
    private static final int COL_SEP = 0xFF141422;

    private long openStartMs = -1;
    /**
     * Starts at 0, so until the first tab switch the hero receives the time since the epoch as its
     * elapsed seconds, a very large value.
     */
    private long tabSwitchMs = 0;
    private static final int OPEN_MS = 200;
    private static final int TAB_MS = 110;

    /* ---- State ---- */
    private int px, py;
    // Scales the screen to a fixed 720x400 canvas and plays the opening scan effect.
    private final CelestialViewport viewport = new CelestialViewport();
    /**
     * Captured when the screen is constructed, so every opening timing gate counts from
     * construction rather than from init.
     */
    private final long opened = System.nanoTime();
    private final ProgressionOpeningEffect scan = new ProgressionOpeningEffect();

    @Override
    public ProgressionOpeningEffect scanEffect() {
        return scan;
    }

    @Override
    public double openingSeconds() {
        return (System.nanoTime() - opened) / 1e9;
    }

    /**
     * The order must match the labels and accents arrays in renderSidebar, and previewTab assumes
     * index 0 is the HrTab.
     */
    private final List<IMenuTab> tabs = List.of(
            new HrTab(),
            new CursedToolsTab());
    private int activeTab = 0;
    private boolean draggingScrollbar = false;
    private int scrollDragStartY = 0;
    private int scrollDragStartOffset = 0;

    public HeavenlyRestrictionScreen() {
        super(Component.m_237113_("Heavenly Restriction"));
    }

    @Override
    protected void m_7856_() {
        // Lay out against a fixed 720x400 virtual canvas.
        viewport.layout(this.f_96543_, this.f_96544_, 720, 400);
        this.f_96543_ = 720;
        this.f_96544_ = 400;
        super.m_7856_();
        // 208 is the slot between the sidebar and the content panel. Total width is 96+1+208+370+1
        // = 676 and height is 312, so px = (720-676)/2 = 22 and py = (400-312)/2 = 44.
        int totalW = SIDEBAR_W + BORDER + 208 + CONTENT_W + BORDER;
        int totalH = PANEL_H + BORDER + BORDER;
        px = (this.f_96543_ - totalW) / 2;
        py = (this.f_96544_ - totalH) / 2;
        // The -1 sentinel keeps the first recorded time if init runs again.
        if (openStartMs < 0)
            openStartMs = System.currentTimeMillis();
        rebuildTabWidgets();
    }

    private int cx() {
        // With px=22 and py=44, the content panel starts at (327, 45) and spans 370x310 to (697,
        // 355).
        return px + BORDER + SIDEBAR_W + 208;
    }

    private int cy() {
        return py + BORDER;
    }

    private IMenuTab getCurrentTab() {
        return tabs.get(activeTab);
    }

    /** Switches to a tab, optionally previewing an HR page, and rebuilds its widgets. */
    public void previewTab(int idx, int wing, int item, boolean dossier) {
        // Unlike switchTo, this calls no onClose and leaves tabSwitchMs alone. idx must be a valid
        // index into tabs.
        this.activeTab = idx;
        if (idx == 0) ((HrTab) tabs.get(0)).previewPage(wing, item, dossier);
        rebuildTabWidgets();
    }

    private void switchTo(int idx) {
        // Reselecting the current tab does nothing, so its widgets, state and hero timer are kept.
        if (activeTab == idx)
            return;
        getCurrentTab().onClose();
        activeTab = idx;
        tabSwitchMs = System.currentTimeMillis();
        rebuildTabWidgets();
    }

    private void rebuildTabWidgets() {
        // Clears the previous tab's widgets before adding those the current tab builds for the
        // content rectangle.
        m_169413_();
        for (AbstractWidget w : getCurrentTab().buildWidgets(cx(), cy(), CONTENT_W, PANEL_H)) {
            m_142416_(w);
        }
    }

    private int tabY(int idx) {
        // Tabs are 28 high with a 2-pixel gap below the 34-pixel header: index 0 starts at 44+1+34
        // = 79 and index 1 at 109.
        return py + BORDER + HEADER_H + idx * (TAB_H + 2);
    }

    /* ================= Input ================= */

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        mx = viewport.x(mx);
        my = viewport.y(my);
        // Returns true during the opening animation so no tab or base handler sees the click.
        if (openingSeconds() < 0.78) return true;
        int sx = px + BORDER, sw = SIDEBAR_W;

        for (int i = 0; i < tabs.size(); i++) {
            int ty = tabY(i);
            // Uses inclusive bounds, the same test renderSidebarTab uses for hover.
            if (mx >= sx && mx <= sx + sw && my >= ty && my <= ty + TAB_H) {
                switchTo(i);
                return true;
            }
        }

        IMenuTab active = getCurrentTab();
        int contentH = active.getContentHeight();
        if (contentH > PANEL_H) {
            // Click geometry for the scrollbar: x 692 to 696, y 48 to 352, giving barH = 304.
            int barX = cx() + CONTENT_W - 5, barY1 = cy() + 3, barY2 = cy() + PANEL_H - 3;
            if (mx >= barX && mx <= barX + 4 && my >= barY1 && my <= barY2) {
                int barH = barY2 - barY1;
                int maxScr = contentH - PANEL_H;
                int curOff = active.getScrollOffset();
                // With contentH=620: thumbH = max(14, 304*310/620) = 152, maxScr = 310, and offset
                // 155 puts thumbY at 48 + 152*155/310 = 124.
                int thumbH = Math.max(14, barH * PANEL_H / contentH);
                int thumbY = barY1 + (maxScr > 0 ? (barH - thumbH) * curOff / maxScr : 0);
                // A click on the thumb starts a drag that is measured from this point and offset.
                if (my >= thumbY && my <= thumbY + thumbH) {
                    draggingScrollbar = true;
                    scrollDragStartY = (int) my;
                    scrollDragStartOffset = curOff;
                } else {
                    // A click on the track centres the thumb on the cursor. With the numbers
                    // above, my=200 gives (200-76-48)*310/152 = 155.
                    int newOff = barH > thumbH
                            ? ((int) my - thumbH / 2 - barY1) * maxScr / (barH - thumbH)
                            : 0;
                    active.setScrollOffset(newOff);
                }
                return true;
            }
        }

        if (active.mouseClicked(mx, my, button))
            return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        mx = viewport.x(mx); my = viewport.y(my);
        if (openingSeconds() < 0.78) return true;
        // Deltas are relative, so they are only scaled, not offset.
        dx = viewport.delta(dx); dy = viewport.delta(dy);
        if (draggingScrollbar) {
            IMenuTab active = getCurrentTab();
            int contentH = active.getContentHeight();
            if (contentH > PANEL_H) {
                // Uses the same 304-pixel bar as the click handler so drag and click map pixels to
                // offsets alike.
                int barH = PANEL_H - 6;
                int maxScr = contentH - PANEL_H;
                int thumbH = Math.max(14, barH * PANEL_H / contentH);
                // Offset = start offset + pixels moved * maxScr / (barH - thumbH). Dragging 38
                // pixels with the numbers above adds 38*310/152 = 77 after integer division.
                if (barH > thumbH)
                    active.setScrollOffset(scrollDragStartOffset + ((int) my - scrollDragStartY) * maxScr / (barH - thumbH));
            }
            return true;
        }
        if (getCurrentTab().mouseDragged(mx, my, button, dx, dy))
            return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        mx = viewport.x(mx); my = viewport.y(my);
        if (openingSeconds() < 0.78) return true;
        // Any button release ends a scrollbar drag.
        draggingScrollbar = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        mx = viewport.x(mx); my = viewport.y(my);
        if (openingSeconds() < 0.78) return true;
        if (getCurrentTab().onMouseScrolled(mx, my, delta))
            return true;
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are neither time-gated nor converted, and the tab may consume them before the base
        // screen handles them.
        if (getCurrentTab().keyPressed(keyCode, scanCode, modifiers))
            return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char chr, int modifiers) {
        if (getCurrentTab().charTyped(chr, modifiers))
            return true;
        return super.m_5534_(chr, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Runs after the base tick so the current tab advances once per screen tick.
        getCurrentTab().tick();
    }

    public boolean m_7043_() {
        return false;
    }

    public void m_280273_(GuiGraphics graphics) {
        // No default background; everything is drawn in m_88315_.
    }

    /* ================= Rendering ================= */

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
        // viewport.begin and viewport.end must bracket all drawing, including the early return
        // below.
        mx = (int) viewport.x(mx); my = (int) viewport.y(my);
        viewport.begin(graphics);
        scan.overlay(graphics, this.f_96543_, this.f_96544_, openingSeconds());
        // Before 0.45 seconds only the scan overlay shows; end still runs to balance begin.
        if (openingSeconds() < 0.45) { viewport.end(graphics); return; }
        IMenuTab active = getCurrentTab();
        CelestialUi.Theme theme = CelestialUi.theme(active);
        // The tab's theme colour tints the frames, the rail thumb and the footer tagline.
        int C = theme.color;

        int cx = cx(), cy = cy();
        int ex = cx + CONTENT_W, ey = cy + PANEL_H;

        // The outer frame around the whole menu.
        CelestialUi.frame(graphics, px - BORDER - 7, py - 28,
                (ex - px + 2 * BORDER) + 14, 370, C);
        // The outer frame spans x 14 to 705 and y 16 to 386, so the title at y 27 sits in its top
        // margin.
        graphics.m_280056_(this.f_96547_, "JUJUTSU / HEAVENLY RESTRICTION", px + 7, py - 17, 0xFFE4EAF4, false);

        // Sidebar backdrop, then the hero strip between sidebar and content.
        graphics.m_280509_(px, py, px + SIDEBAR_W, ey, 0xF0060E1A);
        // The hero starts at x 125 and is 194 wide, ending at 319, before the content panel at
        // 327.
        CelestialUi.hero(graphics, px + SIDEBAR_W + 7, py, CONTENT_W - 176, PANEL_H,
                theme, (System.currentTimeMillis() - tabSwitchMs) / 1000.0, mx, my);

        // Content panel frame.
        CelestialUi.frame(graphics, cx, cy, CONTENT_W, PANEL_H, C);

        renderSidebar(graphics, mx, my);

        // Tab content, clipped so it can never bleed into the sidebar or hero.
        CelestialUi.clip(graphics, cx, cy, ex, ey);
        active.render(graphics, cx, cy, CONTENT_W, PANEL_H, mx, my, partialTick);
        // Widgets render inside the scissor so they are clipped with the tab content; the next
        // call ends the clip.
        super.m_88315_(graphics, mx, my, partialTick);
        graphics.m_280618_();

        // Scroll rail.
        int contentH = active.getContentHeight();
        if (contentH > PANEL_H) {
            // The drawn rail is inset 14 pixels at each end. With contentH=620: thumb = max(14,
            // 282*310/620) = 141, and offset 155 gives top = 45+14+141*155/310 = 129.
            int track = PANEL_H - 28;
            int thumb = Math.max(14, track * PANEL_H / contentH);
            int top = cy + 14 + (track - thumb) * active.getScrollOffset()
                    / Math.max(1, contentH - PANEL_H);
            graphics.m_280509_(ex - 5, cy + 14, ex - 1, ey - 14, 0x30263850);
            graphics.m_280509_(ex - 5, top, ex - 1, top + thumb, CelestialUi.a(C, 0.65));
        }

        // Drawn after the clip ends and after the rail, so tooltips can extend past the panel and
        // overlap the rail.
        active.renderTooltips(graphics, cx, cy, CONTENT_W, PANEL_H, mx, my);

        // Footer rail (sits inside the frame, below the panel).
        graphics.m_280056_(this.f_96547_, "ESC / CLOSE", px + 8, ey + 13, 0xFF98ADC3, false);
        graphics.m_280056_(this.f_96547_, "THE BODY BECOMES THE WEAPON",
                ex - 180, ey + 13, CelestialUi.a(C, 0.70), false);
        viewport.end(graphics);
    }

    private void renderSidebar(GuiGraphics graphics, int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        int sx = px + BORDER, sw = SIDEBAR_W;

        // Brand block.
        graphics.m_280137_(font, "HEAVENLY", sx + sw / 2, py + BORDER + 5, COL_TEXT_BRAND);
        graphics.m_280137_(font, "RESTRICTION", sx + sw / 2, py + BORDER + 14, COL_TEXT_BRAND);

        // Separator under brand, with a faint highlight below it.
        int hRuleY = py + BORDER + HEADER_H - 4;
        graphics.m_280509_(sx + 10, hRuleY, sx + sw - 10, hRuleY + 1, 0xFF141422);
        graphics.m_280509_(sx + 16, hRuleY + 2, sx + sw - 16, hRuleY + 3, 0x08FFFFFF);

        // Tab entries.
        String[] labels = { "HR", "Cursed Tools" };
        // Parallel to labels and tabs: adding a tab without adding entries here causes an index
        // error.
        int[] accents = { 0xFF484858, 0xFF8A6500 };
        for (int i = 0; i < tabs.size(); i++) {
            int ty = tabY(i);
            boolean active = (i == activeTab);
            renderSidebarTab(graphics, font, mx, my, sx, ty, sw, active, labels[i], accents[i]);
        }

        // Bottom faint rule.
        int bRuleY = py + BORDER + PANEL_H - 8;
        graphics.m_280509_(sx + 14, bRuleY, sx + sw - 14, bRuleY + 1, 0x0CFFFFFF);
    }

    private void renderSidebarTab(GuiGraphics graphics, Font font,
            int mx, int my, int sx, int ty, int sw, boolean active, String label, int accent) {
        // The active tab never shows hover styling.
        boolean hov = !active && mx >= sx && mx <= sx + sw && my >= ty && my <= ty + TAB_H;

        if (active) {
            graphics.m_280509_(sx, ty, sx + sw, ty + TAB_H, COL_TAB_ACTIVE_BG);
            graphics.m_280509_(sx, ty, sx + 2, ty + TAB_H, accent);
            // Soft accent glow to the right of the stripe.
            graphics.m_280509_(sx + 2, ty + 1, sx + 3, ty + TAB_H - 1, (accent & 0x00FFFFFF) | 0x30000000);
            graphics.m_280509_(sx + sw - 1, ty, sx + sw, ty + TAB_H, COL_TAB_ACTIVE_BG);
        } else if (hov) {
            graphics.m_280509_(sx, ty, sx + sw, ty + TAB_H, COL_TAB_HOVER);
        }

        // Top divider sliver.
        graphics.m_280509_(sx + 4, ty, sx + sw - 4, ty + 1, 0xFF101018);

        int textColor = active ? COL_TEXT_ACTIVE : (hov ? COL_TEXT_HOVER : COL_TEXT_INACTIVE);
        // Centres the text vertically. With a 9-pixel font line height, (28-9)/2 = 9 pixels below
        // the tab top.
        int textY = ty + (TAB_H - font.f_92739_) / 2;
        // The active label is left-aligned beside the accent stripe, and the others are centred.
        if (active) {
            graphics.m_280056_(font, label, sx + 8, textY, textColor, false);
        } else {
            graphics.m_280137_(font, label, sx + sw / 2, textY, textColor);
        }

        if (hov) {
            // Hover marker: a 1x3 sliver at the left edge, centred on the tab's midline at ty+14.
            int tickY = ty + TAB_H / 2;
            graphics.m_280509_(sx, tickY - 1, sx + 1, tickY + 2, 0x44888898);
        }
    }
}
