package com.obsadex.jujutsuslop.gui;
import com.obsadex.jujutsuslop.client.ProgressionOpeningEffect;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.council.CouncilFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.vessel.VesselFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;

import java.util.Locale;
import java.util.stream.IntStream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    private static final String[] TABS = { "Sorcerer Rank", "CE Fundamentals", "Sorcery Breakthroughs", "Missions" };
    private static final int[] ACCENTS = { -1784694, -9051170, -4480257, -5386766 };

    private int tab;
    private int selected;
        private boolean nested;
    private float pointerX = 225, pointerY = 222;
    private DossierButton hoveredTip;
    private float scale;
    private float ox;
    private float oy;
    private int allocation(int id) { return PacketProgressionSnapshot.client.m_128451_("track" + id); }

    private double capacity;
    private double experience;
    private boolean available;
    private final long opened = System.nanoTime();
    public final ProgressionOpeningEffect openingEffect = new ProgressionOpeningEffect();
    private long switched = opened;
    private long promotionAt;
    private int celebratedGrade;
    private final CouncilFx.Motes motes = new CouncilFx.Motes();
    private long burstAt;

            private String tabName(int index) {
        if (index == 0) {
            int f = PacketProgressionSnapshot.client.m_128451_("promotionFaction");
            return f == 2 ? "Curse Rank"
                    : f == 1 ? "Curse User Rank" : TABS[0];
        }
        return HeavenlyRestrictionGuide.active() && index == 1 ? "Heavenly Restriction"
                : HeavenlyRestrictionGuide.active() && index == 2 ? "Physical Mastery" : TABS[index];
    }
    private int[] visibleItems() {
        return HeavenlyRestrictionGuide.active() && tab == 1 ? new int[]{0, 1, 4, 5, 6}
                : HeavenlyRestrictionGuide.active() && tab == 2 ? new int[]{5}
                : IntStream.range(0, ITEMS[tab].length).toArray();
    }
            private String rankName() {
        String name = PacketProgressionSnapshot.client.m_128461_("rank");
        return name.isEmpty() ? "SYNCING" : name;
    }
    /**
     * NaN or infinite values become 0, and negative values are raised to 0.
     */
    private static double finite(double n) { return Double.isFinite(n) ? Math.max(0, n) : 0; }
    private String number(double n) { return available ? String.format(Locale.ROOT, "%,.0f", n) : "--"; }
    private double time() { return (System.nanoTime() - opened) / 1_000_000_000D; }
            private boolean calamity() { return tab == 3 && selected == 7 && nested; }
    private int accent() { return calamity() ? -947298 : tab == 0 ? CouncilFx.trim(faction())
            : tab == 1 || tab == 2 && HeavenlyRestrictionGuide.active()
            ? VesselFx.accent(HeavenlyRestrictionGuide.active())
            : tab == 3 ? -2603718 : ACCENTS[tab]; }
    private int faction() {
        // floorMod keeps the faction in 0..2 even for negative or large values.
        return Math.floorMod(PacketProgressionSnapshot.client.m_128451_("promotionFaction"), 3);
    }
    /**
     * The grade is clamped to 0..7, the range of the promotion ladder.
     */
    private int grade() { return Math.max(0, Math.min(7, PacketProgressionSnapshot.client.m_128451_("promotionGrade"))); }
    // fades in over half a second, holds, then fades out before the 5.5 s ceremony ends
    private double ceremony() {
        if (promotionAt == 0L) return 0;
        double age = (System.nanoTime() - promotionAt) / 1_000_000_000D;
        // Fades in within 0.5 s and fades out over the final 1.3 s, e.g. at age 5.0 the value is
        // min(1, 10) * (0.5 / 1.3), about 0.38.
        return age > 5.5D ? 0 : Math.min(1, age * 2) * Math.min(1, (5.5D - age) / 1.3D);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        double opening = openingSeconds();
        // Before 0.45 s only the opening overlay is drawn; the panel is not drawn at all until
        // then.
        if (opening < 0.45D) {
            openingEffect.overlay(g, this.f_96543_, this.f_96544_, opening);
            return;
        }
        // From 0.45 s to 0.78 s the panel is revealed through a scissor band that grows from the
        // vertical center; it is popped at the end of the method, so an early return between here
        // and there would leave the scissor active.
        boolean revealing = opening < 0.78D;
        openingEffect.overlay(g, this.f_96543_, this.f_96544_, opening);
        if (revealing) {
            // Maps the 0.33 s reveal window onto 0..1 and applies a cubic ease-out, e.g. at 0.56 s
            // the raw 0.33 becomes about 0.70 of the half-height.
            double amount = Math.min(1, (opening - 0.45D) / 0.33D);
            amount = 1 - Math.pow(1 - amount, 3);
            int half = (int) (this.f_96544_ * .5D * amount);
            g.m_280588_(0, this.f_96544_ / 2 - half, this.f_96543_, this.f_96544_ / 2 + half);
        }
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_,
                ProgressionOpeningEffect.panelColor(-335411956, opening, true),
                ProgressionOpeningEffect.panelColor(-184088045, opening, true));
        // Everything after this point draws in a fixed 720x480 design space, scaled by scale and
        // offset by ox/oy; the matching pop comes after the tooltip.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(ox, oy, 0); g.m_280168_().m_85841_(scale, scale, 1);
        // Mouse coordinates are converted into the same 720x480 space, so hit tests and the
        // superclass render use design units, not screen pixels.
        int mx = (int) ((mouseX - ox) / scale), my = (int) ((mouseY - oy) / scale);int accent = accent();
        double t = time();
        // The pointer trails the mouse, closing 8% of the gap each frame, so its speed depends on
        // the frame rate.
        pointerX += (mx - pointerX) * .08f; pointerY += (my - pointerY) * .08f;
        // Cleared every frame so a tip is shown only if something sets it again during this frame.
        hoveredTip = null;
        if (tab == 0) councilChrome(g, t, opening);
        else if (tab == 1) vesselChrome(g, t, opening);
        else if (tab == 2) breakChrome(g, t, opening);
        else if (tab == 3) vaultChrome(g, t, opening);
        else {
            g.m_280024_(0, 0, 720, 480, ProgressionOpeningEffect
                    .panelColor(calamity() ? -15135461 : -16117474, opening, false),
                    ProgressionOpeningEffect.panelColor(-16513008, opening, false));
            border(g, 0, 0, 720, 480, -14076860);

            // tinted scan grid over the shared backdrop
            for (int x = 20; x < 720; x += 24) g.m_280509_(x, 114, x + 1, 386, 155021456);
            for (int y = 122; y < 386; y += 24) g.m_280509_(20, y, 700, y + 1, 155021456);
            for (int i = 0; i < 42; i++) {
                // Multiplying by 97 modulo 672 scatters the 42 motes across the grid width, e.g.
                // i=7 gives x = 24 + 679 % 672 = 31.
                int x = 24 + i * 97 % 672;
                // Each mote drifts downward at 2 to 4 units per second and wraps within a 262-unit
                // band below the header.
                int y = 117 + (int) ((i * 47 + t * (2 + i % 3)) % 262);
                // Alpha swings between 22 and 58 while the RGB is taken from the current accent.
                g.m_280509_(x, y, x + 1, y + 1, (22 + (int) (18 * (1 + Math.sin(t + i)))) << 24 | accent & 0xFFFFFF);
            }

            // header: calm identity, then one small status line
            text(g, "JUJUTSU / PERSONAL DOSSIER", 22, 19, -7627857);
            large(g, "Jujutsu Status", 21, 35, 1.8F, -1708043);
            String name = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName();
            text(g, f_96547_.m_92834_(name, 160), 480, 25, -1708043);
            text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41,
                    available ? accent : -7627857);
            g.m_280509_(20, 66, 700, 67, -14076860);
        }

        if (!referenceOpen() && tab > 3) text(g, "0" + (tab + 1) + " / " + tabName(tab).toUpperCase(Locale.ROOT), 28, 126, accent);

        if (!referenceOpen() && tab == 0) councilBody(g, t);
        else if (!referenceOpen() && tab == 1) vesselBody(g, t);
        else if (!referenceOpen() && tab == 2) breakBody(g, t);
        else if (!referenceOpen() && tab == 3) vaultBody(g, t);
        else if (!referenceOpen()) {

            g.m_280024_(26, 145, 432, 326, 1963924781, 352717587);
            if (tab == 0) rank(g, t, accent);
            else if (tab == 1) fundamentals(g, t, accent);
            else if (tab == 2) breakthroughs(g, t, accent);
            else missions(g, t, accent);
            if (!calamity()) orbitSeals(g, 225, 226, t, accent);
            text(g, nested ? tab == 3 ? "ARCHIVE / PREVIEW" : "DETAILS" : tab == 0 ? "PROMOTION ASSIGNMENTS"
                    : tab == 1 ? "INVESTMENTS"
                    : tab == 2 ? HeavenlyRestrictionGuide.active() ? "PHYSICAL MASTERY / REFERENCE" : "LEARNABLE BREAKTHROUGHS" : "SEALED ARCHIVES / PREVIEW",
                    451, 128, -7627857);
                        if (nested && tab != 0) {
                text(g, tab == 1 ? "INVESTMENT DETAILS" : tab == 2 ? "BREAKTHROUGH REQUIREMENTS" : "ARCHIVE / NO DISPATCH",
                                454, 185, -7627857);
            }
                        if (!nested && tab != 3) {
                // The divider sits one 34-unit row below the top of the last visible item, so it
                // follows the number of items shown on Heavenly Restriction tabs.
                int separator = 147 + (visibleItems().length - 1) * 34;
                g.m_280509_(450, separator + 3, 692, separator + 4, -13286572);
                text(g, "REFERENCE / READ ONLY", 456, separator + 7, -7230525);
                        }
            CompoundTag state = PacketProgressionSnapshot.client;
            // Snapshot durations are in ticks and divided by 20 to give whole seconds, rounded
            // down.
            String status = tab == 0
                    ? state.m_128471_("promotionActive")
                    ? "BATTLE / " + state.m_128451_("promotionDone") + "/"
                            + PromotionAssignments.waves(Math.min(7, state.m_128451_("promotionGrade") + 1),
                            state.m_128451_("promotionRoute"))
                            + "  |  " + state.m_128451_("promotionRemaining") / 20 + "s"
                    : state.m_128451_("promotionCooldown") > 0
                    ? "DISPATCH COOLDOWN / " + state.m_128451_("promotionCooldown") / 20 + "s"
                    : state.m_128451_("promotionGrade") >= 7
                    ? "SPECIAL GRADE / LADDER COMPLETE"
                    : "SEALS " + Integer.bitCount(state.m_128451_("promotionSeals") & 7) + "/2  |  "
                    + ((state.m_128451_("promotionSeals") & 8) != 0 ? "ASSESSED" : "ASSESSMENT PENDING")
                    : tab == 3
                    ? "ARCHIVE / FIELD OPERATIONS"
                    : tab == 2
                    ? HeavenlyRestrictionGuide.active() ? "PHYSICAL GIFTS / NATIVE ABILITIES"
                    : state.m_128451_("studyTicks") > 0
                    ? "FOCUS / "
                    + ProgressionRules.BREAKTHROUGHS[Math.max(0, Math.min(4, state.m_128451_("studyTarget")))] + " / "
                    + state.m_128451_("studyTicks") / 20 + "s"
                    : state.m_128451_("studyCooldown") > 0
                    ? "COOLDOWN / " + state.m_128451_("studyCooldown") / 20 + "s" : "FOCUS INACTIVE" :
                    tab == 1 && nested ?
                            "LEVEL " + allocation(selected) + " / 20  |  " + state.m_128451_("points") + " POINTS" : "TRAINING / SERVER CONFIRMED";
            text(g, status, 450, nested ? 394 : 429, accent);
            int metricY = 341;
            if (tab == 0) {
                metric(g, 28, metricY, "RECOMMENDATIONS",
                        Integer.bitCount(state.m_128451_("promotionSeals") & 7) + " / 2", accent);
                metric(g, 164, metricY, "ASSESSMENT",
                        (state.m_128451_("promotionSeals") & 8) != 0 ? "PASSED" :
                Integer.bitCount(state.m_128451_("promotionSeals") & 7) >= 2 ? "AVAILABLE" : "SEALED", accent);
                metric(g, 300, metricY, "MISSION REWARD",
                        state.m_128451_("promotionGrade") >= 7 ? "COMPLETE"
                        : "+" + (state.m_128451_("promotionGrade") + 1) + " POINTS", accent);
            } else if (tab == 3) {
                metric(g, 28, metricY, "COMMISSIONS", "0 ISSUED", accent);
                metric(g, 164, metricY, "ACCESS", "UNASSIGNED", accent);
                metric(g, 300, metricY, "DISPATCH", "OFFLINE", accent);
            } else {
                metric(g, 28, metricY, "TRAINING POINTS",
                        state.m_128441_("points") ? "" + state.m_128451_("points") : "--", accent);
        metric(g, 164, metricY, "EXPERIENCE", number(experience), accent);
        metric(g, 300, metricY, HeavenlyRestrictionGuide.active() ? "INNATE CE" : "ENERGY CAPACITY",
            number(HeavenlyRestrictionGuide.active() ? state.m_128459_("innateCE") : capacity), accent);
            }
            text(g, tab == 0 && nested && selected < 4 && !dispatchReason().isEmpty() ? "DISPATCH REQUIREMENT"
                    : calamity() ? "NO ASSURANCE OF RETURN" : tab == 3 ? "MISSION BUREAU / COMMISSIONS LIVE" :
                tab == 0 ? PromotionAssignments
                    .factionName(state.m_128451_("promotionFaction")).toUpperCase(Locale.ROOT)
                    : "TRAINING POINTS", 30, 396, accent);
                    g.m_280554_(f_96547_, Component.m_237113_(tab == 3
                                                            ? (calamity()
                                                                    ? "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity."
                                                                    : "Choose a mission grade to see available missions, enemies and rewards. Custom boss missions are not available yet.")
                                                            : tab == 0 && nested && selected < 4 && !dispatchReason().isEmpty() ? dispatchReason() :
                    tab == 0 ? (state.m_128461_("promotionResult").isEmpty()
                    ? "Complete two different recommendations, pass the assessment, then claim your promotion. Higher ranks unlock abilities and harder assignments."
                    : f_96547_.m_92834_(state.m_128461_("promotionResult"), 730)) : "Every 100 Experience earns a training point. Ten qualifying combat lessons earn another. Investing never spends your Experience."),
            30, 415, 384, -7627857);
        } else renderReference(g);

        // footer divider and key hints
        if (tab <= 3) {
            int tr = accent();
            g.m_280024_(20, 451, 360, 452, tr & 0xFFFFFF, DefenseFx.alpha(tr, .55));
            g.m_280024_(360, 451, 700, 452, DefenseFx.alpha(tr, .55), tr & 0xFFFFFF);
            diamond(g, 360, 451, 3, tr);
                        int hint = tab == 0 ? -6648198 : vText(false);
                        text(g, "[1-4] SECTIONS   [BACKSPACE] BACK", 24, 464, hint);
                        text(g, "ESC / CLOSE", 623, 464, hint);
        } else {
            g.m_280509_(20, 451, 700, 452, -14076860);
            text(g, "[1-4] SECTIONS   [BACKSPACE] BACK", 24, 464, -7627857);
            text(g, "ESC / CLOSE", 623, 464, -7627857);
        }

        super.m_88315_(g, mx, my, partialTick);
        // For 0.24 s after a tab switch, a dark veil fades from alpha 170 to 0 over the content
        // area.
        double elapsed = (System.nanoTime() - switched) / 1_000_000_000D;
        int alpha = (int) (Math.max(0, 1 - elapsed / .24) * 170);
        if (alpha > 0) g.m_280509_(22, 117, 698, 447,
                alpha << 24 | (tab == 0 ? 0x030202 : tab == 1 ? 0x02030A : tab == 2 ? 0x020206 : 0x030102));
        // The promotion band and the tooltip are drawn after the veil so that the veil never dims
        // them.
        renderPromotion(g);
        if (tab == 2) renderRealization(g);
        if (hoveredTip != null && hoveredTip.guide != null) {
            ProgressionGuide.Entry entry = hoveredTip.guide;
            // A tip under the mouse follows the cursor; otherwise it anchors at x 454 beside its
            // button.
            JslopTooltip.render(g, hoveredTip.m_274382_() ? mx : 454, hoveredTip.m_274382_() ? my : hoveredTip.m_252907_(),
                    720, 480, accent, entry.title(), entry.explanation());
        }
        g.m_280168_().m_85849_();
        // Balances the scissor that was enabled only while revealing.
        if (revealing) g.m_280618_();
    }

    /**
     * Plays the rank-up banner for 5.5 s after promotionAt is set; a value of 0 means no ceremony
     * is playing.
     */
    private void renderPromotion(GuiGraphics g) {
        if (promotionAt == 0L) return;
        double age = (System.nanoTime() - promotionAt) / 1_000_000_000D;
        if (age > 5.5D) return;
        double fade = ceremony();
        // Fires one mote burst for each promotion timestamp, even in frames where the fade is too
        // faint to draw the banner.
        if (burstAt != promotionAt) {
            burstAt = promotionAt;
            motes.burst(360.0D, 268.0D, 110);
        }
        if (fade < 0.025D) return;
        int tr = tab == 0 ? CouncilFx.trim(faction()) : -600163;
        // The band widens from the center and reaches its full half-width of 300 once the eased
        // value hits 1, after about 0.7 s.
        double open = DefenseFx.ease(age * 1.4D);
        int half = (int) (300 * open);
        // The z offset of 250 keeps the banner drawn above the panel content.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 250);

        // two-tone band
        g.m_280024_(360 - half, 290, 360 + half, 320, DefenseFx.alpha(-16120059, .94 * fade),
                DefenseFx.alpha(-16448766, .96 * fade));
        g.m_280024_(360 - half, 320, 360 + half, 350, DefenseFx.alpha(-16448766, .96 * fade),
                DefenseFx.alpha(-16120059, .94 * fade));

        // glowing top and bottom edges, brightest at the center
        DefenseFx.beginGlow(g);
        for (int k = 0; k < 2; k++) {
            double y = k == 0 ? 290 : 350;
            DefenseFx.line(360 - half, y, 360, y, 1.5, DefenseFx.alpha(tr, 0));
            DefenseFx.gquad(360 - half, y - .75, 360, y - .75, 360, y + .75, 360 - half, y + .75,
                    tr & 0xFFFFFF, DefenseFx.alpha(tr, .90 * fade), DefenseFx.alpha(tr, .90 * fade),
                    tr & 0xFFFFFF);
            DefenseFx.gquad(360, y - .75, 360 + half, y - .75, 360 + half, y + .75, 360, y + .75,
                    DefenseFx.alpha(tr, .90 * fade), tr & 0xFFFFFF, tr & 0xFFFFFF,
                            DefenseFx.alpha(tr, .90 * fade));
        }
        // The highlight dots cross the band once every 1/0.6, about 1.67 s, moving in opposite
        // directions along the top and bottom edges.
        double sweep = age * 0.6D % 1.0D;
        DefenseFx.dot(360 - half + sweep * half * 2, 290, 10, DefenseFx.alpha(0xFFFFFFFF, .50 * fade));
        DefenseFx.dot(360 + half - sweep * half * 2, 350, 10, DefenseFx.alpha(0xFFFFFFFF, .50 * fade));
        // Restrained center bloom; the flat fills above remain crisp.
        DefenseFx.dot(360, 320, 150 * open, DefenseFx.alpha(tr, .10 * fade));
        DefenseFx.endGlow();

        diamond(g, 360, 290, 4, DefenseFx.alpha(tr, fade));
        diamond(g, 360, 350, 4, DefenseFx.alpha(tr, fade));
        int gold = DefenseFx.alpha(tr, fade);
        String head = "R A N K   R E C O G N I Z E D";
        centered(g, head, 360, 297, gold);
        line(g, 360 - f_96547_.m_92895_(head) / 2 - 58, 301, 360 - f_96547_.m_92895_(head) / 2 - 10, 301, gold);
        line(g, 360 + f_96547_.m_92895_(head) / 2 + 10, 301, 360 + f_96547_.m_92895_(head) / 2 + 58, 301, gold);
        // The grade is capped at 7 before indexing GRADES.
        String title = PromotionAssignments.GRADES[Math.min(7, celebratedGrade)].toUpperCase(Locale.ROOT);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(360, 311, 0); g.m_280168_().m_85841_(2.2f, 2.2f, 1);
        // A darker copy offset one unit down gives the scaled title a drop shadow.
        centered(g, title, 0, 1, DefenseFx.alpha(0xFF000000, fade * .80));
        centered(g, title, 0, 0, DefenseFx.alpha(-3625, fade));
        g.m_280168_().m_85849_();
        centered(g, "You have ranked up.", 360, 336, DefenseFx.alpha(-3621724, fade));
        g.m_280168_().m_85849_();
    }
            private int vText(boolean strong) {
        boolean hr = HeavenlyRestrictionGuide.active();
        return tab == 3 ? strong ? -1186854 : -6649212 : tab == 2 && !hr ? strong ? -1646849 : -6647112 :
                strong ? hr ? -597296 : -2298881 : hr ? -6255492 : -7693387;
            }
            private String region(int id) {
                if (HeavenlyRestrictionGuide.active()) return switch (id) {
                        case 0 -> "THE HEART"; case 1 -> "THE FISTS"; case 4 -> "THE BODY'S SHELL"; default -> "THE STRIDE";
                    };
        return switch (id) {
            case 0 -> "THE MIND"; case 1 -> "THE FISTS"; case 2 -> "THE GUT";
            case 3 -> "THE HEART"; case 4 -> "THE GUARD"; default -> "THE FRAME";
        };
            }
            private int[] vesselSlot(int id) {
        // Reference entries share a single slot at the bottom of the right column.
        if (isReferenceIndex(id)) return new int[]{494, 420, 200, 24};
                boolean hr = HeavenlyRestrictionGuide.active();
                // Side 0 is the left column at x 26 and side 1 the right column at x 494; the
                // mapping changes under Heavenly Restriction.
                int side = hr ? id == 0 || id == 1 ? 0 : 1 : id == 0 || id == 1 || id == 5 ? 0 : 1;
                int slot = hr ? id == 1 || id == 4 ? 0 : 1 : id == 0 || id == 3 ? 0 : id == 1 || id == 4 ? 1 : 2;
        // Rows are 56 units apart starting at y 140, e.g. slot 2 sits at y 252.
        return new int[]{side == 0 ? 26 : 494, 140 + slot * 56, 200, 46};
            }

}
