/*
 * Draws the "Copy" menu tab. It shows the techniques held in ClientYutaTechniqueCache as blades in
 * a projected 3D field, with an archive column on the right and an offering area at the bottom
 * left. buildWidgets creates every widget once at the origin; each render then rebuilds the camera
 * and sets every widget's position, visibility and enabled state, so those flags belong to render
 * and its helpers field, offering and ledger. Clicks, scrolling, keys and buttons only change
 * local selection or send packets through ModNetwork. The list changes only when the cache is
 * updated, which render detects by comparing the count with lastCount. Delete confirmation and
 * inline rename are modal states that take over input; the overlay is drawn from renderTooltips,
 * where its timed fade also ends.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.ClientYutaTechniqueCache;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.copy.CopyFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRegisterYutaTechnique;
import com.obsadex.jujutsuslop.network.PacketRemoveYutaTechnique;
import com.obsadex.jujutsuslop.network.PacketRenameYutaTechnique;
import com.obsadex.jujutsuslop.network.PacketToggleCopyOnHit;
import com.obsadex.jujutsuslop.network.PacketYutaDomainSelect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * Per-open animation and modal state lives in instance fields, and buildWidgets resets it. The
 * notice fields are static so they outlive any one tab instance.
 */
public class YutaTab implements IMenuTab {

    /* Panel size; the field fills the left side, the archive column
     * sits on the right. */
    private static final int W = 578, H = 310;

    /**
     * CX is handed to the camera in render, together with a fixed second screen value of 184.
     */
    private static final int CX = 196;
    private static final int CY = 176;

    /* The archive column. */
    private static final int LEDGER_X  = 398;
    /**
     * The archive spans x 398 to 568 (170 px wide). The list shows ROWS rows of ROW_H each, from y
     * 46 down to 46 + 10 * 13 = 176.
     */
    private static final int LEDGER_R  = 568;
    private static final int LIST_TOP  = 46;
    private static final int ROW_H     = 13;
    private static final int ROWS      = 10;
    /**
     * Top-left of the offering block in panel-local coordinates; the register button sits 34 px
     * below it and the notice text 52 px below it.
     */
    private static final int OFFER_X   = 14;
    private static final int OFFER_Y   = 244;

    /**
     * Maximum length accepted by the rename edit box.
     */
    private static final int MAX_NAME_LEN = 50;
    /**
     * Height shared by every JslopButton made through button().
     */
    private static final int BTN_H        = 14;

    /**
     * Colours are packed ARGB ints written as signed decimals.
     */
    private static final int COL_LABEL    = -5128495;
    private static final int COL_GREEN    = -8720200;
    private static final int COL_GREY     = -7758410;
    private static final int COL_BOX_BG   = -267778284;
    private static final int COL_BOX_INNER = -14937040;

    private static final int OVL_BORDER        = -10859894;
    private static final int OVL_BORDER_INNER  = -13753272;
    private static final int OVL_CORNER        = -3425793;
    private static final int OVL_CORNER_DIM    = -12964262;
    /**
     * These two durations are in milliseconds and are compared with System.currentTimeMillis,
     * unlike the rest of the animation, which runs on the seconds clock from now().
     */
    private static final int OVERLAY_MS        = 200;
    private static final int DISMISS_MS        = 130;

    /**
     * Panel origin in screen coordinates, refreshed on every build and render. Drawing is
     * translated to panel-local space, but widgets live in screen space, so each widget is placed
     * at px or py plus a local offset.
     */
    private int px, py;

    /**
     * Index into the cache list, or -1 for none. render clamps it to the current count each frame.
     */
    private int selected    = -1;       // pending selection (blade index)
    /**
     * Index of the first ledger row shown; ledger clamps it to 0..count-ROWS.
     */
    private int listScroll  = 0;

    /**
     * hoverRow is set by ledger and read by field, which runs earlier in the same frame, so row
     * hover reaches the field one frame late. Both hover fields hold -1 when nothing is hovered.
     */
    private int     hoverSword = -1;
    private int     hoverRow   = -1;
    /**
     * lastCount is -1 until the first frame after opening, so that frame is never treated as list
     * growth.
     */
    private int     lastCount  = -1;
    /**
     * pulseAt starts at -10 so the pulse is already faded out. lastFrame starts at -1 so the first
     * frame gets dt = 0. follow eases between 0 and 1 depending on whether a blade is selected.
     */
    private double  opened, pulseAt = -10, lastFrame = -1, follow;

    /**
     * Time each blade began rising, indexed by list position; sized to the 100-blade limit used
     * throughout.
     */
    private final double[] risenAt = new double[100];
    /**
     * Six projected values per blade, filled in field: pairs 0–1 and 2–3 form the hover segment,
     * 2–3 also anchors the name label, and 4–5 is where the ledger pointer ends and choose()
     * bursts embers. Entries stay null until a blade has been drawn.
     */
    private final double[][] screen = new double[100][];   // projected blade anchors

    private final CopyFx.Embers embers = new CopyFx.Embers();
    /**
     * Rebuilt at the start of each render and used by every projection in that frame.
     */
    private BlackFlashFx.Camera cam;
    /**
     * Set by ledger while the cursor is over the FREE chip, and read by renderTooltips.
     */
    private boolean expHovered;

    /**
     * confirmingDelete stays true from opening the overlay until the dismissal fade finishes in
     * renderTooltips; deleteDismissing marks that fade. The two timestamps are the millisecond
     * start times of the show and dismiss fades.
     */
    private boolean confirmingDelete = false;
    private boolean deleteDismissing = false;
    private int     pendingDeleteIdx = -1;
    private long    deleteOverlayShowMs = 0;
    private long    deleteDismissMs = 0;

    private JslopButton registerButton, confirmDeleteButton, cancelDeleteButton;
    private Ghost toggleCopyButton, clearDomainButton, sureHitButton;
    private Ghost renameButton, removeButton, timerLayoutButton;

    private EditBox    renameField;
    private JslopButton confirmRenameButton;
    /**
     * Index being renamed, or -1 when the inline editor is closed.
     */
    private int        renameIdx = -1;



    /**
     * The colour getters return fixed ARGB values for the tab chrome; a content height of 0 is
     * reported.
     */
    @Override public Component getTitle()      { return Component.m_237113_("Copy"); }
    @Override public int borderColor()         { return -9807192; }
    @Override public int tabActiveColor()      { return -13753272; }
    @Override public int tabHoverColor()       { return -14804944; }
    @Override public int titleColor()          { return -3425793; }
    @Override public int panelColor()          { return -16120044; }
    @Override public int getContentHeight()    { return 0; }


    /**
     * Seconds clock shared with CelestialUi. Every stored time in this class except the
     * delete-overlay timestamps uses it.
     */
    private static double now() { return CelestialUi.time(); }

    /* Server feedback shown under the offering, colour saying good or
     * bad, fading out on its own. */
    private static String notice = "";
    /**
     * noticeAt starts at -100 so no notice shows before the first call.
     */
    private static boolean noticeOk = false;
    private static double noticeAt = -100;
    private static final double NOTICE_SECONDS = 6.0;
    /**
     * Static so code without a tab instance can post feedback. It restarts the six-second display
     * window from the current time.
     */
    public static void notice(String message, boolean ok) {
        notice = message; noticeOk = ok; noticeAt = now();
    }

    /**
     * Builds a JslopButton at 0,0 with the given width and BTN_H height; it is positioned later
     * each frame. The last colour keeps the border's RGB and forces alpha to 0x22, because (a &
     * 0x22) | 0x22 is always 0x22.
     */
    private static JslopButton button(String label, Runnable run, int w, int border, int hover) {
        return JslopButton.jslopBuilder(Component.m_237113_(label), b -> run.run())
                .bounds(0, 0, w, BTN_H)
                .colors(border, hover, -871758060, -870706640, border & 0x22FFFFFF | 0x22000000)
                .build();
    }


    /**
     * Called when the tab is built. It resets opening time, growth tracking and both modal states.
     * Filling risenAt with opened marks every existing blade as present at opening, which field
     * uses to give them the staggered entrance rather than the new-blade burst.
     */
    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        this.px = px; this.py = py;
        opened = now(); lastCount = -1; renameIdx = -1;
        confirmingDelete = false; deleteDismissing = false; pendingDeleteIdx = -1;
        Arrays.fill(risenAt, opened);
        List<AbstractWidget> widgets = new ArrayList<>();

        // Widgets are created at 0,0, and render moves them into place before they are shown.
        registerButton = button("Register held item  (Free)", this::doRegister, 190, -9807192, -3425793);

        /* Ledger buttons; positioned each frame in ledger(). */
        toggleCopyButton = new Ghost("", () -> ModNetwork.CHANNEL.sendToServer(new PacketToggleCopyOnHit()), 170, true);
        // Sends -1; this tab treats any domain index below zero as "no sure-hit".
        clearDomainButton = new Ghost("Clear", () -> ModNetwork.CHANNEL.sendToServer(new PacketYutaDomainSelect(-1)), 38, false);
        // Does nothing without a selection; otherwise it asks for the selected blade and restarts
        // the pulse.
        sureHitButton = new Ghost("Set as Sure-Hit", () -> {
            if (selected >= 0) { ModNetwork.CHANNEL.sendToServer(new PacketYutaDomainSelect(selected)); pulseAt = now(); }
        }, 96, false);
        renameButton = new Ghost("Rename", () -> activateRename(selected), 50, false);
        // Removing only opens the confirmation overlay. The remove packet is sent from
        // confirmDeleteButton.
        removeButton = new Ghost("✕", () -> { if (selected >= 0) openDeleteConfirm(selected); }, 18, false);
        // Opens HudLayoutScreen with the current screen passed as its first argument.
        timerLayoutButton = new Ghost("Rika Timer Layout",
                () -> Minecraft.m_91087_().m_91152_(new HudLayoutScreen(Minecraft.m_91087_().f_91080_, 8)), 100, false);
        timerLayoutButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Move, resize and fade full Rika's five-minute contract timer, alongside your other HUD widgets.")));

        confirmRenameButton = button("✓", this::confirmRename, 18, -13993430, -12277180);
        // The editor and its confirm button start hidden; activateRename and ledger reveal them.
        renameField = new EditBox(Minecraft.m_91087_().f_91062_, 0, 0, 120, 14, Component.m_237113_(""));
        renameField.m_94199_(MAX_NAME_LEN); renameField.f_93624_ = false; confirmRenameButton.f_93624_ = false;

        // Sends removal for the index captured when the overlay opened, then starts the fade.
        // confirmingDelete stays true until renderTooltips finishes the fade.
        confirmDeleteButton = button("Delete", () -> {
            if (pendingDeleteIdx >= 0) ModNetwork.CHANNEL.sendToServer(new PacketRemoveYutaTechnique(pendingDeleteIdx));
            startDismissDelete();
        }, 88, -10079437, -6732732);
        cancelDeleteButton = button("Cancel", this::startDismissDelete, 88, -13421756, -11184794);
        confirmDeleteButton.f_93624_ = false; cancelDeleteButton.f_93624_ = false;

        // Every widget is returned to the caller; none is ever removed, only hidden.
        widgets.add(registerButton);
        widgets.add(toggleCopyButton); widgets.add(clearDomainButton); widgets.add(sureHitButton);
        widgets.add(renameButton); widgets.add(removeButton); widgets.add(timerLayoutButton);
        widgets.add(confirmRenameButton); widgets.add(renameField);
        widgets.add(confirmDeleteButton); widgets.add(cancelDeleteButton);
        return widgets;
    }

    @Override
    public void tick() {
        // Only the JslopButtons and the edit box are ticked; Ghost buttons are not.
        for (JslopButton b : new JslopButton[]{registerButton, confirmRenameButton, confirmDeleteButton, cancelDeleteButton})
            if (b != null) b.tick();
        if (renameField != null) renameField.m_94120_();
    }


    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my, float pt) {
        // Also recorded here because the buttons are placed in screen space relative to these
        // values.
        this.px = px; this.py = py;
        /* The delete buttons are only shown while the confirm overlay
         * draws them. */
        if (confirmDeleteButton != null) confirmDeleteButton.f_93624_ = false;
        if (cancelDeleteButton != null) cancelDeleteButton.f_93624_ = false;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        double t = now();
        double age = t - opened;
        // Frame delta in seconds, clamped to 0..0.05 so a stall does not make eased values jump. A
        // 0.3 s pause counts as 0.05, and the first frame counts as 0.
        double dt = lastFrame < 0 ? 0 : Math.max(0, Math.min(0.05, t - lastFrame));
        lastFrame = t;

        int lx = mx - px, ly = my - py;
        // Resolved by reflection on every frame; false hides the whole tab's controls below.
        boolean yuta = isLocalPlayerYuta();
        List<ClientYutaTechniqueCache.Entry> entries = ClientYutaTechniqueCache.getAll();
        int count = entries.size();
        int domainIdx = ClientYutaTechniqueCache.getDomainIdx();
        // New-copy reception is read from a boolean in the local player's persistent data, not
        // from the cache.
        boolean copyDisabled = mc.f_91074_ != null && mc.f_91074_.getPersistentData().m_128471_("jslop_disable_copy");

        /* The list arrives from the server; when it grows, the new
         * blades rise into the field and the newest becomes selected. */
        if (lastCount >= 0 && count > lastCount) {
            // New blades get a start time 0.5 s in the past. That skips field's 0.35 s wait and
            // starts them 0.15 s into the 0.7 s rise.
            for (int i = lastCount; i < count; i++) risenAt[i] = t - 0.5;
            selected = count - 1;
            pulseAt = t;
        }
        lastCount = count;
        // After a removal the selection falls back to the last blade, for example 5 becomes 2 when
        // three remain. With an empty list it becomes -1.
        if (selected >= count) selected = count - 1;
        // With no selection, the current sure-hit blade is preferred when valid, otherwise the
        // first blade.
        if (selected < 0 && count > 0) selected = domainIdx >= 0 && domainIdx < count ? domainIdx : 0;

        /* One shared virtual camera for everything this frame. */
        follow += ((selected >= 0 ? 1 : 0) - follow) * Math.min(1, dt * 2);
        double[] focus = selected >= 0 ? CopyFx.plot(selected) : new double[]{0, 0};
        double appear = DefenseFx.ease(age / 1.6);
        // CopyFx.TX and TZ are static fields shared through CopyFx. They ease toward 45% of the
        // selected plot position, scaled by follow, so the view drifts back to centre when nothing
        // is selected.
        CopyFx.TX += (focus[0] * 0.45 * follow - CopyFx.TX) * Math.min(1, dt * 2.2);
        CopyFx.TZ += (focus[1] * 0.45 * follow - CopyFx.TZ) * Math.min(1, dt * 2.2);
        CopyFx.TY = 0.75;
        // Yaw combines a base of -0.18, a slow ±0.2 sway, a mouse term of ±0.09 at the panel edges
        // (lx = 0 gives (0 - 289) / 578 * 0.18 = -0.09) and an extra 0.6 that fades out as the
        // opening ease completes.
        double yaw = -0.18 + Math.sin(t * 0.07) * 0.2 + (lx - W / 2.0) / W * 0.18 + (1 - appear) * 0.6;
        // Distance shrinks by 1.2 while following a selection and starts 6 farther out during the
        // opening ease.
        cam = new BlackFlashFx.Camera(yaw, 0.20 + (ly - H / 2.0) / H * 0.04 + (1 - appear) * 0.15, 10.5 - 1.2 * follow + (1 - appear) * 6, 360.0, CX, 184.0);

        // Non-Yuta players see the background at a quarter strength.
        double gate = yuta ? 1.0 : 0.25;
        // Decays linearly from 1 to 0 over 1.4 s after pulseAt.
        double pulse = Math.max(0, 1 - (t - pulseAt) / 1.4);
        // Each triple holds plot x, plot z and a flag; a flag of 0 tells background there is
        // nothing to mark.
        double[] sel = selected >= 0 ? new double[]{CopyFx.plot(selected)[0], CopyFx.plot(selected)[1], 1} : new double[]{0, 0, 0};
        double[] sure = domainIdx >= 0 && domainIdx < count ? new double[]{CopyFx.plot(domainIdx)[0], CopyFx.plot(domainIdx)[1], 1} : new double[]{0, 0, 0};

        /* Everything below is drawn in panel-local coordinates, clipped
         * to the panel. */
        CelestialUi.clip(g, px, py, px + pw, py + ph);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);

        CopyFx.background(g, 0, 0, W, H, t, cam, lx, ly, sel, sure, yuta && !copyDisabled ? 1 : 0, pulse, gate);

        // Hiding every widget keeps buttons left visible by an earlier frame from staying
        // clickable.
        if (!yuta) {
            hideAll();
            header(g, font, age);
            String line1 = "You are not an Okkotsu Yuta sorcerer.";
            String line2 = "Acquire CT=5 to use this menu.";
            // Both lines are centred by subtracting half their text width from the panel midpoint.
            g.m_280056_(font, line1, W / 2 - font.m_92895_(line1) / 2, H / 2 - 10, COL_GREY, false);
            g.m_280056_(font, line2, W / 2 - font.m_92895_(line2) / 2, H / 2 + 2, -7567960, false);
            g.m_280168_().m_85849_();
            g.m_280618_();
            return;
        }

        field(g, font, entries, domainIdx, t, lx, ly, appear);

        // Embers are confined to a 390 px-wide area, which keeps them left of the archive column.
        embers.step(t, 390, H, 14);
        DefenseFx.beginGlow(g);
        embers.draw();
        DefenseFx.endGlow();

        header(g, font, age);
        // Hidden while the delete overlay is up.
        timerLayoutButton.m_252865_(px + LEDGER_X - 122); timerLayoutButton.m_253211_(py + 12);
        timerLayoutButton.f_93624_ = !confirmingDelete;

        // offering and ledger set the visibility of their own widgets. ledger also resets
        // hoverRow, after field has already read it.
        offering(g, font, entries, t, appear);
        ledger(g, font, entries, domainIdx, copyDisabled, t, lx, ly);

        g.m_280168_().m_85849_();
        g.m_280618_();
    }


    /* ══════════════════════════════════════════════════════════════
     *  THE FIELD
     * ══════════════════════════════════════════════════════════════ */

    private void field(GuiGraphics g, Font font, List<ClientYutaTechniqueCache.Entry> entries, int domainIdx,
                       double t, int lx, int ly, double appear) {
        int count = entries.size();
        // The field always lays out 100 plots, matching the library limit.
        int max = 100;

        /* The vacant plots glow faintly — empty places tell you there
         * is room, the library filling in visibly. */
        DefenseFx.beginGlow(g);
        // Vacant plots from count to 99 draw as faint crosses. The arm length follows the fourth
        // projection value, so a value of 100 gives a 3 px horizontal arm and a 1.5 px vertical
        // one.
        for (int i = count; i < max; i++) {
            double[] p = CopyFx.plot(i);
            double[] s = CopyFx.P(cam, p[0], 0, p[1]);
            double k = s[3] / 100 * 3.0;
            DefenseFx.line(s[0] - k, s[1], s[0] + k, s[1], 1, DefenseFx.alpha(-7567960, 0.22 * appear));
            DefenseFx.line(s[0], s[1] - k * 0.5, s[0], s[1] + k * 0.5, 1, DefenseFx.alpha(-7567960, 0.22 * appear));
        }
        DefenseFx.endGlow();

        /* Painter's order by depth so nearer blades overlap farther. */
        Integer[] order = new Integer[count];
        double[] depth = new double[count];
        for (int i = 0; i < count; i++) { order[i] = i; double[] p = CopyFx.plot(i); depth[i] = CopyFx.P(cam, p[0], 0.8, p[1])[2]; }
        // Sorted by descending depth, so the blades with the largest depth value are drawn first
        // and the rest are painted over them.
        Arrays.sort(order, (a, b) -> Double.compare(depth[b], depth[a]));

        /* Scene hover picks the blade whose projected segment lies
         * nearest the cursor, within eight pixels. Ledger hover still
         * takes precedence. */
        int sceneHover = -1;
        double best = 8.0;
        // Scene hover only counts left of the archive and below the header. It tests the anchors
        // stored on the previous frame, since screen is only rewritten later in this loop.
        if (lx < LEDGER_X - 6 && ly > 44) for (int i = 0; i < count; i++) {
            if (screen[i] == null) continue;
            double d = segDist(lx, ly, screen[i][0], screen[i][1], screen[i][2], screen[i][3]);
            if (d < best) { best = d; sceneHover = i; }
        }
        // A hovered ledger row overrides the scene hit.
        hoverSword = hoverRow >= 0 ? hoverRow : sceneHover;

        for (int i : order) {
            double[] p = CopyFx.plot(i);
            /* Fresh blades wait their turn, then rise in a stagger. */
            double rise = DefenseFx.ease((t - risenAt[i] - 0.35 - (risenAt[i] == opened ? i * 0.045 : 0)) / 0.7);
            boolean isSel = i == selected, hot = i == hoverSword, sureHit = i == domainIdx;
            // Only the selected blade bobs, by 0.12 ± 0.03.
            double lift = isSel ? 0.12 + 0.03 * Math.sin(t * 2.0) : 0;
            int color = CopyFx.hue(entries.get(i).skill());
            // The seed depends only on the index, so each blade keeps the same generated shape
            // from frame to frame.
            double[][] s = CopyFx.sword(g, cam, p[0], p[1], 9173L * (i + 1), rise, lift, color, isSel, hot, sureHit, t, appear);
            // Saved for hover tests, labels, the ledger pointer and click bursts.
            screen[i] = new double[]{s[0][0], s[0][1], s[1][0], s[1][1], s[2][0], s[2][1]};
            // A fading glow marks the rise. Embers burst only early in the rise, within 1.2 s of
            // the start time, and never for blades that were already present at opening.
            if (rise > 0.01 && rise < 0.98) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(s[0][0], s[0][1], 26 * (1 - rise), DefenseFx.alpha(color, 0.5 * (1 - rise)));
                DefenseFx.endGlow();
                if (rise < 0.10 && t - risenAt[i] < 1.2 && risenAt[i] != opened) embers.burst(s[0][0], s[0][1], 3, color);
            }
        }

        /* The selected and hovered blades carry their name beside the
         * blade. */
        for (int i : new int[]{selected, hoverSword}) {
            if (i < 0 || i >= count || screen[i] == null) continue;
            String name = shorten(font, entries.get(i).name(), 120);
            double tx = screen[i][2], ty = screen[i][3] - 14;
            int w = font.m_92895_(name);
            // Text at 0.8 scale is 0.8w wide, so w * 0.4 on each side centres it on the anchor,
            // with 3 px of padding for the backing box.
            g.m_280509_((int) (tx - w * 0.4 - 3), (int) ty - 2, (int) (tx + w * 0.4 + 3), (int) ty + 8, -1073084652);
            text(g, font, name, (float) (tx - w * 0.4), (float) ty, 0.80f, i == selected ? -790785 : -3425793);
            if (i == hoverSword && i != selected) break;
        }

        /* Hovering a ledger row draws its blade a line out into the
         * field — the ledger points, the field answers. */
        if (hoverRow >= 0 && hoverRow < count && screen[hoverRow] != null) {
            // Vertical centre of the hovered row on screen: LIST_TOP + (row - scroll) * 13 + 6.
            int ry = LIST_TOP + (hoverRow - listScroll) * ROW_H + ROW_H / 2;
            DefenseFx.beginGlow(g);
            double ex = screen[hoverRow][4], ey = screen[hoverRow][5];
            // Two segments form an elbow: 12 px left out of the archive, then straight to the
            // blade's third anchor.
            DefenseFx.line(LEDGER_X - 2, ry, LEDGER_X - 14, ry, 1.2, DefenseFx.alpha(-3425793, 0.8));
            DefenseFx.line(LEDGER_X - 14, ry, ex, ey, 1.2, DefenseFx.alpha(-3425793, 0.6));
            DefenseFx.dot(ex, ey, 8, DefenseFx.alpha(-3425793, 0.5));
            DefenseFx.endGlow();
        }
    }


    /* ══════════════════════════════════════════════════════════════
     *  CHROME
     * ══════════════════════════════════════════════════════════════ */

    private void header(GuiGraphics g, Font font, double age) {
        /* The title fades in with a faint alpha floor so it never
         * vanishes entirely. */
        g.m_280024_(0, 0, LEDGER_X, 46, -804649196, 657172);
        // The reveal starts 0.1 s after opening and completes at 1.0 s.
        double reveal = DefenseFx.ease((age - 0.10) / 0.9);
        text(g, font, "COPY", 14, 9, 2.2f,
                DefenseFx.alpha(-790785, Math.max(0.03, reveal)));
    }

    private void offering(GuiGraphics g, Font font, List<ClientYutaTechniqueCache.Entry> entries,
                          double t, double appear) {
        Minecraft mc = Minecraft.m_91087_();
        ItemStack held = getHeldCopyItem();
        int xp = mc.f_91074_ != null ? mc.f_91074_.f_36078_ : 0;
        // Registration is only possible below 100 entries.
        boolean room = entries.size() < 100;
        /* The offering area is a darkening gradient rather than a
         * bordered box. */
        g.m_280024_(0, OFFER_Y - 10, 230, H, 657172, -670431468);
        text(g, font, "OFFERING", OFFER_X, OFFER_Y, 0.62f, DefenseFx.alpha(-3425793, 0.90 * appear));

        // getHeldCopyItem returns null for anything but a copy item with a positive skill value.
        if (held != null && !held.m_41619_()) {
            String name = shorten(font, held.m_41786_().getString(), 200);
            text(g, font, name, OFFER_X, OFFER_Y + 10, 0.85f, -790785);
            text(g, font, String.format("Skill: %.0f",
                    held.m_41784_().m_128459_("skill")), OFFER_X, OFFER_Y + 21, 0.70f, COL_LABEL);

            /* The held item hangs as an orb in front of the field. */
            double[] orbW = {-1.9, 1.35, -4.4};
            double bob = Math.sin(t * 2.0) * 0.06;
            double[] orb = CopyFx.P(cam, orbW[0], orbW[1] + bob, orbW[2]);
            int color = CopyFx.hue(held.m_41784_().m_128459_("skill"));
            DefenseFx.beginGlow(g);
            DefenseFx.dot(orb[0], orb[1], 30, DefenseFx.alpha(color, 0.22));
            DefenseFx.dot(orb[0], orb[1], 9, DefenseFx.alpha(-1, 0.8));
            // Two rings of 31 points each, with steps of π/15 closing the loop. Ring 0 is
            // flattened in height and spins at 1.6 rad/s; ring 1 is flattened in depth and spins
            // backwards at 1.1 rad/s.
            for (int r = 0; r < 2; r++) {
                double[] prev = null;
                for (int i = 0; i <= 30; i++) {
                    double ang = i * Math.PI / 15 + t * (r == 0 ? 1.6 : -1.1);
                    double[] p = CopyFx.P(cam, orbW[0] + Math.cos(ang) * 0.22,
                            orbW[1] + bob + Math.sin(ang) * 0.22 * (r == 0 ? 0.3 : 1),
                            orbW[2] + Math.sin(ang) * 0.22 * (r == 0 ? 1 : 0.3));
                    if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1, DefenseFx.alpha(color, 0.7));
                    prev = p;
                }
            }
            /* And a faint arc leaving it for the plot it is about to
             * occupy. */
            if (room) {
                // The next free plot is at index entries.size(), which is where a registered item
                // lands.
                double[] target = CopyFx.plot(entries.size());
                double[] ts = CopyFx.P(cam, target[0], 0, target[1]);
                double[] prev = null;
                // 25 points interpolate linearly in x and z while the height falls from the orb to
                // 0, plus a sine hump peaking at 0.9 midway. Drawing only on even i leaves every
                // other segment out, giving a dashed arc.
                for (int i = 0; i <= 24; i++) {
                    double f = i / 24.0;
                    double wx = orbW[0] + (target[0] - orbW[0]) * f, wz = orbW[2] + (target[1] - orbW[2]) * f;
                    double wy = (orbW[1] + bob) * (1 - f) + Math.sin(Math.PI * f) * 0.9;
                    double[] p = CopyFx.P(cam, wx, wy, wz);
                    if (prev != null && i % 2 == 0) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1, DefenseFx.alpha(color, 0.45));
                    prev = p;
                }
                // Radii of the marker ring at the target plot scale with its projected size.
                double k = ts[3] / 100 * 6;
                DefenseFx.arc(ts[0], ts[1], k * 0.8, k, t * 2, t * 2 + 4.5, DefenseFx.alpha(color, 0.8), DefenseFx.alpha(color, 0.3));
            }
            DefenseFx.endGlow();
        } else {
            text(g, font, "Hold a copied cursed technique item", OFFER_X, OFFER_Y + 10, 0.75f, COL_GREY);
            text(g, font, "to register it permanently.", OFFER_X, OFFER_Y + 20, 0.75f, COL_GREY);
        }


        // Enabled only with room and a valid held item; the label switches to the full-library
        // text at 100.
        registerButton.m_252865_(px + OFFER_X); registerButton.m_253211_(py + OFFER_Y + 34);
        registerButton.f_93624_ = !confirmingDelete;
        registerButton.f_93623_  = room && held != null && !held.m_41619_();
        registerButton.m_93666_(Component.m_237113_(room ? "Register held item  (Free)" : "Library full (100/100)"));

        /* Server feedback as a fading line below the button, wrapped to
         * at most two lines. */
        double since = t - noticeAt;
        // Shown for six seconds: fading in over 0.15 s and out over the last 0.8 s. At 5.6 s the
        // fade is (6 - 5.6) / 0.8 = 0.5. Hidden under the delete overlay.
        if (!confirmingDelete && !notice.isEmpty() && since >= 0 && since < NOTICE_SECONDS) {
            double fade = Math.min(1, since / 0.15) * Math.min(1, (NOTICE_SECONDS - since) / 0.8);
            int color = DefenseFx.alpha(noticeOk ? COL_GREEN : -34170, fade);
            // Wrapped at 293 px before the 0.75 scale, about 220 px on screen. At most two lines
            // are drawn, 8 px apart.
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(notice), 293);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(OFFER_X, OFFER_Y + 52 + i * 8, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1);
                g.m_280649_(font, lines.get(i), 0, 0, color, false);
                g.m_280168_().m_85849_();
            }
        }
    }

    private void ledger(GuiGraphics g, Font font, List<ClientYutaTechniqueCache.Entry> entries, int domainIdx,
                        boolean copyDisabled, double t, int lx, int ly) {
        Minecraft mc = Minecraft.m_91087_();
        final int x0 = LEDGER_X, x1 = LEDGER_R;
        int count = entries.size(), max = 100;
        // While the overlay is up, row and chip hover are disabled and the ledger's buttons are
        // hidden.
        boolean overlay = confirmingDelete;

        /* No bordered box: a darkened column with one straight rule,
         * one value chip, one progress line, then the entries. */
        g.m_280024_(x0 - 14, 0, W, H, -402193136, -267975408);
        g.m_280509_(x0 - 14, 0, x0 - 13, H, 1087093247);

        text(g, font, "ARCHIVE", x0, 12, 1.0f, -790785);

        /* Registration is free; the chip explains the conditions in its
         * tooltip. */
        int xp = mc.f_91074_ != null ? mc.f_91074_.f_36078_ : 0;
        String lv = "FREE";
        // The chip's hover box spans y 8 to 22 and runs from 4 px left of the scaled text to the
        // column's right edge.
        int lw = (int) (font.m_92895_(lv) * 0.75), chipX = x1 - lw - 14;
        expHovered = !overlay && lx >= chipX - 4 && lx < x1 && ly >= 8 && ly < 22;
        g.m_280509_(chipX - 4, 9, x1, 21, expHovered ? 1089524378 : 552653466);
        text(g, font, lv, chipX, 12, 0.75f, -994662);
        JslopTooltip.drawIndicator(g, x1 - 10, 11, expHovered, -994662);

        /* Capacity line: one segment per slot. */
        double seg = (x1 - x0) / (double) max;
        for (int i = 0; i < max; i++) {
            int sx = (int) Math.round(x0 + i * seg);
            int ex = (int) Math.round(x0 + (i + 1) * seg) - 1;
            int c = i < count ? i == domainIdx ? -994662
                    : CopyFx.hue(entries.get(i).skill()) : 818657791;
            g.m_280509_(sx, 26, ex, 28, c);
        }
        text(g, font, count + " of " + max + " blades", x0, 32, 0.60f, -7567960);

        int maxScroll = Math.max(0, count - ROWS);
        // Clamped each frame to 0..count-10, so 25 entries allow a scroll of at most 15.
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));
        // Reset every frame, so hover is only as fresh as the latest ledger pass.
        hoverRow = -1;
        if (count == 0) text(g, font, "No techniques registered.", x0, LIST_TOP + 4, 0.75f, -7567960);
        for (int r = 0; r < ROWS && listScroll + r < count; r++) {
            int i = listScroll + r, y = LIST_TOP + r * ROW_H;
            boolean isSel = i == selected, sureHit = i == domainIdx;
            boolean hot = !overlay && lx >= x0 - 4 && lx < x1 && ly >= y && ly < y + ROW_H;
            if (hot) hoverRow = i;
            int color = CopyFx.hue(entries.get(i).skill());
            if (isSel) {
                g.m_280024_(x0 - 4, y, x1, y + ROW_H, 952875519, 281786879);
                g.m_280509_(x0 - 4, y, x0 - 3, y + ROW_H, color);
            } else if (hot) g.m_280509_(x0 - 4, y, x1, y + ROW_H, 416004607);
            DefenseFx.beginGlow(g);
            DefenseFx.dot(x0 + 3, y + ROW_H / 2.0, isSel || hot ? 4.5 : 3.2, DefenseFx.alpha(color, isSel || hot ? 0.95 : 0.7));
            if (sureHit) DefenseFx.arc(x1 - 5, y + ROW_H / 2.0, 2.2, 3.4, 0, Math.PI * 2, DefenseFx.alpha(-994662, 0.9), DefenseFx.alpha(-994662, 0.5));
            DefenseFx.endGlow();
            text(g, font, shorten(font, entries.get(i).name(), 170), x0 + 10, y + 3, 0.75f,
                    isSel ? -790785 : sureHit ? -994662 : hot ? COL_LABEL : -6514504);
        }
        if (count > ROWS) {
            /* Scroll rail in the right margin. */
            int top = LIST_TOP, bottom = LIST_TOP + ROWS * ROW_H;
            g.m_280509_(x1 + 3, top, x1 + 4, bottom, 550222335);
            g.m_280509_(x1 + 3, (int) (top + (double) ((bottom - top) * listScroll) / count),
                    x1 + 4, (int) (top + (double) ((bottom - top) * (listScroll + ROWS)) / count), -1865696769);
        }

        /* ── selected exposition and actions ──────────────────── */
        int dy = LIST_TOP + ROWS * ROW_H + 8;                       // 184
        g.m_280509_(x0, dy - 4, x1, dy - 3, 684440063);
        boolean has = selected >= 0 && selected < count;
        if (has) {
            ClientYutaTechniqueCache.Entry e = entries.get(selected);
            // While this entry is being renamed, the edit box takes the name's place.
            if (renameIdx != selected) {
                String name = e.name();
                // Scales the name to fit 162 px, capped at 1.05: a 324 px name is drawn at 0.5.
                float ns = (float) Math.min(1.05, (x1 - x0 - 8) / (double) Math.max(1, font.m_92895_(name)));
                text(g, font, name, x0, dy + 1, ns, -790785);
            }
            int cx = x0;
            // Cooldown ticks divide by 20 into seconds, so 50 ticks reads "2.5s". Locale.ROOT
            // keeps a dot as the decimal separator.
            for (String chip : new String[]{String.format(Locale.ROOT, "CE  %.0f", e.ceCost()),
                    String.format(Locale.ROOT, "CD  %.1fs", e.cooldownTicks() / 20.0)}) {
                // Chip width is the text at 0.62 scale plus 8 px padding; the next chip starts 4
                // px after it.
                int w = (int) (font.m_92895_(chip) * 0.62) + 8;
                g.m_280509_(cx, dy + 13, cx + w, dy + 22, 617331199);
                text(g, font, chip, cx + 4, dy + 15, 0.62f, COL_LABEL);
                cx += w + 4;
            }
            g.m_280509_(x1 - 3, dy + 1, x1, dy + 22, CopyFx.hue(e.skill()));
        } else {
            text(g, font, "Choose a blade in the field.", x0, dy + 6, 0.72f, -7567960);
        }

        // The action row sits 27 px under the detail top, at y 211.
        int by = dy + 27;

        sureHitButton.m_252865_(px + x0); sureHitButton.m_253211_(py + by);
        renameButton.m_252865_(px + x0 + 100); renameButton.m_253211_(py + by);
        removeButton.m_252865_(px + x1 - 18); removeButton.m_253211_(py + by);
        sureHitButton.f_93624_ = has && !overlay; removeButton.f_93624_ = has && !overlay;
        // Rename hides itself while its own editor is open.
        renameButton.f_93624_ = has && !overlay && renameIdx != selected;

        // Enabled only for a domain-compatible blade that is not already the sure-hit. The label
        // shows which of those cases applies.
        sureHitButton.f_93623_  = has && entries.get(selected).domainCompatible() && selected != domainIdx;
        sureHitButton.m_93666_(Component.m_237113_(has && !entries.get(selected).domainCompatible()
                ? "Unavailable" : has && selected == domainIdx ? "Sure-Hit ✓" : "Set as Sure-Hit"));

        /* Inline rename editor over the name line. */
        if (renameField != null) {
            // The editor is shown only while the selected blade is the one being renamed and no
            // overlay is up.
            boolean editing = has && renameIdx == selected && !overlay;
            renameField.f_93624_ = editing; confirmRenameButton.f_93624_ = editing;
            if (editing) {
                renameField.m_252865_(px + x0); renameField.m_253211_(py + dy - 1);
                renameField.m_93674_(x1 - x0 - 22);
                confirmRenameButton.m_252865_(px + x1 - 18); confirmRenameButton.m_253211_(py + dy - 1);
            }
        }

        /* ── sure-hit state + toggles ─────────────────────────── */
        int sy = by + 22;
        g.m_280509_(x0, sy - 4, x1, sy - 3, 684440063);
        text(g, font, "SURE-HIT", x0, sy + 1, 0.58f, -7567960);
        boolean anySure = domainIdx >= 0 && domainIdx < count;
        text(g, font, anySure ? shorten(font, entries.get(domainIdx).name(), 150) : "None",
                x0, sy + 9, 0.78f, anySure ? -994662 : COL_GREY);
        clearDomainButton.m_252865_(px + x1 - 38); clearDomainButton.m_253211_(py + sy + 3);
        // Clear is shown and enabled only while a valid sure-hit exists.
        clearDomainButton.f_93624_ = !overlay && anySure; clearDomainButton.f_93623_ = anySure;

        int cy = sy + 25;
        g.m_280509_(x0, cy - 4, x1, cy - 3, 684440063);
        text(g, font, "NEW COPIES", x0, cy + 1, 0.58f, -7567960);
        text(g, font, copyDisabled ? "Disabled — new copies will not be received."
                : "Enabled — copies received while Rika is deployed.",
                x0, cy + 10, 0.56f, copyDisabled ? -29544 : COL_GREEN);
        toggleCopyButton.m_252865_(px + x0); toggleCopyButton.m_253211_(py + cy + 20);
        // on mirrors the persistent-data flag each frame; the switch animates toward it.
        toggleCopyButton.on = !copyDisabled;
        toggleCopyButton.m_93666_(Component.m_237113_(copyDisabled ? "Enable New Copies" : "Disable New Copies"));
        toggleCopyButton.f_93624_ = !overlay;
    }

    /** Flat outlined button; with isSwitch it draws as the new-copies
     * switch with an eye indicator. */
    private final class Ghost extends Button {
        final boolean isSwitch;
        boolean on;
        /**
         * A negative value means not drawn yet, so the first draw snaps to the current state
         * instead of sliding.
         */
        float slide = -1;   // animated switch position

        Ghost(String label, Runnable run, int w, boolean isSwitch) {
            super(0, 0, w, isSwitch ? 17 : 13, Component.m_237113_(label),
                    b -> run.run(), f_252438_);
            this.isSwitch = isSwitch;
        }


        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            // Disabled buttons never show hover.
            boolean hover = m_198029_() && f_93623_;

            if (isSwitch) {
                if (slide < 0) slide = on ? 1 : 0;
                // Moves 20% of the remaining gap per draw, so it runs frame-rate dependent: from 0
                // it reaches 0.2, 0.36 and 0.488.
                slide += ((on ? 1 : 0) - slide) * 0.20f;

                /* The whole row is the control, with a state strip on
                 * its left edge. */
                int border = hover ? -523519489 : -1865696769;
                g.m_280024_(x, y, x + w, y + h, hover ? 1221310975 : 751548927, hover ? 818657791 : 382450175);
                g.m_280509_(x, y, x + w, y + 1, border);
                g.m_280509_(x, y + h - 1, x + w, y + h, border);
                g.m_280509_(x, y, x + 1, y + h, border);
                g.m_280509_(x + w - 1, y, x + w, y + h, border);
                g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, on ? COL_GREEN : -29544);

                String action = on ? "Stop receiving new copies" : "Receive new copies";
                // 8 px glyphs at 0.75 scale are 6 px tall, so (h - 6) / 2 centres the text
                // vertically; 4.8 below does the same for 0.6 scale.
                text(g, font, action, x + 30, (float) (y + (h - 6) / 2.0 + 0.5), 0.75f,
                        hover ? -1 : -790785);
                String hint = hover ? "CLICK" : on ? "ON" : "OFF";
                text(g, font, hint, (float) (x + w - 6 - font.m_92895_(hint) * 0.60), (float) (y + (h - 4.8) / 2.0 + 0.5), 0.60f,
                        hover ? -994662 : on ? COL_GREEN : -29544);

                /* Two eyelids: a single lash line at rest, a parted
                 * aperture around a bright pupil when on. */
                double cx = x + 16, cy = y + h / 2.0, rw = 8, open = slide * 3.2;
                int lid = on ? -790785 : -7567960;
                DefenseFx.beginGlow(g);
                double[] top = null, bot = null;
                for (int i = 0; i <= 16; i++) {
                    double u = i / 16.0 * 2 - 1, px2 = cx + u * rw;
                    double bulge = (1 - u * u) * open;
                    double[] tp = {px2, cy - bulge}, bp = {px2, cy + bulge};
                    if (top != null) {
                        DefenseFx.line(top[0], top[1], tp[0], tp[1], 1, DefenseFx.alpha(lid, 0.9));
                        // The lower lid fades from 0.1 alpha when closed to 1.0 when open.
                        DefenseFx.line(bot[0], bot[1], bp[0], bp[1], 1, DefenseFx.alpha(lid, slide * 0.9 + 0.1));
                    }
                    top = tp; bot = bp;
                }
                // Past 5% open a pupil pulses with a period of about 2.1 s; otherwise three lash
                // strokes hang under the closed line.
                if (slide > 0.05) {
                    /* A pulsing pupil while open. */
                    double pulse = 0.75 + 0.25 * Math.sin(now() * 3.0);
                    DefenseFx.dot(cx, cy, 6.0f * slide, DefenseFx.alpha(-41851, 0.35 * slide * pulse));
                    DefenseFx.dot(cx, cy, 2.2 * slide, DefenseFx.alpha(-1, 0.95 * slide));
                } else {
                    for (int k = -1; k <= 1; k++) DefenseFx.line(cx + k * rw * 0.5, cy + 1, cx + k * rw * 0.62, cy + 3, 1, DefenseFx.alpha(lid, 0.7));
                }
                DefenseFx.endGlow();
                return;
            }

            /* Plain outlined label with a faint fill on hover. */
            int border = !f_93623_ ? 818657791 : hover ? -1060390401 : 1623964159;
            if (hover) g.m_280509_(x, y, x + w, y + h, 684440063);
            g.m_280509_(x, y, x + w, y + 1, border);
            g.m_280509_(x, y + h - 1, x + w, y + h, border);
            g.m_280509_(x, y, x + 1, y + h, border);
            g.m_280509_(x + w - 1, y, x + w, y + h, border);
            String label = m_6035_().getString();
            float s = 0.7f;
            // A disabled label starting "Sure-Hit" is the current choice, so it keeps the
            // highlight colour; other disabled labels go grey, and the ✕ label is reddish.
            int color = !f_93623_ ? label.startsWith("Sure-Hit") ? -994662 : -9804672
                    : hover ? -1 : label.equals("✕") ? -29544 : COL_LABEL;
            // Centred using the label width at 0.7 scale and a glyph height of 8 * 0.7.
            text(g, font, label, (float) (x + w / 2.0 - font.m_92895_(label) * s / 2), (float) (y + (h - 8 * s) / 2.0 + 0.5), s, color);
        }
    }

    /**
     * Distance from a point to the FINITE segment between two projected
     * anchors. Clamping the projection keeps the hit area to the blade
     * itself rather than the whole line through it.
     */
    private static double segDist(double px, double py, double ax, double ay, double bx, double by) {
        // h is the clamped position along the segment, and a near-zero-length segment collapses to
        // point a. With a = (0,0), b = (10,0) and the point (15,3), h = 1 and the distance is
        // hypot(5, 3) ≈ 5.83, inside the 8 px hover limit.
        double dx = bx - ax, dy = by - ay;
        double l = dx * dx + dy * dy;
        double h = l < 1e-6 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / l));
        return Math.hypot(px - ax - dx * h, py - ay - dy * h);
    }

    /* ── interaction ───────────────────────────────────────────── */

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The overlay swallows every click. During dismissal its buttons no longer react either.
        if (confirmingDelete) {
            if (!deleteDismissing) {
                if (confirmDeleteButton != null && confirmDeleteButton.f_93624_ && confirmDeleteButton.m_6375_(mx, my, button)) return true;
                if (cancelDeleteButton != null && cancelDeleteButton.f_93624_ && cancelDeleteButton.m_6375_(mx, my, button)) return true;
            }
            return true;
        }
        // Only the left button selects. A row hit is checked first, then a field hit; false leaves
        // the click unhandled by this tab.
        if (button != 0) return false;
        if (hoverRow >= 0) { choose(hoverRow); return true; }
        if (hoverSword >= 0) { choose(hoverSword); return true; }
        return false;
    }

    /**
     * Changing blades closes an open rename. Indices come from hover or wrap modulo the count, so
     * they fall inside the cache list.
     */
    private void choose(int i) {
        if (i != selected) cancelRename();
        selected = i; pulseAt = now();
        if (screen[i] != null) embers.burst(screen[i][4], screen[i][5], 12,
                CopyFx.hue(ClientYutaTechniqueCache.getAll().get(i).skill()));
    }

    @Override
    public boolean onMouseScrolled(double mx, double my, double delta) {
        // The overlay also swallows scrolling.
        if (confirmingDelete) return true;
        int count = ClientYutaTechniqueCache.getCount();
        double lx = mx - px;
        // Over the archive each notch moves the list one row, with positive delta scrolling toward
        // the top.
        if (lx >= LEDGER_X) {
            listScroll = Math.max(0, Math.min(Math.max(0, count - ROWS), listScroll - (int) Math.signum(delta)));
            return true;
        }
        // Elsewhere scrolling cycles the selection and wraps: from blade 0 a positive delta goes
        // to count - 1.
        if (count > 0) { choose(Math.floorMod((selected < 0 ? 0 : selected) - (int) Math.signum(delta), count)); return true; }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the overlay shows, Escape starts the fade and every other key is swallowed. During
        // the fade, keys fall through to the handling below.
        if (confirmingDelete && !deleteDismissing) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { startDismissDelete(); return true; }
            return true;
        }
        // In rename mode Enter or keypad Enter confirms, Escape cancels, and other keys go to the
        // edit box only while it is focused.
        if (renameIdx >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirmRename(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { cancelRename(); return true; }
            if (renameField != null && renameField.m_93696_()) return renameField.m_7933_(keyCode, scanCode, modifiers);
            return false;
        }
        int count = ClientYutaTechniqueCache.getCount();
        if (count > 0 && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
            // Arrows wrap around the list, then the scroll follows: selecting 12 with scroll 0
            // sets the scroll to 3 so row 12 is the last visible.
            choose(Math.floorMod((selected < 0 ? 0 : selected) + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), count));
            if (selected < listScroll) listScroll = selected;
            if (selected >= listScroll + ROWS) listScroll = selected - ROWS + 1;
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typing is only consumed by the overlay or an open, focused editor.
        if (confirmingDelete) return true;
        if (renameIdx < 0) return false;
        if (renameField != null && renameField.m_93696_()) return renameField.m_5534_(c, modifiers);
        return false;
    }

    @Override
    public void renderTooltips(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        // Relies on expHovered from this frame's ledger pass.
        if (expHovered && !confirmingDelete) {
            Minecraft mc = Minecraft.m_91087_();
            JslopTooltip.render(g, mx, my, mc.m_91268_().m_85445_(),
                    mc.m_91268_().m_85446_(), -994662, "Permanent Copies",
                    "Registration costs no XP. After Pure Love, first feed your Rika the Cursed Remnants of the exact enemy that supplied the copy.");
        }
        // The overlay is drawn here so it lands over everything. Once 130 ms of dismissal pass,
        // the modal state is cleared; before that opacity runs 1 - easeOut. Showing eases in over
        // 200 ms.
        if (confirmingDelete) {
            long now = System.currentTimeMillis();
            if (deleteDismissing) {
                float dt = Math.min(1f, (now - deleteDismissMs) / (float) DISMISS_MS);
                if (dt >= 1f) { confirmingDelete = false; deleteDismissing = false; pendingDeleteIdx = -1; }
                else renderDeleteConfirm(g, px, py, pw, ph, mx, my, 1f - easeOut(dt), true);
            } else {
                float ot = easeOut(Math.min(1f, (now - deleteOverlayShowMs) / (float) OVERLAY_MS));
                renderDeleteConfirm(g, px, py, pw, ph, mx, my, ot, false);
            }
        }
    }

    /**
     * Opening the overlay closes any rename and records which blade to delete.
     */
    private void openDeleteConfirm(int idx) {
        cancelRename(); confirmingDelete = true; deleteDismissing = false;
        pendingDeleteIdx = idx; deleteOverlayShowMs = System.currentTimeMillis();
    }

    /**
     * Only starts the fade; renderTooltips clears the modal state once it completes.
     */
    private void startDismissDelete() {
        deleteDismissing = true; deleteDismissMs = System.currentTimeMillis();
    }
    /**
     * t is the overlay's opacity from 0 to 1. The 200×68 box centres on the panel and slides: it
     * rises from 20 px below while showing, and moves up to 20 px above while dismissing as t
     * falls.
     */
    private void renderDeleteConfirm(GuiGraphics g, int px, int py, int pw, int ph,
                                      int mx, int my, float t, boolean dismissing) {
        Minecraft mc = Minecraft.m_91087_(); Font font = mc.f_91062_;
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        int ow = 200, oh = 68;
        int ocx = px + pw / 2, ocy = py + ph / 2;
        int slideOffset = dismissing ? (int) ((1f - t) * -20) : (int) ((1f - t) * 20);
        int oy = ocy - oh / 2 + slideOffset, ox = ocx - ow / 2, oex = ox + ow, oey = oy + oh;

        // Lifted to z 300 so it draws above the panel and its widgets.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 300);
        g.m_280091_().m_109911_();
        // Dims the whole screen, not just the panel.
        g.m_280509_(0, 0, sw, sh, applyAlpha(-1728053248, t));
        g.m_280509_(ox - 2, oy - 2, oex + 2, oey + 2, applyAlpha(-16777216, t));
        outline(g, ox - 2, oy - 2, oex + 2, oey + 2, applyAlpha(541077584, t));
        outline(g, ox, oy, oex, oey, applyAlpha(OVL_BORDER, t));
        outline(g, ox + 1, oy + 1, oex - 1, oey - 1, applyAlpha(OVL_BORDER_INNER, t));
        g.m_280509_(ox + 1, oy + 1, oex - 1, oey - 1, applyAlpha(COL_BOX_BG, t));
        // Four bright 10 px corner brackets, then four dim 6 px ones inset by 3 px.
        corner(g, ox, oy, false, false, applyAlpha(OVL_CORNER, t), 10);
        corner(g, oex, oy, true, false, applyAlpha(OVL_CORNER, t), 10);
        corner(g, ox, oey, false, true, applyAlpha(OVL_CORNER, t), 10);
        corner(g, oex, oey, true, true, applyAlpha(OVL_CORNER, t), 10);
        corner(g, ox + 3, oy + 3, false, false, applyAlpha(OVL_CORNER_DIM, t), 6);
        corner(g, oex - 3, oy + 3, true, false, applyAlpha(OVL_CORNER_DIM, t), 6);
        corner(g, ox + 3, oey - 3, false, true, applyAlpha(OVL_CORNER_DIM, t), 6);
        corner(g, oex - 3, oey - 3, true, true, applyAlpha(OVL_CORNER_DIM, t), 6);

        g.m_280091_().m_109911_();
        g.m_280137_(font, "Confirm Delete?", ocx, oy + 8, applyAlpha(OVL_CORNER, t));
        g.m_280509_(ox + 8, oy + 20, oex - 8, oy + 21, applyAlpha(COL_BOX_INNER, t));
        List<ClientYutaTechniqueCache.Entry> entries = ClientYutaTechniqueCache.getAll();
        if (pendingDeleteIdx >= 0 && pendingDeleteIdx < entries.size()) {
            String name = entries.get(pendingDeleteIdx).name();
            // Names longer than 22 characters are cut to 21 plus an ellipsis.
            if (name.length() > 22) name = name.substring(0, 21) + "…";
            g.m_280137_(font, "\"" + name + "\"", ocx, oy + 25, applyAlpha(COL_LABEL, t));
        }

        g.m_280091_().m_109911_();
        // Buttons appear only once the box is more than half faded in and never during dismissal.
        // Their width is (200 - 24) / 2 = 88, and they are drawn here directly to sit on top.
        if (t > 0.5f && !dismissing) {
            int btnW = (ow - 24) / 2, btnY = oey - BTN_H - 8;
            confirmDeleteButton.m_252865_(ox + 8); confirmDeleteButton.m_253211_(btnY); confirmDeleteButton.m_93674_(btnW); confirmDeleteButton.f_93624_ = true;
            confirmDeleteButton.m_88315_(g, mx, my, 0f);
            cancelDeleteButton.m_252865_(ox + ow / 2 + 4); cancelDeleteButton.m_253211_(btnY); cancelDeleteButton.m_93674_(btnW); cancelDeleteButton.f_93624_ = true;
            cancelDeleteButton.m_88315_(g, mx, my, 0f);
        }
        g.m_280091_().m_109911_();
        g.m_280168_().m_85849_();
    }


    /* ── rename ─────────────────────────────────────────────────── */

    private void activateRename(int idx) {
        // Loads the blade's current name into the field and gives it focus, including the screen's
        // own focus, so typed characters reach it.
        if (idx < 0) return;
        renameIdx = idx;
        List<ClientYutaTechniqueCache.Entry> entries = ClientYutaTechniqueCache.getAll();
        if (renameField != null) {
            if (idx < entries.size()) { renameField.m_94144_(entries.get(idx).name()); renameField.m_94201_(); }
            renameField.m_93692_(true);
            Screen s = Minecraft.m_91087_().f_91080_;
            if (s != null) s.m_7522_(renameField);
        }
    }

    private void confirmRename() {
        if (renameIdx < 0 || renameField == null) return;
        // Surrounding whitespace is stripped. A blank result sends nothing, but the editor still
        // closes.
        String newName = renameField.m_94155_().strip();
        if (!newName.isEmpty()) ModNetwork.CHANNEL.sendToServer(new PacketRenameYutaTechnique(renameIdx, newName));
        cancelRename();
    }

    private void cancelRename() {
        // Screen focus is cleared only if the edit box currently holds it, so focus elsewhere is
        // left alone.
        renameIdx = -1;
        if (renameField != null) { renameField.f_93624_ = false; renameField.m_93692_(false); }
        if (confirmRenameButton != null) confirmRenameButton.f_93624_ = false;
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s != null && s.m_7222_() == renameField) s.m_7522_(null);
    }

    /**
     * Closing drops rename and any overlay, so nothing modal carries over into the next opening.
     */
    @Override public void onClose() { cancelRename(); confirmingDelete = false; deleteDismissing = false; pendingDeleteIdx = -1; }

    /**
     * Hides every widget this tab created, used when the player is not a Yuta sorcerer.
     */
    private void hideAll() {
        for (AbstractWidget w : new AbstractWidget[]{
                registerButton, toggleCopyButton, clearDomainButton, sureHitButton, renameButton, removeButton, timerLayoutButton,
                confirmRenameButton, renameField, confirmDeleteButton, cancelDeleteButton})
            if (w != null) w.f_93624_ = false;
    }

    /* ── helpers ────────────────────────────────────────────────── */

    private static String shorten(Font font, String s, int width) {
        // Returns the string unchanged when it fits; otherwise it keeps the longest prefix that
        // fits alongside the ellipsis within the width.
        if (font.m_92895_(s) <= width) return s;
        return font.m_92834_(s, width - font.m_92895_("…")) + "…";
    }

    /**
     * Scales around the text's top-left, so x and y stay where the text starts whatever the size.
     */
    private static void text(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws four 1 px edges inside the given bounds.
     */
    private static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        g.m_280509_(x1, y1, x2, y1 + 1, col); g.m_280509_(x1, y2 - 1, x2, y2, col);
        g.m_280509_(x1, y1, x1 + 1, y2, col); g.m_280509_(x2 - 1, y1, x2, y2, col);
    }

    /**
     * Draws an L of two 2 px-thick bars of length len. The flips mirror it for right and bottom
     * corners so each bracket opens toward the box centre.
     */
    private static void corner(GuiGraphics g, int x, int y, boolean flipX, boolean flipY, int color, int len) {
        g.m_280509_(flipX ? x - len + 1 : x, flipY ? y - 1 : y, flipX ? x + 1 : x + len, flipY ? y + 1 : y + 2, color);
        g.m_280509_(flipX ? x - 1 : x, flipY ? y - len + 1 : y, flipX ? x + 1 : x + 2, flipY ? y + 1 : y + len, color);
    }

    /**
     * Quadratic ease-out: 0.5 maps to 0.75.
     */
    private static float easeOut(float t) { return 1f - (1f - t) * (1f - t); }

    /**
     * Scales only the alpha byte, for example 200 at t = 0.5 becomes 100, leaving RGB untouched.
     */
    private static int applyAlpha(int argb, float t) {
        int a = (int) (((argb >>> 24) & 0xFF) * t); return (a << 24) | (argb & 0x00FFFFFF);
    }

    private void doRegister() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Sends an index read from the local player's inventory rather than the stack itself.
        ModNetwork.CHANNEL.sendToServer(new PacketRegisterYutaTechnique(mc.f_91074_.m_150109_().f_35977_));
        pulseAt = now();
    }

    /**
     * Returns the main-hand stack only when it is the registered copied-technique item and its
     * "skill" value is positive. Otherwise, including when the registry lacks that item, it
     * returns null.
     */
    private ItemStack getHeldCopyItem() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        Item copiedCT = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("jujutsucraft", "copied_cursed_technique"));
        if (copiedCT == null) return null;
        ItemStack held = mc.f_91074_.m_21205_();
        if (held.m_41619_() || held.m_41720_() != copiedCT) return null;
        if (held.m_41784_().m_128459_("skill") <= 0) return null;
        return held;
    }

    /**
     * Reads a capability field and two technique fields by reflection, and counts the player as
     * Yuta when either field equals exactly 5.0. Any exception, such as a missing class or field,
     * yields false.
     */
    public static boolean isLocalPlayerYuta() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = mc.f_91074_.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            Field ct1 = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct1.setAccessible(true); ct2.setAccessible(true);
            // The casts unbox each field's value to double before comparing.
            return (double) ct1.get(vars) == 5.0 || (double) ct2.get(vars) == 5.0;
        } catch (Exception e) { return false; }
    }
}
