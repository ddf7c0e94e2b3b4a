package com.obsadex.jujutsuslop.gui;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.domain.BreakFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;

import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    private static final int[] ACCENTS = {-1784694, -9051170, -4480257, -5386766};
    private int tab;
    private int selected;
    private int page;
    private boolean nested;
    private DossierButton hoveredTip;
    private DossierButton dispatch;
    private DossierButton ratify;
    private DossierButton exam;
    /** Vault floor row that carries the focus accent. */
    private int vFocus = 0;
    private int unsealIdx = -1;
    private long unsealAt;

    private final class DossierButton extends Button {
        private final boolean navigation;
        private final int index;
        private ProgressionGuide.Entry guide;

        private void breakPlaque(GuiGraphics g, int x, int y, int w, int h, boolean hov, int c, int hot, int txt,
                int mut, int off, int topColor, int bottomColor) {
            CompoundTag s = PacketProgressionSnapshot.client;
            int col = BreakFx.COLORS[index];
            boolean known = s.m_128471_("known" + index);
            // Insight is stored as 0..100 and clamped to 0..1 for the bar, so 40 fills 40 percent.
            // A known entry always draws full regardless of stored insight.
            double p = known ? 1.0 : Mth.m_14008_(s.m_128451_("insight" + index) / 100.0, 0.0, 1.0);
            // Studying applies only when study ticks remain and the study target is this plaque's
            // index.
            boolean studying = s.m_128451_("studyTicks") > 0 && s.m_128451_("studyTarget") == index;
            double t = time();
            g.m_280024_(x, y, x + w, y + h, hov ? DefenseFx.alpha(DefenseFx.mix(topColor, col, 0.12), 0.9) : topColor, bottomColor);
            g.m_280509_(x, y, x + w, y + 1, DefenseFx.alpha(col, hov ? 0.95 : 0.35 + 0.50 * p));
            if (hov || studying) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x, y, x + w, y, 4.0, DefenseFx.alpha(col, 0.55));
                // The glint sweeps the top edge once every two seconds of time(), since t * 0.5
                // wraps at 1.0.
                DefenseFx.dot(x + t * 0.50 % 1.0 * w, y, 7.0, DefenseFx.alpha(-1, 0.7));
                DefenseFx.endGlow();
            }
            String name = m_6035_().getString();
            centered(g, f_96547_.m_92834_(name, w - 10), x + w / 2, y + 5, hov ? -1 : (known ? DefenseFx.mix(col, -1, 0.5) : txt));
            int bx = x + 8;
            int bw = w - 16;
            g.m_280509_(bx, y + 17, bx + bw, y + 20, off);
            g.m_280509_(bx, y + 17, bx + (int) (bw * p), y + 20, DefenseFx.alpha(col, 0.60 + 0.40 * p));
            // The moving dot appears only on a partly filled bar, never when empty or full.
            if (p > 0.0 && p < 1.0) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(bx + bw * p, y + 18.5, 5.0, DefenseFx.alpha(-1, 0.50 + 0.30 * Math.sin(t * 3.0)));
                DefenseFx.endGlow();
            }
            String tag = known
                    ? (index == 2 ? "REALIZED / RCT STAGE " + s.m_128451_("rctStage") + " / 2" : "REALIZED")
                    : studying
                        ? "STUDYING / " + s.m_128451_("insight" + index) + " / 100"
                        : "INSIGHT " + s.m_128451_("insight" + index) + " / 100" + (s.m_128471_("eligible" + index) ? " / READY" : "");
            g.m_280168_().m_85836_();
            // The tag is drawn at 0.6 scale, so half its scaled width is width * 0.3, which
            // centers it on the plaque.
            g.m_280168_().m_252880_(x + w / 2.0F - f_96547_.m_92895_(tag) * 0.3F, y + 24, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1F);
            text(g, tag, 0, 0, known ? col : (studying ? hot : mut));
            g.m_280168_().m_85849_();
        }

        private void renderVault(GuiGraphics g, boolean selectedNow) {
            // Vault-style rendering: tabs, floor plates B1..B8 and the remaining controls.
            final int c = -2603718, txt = vText(true), mut = vText(false), off = -12964308;
            int x = m_252754_(), y = m_252907_();
            int w = f_93618_, h = f_93619_;
            boolean hov = m_274382_();
            boolean on = f_93623_;
            double t = time();
            // Index -4 is the guide header card. It is drawn instead of the normal control and
            // returns early.
            if (guide != null && index == -4) {
                boolean hover = m_274382_();
                g.m_280024_(x, y, x + w, y + h, hover ? -535294966 : -938735608, -670694396);
                g.m_280509_(x, y, x + 2, y + h, DefenseFx.alpha(c, hover ? 0.9 : 0.5));
                JslopTooltip.drawHeaderHover(g, x, y, w, h, hover);
                text(g, guide.title(), x + 10, y + 9, txt);
                JslopTooltip.drawLeftUnderline(g, f_96547_, guide.title(), x + 10, y + 9, hover, c);
                JslopTooltip.drawIndicator(g, x + w - 26, y + 9, hover, c);
                g.m_280554_(f_96547_, Component.m_237113_(guide.summary()), x + 10, y + 28, w - 20, mut);
                // hoveredTip is claimed by the hovered button each frame. m_274382_ is already
                // true inside this branch, so an earlier claim is overwritten.
                if (hover && (hoveredTip == null || m_274382_()))
                    hoveredTip = this;
                return;
            }
            if (guide != null && hov && (hoveredTip == null || m_274382_()))
                hoveredTip = this;
            String label = m_6035_().getString();

            if (navigation) {
                // Tabs: the selected one gets a glowing underline and a diamond marker.
                g.m_280024_(x, y, x + w, y + h, selectedNow ? -535032822 : hov ? -803993080 : -1341520378, -939261438);
                g.m_280509_(x, y, x + w, y + 1, DefenseFx.alpha(c, selectedNow ? 0.9 : hov ? 0.6 : 0.22));
                g.m_280509_(x, y + h - 1, x + w, y + h, DefenseFx.alpha(c, selectedNow ? 0.9 : hov ? 0.6 : 0.22));
                if (selectedNow) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(x + w * 0.15, y + h - 1, x + w * 0.85, y + h - 1, 3.0, DefenseFx.alpha(c, 0.6));
                    DefenseFx.endGlow();
                    diamond(g, x + 10, y + h / 2, 2, c);
                }
                centered(g, f_96547_.m_92834_(label, w - 20), x + w / 2, y + (h - 8) / 2, !on ? off : selectedNow ? -1 : hov ? txt : mut);
            } else if (index >= 0 && index < 8) {
                // Floor plate; the eighth row is the calamity floor.
                boolean calamityRow = index == 7;
                // vFocus is compared against the row index, so it must stay in 0..7 for a plate to
                // show the focus accent.
                boolean focus = vFocus == index;
                // unsealAt of 0 means no unseal is in progress, even if unsealIdx still points at
                // this row.
                boolean unsealing = unsealAt != 0 && unsealIdx == index;
                int rc = calamityRow ? -947298 : c;
                g.m_280024_(x, y, x + w, y + h, hov ? -535163894 : calamityRow ? -669776376 : -938735608, -670760189);
                // accent bar marks the focused floor
                g.m_280509_(x, y, x + 2, y + h, DefenseFx.alpha(rc, focus ? 0.95 : 0.30));
                if (hov || unsealing) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(x, y + h - 1, x + w, y + h - 1, 3.0, DefenseFx.alpha(rc, 0.55));
                    DefenseFx.dot(x + (t * 0.8 % 1.0) * w, y + h - 1, 6.0, DefenseFx.alpha(-1, 0.6));
                    DefenseFx.endGlow();
                }
                String floor = "B" + (index + 1);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 8, y + 7, 0);
                g.m_280168_().m_85841_(1.5F, 1.5F, 1F);
                text(g, floor, 0, 0, DefenseFx.alpha(rc, focus || hov ? 1.0 : 0.7));
                g.m_280168_().m_85849_();
                // 110 pixels are reserved for the floor number on the left and the status tag on
                // the right.
                text(g, f_96547_.m_92834_(label.toUpperCase(Locale.ROOT), w - 110), x + 38, y + 5, hov ? -1 : txt);
                // descent depth meter
                for (int i = 0; i < 8; i++)
                    g.m_280509_(x + 38 + i * 8, y + 18, x + 38 + i * 8 + 6, y + 21,
                            i <= index ? DefenseFx.alpha(rc, 0.45 + 0.07 * i) : off);
                // While unsealing, the label blinks: t * 6 flips between even and odd three times
                // a second, and the tag is blank on odd steps.
                String tag = unsealing ? ((int) (t * 6) % 2 == 0 ? "UNSEALING" : "") : hov ? "UNSEAL" : calamityRow ? "NO RETURN" : "SEALED";
                g.m_280168_().m_85836_();
                // The tag is right aligned at 0.7 scale, so its scaled width is subtracted from
                // the right edge.
                g.m_280168_().m_252880_(x + w - 8 - f_96547_.m_92895_(tag) * 0.7F, y + (h - 6) / 2.0F, 0);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
                text(g, tag, 0, 0, hov || unsealing ? -1 : DefenseFx.alpha(rc, 0.80));
                g.m_280168_().m_85849_();
            } else {
                // Action and other controls.
                g.m_280024_(x, y, x + w, y + h, hov && on ? -535163894 : -938735608, -670760189);
                border(g, x, y, w, h, !on ? off : DefenseFx.alpha(c, hov ? 0.85 : 0.35));
                if (index == -3) {
                    text(g, f_96547_.m_92834_(label, w - 16), x + 8, y + (h - 8) / 2, hov ? -1 : txt);
                } else {
                    centered(g, f_96547_.m_92834_(label, w - 8), x + w / 2, y + (h - 8) / 2, !on ? off : hov ? -1 : txt);
                }
            }
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Buttons with index <= -10 are page selectors: index -10 maps to page 0, -11 to page
            // 1, and so on. Other buttons are active only for a non-negative index, either as the
            // current tab or as the selected nested row.
            boolean active = index <= -10 ? page == -10 - index
                    : (index >= 0 && (navigation ? tab == index : nested && selected == index));
            int c = accent();
            // On the contract tab the first four rows get fixed per-seal colours, overriding the
            // tab accent. Row 3 uses the first accent.
            if (!navigation && tab == 0 && index >= 0 && index < 4)
                c = index == 0 ? -7223896 : index == 1 ? -4152869 : index == 2 ? -8339753 : ACCENTS[0];
            CompoundTag s = PacketProgressionSnapshot.client;
            // The exam button, or the dispatch button on row 3, pulses as the next step only while
            // the button is active, at least two of the three low promotion seal bits are set, bit
            // 8 (the exam) is unset and no promotion is running. Ratify pulses whenever it is
            // active.
            boolean nextStep = f_93623_ && ((this == exam || this == dispatch && selected == 3)
                && Integer.bitCount(s.m_128451_("promotionSeals") & 0x7) >= 2 && (s.m_128451_("promotionSeals") & 8) == 0 && !s.m_128471_("promotionActive")
                || this == ratify);
            // Each themed tab draws itself and returns. The generic drawing below runs only for
            // tabs outside 0..3.
            if (tab == 0) {
                renderRegal(g, active, nextStep, c);
                return;
            }
            if (tab == 1 || tab == 2) {
                renderVessel(g, active);
                return;
            }
            // Vault tab: floor plates B1..B8.
            if (tab == 3) {
                renderVault(g, active);
                return;
            }
            int x = m_252754_(), y = m_252907_();
            if (nextStep) {
                // Alpha oscillates between 65 and 135. The outer rings divide it by n + 1, so they
                // fade outward.
                int pulse = 65 + (int) (35 * (1 + Math.sin(time() * 2.4)));
                for (int n = 3; n > 0; n--)
                    border(g, x - n, y - n, f_93618_ + n * 2, f_93619_ + n * 2, (pulse / (n + 1) << 24) | (c & 0xffffff));
            }
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, active ? -15260621 : m_274382_() ? -15261649 : -15985632);
            border(g, x, y, f_93618_, f_93619_, m_274382_() ? c : (active ? -11443597 : -14471104));
            if (nextStep) {
                border(g, x, y, f_93618_, f_93619_, c);
                // Math.max keeps the modulus at least 1 for buttons narrower than 13 pixels, so it
                // never divides by zero.
                int travel = (int) (time() * 55 % Math.max(1, f_93618_ - 12));
                g.m_280509_(x + travel, y, x + travel + 12, y + 1, -1708043);
            }
            if (active)
                g.m_280509_(x, y + f_93619_ - 2, x + f_93618_, y + f_93619_, c);
            if (guide != null && index == -4) {
                boolean hover = m_274382_();
                JslopTooltip.drawHeaderHover(g, x, y, f_93618_, f_93619_, hover);
                text(g, guide.title(), x + 10, y + 9, -1708043);
                JslopTooltip.drawLeftUnderline(g, f_96547_, guide.title(), x + 10, y + 9, hover, c);
                JslopTooltip.drawIndicator(g, x + f_93618_ - 26, y + 9, hover, c);
                g.m_280554_(f_96547_, Component.m_237113_(guide.summary()), x + 10, y + 28, f_93618_ - 20, -7627857);
                if (hover && (hoveredTip == null || m_274382_()))
                    hoveredTip = this;
                return;
            }
            if (guide != null && m_274382_() && (hoveredTip == null || m_274382_()))
                hoveredTip = this;

            boolean referenceRow = !navigation && index >= 0 && isReferenceIndex(index);
            boolean contractRow = !navigation && index >= 0 && index < 4 && tab == 0;
            boolean previewRow = !navigation && index >= 0 && tab == 3;
            if (referenceRow) {
                g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, m_274382_() ? -14469815 : -15524052);
                g.m_280509_(x + 8, y + 8, x + 10, y + f_93619_ - 8, -7230525);
                text(g, "GUIDE", x + f_93618_ - 36, y + (f_93619_ - 8) / 2, -7230525);
            } else if (contractRow) {
                // Bit 8 marks the exam as done. Bits 1, 2 and 4 mark rows 0..2. Once any two are
                // set, the rows still unset show LOCK.
                text(g, index == 3 ? (s.m_128451_("promotionSeals") & 8) != 0 ? "DONE" : "EXAM"
                        : (s.m_128451_("promotionSeals") & (1 << index)) != 0 ? "DONE"
                        : Integer.bitCount(s.m_128451_("promotionSeals") & 7) >= 2 ? "LOCK" : "REC",
                        x + f_93618_ - 32, y + (f_93619_ - 8) / 2, f_93623_ ? ACCENTS[0] : -11378316);
            } else if (previewRow) {
                text(g, "PREVIEW", x + f_93618_ - 49, y + (f_93619_ - 8) / 2, -7230525);
            }
            String label = f_96547_.m_92834_(m_6035_().getString(),
                    f_93618_ - (referenceRow ? 60 : previewRow ? 68 : contractRow ? 50 : 16));
            text(g, label, x + (index == -1 ? 11 : referenceRow ? 17 : 8), y + (f_93619_ - 8) / 2,
                    !f_93623_ ? -11378316 : active || m_274382_() ? -1708043 : -7627857);
            if (!navigation && index == 7 && tab == 3)
                g.m_280509_(x, y, x + 2, y + f_93619_, -1543280);
        }

    }
}
