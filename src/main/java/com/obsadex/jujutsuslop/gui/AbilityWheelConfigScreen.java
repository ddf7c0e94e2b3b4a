/*
 * Edits the player's ability wheel in a fixed 720×440 design space that the viewport maps onto the
 * real screen. Each render draws the wheel through BindingFx on the left and a grimoire of scanned
 * abilities, grouped by CT, on the right. While drawing, each section registers clickable Hot
 * regions, which the mouse handlers then read. A technique reaches a slice in one of two ways: a
 * click on a slice then a click on a row, or a press on a row that moves more than 4 units and is
 * released over a slice. Edits go straight into WheelConfig's pages, and on each tick and on
 * removal the config's NBT is compared with the last copy sent, so only changes reach the server.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.ClientAbilityCache;
import com.obsadex.jujutsuslop.ClientAbilityLists;
import com.obsadex.jujutsuslop.ScannedAbility;
import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;
import com.obsadex.jujutsuslop.WheelConfig;
import com.obsadex.jujutsuslop.client.binding.BindingFx;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRequestAbilityScan;
import com.obsadex.jujutsuslop.network.PacketSaveWheelConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Wheel Configuration — split view.
 *
 * <p>Left: the real wheel. Right: a categorised grimoire of everything you
 * can use (populated from {@link ClientAbilityLists}, rebuilt whenever
 * {@link ClientAbilityCache} changes version).
 *
 * <p>A technique is assigned by click-to-select-slice + click-to-assign, and
 * by drag-and-drop. Assignment is buffered locally and written to the server
 * on tick when it has changed, and when the screen closes.
 */
public class AbilityWheelConfigScreen extends Screen {

    /**
     * Size of the design canvas; every coordinate in this class, mouse positions included, is in
     * this space once it has passed through the viewport.
     */
    private static final int CW = 720;
    private static final int CH = 440;

    private static final int ACCENT = 0xFF8FB8E8;

    /**
     * Centre and scale of the wheel in design space; sliceCentre, the pick calls, the hint strip
     * and the sealed stamp all position themselves from these.
     */
    private static final float WX = 262f, WY = 236f, WS = 1.22f;

    // Slice counts offered by the dial.
    private static final int[] COUNTS = {6, 8, 10, 12};

    // The grimoire panel on the right.
    private static final int GX = 454, GY0 = 104, GY1 = 382, GW = 246;

    // ── State ─────────────────────────────────────────────────────────────────

    private final CelestialViewport viewport = new CelestialViewport();
    /**
     * Screen handed to m_91152_ when the editor closes; when it is null, null is what gets passed.
     */
    @javax.annotation.Nullable private net.minecraft.client.gui.screens.Screen returnScreen;

    /**
     * Real screen size, captured in m_7856_ before the fields are overwritten with the design
     * size; BindingFx.chamber draws in these real units before the viewport is entered.
     */
    private int sw, sh;

    /** The slice awaiting a technique, or -1. */
    private int selectedSlot = -1;
    /**
     * Index of the shown page; shiftPage keeps it within the page count by wrapping.
     */
    private int currentPage = 0;

    /**
     * scroll chases scrollTarget a little each frame in grimoire; only scrollTarget is set by
     * input, and clamp bounds it.
     */
    private double scroll, scrollTarget;

    /**
     * Stamps from System.nanoTime; a value of -1 means the event never happened, and since() then
     * reports 99 seconds so the matching animation counts as finished.
     */
    private long openedAt = System.nanoTime();
    private long savedAt = -1L;
    private long pulseAt = -1L;
    private long selectedAt = System.nanoTime();

    /**
     * Message shown by hintDraw for two seconds after hintAt is stamped by say().
     */
    private String hint = "";
    private long hintAt = -1L;

    // ── Grimoire data ─────────────────────────────────────────────────────────

    private record Row(String header, ScannedAbility ability, int y, int h) {}

    /**
     * Flat layout list: a header row has a null ability and an ability row has a null header, and
     * y is an offset from the top of the scrolling content, not a screen position.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Total content height from rebuildRows, which bounds scrolling in clamp and sizes the scroll
     * gauge.
     */
    private int contentH;
    /**
     * Cache version the rows were built from; m_86600_ rebuilds whenever ClientAbilityCache
     * reports a different version.
     */
    private int lastCacheVer = -1;

    // ── Interaction ───────────────────────────────────────────────────────────

    private final List<double[]> flows = new ArrayList<>();
    /**
     * Clickable rectangle recorded during render, with the tooltip title and text and the action
     * run on a left click.
     */
    private record Hot(double x, double y, double w, double h, String title, String tip,
                       Runnable action) {
        /**
         * Half-open test, so a point on the right or bottom edge falls outside and two rectangles
         * that touch never both match.
         */
        boolean in(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }
    /**
     * Cleared at the start of every render and refilled in draw order, so clicks are tested
     * against the regions of the most recent frame.
     */
    private final List<Hot> hots = new ArrayList<>();

    /**
     * Index into rows of the row under the last press, or -1; dragging turns true only once the
     * pointer has moved far enough in m_7979_.
     */
    private int pressRow = -1;
    private boolean dragging;
    private double pressX, pressY, dragX, dragY;

    /**
     * NBT most recently sent by saveChanges; it starts as null, and equals(null) is false, so the
     * first synced tick always sends.
     */
    private CompoundTag lastSaved;

    // ── Construction ──────────────────────────────────────────────────────────
    // Accepts the parent so closing the editor returns to it instead of closing
    // outright.

    public AbilityWheelConfigScreen(@javax.annotation.Nullable Screen parent) {
        // Builds through the no-argument constructor, then records where closing should lead.
        this();
        this.returnScreen = parent;
    }

    public AbilityWheelConfigScreen() {
        super(Component.m_237119_());
    }

    // ── Init / maintenance ────────────────────────────────────────────────────

    @Override
    protected void m_7856_() {
        // The incoming width and height are kept in sw/sh and given to the viewport layout, then
        // replaced by CW×CH before super runs, so the superclass sets up in design space.
        sw = this.f_96543_;
        sh = this.f_96544_;
        viewport.layout(this.f_96543_, this.f_96544_, CW, CH);
        this.f_96543_ = CW;
        this.f_96544_ = CH;
        super.m_7856_();
        rebuildRows();
        // Asks the server for a fresh scan; the reply changes the cache version, and the next tick
        // rebuilds the rows.
        ModNetwork.CHANNEL.sendToServer(new PacketRequestAbilityScan());
    }

    /** Rebuild the grimoire whenever the server's ability list arrives/changes. */
    private void rebuildRows() {
        // The version is recorded before the lists are read, so the tick check sees no change
        // straight after this rebuild.
        lastCacheVer = ClientAbilityCache.getVersion();
        rows.clear();
        // Group by CT so the grimoire reads as a tree, not a wall of text.
        LinkedHashMap<Integer, java.util.List<ScannedAbility>> byCt =
                new LinkedHashMap<>();
        // Unbound abilities are left out; LinkedHashMap keeps CT groups in the order their first
        // ability appears.
        for (ScannedAbility ab : ClientAbilityLists.getAll()) {
            if (ab.isUnbound()) continue;
            byCt.computeIfAbsent(ab.ct(), k -> new ArrayList<>()).add(ab);
        }
        // Each group is a 16-tall header advancing 18, then 20-tall rows advancing 22, then a
        // 4-unit gap. One CT with two abilities gives y 0, 18 and 40, and contentH 18+44+4 = 66.
        int y = 0;
        for (var e : byCt.entrySet()) {
            rows.add(new Row(ctLabel(e.getKey()), null, y, 16));
            y += 18;
            for (ScannedAbility ab : e.getValue()) {
                rows.add(new Row(null, ab, y, 20));
                y += 22;
            }
            y += 4;
        }
        contentH = y;
        // The content may have shrunk, so the old scroll target is pulled back into the new range.
        scrollTarget = clamp(scrollTarget);
    }

    private double clamp(double s) {
        // The largest scroll is content height minus the 278-unit visible band, and never below
        // zero. contentH 400 allows 0..122, and contentH 200 allows only 0.
        return Math.max(0, Math.min(Math.max(0, contentH - (GY1 - GY0)), s));
    }

    // Display names keyed by CT id, as the technique catalogue names them (the mod's own CSM, 51,
    // is not in it). Unknown ids fall through to a generic label.
    private static String ctLabel(int ct) {
        if (ct == 51) return "Cursed Spirit Manipulation";
        // CT 0 is never matched against the catalogue, so it always shows as "Technique 0".
        for (TechniqueCatalogue.Entry e : TechniqueCatalogue.ALL) if (ct != 0 && e.technique() == ct) return e.name();
        return "Technique " + ct;
    }

    // ── Config helpers ────────────────────────────────────────────────────────

    private WheelConfig.Page page() {
        // Looked up again on each call, so page or slice-count changes take effect at once.
        return WheelConfig.getPage(currentPage);
    }

    /** Assign {@code ab} to a slice, keeping the slice's existing colour. */
    private void assign(int slice, ScannedAbility ab, double fromX, double fromY) {
        // A negative slice or a null ability is ignored. Otherwise only the ability is replaced,
        // the slot's colour index is kept, and the slice becomes the selection.
        if (slice < 0 || ab == null) return;
        int color = page().getSlot(slice).colorIndex();
        page().setSlot(slice, new WheelConfig.Slot(ab.toSlotAbility(), color));
        selectedSlot = slice;
        selectedAt = System.nanoTime();
        pulseAt = System.nanoTime();

        // Flow particles from the source down into the slice — makes the act
        // feel physical. Control points give each particle its own arc.
        double[] to = sliceCentre(slice);
        int col = sliceColor(slice);
        // Each of 26 particles stores start, control point, end, start time, lifetime and colour.
        // The control point sits 30–80 units above the higher endpoint, and negative start times
        // delay the last particle by about 0.35s.
        for (int k = 0; k < 26; k++) {
            flows.add(new double[]{
                    fromX, fromY,
                    (fromX + to[0]) / 2 + (Math.random() - 0.5) * 90,
                    Math.min(fromY, to[1]) - 30 - Math.random() * 50,
                    to[0], to[1],
                    -k * 0.014,                       // stagger via negative t
                    0.5 + Math.random() * 0.2,        // life
                    col
            });
        }
        this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.4f, 0.6f));
    }

    /** Slice mid-angle, accounting for the wheel's scale. */
    private double[] sliceCentre(int i) {
        // Angles start at the top (−π/2) and step 2π/n; with y pointing down they run clockwise.
        // For n=8, slice 0 sits at −3π/8, up and to the right, about 96 units (79×1.22) from the
        // centre.
        int n = WheelConfig.getSliceCount();
        double mid = -Math.PI / 2 + (2 * Math.PI / n) * (i + 0.5);
        return new double[]{
                WX + Math.cos(mid) * 79.0 * WS,
                WY + Math.sin(mid) * 79.0 * WS
        };
    }

    private int sliceColor(int i) {
        WheelConfig.Slot s = page().getSlot(i);
        // Colour index 0 means no colour and draws in the default blue; any other index is
        // resolved by WheelConfig.
        return s.colorIndex() == 0 ? 0xFF7FA8D8 : WheelConfig.resolvedColor(s.colorIndex());
    }

    private void shiftPage(int to) {
        int np = WheelConfig.getPageCount();
        // Wraps in both directions: with 3 pages, to = −1 gives ((−1 % 3) + 3) % 3 = 2. The
        // selection is dropped because it referred to the previous page.
        currentPage = ((to % np) + np) % np;
        selectedSlot = -1;
        pulseAt = System.nanoTime();
    }

    private void say(String s) {
        hint = s;
        hintAt = System.nanoTime();
    }

    // ── Tick / persistence ────────────────────────────────────────────────────

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The list is rebuilt before saving so that both run on every tick, the save check being
        // cheap when nothing has changed.
        if (ClientAbilityCache.getVersion() != lastCacheVer) rebuildRows();
        saveChanges();
    }

    // ── Parent return ─────────────────────────────────────────────────────────
    // Closing returns to the parent screen; pending changes are sent when the
    // screen is removed.

    @Override
    public void m_7379_() {
        // Reached from the Return button and from Escape; it switches to returnScreen instead of
        // just closing.
        Minecraft.m_91087_().m_91152_(returnScreen);
    }

    @Override
    public void m_7861_() {
        // Flushes any edits made since the last tick before the superclass tears the screen down.
        saveChanges();
        super.m_7861_();
    }

    private void saveChanges() {
        // Nothing is sent until WheelConfig has synced from the server and the client, its
        // m_91403_ and its f_91074_ are all present.
        if (!WheelConfig.isSynced() || this.f_96541_ == null
                || this.f_96541_.m_91403_() == null || this.f_96541_.f_91074_ == null) return;
        CompoundTag data = WheelConfig.saveToNbt();
        // Whole-config comparison, so a tick with no edits sends nothing; the copy from m_6426_
        // becomes the new baseline.
        if (!data.equals(lastSaved)) {
            ModNetwork.CHANNEL.sendToServer(
                    new PacketSaveWheelConfig(data));
            lastSaved = data.m_6426_();
        }
    }

    /**
     * Sends at once without checking lastSaved, and stamps savedAt so that sealed() plays the
     * stamp and pulseAt flashes the chamber.
     */
    private void onSave() {
        if (!WheelConfig.isSynced()) return;
        ModNetwork.CHANNEL.sendToServer(
                new PacketSaveWheelConfig(
                        WheelConfig.saveToNbt()));
        savedAt = System.nanoTime();
        pulseAt = savedAt;
        this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.3f, 0.5f));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    // ── Render ────────────────────────────────────────────────────────────────

    private double since(long at) {
        // Seconds elapsed since a nanoTime stamp; a negative stamp gives 99 so every fade reads as
        // over.
        return at < 0 ? 99 : (System.nanoTime() - at) / 1e9;
    }

    @Override
    public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
        double t = since(openedAt);
        // The entrance value eases from 0 to 1 over the first 0.9s and scales the wheel from 90%
        // to full size.
        double ready = DefenseFx.ease(t / 0.9);
        double mx = viewport.x(rawX);
        double my = viewport.y(rawY);

        // s turns design units into real pixels, and ox/oy are where the design origin lands on
        // the real screen, so the camera can be aimed at the wheel in real coordinates.
        double s = 1.0 / viewport.delta(1.0);
        double ox = -viewport.x(0) * s, oy = -viewport.y(0) * s;

        // Horizontal mouse position as −0.5..0.5 across the canvas, tilting the camera by up to
        // ±0.04.
        double drift = (mx - CW / 2.0) / CW;
        var cam = new BlackFlashFx.Camera(drift * 0.08, 0.56, 19, 520 * s,
                ox + WX * s, oy + (WY + 120) * s);

        // Jumps to 1 on any pulse stamp and fades to 0 over 0.9s.
        double pulse = Math.max(0, 1 - since(pulseAt) / 0.9);
        BindingFx.chamber(g, sw, sh, t, cam, ACCENT, WheelConfig.getSliceCount(), pulse, ready);

        viewport.begin(g);
        hots.clear();
        int n = WheelConfig.getSliceCount();
        // A slice hovers only when no Hot region is under the pointer and the pointer is left of
        // the grimoire. During a drag the wider 146 radius is used and hot regions are ignored,
        // matching the drop test in m_6348_.
        int hover = hotAt(mx, my) == null && mx <= GX - 20
                ? BindingFx.pick(mx, my, WX, WY, WS, n, 132.0) : -1;
        if (dragging) hover = BindingFx.pick(mx, my, WX, WY, WS, n, 146.0);

        // Draw order also sets click priority, because hotAt searches backwards and later sections
        // win where regions overlap.
        header(g, t);
        BindingFx.wheel(g, f_96547_, CW, CH, WX, WY, WS * (float) (0.9 + 0.1 * ready),
                page(), n, hover, selectedSlot, t, (float) ready, 0, Double.NaN, false, false);
        pages(g, mx, my, t);
        dials(g, mx, my, t);
        colours(g, mx, my, t);
        grimoire(g, mx, my, t);
        tether(g, t);
        buttons(g, mx, my, t);
        flowsDraw(g);
        // The bounds check guards against rows being rebuilt by a tick while a drag is in
        // progress.
        if (dragging && pressRow >= 0 && pressRow < rows.size())
            ghost(g, rows.get(pressRow).ability, mx, my, hover, t);

        hintDraw(g);
        sealed(g);

        // Hit-tested against regions registered earlier in this frame; no tooltip shows during a
        // drag.
        Hot h = hotAt(mx, my);
        if (h != null && !dragging && h.tip != null)
            JslopTooltip.render(g, (int) mx, (int) my, CW, CH, ACCENT, h.title, h.tip);
        viewport.end(g);
    }

    // ── Shared design-space helpers ───────────────────────────────────────────

    private Hot hotAt(double mx, double my) {
        // Searched newest first, so the region drawn last, and so on top, takes the click.
        for (int i = hots.size() - 1; i >= 0; i--)
            if (hots.get(i).in(mx, my)) return hots.get(i);
        return null;
    }

    private void hot(double x, double y, double w, double h,
                     String title, String tip, Runnable a) {
        hots.add(new Hot(x, y, w, h, title, tip, a));
    }

    private void spaced(GuiGraphics g, String s, double x, double y, int color,
                        double spacing, double sc) {
        // Each character is drawn on its own, advanced by its width plus the extra spacing, inside
        // a pushed, translated and scaled pose.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) sc, (float) sc, 1);
        double cx = 0;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            // Characters with an alpha byte of 6 or less are not drawn, but the cursor still
            // advances so the layout stays put while fading.
            if ((color >>> 24) > 6)
                g.m_280056_(f_96547_, ch, (int) Math.round(cx), 0, color, false);
            cx += f_96547_.m_92895_(ch) + spacing;
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Same per-character advance as spaced(), scaled and truncated to int, and used for centring.
     */
    private int spacedW(String s, double spacing, double sc) {
        double w = 0;
        for (int i = 0; i < s.length(); i++) w += f_96547_.m_92895_(s.substring(i, i + 1)) + spacing;
        return (int) (w * sc);
    }

    private static void outline(GuiGraphics g, double x, double y, double w, double h,
                                double sk, int color) {
        // Parallelogram outline: the top edge starts sk to the right and the bottom edge ends sk
        // short, matching DefenseFx.slant's skew.
        TechniqueSigilArt.stroke(g, x + sk, y, x + w, y, 1, color);
        TechniqueSigilArt.stroke(g, x + w, y, x + w - sk, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x + w - sk, y + h, x, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x, y + h, x + sk, y, 1, color);
    }

    // ── Sections ──────────────────────────────────────────────────────────────

    private void header(GuiGraphics g, double t) {
        double in = DefenseFx.ease(t / 0.6);
        g.m_280024_(0, 0, CW, 70, 0xB0000000, 0x00000000);
        spaced(g, "ABILITY WHEEL", 118, 14, DefenseFx.alpha(0xFFF1F5FA, in), 3.0, 2.0);
        spaced(g, "WHEEL EDITOR   /   " + page().name().toUpperCase(Locale.ROOT)
                + "   " + (currentPage + 1) + " OF " + WheelConfig.getPageCount(),
                120, 36, DefenseFx.alpha(ACCENT, in), 2.0, 1.0);
        DefenseFx.beginGlow(g);
        // The highlight crosses the 680-unit rule once every 1/0.3 ≈ 3.3s, with a 40-unit bright
        // head.
        double sweep = (t * 0.3) % 1.0;
        DefenseFx.line(20, 52, 20 + 680 * in, 52, 1, DefenseFx.alpha(ACCENT, 0.4));
        DefenseFx.line(20 + 680 * sweep - 40, 52, 20 + 680 * sweep, 52, 2,
                DefenseFx.alpha(0xFFFFFFFF, 0.45));
        DefenseFx.endGlow();
    }

    // Vertical page rail. Page numbers sit on rotating binding rings, so
    // switching reads as turning a dial rather than clicking a tab.
    private void pages(GuiGraphics g, double mx, double my, double t) {
        int np = WheelConfig.getPageCount();
        // Up to 7 rings, in a window kept near the current page. With 10 pages and page 8 current,
        // first = max(0, min(5, 3)) = 3, showing pages 4–10; with page 1 current, min(−2, 3)
        // clamps to 0.
        int shown = Math.min(np, 7);
        int first = Math.max(0, Math.min(currentPage - 3, np - shown));

        spaced(g, "PAGES", 26, 74, 0xFF8FA6BC, 2.0, 1.0);

        for (int k = 0; k < shown; k++) {
            int i = first + k;
            double cx = 44;
            double cy = 104 + k * 36;
            boolean cur = i == currentPage;
            boolean hov = Math.hypot(mx - cx, my - cy) < 15;

            DefenseFx.beginGlow(g);
            for (int ring = 0; ring < 2; ring++) {
                double r = 13 - ring * 4;
                // The outer ring turns one way and the inner ring the other, four times faster on
                // the current page.
                double sp = (ring == 0 ? 1 : -1) * t * (cur ? 0.8 : 0.2);
                for (int q = 0; q < 6; q++) {
                    DefenseFx.arc(cx, cy, r - 0.8, r + 0.8,
                            sp + q * Math.PI / 3, sp + q * Math.PI / 3 + 0.8,
                            DefenseFx.alpha(cur ? ACCENT : 0xFF4A5A70, cur ? 0.9 : hov ? 0.8 : 0.5),
                            DefenseFx.alpha(cur ? ACCENT : 0xFF4A5A70, 0.2));
                }
            }
            if (cur)
                DefenseFx.dot(cx, cy, 20, DefenseFx.alpha(ACCENT, 0.25 + 0.1 * Math.sin(t * 3)));
            DefenseFx.endGlow();
            g.m_280137_(f_96547_, String.valueOf(i + 1),
                    (int) cx, (int) cy - 4, cur ? 0xFFFFFFFF : 0xFF9DB0C4);

            // Copied into an effectively final local so each lambda keeps its own page index.
            int to = i;
            hot(cx - 15, cy - 15, 30, 30, WheelConfig.getPage(i).name(),
                    "Open this page of the wheel. Scroll the wheel in combat to turn pages.",
                    () -> shiftPage(to));
        }

        // New page — same rail, same language.
        double ay = 104 + shown * 36;
        // The add button sits one step below the last shown ring, so it moves as the window grows
        // up to 7.
        boolean hov = Math.hypot(mx - 44, my - ay) < 13;
        DefenseFx.beginGlow(g);
        for (int q = 0; q < 12; q += 2)
            DefenseFx.arc(44, ay, 10, 11, q * Math.PI / 6 + t * 0.3, (q + 1) * Math.PI / 6 + t * 0.3,
                    DefenseFx.alpha(ACCENT, hov ? 0.9 : 0.45), DefenseFx.alpha(ACCENT, 0.2));
        DefenseFx.endGlow();
        g.m_280137_(f_96547_, "+", 44, (int) ay - 4, hov ? 0xFFFFFFFF : ACCENT);
        hot(31, ay - 13, 26, 26, "Add Page", "Add a new page to the wheel.", () -> {
            // The new page is assumed to be appended last, so the view jumps to the final index.
            WheelConfig.addPage();
            shiftPage(WheelConfig.getPageCount() - 1);
        });
    }

    // Slice-count dial. Four options in a row beside a label.
    private void dials(GuiGraphics g, double mx, double my, double t) {
        int n = WheelConfig.getSliceCount();

        spaced(g, "SLICES", 126, 66, 0xFF8FA6BC, 2.0, 1.0);
        for (int k = 0; k < 4; k++) {
            double x = 182 + k * 44, y = 60;
            // If the slice count is not one of COUNTS, no option lights up.
            boolean on = COUNTS[k] == n;
            boolean hov = mx >= x && mx < x + 38 && my >= y && my < y + 18;

            DefenseFx.slant(g, x, y, 38, 18, 5,
                    on ? DefenseFx.alpha(ACCENT, 0.35) : hov ? 0xE0203044 : 0xC80A111C);
            outline(g, x, y, 38, 18, 5, on || hov ? ACCENT : 0xFF35495D);

            // Tiny wheel glyph — a ring whose segment count is the value.
            DefenseFx.beginGlow(g);
            int pts = COUNTS[k];
            for (int q = 0; q < pts; q++) {
                // The glyph has as many spokes as the option's value and turns only while that
                // option is active.
                double a = q * Math.PI * 2 / pts + (on ? t * 0.6 : 0);
                DefenseFx.line(x + 10, y + 9, x + 10 + Math.cos(a) * 5, y + 9 + Math.sin(a) * 5,
                        0.8, DefenseFx.alpha(on ? 0xFFFFFFFF : ACCENT, on ? 0.9 : 0.5));
            }
            DefenseFx.endGlow();
            g.m_280056_(f_96547_, String.valueOf(pts),
                    (int) x + 19, (int) y + 5, on ? 0xFFFFFFFF : 0xFFB6CAD9, false);

            int cnt = pts;
            hot(x, y, 38, 18, cnt + " Slices",
                    "Divide the wheel into " + cnt + " slices. Fewer slices are easier to hit in combat.",
                    () -> {
                        // The selection is dropped because its index may no longer exist at the
                        // new count.
                        WheelConfig.setSliceCount(cnt);
                        selectedSlot = -1;
                        pulseAt = System.nanoTime();
                    });
        }
    }

    // Colour tray for the selected slice, or a prompt if none is selected.
    private void colours(GuiGraphics g, double mx, double my, double t) {
        // Tidy, not destructive — colour only. The techniques keep their slices.
        double nx = 364, ny = 60;
        boolean hn = mx >= nx && mx < nx + 76 && my >= ny && my < ny + 18;
        DefenseFx.slant(g, nx, ny, 76, 18, 5, hn ? 0xE0203044 : 0xC80A111C);
        outline(g, nx, ny, 76, 18, 5, hn ? ACCENT : 0xFF35495D);
        g.m_280056_(f_96547_, "NO COLOURS", (int) nx + 38 - f_96547_.m_92895_("NO COLOURS") / 2,
                (int) ny + 5, hn ? 0xFFFFFFFF : 0xFFB6CAD9, false);
        hot(nx, ny, 76, 18, "No Colours",
                "Remove the colour from every slice on this page. Techniques stay where they are.", () -> {
                    for (int i = 0; i < WheelConfig.getSliceCount(); i++) {
                        var s1 = page().getSlot(i);
                        // Empty slots with no colour are left alone; every other slot keeps its
                        // ability and gets colour index 0.
                        if (!s1.isEmpty() || s1.colorIndex() != 0)
                            page().setSlot(i, new WheelConfig.Slot(s1.ability(), 0));
                    }
                    pulseAt = System.nanoTime();
                });

        double y = 404;
        // With no selection, a pulsing prompt replaces both the colour tray and the Clear button.
        if (selectedSlot < 0) {
            String s = "SELECT A SLICE ON THE WHEEL";
            g.m_280056_(f_96547_, s, (int) (WX - f_96547_.m_92895_(s) / 2.0), (int) y - 4,
                    DefenseFx.alpha(0xFF8FA6BC, 0.6 + 0.3 * Math.sin(t * 2)), false);
            return;
        }
        WheelConfig.Slot sel = page().getSlot(selectedSlot);
        spaced(g, "SLICE " + (selectedSlot + 1), 100, y - 4, 0xFFE2F1F8, 2.0, 1.0);

        // Swatches are 20 units apart from x=176; index 0 is the "none" choice, drawn as a slashed
        // ring.
        for (int c = 0; c < WheelConfig.SLICE_COLORS.length; c++) {
            double x = 176 + c * 20;
            int col = c == 0 ? 0xFF7FA8D8 : WheelConfig.SLICE_COLORS[c];
            boolean on = sel.colorIndex() == c;
            boolean hov = Math.hypot(mx - x, my - y) < 8;

            // 'None' is drawn as a ring with a slash.
            if (c == 0) {
                DefenseFx.beginGlow(g);
                DefenseFx.arc(x, y, on ? 6 : 4.8, on ? 7 : 5.8, 0, Math.PI * 2,
                        DefenseFx.alpha(0xFFB6CAD9, 0.9), DefenseFx.alpha(0xFFB6CAD9, 0.9));
                DefenseFx.line(x - 4.5, y + 4.5, x + 4.5, y - 4.5, 1.2, DefenseFx.alpha(0xFFB6CAD9, 0.9));
                DefenseFx.endGlow();
            } else {
                DefenseFx.solidArc(g, x, y, 0, on ? 7 : 5.5, 0, Math.PI * 2, col);
            }
            DefenseFx.beginGlow(g);
            DefenseFx.dot(x, y, on ? 16 : hov ? 12 : 8, DefenseFx.alpha(col, on ? 0.55 : 0.30));
            if (on) DefenseFx.arc(x, y, 9, 10, t * 2, t * 2 + Math.PI * 1.5,
                    DefenseFx.alpha(0xFFFFFFFF, 0.9), DefenseFx.alpha(0xFFFFFFFF, 0.2));
            DefenseFx.endGlow();

            int ci = c;
            // The action reads selectedSlot at click time; the region exists only while a
            // selection does, because of the early return above.
            hot(x - 8, y - 8, 16, 16, WheelConfig.SLICE_COLOR_NAMES[c],
                    c == 0 ? "Remove this slice's colour." : "Colour this slice.", () -> {
                        WheelConfig.Slot s1 = page().getSlot(selectedSlot);
                        page().setSlot(selectedSlot, new WheelConfig.Slot(s1.ability(), ci));
                        pulseAt = System.nanoTime();
                    });
        }

        // Clear the slice's technique outright.
        double cx = 176 + WheelConfig.SLICE_COLORS.length * 20 + 6;
        // Clear sits 6 units after the last swatch, so its position follows the length of
        // SLICE_COLORS.
        boolean hov = mx >= cx && mx < cx + 50 && my >= y - 9 && my < y + 9;
        DefenseFx.slant(g, cx, y - 9, 50, 18, 5, hov ? 0xE03A1622 : 0xC8140C12);
        outline(g, cx, y - 9, 50, 18, 5, DefenseFx.alpha(0xFFD86A7C, hov ? 1.0 : 0.6));
        g.m_280056_(f_96547_, "CLEAR", (int) cx + 12, (int) y - 4,
                hov ? 0xFFFFE0E6 : 0xFFE7A0AC, false);
        hot(cx, y - 9, 50, 18, "Clear Slice",
                "Remove the technique from this slice.",
                () -> page().setSlot(selectedSlot, WheelConfig.Slot.EMPTY));
    }

    // ── The grimoire ──────────────────────────────────────────────────────────

    private void grimoire(GuiGraphics g, double mx, double my, double t) {
        // Closes 30% of the gap each frame, so the speed depends on frame rate. From 0 toward 100:
        // 30, 51, 65.7 and so on.
        scroll += (scrollTarget - scroll) * 0.3;
        // The panel starts fading in 0.15s after opening and is fully in 0.5s later.
        double in = DefenseFx.ease((t - 0.15) / 0.5);

        // The panel's title sits above the scrolling list.
        int x = GX, top = 78;

        // Panel — the same slanted vocabulary as the wheel.
        g.m_280024_(x - 8, top - 6, x + GW + 8, GY1 + 8,
                DefenseFx.alpha(0xFF070B14, 0.86 * in), DefenseFx.alpha(0xFF04060C, 0.92 * in));
        DefenseFx.beginGlow(g);
        DefenseFx.line(x - 8, top - 6, x + GW + 8, top - 6, 1.4, DefenseFx.alpha(ACCENT, 0.7 * in));
        DefenseFx.line(x - 8, GY1 + 8, x + GW + 8, GY1 + 8, 1, DefenseFx.alpha(ACCENT, 0.3 * in));
        DefenseFx.endGlow();

        int count = 0;
        // Only ability rows are counted; headers are not techniques.
        for (Row r : rows) if (r.ability != null) count++;
        spaced(g, "GRIMOIRE", x, top + 2, DefenseFx.alpha(0xFFE2F1F8, in), 3.0, 1.3);
        g.m_280056_(f_96547_, count + " TECHNIQUES",
                x + GW - f_96547_.m_92895_(count + " TECHNIQUES"), top + 4,
                DefenseFx.alpha(0xFF8FA6BC, in), false);

        WheelConfig.Slot sel = selectedSlot >= 0 ? page().getSlot(selectedSlot) : null;

        // Shown until the first scan arrives; the return comes before the clip region is set.
        if (rows.isEmpty()) {
            g.m_280137_(f_96547_, "Reading your techniques...", x + GW / 2, 243, 0xFF8FA6BC);
            return;
        }

        // The clip region is given in raw screen pixels, so the design-space panel edges are
        // converted back through viewportX/viewportY.
        g.m_280588_((int) viewportX(x - 8), (int) viewportY(GY0),
                (int) viewportX(x + GW + 8), (int) viewportY(GY1));

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            double y = GY0 + r.y - scroll;
            // Rows wholly above or below the visible band are skipped.
            if (y + r.h < GY0 || y > GY1) continue;

            if (r.ability == null) {
                // Category divider.
                g.m_280509_(x, (int) y + 7, x + GW, (int) y + 8,
                        DefenseFx.alpha(ACCENT, 0.3));
                int lw = f_96547_.m_92895_(r.header.toUpperCase(Locale.ROOT)) + 10;
                g.m_280509_(x, (int) y + 2, x + lw, (int) y + 13, 0xF0070B14);
                g.m_280056_(f_96547_, r.header.toUpperCase(Locale.ROOT),
                        x + 2, (int) y + 3, ACCENT, false);
                continue;
            }

            ScannedAbility ab = r.ability;
            // The row's extent is clipped to the visible band, so a half-scrolled row cannot hover
            // from outside the panel.
            boolean hov = !dragging && mx >= x && mx < x + GW
                    && my >= Math.max(y, GY0) && my < Math.min(y + r.h, GY1);
            // A row counts as selected when the chosen slice holds an ability with the same CT and
            // select value.
            boolean onSel = sel != null && !sel.isEmpty()
                    && sel.ability().ct() == ab.ct()
                    && sel.ability().selectValue() == ab.select();
            boolean held = dragging && i == pressRow;

            double push = hov ? 5 : onSel ? 3 : 0;
            int fill = onSel ? DefenseFx.alpha(ACCENT, 0.30)
                    : hov ? 0xE01A2638 : 0xC80B121E;
            DefenseFx.slant(g, x + push, y, GW - push, r.h, 6,
                    held ? DefenseFx.alpha(fill, 0.35) : fill);
            outline(g, x + push, y, GW - push, r.h, 6,
                    onSel ? ACCENT : hov ? 0xFF6A8CB0 : 0xFF2A3A4E);

            // Name, clipped so long technique names can't run under the cost tag.
            String name = f_96547_.m_92834_(ab.name(), GW - 60);
            g.m_280056_(f_96547_, name, (int) (x + push + 10), (int) y + 6,
                    held ? 0x80E0EAF4 : 0xFFE0EAF4, false);

            // Right-hand tag: passive, physical, or cost
            String tag = ab.passive() ? "PASSIVE"
                    : ab.physical() ? "PHYSICAL"
                    : ab.cost() > 0 ? String.format(Locale.ROOT, "%.0f CE", ab.cost()) : "";
            if (!tag.isEmpty())
                g.m_280056_(f_96547_, tag, x + GW - 8 - f_96547_.m_92895_(tag), (int) y + 6,
                        0xFF6F849A, false);

            if (onSel) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(x + push + 4, y + r.h / 2.0, 6, DefenseFx.alpha(ACCENT, 0.8));
                DefenseFx.endGlow();
            }
        }
        g.m_280618_();

        // Scroll gauge.
        if (contentH > GY1 - GY0) {
            // Thumb size is proportional and at least 16 units. With contentH 556, frac is 0.5 and
            // the thumb is 139; at full scroll (278) pos is 1 and ty = 104 + 139 = 243.
            double frac = (GY1 - GY0) / (double) contentH;
            double pos = scroll / Math.max(1, contentH - (GY1 - GY0));
            double th = Math.max(16, (GY1 - GY0) * frac);
            double ty = GY0 + ((GY1 - GY0) - th) * pos;
            g.m_280509_(x + GW + 4, GY0, x + GW + 5, GY1, 0x30FFFFFF);
            DefenseFx.beginGlow(g);
            DefenseFx.line(x + GW + 4.5, ty, x + GW + 4.5, ty + th, 2, DefenseFx.alpha(ACCENT, 0.8));
            DefenseFx.endGlow();
        }
    }

    /**
     * Inverse of viewport.x: design coordinate to raw pixel, assuming the viewport scales evenly
     * on both axes.
     */
    private double viewportX(double cx) {
        return (cx - viewport.x(0)) / viewport.delta(1.0);
    }

    private double viewportY(double cy) {
        return (cy - viewport.y(0)) / viewport.delta(1.0);
    }

    // A thread of light from the selected slice to its technique in the
    // grimoire — so it is always obvious what you are assigning where.
    private void tether(GuiGraphics g, double t) {
        // Hidden during a drag, since the ghost draws its own beam.
        if (selectedSlot < 0 || dragging) return;
        WheelConfig.Slot sel = page().getSlot(selectedSlot);
        if (sel.isEmpty()) return;

        // Find that technique's row.
        for (Row r : rows) {
            if (r.ability == null) continue;
            if (r.ability.ct() != sel.ability().ct()
                    || r.ability.select() != sel.ability().selectValue()) continue;
            double y = GY0 + r.y - scroll + r.h / 2.0;
            // Only the first matching row is considered; if its centre has scrolled out of the
            // band, no thread is drawn.
            if (y < GY0 || y > GY1) return;

            double[] a = sliceCentre(selectedSlot);
            int col = sliceColor(selectedSlot);
            double sx = a[0], sy = a[1], ex = GX, ey = y;

            DefenseFx.beginGlow(g);
            double[] prev = null;
            // Cubic Bezier sampled at 31 points. The first control point sits level with the
            // slice, 80 right; the second sits level with the row, 60 left of the panel, so the
            // thread leaves and arrives horizontally.
            for (int k = 0; k <= 30; k++) {
                double u = k / 30.0;
                // Bezier through a soft arc.
                double c1x = sx + 80, c2x = ex - 60;
                double bx = Math.pow(1 - u, 3) * sx + 3 * Math.pow(1 - u, 2) * u * c1x
                        + 3 * (1 - u) * u * u * c2x + u * u * u * ex;
                double by = Math.pow(1 - u, 3) * sy + 3 * Math.pow(1 - u, 2) * u * sy
                        + 3 * (1 - u) * u * u * ey + u * u * u * ey;
                if (prev != null)
                    DefenseFx.line(prev[0], prev[1], bx, by, 1.3, DefenseFx.alpha(col, 0.5));
                prev = new double[]{bx, by};
            }
            // Travelling spark.
            for (int d = 0; d < 3; d++) {
                // Three sparks a third of the curve apart, each completing the path every 1/0.6 ≈
                // 1.7s.
                double u = ((t * 0.6) + d / 3.0) % 1.0;
                double c1x = sx + 80, c2x = ex - 60;
                double bx = Math.pow(1 - u, 3) * sx + 3 * Math.pow(1 - u, 2) * u * c1x
                        + 3 * (1 - u) * u * u * c2x + u * u * u * ex;
                double by = Math.pow(1 - u, 3) * sy + 3 * Math.pow(1 - u, 2) * u * sy
                        + 3 * (1 - u) * u * u * ey + u * u * u * ey;
                DefenseFx.dot(bx, by, 5, DefenseFx.alpha(col, 0.7));
                DefenseFx.dot(bx, by, 1.5, DefenseFx.alpha(0xFFFFFFFF, 0.9));
            }
            DefenseFx.endGlow();
            return;
        }
    }

    // ── Buttons ───────────────────────────────────────────────────────────────

    private void buttons(GuiGraphics g, double mx, double my, double t) {
        // Back
        boolean hb = mx >= 20 && mx < 102 && my >= 16 && my < 36;
        DefenseFx.slant(g, 20, 16, 82, 20, 6, hb ? 0xE0203044 : 0xC80B121E);
        outline(g, 20, 16, 82, 20, 6, hb ? ACCENT : 0xFF35495D);
        g.m_280056_(f_96547_, "< RETURN", 38, 22, 0xFFE0EAF4, false);
        hot(20, 16, 82, 20, "Return", "Close the wheel editor. Your wheel is saved automatically.",
                this::m_7379_);

        // Opens the HUD layout editor for the wheel's position, size and opacity.
        double lx = 570, ly = 16;
        boolean hl = mx >= lx && mx < lx + 130 && my >= ly && my < ly + 20;
        DefenseFx.slant(g, lx, ly, 130, 20, 6, hl ? 0xE0203044 : 0xC80B121E);
        outline(g, lx, ly, 130, 20, 6, hl ? ACCENT : 0xFF35495D);
        g.m_280056_(f_96547_, "WHEEL LAYOUT", (int) lx + 65 - f_96547_.m_92895_("WHEEL LAYOUT") / 2,
                (int) ly + 6, hl ? 0xFFFFFFFF : 0xFFE0EAF4, false);
        hot(lx, ly, 130, 20, "Wheel Layout",
                "Reposition, resize and fade the combat wheel, alongside your other HUD widgets. Drag it, or use the sliders.",
                () -> this.f_96541_.m_91152_(new HudLayoutScreen(this, 5)));

        // Remove page
        boolean np1 = WheelConfig.getPageCount() > 1;
        double rx = 20, ry = 398;
        boolean hr = np1 && mx >= rx && mx < rx + 60 && my >= ry && my < ry + 18;
        DefenseFx.slant(g, rx, ry, 60, 18, 5, hr ? 0xE03A1622 : 0xC8140C12);
        outline(g, rx, ry, 60, 18, 5, DefenseFx.alpha(0xFFD86A7C, np1 ? (hr ? 1.0 : 0.55) : 0.2));
        g.m_280056_(f_96547_, "REMOVE", (int) rx + 12, (int) ry + 5,
                np1 ? 0xFFE7A0AC : 0x60E7A0AC, false);
        if (np1)
            hot(rx, ry, 60, 18, "Remove Page", "Remove the current page from the wheel.", () -> {
                WheelConfig.removePage(currentPage);
                // Keeps the index valid after removal: with 3 pages, removing index 2 leaves 2
                // pages, and min(2, 1) = 1.
                shiftPage(Math.min(currentPage, WheelConfig.getPageCount() - 1));
            });

        // SEAL — saves the wheel immediately.
        double sx = 560, sy = 396;
        boolean hs = mx >= sx && mx < sx + 140 && my >= sy && my < sy + 26;
        DefenseFx.slant(g, sx, sy, 140, 26, 9, hs ? DefenseFx.mix(ACCENT, 0xFFFFFFFF, 0.25) : ACCENT);
        DefenseFx.beginGlow(g);
        // The sheen runs from 30% before the button to 30% past it, repeating every 1.6/0.7 ≈
        // 2.3s.
        double sh2 = sx + ((t * 0.7) % 1.6 - 0.3) * 140;
        DefenseFx.gquad(sh2, sy, sh2 + 20, sy, sh2 + 11, sy + 26, sh2 - 9, sy + 26,
                DefenseFx.alpha(0xFFFFFFFF, 0.35), DefenseFx.alpha(0xFFFFFFFF, 0),
                DefenseFx.alpha(0xFFFFFFFF, 0), DefenseFx.alpha(0xFFFFFFFF, 0.35));
        DefenseFx.endGlow();
        spaced(g, "SEAL", sx + 70 - spacedW("SEAL", 3.0, 1.3) / 2.0, sy + 8, 0xFF081018, 3.0, 1.3);
        hot(sx, sy, 140, 26, "Seal", "Save this wheel now. Changes also save automatically.", this::onSave);
    }

    // ── Drag + ghost ──────────────────────────────────────────────────────────

    private void ghost(GuiGraphics g, ScannedAbility ab, double mx, double my,
                       int target, double t) {
        // Takes the hovered slice's colour, or the accent when nothing is under the pointer; width
        // is the name plus 30, capped at 200.
        int col = target >= 0 ? sliceColor(target) : ACCENT;
        double w = Math.min(200, f_96547_.m_92895_(ab.name()) + 30);

        DefenseFx.slant(g, mx - w / 2, my - 10, w, 20, 6,
                DefenseFx.alpha(DefenseFx.mix(0xFF0A111C, col, 0.35), 0.92));
        DefenseFx.beginGlow(g);
        DefenseFx.line(mx - w / 2 + 6, my - 10, mx + w / 2, my - 10, 1.4, DefenseFx.alpha(col, 0.9));
        DefenseFx.dot(mx, my, 26, DefenseFx.alpha(col, 0.2));

        // Tether to the slice being hovered.
        if (target >= 0) {
            double[] c = sliceCentre(target);
            DefenseFx.beam(mx, my, c[0], c[1], 1.4, col, 0.6 + 0.3 * Math.sin(t * 12));
        }
        DefenseFx.endGlow();
        g.m_280137_(f_96547_, ab.name(), (int) mx, (int) my - 4, 0xFFFFFFFF);

        // Trailing particles.
        if (Math.random() < 0.5)
            flows.add(new double[]{
                    mx, my, mx + (Math.random() - 0.5) * 20, my + 10,
                    mx + (Math.random() - 0.5) * 30, my + 26, 0, 0.4, col
            });
    }

    private void flowsDraw(GuiGraphics g) {
        DefenseFx.beginGlow(g);
        for (int i = flows.size() - 1; i >= 0; i--) {
            double[] p = flows.get(i);
            // Time advances a fixed 1/60 per frame, not by real time; particles with negative time
            // stay hidden until it passes zero.
            p[6] += 1.0 / 60.0;
            // Removing by index while walking backwards leaves the unvisited indices unchanged.
            if (p[6] > p[7]) {
                flows.remove(i);
                continue;
            }
            if (p[6] < 0) continue;
            // Quadratic Bezier start→control→end, driven by the eased fraction of the particle's
            // life.
            double u = DefenseFx.ease(p[6] / p[7]);
            double a = 1 - u;
            double x = a * a * p[0] + 2 * a * u * p[2] + u * u * p[4];
            double y = a * a * p[1] + 2 * a * u * p[3] + u * u * p[5];
            // The colour was stored as a double in slot 8 and is cast back to the same int.
            int col = (int) (long) p[8];
            DefenseFx.dot(x, y, 4.5, DefenseFx.alpha(col, 0.5 * (1 - u * 0.5)));
            DefenseFx.dot(x, y, 1.4, DefenseFx.alpha(0xFFFFFFFF, 0.9));
        }
        DefenseFx.endGlow();
    }

    private void hintDraw(GuiGraphics g) {
        double h = since(hintAt);
        if (h > 2.0) return;
        // Full opacity until the last half second, then linear fade: at h = 1.75, a = 0.5.
        double a = Math.min(1, (2.0 - h) * 2);
        int w = f_96547_.m_92895_(hint) + 20;
        DefenseFx.slant(g, WX - w / 2.0, 418, w, 16, 5, DefenseFx.alpha(0xFF140C12, 0.9 * a));
        g.m_280137_(f_96547_, hint, (int) WX, 423, DefenseFx.alpha(0xFFE7A0AC, a));
    }

    private void sealed(GuiGraphics g) {
        double u = since(savedAt);
        if (u > 1.6) return;
        // Fades in over 0.12s, holds, then fades out between 1.2s and 1.6s, while the scale
        // settles from 1.8 to 1 in the first 0.16s.
        double a = u < 0.12 ? u / 0.12 : u > 1.2 ? (1.6 - u) / 0.4 : 1;
        double s = u < 0.16 ? 1.8 - 0.8 * DefenseFx.ease(u / 0.16) : 1;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(WX, WY, 50);
        g.m_280168_().m_85841_((float) s, (float) s, 1);
        DefenseFx.beginGlow(g);
        DefenseFx.arc(0, 0, 60, 64, 0, Math.PI * 2,
                DefenseFx.alpha(ACCENT, 0.9 * a), DefenseFx.alpha(ACCENT, 0.3 * a));
        DefenseFx.arc(0, 0, 50, 51, u * 2, u * 2 + Math.PI * 1.6,
                DefenseFx.alpha(0xFFFFFFFF, 0.7 * a), DefenseFx.alpha(0xFFFFFFFF, 0.2 * a));
        DefenseFx.dot(0, 0, 90, DefenseFx.alpha(ACCENT, 0.25 * a));
        DefenseFx.endGlow();
        spaced(g, "SEALED", -spacedW("SEALED", 3.0, 1.6) / 2.0, -6,
                DefenseFx.alpha(0xFFFFFFFF, a), 3.0, 1.6);
        g.m_280168_().m_85849_();
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    private int rowAt(double mx, double my) {
        // Points outside the panel are rejected; header rows are skipped, so a press on a header
        // starts nothing.
        if (mx < GX || mx >= GX + GW || my < GY0 || my >= GY1) return -1;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            double y = GY0 + r.y - scroll;
            if (r.ability == null || my < y || my >= y + r.h) continue;
            return i;
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double rawX, double rawY, int btn) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // Only button 0 does anything; every other button is consumed with no effect.
        if (btn != 0) return true;

        Hot h = hotAt(mx, my);
        // Hot regions are checked before the wheel and list, so buttons and swatches always win.
        if (h != null) {
            this.f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
            h.action.run();
            return true;
        }

        // A click on a wheel slice selects it for assignment.
        int slice = BindingFx.pick(mx, my, WX, WY, WS, WheelConfig.getSliceCount(), 132.0);
        // Clicking the selected slice again deselects it; slices are ignored at or to the right of
        // GX−20, next to the grimoire.
        if (slice >= 0 && mx < GX - 20) {
            selectedSlot = selectedSlot == slice ? -1 : slice;
            selectedAt = System.nanoTime();
            this.f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), 1.6f, 0.3f));
            return true;
        }

        int row = rowAt(mx, my);
        if (row >= 0) {
            // A press only records the row and position; whether it becomes a click or a drop is
            // decided on release.
            pressRow = row;
            pressX = mx;
            pressY = my;
            dragging = false;
            return true;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double rawX, double rawY, int btn, double dx, double dy) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // Moving more than 4 design units from the press point turns it into a drag, and the drag
        // stays on until release.
        if (pressRow >= 0 && !dragging && Math.hypot(mx - pressX, my - pressY) > 4)
            dragging = true;
        dragX = mx;
        dragY = my;
        return true;
    }

    @Override
    public boolean m_6348_(double rawX, double rawY, int btn) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // The range check covers rows rebuilt by a tick between press and release.
        if (pressRow >= 0 && pressRow < rows.size()) {
            ScannedAbility ab = rows.get(pressRow).ability;
            if (dragging) {
                // Resolve, then drop straight onto the target — no selection
                // step in between, just as drag-and-drop should feel.
                int target = BindingFx.pick(mx, my, WX, WY, WS, WheelConfig.getSliceCount(),
                        146.0);
                // Uses the same 146 radius as the drag hover; a drop outside the wheel changes
                // nothing.
                if (target >= 0) assign(target, ab, mx, my);
            } else if (selectedSlot >= 0) {
                // Click a row with a slice selected — assign from the row edge,
                // so the flow visibly springs from the grimoire.
                double y = GY0 + rows.get(pressRow).y - scroll + 10;
                assign(selectedSlot, ab, GX + 20, y);
            } else {
                say("Select a slice on the wheel, or drag the technique onto one.");
            }
        }
        // Press state is reset on every release, including one that started nowhere.
        pressRow = -1;
        dragging = false;
        return true;
    }

    @Override
    public boolean m_6050_(double rawX, double rawY, double delta) {
        double mx = viewport.x(rawX);
        // Over the grimoire, each notch scrolls 30 units. Anywhere else it turns pages, and a
        // positive delta goes to the previous page.
        if (mx >= GX - 10)
            scrollTarget = clamp(scrollTarget - delta * 30);
        else
            shiftPage(currentPage - (int) Math.signum(delta));   // scrolling over the wheel turns pages
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape goes through the same path as the Return button; other keys go to the superclass.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
