package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.council.CouncilFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.vessel.VesselFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Client status screen whose buttons draw themselves in one of two visual styles, vessel or regal,
 * picked per button by the render methods below.
 */
public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    private int tab;
    /**
     * Only one guide tooltip is held per frame; a later hovered button replaces it only while that
     * button is itself under the cursor.
     */
    private DossierButton hoveredTip;
    /**
     * Kept so renderRegal can recognise the ratify button by identity rather than by label or
     * index.
     */
    private DossierButton ratify;

    /**
     * Button drawn entirely by the outer screen's styles; navigation marks tab buttons, and
     * negative indexes select special layouts, with -4 as an expandable guide header and -3 as a
     * left-aligned label.
     */
    private final class DossierButton extends Button {
        private final boolean navigation;
        private final int index;
        private ProgressionGuide.Entry guide;

        /**
         * Draws a button in the vessel style; the palette depends on whether the heavenly
         * restriction guide is active and whether tab 2 is open, with restriction taking
         * precedence.
         */
        private void renderVessel(GuiGraphics g, boolean tabActive) {
            boolean restricted = HeavenlyRestrictionGuide.active();
            boolean confinement = tab == 2 && !restricted;
            int held = accent();
            int live = confinement ? -988929 : VesselFx.hot(restricted);
            int heading = vText(true);
            int prose = vText(false);
            int trough = restricted ? -10859968 : confinement ? -12699048 : -12694946;
            int fill = restricted ? -938604538 : confinement ? -938998252 : -939128300;
            int low = restricted ? -670563325 : confinement ? -670825712 : -670890480;
            int x = m_252754_();
            int y = m_252907_();
            int width = f_93618_;
            int height = f_93619_;
            boolean hot = m_274382_();
            boolean live_service = f_93623_;
            double now = time();

            // Guide headers are handled first and return early, so they never pick up navigation
            // or skill-card styling even if other flags are set.
            if (guide != null && index == -4) {
                boolean expanded = m_274382_();
                g.m_280024_(x, y, x + width, y + height,
                        expanded ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.08), 0.88) : fill, low);
                g.m_280509_(x, y, x + 2, y + height, DefenseFx.alpha(held, expanded ? 0.9 : 0.5));
                g.m_280509_(x, y + height - 1, x + width, y + height, DefenseFx.alpha(held, 0.18));
                JslopTooltip.drawHeaderHover(g, x, y, width, height, expanded);
                text(g, guide.title(), x + 10, y + 9, heading);
                JslopTooltip.drawLeftUnderline(g, f_96547_, guide.title(),
                        x + 10, y + 9, expanded, held);
                JslopTooltip.drawIndicator(g, x + width - 26, y + 9, expanded, held);
                g.m_280554_(f_96547_, Component.m_237113_(guide.summary()),
                        x + 10, y + 28, width - 20, prose);
                // Expanded state is hover, so a header only claims the tooltip while hovered.
                if (expanded && (hoveredTip == null || m_274382_())) hoveredTip = this;
                return;
            }

            // Any other hovered button carrying a guide entry also claims the tooltip before its
            // own layout is chosen.
            if (guide != null && hot && (hoveredTip == null || m_274382_())) hoveredTip = this;

            String label = m_6035_().getString();
            if (navigation) {
                g.m_280024_(x, y, x + width, y + height,
                        tabActive ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.12), 0.88)
                                : hot ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.06), 0.88) : fill, low);
                g.m_280509_(x, y, x + width, y + 1, DefenseFx.alpha(held, tabActive ? 0.9 : hot ? 0.6 : 0.22));
                g.m_280509_(x, y + height - 1, x + width, y + height,
                        DefenseFx.alpha(held, tabActive ? 0.9 : hot ? 0.6 : 0.22));
                if (tabActive) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(x + width * 0.15, y + height - 1,
                            x + width * 0.85, y + height - 1, 3.0, DefenseFx.alpha(held, 0.6));
                    DefenseFx.endGlow();
                    diamond(g, x + 10, y + height / 2, 2, held);
                }
                centered(g, f_96547_.m_92834_(label, width - 20), x + width / 2, y + (height - 8) / 2,
                        !live_service ? trough : tabActive ? live : hot ? heading : prose);
                return;
            }

            // Reference entries share the non-negative index range with skill entries, so they
            // must be excluded before the skill-card branches below.
            boolean reference = index >= 0 && isReferenceIndex(index);
            // On tab 2 every non-reference skill entry is drawn as a plaque and skips the level
            // card entirely.
            if (index >= 0 && !reference
                    && tab == 2) {
                breakPlaque(g, x, y, width, height, hot, held, live, heading, prose, trough, fill, low);
                return;
            }

            if (index >= 0 && !reference) {
                int level = allocation(index);
                int cost = ProgressionRules.clientCost(level);
                // The 360-pixel cut assumes the cards sit in two columns split at that x position.
                boolean leftColumn = x < 360;
                g.m_280024_(x, y, x + width, y + height,
                        hot ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.1), 0.88) : fill, low);
                // The accent spine sits on the inner edge: right side for the left column, left side otherwise.
                int spine = leftColumn ? x + width - 2 : x;
                g.m_280509_(spine, y, spine + 2, y + height,
                        DefenseFx.alpha(held, hot ? 0.95 : 0.35 + 0.4 * level / 20.0));
                if (hot) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(spine + 1, y, spine + 1, y + height, 4.0, DefenseFx.alpha(held, 0.6));
                    DefenseFx.dot(spine + 1, y + now * 40.0 % height, 6.0, DefenseFx.alpha(live, 0.7));
                    DefenseFx.endGlow();
                }

                text(g, f_96547_.m_92834_(label, width - 60), x + 10, y + 7, hot ? live : heading);
                String number = level + "/20";
                text(g, number, x + width - 10 - f_96547_.m_92895_(number), y + 7,
                        level >= 20 ? live : held);
                int left = x + 10;
                int bar_width = width - 20;
                // Integer division can leave up to 19 pixels unused at the right end of the bar;
                // each segment also keeps a 2-pixel gap.
                int step = bar_width / 20;
                for (int b = 0; b < 20; b++)
                    g.m_280509_(left + b * step, y + 23, left + b * step + step - 2, y + 27,
                            b < level ? DefenseFx.alpha(held, 0.5 + 0.5 * (b + 1) / 20.0) : trough);
                // The pulsing dot marks the last filled segment and is skipped at 0 and at the 20
                // cap, where there is no partial progress to show.
                if (level > 0 && level < 20) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.dot(left + (level - 1) * step + step / 2.0, y + 25, 5.0,
                            DefenseFx.alpha(live, 0.5 + 0.3 * Math.sin(now * 3.0)));
                    DefenseFx.endGlow();
                }

                // The cost is still computed at level 20 but is not shown; a cost of exactly 1
                // drops the plural S.
                String price = level >= 20 ? "MASTERED" : "NEXT / " + cost + " PT" + (cost == 1 ? "" : "S");
                g.m_280168_().m_85836_();
                // The offset uses the width scaled by 0.65, matching the scale applied next, so
                // the shrunken text ends 10 pixels from the right edge.
                g.m_280168_().m_252880_(x + width - 10 - f_96547_.m_92895_(price) * 0.65F, y + 34, 0.0F);
                g.m_280168_().m_85841_(0.65F, 0.65F, 1.0F);
                text(g, price, 0, 0, level >= 20 ? live : prose);
                g.m_280168_().m_85849_();
                return;
            }

            if (reference) {
                g.m_280024_(x, y, x + width, y + height,
                        hot ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.1), 0.88) : fill, low);
                // Two strokes joined by a faint band form a small book icon.
                g.m_280509_(x + 7, y + 6, x + 9, y + height - 6, held);
                g.m_280509_(x + 15, y + 6, x + 17, y + height - 6, held);
                g.m_280509_(x + 9, y + 8, x + 15, y + height - 8, DefenseFx.alpha(held, 0.35));
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + width - 8 - f_96547_.m_92895_("GUIDE") * 0.7F,
                        y + (height - 6) / 2.0F, 0.0F);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                text(g, "GUIDE", 0, 0, held);
                g.m_280168_().m_85849_();
                text(g, f_96547_.m_92834_(label, width - 58), x + 24,
                        y + (height - 8) / 2, hot ? live : prose);
            } else if (label.startsWith("INVEST") || label.startsWith("TRACK") || label.startsWith("BEGIN")) {
                if (live_service) {
                    g.m_280024_(x, y, x + width, y + height,
                            DefenseFx.mix(held, -1, hot ? 0.30 : 0.10), DefenseFx.mix(held, -16777216, 0.40));
                    g.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0x60FFFFFF);
                    DefenseFx.beginGlow(g);
                    // The highlight sweeps left to right once every 1/0.6, about 1.67 seconds,
                    // then wraps back.
                    double sweep = now * 0.6 % 1.0;
                    DefenseFx.dot(x + sweep * width, y + height / 2.0, 18.0,
                            DefenseFx.alpha(-1, 0.18));
                    DefenseFx.endGlow();
                } else {
                    g.m_280024_(x, y, x + width, y + height, fill, low);
                    border(g, x, y, width, height, trough);
                }
                centered(g, label, x + width / 2, y + (height - 8) / 2,
                        !live_service ? trough
                                : restricted ? -15070718 : confinement ? -15989728 : -16643558);
            } else {
                g.m_280024_(x, y, x + width, y + height,
                        hot && live_service ? DefenseFx.alpha(DefenseFx.mix(fill, held, 0.1), 0.88) : fill, low);
                border(g, x, y, width, height,
                        !live_service ? trough : DefenseFx.alpha(held, hot ? 0.85 : 0.35));
                if (this.index == -3) {
                    text(g, f_96547_.m_92834_(label, width - 16), x + 8,
                            y + (height - 8) / 2, hot ? live : heading);
                } else {
                    centered(g, f_96547_.m_92834_(label, width - 8), x + width / 2,
                            y + (height - 8) / 2,
                            !live_service ? trough : hot ? live : heading);
                }
            }
        }

        /**
         * Draws a button in the regal style, trimmed with the faction colour; the faction
         * parameter also serves as the seal colour for promotion rows.
         */
        private void renderRegal(GuiGraphics g, boolean selected, boolean nextStep, int faction) {
            // Reads the latest client progression snapshot, which must already be set before
            // promotion rows are drawn.
            CompoundTag data = PacketProgressionSnapshot.client;
            int trim = CouncilFx.trim(faction());
            int x = m_252754_();
            int y = m_252907_();
            int width = f_93618_;
            int height = f_93619_;
            boolean hot = m_274382_();
            boolean active = f_93623_;
            double now = time();

            // The highlighted next step draws its outline and spark before any branch, so it shows
            // under every layout including early returns.
            if (nextStep) {
                double pulse = 0.5 + 0.5 * Math.sin(now * 2.4);
                DefenseFx.beginGlow(g);
                DefenseFx.beam(x, y, x + width, y, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x, y + height, x + width, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x, y, x, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x + width, y, x + width, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                // A spark travels clockwise around the button's edge.
                double perimeter = 2.0 * (width + height);
                // At 90 pixels per second the spark needs perimeter/90 seconds per lap; a 100 by
                // 20 button takes about 2.7 seconds.
                double position = now * 90.0 % perimeter;
                double sparkX;
                double sparkY;
                if (position < width) { sparkX = x + position; sparkY = y; }
                else if (position < width + height) { sparkX = x + width; sparkY = y + (position - width); }
                else if (position < 2 * width + height) { sparkX = x + width - (position - width - height); sparkY = y + height; }
                else { sparkX = x; sparkY = y + height - (position - 2 * width - height); }
                DefenseFx.dot(sparkX, sparkY, 7.0, DefenseFx.alpha(-1, 0.85));
                DefenseFx.dot(sparkX, sparkY, 16.0, DefenseFx.alpha(trim, 0.35));
                DefenseFx.endGlow();
            }
            if (guide != null && index == -4) {
                boolean expanded = m_274382_();
                g.m_280024_(x, y, x + width, y + height,
                        expanded ? -535293432 : -938866682, -804977661);
                g.m_280509_(x, y, x + 2, y + height, DefenseFx.alpha(trim, expanded ? 0.9 : 0.5));
                g.m_280509_(x, y + height - 1, x + width, y + height, DefenseFx.alpha(trim, 0.18));
                JslopTooltip.drawHeaderHover(g, x, y, width, height, expanded);
                text(g, guide.title(), x + 10, y + 9, -727352);
                JslopTooltip.drawLeftUnderline(g, f_96547_, guide.title(),
                        x + 10, y + 9, expanded, trim);
                JslopTooltip.drawIndicator(g, x + width - 26, y + 9, expanded, trim);
                g.m_280554_(f_96547_, Component.m_237113_(guide.summary()),
                        x + 10, y + 28, width - 20, -5727096);
                if (expanded && (hoveredTip == null || m_274382_())) hoveredTip = this;
                return;
            }

            if (guide != null && hot && (hoveredTip == null || m_274382_())) hoveredTip = this;

            boolean reference = !navigation && index >= 0 && isReferenceIndex(index);
            boolean promotion = !navigation && index >= 0 && index < 4;
            // Checked ahead of every other layout, so the ratify button keeps its look whatever
            // its index or navigation flag.
            boolean ratification = this == ratify;
            String label = m_6035_().getString();

            if (ratification) {
                if (active) {
                    g.m_280024_(x, y, x + width, y + height,
                            DefenseFx.mix(trim, -1, hot ? 0.35 : 0.15), DefenseFx.mix(trim, -16777216, 0.35));
                    g.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0x60FFFFFF);
                } else {
                    g.m_280024_(x, y, x + width, y + height, -804648954, -536542205);
                    border(g, x, y, width, height, -12962772);
                }
                diamond(g, x + 12, y + height / 2, 3, active ? -15069692 : -11910084);
                diamond(g, x + width - 12, y + height / 2, 3, active ? -15069692 : -11910084);
                centered(g, label, x + width / 2, y + (height - 8) / 2,
                        active ? -15069692 : -9805224);
                return;
            }

            // Non-navigation buttons with index above -10 return inside this block; lower indexes
            // and navigation buttons fall through to the tab style at the end.
            if (!navigation && index > -10) {
                if (promotion) {
                    int rank = faction;
                    int mask = data.m_128451_("promotionSeals");
                    // For row 3 the test reduces to the same bit 1 << 3, so every row reads the
                    // seal bit matching its index.
                    boolean attained = index == 3 ? (mask & 8) != 0 : (mask & (1 << index)) != 0;
                    g.m_280024_(x, y, x + width, y + height,
                            hot && active ? -535293432 : -938866682, -804977661);
                    g.m_280509_(x, y + height - 1, x + width, y + height,
                            DefenseFx.alpha(active ? rank : -12962772, hot ? 0.8 : 0.3));
                    if (hot && active) {
                        DefenseFx.beginGlow(g);
                        DefenseFx.line(x, y + height - 1, x + width, y + height - 1,
                                3.0, DefenseFx.alpha(rank, 0.5));
                        double trace = now * 0.7 % 1.0;
                        DefenseFx.dot(x + trace * width, y + height - 1, 6.0, DefenseFx.alpha(-1, 0.6));
                        DefenseFx.endGlow();
                    }
                    hanko(g, x + 5, y + (height - 14) / 2, 14, attained,
                            active && !attained, rank, now + index);
                    // Rows 0-2 lock once two of their three seals are set; row 3 is the exam.
                    String state = index == 3 ? attained ? "DONE" : "EXAM"
                            : attained ? "DONE" : Integer.bitCount(mask & 0b111) >= 2 ? "LOCK" : "REC";
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(x + width - 8 - f_96547_.m_92895_(state) * 0.7F,
                            y + (height - 6) / 2.0F, 0.0F);
                    g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                    text(g, state, 0, 0, active ? trim : -10857400);
                    g.m_280168_().m_85849_();
                    text(g, f_96547_.m_92834_(label, width - 60), x + 26,
                            y + (height - 8) / 2, !active ? -10857400
                                    : hot ? -3625 : -2569036);
                } else if (reference) {
                    g.m_280024_(x, y, x + width, y + height,
                            hot ? -535293432 : -1341651452, -1073478910);
                    // Two strokes joined by a faint band form a small book icon.
                    g.m_280509_(x + 7, y + 6, x + 9, y + height - 6, trim);
                    g.m_280509_(x + 15, y + 6, x + 17, y + height - 6, trim);
                    g.m_280509_(x + 9, y + 8, x + 15, y + height - 8, DefenseFx.alpha(trim, 0.35));
                    g.m_280168_().m_85836_();
                    // Scaled width again matches the 0.7 scale so the tag ends 8 pixels from the
                    // right edge.
                    g.m_280168_().m_252880_(x + width - 8 - f_96547_.m_92895_("FIELD GUIDE") * 0.7F,
                            y + (height - 6) / 2.0F, 0.0F);
                    g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                    text(g, "FIELD GUIDE", 0, 0, trim);
                    g.m_280168_().m_85849_();
                    // The label is trimmed 100 pixels short to leave room for the wider FIELD
                    // GUIDE tag.
                    text(g, f_96547_.m_92834_(label, width - 100), x + 24,
                            y + (height - 8) / 2, hot ? -3625 : -5727096);
                } else {
                    g.m_280024_(x, y, x + width, y + height,
                            hot && active ? -535030518 : -938866682, -804977661);
                    border(g, x, y, width, height,
                            !active ? -14014944 : DefenseFx.alpha(trim, hot ? 0.85 : 0.35));
                    if (this.index == -3) {
                        text(g, f_96547_.m_92834_(label, width - 16), x + 8,
                                y + (height - 8) / 2, hot ? -3625 : -2569036);
                    } else {
                        centered(g, f_96547_.m_92834_(label, width - 8), x + width / 2,
                                y + (height - 8) / 2,
                                !active ? -10857400 : hot ? -3625 : -2569036);
                    }
                }
                return;
            }

            g.m_280024_(x, y, x + width, y + height,
                    selected ? -535030518 : hot ? -804123128 : -1341651452,
                    selected ? -536082172 : -1073478910);
            g.m_280509_(x, y, x + width, y + 1, DefenseFx.alpha(trim, selected ? 0.9 : hot ? 0.6 : 0.22));
            g.m_280509_(x, y + height - 1, x + width, y + height,
                    DefenseFx.alpha(trim, selected ? 0.9 : hot ? 0.6 : 0.22));
            if (selected) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x + width * 0.15, y + height - 1,
                        x + width * 0.85, y + height - 1, 3.0, DefenseFx.alpha(trim, 0.6));
                DefenseFx.endGlow();
                diamond(g, x + 10, y + height / 2, 2, trim);
            }
            centered(g, f_96547_.m_92834_(label, width - 20), x + width / 2, y + (height - 8) / 2,
                    !active ? -10857400 : selected ? -3625 : hot ? -1516348 : -5727096);
        }
    }

}
