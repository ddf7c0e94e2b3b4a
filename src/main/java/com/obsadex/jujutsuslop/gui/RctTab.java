/*
 * Draws the Reverse Cursed Technique tab on the client and turns its button clicks into perk
 * purchase or auto-toggle packets for the server. Each frame, render reads the perk state and
 * experience from RctPoints and checks whether the game rule is on. It derives a power level from
 * them and draws the background field, veins, particles and core, then the header, the vitals and
 * four module panels. updateButtons then sets each button's position, visibility, clickability and
 * label. Shared fields carry values between calls: the panel origin, the time the tab opened, the
 * previous frame's perk snapshot, and hover flags that renderTooltips reads after render.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RctPoints;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.rct.RctFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPurchaseRctPerk;
import com.obsadex.jujutsuslop.network.PacketToggleAutoRct;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public class RctTab implements IMenuTab {
    /**
     * Layout runs in panel-local pixels; the core sits at the horizontal centre (CX = 289) and at
     * CY.
     */
    private static final int W = 578, H = 310;
    private static final int CX = W / 2;
    private static final int CY = 165;
    private static final int CORE_R = 42;
    private static final int MW = 190, MH = 114;
    /**
     * Top-left corners of the four module panels, in the same order as TITLE and as the module
     * index given to each Vital. Left modules are at x 10 and right ones at x 378, so each
     * 190-wide panel ends 10 px from its side edge.
     */
    private static final int[][] MODULE = {{10, 44}, {10, 172}, {378, 44}, {378, 172}};
    private static final String[] TITLE = {"OUTPUT", "PROFICIENCY", "AUTO RCT", "BURNOUT RECOVERY"};

    private static final int TEXT = 0xFFE6E8EC;
    private static final int DIM = 0xFF8D929C;

    /**
     * Both auto buttons share module slot 2; updateButtons makes sure only one of them shows at a
     * time.
     */
    private Vital btnOutputUp, btnProfUp, btnUnlockAuto, btnToggleAuto, btnUnlockBurnout;

    private final RctFx.Inflow inflow = new RctFx.Inflow();
    /**
     * opened stays -1 until buildWidgets stamps it and drives every entrance animation through
     * age. pulseAt starts far in the past so that no pulse is drawn until a perk change sets it.
     */
    private double opened = -1, pulseAt = -10;
    private int px, py;
    /**
     * Perk snapshot from the previous frame; it is null until the first render, so opening the tab
     * never fires a pulse by itself.
     */
    private int[] last;
    /**
     * Written during render and read by renderTooltips, so tooltips follow the hover state of the
     * latest frame.
     */
    private boolean expHovered, outputHovered, profHovered;

    @Override public Component getTitle() { return Component.m_237115_("tab.jujutsuslop.rct"); }
    @Override public int getContentHeight() { return 0; }
    @Override public int titleColor() { return 0xFFD6DAE0; }
    @Override public int tabActiveColor() { return 0xFF34373D; }

    private static double now() { return CelestialUi.time(); }

    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        // The origin is stored here too, because the button click handler turns screen coordinates
        // back into panel coordinates with px and py.
        this.px = px; this.py = py;
        // Resetting opened on every rebuild replays the title typing, module slide-in and button
        // delay.
        opened = now();
        List<AbstractWidget> widgets = new ArrayList<>();
        btnOutputUp = new Vital(0, Component.m_237113_("Upgrade Output"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketPurchaseRctPerk(PacketPurchaseRctPerk.Perk.OUTPUT)));
        btnProfUp = new Vital(1, Component.m_237113_("Upgrade Proficiency"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketPurchaseRctPerk(PacketPurchaseRctPerk.Perk.PROFICIENCY)));
        // The cost in this label is only text; updateButtons enforces the 20 exp check when it
        // sets whether the button is clickable. The upgrade labels, by contrast, are rewritten
        // every frame.
        btnUnlockAuto = new Vital(2, Component.m_237113_("Unlock  (20 exp)"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketPurchaseRctPerk(PacketPurchaseRctPerk.Perk.AUTO_RCT)));
        btnToggleAuto = new Vital(2, Component.m_237113_("Toggle Auto RCT"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketToggleAutoRct()));
        btnUnlockBurnout = new Vital(3, Component.m_237113_("Unlock  (20 exp)"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketPurchaseRctPerk(PacketPurchaseRctPerk.Perk.BURNOUT_RECOVERY)));
        widgets.add(btnOutputUp); widgets.add(btnProfUp); widgets.add(btnUnlockAuto);
        widgets.add(btnToggleAuto); widgets.add(btnUnlockBurnout);
        return widgets;
    }

    /**
     * False when there is no client player or when the jujutsucraft unstable effect is not
     * registered; otherwise true only while the player has that effect.
     */
    private static boolean unstable() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "unstable"));
        return fx != null && mc.f_91074_.m_21023_(fx);
    }

    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my, float pt) {
        this.px = px; this.py = py;
        Font font = Minecraft.m_91087_().f_91062_;

        boolean alive = JslopGamerules.isClientReverseCursedTechniqueEnabled();
        int exp = RctPoints.getClientExp();
        float acc = RctPoints.getClientExpAccumulator();
        int outTier = RctPoints.getClientOutputTier();
        int profTier = RctPoints.getClientProficiencyTier();
        boolean autoUnlocked = RctPoints.isClientAutoUnlocked();
        boolean autoOn = RctPoints.isClientAutoEnabled();
        boolean burnUnlocked = RctPoints.isClientBurnoutUnlocked();
        // Burnout is shown only when the feature is on, the recovery perk is owned and the player
        // is unstable.
        boolean burnt = alive && burnUnlocked && unstable();

        double time = now(), age = time - opened;
        // Weighted sum that reaches exactly 1.0 when everything is maxed (0.45 + 0.30 + 0.12 +
        // 0.13). For example, output tier 2 and proficiency tier 1 with nothing unlocked gives
        // 0.18 + 0.075 = 0.255.
        double power = alive ? outTier / 5.0 * 0.45 + profTier / 4.0 * 0.30
                + (autoUnlocked ? 0.12 : 0) + (burnUnlocked ? 0.13 : 0) : 0;
        double beat = alive ? RctFx.beat(time) : 0;

        // Any change in the perk state since the last frame triggers a pulse and a bloom at the core
        int[] now = {outTier, profTier, autoUnlocked ? 1 : 0, autoOn ? 1 : 0, burnUnlocked ? 1 : 0};
        if (last != null) {
            for (int i = 0; i < now.length; i++) {
                if (now[i] != last[i]) {
                    pulseAt = time;
                    // Maps a snapshot index to a module colour: indexes 0 to 2 map to themselves,
                    // the auto toggle (3) shares module 2 and burnout (4) is module 3.
                    int module = Math.min(3, i == 4 ? 3 : (i == 3 ? 2 : i));
                    inflow.bloom(CX, CY, module == 3 ? 0xFFFF4A5C : (module == 2 ? 0xFFCFFFF0 : 0xFFF4F6F8));
                }
            }
        }
        last = now;
        // Fades linearly from 1 to 0 over the 1.2 seconds after the last change.
        double pulse = Math.max(0, 1.0 - (time - pulseAt) / 1.2);

        // Mouse position in panel coordinates, which match the translation applied just below.
        int lx = mx - px, ly = my - py;
        CelestialUi.clip(g, px, py, px + pw, py + ph);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);

        double appear = DefenseFx.ease(age / 1.0);
        RctFx.field(g, 0, 0, W, H, time, CX, CY, lx, ly, beat, power, pulse, burnt, alive);
        // The amount passed to the particle inflow scales with power: 22 at power 0 up to 42 at
        // full power, and 3 when the feature is off.
        inflow.step(time, CX, CY, CORE_R, alive ? 22 + 20 * power : 3, burnt);

        DefenseFx.beginGlow(g);
        RctFx.lifeline(0, W, CY, 22, time, alive, burnt ? 0xFFFF4A5C : 0xFFF4F6F8);
        if (alive) {
            // Vein levels are the fill fraction of each module; an unlocked but disabled auto perk
            // counts as half.
            veins(time, new double[]{outTier / 5.0, profTier / 4.0,
                    autoUnlocked ? (autoOn ? 1.0 : 0.5) : 0.0, burnUnlocked ? 1.0 : 0.0}, appear);
        }
        inflow.draw();
        DefenseFx.endGlow();

        RctFx.core(g, CX, CY, CORE_R, time, beat, power, burnt, pulse, appear, alive);

        header(g, font, exp, time, age, lx, ly);

        if (!alive) {
            String lineA = "REVERSE CURSED TECHNIQUE FEATURES";
            String lineB = "ARE DISABLED IN THIS WORLD.";
            g.m_280056_(font, lineA, CX - font.m_92895_(lineA) / 2, 245, TEXT, false);
            g.m_280056_(font, lineB, CX - font.m_92895_(lineB) / 2, 257, DIM, false);
        } else {
            vitals(g, font, acc, time, beat, burnt);
            for (int i = 0; i < 4; i++) {
                module(g, font, i, time, age, lx, ly,
                        outTier, profTier, autoUnlocked, autoOn, burnUnlocked, burnt);
            }
        }

        // Undoes the panel translation and the clip before the buttons are positioned in screen
        // coordinates.
        g.m_280168_().m_85849_();
        g.m_280618_();

        updateButtons(alive, exp, outTier, profTier, autoUnlocked, autoOn, burnUnlocked, px, py);
    }

    private void header(GuiGraphics g, Font font, int exp, double time, double age, int lx, int ly) {
        g.m_280024_(0, 0, W, 44, 0xD0050507, 0x00050507);
        String title = "REVERSE CURSED TECHNIQUE";
        double reveal = DefenseFx.ease((age - 0.1) / 0.9);
        // Number of title characters to show; with reveal 0.5, 12 of the 24 characters appear. The
        // substring call needs reveal to stay between 0 and 1.
        int shown = (int) Math.round(title.length() * reveal);
        big(g, font, title.substring(0, shown), 14, 9, 1.6f, TEXT);
        g.m_280056_(font, "NEGATIVE  x  NEGATIVE  =  POSITIVE", 15, 29,
                DefenseFx.alpha(0xFF8A8F99, Math.max(0.03, DefenseFx.ease((age - 0.6) / 0.5))), false);

        String value = String.valueOf(exp);
        // The value is drawn at scale 2, so its measured width is doubled to right-align it 12 px
        // from the edge.
        int vw = font.m_92895_(value) * 2;
        big(g, font, value, W - 12 - vw, 18, 2.0f, 0xFFF4F6F8);
        String label = "RCT EXPERIENCE";
        g.m_280056_(font, label, W - 12 - font.m_92895_(label), 7, DIM, false);
        // Hit box for the experience readout in panel coordinates; it covers the label, the value
        // and the indicator.
        expHovered = lx >= 440 && lx < 572 && ly >= 3 && ly < 40;
        JslopTooltip.drawIndicator(g, W - 12 - vw - 20, 22, expHovered, 0xFFC9CED6);

        DefenseFx.beginGlow(g);
        DefenseFx.line(14, 42.5, 14 + 220 * DefenseFx.ease((age - 0.3) / 0.8), 42.5, 3, DefenseFx.alpha(0xFFC9CED6, 0.45));
        if (expHovered) DefenseFx.line(440, 40.5, W - 12, 40.5, 3, DefenseFx.alpha(0xFFC9CED6, 0.5));
        DefenseFx.endGlow();
    }

    private void vitals(GuiGraphics g, Font font, float acc, double time, double beat, boolean burnt) {
        // The accumulator is shown as progress toward the next point out of 125. For example, 50
        // gives 0.4, displayed as "40.0%" and filling 56 of the bar's 140 px.
        double frac = acc / 125.0f;
        String nextLabel = String.format("NEXT POINT  %.1f%%", frac * 100);
        g.m_280056_(font, nextLabel, CX - font.m_92895_(nextLabel) / 2, 52, TEXT, false);
        int bw = 140, bx = CX - bw / 2;
        g.m_280509_(bx, 65, bx + bw, 67, 0xFF24262B);
        g.m_280509_(bx, 65, bx + (int) (bw * frac), 67, 0xFFC9CED6);
        DefenseFx.beginGlow(g);
        DefenseFx.line(bx, 66, bx + bw * frac, 66, 6, DefenseFx.alpha(0xFFF4F6F8, 0.35 + 0.3 * beat));
        DefenseFx.dot(bx + bw * frac, 66, 5, DefenseFx.alpha(0xFFF4F6F8, 0.7));
        DefenseFx.endGlow();
        String hint = "HEAL WITH RCT TO EARN EXPERIENCE";
        g.m_280056_(font, hint, CX - font.m_92895_(hint) / 2, 74, DIM, false);

        // One beat every 0.9 seconds
        int bpm = (int) Math.round(60 / 0.9);
        String bpmStr = String.format("%d BPM", bpm);
        // Scale 1.5 makes the text 1.5 times as wide, so subtracting 0.75 times the unscaled width
        // centres it.
        big(g, font, bpmStr, CX - font.m_92895_(bpmStr) * 0.75f, 262, 1.5f, DefenseFx.alpha(0xFFF4F6F8, 0.85 + 0.15 * beat));
        String state = burnt ? "TECHNIQUE BURNT OUT" : "VITAL SIGNS STABLE";
        g.m_280056_(font, state, CX - font.m_92895_(state) / 2, 280, burnt ? 0xFFFF4A5C : 0xFF8A8F99, false);
    }

    private void veins(double time, double[] level, double appear) {
        double phase = RctFx.phase(time);
        for (int i = 0; i < 4; i++) {
            boolean left = i < 2;
            // Left modules start at their right edge and right modules at their left edge, so each
            // vein leaves from the side facing the core.
            double sx = left ? MODULE[i][0] + MW : MODULE[i][0];
            double sy = MODULE[i][1] + MH / 2.0;
            double ex = CX + (left ? -1 : 1) * CORE_R * 0.9;
            // Top modules (even i) meet the core 12 px above its centre and bottom modules 12 px
            // below.
            double ey = CY + (i % 2 == 0 ? -12 : 12);
            double c1x = sx + (left ? 40 : -40), c2x = ex + (left ? -40 : 40);
            double[] prev = {sx, sy};
            // Position of the travelling glow along the curve. It is 0 to 1 during the first 60%
            // of each phase cycle and above 1 for the rest, when no glow is drawn. Each vein is
            // offset by 0.05 of a cycle.
            double packet = frac(phase - 0.3 + i * 0.05) / 0.6;
            // Cubic Bezier from the module's inner edge to the core, drawn in 26 segments
            for (int s = 1; s <= 26; s++) {
                double t = s / 26.0, u = 1 - t;
                double x = u * u * u * sx + 3 * u * u * t * c1x + 3 * u * t * t * c2x + t * t * t * ex;
                // The y control points sit at the start and end heights, so the curve leaves and
                // enters horizontally.
                double y = u * u * u * sy + 3 * u * u * t * sy + 3 * u * t * t * ey + t * t * t * ey;
                // Gaussian bump centred on the packet position, falling to about 37% brightness
                // 1/7 of the curve away.
                double glow = packet <= 1 ? Math.exp(-Math.pow((t - packet) * 7, 2)) : 0;
                int color = i == 3 ? DefenseFx.mix(0xFFC9CED6, 0xFFFF4A5C, 0.4)
                        : i == 2 ? 0xFFCFFFF0 : 0xFFC9CED6;
                DefenseFx.beam(prev[0], prev[1], x, y, 1.1, color,
                        (0.1 + 0.25 * level[i] + glow * (0.3 + 0.6 * level[i])) * appear);
                prev = new double[]{x, y};
            }
        }
    }

    private void module(GuiGraphics g, Font font, int i, double time, double age, int lx, int ly,
                        int outTier, int profTier, boolean autoUnlocked, boolean autoOn,
                        boolean burnUnlocked, boolean burnt) {
        int x = MODULE[i][0], y = MODULE[i][1];
        // Each module eases in over 0.6 s, starting at 0.25 s and staggered by 0.08 s per index;
        // it is skipped entirely while it is nearly invisible.
        double in = DefenseFx.ease((age - 0.25 - i * 0.08) / 0.6);
        if (in <= 0.01) return;
        // Left modules slide in from 24 px left and right modules from 24 px right, settling at
        // their real position.
        double slide = (1 - in) * (i < 2 ? -24 : 24);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(slide, 0, 0);
        int accent = i == 2 ? 0xFFCFFFF0 : i == 3 ? (burnt ? 0xFFFF4A5C : 0xFFE7B9BD) : 0xFFC9CED6;
        int glass = DefenseFx.alpha(0xFF08090B, 0.8 * in);
        // Together the two quads fill the panel with its top-left and bottom-right corners cut off
        // by 10 px.
        DefenseFx.poly(g, glass, x + 10, y, x + MW, y, x + MW, y + MH - 10, x + MW - 10, y + MH);
        DefenseFx.poly(g, glass, x, y + 10, x + 10, y, x + MW - 10, y + MH, x, y + MH);

        DefenseFx.beginGlow(g);
        DefenseFx.line(x + 10, y + 0.5, x + MW, y + 0.5, 2.5, DefenseFx.alpha(accent, 0.55 * in));
        DefenseFx.line(x, y + 10, x + 10, y, 2.5, DefenseFx.alpha(accent, 0.55 * in));
        // A 20 px highlight travels along the top edge once every 4 seconds, with each module a
        // quarter cycle apart.
        double sweep = frac(time * 0.25 + i * 0.25);
        DefenseFx.line(x + 10 + (MW - 10) * sweep - 20, y + 0.5, x + 10 + (MW - 10) * sweep, y + 0.5,
                3, DefenseFx.alpha(0xFFF4F6F8, 0.6 * in));
        DefenseFx.endGlow();

        String num = new String[]{"I", "II", "III", "IV"}[i];
        g.m_280056_(font, num + "  " + TITLE[i], x + 14, y + 8, DefenseFx.alpha(accent, in), false);
        boolean hoverTitle = lx >= x && lx < x + MW && ly >= y && ly < y + 20;
        // Only the first two modules have tooltips, so only their title hovers are recorded.
        if (i == 0) outputHovered = hoverTitle;
        if (i == 1) profHovered = hoverTitle;
        if (i < 2) JslopTooltip.drawIndicator(g, x + MW - 24, y + 8, hoverTitle, accent);

        int bodyY = y + 24;
        switch (i) {
            case 0, 1 -> {
                int tier = i == 0 ? outTier : profTier;
                int max = i == 0 ? 5 : 4;
                String value = String.format("%.2fx",
                        i == 0 ? RctPoints.getClientOutputMultiplier() : RctPoints.getClientProficiencyDivisor());
                big(g, font, value, x + 14, bodyY, 2.2f, DefenseFx.alpha(0xFFF4F6F8, in));
                g.m_280056_(font, i == 0 ? "HEALING OUTPUT" : "FATIGUE DELAY",
                        x + 14, bodyY + 22, DefenseFx.alpha(DIM, in), false);
                int baseY = bodyY + 60;
                DefenseFx.beginGlow(g);
                for (int t = 0; t < max; t++) {
                    // Bar t sits 15 px right of the previous one and is 5 px taller; for output,
                    // heights run 8, 13, 18, 23, 28.
                    int bx = x + 108 + t * 15, bh = 8 + t * 5;
                    // Owned tiers get a wide soft glow, and unowned ones a thin dim outline.
                    if (t < tier) DefenseFx.line(bx + 5, baseY, bx + 5, baseY - bh, 12, DefenseFx.alpha(0xFFF4F6F8, 0.12 * in));
                    else DefenseFx.line(bx + 5, baseY, bx + 5, baseY - bh, 1, DefenseFx.alpha(0xFF8A8F99, 0.3 * in));
                }
                DefenseFx.endGlow();
                for (int t = 0; t < max; t++) {
                    int bx = x + 108 + t * 15, bh = 8 + t * 5;
                    g.m_280509_(bx, baseY - bh, bx + 10, baseY,
                            t < tier ? DefenseFx.alpha(0xFFC9CED6, in) : DefenseFx.alpha(0xFF24262B, in));
                }
                g.m_280056_(font, "TIER " + tier + " / " + max, x + 14, bodyY + 40, DefenseFx.alpha(TEXT, in), false);
            }
            case 2 -> {
                String status = !autoUnlocked ? "SEALED" : (autoOn ? "ONLINE" : "OFFLINE");
                int sc = !autoUnlocked ? DIM : (autoOn ? 0xFFCFFFF0 : 0xFF8A8F99);
                status(g, font, x + 14, bodyY, status, sc, autoUnlocked && autoOn, time, in);
                wrap(g, font, "Automatically use Reverse Cursed Technique when you take damage.",
                        x + 14, bodyY + 18, MW - 26, DefenseFx.alpha(TEXT, in));
            }
            default -> {
                String status = !burnUnlocked ? "SEALED" : (burnt ? "TECHNIQUE BURNT OUT" : "TECHNIQUE STABLE");
                int sc = !burnUnlocked ? DIM : (burnt ? 0xFFFF4A5C : 0xFFC9CED6);
                status(g, font, x + 14, bodyY, status, sc, burnUnlocked, time, in);
                wrap(g, font, "Use Reverse Cursed Technique to recover your Cursed Technique from burnout after using Domain Expansion.",
                        x + 14, bodyY + 18, MW - 26, DefenseFx.alpha(TEXT, in));
            }
        }
        g.m_280168_().m_85849_();
    }

    private static void status(GuiGraphics g, Font font, int x, int y, String text, int color,
                               boolean live, double time, double in) {
        DefenseFx.beginGlow(g);
        // Live states breathe at sin(time * 4); others keep a fixed dim halo.
        double pulse = live ? 0.6 + 0.4 * Math.sin(time * 4) : 0.3;
        DefenseFx.dot(x + 3, y + 3.5, 7, DefenseFx.alpha(color, 0.35 * pulse * in));
        DefenseFx.dot(x + 3, y + 3.5, 2.4, DefenseFx.alpha(color, 0.9 * in));
        DefenseFx.endGlow();
        g.m_280056_(font, text, x + 12, y, DefenseFx.alpha(color, in), false);
    }

    private void updateButtons(boolean alive, int exp, int outTier, int profTier,
                               boolean autoUnlocked, boolean autoOn, boolean burnUnlocked, int px, int py) {
        // Buttons stay hidden for the first 0.7 s after opening, so they appear after the modules
        // have slid in, and they stay hidden while the feature is off.
        boolean ready = alive && (now() - opened > 0.7);
        place(btnOutputUp, 0, px, py);
        place(btnProfUp, 1, px, py);
        place(btnUnlockAuto, 2, px, py);
        place(btnToggleAuto, 2, px, py);
        place(btnUnlockBurnout, 3, px, py);

        btnOutputUp.f_93624_ = ready;
        // The tier cap and the 5 exp cost are checked here only to grey the button out.
        btnOutputUp.f_93623_ = outTier < 5 && exp >= 5;
        btnOutputUp.m_93666_(Component.m_237113_(outTier < 5 ? "Upgrade  (5 exp)" : "Maxed"));

        btnProfUp.f_93624_ = ready;
        btnProfUp.f_93623_ = profTier < 4 && exp >= 5;
        btnProfUp.m_93666_(Component.m_237113_(profTier < 4 ? "Upgrade  (5 exp)" : "Maxed"));

        btnUnlockAuto.f_93624_ = ready && !autoUnlocked;
        btnUnlockAuto.f_93623_ = !autoUnlocked && exp >= 20;

        // The toggle has no cost, so only its visibility and label change.
        btnToggleAuto.f_93624_ = ready && autoUnlocked;
        btnToggleAuto.m_93666_(Component.m_237113_(autoOn ? "Disable Auto RCT" : "Enable Auto RCT"));

        btnUnlockBurnout.f_93624_ = ready && !burnUnlocked;
        btnUnlockBurnout.f_93623_ = !burnUnlocked && exp >= 20;
    }

    private static void place(Vital b, int module, int px, int py) {
        // Buttons live in screen space, so the panel origin is added. At width 166 the button
        // leaves 12 px on each side of the 190 px module, and its top is 28 px above the module
        // bottom.
        b.m_252865_(px + MODULE[module][0] + 12);
        b.m_253211_(py + MODULE[module][1] + MH - 28);
    }

    @Override
    public void renderTooltips(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        // Tooltips are checked in priority order, experience first, using the flags set by the
        // last render.
        if (!JslopGamerules.isClientReverseCursedTechniqueEnabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        if (expHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFFC9CED6, "RCT Experience",
                    "Heal yourself with Reverse Cursed Technique to earn RCT Experience. Spend it on the upgrades in this tab.");
        } else if (outputHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFFC9CED6, "RCT Output",
                    "Adds 5% bonus healing per tier, up to 25% at tier V. Jujutsu Craft's base healing and cursed energy costs are unchanged.");
        } else if (profHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFFC9CED6, "RCT Proficiency",
                    "Reduces the Fatigue gained from healing, so you can heal for longer before becoming fatigued.");
        }
    }

    /**
     * Scales around the given top-left point, so the drawn width is the font width times size.
     */
    private static void big(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static void wrap(GuiGraphics g, Font font, String s, int x, int y, int w, int color) {
        // Splits the text to the given width and steps down 10 px per line.
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(s), w)) {
            g.m_280649_(font, line, x, y, color, false);
            y += 10;
        }
    }

    /**
     * Fractional part in the range [0, 1), also for negatives: frac(-0.25) is 0.75.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /**
     * Themed button that remembers its module, so its colour and click burst match that panel.
     */
    private final class Vital extends Button {
        private final int module;

        Vital(int module, Component label, Runnable run) {
            super(0, 0, 166, 20, label, button -> {
                run.run();
                // Converts the button centre (half of 166 by 20) back into panel coordinates for
                // the particle burst, using the origin stored by the tab.
                inflow.burst(button.m_252754_() - px + 83, button.m_252907_() - py + 10,
                        module == 3 ? 0xFFFF4A5C : (module == 2 ? 0xFFCFFFF0 : 0xFFF4F6F8), 24);
            }, Button.f_252438_);
            this.module = module;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            int color = module == 2 ? 0xFFCFFFF0 : (module == 3 ? 0xFFFF8A94 : 0xFFF4F6F8);
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            // Hover highlighting applies only while the button is clickable.
            boolean hover = m_198029_() && f_93623_;

            g.m_280024_(x, y, x + w, y + h,
                    f_93623_ ? 0xE0121418 : 0xB00A0B0D,
                    f_93623_ ? 0xE00A0B0E : 0xB0070809);
            DefenseFx.beginGlow(g);
            int c = f_93623_ ? color : 0xFF4A4D54;
            DefenseFx.line(x, y + 0.5, x + w, y + 0.5, hover ? 4 : 2.2, DefenseFx.alpha(c, hover ? 0.8 : 0.4));
            DefenseFx.line(x, y + h - 0.5, x + w, y + h - 0.5, hover ? 4 : 2.2, DefenseFx.alpha(c, hover ? 0.8 : 0.4));

            // Short ECG trace running along the bottom edge of active buttons
            if (f_93623_) {
                // The trace head crosses the button once per 0.9 s, the same period as the BPM
                // readout.
                double head = frac(RctTab.now() / 0.9) * w;
                double[] prev = null;
                // The last 26 px behind the head is sampled every 1.5 px and mapped onto 0.02 to
                // 0.62 of the ECG waveform, scaled to 5 px of height.
                for (double u = Math.max(0, head - 26); u <= head; u += 1.5) {
                    double v = RctFx.ecg((u - head + 26) / 26.0 * 0.6 + 0.02) * 5.0;
                    double[] p = {x + u, y + h - 1 - v};
                    if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.3,
                            DefenseFx.alpha(color, hover ? 0.8 : 0.45));
                    prev = p;
                }
            }
            DefenseFx.endGlow();

            String label = m_6035_().getString();
            // Shrinks the label to fit within 14 px less than the button width; a 180 px label
            // gets fit 152/180, about 0.84. The max(1, ...) keeps an empty label from dividing by
            // zero.
            float fit = Math.min(1f, (w - 14f) / Math.max(1, font.m_92895_(label)));
            RctTab.big(g, font, label,
                    x + w / 2f - font.m_92895_(label) * fit / 2f,
                    y + (h - 8f * fit) / 2f, fit,
                    f_93623_ ? (hover ? 0xFFFFFFFF : 0xFFE6E8EC) : 0xFF5E626A);
        }
    }
}
