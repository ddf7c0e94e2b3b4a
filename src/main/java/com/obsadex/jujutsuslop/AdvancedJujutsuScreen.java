/*
 * Draws an advanced technique menu as a client screen and routes player input to it. Layout is
 * worked out on a fixed 720x400 canvas that is scaled and centred in the window. Every mouse
 * handler first converts window coordinates into canvas coordinates, so hit tests, widgets and
 * drawing all share one space. Tab ids 0 to 4 index mainTabs and -1, -2 and -4 select the special
 * tabs; getTab resolves an id to its tab, and rebuildTabWidgets replaces the screen's widgets
 * whenever the active tab or layout changes. For the first 0.78 seconds the opening effect plays:
 * input is swallowed, the panel is hidden until 0.45 seconds and then faded in.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.client.ProgressionOpeningEffect;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.defense.DodgeClient;
import com.obsadex.jujutsuslop.gui.AbilityHudSettingsScreen;
import com.obsadex.jujutsuslop.gui.AbilityWheelConfigScreen;
import com.obsadex.jujutsuslop.gui.ArchiveVisuals;
import com.obsadex.jujutsuslop.gui.AscendantTab;
import com.obsadex.jujutsuslop.gui.BlackFlashTab;
import com.obsadex.jujutsuslop.gui.CelestialUi;
import com.obsadex.jujutsuslop.gui.CsmTab;
import com.obsadex.jujutsuslop.gui.DefenseTab;
import com.obsadex.jujutsuslop.gui.DomainTab;
import com.obsadex.jujutsuslop.gui.IMenuTab;
import com.obsadex.jujutsuslop.gui.JslopTooltip;
import com.obsadex.jujutsuslop.gui.KeybindScreen;
import com.obsadex.jujutsuslop.gui.PointExchangeScreen;
import com.obsadex.jujutsuslop.gui.ProjectionTab;
import com.obsadex.jujutsuslop.gui.RctTab;
import com.obsadex.jujutsuslop.gui.YutaTab;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Advanced jujutsu menu: a sidebar of technique tabs beside a themed content panel,
 * drawn on a scaled 720x400 canvas.
 */
public class AdvancedJujutsuScreen extends Screen implements ScanMenu {
    /**
     * Shared layout sizes in canvas units; the content panel is PANEL_H tall, and the scrollbar
     * and footer positions below are derived from it.
     */
    static final int SIDEBAR_W = 96;
    static final int CONTENT_W = 370;
    static final int PANEL_H = 310;
    private static final int CANVAS_W = 720;
    private static final int CANVAS_H = 400;
    /**
     * Construction time, read by openingSeconds; it gates input (0.78 s) and drawing (0.45 s)
     * while the opening effect plays.
     */
    private final long openedNanos = System.nanoTime();
    private final ProgressionOpeningEffect scan = new ProgressionOpeningEffect();

    @Override public ProgressionOpeningEffect scanEffect() { return scan; }

    @Override
    public double openingSeconds() {
        return (System.nanoTime() - openedNanos) / 1_000_000_000.0;
    }

    /**
     * Field initializers run in declaration order, so this must stay above mainTabs, which passes
     * the value to AscendantTab; it is computed once and never refreshed while the screen is open.
     */
    private final boolean heavenlyRestriction = isHeavenlyRestriction();

    /**
     * A tab's position in this list is its tab id; tabAllowed, mainTabY and mainTabAccent all rely
     * on that index.
     */
    private final List<IMenuTab> mainTabs = List.of(
            new DomainTab(),
            new BlackFlashTab(),
            new RctTab(),
            new AscendantTab(heavenlyRestriction),
            new DefenseTab()
    );

    private final YutaTab yutaTab = new YutaTab();
    private final CsmTab csmTab = new CsmTab();
    private final ProjectionTab projectionTab = new ProjectionTab();

    /**
     * Either an index into mainTabs (0 to 4) or a special id; specialTabIds only produces -1, -2
     * and -4.
     */
    private int activeTab;

    /**
     * Treats a missing player or missing player-variables capability as restricted. Otherwise the
     * player counts as gifted if PHYSICAL_GIFTED_EFFECT is on them or the progression snapshot
     * flag is set, and AdvancedMenuAccess.restricted makes the final decision from the three
     * technique values and that flag.
     */
    private static boolean isHeavenlyRestriction() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return true;
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        if (vars == null) return true;
        boolean gifted = player.m_21023_(
                JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())
                || PacketProgressionSnapshot.client.m_128471_("heavenlyRestriction");
        return AdvancedMenuAccess.restricted(vars.PlayerCurseTechnique,
                vars.PlayerCurseTechnique2, vars.SecondTechnique, gifted);
    }

    /**
     * Under the restriction only tabs 3 and 4 pass; every negative id is rejected too, which keeps
     * previewTab and switchTo off the special tabs.
     */
    private boolean tabAllowed(int id) { return !heavenlyRestriction || id == 3 || id == 4; }

    /**
     * Scrollbar drag state: the canvas y and scroll offset captured when the thumb was pressed, so
     * each drag step is measured from the press rather than accumulated.
     */
    private boolean draggingScrollbar = false;
    private int scrollDragStartY = 0;
    private int scrollDragStartOffset = 0;

    public AdvancedJujutsuScreen() {
        super(Component.m_237115_("screen.jujutsuslop.advanced_menu"));
        // Tab 0 is not allowed under the restriction, so the screen opens on tab 3 instead.
        this.activeTab = heavenlyRestriction ? 3 : 0;
    }

    public static void closeByBinding() {
        ClientForgeEvents.closeAdvancedMenuByBinding();
    }

    /**
     * Can run more than once on the same screen, so only openStartMs is guarded. Scale fits the
     * canvas into the window minus a 12 px margin and is capped at 1.5. Example for a 960x540
     * window: min(948/720, 528/400) = 1.3167, uiX = 6, uiY ≈ 6.67. The shell is 676 wide and 312
     * tall, giving px = 22 and py = 44. Widgets are rebuilt because their positions depend on px
     * and py.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int totalW = BORDER + SIDEBAR_W + HERO_W + CONTENT_W + BORDER;
        int totalH = PANEL_H + 2;
        this.uiScale = Math.min(1.5F, Math.min((this.f_96543_ - 12.0F) / CANVAS_W, (this.f_96544_ - 12.0F) / CANVAS_H));
        this.uiX = (this.f_96543_ - CANVAS_W * this.uiScale) / 2.0F;
        this.uiY = (this.f_96544_ - CANVAS_H * this.uiScale) / 2.0F;
        this.px = (CANVAS_W - totalW) / 2;
        this.py = (CANVAS_H - totalH) / 2;
        if (this.openStartMs < 0L) this.openStartMs = System.currentTimeMillis();
        rebuildTabWidgets();
    }

    /**
     * Full-width tabs take over the hero column. contentWidth then grows by HERO_W (370 + 208 =
     * 578), cx drops the hero offset, and render skips the hero panel. Every id getTab resolves is
     * in this set.
     */
    private boolean fullWidth() {
        return (this.activeTab >= 0 && this.activeTab <= 4)
                || this.activeTab == -4 || this.activeTab == -1
                || this.activeTab == -2;
    }

    /**
     * Chooses which side of the content the hero panel goes on when one is drawn.
     */
    private boolean rightHero() {
        return this.activeTab == -1 || this.activeTab == 2;
    }

    /**
     * Left edge of the content panel. With px = 22 and a full-width tab this is 22 + 1 + 96 = 119,
     * and the right edge is 119 + 578 = 697, the shell's right edge.
     */
    private int cx() { return this.px + BORDER + SIDEBAR_W + (rightHero() || fullWidth() ? 0 : HERO_W); }

    private int contentWidth() { return CONTENT_W + (fullWidth() ? HERO_W : 0); }

    private int cy() { return this.py + BORDER; }

    private IMenuTab getCurrentTab() { return getTab(this.activeTab); }

    /**
     * Ids other than -1, -2 and -4 fall through to a direct list lookup, so callers must pass 0 to
     * 4 or one of those three.
     */
    private IMenuTab getTab(int tabId) {
        return switch (tabId) {
            case -1 -> this.yutaTab;
            case -2 -> this.csmTab;
            case -4 -> this.projectionTab;
            default -> this.mainTabs.get(tabId);
        };
    }

    public void previewCsmSection(int section) {
        this.csmTab.previewSection(section);
    }

    /**
     * Sets the tab directly without going through switchTo, so no onClose call, no saved previous
     * tab and no transition flash. For -4, page 2 shows the suite and other pages map to
     * previewPage(page > 0). The CSM intro flag is set before the rebuild, so buildWidgets sees
     * it, and again after it, so it is the last value applied.
     */
    public void previewTab(int tabId, int page) {
        if (!tabAllowed(tabId)) return;
        activeTab = tabId;
        if (tabId == 1) ((BlackFlashTab) mainTabs.get(1)).previewPage(page);
        if (tabId == -4) {
            if (page == 2) this.projectionTab.previewSuite();
            else this.projectionTab.previewPage(page > 0);
        }
        if (tabId == -2) this.csmTab.previewIntro(page == 1);
        rebuildTabWidgets();
        if (tabId == -2) this.csmTab.previewIntro(page == 1);
    }

    /**
     * Converts window coordinates to canvas coordinates the same way the mouse handlers do;
     * returns false unless tab 1 is active.
     */
    public boolean previewBlackFlashSelection(double mx, double my, int button) {
        return this.activeTab == 1
                && ((BlackFlashTab) mainTabs.get(1)).previewSelect(
                (mx - this.uiX) / this.uiScale,
                (my - this.uiY) / this.uiScale, button);
    }

    /**
     * Ignores disallowed or already-active ids. Order matters: the outgoing widgets are copied
     * before rebuildTabWidgets clears them, and onClose runs on the old tab before activeTab
     * changes. tabSwitchMs restarts the 0.4 s sweep drawn in render.
     */
    private void switchTo(int tabId) {
        if (!tabAllowed(tabId)) return;
        if (this.activeTab == tabId) return;
        this.previousTab = getCurrentTab();
        this.previousTabWidgets = new ArrayList<>(this.f_169369_.stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList());
        this.previousTab.onClose();
        this.prevTab = this.activeTab;
        this.activeTab = tabId;
        this.tabSwitchMs = System.currentTimeMillis();
        rebuildTabWidgets();
    }

    /**
     * Clears all widgets, then adds the tab's new ones at canvas-space positions; this only lines
     * up because every input handler converts to canvas coordinates before passing events on.
     */
    private void rebuildTabWidgets() {
        m_169413_();
        getCurrentTab().buildWidgets(cx(), cy(), contentWidth(), PANEL_H).forEach(widget -> m_142416_(widget));
    }

    /**
     * Rebuilt on every call, so sidebar drawing and clicks always see the current technique state.
     * Order is fixed (-1, -2, -4), and the result is empty under the restriction.
     */
    private int[] specialTabIds() {
        if (heavenlyRestriction) return new int[0];
        List<Integer> ids = new ArrayList<>();
        if (YutaTab.isLocalPlayerYuta()) ids.add(-1);
        if (CsmTab.isLocalPlayerCsm()) ids.add(-2);
        if (ProjectionSettings.hasTechnique(Minecraft.m_91087_().f_91074_)) ids.add(-4);
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Rows shrink from 28 to 23 when all three special tabs show. At 28 the third special row
     * would end at py + 281, close to the points line at py + 291; at 23 it ends at py + 239.
     */
    private int sidebarRowHeight() {
        return specialTabIds().length > 2 ? 23 : 28;
    }

    /**
     * Row pitch is the row height plus a 2 px gap. Under the restriction the index is shifted by
     * 3, so tab 3 takes the first row (py + 35) and tab 4 the second (py + 65 at height 28).
     */
    private int mainTabY(int idx) {
        return this.py + BORDER + 34 + (heavenlyRestriction ? idx - 3 : idx) * (sidebarRowHeight() + 2);
    }

    /**
     * Specials start 6 px below where a sixth main row would begin, leaving room for the separator
     * line render draws 6 px above the first special.
     */
    private int specialTabY(int idx) {
        return mainTabY(mainTabs.size()) + 6 + idx * (sidebarRowHeight() + 2);
    }

    /**
     * The menu binding is checked on raw coordinates and before the opening gate, so the menu can
     * be closed even during the opening effect. Everything else uses canvas coordinates. Priority
     * order is footer buttons, main tabs, special tabs, scrollbar, the tab's own handler, then the
     * widgets via super.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90830_(button)) {
            ClientForgeEvents.closeAdvancedMenuByBinding();
            return true;
        }
        mx = (mx - this.uiX) / this.uiScale;
        my = (my - this.uiY) / this.uiScale;
        if (openingSeconds() < 0.78) return true;
        int sx = this.px + BORDER, sw = SIDEBAR_W;
        if (!heavenlyRestriction && button == 0) {
            // The footer band is ey + 7 to ey + 25; these x ranges must match the cards drawn in
            // render, for example 180 to 278 for the 98-wide KEYBINDS card.
            int actionY = cy() + PANEL_H + 7;
            if (my >= actionY && my <= actionY + 18) {
                if (mx >= this.px + 180 && mx < this.px + 278) {
                    this.f_96541_.m_91152_(new KeybindScreen(this));
                    return true;
                }
                if (mx >= this.px + 286 && mx < this.px + 402) {
                    this.f_96541_.m_91152_(new AbilityWheelConfigScreen(this));
                    return true;
                }
                if (mx >= this.px + 410 && mx < this.px + 516) {
                    this.f_96541_.m_91152_(new AbilityHudSettingsScreen(this));
                    return true;
                }
                if (mx >= this.px + 524 && mx < this.px + 636) {
                    this.f_96541_.m_91152_(new PointExchangeScreen(this));
                    return true;
                }
            }
        }

        for (int i = 0; i < mainTabs.size(); i++) {
            if (!tabAllowed(i)) continue;
            int ty = mainTabY(i);
            if (mx >= sx && mx <= sx + sw && my >= ty && my <= ty + sidebarRowHeight()) { switchTo(i); return true; }
        }
        int[] specials = specialTabIds();
        for (int i = 0; i < specials.length; i++) {
            int ty = specialTabY(i);
            if (mx >= sx && mx <= sx + sw && my >= ty && my <= ty + sidebarRowHeight()) { switchTo(specials[i]); return true; }
        }

        IMenuTab active = getCurrentTab();
        int contentH = active.getContentHeight();
        // Track runs from cy + 14 to cy + 296 (282 tall), the same as the constant used when
        // dragging and drawing. Example: contentH 620 gives thumbH 141 and maxScr 310; at offset
        // 155 the thumb top is barY1 + 70. Pressing the thumb starts a drag. Pressing the track
        // centres the thumb on the pointer: my = barY1 + 141 sets offset (141 - 70 - 0) * 310 /
        // 141 = 156.
        if (contentH > PANEL_H) {
            int barX = cx() + contentWidth() - 5;
            int barY1 = cy() + 14, barY2 = cy() + PANEL_H - 14;
            if (mx >= barX && mx <= barX + 4 && my >= barY1 && my <= barY2) {
                int barH = barY2 - barY1, maxScr = contentH - PANEL_H, curOff = active.getScrollOffset();
                int thumbH = Math.max(14, barH * PANEL_H / contentH);
                int thumbY = barY1 + (maxScr > 0 ? (barH - thumbH) * curOff / maxScr : 0);
                if (my >= thumbY && my <= thumbY + thumbH) {
                    this.draggingScrollbar = true; this.scrollDragStartY = (int) my; this.scrollDragStartOffset = curOff;
                } else active.setScrollOffset(barH > thumbH ? ((int) my - thumbH / 2 - barY1) * maxScr / (barH - thumbH) : 0);
                return true;
            }
        }
        if (active.mouseClicked(mx, my, button)) return true;
        return super.m_6375_(mx, my, button);
    }

    /**
     * Position and delta are both divided by the scale so drags move in canvas units.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        mx = (mx - this.uiX) / this.uiScale;
        my = (my - this.uiY) / this.uiScale;
        if (openingSeconds() < 0.78) return true;
        dx /= this.uiScale;
        dy /= this.uiScale;
        // The offset is computed from the press point, not added per event: 141 px of free thumb
        // travel maps to 310 offset in the example above, so a 47 px drag moves about 103. Integer
        // division truncates each step.
        if (draggingScrollbar) {
            IMenuTab active = getCurrentTab();
            int contentH = active.getContentHeight();
            if (contentH > PANEL_H) {
                int barH = 282, maxScr = contentH - PANEL_H, thumbH = Math.max(14, barH * PANEL_H / contentH);
                if (barH > thumbH) active.setScrollOffset(this.scrollDragStartOffset + ((int) my - this.scrollDragStartY) * maxScr / (barH - thumbH));
            }
            return true;
        }
        if (getCurrentTab().mouseDragged(mx, my, button, dx, dy)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    /**
     * Ends any scrollbar drag once the opening delay has passed, then hands the event to the
     * widgets in canvas coordinates.
     */
    @Override
    public boolean m_6348_(double mx, double my, int button) {
        mx = (mx - this.uiX) / this.uiScale;
        my = (my - this.uiY) / this.uiScale;
        if (openingSeconds() < 0.78) return true;
        this.draggingScrollbar = false;
        return super.m_6348_(mx, my, button);
    }

    /**
     * The active tab gets first claim on wheel input; otherwise it goes to the default handling.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        mx = (mx - this.uiX) / this.uiScale;
        my = (my - this.uiY) / this.uiScale;
        if (openingSeconds() < 0.78) return true;
        if (getCurrentTab().onMouseScrolled(mx, my, delta)) return true;
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The menu binding closes the screen unless the focused element is an EditBox with both
        // checked flags set, so the bound key can be typed into a text field instead.
        if (!(m_7222_() instanceof EditBox box && box.m_93696_() && box.f_93624_) && KeyBindings.OPEN_ADVANCED_MENU.m_90832_(keyCode, scanCode)) {
            ClientForgeEvents.closeAdvancedMenuByBinding();
            return true;
        }
        if (getCurrentTab().keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the active tab first; only unclaimed ones reach the focused widget
     * through super.
     */
    @Override
    public boolean m_5534_(char ch, int modifiers) {
        if (getCurrentTab().charTyped(ch, modifiers)) return true;
        return super.m_5534_(ch, modifiers);
    }

    /**
     * The base screen ticks before the active tab, on every tick while the screen is open.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        getCurrentTab().tick();
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_280273_(GuiGraphics g) {}

    /**
     * The opening overlay is drawn every frame in window space before the transform. The panel
     * appears only from 0.45 s. Everything after the pose push is in canvas units and is undone by
     * the final pop.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        double age = openingSeconds();
        scan.overlay(g, this.f_96543_, this.f_96544_, age);
        if (age < .45) return;
        int mouseX = (int)((mx - this.uiX) / this.uiScale);
        int mouseY = (int)((my - this.uiY) / this.uiScale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.uiX, this.uiY, 0);
        g.m_280168_().m_85841_(this.uiScale, this.uiScale, 1);
        IMenuTab active = getCurrentTab(); CelestialUi.Theme theme = CelestialUi.theme(active); int color = theme.color;
        double tabAge = (System.currentTimeMillis() - this.tabSwitchMs) / 1000.0;
        // ex and ey are the content panel's right and bottom edges; shellRight is the shell's
        // right edge, and the outer frame spans 8 px beyond it on each side.
        int cx = cx(), cy = cy(), ex = cx + contentWidth(), ey = cy + PANEL_H, shellRight = px + 1 + SIDEBAR_W + HERO_W + CONTENT_W;
        CelestialUi.frame(g, this.px-8, this.py-28, shellRight-this.px+16, 370, color);
        g.m_280056_(this.f_96547_, "JUJUTSU / ADVANCED TECHNIQUES", this.px+7, this.py-17, 0xFFE4EAF4, false);
        g.m_280056_(this.f_96547_, "PERSONAL OBSERVATORY", shellRight-132, this.py-17, CelestialUi.a(color, .8), false);
        g.m_280509_(this.px, this.py, this.px + SIDEBAR_W, ey, 0xF0060E1A);
        if (!fullWidth()) {
            CelestialUi.hero(
                    g,
                    rightHero() ? ex + 7 : this.px + SIDEBAR_W + 7,
                    this.py,
                    HERO_W - 14,
                    PANEL_H,
                    theme,
                    tabAge,
                    mouseX,
                    mouseY
            );
        }
        CelestialUi.frame(g, cx, cy, contentWidth(), PANEL_H, color);

        // Tab 1 switches the sidebar to its red palette, matching tab 1's red accent.
        this.renderSidebar(g, mouseX, mouseY, this.activeTab == 1);

        CelestialUi.clip(g, cx, cy, ex, ey);
        active.render(g, cx, cy, contentWidth(), PANEL_H, mouseX, mouseY, pt);

        // Widgets receive canvas-space mouse coordinates so their hover checks line up with the
        // transformed positions.
        super.m_88315_(g, mouseX, mouseY, pt);
        active.renderEffects(g);
        g.m_280618_();

        int contentH = active.getContentHeight();
        // Same geometry as the click handler; Math.max(1, ...) keeps the divisor at least 1. The
        // track is drawn 4 px wide, from ex - 5 to ex - 1.
        if (contentH > PANEL_H) {
            int track = 282, thumb = Math.max(14, track * PANEL_H / contentH), top = cy + 14 + (track - thumb) * active.getScrollOffset() / Math.max(1, contentH - PANEL_H);
            g.m_280509_(ex - 5, cy + 14, ex - 1, ey - 14, 0x30263850);
            g.m_280509_(ex - 5, top, ex - 1, top + thumb, CelestialUi.a(color, .65));
        }
        g.m_280056_(this.f_96547_, "ESC / CLOSE", this.px + 8, ey + 13, 0xFF98ADC3, false);
        // Drawn only under the same condition the click handler uses, so hidden buttons can't be
        // clicked.
        if (!heavenlyRestriction) {
            CelestialUi.card(g, this.px+180, ey+7, 98, 18, 0xFF8ADCEB);
            CelestialUi.card(g, this.px+286, ey+7, 116, 18, 0xFFBDA7EF);
            g.m_280137_(this.f_96547_, "KEYBINDS", this.px+229, ey+12, 0xFFBFE5F1);
            g.m_280137_(this.f_96547_, "ABILITY WHEEL", this.px+344, ey+12, 0xFFD8C9F4);
            CelestialUi.card(g, this.px+410, ey+7, 106, 18, 0xFFC4BADF);
            g.m_280137_(this.f_96547_, "ABILITY WIDGET", this.px+463, ey+12, 0xFFE0D8EF);
            CelestialUi.card(g, this.px+524, ey+7, 112, 18, 0xFFE8C170);
            g.m_280137_(this.f_96547_, "POINT EXCHANGE", this.px+580, ey+12, 0xFFF3DFB0);
        }

        // Tab switch transition flash
        if (tabAge < 0.4) {
            int yy = cy + (int)(PANEL_H * Math.max(0, Math.min(1, tabAge / .4)));
            g.m_280509_(cx, yy, ex, yy + 1, CelestialUi.a(color, .45 * (1 - tabAge / .4)));
        }

        active.renderTooltips(g, cx, cy, contentWidth(), PANEL_H, mouseX, mouseY);
        // The hover box matches the ABILITY WIDGET card and its click range.
        if (!heavenlyRestriction && mouseX >= this.px + 410 && mouseX < this.px + 516
                && mouseY >= ey + 7 && mouseY <= ey + 25) {
            JslopTooltip.render(g, mouseX, mouseY, CANVAS_W, CANVAS_H, 0xFFC4BADF,
                    "Ability Widget", "Drag to position your active-ability display, or fine-tune its placement, size and opacity with a live preview. Saved locally for this Minecraft installation.");
        }
        // sidebarAtpHovered was set by renderSidebar earlier in this same frame, so this check
        // must stay after that call.
        if (this.sidebarAtpHovered) {
            JslopTooltip.render(g, mouseX, mouseY, CANVAS_W, CANVAS_H, color,
                    this.activeTab == 4 ? "Experience points" : "Advanced Technique Points",
                    this.activeTab == 4 ? "The Experience-earned training-point balance shared with CE Fundamentals. Defense purchases spend this balance."
                            : "Earned through Reputation. Spend them on available advanced techniques.");
        }
        // Fade-in cover over the shell. Its alpha factor is (1 - (age - 0.45) / 0.33)^2: 1 at 0.45
        // s, 0.25 at 0.615 s and 0 at 0.78 s, the moment input unlocks.
        if (age < .78) g.m_280509_(this.px-8, this.py-28, shellRight + 8, ey+32, CelestialUi.a(0xFF020611, Math.pow(1 - (age - .45) / .33, 2)));
        g.m_280168_().m_85849_();
    }

    /**
     * Identity scale and zero offset until the init method first computes them.
     */
    private float uiScale = 1, uiX, uiY;
    private static final int BORDER = 1;
    private static final int TAB_H = 28;
    private static final int HEADER_H = 34;
    private static final int HERO_W = 208;

    private static final int COL_VIGNETTE       = 0xBB000000;
    private static final int COL_SIDEBAR        = 0xFF050508;
    private static final int COL_CONTENT        = 0xFF07070F;
    private static final int COL_BORDER         = 0xFF1C1C2A;
    private static final int COL_BORDER_INNER   = 0xFF262636;
    private static final int COL_DIVIDER        = 0xFF0F0F1C;
    private static final int COL_CORNER_BRIGHT  = 0xFF4E4E72;
    private static final int COL_CORNER_DIM     = 0xFF2A2A40;

    private static final int COL_TAB_HOVER      = 0x200E0E1C;
    private static final int COL_TAB_ACTIVE_BG  = 0xFF14253B;

    private static final int COL_TEXT_BRAND     = 0xFFA8C3D5;
    private static final int COL_TEXT_INACTIVE  = 0xFF9AAAC2;
    private static final int COL_TEXT_HOVER     = 0xFFD3E9F2;
    private static final int COL_TEXT_ACTIVE    = 0xFFD0D8F0;
    private static final int COL_SEP            = 0xFF141422;

    private static final int BF_COL_VIGNETTE      = 0xCC050000;
    private static final int BF_COL_SIDEBAR       = 0xFF040002;
    private static final int BF_COL_CONTENT       = 0xFF050101;
    private static final int BF_COL_BORDER        = 0xFF2E0808;
    private static final int BF_COL_BORDER_INNER  = 0xFF3E0A0A;
    private static final int BF_COL_DIVIDER       = 0xFF120303;
    private static final int BF_COL_CORNER_BRIGHT = 0xFF6E1414;
    private static final int BF_COL_CORNER_DIM    = 0xFF360808;

    private long openStartMs = -1;
    private long tabSwitchMs = 0;

    private int prevTab = 0;
    /**
     * The tab being left and the widgets it owned, captured by switchTo before the rebuild.
     */
    private IMenuTab previousTab = null;

    private List<AbstractWidget> previousTabWidgets = List.of();

    private static final int OPEN_MS = 200;
    private static final int TAB_MS  = 300;
    private boolean sidebarAtpHovered = false;
    private int sidebarMx = 0;
    private int sidebarMy = 0;

    /**
     * Canvas position of the shell's top-left corner, set by the init method.
     */
    private int px, py;

    /**
     * Draws the header and each allowed main tab, then the special tabs under a separator, then
     * the points line above the bottom rule at py + 303. The bf flag swaps in the red palette.
     */
    private void renderSidebar(GuiGraphics g, int mx, int my, boolean bf) {
        Font font = Minecraft.m_91087_().f_91062_;
        int sx = this.px + BORDER;
        int sw = SIDEBAR_W;

        g.m_280137_(font, "ADVANCED", sx + sw / 2, py + BORDER + 5, COL_TEXT_BRAND);
        g.m_280137_(font, "JUJUTSU", sx + sw / 2, py + BORDER + 14, COL_TEXT_BRAND);

        int hRuleY = py + BORDER + HEADER_H - 4;
        int sepColor = bf ? 0xFF1A0404 : COL_SEP;
        g.m_280509_(sx + 10, hRuleY, sx + sw - 10, hRuleY + 1, sepColor);
        g.m_280509_(sx + 16, hRuleY+2, sx+sw-16, hRuleY+3, 0x08FFFFFF);
        for (int i = 0; i < mainTabs.size(); i++) {
            if (!tabAllowed(i)) continue;
            int ty   = mainTabY(i);
            // Under the restriction tab 3 gets a fixed label instead of its own title.
            String label = heavenlyRestriction && i == 3 ? "Perfect Body" : mainTabs.get(i).getTitle().getString();
            int accent = mainTabAccent(i);
            renderSidebarTab(g, font, mx, my, sx, ty, sw, i == this.activeTab, label, accent);
        }

        int[] specials = specialTabIds();
        if (specials.length > 0) {
            int sepY = specialTabY(0) - 6;
            g.m_280509_(sx + 10, sepY, sx + sw - 10, sepY + 1, sepColor);
            for (int i = 0; i < specials.length; i++) {
                int tabId = specials[i];
                int ty = specialTabY(i);
                String lbl = specialTabLabel(tabId);
                int accent = specialTabAccent(tabId);
                renderSidebarTab(g, font, mx, my, sx, ty, sw, tabId == this.activeTab, lbl, accent);
            }
        }

        int bRuleY = py + BORDER + PANEL_H - 8;
        g.m_280509_(sx + 14, bRuleY, sx + sw - 14, bRuleY + 1, bf ? 0xFF1A0404 : 0x0CFFFFFF);

        // With tab 4 active the line shows the wallet value from the dodge snapshot; otherwise it
        // shows available ATP. The text and the "[?]" indicator, 3 px apart, are centred together
        // in the sidebar.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            int atp = AdvTechPoints.getAvailable(player);
            String atpStr = this.activeTab == 4 ? "EXP Pts: " + DodgeClient.snapshot.m_128451_("wallet") : "ATP: " + atp;
            int atpTextY  = bRuleY - 12;
            int atpCx     = sx + sw / 2;
            int indW      = font.m_92895_("[?]");
            int atpTotalW = font.m_92895_(atpStr) + 3 + indW;
            int atpTextX  = atpCx - atpTotalW / 2;

            // The hover band covers almost the full sidebar width, not just the text, and runs
            // from 2 px above to 3 px below the font height.
            boolean hoverAtp = mx >= sx + 4 && mx <= sx + sw - 4
                    && my >= atpTextY - 2 && my <= atpTextY + font.f_92710_ + 3;
            int atpBg      = hoverAtp ? (bf ? 0x16AA1818 : 0x166A3FA0) : (bf ? 0x0AAA1818 : 0x0A6A3FA0);
            g.m_280509_(atpTextX - 3, atpTextY - 2, atpTextX + atpTotalW + 3, atpTextY + font.f_92710_ + 3, atpBg);
            int atpAccent  = bf ? 0xFFAA2020 : 0xFF6A3FA0;
            int atpColor   = hoverAtp ? 0xFFD0D8F0 : (bf ? 0xFF6E2020 : 0xFF686888);
            g.m_280056_(font, atpStr, atpTextX, atpTextY, atpColor, false);
            JslopTooltip.drawIndicator(g, atpTextX + font.m_92895_(atpStr) + 3, atpTextY, hoverAtp, atpAccent);
            JslopTooltip.drawLeftUnderline(g, font, atpStr, atpTextX, atpTextY, hoverAtp, atpAccent);

            // Only updated when a player exists; otherwise the flag keeps its value from the last
            // frame.
            this.sidebarAtpHovered = hoverAtp;
            this.sidebarMx = mx; this.sidebarMy = my;
        }
    }

    /**
     * An active row is never also hovered. Active rows get a background, a 2 px accent bar and a 1
     * px glow; hovered rows get a faint fill and a tick on the left edge.
     */
    private void renderSidebarTab(GuiGraphics g, Font font, int mx, int my,
                                   int sx, int ty, int sw,
                                   boolean active, String label, int accent) {
        boolean hov = !active && mx >= sx && mx <= sx + sw && my >= ty && my <= ty + sidebarRowHeight();

        if (active) {
            g.m_280509_(sx, ty, sx + sw, ty + sidebarRowHeight(), COL_TAB_ACTIVE_BG);
            g.m_280509_(sx, ty, sx + 2, ty + sidebarRowHeight(), accent);
            // Keeps the accent's RGB and forces alpha to 0x30, whatever the accent's own alpha.
            g.m_280509_(sx+2, ty+1, sx+3, ty+sidebarRowHeight()-1, accent & 0x00FFFFFF | 0x30000000);
            g.m_280509_(sx + sw - 1, ty, sx + sw, ty + sidebarRowHeight(), COL_DIVIDER);
        } else if (hov) {
            g.m_280509_(sx, ty, sx + sw, ty + sidebarRowHeight(), COL_TAB_HOVER);
        }

        g.m_280509_(sx + 4, ty, sx + sw - 4, ty + 1, COL_DIVIDER);
        if (active || hov) {
            // The marker turns with CelestialUi.time() and is brighter on the active row (0.9)
            // than on a hovered one (0.5).
            ArchiveVisuals.polygon(g, sx+sw-10, ty+sidebarRowHeight()/2.0, 3, 4,
                    CelestialUi.time()*.3, CelestialUi.a(accent, active?.9:.5));
        }

        int textColor = active ? COL_TEXT_ACTIVE : hov ? COL_TEXT_HOVER : COL_TEXT_INACTIVE;
        // Centres the text vertically in the row: with a row height of 28 and f_92710_ of 9 this
        // gives ty + 9 (integer division).
        int textY     = ty + (sidebarRowHeight() - font.f_92710_) / 2;

        // The active label is left-aligned beside the accent bar; other labels are centred.
        if (active) {
            g.m_280056_(font, label, sx + 8, textY, textColor, false);
        } else {
            g.m_280137_(font, label, sx + sw / 2, textY, textColor);
        }

        if (hov) {
            int tickY = ty + sidebarRowHeight() / 2;
            g.m_280509_(sx,     tickY - 1, sx + 1, tickY + 2, 0x44AAAACC);
        }
    }

    /**
     * Index 1's red matches the red palette the sidebar uses when tab 1 is active; unknown indices
     * get a neutral grey.
     */
    private static int mainTabAccent(int idx) {
        return switch (idx) {
            case 0 -> 0xFF6A3FA0; case 1 -> 0xFFAA2020; case 2 -> 0xFF5A3490;
            case 3 -> 0xFFB8860B; case 4 -> 0xFF9ABEBB; default -> 0xFF404060;
        };
    }

    /**
     * Labels for special tab ids; ids without an entry show "?".
     */
    private static String specialTabLabel(int tabId) {
        return switch (tabId) {
            case -1 -> "Copy"; case -2 -> "CSM"; case -3 -> "MBA";
            case -4 -> "Projection"; default -> "?";
        };
    }

    private static int specialTabAccent(int tabId) {
        return switch (tabId) {
            case -1 -> 0xFF2A7A6A; case -2 -> 0xFF8B0000; case -3 -> 0xFF00CC99;
            case -4 -> 0xFF63DFFF;
            case 4  -> 0xFF9ABEBB;
            default -> 0xFF404060;
        };
    }

    /**
     * Draws four 1 px edges inside x1..x2 by y1..y2, both ends exclusive, so the corner pixels are
     * drawn twice.
     */
    static void drawOutline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.m_280509_(x1, y1, x2, y1 + 1, color);
        g.m_280509_(x1, y2 - 1, x2, y2, color);
        g.m_280509_(x1, y1, x1 + 1, y2, color);
        g.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Draws an L mark whose corner pixel is (x, y), with 2 px thick arms of length len reaching
     * away in the flipped directions. Example: x = 10, len = 5, flipX gives a horizontal arm over
     * x 6 to 10 (x + 1 is exclusive).
     */
    static void drawCornerMark(GuiGraphics g, int x, int y,
                        boolean flipX, boolean flipY, int color, int len) {
        int dx = flipX ? -1 : 1;
        int dy = flipY ? -1 : 1;
        {
            int hx1 = flipX ? x - len + 1 : x;
            int hx2 = flipX ? x + 1       : x + len;
            int hy1 = flipY ? y - 1       : y;
            int hy2 = flipY ? y + 1       : y + 2;
            g.m_280509_(hx1, hy1, hx2, hy2, color);
        }
        {
            int vx1 = flipX ? x - 1       : x;
            int vx2 = flipX ? x + 1       : x + 2;
            int vy1 = flipY ? y - len + 1 : y;
            int vy2 = flipY ? y + 1       : y + len;
            g.m_280509_(vx1, vy1, vx2, vy2, color);
        }
    }

    /**
     * Scales only the alpha byte by t and keeps the RGB. Example: 0xBB000000 at t = 0.5 gives
     * alpha 93 (0x5D); t should stay within 0 to 1.
     */
    private static int applyAlpha(int argb, float t) {
        int a = (int)(((argb >>> 24) & 0xFF) * t);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Quadratic ease-out: fast at first and slowing toward 1; for example, t = 0.5 gives 0.75.
     */
    static float easeOut(float t) {
        return 1f - (1f - t) * (1f - t);
    }
}
