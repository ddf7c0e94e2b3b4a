package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.domain.BreakFx;
import com.obsadex.jujutsuslop.client.vessel.VesselFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;

import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    private int selected;
    private boolean nested;

    private float pointerX = 225.0F;
    private float pointerY = 222.0F;

    private double energy;
    private double capacity;
    private double experience;
    private boolean available;

    // Vessel scene: smoothed camera target and framing.
    private final VesselFx.Motes vesselMotes = new VesselFx.Motes();
    private final double[] vTarget = {0.0, 0.95, 0.0};
    private double vDist = 5.0;
    private double vF = 740.0;
    private double vCx = 360.0;
    private double vCy = 262.0;
    private double vYaw;
    private double vDim;
    private double vOpen;
    private long surgeAt; // nanos of a training surge; 0 = idle
    private long surgeShown;
    private BlackFlashFx.Camera vesselCam;

    // Breakthrough scene: smoothed camera target and framing.
    private final BreakFx.Motes breakMotes = new BreakFx.Motes();
    private final double[] bTarget = BreakFx.OVERVIEW.clone();
    private double bDist = 10.0;
    private double bF = 560.0;
    private double bCx = 360.0;
    private double bCy = 232.0;
    private double bYaw;
    private double bDim;
    private double bOpen;
    private double bMix;
    private double bStudy;
    private int bScene = -1;
    private int realizeIdx = -1;
    private long realizeAt;
    private long realizeShown;

    private void vesselChrome(GuiGraphics g, double t, double opening) {
        boolean hr = HeavenlyRestrictionGuide.active();
        boolean ref = referenceOpen();
        // The vessel camera only focuses on a track while nested, with the reference panel closed
        // and the selection below 6.
        boolean open = nested && !ref && selected < 6;
        int c = VesselFx.accent(hr);
        double[] aim = open ? VesselFx.anchor(selected, hr) : new double[]{0, 0.95, 0};
        for (int q = 0; q < 3; q++)
            vTarget[q] += (aim[q] - vTarget[q]) * 0.07;
        vDist += ((open ? 2.4 : 5.0) - vDist) * 0.07;
        vF += ((open ? 620 : 740) - vF) * 0.07;
        vCx += ((open ? 232 : 360) - vCx) * 0.07;
        vCy += ((open ? 214 : 262) - vCy) * 0.07;
        vDim += ((ref ? 1 : 0) - vDim) * 0.10;
        vOpen += ((open ? 1 : 0) - vOpen) * 0.07;
        // Yaw blends a slow sine sway, the pointer's offset from the 360 centre (±0.25 at the
        // edges) and, when a track is open, a turn against that track's anchor x.
        vYaw += (Math.sin(t * 0.16) * 0.34 + (pointerX - 360.0) / 720.0 * 0.5
                + (open ? -VesselFx.anchor(selected, hr)[0] * 1.3 : 0) - vYaw) * 0.05;
        BlackFlashFx.Camera cam = vesselCam = new BlackFlashFx.Camera(vYaw,
                0.060 + (pointerY - 240.0) / 480.0 * 0.060, vDist, vF, vCx, vCy);

        float[] res = new float[6];
        for (int i = 0; i < 6; i++)
            res[i] = allocation(i) / 20.0F;
        // Under Heavenly Restriction the gauge shows the unused share of track 0, so level 5 of 20
        // gives 1 - 0.25 = 0.75. Otherwise it is energy over capacity, and a zero capacity gives 0
        // to avoid dividing by zero.
        double fill = hr ? 1.0F - res[0] : capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
        int hot = -1;
        if (!nested)
            for (GuiEventListener w : m_6702_())
                if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 6
                        && b.m_274382_())
                    hot = b.index;
        // A surge fades linearly over 1.2 s (1.2e9 ns): 0.6 s after surgeAt this is 0.5, and it is
        // 0 from 1.2 s on.
        double burst = surgeAt == 0 ? 0 : Math.max(0, 1 - (System.nanoTime() - surgeAt) / 1_200_000_000.0);
        // Scene visibility starts once opening passes 0.45 and is full at 1.85. For example,
        // opening 1.15 gives 0.5.
        double prog = Mth.m_14008_((opening - 0.45) / 1.4, 0, 1);

        VesselFx.background(g, 720, 480, t, cam, vTarget, res, fill,
                open ? selected : -1, hot, hr, burst, vDim, prog);
        double viz = prog * (1 - vDim);

        VesselFx.gauge(g, cam, vTarget, t, hr ? res[0] : fill, hr, viz * (1 - 0.80 * vOpen));
        vesselMotes.render(g, cam, vTarget, t, hr, res[1], res[2],
                hr ? 1.0F - res[0] : 1.0, viz);
        // The mote burst fires once per surge, because surgeShown records it. A surge that arrives
        // while no track is open stays pending until one is.
        if (surgeAt != 0 && surgeShown != surgeAt && open) {
            surgeShown = surgeAt;
            double[] ep = VesselFx.anchor(selected, hr);
            double[] ps = VesselFx.project(cam, vTarget, ep[0], ep[1], ep[2]);
            vesselMotes.burst(ps[0], ps[1], 80);
        }
        if (!nested && viz > 0.02) {
            for (int i : visibleItems()) {
                if (isReferenceIndex(i))
                    continue;
                int[] tb = vesselSlot(i);
                // Slots left of the 360 centre attach the leader to their right edge and point
                // right. Slots on the right attach at their left edge.
                boolean left = tb[0] < 360;
                VesselFx.leader(g, cam, vTarget, i, hr, left ? tb[0] + tb[2] : tb[0], tb[1] + tb[3] / 2.0,
                        left ? 1 : -1, t, i == hot ? 1.0 : 0.15 + 0.5 * res[i], viz);
            }
        }
        if (open && viz > 0.02)
            VesselFx.leader(g, cam, vTarget, selected, hr, 440, 236, -1, t,
                    0.90 + 0.10 * Math.sin(t * 2.0), viz * vOpen);

        // Status bar
        g.m_280024_(0, 0, 720, 72, 0xE6010204, 0x90010204);
        g.m_280024_(0, 72, 720, 124, 0x90010204, 0x00010204);
        text(g, hr ? "HEAVENLY RESTRICTION" : "CURSED ENERGY", 22, 19,
                DefenseFx.alpha(c, 0.80));
        // The title is drawn twice, and the darker copy offset by 1 px acts as a shadow.
        large(g, "Jujutsu Status", 22, 36, 1.8F, 0xC0000000);
        large(g, "Jujutsu Status", 21, 35, 1.8F, vText(true));
        String name = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName();
        text(g, f_96547_.m_92834_(name, 160), 480, 25, vText(true));
        text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41,
                available ? c : 0xFF8B9BAF);
        // Masking off the alpha byte makes the rule fade to transparent at its outer ends and
        // reach full strength at the centre diamond.
        g.m_280024_(20, 66, 360, 67, c & 0xFFFFFF, DefenseFx.alpha(c, 0.70));
        g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(c, 0.70), c & 0xFFFFFF);
        diamond(g, 360, 66, 3, c);
    }

    private void vesselBody(GuiGraphics g, double t) {
        CompoundTag p = PacketProgressionSnapshot.client;
        boolean hr = HeavenlyRestrictionGuide.active();
        int c = VesselFx.accent(hr);
        int hot = VesselFx.hot(hr);

        int txt = vText(true);
        int mut = vText(false);

        String[][] metrics = {
                { "TRAINING POINTS", p.m_128441_("points") ? p.m_128451_("points") + "" : "--" },
                { "EXPERIENCE", number(experience) },
                { hr ? "INNATE CE" : "ENERGY CAPACITY",
                        number(hr ? p.m_128459_("innateCE") : capacity) }
        };
        String training = "Every 100 Experience earns a training point. Ten qualifying combat lessons earn another. Investing never spends your Experience.";
        if (!nested) {
            text(g, "02 / " + tabName(1).toUpperCase(Locale.ROOT), 28, 124,
                    DefenseFx.alpha(c, 0.85));
            String head = hr ? "PHYSICAL MASTERY" : "INVESTMENTS";
            text(g, head, 692 - f_96547_.m_92895_(head), 124, mut);
            g.m_280024_(20, 306, 236, 447, 0x00010204, 0xD8010204);

            for (int i = 0; i < 3; i++) {
                int my = 316 + i * 15;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(28.0F, my + 1, 0.0F);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                text(g, metrics[i][0], 0, 0, mut);
                g.m_280168_().m_85849_();
                text(g, metrics[i][1], 224 - f_96547_.m_92895_(metrics[i][1]), my, txt);
                // dotted leader between the label and its value
                for (int x = 28 + (int) (f_96547_.m_92895_(metrics[i][0]) * 0.7) + 4;
                        x < 220 - f_96547_.m_92895_(metrics[i][1]); x += 3)
                    g.m_280509_(x, my + 6, x + 1, my + 7, DefenseFx.alpha(c, 0.25));
            }

            text(g, "TRAINING POINTS", 28, 368, c);
            wrap(g, training, 28, 381, 198, 0.75F, mut);

            double ratio = hr ? allocation(0) / 20.0
                    : capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
            // The percentage shows "--" when the status is unavailable, except under Heavenly
            // Restriction, where it does not depend on live energy.
            String pct = !available && !hr ? "--" : Math.round(ratio * 100.0) + "%";
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(360.0F, 418.0F, 0.0F);
            g.m_280168_().m_85841_(1.6F, 1.6F, 1.0F);
            centered(g, pct, 0, 1, 0xC0000000);
            centered(g, pct, 0, 0, hot);
            g.m_280168_().m_85849_();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(360.0F, 437.0F, 0.0F);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
            String sub = (hr ? "RESTRICTION  /  "
                    + (p.m_128471_("hrComplete") ? "ZERO CURSED ENERGY" : "AWAKENING THE BODY")
                    : "RESERVES  /  " + number(energy) + " / " + number(capacity) + " CE")
                    + "  /  " + (hr ? "PHYSICAL TRAINING / LIVE" : "CURSED ENERGY / LIVE");
            centered(g, sub, 0, 0, c);
            g.m_280168_().m_85849_();

            g.m_280024_(484, 306, 700, 447, 0x00010204, 0xD8010204);
            int look = -1;
            // Only the last hovered non-reference button in the list is described.
            for (GuiEventListener w : m_6702_())
                if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 6
                        && !isReferenceIndex(b.index) && b.m_274382_())
                    look = b.index;
            if (look >= 0) {
                text(g, itemName(look).toUpperCase(Locale.ROOT), 494, 316, hot);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(494.0F, 329.0F, 0.0F);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                text(g, region(look) + "  /  LEVEL " + allocation(look) + " OF 20", 0, 0, c);
                g.m_280168_().m_85849_();
                ProgressionGuide.Entry[] entries = ProgressionGuide.action(1, look, 0);
                if (entries.length > 0)
                    wrap(g, entries[0].summary(), 494, 342, 198, 0.75F, mut);
            } else {
                int total = 0, tracks = 0;
                for (int i : visibleItems()) {
                    if (isReferenceIndex(i))
                        continue;
                    total += allocation(i);
                    tracks++;
                }
                text(g, hr ? "THE BODY" : "CURSED ENERGY CONTROL", 494, 316, hot);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(494.0F, 329.0F, 0.0F);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                // The maximum is 20 levels per counted track, so four tracks give "OF 80".
                text(g, "TOTAL TRAINING  /  " + total + " OF " + tracks * 20, 0, 0, c);
                g.m_280168_().m_85849_();
                wrap(g, hr
                        ? "A body without cursed energy. Hover a track to inspect it; select it to train."
                        : "Cursed energy is born in the gut and flows through the body. Hover an attribute to inspect it; select it to train.",
                        494, 342, 198, 0.75F, mut);
            }
            // The overview ends here. The code below draws only the nested detail view.
            return;
        }

        g.m_280024_(20, 290, 436, 447, 0x00010204, 0xE0010204);
        g.m_280024_(440, 118, 700, 447, 0xB0010204, 0xE0010204);
        g.m_280509_(440, 118, 441, 447, DefenseFx.alpha(c, 0.35));
        text(g, "DETAILS", 451, 128, mut);
        text(g, "INVESTMENT DETAILS", 454, 185, mut);

        int n = allocation(selected);
        int cost = ProgressionRules.clientCost(n);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(28.0F, 124.0F, 0.0F);
        g.m_280168_().m_85841_(0.8F, 0.8F, 1.0F);
        text(g, "02 / " + region(selected), 0, 0, c);
        g.m_280168_().m_85849_();
        String title = itemName(selected).toUpperCase(Locale.ROOT);
        // The title is scaled to fit 380 px, capped at 2×. A 190 px title draws at 2.0 and a 475
        // px one at 0.8. The max of 1 keeps an empty title from dividing by zero.
        float sc = Math.min(2.0F, 380.0F / Math.max(1, f_96547_.m_92895_(title)));
        large(g, title, 29, 297, sc, 0xC0000000);
        large(g, title, 28, 296, sc, txt);
        // Level 20 counts as mastered, and below that the next cost is shown with a plural suffix.
        String lv = "LEVEL " + n + " / 20" + (n >= 20 ? "  /  MASTERED"
                : "  /  NEXT " + cost + " POINT" + (cost == 1 ? "" : "S"));
        text(g, lv, 28, 318, c);
        int seg = 20;
        double surge = surgeAt == 0 ? 0 : Math.max(0, 1 - (System.nanoTime() - surgeAt) / 1_200_000_000.0);
        // There are twenty 17 px segments on a 20 px pitch. Filled ones brighten from alpha 0.4775
        // at the first to 1.0 at the twentieth.
        for (int i = 0; i < 20; i++) {
            g.m_280509_(28 + i * seg, 331, 28 + i * seg + seg - 3,
                    336, i < n ? DefenseFx.alpha(c, 0.45 + 0.55 * (i + 1) / 20.0)
                            : hr ? 0xFF3A2A20 : 0xFF1E2A3C);
        }
        if (n > 0) {
            DefenseFx.beginGlow(g);
            // The glow dot is centred on the last filled segment and swells from 7 to 21 at the
            // start of a surge.
            DefenseFx.dot(28 + (n - 1) * seg + (seg - 3) / 2.0, 333.5,
                    7.0 + 14.0 * surge, DefenseFx.alpha(hot, 0.5 + 0.5 * surge));
            DefenseFx.endGlow();
        }

        for (int i = 0; i < 3; i++) {
            int mx = 28 + i * 132, my = 346;
            g.m_280509_(mx, my, mx + 1, my + 22, DefenseFx.alpha(c, 0.60));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(mx + 7, my + 1, 0.0F);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            text(g, metrics[i][0], 0, 0, mut);
            g.m_280168_().m_85849_();
            text(g, metrics[i][1], mx + 7, my + 11, txt);
        }
        text(g, "TRAINING POINTS", 28, 380, c);
        wrap(g, training, 28, 393, 396, 0.8F, mut);

        String badge = "LEVEL " + n + " / 20  |  " + p.m_128451_("points") + " POINTS";
        text(g, badge, 450, 394, c);
    }

    private int[] breakSlot(int id) {
        if (isReferenceIndex(id)) {
            return new int[]{492, 420, 200, 24};
        }
        // Centres are indexed by breakthrough id, so only ids 0–4 are valid here unless the id is
        // a reference index. Each slot is 118 wide and centred, hence the -59.
        int[] centres = {607, 113, 476, 360, 244};
        return new int[]{centres[id] - 59, 352, 118, 34};
    }

    private String studyStatus() {
        CompoundTag p = PacketProgressionSnapshot.client;
        return HeavenlyRestrictionGuide.active() ? "PHYSICAL GIFTS / NATIVE ABILITIES"
                : p.m_128451_("studyTicks") > 0
                ? "FOCUS / " + ProgressionRules.BREAKTHROUGHS[Math.max(0, Math.min(4, p.m_128451_("studyTarget")))]
                + " / " + p.m_128451_("studyTicks") / 20 + "s"
                : p.m_128451_("studyCooldown") > 0 ? "COOLDOWN / " + p.m_128451_("studyCooldown") / 20 + "s"
                : "FOCUS INACTIVE";
    }

    private void breakChrome(GuiGraphics g, double t, double opening) {
        CompoundTag p = PacketProgressionSnapshot.client;
        boolean hr = HeavenlyRestrictionGuide.active();
        boolean ref = referenceOpen();
        // Under Heavenly Restriction the breakthrough camera never focuses. It stays on the
        // overview.
        boolean open = nested && !ref && selected < 5 && !hr;
        int c = accent();

        double[] aim = open ? BreakFx.focus(selected) : BreakFx.OVERVIEW;
        for (int q = 0; q < 3; q++)
            bTarget[q] += (aim[q] - bTarget[q]) * 0.06;
        bDist += ((open ? 3.6 : 10.0) - bDist) * 0.06;
        bF += ((open ? 520 : 560) - bF) * 0.06;
        bCx += ((open ? 232 : 360) - bCx) * 0.06;
        bCy += ((open ? 214 : 232) - bCy) * 0.06;
        bDim += ((ref ? 1 : 0) - bDim) * 0.10;
        bOpen += ((open ? 1 : 0) - bOpen) * 0.06;
        // bScene keeps the last focused breakthrough after closing, so its scene can fade out
        // through bMix instead of snapping off.
        if (open)
            bScene = selected;
        bMix += ((open ? 1 : 0) - bMix) * 0.05;
        bYaw += (Math.sin(t * 0.07) * 0.05 + (pointerX - 360.0) / 720.0 * 0.12 - bYaw) * 0.05;
        BlackFlashFx.Camera cam = new BlackFlashFx.Camera(bYaw,
                0.060 + (pointerY - 240.0) / 480.0 * 0.040, bDist, bF, bCx, bCy);

        boolean[] known = new boolean[5];
        for (int i = 0; i < 5; i++)
            known[i] = p.m_128471_("known" + i);
        int tw = p.m_128451_("studyTicks") > 0
                ? Math.max(0, Math.min(4, p.m_128451_("studyTarget")))
                : -1;
        bStudy += ((tw >= 0 ? 1 : 0) - bStudy) * 0.05;
        // The realization flash fades linearly over 1.6 s, which is longer than the 1.2 s surge.
        double flash = realizeAt == 0 ? 0 : Math.max(0, 1 - (System.nanoTime() - realizeAt) / 1_600_000_000.0);

        double prog = Mth.m_14008_((opening - 0.45) / 1.4, 0, 1);
        BreakFx.background(g, 720, 480, t, cam, bTarget,
                open ? selected : -1, bScene, bMix, known, bStudy, flash, hr, bDim, prog);
        double viz = prog * (1 - bDim);

        int hot = -1;
        if (!nested)
            for (GuiEventListener w : m_6702_())
                if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 5
                        && b.m_274382_())
                    hot = b.index;

        if (viz > 0.02) {
            // The clip opened here is paired with the call at the end of this block. Both must
            // stay inside the viz check.
            CelestialUi.clip(g, 0, 0, 720, 480);
            // This static stage must be set before the seal and ring calls below read it.
            BreakFx.RCT_STAGE = p.m_128451_("rctStage");
            double sa = hr ? 0.35 : 1.0;
            double[] fade = new double[5];
            // The focused scene keeps full strength, and the other seals drop to 15% as bOpen
            // reaches 1. Under Heavenly Restriction everything is scaled to 35%.
            for (int i = 0; i < 5; i++)
                fade[i] = viz * sa * (bScene == i ? 1.0
                        : 1.0 - 0.85 * bOpen);
            // Seals are drawn in two passes, before and after the rings.
            for (int i = 0; i < 5; i++) {
                double ins = hr ? 0
                        : known[i] ? 1
                                : Mth.m_14008_(p.m_128451_("insight" + i) / 100.0, 0, 1);
                BreakFx.seal(g, cam, bTarget, i, t, ins, known[i] && !hr, false, false, fade[i], true);
            }
            for (int i = 0; i < 5; i++) {
                double ins = hr ? 0
                        : known[i] ? 1
                                : Mth.m_14008_(p.m_128451_("insight" + i) / 100.0, 0, 1);
                BreakFx.ring(g, cam, bTarget, i, ins, known[i] && !hr, t,
                        fade[i] * (1.0 - 0.75 * bOpen));
            }
            for (int i = 0; i < 5; i++) {
                double ins = hr ? 0
                        : known[i] ? 1
                                : Mth.m_14008_(p.m_128451_("insight" + i) / 100.0, 0, 1);
                BreakFx.seal(g, cam, bTarget, i, t, ins, known[i] && !hr, i == hot, i == tw, fade[i], false);
            }
            double petals = hr ? 0 : (known[4] ? 0.30 : 0) + (bScene == 4 ? bMix : 0);
            breakMotes.render(g, cam, bTarget, t, Math.min(1, petals), hr ? -1 : tw, c, viz);
            // The burst spawns once per realization and only when a valid index is set. realizeIdx
            // indexes BreakFx.POS.
            if (realizeAt != 0 && realizeShown != realizeAt && realizeIdx >= 0) {
                realizeShown = realizeAt;
                double[] rp = BreakFx.POS[realizeIdx];
                double[] q2 = BreakFx.project(cam, bTarget, rp[0], rp[1], rp[2]);
                breakMotes.burst(q2[0], q2[1], 140);
            }
            g.m_280618_();
        }

        g.m_280024_(0, 0, 720, 72, 0xE6010104, 0x90010104);
        g.m_280024_(0, 72, 720, 124, 0x90010104, 0x00010104);
        text(g, hr ? "HEAVENLY RESTRICTION" : "SORCERY", 22, 19, DefenseFx.alpha(c, 0.80));
        large(g, "Jujutsu Status", 22, 36, 1.8F, 0xC0000000);
        large(g, "Jujutsu Status", 21, 35, 1.8F, vText(true));
        String name = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName();
        text(g, f_96547_.m_92834_(name, 160), 480, 25, vText(true));
        text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41,
                available ? c : 0xFF8B9BAF);
        g.m_280024_(20, 66, 360, 67, c & 0xFFFFFF, DefenseFx.alpha(c, 0.70));
        g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(c, 0.70), c & 0xFFFFFF);
        diamond(g, 360, 66, 3, c);
    }

}
