/*
 * Draws an interactive tab in which three ascensions sit as stations on an elliptical orbit, and
 * turns it so one station is in front. The rite buttons send unlock and toggle request packets to
 * the server. Each render reads a State snapshot from the client player and eases rotPos toward
 * target, which only select changes. It then fires bursts for newly gained flags, paints the
 * backdrop, depth-sorted stations, text panels and particles, and finally shows, enables and pins
 * the five Rite buttons. During drawing, px/py are zeroed so the geometry helpers yield zone-local
 * coordinates, and they are restored before the buttons are placed. buildWidgets must run before
 * render, because it creates the buttons that updateButtons and the tooltips dereference.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.ModItems;
import com.obsadex.jujutsuslop.PerfectBodySync;
import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.client.ascendant.AscendantFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPurchaseBindingVow;
import com.obsadex.jujutsuslop.network.PacketRecoverBindingVow;
import com.obsadex.jujutsuslop.network.PacketRequestUnlockOpenDomain;
import com.obsadex.jujutsuslop.network.PacketToggleFourArms;
import com.obsadex.jujutsuslop.network.PacketUnlockCursedObjectTransformation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

import org.joml.Matrix4f;

/**
 * The Ascendant tab: an orrery of the three ascensions (Perfect Body, Cursed Object
 * Transformation, Open Domain). The front station is selected by turning the orrery,
 * and its rite buttons unlock it. Everything is drawn in zone-local coordinates,
 * relative to the origin passed to render.
 */
public class AscendantTab implements IMenuTab {

    /** When set, only the Perfect Body station is shown and selectable. */
    private final boolean perfectBodyOnly;

    /**
     * The no-argument form shows all three stations.
     */
    public AscendantTab() { this(false); }

    /**
     * With the flag set, loops, selection, input and buttons are all limited to station 0.
     */
    public AscendantTab(boolean perfectBodyOnly) { this.perfectBodyOnly = perfectBodyOnly; }

    /**
     * W and H bound the zone for the click test, the veil bottom and the particle step.
     */
    private static final int W = 578;
    private static final int H = 310;
    // Orrery geometry (zone-local): an equatorial sky ring the three stations orbit.
    private static final int CX = 289, CY = 104;
    /**
     * RX and RY are the ellipse radii of the orbit; STATION_R is the front station's radius, and
     * scaleOf shrinks it for the others.
     */
    private static final int RX = 205, RY = 74, STATION_R = 45;

    /**
     * All colours are full-alpha ARGB; withA and DefenseFx.alpha replace the top byte when fading.
     */
    private static final int TEXT  = 0xffe9e2f2; // body text
    private static final int DIM   = 0xff9a92b0; // secondary labels
    private static final int MET   = 0xffffe3a0; // requirement met
    private static final int UNMET = 0xffff6b7d; // requirement unmet
    // Accent colour of each ascension.
    private static final int[] COLOR = { 0xffb9a4ff, 0xffff5268, 0xffffd27a };
    /**
     * These arrays and COLOR are parallel and are indexed by station k in 0..2.
     */
    private static final String[] ROMAN = { "I", "II", "III" };
    private static final String[] EPITHET = { "THE RESHAPED SOUL", "THE FLESH SHED", "THE BARRIER UNMADE" };
    private static final String[] TITLE = { "PERFECT BODY", "CURSED OBJECT TRANSFORMATION", "OPEN DOMAIN" };
    private static final String[] SHORT = { "PERFECT BODY", "CURSED OBJECT", "OPEN DOMAIN" };

    // ── Buttons ─────────────────────────────────────────────────────────────
    private Rite purchaseButton, recoverVowButton, toggleFourArmsButton;
    /**
     * All five are null until buildWidgets runs.
     */
    private Rite transformUnlockButton, unlockOpenDomainButton;

    // ── Orrery state ────────────────────────────────────────────────────────
    /** The ascension presented upright before the watcher (0 Perfect Body, 1 COT, 2 Open Domain). */
    private int selected = 0;
    /**
     * Both are in station steps and unbounded, because select adds or subtracts 1. Only rotPos's
     * position modulo 3 matters to angle: turning forward 0→1→2→0 leaves target at 3, and angle(0)
     * becomes π/2 − 2π, which is the front again.
     */
    private double rotPos = 0, target = 0;          // continuous cursor; rotPos eases
    /**
     * buildWidgets sets this, and age = time − opened drives every entrance animation and the
     * button delay.
     */
    private double opened = -1;                      // when this visit began (-1 = unseen)
    /**
     * pulse is 1 when fire stores the time here and falls linearly to 0 over 1.3 time units; the
     * start value keeps it far in the past.
     */
    private double pulseAt = -10;                    // celebration clock
    private int pulseColor = COLOR[2];

    /**
     * These hold the absolute origin, except between the zeroing and restoring inside render.
     */
    private int px = 0, py = 0; // zone origin (local = abs - origin)
    // Level-state edge detection (null = first frame, suppresses celebration).
    private Boolean wasPerfect = null, wasCot = null, wasOd = null, wasOdOpen = null;

    // Particle layer: embers, ash and ascension bursts.
    private final AscendantFx.Heaven heaven = new AscendantFx.Heaven();

    /**
     * The title is a translation key resolved by the client language.
     */
    @Override public Component getTitle() { return Component.m_237115_("tab.jujutsuslop.ascendant"); }
    @Override public int getContentHeight() { return 0; }
    @Override public int titleColor() { return 0xffffd98a; }
    @Override public int tabActiveColor() { return 0xff4a3a1c; }

    /**
     * This single clock drives the render, station reveals, button readiness and the Rite sweep,
     * so they stay in step.
     */
    private static double now() { return CelestialUi.time(); }

    // ── Init ────────────────────────────────────────────────────────────────

    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        // The origin is stored so updateButtons, mouseClicked and the geometry helpers can work in
        // absolute coordinates before the first render.
        this.px = px; this.py = py;
        // Resetting the visit time replays the whole entrance animation every time the widgets are
        // rebuilt.
        this.opened = now();
        List<AbstractWidget> w = new ArrayList<>();
        // These are only starting positions; updateButtons moves every button to the same offset
        // each frame.
        int bx = px + 376, by = py + 280; // right edge, above the bottom

        // Each Rite takes its station index for colour and for the particle burst; clicking runs
        // the packet send first, then the burst.
        purchaseButton = new Rite(bx, by, Component.m_237115_("button.jujutsuslop.purchase_binding_vow"), 0,
            () -> ModNetwork.CHANNEL.sendToServer(new PacketPurchaseBindingVow()));
        recoverVowButton = new Rite(bx, by, Component.m_237115_("button.jujutsuslop.recover_binding_vow"), 0,
            () -> ModNetwork.CHANNEL.sendToServer(new PacketRecoverBindingVow()));
        toggleFourArmsButton = new Rite(bx, by, Component.m_237115_("button.jujutsuslop.toggle_four_arms_hide"), 0,
            () -> ModNetwork.CHANNEL.sendToServer(new PacketToggleFourArms()));
        transformUnlockButton = new Rite(bx, by, Component.m_237115_("button.jujutsuslop.unlock_cot"), 1,
            () -> ModNetwork.CHANNEL.sendToServer(new PacketUnlockCursedObjectTransformation()));
        unlockOpenDomainButton = new Rite(bx, by, Component.m_237115_("button.jujutsuslop.unlock_open_domain"), 2,
            () -> ModNetwork.CHANNEL.sendToServer(new PacketRequestUnlockOpenDomain()));

        // The three Perfect Body buttons are always registered; updateButtons decides which one,
        // if any, is shown.
        w.add(purchaseButton);
        w.add(recoverVowButton);
        w.add(toggleFourArmsButton);
        if (!perfectBodyOnly) { // the other ascensions stay on the Ascendant page
            w.add(transformUnlockButton);
            w.add(unlockOpenDomainButton);
        }
        // Right after opened is reset, now() − opened is about 0 and below 0.9, so this first pass
        // hides every button until the entrance finishes.
        updateButtons(state(), px, py);
        return w;
    }

    // ── Live state ──────────────────────────────────────────────────────────

    /** Snapshot of every fact the heavens turn on. Read once per frame. */
    private record State(int atp, int rp, int refinement,
                         boolean perfectBody, boolean hasVow, boolean vowPurchased, boolean grade1,
                         boolean cot, boolean od, boolean odOpen, boolean restricted, boolean witnessed, boolean special, boolean canUnlockOd,
                         boolean pbRule, boolean cotRule, boolean odRule, boolean armsVisible) {
        /**
         * The count runs from 0 to 3 and feeds the dome brightness in render; for example, two
         * attained gives awaken 2/3 ≈ 0.67.
         */
        int attained() { return (perfectBody ? 1 : 0) + (cot ? 1 : 0) + (od ? 1 : 0); }
    }

    /**
     * With no client player, points are 0 and NBT flags are false. grade1 and special are still
     * true, because the advancement checks pass for anything that is not a ServerPlayer, null
     * included. Gamerule flags come from client-side copies.
     */
    private State state() {
        Player p = Minecraft.m_91087_().f_91074_;
        int atp = p != null ? AdvTechPoints.getAvailable(p) : 0;
        int rp  = p != null ? RefinementPoints.getAvailable(p) : 0;
        int ref = p != null ? RefinementPoints.getRefinement(p) : 0;
        CompoundTag pd = p != null ? p.getPersistentData() : null;
        boolean restricted = isRestrictedCT(p);
        // A restricted technique forces witnessed to false, which also blocks canUnlockOd.
        boolean witnessed = pd != null && !restricted && pd.m_128471_("witnessed_open_domain");
        // Special grade is one of the Open Domain requirements.
        boolean special = hasSpecialGradeAdvancement(p);
        // Arguments are positional and must follow the record's component order. canUnlockOd uses
        // the same thresholds (refinement 50, RP 20, ATP 20) that requirements lists and that the
        // disabled-button tooltip walks through.
        return new State(atp, rp, ref,
            pd != null && pd.m_128471_("perfect_body"),
            p != null && p.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == ModItems.BINDING_VOW.get()),
            pd != null && pd.m_128471_("binding_vow_purchased"),
            hasGrade1Advancement(p),
            pd != null && pd.m_128471_("cursed_object_transform_unlocked"),
            pd != null && pd.m_128471_("open_domain_unlocked"),
            pd != null && pd.m_128471_("open_domain_toggled"),
            restricted, witnessed, special,
            !restricted && witnessed && special && ref >= 50 && rp >= 20 && atp >= 20,
            JslopGamerules.isClientPerfectBodyEnabled(),
            JslopGamerules.isClientCursedObjectTransformEnabled(),
            JslopGamerules.isClientOpenDomainEnabled(),
            // Four-arms visibility, synced from the server.
            p != null && Boolean.TRUE.equals(PerfectBodySync.MAP.get(p.m_20148_())));
    }

    // ── Geometry ────────────────────────────────────────────────────────────

    /** Orbit angle of slot k: the chosen ascension sits at the zenith (front). */
    private double angle(int k) { return Math.PI / 2 + (k - rotPos) * Math.PI * 2 / 3; }
    /** sin of the angle: +1 front (zenith) .. -1 back (nadir). Drives scale, z-order, fade. */
    private double depth(int k) { return Math.sin(angle(k)); }
    /**
     * This maps depth −1..1 to scale 0.5..1. When settled, the two side stations sit at depth −0.5
     * and get 0.625, so their radius is 45 × 0.625 ≈ 28.
     */
    private double scaleOf(int k) { return 0.5 + 0.5 * (depth(k) + 1) / 2; } // back 0.5 / front 1.0
    /** Appear: stations rise out of the centre and unfold to their ring seats. */
    private double sx(int k, double appear) { double ring = px + CX + RX * Math.cos(angle(k)); return px + CX + (ring - (px + CX)) * appear; }
    private double sy(int k, double appear) { double ring = py + CY + RY * Math.sin(angle(k)); return py + CY + (ring - (py + CY)) * appear; }

    /**
     * Buttons, the front tooltip and full text opacity wait until the eased rotation is within
     * 0.08 steps of its target.
     */
    private boolean settled() { return Math.abs(rotPos - target) < 0.08; }

    /** Turn the orrery to a station (shortest way round). */
    private void select(int k) {
        if (perfectBodyOnly && k != 0) return; // only Perfect Body can be selected
        if (k == selected) return;
        // With three stations, d is 1 for one step forward or 2 for one step back, so every turn
        // is a single ±1 step; for example, going from 0 to 2 gives d = 2 and target −= 1.
        int d = Math.floorMod(k - selected, 3);
        target += (d == 1) ? 1 : -1;
        selected = k;
    }

    // ── Render ──────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my, float pt) {
        this.px = px; this.py = py;
        Font font = Minecraft.m_91087_().f_91062_;
        State s = state();
        double time = now();
        double age = time - opened;
        // The particle step reports the elapsed time used for easing and particle spawn counts.
        double dt = heaven.step(time, W, H, 1.0);
        // Exponential easing: each frame closes a dt × 5.5 share of the gap, so dt 0.05 closes
        // 27.5%. The cap at 1 makes a long stall snap to the target instead of overshooting.
        rotPos += (target - rotPos) * Math.min(1.0, dt * 5.5);
        // Celebration runs before pulse is computed, so a burst fired this frame already draws at
        // full pulse.
        celebrate(s, time);

        double pulse = Math.max(0.0, 1.0 - (time - pulseAt) / 1.3);
        // The dome brightens with attainment.
        double awaken = perfectBodyOnly ? (s.perfectBody ? 1 : 0) : s.attained() / 3.0;
        // accent tints the vault whenever no celebration pulse is active.
        int accent = COLOR[selected];

        // The pose push below is paired with the pop after the particle layer; anything drawn
        // between them must use local coordinates.
        CelestialUi.clip(g, px, py, px + pw, py + ph);
        // Draw in zone-local coordinates from here on.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);
        // Zeroing the origin makes sx/sy return local coordinates for all drawing, fire and the
        // stations until the restore.
        this.px = 0; this.py = 0;

        int lx = mx - px, ly = my - py; // pointer in zone-local space
        // appear eases the orbit and stations out of the centre over 1.1 time units of age.
        double appear = DefenseFx.ease(age / 1.1);

        // ── Backdrop vault
        double frontX = sx(selected, 1.0), frontY = sy(selected, 1.0);
        AscendantFx.vault(g, 0, 0, W, H, time, CX, CY, frontX, frontY, lx, ly,
            pulse, awaken, pulse > 0 ? pulseColor : accent);

        // ── The orbit ring ───────────────────────────────────────────────────
        DefenseFx.beginGlow(g);
        double[] prev = null;
        // There are 120 segments over 121 points; the last point equals the first, which closes
        // the ring. appear scales the radii, so the ring grows with the stations.
        for (int i = 0; i <= 120; i++) {
            double a = i * Math.PI * 2 / 120.0;
            double x = CX + RX * Math.cos(a) * appear, y = CY + RY * Math.sin(a) * appear;
            if (prev != null) DefenseFx.beam(prev[0], prev[1], x, y, 1.0, 0xffffd27a,
                (Math.sin(a) > 0 ? 0.32 : 0.12)); // brighter along the near (front) half
            prev = new double[] { x, y };
        }
        // A slow comet of light crawls the orbit.
        double comet = time * 0.35;
        for (int i = 0; i < 14; i++) {
            double a = comet - i * 0.03;
            DefenseFx.dot(CX + RX * Math.cos(a) * appear, CY + RY * Math.sin(a) * appear,
                3.5 - i * 0.2, DefenseFx.alpha(0xfffff4de, 0.5 * (1 - i / 14.0)));
        }

        // Threads from each station to the centre: flowing when attained, faint dashes otherwise.
        for (int k = 0; k < (perfectBodyOnly ? 1 : 3); k++) {
            // The station's position is used at its current appear, so the threads follow it out
            // of the centre.
            boolean attained = attained(s, k);
            double x = sx(k, appear), y = sy(k, appear);
            // a lifted arc (quadratic bezier) up to the centre
            double c1x = (x + CX) / 2, c1y = Math.min(y, CY) - 30;
            double[] q0 = { x, y };
            for (int i = 1; i <= 24; i++) {
                double u = i / 24.0;
                double a = 1 - u;
                double qx = a * a * x + 2 * a * u * c1x + u * u * CX;
                double qy = a * a * y + 2 * a * u * c1y + u * u * CY;
                // Raising the sine wave to the 8th power leaves narrow bright pulses that travel
                // along the thread over time; subtracting k offsets each station's phase.
                double flow = Math.pow(0.5 + 0.5 * Math.sin(u * 16 - time * 4 - k), 8);
                if (attained) DefenseFx.beam(q0[0], q0[1], qx, qy, 1.1, COLOR[k], 0.20 + 0.6 * flow);
                else if ((i % 2) == 0) DefenseFx.beam(q0[0], q0[1], qx, qy, 0.8, COLOR[k], 0.12); // faint unclaimed stitching
                q0 = new double[] { qx, qy };
            }
        }
        DefenseFx.endGlow();

        DefenseFx.beginGlow(g);
        AscendantFx.seals(CX, CY, time, appear);
        DefenseFx.endGlow();

        // ── The three ascension relics, painter's-ordered by depth ──────────
        Integer[] order = perfectBodyOnly ? new Integer[]{ 0 } : new Integer[]{ 0, 1, 2 };
        // Sorting by ascending depth draws back stations first, so the front station lands on top.
        Arrays.sort(order, (a, b) -> Double.compare(depth(a), depth(b)));
        // Draw the centre sanctum between the back and front stations.
        boolean sanctumDrawn = false;
        for (int k : order) {
            // When settled, the side stations at depth −0.5 come before the sanctum and the front
            // station at depth 1 comes after it, so the sanctum sits between them.
            if (!sanctumDrawn && depth(k) > -0.2) {
                AscendantFx.sanctum(g, CX, CY, 21, time, awaken, pulse, appear);
                sanctumDrawn = true;
            }
            // drawStation applies its own reveal on top of appear, so the stations arrive one
            // after another.
            drawStation(g, font, s, k, time, appear, lx, ly, dt);
        }
        if (!sanctumDrawn) // safety: never omit the stage
            AscendantFx.sanctum(g, CX, CY, 21, time, awaken, pulse, appear);

        // ── Chrome: banner, selector, the cursed text ────────────────────────
        header(g, font, s, time, age);
        // The chrome and text are drawn after the stations so they overlay the orrery.
        scripture(g, font, s, time, age, lx, ly);
        if (!perfectBodyOnly) chevrons(g, font, time, lx, ly);

        // ── Particle layer, drawn last with glow ─────────────────────────────
        DefenseFx.beginGlow(g);
        // Particles are drawn last so bursts and embers sit above everything else.
        heaven.draw(time);
        DefenseFx.endGlow();

        g.m_280168_().m_85849_();
        this.px = px; this.py = py; // zone origin restored
        g.m_280618_();
        // Buttons are updated with the restored absolute origin, because widgets live in screen
        // space.
        updateButtons(s, px, py);
    }

    // ── Scripture veils: darken behind the left text panel and the right
    //    requirement strip so the text reads cleanly over the sky. ─────────────

    /** Dark panel from outer to inner, fading out toward the top and across to edge (local coords). */
    private static void veil(GuiGraphics g, float outer, float inner, float edge, double strength) {
        // The veil is opaque at 84% alpha times strength; clear keeps the same RGB with zero
        // alpha, so gradients fade without a colour shift.
        int solid = DefenseFx.alpha(0xff05030c, 0.84 * strength);
        int clear = solid & 0x00ffffff;
        float top = 140, full = 176;
        // Four quads build the veil: a vertical fade-in band from y 140 to 176, the solid body
        // down to H, a horizontal fade toward the edge, and a corner that is solid only at its
        // inner bottom.
        shade(g, outer, top, inner, full, clear, clear, solid, solid);
        shade(g, outer, full, inner, H, solid, solid, solid, solid);
        shade(g, inner, full, edge, H, solid, clear, clear, solid);
        shade(g, inner, top, edge, full, clear, clear, clear, solid);
    }

    /** Gradient-shaded quad; corner colours are full ARGB. */
    private static void shade(GuiGraphics g, float x0, float y0, float x1, float y1,
                              int ltop, int rtop, int rbot, int lbot) {
        // Mirrored calls (outer > inner, as for the right veil at W) are swapped into
        // left-to-right order, and the corner colours are swapped with them. This keeps the vertex
        // order consistent while the gradient still points the same way on screen.
        if (x1 < x0) { float t = x0; x0 = x1; x1 = t; int c = ltop; ltop = rtop; rtop = c; c = lbot; lbot = rbot; rbot = c; }
        VertexConsumer v = g.m_280091_().m_6299_(RenderType.m_285907_());
        // The current pose matrix is applied to the vertices, so the translate in render places
        // the quad in local coordinates.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        vtx(v, m, x0, y0, ltop); vtx(v, m, x0, y1, lbot); vtx(v, m, x1, y1, rbot); vtx(v, m, x1, y0, rtop);
    }

    private static void vtx(VertexConsumer v, Matrix4f m, float x, float y, int c) {
        // ARGB is unpacked into r, g, b and a bytes; the unsigned shift keeps alpha from
        // sign-extending when the top bit is set.
        v.m_252986_(m, x, y, 0).m_6122_((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, (c >>> 24) & 0xff).m_5752_();
    }

    private boolean attained(State s, int k) {
        // Any k other than 0 or 1 counts as Open Domain.
        return k == 0 ? s.perfectBody : k == 1 ? s.cot : s.od;
    }

    private boolean ruleOn(State s, int k) {
        // A restricted technique seals Open Domain as well.
        return k == 0 ? s.pbRule : k == 1 ? s.cotRule : s.odRule && !s.restricted;
    }

    // ── Celebration ────────────────────────────────────────────────────────

    private void celebrate(State s, double time) {
        // The first call only records a baseline, so flags that are already true when the tab
        // opens don't trigger a burst.
        if (wasPerfect == null) { wasPerfect = s.perfectBody; wasCot = s.cot; wasOd = s.od; wasOdOpen = s.odOpen; return; }
        if (s.perfectBody && !wasPerfect) fire(0, time);
        if (s.cot && !wasCot) fire(1, time);
        // Open Domain celebrates both when it is first unlocked and whenever its open/closed
        // toggle flips, in either direction.
        if ((s.od && !wasOd) || (s.odOpen != wasOdOpen)) fire(2, time);
        wasPerfect = s.perfectBody; wasCot = s.cot; wasOd = s.od; wasOdOpen = s.odOpen;
    }

    private void fire(int k, double time) {
        // The burst is placed at the station's final seat, minus the origin. Celebrations run
        // while px is 0, so the burst lands in local particle space.
        pulseAt = time; pulseColor = COLOR[k]; heaven.ascend(sx(k, 1.0) - px, sy(k, 1.0) - py, COLOR[k]);
    }

    // ── Orrery stations ─────────────────────────────────────────────────────

    private void drawStation(GuiGraphics g, Font font, State s, int k, double time, double appear, int lx, int ly, double dt) {
        // Staggered reveal: Perfect Body opens the page, COT then Open Domain follow.
        double reveal = DefenseFx.ease((time - opened - 0.15 - k * 0.12) / 0.9);
        double x = sx(k, reveal * appear), y = sy(k, reveal * appear);
        double sc = scaleOf(k);
        // An unrevealed station starts at 30% size. Settled, the front radius is 45 and the side
        // radius is about 28.
        double r = STATION_R * sc * (0.3 + 0.7 * reveal);
        // The hover test uses the animated position and a radius 10% larger than the station.
        boolean hover = Math.hypot(lx - x, ly - y) < r * 1.1;
        // Brightness runs from 0.35 at the back to 1 at the front, is scaled by reveal, and drops
        // to 35% when the station's gamerule is off. A settled side station gets 0.35 + 0.65 ×
        // 0.25 ≈ 0.51.
        double fade = (0.35 + 0.65 * (depth(k) + 1) / 2) * reveal * (ruleOn(s, k) ? 1 : 0.35);

        // A flat ellipse under the station as its seat.
        DefenseFx.beginGlow(g);
        double[] prev = null;
        // 48 steps of π/24 sweep a full circle, drawing a flat closed ellipse centred 1.02r below
        // the station with half-height 0.26r.
        for (int i = 0; i <= 48; i++) {
            double t = i * Math.PI / 24.0;
            double ex = x + Math.cos(t) * r * 1.15, ey = y + r * 1.02 + Math.sin(t) * r * 0.26;
            if (prev != null) DefenseFx.beam(prev[0], prev[1], ex, ey, 1.0, COLOR[k], 0.45 * fade);
            prev = new double[] { ex, ey };
        }
        // Only the selected station lights its seat.
        if (k == selected) DefenseFx.dot(x, y + r * 1.02, r * 1.3, DefenseFx.alpha(COLOR[k], 0.12 * fade));
        DefenseFx.endGlow();

        // Each ascension's own figure.
        double h = hover ? 1.0 : 0.0;
        switch (k) {
            case 0 -> AscendantFx.perfectBody(g, x, y, r, time, fade, s.perfectBody, h);
            case 1 -> AscendantFx.cursedSeed(g, x, y, r * 0.95, time, fade, s.cot, h);
            // Dome openness is 1 while open, 0.42 when unlocked but closed, and 0.06 while still
            // locked.
            default -> AscendantFx.dome(g, x, y, r * 0.95, time, fade,
                    s.od ? (s.odOpen ? 1.0 : 0.42) : 0.06, h);
        }

        // Particles once revealed: embers around Cursed Object, ash from an unlocked Open Domain.
        if (reveal > 0.9 && ruleOn(s, k)) {
            if (k == 1) heaven.embers(x, y + r * 0.4, r * 0.5, s.cot ? 9 : 4, dt);
            if (k == 2 && s.od) heaven.ash(x, y - r * 0.2, r * 0.8, s.odOpen ? 12 : 5, dt);
        }

        // Name plate under the stations not in front.
        if (k != selected) {
            String label = ROMAN[k] + "  " + SHORT[k];
            int w = font.m_92895_(label);
            int c = hover ? 0xffffffff : DefenseFx.mix(COLOR[k], DIM, 0.35);
            // The nameplate is centred under the seat ellipse, and its alpha never drops below
            // 0.05.
            g.m_280056_(font, label, (int) (x - w / 2.0), (int) (y + r * 1.02 + 8), DefenseFx.alpha(c, Math.max(0.05, reveal)), false);
            // Attained stations get a star.
            if (attained(s, k)) star(g, x + w / 2.0 + 7, y + r * 1.02 + 11.5, 3.0, COLOR[k], reveal);
        }
    }

    // ── Chrome ──────────────────────────────────────────────────────────────

    private void header(GuiGraphics g, Font font, State s, double time, double age) {
        // Banner: the title drawn letter by letter at double size.
        String word = perfectBodyOnly ? "PERFECT BODY" : "ASCENDANT";
        double x = 14;
        for (int i = 0; i < word.length(); i++) {
            // Each letter starts 0.06 later than the one before, dropping from y 0 to y 8 as it
            // fades in; its colour shimmer is phase-shifted per letter.
            double a = DefenseFx.ease((age - 0.2 - i * 0.06) / 0.4);
            String ch = String.valueOf(word.charAt(i));
            big(g, font, ch, (float) x, (float) (8 + (1 - a) * -8), 2.0f,
                DefenseFx.alpha(DefenseFx.mix(COLOR[2], 0xfffff4de, 0.5 + 0.5 * Math.sin(time * 1.4 - i * 0.5)), Math.max(0.02, a)));
            // The advance is doubled because the glyph is drawn at scale 2, plus 3 units of letter
            // spacing.
            x += font.m_92895_(ch) * 2 + 3;
        }
        g.m_280056_(font, perfectBodyOnly ? "BINDING VOW" : "THE PINNACLES OF SORCERY", 15, 29,
            DefenseFx.alpha(COLOR[0], Math.max(0.02, DefenseFx.ease((age - 0.8) / 0.6)) * 0.85), false);

        // Underline sweeping out under the banner.
        DefenseFx.beginGlow(g);
        // The underline grows from x 14 to 229, with a bright dot riding its tip.
        double lineEnd = 14 + 215 * DefenseFx.ease((age - 0.4) / 0.8);
        DefenseFx.line(14, 40.5, lineEnd, 40.5, 3, DefenseFx.alpha(0xffffd27a, 0.5));
        DefenseFx.dot(lineEnd, 40.5, 6, DefenseFx.alpha(0xfffff4de, 0.6));
        DefenseFx.endGlow();

        String[][] rows = {
            { "ADVANCED TECHNIQUE POINTS", String.valueOf(s.atp) },
            { "REFINEMENT POINTS", String.valueOf(s.rp) },
            { "DOMAIN REFINEMENT", s.refinement + " / 50" }, };
        // The Perfect Body page shows only the ATP row. Rows sit at y 9, 20 and 31; each value is
        // right-aligned to W − 14, with its label 8 units to its left.
        for (int i = 0; i < (perfectBodyOnly ? 1 : rows.length); i++) {
            int y = 9 + i * 11; // top-right readout
            int vw = font.m_92895_(rows[i][1]);
            // Values in accent hues; labels dim.
            g.m_280056_(font, rows[i][1], W - 14 - vw, y, i == 0 ? 0xffffd27a : i == 1 ? 0xffffb04a : 0xffb9a4ff, false);
            g.m_280056_(font, rows[i][0], W - 14 - vw - 8 - font.m_92895_(rows[i][0]), y, DIM, false);
        }
    }

    /** The cursed text: roman numeral, title, description (left), status and requirements (right). */
    private void scripture(GuiGraphics g, Font font, State s, double time, double age, int lx, int ly) {
        int k = selected;
        int color = COLOR[k];
        // While turning, text opacity scales with the remaining gap: a gap of 0.25 gives 0.35 +
        // 0.65 × 0.5 = 0.675, and any gap of 0.5 or more floors it at 0.35.
        double fadeIn = DefenseFx.ease((age - 0.5) / 0.6) * (settled() ? 1 : 0.35 + 0.65 * (1 - Math.min(1, Math.abs(rotPos - target) * 2)));
        // The veils are drawn even when faint, so they fade together with the text before the
        // early return.
        veil(g, 0, 232, 272, fadeIn);
        veil(g, W, 346, 306, fadeIn);
        if (fadeIn < 0.05) return;
        // The alpha byte goes through withA, which keeps it between 4 and 255.
        int a = (int) (fadeIn * 255);
        g.m_280056_(font, ROMAN[k] + "   " + EPITHET[k], 14, 150, withA(DefenseFx.mix(color, DIM, 0.3), a), false);
        // fitBig shrinks the title below 1.5× when it would exceed 218 units.
        fitBig(g, font, TITLE[k], 14, 162, 218, 1.5f, withA(color, a));
        // This rectangle must match overTitle in renderTooltips so the indicator and the tooltip
        // agree.
        boolean hoverTitle = lx >= 10 && lx < 236 && ly >= 147 && ly < 180;
        JslopTooltip.drawIndicator(g, 14 + 208, 150, hoverTitle, withA(color, a));

        // Description (left panel)
        int y = 184;
        // The description wraps at 216 units, with 11 units per line.
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(scriptureText(s, k)), 216)) {
            g.m_280649_(font, line, 14, y, withA(TEXT, (int) (a * 0.9)), false);
            y += 11;
        }

        // Status + requirements (right panel)
        DefenseFx.beginGlow(g);
        DefenseFx.line(346, 146.5, 346 + 214 * fadeIn, 146.5, 2, DefenseFx.alpha(color, 0.45)); // rule over the right panel
        DefenseFx.line(14, 146.5, 14 + 214 * fadeIn, 146.5, 2, DefenseFx.alpha(color, 0.45)); // rule over the left panel
        DefenseFx.endGlow();
        if (!ruleOn(s, k)) {
            // The sealed message tells a technique restriction (gamerule on but technique
            // restricted) apart from a world gamerule that is off.
            String msg = k == 2 && s.odRule && s.restricted ? "Feature disabled for your active technique." : "Disabled in this world.";
            g.m_280056_(font, "SEALED", 348, 150, withA(DIM, a), false);
            int my = 166;
            for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(msg), 214)) {
                g.m_280649_(font, line, 348, my, withA(UNMET, a), false);
                my += 12;
            }
            return;
        }
        g.m_280056_(font, attained(s, k) ? "ATTAINED" : "THE RITE DEMANDS", 348, 150, withA(DIM, a), false);
        y = 166;
        for (Object[] req : requirements(s, k)) {
            boolean met = (Boolean) req[1];
            // Three-element rows are plain info lines, wrapped and drawn in their own colour
            // without a star or diamond mark.
            if (req.length > 2) { // instruction line in custom colour
                for (FormattedCharSequence line : font.m_92923_(Component.m_237113_((String) req[0]), 214)) {
                    g.m_280649_(font, line, 348, y, withA((Integer) req[2], a), false);
                    y += 12;
                }
                continue;
            }
            // Met requirements get a star and unmet ones a hollow diamond, both vertically centred
            // on the 12-unit row.
            if (met) star(g, 352, y + 3.5, 3.4, 0xffffd27a, fadeIn); // met: star
            else hollow(g, 352, y + 3.5, 3.2, UNMET, fadeIn);
            g.m_280056_(font, (String) req[0], 362, y, withA(met ? MET : UNMET, a), false);
            y += 12;
        }
    }

    private String scriptureText(State s, int k) {
        // Any k other than 0 or 1 falls to the Open Domain text, which depends on whether it is
        // unlocked.
        return switch (k) {
            case 0 -> tr("label.jujutsuslop.perfect_body_desc_1") + " " + tr("label.jujutsuslop.perfect_body_desc_2") + " " + tr("label.jujutsuslop.perfect_body_desc_3");
            case 1 -> s.cot
                ? tr("label.jujutsuslop.cot_unlocked_1") + " " + tr("label.jujutsuslop.cot_unlocked_3") + " " + tr("label.jujutsuslop.cot_unlocked_4")
                : tr("label.jujutsuslop.cot_flavor_1") + " " + tr("label.jujutsuslop.cot_flavor_2") + " " + tr("label.jujutsuslop.cot_flavor_3") + " " + tr("label.jujutsuslop.cot_flavor_4") + " " + tr("label.jujutsuslop.cot_flavor_5");
            default -> s.od
                ? "Your Domain Expansion's barrier dissolves, imposing your Innate Domain on the world itself -- like painting not on canvas but directly in open air. " + tr("label.jujutsuslop.open_domain_unlocked_4") + " " + tr("label.jujutsuslop.open_domain_unlocked_5") + " " + tr("label.jujutsuslop.open_domain_unlocked_6")
                : "A technique which imposes one's Innate Domain -- their inner world -- on the world itself. This feat has been achieved by only two sorcerers throughout all of history.";
        };
    }

    /** Requirement lines for station k: { text, met }, or { text, met, colour } for plain info lines. */
    private List<Object[]> requirements(State s, int k) {
        List<Object[]> r = new ArrayList<>();
        switch (k) {
            case 0 -> {
                // Once attained, only status info lines remain; the purchase checklist shows only
                // before.
                if (s.perfectBody) {
                    r.add(new Object[]{ "Perfect Body Active", true, 0xffffd27a });
                    r.add(new Object[]{ "Four arms: " + (s.armsVisible ? "shown" : "hidden"), true, TEXT });
                } else {
                    // A vow in the inventory shows as an info line, while grade and ATP stay
                    // checkable rows.
                    if (s.hasVow) r.add(new Object[]{ tr("label.jujutsuslop.binding_vow_held"), true, COLOR[0] });
                    r.add(new Object[]{ tr("label.jujutsuslop.grade_required"), s.grade1 });
                    // The 15-point threshold matches the purchase button's enable condition in
                    // updateButtons.
                    r.add(new Object[]{ "Adv. Tech Points: " + s.atp + "/15", s.atp >= 15 });
                }
            }
            case 1 -> { // COT
                if (s.cot) {
                    r.add(new Object[]{ "Transformation Unlocked", true, COLOR[1] });
                    r.add(new Object[]{ "Press [" + KeyBindings.TRANSFORM_TO_CURSED_OBJECT.m_90863_().getString() + "] to shed your form", true, TEXT });
                } else {
                    // The 20-point threshold matches the unlock button's enable condition.
                    r.add(new Object[]{ "Adv. Tech Points: " + s.atp + "/20", s.atp >= 20 });
                }
            }
            default -> { // Open Domain
                if (s.od) {
                    r.add(new Object[]{ tr(s.odOpen ? "label.jujutsuslop.open_domain_status_active"
                        : "label.jujutsuslop.open_domain_status_inactive"), true, s.odOpen ? 0xffffd27a : DIM });
                    // When the mapping check returns true, "Not set" is shown instead of a key
                    // name.
                    String key = KeyBindings.TOGGLE_OPEN_DOMAIN.m_90862_() ? "Not set" : KeyBindings.TOGGLE_OPEN_DOMAIN.m_90863_().getString();
                    r.add(new Object[]{ "Toggle with [" + key + "]", true, TEXT });
                    // The break leaves the switch, skipping the locked checklist below.
                    break;
                }
                // Not yet unlocked: list what remains.
                r.add(new Object[]{ tr("label.jujutsuslop.open_domain_req_grade"), s.special });
                r.add(new Object[]{ tr("label.jujutsuslop.open_domain_req_witnessed"), s.witnessed });
                r.add(new Object[]{ "Max Domain Refinement (" + s.refinement + "/50)", s.refinement >= 50 });
                r.add(new Object[]{ "Refinement Points: " + s.rp + "/20", s.rp >= 20 });
                r.add(new Object[]{ "Adv. Tech Points: " + s.atp + "/20", s.atp >= 20 });
            }
        }
        return r;
    }

    /** Selector below the orrery: position label, left/right chevrons and one dot per station. */
    private void chevrons(GuiGraphics g, Font font, double time, int lx, int ly) {
        // fy = 253 is shared with the chevron hit test in mouseClicked; the two must stay equal.
        double fy = 253;
        // Position readout: selected numeral out of III.
        String label = ROMAN[selected] + "  /  III";
        g.m_280056_(font, label, CX - font.m_92895_(label) / 2, (int) fy - 4, DefenseFx.mix(COLOR[selected], DIM, 0.3), false);
        DefenseFx.beginGlow(g);
        // ri −1 draws the left chevron at CX − 34, pointing left, and ri +1 draws the right one at
        // CX + 34, pointing right. Hovering widens each arrow by 1.5.
        for (int ri = -1; ri <= 1; ri += 2) { // left and right chevrons
            double x = CX + ri * 34, w = 4;
            double hover = Math.abs(lx - x) < 10 && Math.abs(ly - fy) < 9 ? 1 : 0;
            double ww = w + hover * 1.5;
            // Each chevron is two strokes meeting at its tip on the fy line.
            DefenseFx.line(x - ri * ww, fy - 5, x + ri * ww, fy, 2.4, DefenseFx.alpha(COLOR[selected], 0.5 + 0.4 * hover));
            DefenseFx.line(x + ri * ww, fy, x - ri * ww, fy + 5, 2.4, DefenseFx.alpha(COLOR[selected], 0.5 + 0.4 * hover));
        }
        for (int k = 0; k < (perfectBodyOnly ? 1 : 3); k++) {
            // The dots sit 12 apart at CX − 12, CX and CX + 12; the selected one is larger and
            // brighter.
            DefenseFx.dot(CX - 12 + k * 12, fy + 12, k == selected ? 4 : 2.5,
                DefenseFx.alpha(COLOR[k], k == selected ? 0.9 : 0.35));
        }
        DefenseFx.endGlow();
    }

    // ── Marks ───────────────────────────────────────────────────────────────

    private static void star(GuiGraphics g, double x, double y, double r, int color, double a) {
        // A star is two crossing strokes with arms 1.6r long over a soft halo dot.
        DefenseFx.beginGlow(g);
        DefenseFx.line(x - r * 1.6, y, x + r * 1.6, y, 1.6, DefenseFx.alpha(color, 0.9 * a));
        DefenseFx.line(x, y - r * 1.6, x, y + r * 1.6, 1.6, DefenseFx.alpha(color, 0.9 * a));
        DefenseFx.dot(x, y, r * 1.6, DefenseFx.alpha(color, 0.35 * a));
        DefenseFx.endGlow();
    }

    private static void hollow(GuiGraphics g, double x, double y, double r, int color, double a) {
        DefenseFx.beginGlow(g);
        // The four points are top, right, bottom and left; (i + 1) % 4 links the last back to the
        // first, closing the diamond.
        double[][] p = { { x, y - r }, { x + r, y }, { x, y + r }, { x - r, y } };
        for (int i = 0; i < 4; i++) DefenseFx.line(p[i][0], p[i][1], p[(i + 1) % 4][0], p[(i + 1) % 4][1], 1.3, DefenseFx.alpha(color, 0.8 * a));
        DefenseFx.endGlow();
    }

    // ── Button state ────────────────────────────────────────────────────────

    /** Shows the front station's rite buttons once the orrery has settled, and pins them bottom-right. */
    private void updateButtons(State s, int px, int py) {
        // Buttons stay hidden while turning and for 0.9 time units after the tab opens.
        boolean ready = settled() && now() - opened > 0.9;
        boolean pb = ready && selected == 0;
        boolean cot = !perfectBodyOnly && ready && selected == 1;
        boolean od = !perfectBodyOnly && ready && selected == 2;
        // The first flag assigned shows the button, and the second enables it. The three Perfect
        // Body buttons' show conditions exclude each other (not purchased, purchased, attained),
        // and the station checks keep the others apart, so at most one button is shown at a time.
        purchaseButton.f_93624_ = pb && !s.vowPurchased && !s.perfectBody;
        // A shown but disabled purchase button gets a reason tooltip in renderTooltips.
        purchaseButton.f_93623_ = s.pbRule && !s.perfectBody && !s.hasVow && !s.vowPurchased && s.atp >= 15 && s.grade1;
        recoverVowButton.f_93624_ = pb && s.vowPurchased && !s.perfectBody;
        // Recovery is only enabled while the purchased vow is missing from the inventory.
        recoverVowButton.f_93623_ = s.pbRule && s.vowPurchased && !s.perfectBody && !s.hasVow;
        toggleFourArmsButton.f_93624_ = pb && s.perfectBody;
        // The arms toggle is always enabled once shown; its label is flipped here to match the
        // synced visibility.
        toggleFourArmsButton.f_93623_ = true;
        toggleFourArmsButton.m_93666_(Component.m_237115_(s.armsVisible ? "button.jujutsuslop.toggle_four_arms_hide"
            : "button.jujutsuslop.toggle_four_arms_show"));
        transformUnlockButton.f_93624_ = cot && !s.cot;
        transformUnlockButton.f_93623_ = s.cotRule && s.atp >= 20;
        // A restricted technique hides the Open Domain button entirely instead of disabling it.
        unlockOpenDomainButton.f_93624_ = od && s.odRule && !s.restricted && !s.od;
        unlockOpenDomainButton.f_93623_ = s.odRule && s.canUnlockOd;
        for (Rite b : new Rite[] { purchaseButton, recoverVowButton, toggleFourArmsButton, transformUnlockButton,
                unlockOpenDomainButton }) {
            // Every button is re-pinned each frame, so they follow the zone when the origin moves.
            b.m_252865_(px + 376);
            b.m_253211_(py + 280);
        }
    }

    // ── Rite button: a dark tile with accent rules and a travelling sweep ───

    private final class Rite extends Button {
        /**
         * The station index picks the accent colour and the burst colour.
         */
        private final int station;
        Rite(int x, int y, Component label, int station, Runnable run) {
            // Particle bursts go to local coordinates (CX, 280), near the button row.
            super(x, y, 190, 20, label, b -> { run.run();
                heaven.ascend(CX, 280, COLOR[station]); }, f_252438_);
            this.station = station;
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            int color = COLOR[station];
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            // Hover styling only applies while the button is enabled.
            boolean hover = m_198029_() && f_93623_;
            double t = now();
            // Dark gradient tile, dimmer while inactive.
            int tileTop = f_93623_ ? 0xd0120a1e : 0xb00a0810;
            int tileBot = f_93623_ ? 0xd0080510 : 0xb0060508;
            g.m_280024_(x, y, x + w, y + h, tileTop, tileBot);
            // Edge rules, end diamonds and, while active, a travelling sweep.
            DefenseFx.beginGlow(g);
            int c = f_93623_ ? color : 0xff5a5468;
            DefenseFx.line(x + 6, y + 0.5, x + w - 6, y + 0.5, hover ? 4 : 2.5, DefenseFx.alpha(c, hover ? 0.8 : 0.45));
            DefenseFx.line(x + 6, y + h - 0.5, x + w - 6, y + h - 0.5, hover ? 4 : 2.5, DefenseFx.alpha(c, hover ? 0.8 : 0.45));
            for (int end = 0; end < 2; end++) { // diamond at each end
                double dx = end == 0 ? x + 3 : x + w - 3, dy = y + h / 2.0;
                double[][] p = { { dx, dy - 5 }, { dx + 3, dy }, { dx, dy + 5 }, { dx - 3, dy } };
                for (int i = 0; i < 4; i++) DefenseFx.line(p[i][0], p[i][1], p[(i + 1) % 4][0], p[(i + 1) % 4][1], 1.4, DefenseFx.alpha(c, 0.8));
            }
            if (f_93623_) {
                // The sweep moves 60 units per time unit and wraps every w + 40 units. The −20
                // offset lets it enter and leave past the tile's edges, and the next line clamps
                // it inside the tile.
                double sweep = (x + (t * 60) % (w + 40)) - 20;
                DefenseFx.line(Math.max(x, sweep - 18), y + h / 2.0, Math.min(x + w, sweep), y + h / 2.0, h, DefenseFx.alpha(color, hover ? 0.16 : 0.08));
            }
            DefenseFx.endGlow();
            String label = m_6035_().getString();
            // The label scale is capped at 1 so the label fits in w − 20 = 170 units; a 200-wide
            // label gets 0.85. The max of 1 avoids a zero divisor for an empty label.
            float fit = Math.min(1f, (w - 20f) / Math.max(1, font.m_92895_(label)));
            // The label is centred horizontally using its scaled width and vertically as an
            // 8-unit-high line.
            big(g, font, label, x + w / 2f - font.m_92895_(label) * fit / 2f, y + (h - 8f * fit) / 2f,
                fit, f_93623_ ? (hover ? 0xffffffff : TEXT) : 0xff6a6478);
        }
    }

    // ── Input ───────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (perfectBodyOnly) return false; // one station: no orrery to turn, no chevrons
        if (button != 0) return false;
        // px/py hold the absolute origin here, because render restores them.
        double lx = mx - px, ly = my - py;
        // Clicks outside the W × H zone are left for other handlers.
        if (lx < 0 || ly < 0 || lx >= W || ly >= H) return false;
        double fy = 253;
        if (Math.abs(ly - fy) < 9) {
            // These hit boxes match the chevron hover boxes drawn in chevrons.
            if (Math.abs(lx - (CX - 34)) < 10) { select(Math.floorMod(selected - 1, 3)); return true; }
            if (Math.abs(lx - (CX + 34)) < 10) { select(Math.floorMod(selected + 1, 3)); return true; }
        }
        for (int k = 0; k < (perfectBodyOnly ? 1 : 3); k++) {
            if (k == selected) continue; // the front station is read, not clicked
            // The final seats are used (appear 1, reveal ignored), so clicks during the entrance
            // target where the stations will settle.
            double x = sx(k, 1.0) - px, y = sy(k, 1.0) - py;
            double r = STATION_R * scaleOf(k);
            // A hit is either within 1.2 times the scaled radius, or in the 120-wide, 20-tall band
            // under the station where its nameplate is drawn.
            if (Math.hypot(lx - x, ly - y) < r * 1.2 || (Math.abs(lx - x) < 60 && ly > y + r && ly < y + r + 20)) {
                select(k); return true; // click a relic — or its nameplate — to bring it before you
            }
        }
        return false;
    }

    @Override
    public boolean onMouseScrolled(double mx, double my, double delta) {
        // Scrolling down turns forward and scrolling up turns back. The scroll is always consumed;
        // on the Perfect Body page select ignores the change.
        select(Math.floorMod(selected + (delta < 0 ? 1 : -1), 3));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Left / Right arrows turn the orrery.
        if (keyCode == 263) { select(Math.floorMod(selected - 1, 3)); return true; }
        // Other keys return false so they reach the remaining handlers.
        if (keyCode == 262) { select(Math.floorMod(selected + 1, 3)); return true; }
        return false;
    }

    @Override
    public void renderTooltips(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        Player player = Minecraft.m_91087_().f_91074_;
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();
        // The tooltip origin is the caller's; this.px is the absolute origin restored by render,
        // so fx/fy below are local too.
        int lx = mx - px, ly = my - py;
        boolean overTitle = lx >= 10 && lx < 236 && ly >= 147 && ly < 180;
        double fx = sx(selected, 1.0) - this.px, fy = sy(selected, 1.0) - this.py;
        // The front station's scale is 1, so the unscaled STATION_R is its radius.
        boolean overFront = Math.hypot(lx - fx, ly - fy) < STATION_R;
        // The front tooltip waits until the turn settles, matching when the buttons appear.
        if (settled() && (overTitle || overFront)) {
            switch (selected) {
                case 0 -> JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[0], "Perfect Body",
                    "Perfect Body gives you four arms and an extra mouth. You chant 50% faster, gain health and durability, and can use your technique while maintaining Hollow Wicker Basket.",
                    "Requires Grade 1 and 15 Advanced Jujutsu Points. Buy the Binding Vow, weaken Mahito, and use it on him to complete the pact. Recovery of a lost purchased vow is free.");
                case 1 -> {
                    String transformKey = KeyBindings.TRANSFORM_TO_CURSED_OBJECT.m_90862_() ? "Not set" : KeyBindings.TRANSFORM_TO_CURSED_OBJECT.m_90863_().getString();
                    String toggleKey = KeyBindings.TOGGLE_ABSORBED_TECHNIQUE.m_90862_() ? "Not set" : KeyBindings.TOGGLE_ABSORBED_TECHNIQUE.m_90863_().getString();
                    JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[1], "Cursed Object Transformation",
                        "Cursed Object Transformation allows players to turn themselves into a cursed object. You may do so by pressing [" + transformKey + "]. Using the item on a sorcerer, incarnated sorcerer, or curse user with less than 50 health will feed it to them, allowing you to take over their body and call upon their innate technique as a secondary technique.",
                        "Toggle your vessel's technique using [" + toggleKey + "].");
                }
                default -> {
                    String odKey = KeyBindings.TOGGLE_OPEN_DOMAIN.m_90862_() ? "Not set" : KeyBindings.TOGGLE_OPEN_DOMAIN.m_90863_().getString();
                    JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[2], "Open Domain",
                        "An Open Domain has greater range without trapping enemies. With the clash overhaul enabled, it wears down closed barriers from the outside. Hardened barriers resist this pressure. Output and refinement still decide the caster's strength; an open domain does not guarantee victory.",
                        "Toggle your open domain using [" + odKey + "].");
                }
            }
            return;
        }
        for (int k = 0; k < (perfectBodyOnly ? 1 : 3); k++) {
            if (k == selected) continue;
            double x = sx(k, 1.0) - this.px, y = sy(k, 1.0) - this.py;
            // The side-station hover radius matches the click radius in mouseClicked.
            if (Math.hypot(lx - x, ly - y) < STATION_R * scaleOf(k) * 1.2) {
                JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[k], ROMAN[k] + "  " + TITLE[k],
                    "Click to bring this ascension before you. Scroll or use the arrow keys to turn the orrery.");
                return;
            }
        }
        // A disabled purchase button explains why; the first true condition wins, in the order:
        // attained, vow held, grade missing, cost.
        if (purchaseButton.f_93624_ && !purchaseButton.f_93623_ && purchaseButton.m_274382_()) {
            // These flags are read straight from the player here instead of through state().
            boolean perfectBody = player != null && player.getPersistentData().m_128471_("perfect_body");
            boolean hasVow = player != null && player.m_150109_().f_35974_.stream()
                .anyMatch(s -> s.m_41720_() == ModItems.BINDING_VOW.get());
            String tipKey = perfectBody ? "tooltip.jujutsuslop.perfect_body_already"
                : hasVow ? "tooltip.jujutsuslop.binding_vow_already_owned"
                : !hasGrade1Advancement(player) ? "tooltip.jujutsuslop.grade_required_tip"
                : "tooltip.jujutsuslop.perfect_body_cost";
            // The number 15 is passed as the translation's format argument.
            JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[0], "Perfect Body", Component.m_237110_(tipKey, 15).getString());
        }
        if (transformUnlockButton.f_93624_ && !transformUnlockButton.f_93623_ && transformUnlockButton.m_274382_()) {
            JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[1], "Cursed Object Transformation", Component.m_237115_("tooltip.jujutsuslop.cot_no_atp").getString());
        }
        if (unlockOpenDomainButton.f_93624_ && !unlockOpenDomainButton.f_93623_ && unlockOpenDomainButton.m_274382_()) {
            // A fresh snapshot is taken, because tooltips run outside render's State.
            State s = state();
            // Checks run in the order witnessed, grade, refinement, RP; when all of them pass, the
            // missing ATP is the remaining cause. When the technique is restricted the button is
            // hidden, so this is never reached.
            String tipKey = !s.witnessed ? "tooltip.jujutsuslop.open_domain_not_witnessed"
                : !s.special ? "tooltip.jujutsuslop.open_domain_no_grade"
                : s.refinement < 50 ? "tooltip.jujutsuslop.open_domain_no_refinement"
                : s.rp < 20 ? "tooltip.jujutsuslop.open_domain_no_rp"
                : "tooltip.jujutsuslop.open_domain_no_atp";
            JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[2], "Open Domain",
                Component.m_237110_(tipKey, 15).getString());
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static String tr(String key) { return Component.m_237115_(key).getString(); }

    /**
     * Alpha is clamped to 4..255 and then replaces the top byte; for example, withA(0xffe9e2f2,
     * 128) gives 0x80e9e2f2.
     */
    private static int withA(int color, int a) { return (Math.max(4, Math.min(255, a)) << 24) | (color & 0x00ffffff); }

    /**
     * Push, translate, scale and draw at the origin, then pop, so the scale never leaks into later
     * drawing.
     */
    private static void big(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1f);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static void fitBig(GuiGraphics g, Font font, String s, float x, float y, float w, float size, int color) {
        // The scale is the smaller of size and w / text width; a 180-wide title in 218 units gets
        // about 1.21 instead of 1.5. The max of 1 guards an empty string.
        big(g, font, s, x, y, Math.min(size, w / Math.max(1, font.m_92895_(s))), color);
    }

    // ── Progression checks ──────────────────────────────────────────────────

    private boolean hasGrade1Advancement(Player player) {
        // Only a server player can be checked; anywhere else the check passes.
        if (player instanceof ServerPlayer sp) {
            // The advancement is looked up by id in the server's advancement registry.
            Advancement adv = sp.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_1"));
            // An id missing from the registry counts as not earned.
            if (adv == null) return false;
            // The result is the player's completion state for that advancement.
            return sp.m_8960_().m_135996_(adv).m_8193_();
        }
        return true;
    }

    private boolean hasSpecialGradeAdvancement(Player player) {
        // Only a server player can be checked; anywhere else the check passes.
        if (player instanceof ServerPlayer sp) {
            // This is the same lookup as for grade 1, using the special-grade id.
            Advancement adv = sp.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_special"));
            // An advancement missing from the registry counts as not earned.
            if (adv == null) return false;
            return sp.m_8960_().m_135996_(adv).m_8193_();
        }
        return true;
    }

    /** Whether the active technique (or active second technique) is one that seals Open Domain. */
    private static boolean isRestrictedCT(Player player) {
        // With no player, the technique counts as unrestricted.
        if (player == null) return false;
        try {
            // The capability holder is found by class name at runtime; if the class or any field
            // is absent, the catch below treats the technique as unrestricted.
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            // A player without that capability is not restricted.
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return false;

            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            // The field is read as a double and compared against a fixed set of values.
            double ct = (double) ctField.get(vars);
            // A primary-technique match is enough on its own, whatever the secondary state.
            if (ct == 1.0 || ct == 18.0 || ct == 41.0 || ct == 51.0) return true;

            Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct2Field.setAccessible(true);
            double ct2 = (double) ct2Field.get(vars);
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean secondActive = (boolean) secondField.get(vars);

            // The secondary technique only counts while the SecondTechnique flag is true.
            return secondActive && (ct2 == 1.0 || ct2 == 18.0 || ct2 == 41.0 || ct2 == 51.0);
        } catch (Exception e) {
            // Any reflection or cast failure falls back to unrestricted.
            return false;
        }
    }
}
