package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.domain.BreakFx;
import com.obsadex.jujutsuslop.client.vault.VaultFx;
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

    private float pointerX = 225.0F, pointerY = 222.0F;
    private double capacity, experience;
    private boolean available;
    private int knownMask = -1;
    private int realizeIdx = -1; private long realizeAt;
    private final VaultFx.Motes vaultMotes = new VaultFx.Motes();
    private final double[] vEye = {0, 1.2, -2.5};
    private double vVel, vCal, vDimV, vYawV;
    private int vFocus = 0;
    private int unsealIdx = -1; private long unsealAt, unsealBurst;

    private void breakBody(GuiGraphics g, double t) {
        CompoundTag d = PacketProgressionSnapshot.client; boolean hr = HeavenlyRestrictionGuide.active();
        int c = accent(); int txt = vText(true), mut = vText(false);
        String[][] rows = {{"TRAINING POINTS", d.m_128441_("points") ? "" + d.m_128451_("points") : "--"},
            {"EXPERIENCE", number(experience)}, {hr ? "INNATE CE" : "ENERGY CAPACITY", number(hr ? d.m_128459_("innateCE") : capacity)}};
        String breakInfo = "Every 100 Experience earns a training point. Ten qualifying combat lessons earn another. Investing never spends your Experience.";
        // sKind is -1 when no study is running. Otherwise it is the study target index.
        int sKind = d.m_128451_("studyTicks") > 0 ? d.m_128451_("studyTarget") : -1;
        if (!nested) {
            text(g, "03 / " + tabName(2).toUpperCase(Locale.ROOT), 28, 124, DefenseFx.alpha(c, 0.85));
            String tag = hr ? "PHYSICAL MASTERY / REFERENCE" : "LEARNABLE BREAKTHROUGHS";
            text(g, tag, 692 - f_96547_.m_92895_(tag), 124, mut);
            if (hr) for (int i = 0; i < 5; i++) {
                int[] s = breakSlot(i); g.m_280024_(s[0], s[1], s[0] + s[2], s[1] + s[3], 0xB00A0706, 0xC8050302);
                g.m_280509_(s[0], s[1], s[0] + s[2], s[1] + 1, 0xFF3A2E26); centered(g, f_96547_.m_92834_(ProgressionRules.BREAKTHROUGHS[i], s[2] - 10), s[0] + s[2] / 2, s[1] + 6, 0xFF7A6A5E);
                // The label is drawn at 0.6 scale, so half its width is 0.3 × the unscaled width.
                // That keeps it centred on the slot.
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(s[0] + s[2] / 2f - f_96547_.m_92895_("SEALED / NO CURSED ENERGY") * 0.3f, s[1] + 21, 0f); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, "SEALED / NO CURSED ENERGY", 0, 0, 0xFF6A5A50); g.m_280168_().m_85849_();
            }
            // Dot leaders run every 3 px from the end of the 0.7-scaled label to 4 px before the
            // right-aligned value.
            g.m_280024_(20, 388, 700, 447, 0x010104, 0xD8010104); for (int i = 0; i < 3; i++) { int y = 394 + i * 11; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, y + 1, 0); g.m_280168_().m_85841_(0.7f, 0.7f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); text(g, rows[i][1], 232 - f_96547_.m_92895_(rows[i][1]), y, txt); for (int x = 28 + (int) (f_96547_.m_92895_(rows[i][0]) * 0.7) + 4; x < 228 - f_96547_.m_92895_(rows[i][1]); x += 3) g.m_280509_(x, y + 6, x + 1, y + 7, DefenseFx.alpha(c, 0.25)); }
            wrap(g, breakInfo, 28, 429, 206, 0.60f, mut);
            centered(g, studyStatus(), 360, 394, c);
            // study progress bar, filled as the remaining study ticks run down
            if (sKind >= 0 && !hr) { double left = Mth.m_14008_(d.m_128451_("studyTicks") / 3600.0, 0, 1); g.m_280509_(270, 405, 450, 407, 0xFF2A2440); g.m_280509_(270, 405, 270 + (int) (180 * (1 - left)), 407, BreakFx.COLORS[Math.max(0, Math.min(4, sKind))]); }
            // Only non-navigation buttons with index 0 to 4 count as breakthrough hovers.
            int hover = -1; for (GuiEventListener w : m_6702_()) if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 5 && b.m_274382_()) hover = b.index;
            if (hover >= 0) { centered(g, ProgressionRules.BREAKTHROUGHS[hover].toUpperCase(Locale.ROOT), 360, 412, BreakFx.COLORS[hover]); wrap(g, BREAK_LORE[hover], 258, 424, 204, 0.66f, mut); }
            else if (!hr) { int count = Integer.bitCount(Math.max(0, knownMask)); centered(g, "REALIZED  " + count + " / 5", 360, 414, txt); wrap(g, "Study a breakthrough to gain insight. At 100, it is realized.", 262, 427, 196, 0.66f, mut); }
            return;
        }
        g.m_280024_(20, 280, 436, 330, 0x010104, 0xC8010104); g.m_280509_(20, 330, 436, 447, 0xE0010104); g.m_280024_(440, 118, 700, 447, 0xB0010104, 0xE0010104); g.m_280509_(440, 118, 441, 447, DefenseFx.alpha(c, 0.35));
        text(g, "DETAILS", 451, 128, mut); text(g, "BREAKTHROUGH REQUIREMENTS", 454, 185, mut); text(g, studyStatus(), 450, 394, c);
        // Detail content appears only for a breakthrough entry (index below 5) and not under
        // Heavenly Restriction.
        if (selected < 5 && !hr) {
            int col = BreakFx.COLORS[selected]; boolean got = d.m_128471_("known" + selected); int ins = d.m_128451_("insight" + selected);
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, 124, 0); g.m_280168_().m_85841_(0.8f, 0.8f, 1f); text(g, "03 / " + ProgressionRules.BREAKTHROUGHS[selected].toUpperCase(Locale.ROOT), 0, 0, col); g.m_280168_().m_85849_();
            // The name is scaled to fit 380 px, capped at 2×, and drawn twice for a 1 px shadow.
            String name = itemName(selected).toUpperCase(Locale.ROOT); float ns = Math.min(2f, 380f / Math.max(1, f_96547_.m_92895_(name))); large(g, name, 29, 297, ns, 0xC0000000); large(g, name, 28, 296, ns, txt);
            // The RCT stage suffix is shown only for breakthrough 2 once it is realized.
            String sub = got ? "REALIZED" + (selected == 2 ? "  /  RCT STAGE " + d.m_128451_("rctStage") + " / 2" : "") : "INSIGHT " + ins + " / 100" + (d.m_128471_("eligible" + selected) ? "  /  READY TO STUDY" : ""); text(g, sub, 28, 318, col);
            // Twenty segments show insight out of 100, and a realized breakthrough fills all of
            // them. For example, insight 37 gives round(7.4) = 7 lit segments.
            double p = got ? 1 : Mth.m_14008_(ins / 100d, 0, 1); for (int i = 0; i < 20; i++) g.m_280509_(28 + i * 20, 331, 28 + i * 20 + 17, 336, i < Math.round(p * 20) ? DefenseFx.alpha(col, 0.45 + 0.55 * (i + 1) / 20d) : 0xFF1E1A30);
            wrap(g, BREAK_LORE[selected], 28, 344, 396, 0.75f, mut);
            for (int i = 0; i < 3; i++) { int x = 28 + i * 132, y = 364; g.m_280509_(x, y, x + 1, y + 22, DefenseFx.alpha(c, 0.6)); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + 7, y + 1, 0); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); text(g, rows[i][1], x + 7, y + 11, txt); }
            text(g, "TRAINING POINTS", 28, 396, c); wrap(g, breakInfo, 28, 409, 396, 0.80f, mut);
        }
    }

    private void renderRealization(GuiGraphics g) {
        if (realizeAt == 0 || realizeIdx < 0) return;
        double t = (System.nanoTime() - realizeAt) / 1e9;
        // The realization overlay lasts five seconds after realizeAt and then stops drawing. A
        // realizeAt of zero means no overlay is pending.
        if (t > 5) return;
        // Fades in over the first half second and out over the last 1.2 seconds. For example, at t
        // = 4.4 the alpha is 1 × (0.6 / 1.2) = 0.5.
        double a = Math.min(1, t * 2) * Math.min(1, (5 - t) / 1.2);
        int col = BreakFx.COLORS[realizeIdx]; double grow = DefenseFx.ease(t * 1.4); int w = (int) (300 * grow);
        // This push lifts the overlay to z = 250 so it draws above the dossier. It is popped by
        // the final pop in this method.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 250);
        g.m_280024_(360 - w, 196, 360 + w, 256, DefenseFx.alpha(0xFF06040C, 0.94 * a), DefenseFx.alpha(0xFF030208, 0.96 * a));
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 2; i++) {
            double y = i == 0 ? 196 : 256;
            DefenseFx.gquad(360 - w, y - 0.75, 360.0, y - 0.75, 360.0, y + 0.75, 360 - w, y + 0.75, col & 0xFFFFFF, DefenseFx.alpha(col, 0.9 * a), DefenseFx.alpha(col, 0.9 * a), col & 0xFFFFFF);
            DefenseFx.gquad(360.0, y - 0.75, 360 + w, y - 0.75, 360 + w, y + 0.75, 360.0, y + 0.75, DefenseFx.alpha(col, 0.9 * a), col & 0xFFFFFF, col & 0xFFFFFF, DefenseFx.alpha(col, 0.9 * a));
        }
        DefenseFx.dot(360.0, 226.0, 160 * grow, DefenseFx.alpha(col, 0.10 * a));
        DefenseFx.endGlow();
        String head = "B R E A K T H R O U G H"; centered(g, head, 360, 204, DefenseFx.alpha(col, a));
        String name = ProgressionRules.BREAKTHROUGHS[realizeIdx].toUpperCase(Locale.ROOT); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(360, 219, 0); g.m_280168_().m_85841_(2.2f, 2.2f, 1f); centered(g, name, 0, 1, DefenseFx.alpha(0xFF000000, a * 0.8)); centered(g, name, 0, 0, DefenseFx.alpha(0xFFFFFFFF, a)); g.m_280168_().m_85849_();
        // The second pop closes the z = 250 push above. Removing it leaves the pose stack
        // unbalanced for the rest of the frame.
        centered(g, "Realized.", 360, 242, DefenseFx.alpha(0xFFC8C0E0, a)); g.m_280168_().m_85849_();
    }

    private void vaultChrome(GuiGraphics g, double t, double uTarget) {
        // Focus is frozen while an unseal is running. Otherwise it follows the selected entry when
        // nested, or the hovered floor button (index 0 to 7) when not.
        int c = 0xFFD8453A; if (unsealAt == 0) { if (nested) vFocus = selected; else for (GuiEventListener w : m_6702_()) if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 8 && b.m_274382_()) vFocus = b.index; }
        // ease the eye down the shaft toward the focused floor and track its speed for the motes
        double tEye = -vFocus * 7.0 + 1.2, pv = vEye[1]; vEye[1] += (tEye - vEye[1]) * 0.045; vVel = (vEye[1] - pv) / 0.016666666666666666; vCal += ((vFocus == 7 ? 1 : 0) - vCal) * 0.03; vDimV += ((referenceOpen() ? 1 : 0) - vDimV) * 0.1;
        vYawV += (Math.sin(t * 0.09) * 0.06 + ((pointerX - 240) / 720) * 0.25 - vYawV) * 0.05;
        BlackFlashFx.Camera gazeCam = new BlackFlashFx.Camera(vYawV, 0.5 + (pointerY - 240.0) / 480.0 * 0.06, 0.0, 420.0, 240.0, 250.0);
        // Gaze offset is measured from the projected door of floor 7. It is clamped to -1..1 at
        // 160 px of pointer distance.
        double[] map = VaultFx.wall(0, VaultFx.doorY(7), 0); double[] ms = VaultFx.project(gazeCam, vEye, map[0], map[1], map[2]); double tx = Mth.m_14008_((pointerX - ms[0]) / 160, -1, 1), ty = Mth.m_14008_(-(pointerY - ms[1]) / 160, -1, 1);
        // Unseal progress runs from 0 to 1 over 0.85 seconds.
        double unseal = unsealAt == 0 ? 0 : Mth.m_14008_((System.nanoTime() - unsealAt) / 8.5e8, 0, 1);
        // The background opens as uTarget goes from 0.45 to 1.85, and is clamped at both ends.
        double bgOpen = Mth.m_14008_((uTarget - 0.45) / 1.4, 0, 1);
        VaultFx.background(g, 720, 480, t, gazeCam, vEye, vFocus, unseal, vCal, tx, ty, vDimV, bgOpen);
        // An open reference panel (vDimV toward 1) dims the chains, labels and motes to nothing.
        double open = bgOpen * (1 - vDimV);
        if (open > 0.02) {
            // Drawing is clipped to the left viewport. Doors more than 30 units from the eye are
            // skipped. Chain strength decays with distance from a point 4 units below the eye.
            CelestialUi.clip(g, 0, 112, 460, 448); for (int k = 0; k < 7; k++) { if (Math.abs(VaultFx.doorY(k) - vEye[1]) > 30) continue; VaultFx.chain(g, gazeCam, vEye, k, t, k == unsealIdx ? DefenseFx.ease(unseal * 1.6) : 0, k == vFocus, open * Math.exp(-Math.abs(VaultFx.doorY(k) - vEye[1] + 4) * 0.05));
                double[] slot = VaultFx.wall(0.55, VaultFx.doorY(k) + 1.3, 0.05); double[] s = VaultFx.project(gazeCam, vEye, slot[0], slot[1], slot[2]);
                // Only labels in front of the camera (depth above 0.5) are drawn. They are scaled
                // by projected size, kept within 0.35..1.6, and fade with depth.
                if (s[2] > 0.5) { float sc = (float) Mth.m_14008_(s[3] * 0.018, 0.35, 1.6); String lab = "B" + (k + 1); double fade = Math.exp(-s[2] * 0.03); g.m_280168_().m_85836_(); g.m_280168_().m_85837_(s[0], s[1], 0); g.m_280168_().m_85841_(sc, sc, 1); text(g, lab, -f_96547_.m_92895_(lab) / 2, -4, DefenseFx.alpha(k == vFocus ? 0xFFFF6A5A : 0xFFB84A40, (k == vFocus ? 0.95 : 0.6) * fade * open)); g.m_280168_().m_85849_(); }
            }
            // Recording unsealAt in unsealBurst makes the mote burst fire once per unseal, not
            // every frame. The final call ends the clip opened before the door loop.
            vaultMotes.render(g, gazeCam, vEye, t, vVel, open); if (unsealAt != 0 && unsealBurst != unsealAt && unsealIdx >= 0 && unsealIdx < 7) { unsealBurst = unsealAt; double[] slot = VaultFx.wall(0, VaultFx.doorY(unsealIdx), 0.1); double[] s = VaultFx.project(gazeCam, vEye, slot[0], slot[1], slot[2]); vaultMotes.burst(s[0], s[1], 120); } g.m_280618_();
        }
        g.m_280024_(0, 0, 720, 72, 0xE6030101, 0x90030101); g.m_280024_(0, 72, 720, 124, 0x90030101, 0x030101);
        text(g, "MISSION ARCHIVE", 22, 19, DefenseFx.alpha(c, 0.85)); large(g, "Jujutsu Status", 22, 36, 1.8f, 0xC0000000); large(g, "Jujutsu Status", 21, 35, 1.8f, vText(true));
        String player = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName(); text(g, f_96547_.m_92834_(player, 160), 480, 25, vText(true)); text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41, available ? c : 0xFF8B9BAF);
        g.m_280024_(20, 66, 360, 67, c & 0xFFFFFF, DefenseFx.alpha(c, 0.7)); g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(c, 0.7), c & 0xFFFFFF); diamond(g, 360, 66, 3, c);
    }
    private void vaultBody(GuiGraphics g, double t) {
        // Focus is clamped to 0..7. Floor 7 is the calamity floor and uses its own accent colour.
        int c = 0xFFD8453A, txt = vText(true), mut = vText(false); int f = Math.max(0, Math.min(7, vFocus)); boolean cal = f == 7; int fc = cal ? 0xFFF18B9E : c;
        text(g, "04 / " + tabName(3).toUpperCase(Locale.ROOT), 28, 124, DefenseFx.alpha(c, 0.85));
        String[][] rows = {{"COMMISSIONS", "0 ISSUED"}, {"ACCESS", "UNASSIGNED"}, {"DISPATCH", "NOT YET SANCTIONED"}};
        for (int i = 0; i < 3; i++) { int y = 140 + i * 11; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, y, 0); g.m_280168_().m_85841_(0.62f, 0.62f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(92, y, 0); g.m_280168_().m_85841_(0.62f, 0.62f, 1f); text(g, rows[i][1], 0, 0, txt); g.m_280168_().m_85849_(); }
        int gx = 446, gy0 = 132, gy1 = 436; g.m_280509_(gx, gy0, gx + 1, gy1, 0x803A2A28); for (int i = 0; i < 8; i++) { int y = gy0 + (int) ((gy1 - gy0) * (i + 0.5) / 8.0); g.m_280509_(gx - 4, y, gx + 1, y + 1, i == f ? fc : 0xFF5A403C); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(gx - 18, y - 2, 0); g.m_280168_().m_85841_(0.55f, 0.55f, 1f); text(g, "B" + (i + 1), 0, 0, i == f ? fc : 0xFF6A504C); g.m_280168_().m_85849_(); }
        // Maps eye height from 1.2 down to -47.8 (7 floors × 7) onto the gauge. For example, vEye
        // = -19.8 gives depth 21 / 49 ≈ 0.43, so the dot sits at the floor 3 tick.
        double depth = Mth.m_14008_((-vEye[1] + 1.2) / 49.0, 0, 1); int py = gy0 + (int) ((gy1 - gy0) * (depth * 7.0 + 0.5) / 8.0);
        // Shown depth is 3 metres per unit below 1.2. For example, -19.8 reads "-63 M".
        DefenseFx.beginGlow(g); DefenseFx.dot(gx, py, 6, DefenseFx.alpha(fc, 0.7)); DefenseFx.endGlow(); String ds = "-" + Math.round(Math.max(0, -vEye[1] + 1.2) * 3) + " M"; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(gx - 6 - f_96547_.m_92895_(ds) * 0.6f, py - 10, 0); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, ds, 0, 0, fc); g.m_280168_().m_85849_();
        // The rank text is scaled to fit 300 px, capped at 2×. The Math.max guard avoids dividing
        // by zero on empty text.
        g.m_280024_(20, 356, 440, 447, 0x030101, 0xE0030101); String b = "B" + (f + 1); large(g, b, 29, 373, 2.2f, 0xC0000000); large(g, b, 28, 372, 2.2f, fc); String rank = ITEMS[3][f].toUpperCase(Locale.ROOT); float rs = Math.min(2f, 300f / Math.max(1, f_96547_.m_92895_(rank))); large(g, rank, 29 + (int) (f_96547_.m_92895_(b) * 2.2f) + 10, 374, rs, 0xC0000000); large(g, rank, 28 + (int) (f_96547_.m_92895_(b) * 2.2f) + 10, 373, rs, txt);
        if (cal) { text(g, "NO ASSURANCE OF RETURN", 28, 398, fc); wrap(g, "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity.", 28, 411, 400, 0.78f, mut); }
        else { text(g, "THREAT", 28, 398, mut); for (int i = 0; i < 8; i++) g.m_280509_(66 + i * 11, 399, 66 + i * 11 + 8, 405, i <= f ? DefenseFx.alpha(fc, 0.5 + 0.07 * i) : 0xFF3A2E2C); wrap(g, "Sealed archive. Unseal the door to read its commissions.", 28, 416, 400, 0.75f, mut); }
        g.m_280024_(460, 114, 700, 447, 0xB0030101, 0xE0030101); g.m_280509_(460, 114, 461, 447, DefenseFx.alpha(c, 0.35)); text(g, "SEALED ARCHIVES / PREVIEW", 470, 118, mut); text(g, "MISSION BUREAU / COMMISSIONS LIVE", 470, 390, c); wrap(g, "Choose a mission grade to see available missions, enemies and rewards. Custom boss missions are not available yet.", 470, 403, 222, 0.66f, mut); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(470, 436, 0); g.m_280168_().m_85841_(0.66f, 0.66f, 1f); text(g, "ARCHIVE / FIELD OPERATIONS", 0, 0, DefenseFx.alpha(c, 0.8)); g.m_280168_().m_85849_();
    }

}
