/*
 * Draws an animated, full-screen menu with four pages (a ring of ten seals, a storage view of item
 * stacks, a decorative garden and a summoning sequence) plus a seal inspection overlay. All
 * drawing and hit testing use a fixed 860×500 logical space: CelestialViewport converts mouse
 * coordinates into it and wraps the draw pass in begin/end, so the click handler repeats the same
 * rectangles and radii the draw methods use. Each frame smooths the cursor and storage depth
 * toward their targets, then dispatches on the inspect flag and the page. The click, scroll and
 * key handlers only change state (page, selected, inspect, targetDepth, invokeStarted) that the
 * next frame reads. Animation timing comes from nanoTime stamps: seconds since opening and seconds
 * since the last change call.
 */
package com.obsadex.jujutsuslop.gui;

import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

public final class ShadowGardenScreen extends Screen {
    /**
     * NAMES, ROMAN and DETAILS are parallel arrays indexed by seal number 0–9.
     */
    private static final String[] NAMES = {"DIVINE DOGS", "NUE", "TOAD", "GREAT SERPENT", "RABBIT ESCAPE", "MAX ELEPHANT", "ROUND DEER", "PIERCING OX", "TIGER FUNERAL", "MAHORAGA"};
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    /**
     * Indexed by a seal's state value, 0 to 3.
     */
    private static final String[] STATUS = {"UNTAMED", "TAMED", "MANIFESTED", "DESTROYED"};
    private static final String[] DETAILS = {"Two hunters. One shadow.", "Wings unfold above the garden.", "A patient shape beneath the surface.", "What was lost still leaves a trace.", "A thousand lives in a single shadow.", "The depths carry an immense weight.", "A quiet presence within the dark.", "A straight path. An unbroken charge.", "Something moves beyond the boundary.", "With this treasure..."};
    /**
     * Logical-space centres of the seals; index 9 sits at (300, 256) and the other nine surround
     * it.
     */
    private static final double[][] POS = {{300, 100}, {413, 135}, {477, 222}, {456, 322}, {362, 388}, {238, 388}, {144, 322}, {123, 222}, {187, 135}, {300, 256}};
    /**
     * Starting state per seal, each an index into STATUS.
     */
    private static final int[] INITIAL = {1, 2, 1, 3, 1, 0, 0, 0, 0, 0};
    /**
     * Cloned, so writes to states never reach the shared static array.
     */
    private final int[] states = INITIAL.clone();
    private final CelestialViewport viewport = new CelestialViewport();
    /**
     * Six stacks that storage lays out in three columns (i % 3) and two rows (i / 3).
     */
    private final ItemStack[] objects = {new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()), new ItemStack(JujutsucraftModItems.PLAYFUL_CLOUD.get()), new ItemStack(JujutsucraftModItems.SPLIT_SOUL_KATANA.get()), new ItemStack(JujutsucraftModItems.DRAGON_BONE.get()), new ItemStack(JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get()), new ItemStack(JujutsucraftModItems.SWORD_MIWA_KASUMI.get())};

    /**
     * Ordinal order matters: navigation matches ordinals 0–2 to its three labels, and the click
     * handler picks the page with Page.values()[i].
     */
    private enum Page { MANDALA, STORAGE, GARDEN, RITUAL }

    private Page page = Page.MANDALA, previous = Page.MANDALA;
    /**
     * nanoTime stamps; changed is reset by change, hoverChanged whenever the hovered seal changes.
     */
    private long opened = System.nanoTime(), changed = opened, lastFrame = opened, hoverChanged = opened;
    /**
     * -1 in hovered, actionHover and selectedObject means none; lastSpoke counts the ritual spokes
     * whose sound has already played.
     */
    private int selected = 0, hovered = -1, actionHover = -1, lastSpoke = 0, selectedObject = -1;
    /**
     * cursorX/cursorY are the smoothed cursor in logical coordinates; invokeStarted is -1 until
     * the ritual button is clicked, then holds age() at that click.
     */
    private double cursorX = 430, cursorY = 250, depth = 0, targetDepth = 0, alignment = 0, invokeStarted = -1;
    private String message = "";
    /**
     * When a seal has state 2 and its flag here is set, the status line reads PARTIALLY
     * MANIFESTED.
     */
    private final boolean[] partial = new boolean[10];
    /**
     * In age() seconds; the message shows while age() is below it.
     */
    private double messageUntil;
    private boolean totality = false, initialized = false, inspect = false;
    private final String initialView;

    /**
     * The view string picks the starting page or overlay on the first layout.
     */
    public ShadowGardenScreen(String view) { super(Component.m_237113_("Ten Shadows / Shadow Garden")); initialView = view; }

    /**
     * The viewport is re-laid out on every call, but the view setup below runs only once behind
     * initialized, so later calls keep the page and selection the user reached.
     */
    @Override protected void m_7856_() {
        viewport.layout(f_96543_, f_96544_, 860, 500);
        if (initialized) return; initialized = true;
        if (initialView.equals("shadow_seals")) inspect = true;
    if (initialView.equals("shadow_storage")) page = Page.STORAGE;
    if (initialView.equals("chimera_garden")) page = Page.GARDEN;
    // Seal 5 opens the ordinary ritual; seal 9 below is the case ritual treats as the long,
    // forbidden sequence.
    if (initialView.equals("shadow_ritual")) { page = Page.RITUAL; selected = 5; }
    if (initialView.equals("mahoraga")) { page = Page.RITUAL; selected = 9; }
    }
    public boolean isInspecting() { return inspect; }
    /**
     * Negative indices are ignored; larger ones wrap, so 12 selects seal 2.
     */
    public void previewSeal(int index) { if (index >= 0) selected = Math.floorMod(index, 10); }
    private double age() { return (System.nanoTime() - opened) / 1E9; }
    private double pageAge() { return (System.nanoTime() - changed) / 1E9; }
    /**
     * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or beyond 1 gives 1.
     */
    private static double ease(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    /**
     * Resets per-page state so a new page restarts its timers, spoke sounds, invoke overlay and
     * hover; previous feeds the sinking-glyph transition.
     */
    private void change(Page next) { previous = page; page = next; changed = System.nanoTime(); lastSpoke = 0; invokeStarted = -1; actionHover = -1; }
    @Override public boolean m_7043_() { return false; }
    private void text(GuiGraphics g, String s, int x, int y, int c) { g.m_280056_(f_96547_, s, x, y, c, false); }
    private void center(GuiGraphics g, String s, int x, int y, int c) { g.m_280137_(f_96547_, s, x, y, c); }
    /**
     * Translates first and then scales to 0.75 inside a pushed pose, so the text's top-left stays
     * at (x, y) while only its size shrinks.
     */
    private void small(GuiGraphics g, String s, double x, double y, int c) { g.m_280168_().m_85836_(); g.m_280168_().m_85837_(x, y, 0); g.m_280168_().m_85841_(.75f, .75f, 1); g.m_280056_(f_96547_, s, 0, 0, c, false); g.m_280168_().m_85849_(); }
    private void title(GuiGraphics g, String s, int x, int y, double scale, int c) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_((float) scale, (float) scale, 1); g.m_280056_(f_96547_, s, 0, 0, c, false); g.m_280168_().m_85849_(); }
    /**
     * Offsets by half the scaled width: text 60 px wide at scale 1.5 starts 45 px left of x.
     */
    private void centerTitle(GuiGraphics g, String s, int x, int y, double scale, int c) { title(g, s, (int)(x - f_96547_.m_92895_(s) * scale / 2), y, scale, c); }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // A stall counts as at most 80 ms, so the smoothing below closes at most 1 − e^(−0.72) ≈
        // 51% of the gap in one frame.
        long now = System.nanoTime(); double dt = Math.min(.08, (now - lastFrame) / 1E9); lastFrame = now;
        double x = viewport.x(mx), y = viewport.y(my), t = age();
        // Frame-rate-independent exponential smoothing: at 60 fps (dt ≈ 0.0167) each frame covers
        // 1 − e^(−0.15) ≈ 14% of the distance to the mouse.
        cursorX += (x - cursorX) * (1 - Math.exp(-dt * 9)); cursorY += (y - cursorY) * (1 - Math.exp(-dt * 9));
        depth += (targetDepth - depth) * (1 - Math.exp(-dt * 5));
        // Fills the real screen size before the viewport transform begins, so the area outside the
        // logical space is also dark.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xff020206);
        viewport.begin(g);
        ShadowGardenArt.atmosphere(g, t, cursorX, cursorY, page.ordinal());
        // The inspection overlay replaces everything else, including navigation, cursor and
        // messages, but still closes the viewport.
        if (inspect) { inspection(g, x, y, t); viewport.end(g); return; }
        if (page != Page.RITUAL) { small(g, "ZENIN / INHERITED TECHNIQUE", 36, 25, ShadowGardenArt.alpha(0xffaa91dc, .65)); title(g, "TEN SHADOWS", 36, 40, 1.5, 0xffe4dfed); small(g, "SHADOW GARDEN", 37, 61, ShadowGardenArt.alpha(0xffe4dfed, .5)); small(g, "INTERACTIVE UI STUDY / SAMPLE DATA", 618, 25, ShadowGardenArt.alpha(0xffaa91dc, .6)); }
        if (page == Page.MANDALA) mandala(g, x, y, t);
        if (page == Page.STORAGE) storage(g, x, y, t);
        if (page == Page.GARDEN) garden(g, x, y, t);
        if (page == Page.RITUAL) ritual(g, x, y, t);
        // Only when leaving the seal page for storage or the garden: for 1.4 s each seal glyph
        // slides toward x 430, drops 135 px, shrinks to 40% and fades; halfway through, its size
        // is 18 × 0.7 = 12.6.
        if (page != Page.MANDALA && page != Page.RITUAL && previous == Page.MANDALA && pageAge() < 1.4) {
            double sink = ease(pageAge() / 1.4);
            for (int i = 0; i < 10; i++) ShadowGardenArt.glyph(g, i, POS[i][0] + (430 - POS[i][0]) * sink, POS[i][1] + sink * 135, 18 * (1 - sink * .6), ShadowGardenArt.alpha(0xffaa91dc, (1 - sink) * .35), t);
        }
        if (page != Page.RITUAL) {
            navigation(g, x, y);
            // The intro overlay runs only during the first 3.2 s of a screen opened with the
            // ten_shadows view.
            if (t < 3.2 && initialView.equals("ten_shadows")) opening(g, t);
        }
        // Goes from 1 to 0 during the first half second after each page change.
        double transition = 1 - ease(pageAge() / .5);
        if (transition > 0 && page != Page.RITUAL) for (int i = 0; i < 8; i++) ArchiveVisuals.ring(g, 430, 480, 80 + i * 55, 25 + i * 22, 0, Math.PI * 2, ShadowGardenArt.alpha(0xffaa91dc, transition * .12));
        // The custom cursor is drawn only while the mouse maps inside the logical area.
        if (x >= 0 && x <= 860 && y >= 0 && y <= 500) cursor(g, x, y, t);
        // The alpha is min(1, remaining × 2), so the message fades out over its last half second.
        if (t < messageUntil) center(g, message, 430, 444, ShadowGardenArt.alpha(0xffe4dfed, Math.min(1, (messageUntil - t) * 2)));
        viewport.end(g);
    }

    /**
     * Drawn at z 200 over the page. The black cover lifts between 0.7 s and 2.6 s, and the gate,
     * pool and lines fade out between 1.9 s and 3.0 s.
     */
    private void opening(GuiGraphics g, double t) {
        double reveal = ease((t - .7) / 1.9), fade = 1 - ease((t - 1.9) / 1.1);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(0, 0, 860, 500, ShadowGardenArt.alpha(0xff020206, 1 - reveal));
        ShadowGardenArt.pool(g, 305, 370, 320 * ease(t / 1.2), 70 * ease(t / 1.2), t * 2, fade);
        ShadowGardenArt.shadowGate(g, 305, 250, t, fade);
        double split = ease((t - .5) / 1.3); ShadowGardenArt.line(g, 305 - split * 180, 265, 305 + split * 180, 265, ShadowGardenArt.alpha(0xffe4dfed, fade * .65));
        // 24 ticks placed by a golden-angle step (about 2.4 rad) and squashed vertically to 0.55,
        // spreading outward as split grows.
        for (int i = 0; i < 24; i++) { double a = i * 2.39996, r = 20 + split * (35 + i * 5); ShadowGardenArt.line(g, 305 + Math.cos(a) * r, 265 + Math.sin(a) * r * .55, 305 + Math.cos(a) * (r + 4), 265 + Math.sin(a) * (r + 4) * .55, ShadowGardenArt.alpha(0xffaa91dc, fade * .5)); }
        g.m_280168_().m_85849_();
    }

    /**
     * Returns the first seal in index order whose circle contains the point (radius 40 for the
     * centre seal, 36 for the rest), or -1; the cursor also calls it with a point projected ahead
     * of the mouse.
     */
    private int hitSeal(double x, double y) {
        for (int i = 0; i < 10; i++) if (Math.hypot(x - POS[i][0], y - POS[i][1]) < (i == 9 ? 40 : 36)) return i;
        return -1;
    }

    private void mandala(GuiGraphics g, double x, double y, double t) {
        // hoverChanged restarts only when the hovered seal changes, so the focus glow below ramps
        // up over 0.3 s for each new seal.
        int hit = hitSeal(x, y); if (hit != hovered) { hovered = hit; hoverChanged = System.nanoTime(); }
        // Hovering alone selects a seal, and any change of selection closes the totality panel.
        if (hit >= 0 && hit != selected) { selected = hit; totality = false; }
        // awaken delays the ring's fade-in to match the intro only for the ten_shadows view; other
        // views show it fully at once.
        double awaken = initialView.equals("ten_shadows") ? ease((t - .65) / 1.5) : 1, focus = ease((System.nanoTime() - hoverChanged) / 3E8);
        ShadowGardenArt.arc(g, 300, 249, 166, -t * .015, Math.PI * 1.83, ShadowGardenArt.alpha(0xffaa91dc, .17 * awaken));
        ShadowGardenArt.arc(g, 300, 249, 177, t * .008, Math.PI * 1.6, ShadowGardenArt.alpha(0xffaa91dc, .12 * awaken));
        // 60 ticks at 6° steps; every fifth is 6 px long and brighter, the rest 2 px.
        for (int i = 0; i < 60; i++) { double a = i * Math.PI / 30, r = 185; ShadowGardenArt.line(g, 300 + Math.cos(a) * r, 249 + Math.sin(a) * r, 300 + Math.cos(a) * (r + (i % 5 == 0 ? 6 : 2)), 249 + Math.sin(a) * (r + (i % 5 == 0 ? 6 : 2)), ShadowGardenArt.alpha(0xffaa91dc, (i % 5 == 0 ? .4 : .16) * awaken)); }
        inheritance(g, t, totality ? .95 : .32);
        for (int i = 0; i < 10; i++) {
            // Only the selected seal glows, from 0.65 rising to 1 as focus completes.
            double xx = POS[i][0], yy = POS[i][1]; ShadowGardenArt.seal(g, i, xx, yy, states[i], t, selected == i ? .65 + focus * .35 : 0);
            small(g, ROMAN[i], xx - 3, yy - 43, ShadowGardenArt.alpha(0xffaa91dc, .65)); center(g, NAMES[i], (int) xx, (int) yy + 40, ShadowGardenArt.alpha(0xffe4dfed, selected == i ? .95 : .43));
        }
        information(g, x, y, t);
    }

    /**
     * Draws the link from seal 3 to seal 0 as 44 segments bowed left by up to 32 px at the
     * midpoint (sin(f·π)); raising the sine to the 8th power leaves narrow bright bands that move
     * along the curve over time.
     */
    private void inheritance(GuiGraphics g, double t, double opacity) {
        double x1 = POS[3][0], y1 = POS[3][1], x2 = POS[0][0], y2 = POS[0][1];
        for (int i = 0; i < 44; i++) {
            double f = i / 44.0, n = (i + 1) / 44.0;
            double px = x1 + (x2 - x1) * f - Math.sin(f * Math.PI) * 32, py = y1 + (y2 - y1) * f;
            double nx = x1 + (x2 - x1) * n - Math.sin(n * Math.PI) * 32, ny = y1 + (y2 - y1) * n;
            double pulse = Math.pow(.5 + .5 * Math.sin(f * 16 - t * 2.5), 8);
            ShadowGardenArt.line(g, px, py, nx, ny, ShadowGardenArt.alpha(0xffaa91dc, opacity * (.15 + pulse * .85)));
        }
    }

    private void information(GuiGraphics g, double x, double y, double t) {
        // State 3 uses the alternate title colour.
        int c = states[selected] == 3 ? 0xffd4a3bb : 0xffe4dfed;
        small(g, "SHIKIGAMI / " + ROMAN[selected], 565, 105, ShadowGardenArt.alpha(0xffaa91dc, .7));
        title(g, NAMES[selected], 565, 123, 1.12, c); ShadowGardenArt.line(g, 565, 145, 816, 145, ShadowGardenArt.alpha(0xffaa91dc, .28));
        text(g, states[selected] == 2 && partial[selected] ? "PARTIALLY MANIFESTED" : STATUS[states[selected]], 565, 157, states[selected] == 0 ? 0xff635d77 : 0xffaa91dc);
        // The last two arguments are the smoothed cursor's offset from the creature, scaled down,
        // to tilt it toward the mouse.
        ShadowGardenArt.beast(g, selected, 704, 231, t, 1, states[selected], (cursorX - 704) / 130, (cursorY - 231) / 100);
        center(g, DETAILS[selected], 690, 299, ShadowGardenArt.alpha(0xffe4dfed, .57));
        // This rectangle (635–775 × 170–320) is the same one the click handler tests to open
        // inspection.
        center(g, "INSPECT SEAL", 704, 311, ShadowGardenArt.alpha(0xffaa91dc, x >= 635 && x <= 775 && y >= 170 && y <= 320 ? .95 : .45));
        if (totality) {
            text(g, "TOTALITY RECORD", 565, 330, 0xffaa91dc); text(g, "GREAT SERPENT  >  DIVINE DOGS", 565, 350, 0xffe4dfed); small(g, "Illustrative inheritance link", 565, 367, 0xff635d77); action(g, "RETURN TO SEAL", 0, 565, 399, x, y, t);
        } else {
            small(g, "MANIFESTATION", 565, 325, 0xff635d77);
            // The number of lit cells is 2 + selected % 6: seal 7 lights 3 of the 10.
            for (int i = 0; i < 10; i++) g.m_280509_(670 + i * 13, 324, 678 + i * 13, 329, ShadowGardenArt.alpha(0xffaa91dc, i < 2 + selected % 6 ? .8 : .13));
            String[] actions = actions();
            // Cleared before the rows draw, so it holds only the row hovered in this frame.
            actionHover = -1;
            for (int i = 0; i < actions.length; i++) action(g, actions[i], i, 565, 346 + i * 25, x, y, t);
        }
    }

    /**
     * The two arrows sit at x 195 and 665 (430 ∓ 235), the points the click handler tests with a
     * 50 px half-width; clicks below y 450 close the overlay.
     */
    private void inspection(GuiGraphics g, double x, double y, double t) {
        g.m_280509_(0, 0, 860, 500, 0xb8030309); small(g, "TEN SHADOWS / SEAL STUDY", 36, 28, ShadowGardenArt.alpha(0xffaa91dc, .7)); small(g, "UI ONLY / SAMPLE STATE", 698, 28, 0xff635d77);
        centerTitle(g, NAMES[selected], 430, 53, 1.5, 0xffe4dfed); center(g, ROMAN[selected] + " / " + STATUS[states[selected]], 430, 78, 0xffaa91dc);
        ShadowSealAnatomy.frame(g, selected, 430, 247, 125, 0xffe4dfed, t, 1);
        ShadowSealAnatomy.draw(g, selected, 430, 247, 108, 0xffe4dfed, t, states[selected] == 3, (cursorX - 430) / 240, (cursorY - 247) / 200);
        ShadowGardenArt.pool(g, 430, 393, 164, 18, t, .65); center(g, DETAILS[selected], 430, 425, ShadowGardenArt.alpha(0xffe4dfed, .7));
        for (int side : new int[]{-1, 1}) { int xx = 430 + side * 235; boolean over = Math.abs(x - xx) < 50 && Math.abs(y - 247) < 55; ShadowGardenArt.arc(g, xx, 247, 20, t * .08, Math.PI * 1.5, ShadowGardenArt.alpha(0xffaa91dc, over ? .8 : .3)); ShadowGardenArt.line(g, xx - side * 4, 238, xx + side * 4, 247, ShadowGardenArt.alpha(0xffe4dfed, over ? 1 : .55)); ShadowGardenArt.line(g, xx + side * 4, 247, xx - side * 4, 256, ShadowGardenArt.alpha(0xffe4dfed, over ? 1 : .55)); }
        center(g, "RETURN TO GARDEN", 430, 466, ShadowGardenArt.alpha(0xffe4dfed, y > 450 ? .95 : .55)); small(g, "LEFT / RIGHT / SEALS", 36, 480, 0xff635d77); small(g, "ESC / RETURN", 743, 480, 0xff635d77);
    }

    /**
     * Builds a new array each call; the click handler uses its length to bound row indices.
     */
    private String[] actions() { return new String[]{"Button Placeholder A", "Button Placeholder B", "Button Placeholder C"}; }
    private void action(GuiGraphics g, String label, int id, int ax, int ay, double x, double y, double t) {
        // The hover area reaches x 820 regardless of label width and spans from 5 px above to 16
        // px below the row's y.
        boolean over = x >= ax - 8 && x <= 820 && y >= ay - 5 && y <= ay + 16; if (over) actionHover = id;
        int c = over ? 0xffe4dfed : ShadowGardenArt.alpha(0xffaa91dc, .7);
        ShadowGardenArt.arc(g, ax + 7, ay + 4, 6, t * (over ? .6 : .1), Math.PI * (over ? 1.8 : 1.1), c);
        ShadowGardenArt.line(g, ax + 22, ay + 15, ax + 22 + (over ? Math.min(220, f_96547_.m_92895_(label)) : 40), ay + 15, ShadowGardenArt.alpha(0xffaa91dc, over ? .7 : .18));
        text(g, label, ax + 23, ay, c);
        // Moves alignment 12% per frame toward id × 0.7, so the marker arc on the selected seal
        // swings to a different angle for each hovered row.
        if (over) { alignment += (id * .7 - alignment) * .12; ShadowGardenArt.arc(g, POS[selected][0], POS[selected][1], 40, alignment + t * .1, Math.PI * .4, ShadowGardenArt.alpha(0xffe4dfed, .8)); }
    }

    /**
     * Label x positions are 240, 395 and 550; the hover span xx−12 … xx+120 equals the 228 + i·155
     * … 360 + i·155 range the click handler uses.
     */
    private void navigation(GuiGraphics g, double x, double y) {
        ShadowGardenArt.line(g, 35, 466, 825, 466, ShadowGardenArt.alpha(0xffaa91dc, .15)); String[] labels = {"SEALS", "SHADOW STORAGE", "GARDEN"};
        for (int i = 0; i < 3; i++) {
            int xx = 240 + i * 155; boolean on = page.ordinal() == i, over = x >= xx - 12 && x <= xx + 120 && y >= 469;
            text(g, labels[i], xx, 478, on ? 0xffe4dfed : ShadowGardenArt.alpha(0xffaa91dc, over ? .9 : .5));
            if (on) ShadowGardenArt.line(g, xx, 469, xx + 28, 469, 0xffaa91dc);
        }
        small(g, "ESC / BACK    1 / 2 / 3", 36, 480, 0xff635d77); small(g, "UI ONLY / NO GAMEPLAY", 707, 480, 0xff635d77);
    }

    private void storage(GuiGraphics g, double x, double y, double t) {
        small(g, "SCROLL TO DESCEND / SELECT AN OBJECT", 323, 117, ShadowGardenArt.alpha(0xffaa91dc, .6));
        // Nine rings with phases spread over [0, 1), shifted by depth × 0.05 and wrapped, so
        // scrolling pushes them outward; each fades as it grows.
        for (int k = 0; k < 9; k++) { double d = (k / 9.0 + depth * .05) % 1; ArchiveVisuals.ring(g, 430, 250, 60 + d * 335, 12 + d * 130, t * .025, Math.PI * 2, ShadowGardenArt.alpha(0xffaa91dc, .18 * (1 - d))); }
        for (int i = 0; i < objects.length; i++) {
            // Columns start at 230, 425 and 620, rows at 196 and 326, each bobbing slightly; each
            // unit of depth lifts them 16 px. The click handler repeats this formula with age(),
            // which equals t here.
            double xx = 230 + i % 3 * 195 + Math.sin(t * .25 + i) * 13, yy = 196 + i / 3 * 130 - depth * 16 + Math.sin(t * .6 + i) * 8;
            // Objects drifting outside y 135–395 are neither drawn nor clickable.
            if (yy < 135 || yy > 395) continue;
            boolean over = Math.hypot(x - xx, y - yy) < 40;
            ShadowGardenArt.pool(g, xx, yy + 20, 48, 10, t + i, over ? 1 : .45);
            // Items are scaled 2×, so the −16 offset centres the 32 px result on (xx, yy).
            g.m_280168_().m_85836_(); g.m_280168_().m_85837_(xx - 16, yy - 16, 0); g.m_280168_().m_85841_(2, 2, 1); g.m_280480_(objects[i], 0, 0); g.m_280168_().m_85849_();
            // A second copy squashed to 0.65 height below the item, then covered at z 200 by the
            // translucent dark box drawn next.
            g.m_280168_().m_85836_(); g.m_280168_().m_85837_(xx - 16, yy + 25, 0); g.m_280168_().m_85841_(2, .65f, 1); g.m_280480_(objects[i], 0, 0); g.m_280168_().m_85849_();
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 200); g.m_280509_((int) xx - 19, (int) yy + 24, (int) xx + 20, (int) yy + 39, 0xd0070610); g.m_280168_().m_85849_();
            if (over || selectedObject == i) { center(g, objects[i].m_41786_().getString(), (int) xx, (int) yy + 38, 0xffe4dfed); ShadowGardenArt.arc(g, xx, yy, 32, -t * .15, 4.6, ShadowGardenArt.alpha(0xffaa91dc, .6)); }
        }
        // The weight text and the 31-of-50 lit bar are fixed values.
        text(g, "143.8 kg", 685, 420, 0xffe4dfed); for (int i = 0; i < 50; i++) g.m_280509_(224 + i * 8, 421, 229 + i * 8, 424, ShadowGardenArt.alpha(0xffaa91dc, i < 31 ? .65 : .13));
        small(g, "ILLUSTRATIVE CONTENTS", 80, 437, 0xff635d77); small(g, String.format(Locale.ROOT, "DEPTH / %.1f", depth), 686, 437, 0xff635d77);
    }

    private void garden(GuiGraphics g, double x, double y, double t) {
        // The garden fades in over its first 1.8 s.
        double born = ease(pageAge() / 1.8); gardenGeometry(g, t, born);
        for (int i = 0; i < 26; i++) {
            // 26 glyphs placed by golden-angle steps on seven radii (95 to 293), stretched into an
            // ellipse and turning slowly.
            double a = i * 2.39996 + t * .018, rad = 95 + (i % 7) * 33;
            double xx = 430 + Math.cos(a) * rad * 1.25, yy = 270 + Math.sin(a) * rad * .57;
            ShadowGardenArt.pool(g, xx, yy + 9, 23 + (i % 3) * 7, 6, t + i, .35 * born);
            ShadowGardenArt.glyph(g, i % 9, xx, yy, 12 + (i % 3) * 4, ShadowGardenArt.alpha(0xffaa91dc, born * (.07 + .1 * (.5 + .5 * Math.sin(t * .6 + i)))), t);
            if (i % 3 == 0) ShadowGardenArt.glyph(g, i % 9, xx + 12, yy + 17, 13, ShadowGardenArt.alpha(0xffe4dfed, .08 * born), t);
        }
        for (int i = 0; i < 4; i++) ArchiveVisuals.ring(g, 430, 275, 170 + i * 22, 80 + i * 13, t * .03 * (i % 2 == 0 ? 1 : -1), Math.PI * 1.7, ShadowGardenArt.alpha(0xffaa91dc, .16));
        centerTitle(g, "CHIMERA", 430, 210, 2, 0xffe4dfed); centerTitle(g, "SHADOW GARDEN", 430, 241, 1.8, 0xffe4dfed); center(g, "Every shape returns to the same darkness.", 430, 391, ShadowGardenArt.alpha(0xffe4dfed, .42));
        // A pool follows the raw mouse point while it is inside the garden margins.
        if (x >= 36 && x <= 824 && y >= 10 && y <= 480) ShadowGardenArt.pool(g, x, y + 8, 35, 7, t * 1.5, .8);
    }

    /**
     * Seven spinning diamond shapes orbit an ellipse; below them, 100 drifting specks and three
     * tick bands, all scaled by born.
     */
    private void gardenGeometry(GuiGraphics g, double t, double born) {
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2 / 7 + t * .045, r = 270 + 18 * Math.sin(t * .3 + i), cx = 430 + Math.cos(a) * r, cy = 247 + Math.sin(a) * 105, spin = t * .19 + i, sz = 12 + (i % 3) * 4;
            for (int j = 0; j < 4; j++) {
                double u = spin + j * Math.PI / 2, v = spin + (j + 1) * Math.PI / 2;
                double ax = cx + Math.cos(u) * sz, ay = cy + Math.sin(u) * sz * .45, bx = cx + Math.cos(v) * sz, by = cy + Math.sin(v) * sz * .45;
                ShadowGardenArt.line(g, ax, ay, bx, by, ShadowGardenArt.alpha(0xffaa91dc, born * .48));
                ShadowGardenArt.line(g, ax, ay, cx, cy - sz * 1.35, ShadowGardenArt.alpha(0xffe4dfed, born * .32));
                ShadowGardenArt.line(g, ax, ay, cx, cy + sz * 1.35, ShadowGardenArt.alpha(0xffaa91dc, born * .24));
            }
            ArchiveVisuals.ring(g, cx, cy, sz * 1.6, sz * .45, -spin, Math.PI * 1.7, ShadowGardenArt.alpha(0xffaa91dc, born * .25));
            ShadowGardenArt.line(g, cx, cy + sz * 1.35, cx + Math.sin(t + i) * 4, cy + sz * 2.9, ShadowGardenArt.alpha(0xffaa91dc, born * .12));
        }
        for (int i = 0; i < 100; i++) {
            // Adding i × 0.618034 staggers each speck's 0–1 life cycle; the radius grows from 185
            // to 340 over one cycle.
            double a = i * 2.399963 + t * .018, life = (t * .085 + i * .618034) % 1, r = 185 + life * 155;
            double px = 430 + Math.cos(a) * r, py = 260 + Math.sin(a) * r * .43 + life * 24;
            // sin(life·π) is zero at both ends of a cycle, so specks fade in and out instead of
            // popping when life wraps.
            double light = born * Math.sin(life * Math.PI) * (.16 + (i % 4) * .04);
            ShadowGardenArt.line(g, px, py, px - Math.cos(a) * 3, py - 2 - i % 3, ShadowGardenArt.alpha(i % 7 == 0 ? 0xffe4dfed : 0xffaa91dc, light));
            if (i % 13 == 0) { ShadowGardenArt.line(g, px - 2, py, px + 2, py, ShadowGardenArt.alpha(0xffe4dfed, light)); ShadowGardenArt.line(g, px, py - 3, px, py + 3, ShadowGardenArt.alpha(0xffe4dfed, light)); }
        }
        for (int band = 0; band < 3; band++) {
            for (int i = 0; i < 36; i++) {
                // Three bands of 36 ticks, neighbouring bands turning in opposite directions.
                double a = i * Math.PI / 18 + t * .015 * (band % 2 == 0 ? 1 : -1), r = 235 + band * 25;
                double px = 430 + Math.cos(a) * r, py = 260 + Math.sin(a) * r * .47;
                ShadowGardenArt.line(g, px, py, px + Math.cos(a) * 5, py + Math.sin(a) * 3, ShadowGardenArt.alpha(0xffaa91dc, born * .25));
                if (i % 3 == 0) ShadowGardenArt.line(g, px, py, px - Math.sin(a) * 3, py + Math.cos(a) * 3, ShadowGardenArt.alpha(0xffe4dfed, born * .25));
            }
        }
    }

    private void ritual(GuiGraphics g, double x, double y, double t) {
        // a is seconds since the page opened; seal 9 runs the long sequence.
        double a = pageAge(); boolean forbidden = selected == 9;
        // Seal 9 assembles from 1 s over 4.2 s; others from 0.1 s over 1.3 s.
        double assembly = ease((a - (forbidden ? 1 : .1)) / (forbidden ? 4.2 : 1.3));
        // For seal 9 no spokes show before 1 s, then one more each 0.48 s, capped at 8: at a =
        // 2.0, floor(1/0.48) + 1 = 3; all eight appear from a ≈ 4.36.
        int spokes = forbidden ? (a < 1 ? 0 : Math.min(8, (int) Math.floor((a - 1) / .48) + 1)) : 8;
        // Plays once per new spoke because lastSpoke remembers the count already sounded; the
        // second argument rises with the count, reaching 0.75 at eight spokes.
        if (forbidden && spokes > lastSpoke) { lastSpoke = spokes; if (f_96541_ != null) f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11668_, .55f + spokes * .025f, .18f)); }
        // Each spoke starts a kick that decays as e^(−15·phase) within its 0.48 s slot, shaking
        // the wheel up to 2 px sideways; it stops once all eight are in.
        double impact = forbidden && a > 1 && spokes < 8 ? Math.exp(-((a - 1) % .48) * 15) : 0, shake = Math.sin(a * 79) * impact * 2;
        // The shake translation covers only the drawing up to the matching pop, not the button,
        // footer or invoke overlay.
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(shake, 0, 0);
        if (forbidden) {
            if (spokes > 0) ShadowGardenArt.wheel(g, 430, 240, 143, spokes, t, ShadowGardenArt.alpha(0xffe4dfed, .32 + assembly * .4));
            for (int i = 0; i < 8; i++) if (i < spokes) ShadowGardenArt.arc(g, 430, 240, 180, i * Math.PI / 4 + .04, Math.PI / 4 - .08, ShadowGardenArt.alpha(0xffaa91dc, .4));
            if (a > 4.9) { center(g, "WITH THIS TREASURE...", 430, 48, ShadowGardenArt.alpha(0xffe4dfed, ease((a - 4.9) / .8))); small(g, "EIGHT-HANDLED SWORD / DIVERGENT SILA", 322, 69, ShadowGardenArt.alpha(0xffaa91dc, .65)); }
            ShadowGardenArt.glyph(g, 9, 430, 240, 52, ShadowGardenArt.alpha(0xffe4dfed, assembly * .6), t);
        } else {
            ShadowGardenArt.arc(g, 430, 240, 120, -Math.PI / 2, Math.PI * 2 * assembly, ShadowGardenArt.alpha(0xffaa91dc, .75));
            ShadowGardenArt.arc(g, 430, 240, 132, Math.PI / 2, -Math.PI * 2 * assembly, ShadowGardenArt.alpha(0xffe4dfed, .3));
            for (int i = 0; i < 24 * assembly; i++) { double ang = i * Math.PI / 12; ShadowGardenArt.line(g, 430 + Math.cos(ang) * 140, 240 + Math.sin(ang) * 140, 430 + Math.cos(ang) * 146, 240 + Math.sin(ang) * 146, ShadowGardenArt.alpha(0xffaa91dc, .55)); }
            ShadowGardenArt.glyph(g, selected, 430, 232, 58, 0xffe4dfed, t); center(g, "EXORCISM RITUAL", 430, 58, 0xffe4dfed); center(g, NAMES[selected], 430, 80, 0xffaa91dc);
            small(g, "THE SHIKIGAMI HAS NOT ACKNOWLEDGED YOU", 310, 397, ShadowGardenArt.alpha(0xffe4dfed, .7)); small(g, "PARTICIPANTS / 1", 382, 417, 0xff635d77); small(g, "OUTSIDE INTERFERENCE INVALIDATES SUBJUGATION", 300, 434, 0xff635d77);
        }
        g.m_280168_().m_85849_();
        // These thresholds (5.7 s / 1.5 s) and the button band invokeY −13 … +21 (418–452 or
        // 357–391) are the same ones the click handler tests.
        boolean ready = a > (forbidden ? 5.7 : 1.5);
        if (ready) { int invokeY = forbidden ? 431 : 370; boolean over = Math.abs(x - 430) < 100 && y > invokeY - 13 && y < invokeY + 21; center(g, forbidden ? "SUMMON" : "BEGIN RITUAL", 430, invokeY, over ? 0xffe4dfed : 0xffaa91dc); ShadowGardenArt.line(g, over ? 360 : 397, invokeY + 16, over ? 500 : 463, invokeY + 16, ShadowGardenArt.alpha(0xffaa91dc, .65)); }
        small(g, "ESC / RETURN TO SHADOW", 36, 477, 0xff635d77); small(g, "UI SEQUENCE ONLY", 725, 477, 0xff635d77);
        // After the click, a circle shrinks from radius 180 (never below 2) while a dark fill
        // covers the screen over 0.7 s; the text follows from 0.75 s, and the return prompt
        // appears after 2.2 s, when the click handler starts accepting the return click.
        if (invokeStarted >= 0) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 200); double cast = t - invokeStarted, close = ease(cast / .7); ShadowGardenArt.arc(g, 430, 240, Math.max(2, 180 * (1 - close)), 0, Math.PI * 2, ShadowGardenArt.alpha(0xffe4dfed, 1 - close)); g.m_280509_(0, 0, 860, 500, ShadowGardenArt.alpha(0xff010104, close)); if (cast > .75) { center(g, "THE SHADOW ANSWERS", 430, 234, ShadowGardenArt.alpha(0xffe4dfed, ease((cast - .75) / .7))); center(g, "Visual sequence complete. No shikigami was summoned.", 430, 258, ShadowGardenArt.alpha(0xffaa91dc, ease((cast - 1.1) / .7))); } if (cast > 2.2) center(g, "CLICK TO RETURN", 430, 307, ShadowGardenArt.alpha(0xffe4dfed, .6)); g.m_280168_().m_85849_(); }
    }

    private void cursor(GuiGraphics g, double x, double y, double t) {
        // (vx, vy) is projected ahead of the mouse by half the gap between the real and smoothed
        // cursor, so fast movement reaches further.
        double lx = cursorX, ly = cursorY, tx = x, ty = y, vx = x + (x - cursorX) * .5, vy = y + (y - cursorY) * .5;
        ShadowGardenArt.line(g, lx, ly, lx + 6, ly + 11, 0xff000000); ShadowGardenArt.line(g, lx, ly, lx + 1, ly + 12, ShadowGardenArt.alpha(0xffaa91dc, .4)); ShadowGardenArt.line(g, tx, ty, vx, vy, ShadowGardenArt.alpha(0xffaa91dc, .3));
        int reaching = hitSeal(vx, vy);
        // On the seal page a link line goes to the seal the projected point reaches, falling back
        // to the hovered seal.
        if (page == Page.MANDALA && (reaching >= 0 || hovered >= 0)) { int target = reaching >= 0 ? reaching : hovered; double sx = POS[target][0], sy = POS[target][1]; ShadowGardenArt.line(g, vx, vy, sx, sy, ShadowGardenArt.alpha(0xffaa91dc, .13)); ShadowGardenArt.arc(g, sx, sy, 43, t * .7, .6, ShadowGardenArt.alpha(0xffe4dfed, .45)); }
    }

    /**
     * Shows the message for 3 seconds from now.
     */
    private void notice(String s) { message = s; messageUntil = age() + 3; }

    /**
     * Only button 0 is handled; every left click is consumed, even one that hits nothing.
     */
    @Override public boolean m_6375_(double rawX, double rawY, int button) {
        if (button != 0) return false; double x = viewport.x(rawX), y = viewport.y(rawY);
        // In inspection, clicks below y 450 close it; the side arrows step the selection with
        // wrapping, so seal 0 moves back to 9.
        if (inspect) { if (y > 450) { inspect = false; return true; } if (Math.abs(y - 247) < 55) { if (Math.abs(x - 195) < 50) selected = Math.floorMod(selected - 1, 10); if (Math.abs(x - 665) < 50) selected = (selected + 1) % 10; } return true; }
        // While the invoke overlay is up, clicks do nothing until 2.2 s have passed, then return
        // to the seal page.
        if (page == Page.RITUAL) { if (invokeStarted >= 0) { if (age() - invokeStarted > 2.2) change(Page.MANDALA); return true; } if (pageAge() > (selected == 9 ? 5.7 : 1.5) && Math.abs(x - 430) < 100 && y > (selected == 9 ? 418 : 357) && y < (selected == 9 ? 452 : 391)) { invokeStarted = age(); f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11887_, .55f, .45f)); } return true; }
        // Only the first three pages are reachable from the navigation bar; the ritual is entered
        // only through the initial view.
        if (y >= 469) for (int i = 0; i < 3; i++) if (x >= 228 + i * 155 && x <= 360 + i * 155) { change(Page.values()[i]); return true; }
        if (page == Page.MANDALA) {
            if (x >= 635 && x <= 775 && y >= 170 && y <= 320) { inspect = true; return true; }
            int hit = hitSeal(x, y); if (hit >= 0) { selected = hit; return true; }
            // Rows are 25 px apart from y 341 and 20 px tall: y 372 gives row 1, accepted up to y
            // 386, so the 5 px gaps are ignored. The y ≥ 341 test is needed because truncation
            // also maps y 317–340 to row 0. With totality open, only the 393–417 band (RETURN TO
            // SEAL) responds.
            if (x >= 557 && x <= 820) { int action = (int) ((y - 341) / 25); if (totality) { if (y >= 393 && y <= 417) totality = false; return true; } if (y >= 341 && action >= 0 && action < actions().length && y <= 361 + action * 25) { notice("Button Placeholder " + (char) (65 + action)); return true; } }
        }
        // The click recomputes the same drifting positions and visibility band the storage page
        // draws, so a click lands on what is shown.
        if (page == Page.STORAGE) for (int i = 0; i < objects.length; i++) { double xx = 230 + i % 3 * 195 + Math.sin(age() * .25 + i) * 13, yy = 196 + i / 3 * 130 - depth * 16 + Math.sin(age() * .6 + i) * 8; if (yy >= 135 && yy <= 395 && Math.hypot(x - xx, y - yy) < 40) { selectedObject = i; notice(objects[i].m_41786_().getString() + " / SAMPLE OBJECT"); return true; } }
        return true;
    }

    /**
     * Positive scroll delta lowers the target depth, clamped to 0–8: from 0, a delta of −1 gives
     * 0.65. Scrolling outside storage is not handled.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { if (page == Page.STORAGE) { targetDepth = Math.max(0, Math.min(8, targetDepth - delta * .65)); return true; } return false; }
    /**
     * Codes follow GLFW: 256 is Escape, 262/263 the right/left arrows, 49–51 the digits 1–3.
     * Escape closes inspection first, then returns any other page to the seals, and only on the
     * seal page falls through to the superclass.
     */
    @Override public boolean m_7933_(int key, int scan, int mods) { if (inspect) { if (key == 256) { inspect = false; return true; } if (key == 262 || key == 263) { selected = Math.floorMod(selected + (key == 262 ? 1 : -1), 10); return true; } } if (key == 256) { if (page != Page.MANDALA) { change(Page.MANDALA); return true; } return super.m_7933_(key, scan, mods); } if (key == 49) { change(Page.MANDALA); return true; } if (key == 50) { change(Page.STORAGE); return true; } if (key == 51) { change(Page.GARDEN); return true; } return super.m_7933_(key, scan, mods); }
}
