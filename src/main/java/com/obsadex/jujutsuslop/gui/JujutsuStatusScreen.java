package com.obsadex.jujutsuslop.gui;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.client.DeploymentFeedback;
import com.obsadex.jujutsuslop.client.ProgressionOpeningEffect;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.council.CouncilFx;
import com.obsadex.jujutsuslop.client.domain.BreakFx;
import com.obsadex.jujutsuslop.client.vault.VaultFx;
import com.obsadex.jujutsuslop.client.vessel.VesselFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionAction;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Progression dossier screen.
 * <p>
 * The server snapshot drives which actions are available.
 */

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    private static final int W = 720;
    private static final int H = 480;
    private static final int WHITE = -1708043;
    private static final int MUTED = -7627857;
    private static final int[] ACCENTS = new int[]{-1784694, -9051170, -4480257, -5386766};
    private static final String[] TABS = new String[]{"Sorcerer Rank", "CE Fundamentals", "Sorcery Breakthroughs", "Missions"};
    private static final String[][] ITEMS = new String[][]{
            {"Exorcism Sweep", "Priority Exorcism", "Endurance Patrol", "Assessment", "Promotion Guide"},
            {"Reserves", "Output", "Recovery", "Efficiency", "Reinforcement", "Conditioning", "Investment Guide"},
            {"Domain Expansion", "Simple Domain", "Reverse CE", "Amplification", "Falling Blossom", "Learning Guide"},
            {"Grade 4", "Grade 3", "Semi-Grade 2", "Grade 2", "Semi-Grade 1", "Grade 1", "Special Grade", "Calamity Grade"}
    };
    private int tab;
    private int selected;
    private int page;
    private int referenceReturn = -1;
    private int guideMaxScroll;
    private double guideScroll;
    private boolean nested;
    private float pointerX = 225f;
    private float pointerY = 222f;
    private DossierButton hoveredTip;
    private float scale;
    private float ox;
    private float oy;
    private final long opened = System.nanoTime();
    @Override public ProgressionOpeningEffect scanEffect() { return openingEffect; }
    @Override public double openingSeconds() { return (System.nanoTime() - opened) / 1_000_000_000.0; }
    public final ProgressionOpeningEffect openingEffect = new ProgressionOpeningEffect();
    private long switched = opened;
    private double energy;
    private double capacity;
    private double experience;
    private boolean available;
    private Button invest;
    private Button beginStudy;
    private Button stopStudy;
    private DossierButton dispatch, abandon, ratify, exam;
    private long promotionAt;
    private int celebratedGrade;
    private boolean rankSynced;
    private boolean shownRestriction;
    private int boardGrade = -1;
    private int boardFaction = -1;
    private int shownAllocation = -1;
    private final CouncilFx.Motes motes = new CouncilFx.Motes();
    private double camX = 360, camY = 220, camF = 470;
    private double focusEase, dimEase, yawEase;
    private long burstAt;
    private BlackFlashFx.Camera councilCam;
    private final VesselFx.Motes vesselMotes = new VesselFx.Motes();
    private final double[] vTarget = {0, 0.95, 0};
    private double vDist = 5.0, vF = 740.0, vCx = 360, vCy = 262;
    private double vYaw, vDim, vOpen;
    private long surgeAt, surgeShown;
    private int shownTrack = -1;
    private BlackFlashFx.Camera vesselCam;
    private final BreakFx.Motes breakMotes = new BreakFx.Motes();
    private final double[] bTarget = BreakFx.OVERVIEW.clone();
    private double bDist = 10.0, bF = 560.0, bCx = 360, bCy = 232;
    private double bYaw, bDim, bOpen, bMix, bStudy;
    private int bScene = -1;
    private int knownMask = -1;
    private int realizeIdx = -1;
    private long realizeAt, realizeShown;
    private final VaultFx.Motes vaultMotes = new VaultFx.Motes();
    private final double[] vEye = {0, 1.2, -2.5};
    private double vVel, vCal, vDimV, vYawV;
    private int vFocus = 0;
    private int unsealIdx = -1;
    private long unsealAt, unsealBurst;
    private static final String[] BREAK_LORE = {
            "The pinnacle of jujutsu: your innate domain made real, its technique guaranteed to strike.",
            "The domain of the weak. A small barrier that neutralizes a domain's sure-hit within its circle.",
            "Negative energy multiplied by negative energy: positive energy, which heals.",
            "A domain wrapped around the body, neutralizing any technique it touches.",
            "An old clan's secret: cursed energy wrapped about the body answers whatever touches it."
    };
    private static final String CALAMITY_TEXT = "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity.";
    private static final String[] ROMAN = {"I", "II", "III"};

    public JujutsuStatusScreen() { this(false); }
    public JujutsuStatusScreen(boolean preview) {
        super(Component.m_237113_("Jujutsu Status"));
        // A normal open discards any earlier snapshot so stale flags cannot enable buttons.
        // Preview keeps the current snapshot. Either way, an action with code 0 requests a fresh
        // one from the server.
        if (!preview) PacketProgressionSnapshot.client = new CompoundTag();
        ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(0, 0, 0));
    }

    public void previewPage(int section, int subject, int subpage) {
        // Out-of-range arguments wrap for the section and page and clamp for the subject. A
        // negative subject opens the list view rather than a nested page.
        this.tab = Math.floorMod(section, TABS.length);
        this.selected = Math.max(0, Math.min(subject, ITEMS[this.tab].length - 1));
        this.nested = subject >= 0;
        this.page = Math.floorMod(subpage, 3);
        rebuild();
        readStatus();
    }

    @Override protected void m_7856_() {
        // Fits the 720x480 layout inside the window with a 6 pixel margin on each side. The scale
        // is capped at 1.35 and floored at 0.10, then centred. For example, an 866x600 window
        // gives min(854/720, 588/480) = 1.186.
        scale = Math.min(1.35f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H));
        scale = Math.max(0.10f, scale);
        ox = (f_96543_ - W * scale) / 2f;
        oy = (f_96544_ - H * scale) / 2f;
        rebuild();
        readStatus();
    }

    /**
     * Clears every widget and re-adds them, so each field that holds a button is nulled first.
     * readStatus skips any that stay null for the current view.
     */
    private void rebuild() {
        m_169413_();
        invest = beginStudy = stopStudy = null;
        dispatch = abandon = ratify = exam = null;
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            m_142416_(new DossierButton(20 + i * 171, 76, 165, 34,
                    tabName(i), () -> switchTab(index), true, i));
        }
        if (!nested) {
            int[] entries = visibleItems();
            for (int row = 0; row < entries.length; row++) {
                int i = entries[row];
                int index = i;
                int[] slot = tab == 1
                        ? vesselSlot(i)
                        : tab == 2 ? breakSlot(i) : tab == 3 ? new int[]{470, 130 + row * 32, 222, 28} : null;
                DossierButton entry = (DossierButton) m_142416_(slot != null
                        ? new DossierButton(slot[0], slot[1], slot[2], slot[3], itemName(i),
                        () -> openSubject(index), false, i)
                        : tab == 0
                        ? new DossierButton(458, 278 + row * 26 + (isReferenceIndex(i) ? 4 : 0),
                        234, isReferenceIndex(i) ? 22 : 23, itemName(i),
                        () -> openSubject(index), false, i)
                        : new DossierButton(450, 147 + row * 34 + (isReferenceIndex(i) ? 17 : 0),
                        242, 29, itemName(i), () -> openSubject(index), false, i));
                // Entry 3 of the rank tab is the assessment, and readStatus drives its enabled
                // state.
                if (tab == 0 && i == 3) exam = entry;
            }
        } else {
            if (referenceOpen()) {
                m_142416_(new DossierButton(28, 146, 664, 25,
                        "<  " + itemName(selected), this::back, false, -3));
                m_142416_(new DossierButton(668, 181, 22, 20, "^",
                        () -> scrollGuide(-77), false, -6));
                m_142416_(new DossierButton(668, 409, 22, 20, "v",
                        () -> scrollGuide(77), false, -6));
            } else {
            m_142416_(new DossierButton(450, 146, 242, 25,
                    "<  " + itemName(selected), this::back, false, -3));
            if (tab == 0) {
                String[] pages = {"Brief", "Rewards"};
                for (int i = 0; i < 2; i++) {
                    // The Brief and Rewards pages map to page 0 and page 2. Page 1 is reachable
                    // only through previewPage.
                    int index = i * 2;
                    m_142416_(new DossierButton(450 + i * 124, 178, 118, 24,
                            pages[i], () -> { page = index; switched = System.nanoTime(); rebuild(); readStatus(); },
                            false, -10 - index));
                }
            }
            ProgressionGuide.Entry[] items = ProgressionGuide.action(tab, selected, page);
            for (int i = 0; i < items.length; i++) {
                ProgressionGuide.Entry e = items[i];
                DossierButton b = new DossierButton(450, 211 + i * 61, 242, 55,
                        e.title(), tab == 1 || tab == 2 ? (i == 2 ? this::openReference : () -> {}) : () -> {}, false, -4);
                b.guide = e;
                m_142416_(b);
            }
            if (tab == 1)
                invest = (Button) m_142416_(new DossierButton(450, 407, 242, 28,
                        "INVEST TRAINING POINTS", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(1, selected, allocation(selected))), false, -2));
            if (tab == 2) {
                // Only the five breakthrough subjects can be studied. Index 5 is the guide, which
                // shows END STUDY alone.
                if (selected < 5)
                    beginStudy = (Button) m_142416_(new DossierButton(450, 407, 118, 28,
                            "BEGIN STUDY", () -> ModNetwork.CHANNEL.sendToServer(
                            new PacketProgressionAction(2, selected, 0)), false, -2));
                stopStudy = (Button) m_142416_(new DossierButton(574, 407, 118, 28,
                        "END STUDY", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(3, 0, 0)), false, -2));
            }
            }
        }
        if (tab == 0) {
            // Only the four assignment subjects get dispatch controls. The requested grade is one
            // above the current promotion grade.
            if (nested && selected < 4) {
                dispatch = (DossierButton) m_142416_(new DossierButton(450, 407, 118, 28,
                        "DISPATCH", () -> DeploymentFeedback.begin(this, 4, selected,
                        PacketProgressionSnapshot.client.m_128451_("promotionGrade") + 1,
                        "Promotion assignment"), false, -2));
                dispatch.guide = new ProgressionGuide.Entry("Dispatch assignment", "", "Start the assignment in a separate mission world, 1,000 blocks across. You need Survival mode, a selected Cursed Technique and difficulty above Peaceful. Complete two different recommendations before starting an assessment. You return to your starting location after the assignment.");
                abandon = (DossierButton) m_142416_(new DossierButton(574, 407, 118, 28,
                        "ABANDON", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(5, 0, 0)), false, -2));
                abandon.guide = new ProgressionGuide.Entry("Abandon assignment", "", "Leave the assignment without a completion reward. You keep earlier recommendations and must wait 30 seconds before starting another assignment. Closing this menu does not abandon the assignment.");
            }
            if (!nested) {
                ratify = (DossierButton) m_142416_(new DossierButton(458, 414, 234, 28,
                        "CLAIM PROMOTION", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(6, 0,
                        PacketProgressionSnapshot.client.m_128451_("promotionGrade") + 1)), false, -2));
                ratify.guide = new ProgressionGuide.Entry("Claim promotion", "", "Complete two different recommendations and pass the assessment for your next grade. Finish any active assignment, then claim your promotion. Ranking up unlocks abilities for your Cursed Technique. Special Grade is the highest player rank.");
            }
        }
        m_142416_(new DossierButton(664, 20, 28, 24,
                "X", this::m_7379_, false, -1));
    }
    private void switchTab(int next) {
        // Reselecting the current tab does nothing, so its state and scroll position survive. A
        // real switch cancels a pending unseal and announces the tab name through narration.
        if (tab == next) return;
        unsealAt = 0L; unsealIdx = -1;
        tab = next; selected = 0; nested = false; page = 0; referenceReturn = -1; guideScroll = 0; switched = System.nanoTime(); rebuild();
        if (f_96541_ != null) f_96541_.m_240477_().m_93319_(tabName(tab));
    }
    @Override public void m_86600_() {
        // A Missions entry starts a 0.9 second unseal animation, and only then is the archive for
        // that grade opened. The index is cleared before the switch so the next tick cannot open
        // it again.
        if (unsealAt != 0L && (System.nanoTime() - unsealAt) / 1_000_000_000.0 > 0.9) {
            int grade = unsealIdx;
            unsealAt = 0L; unsealIdx = -1;
            if (f_96541_ != null) {
                f_96541_.m_91152_(new MissionArchiveScreen(this, grade));
                return;
            }
        }
        // The screen closes itself once the overhauled progression gamerule is off on the client,
        // checked every tick after any pending archive switch.
        if (!JslopGamerules.isClientOverhauledProgressionEnabled()) { m_7379_(); return; }
        readStatus();
    }
    private void readStatus() {
        available = false;
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        f_96541_.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(v -> _lambda$readStatus$14(v));
        CompoundTag s = PacketProgressionSnapshot.client;
        // Toggling the Heavenly Restriction guide changes item names and counts, so the selection
        // is reset before rebuilding to keep selected within range.
        if (shownRestriction != HeavenlyRestrictionGuide.active()) {
            shownRestriction = HeavenlyRestrictionGuide.active();
            selected = 0; nested = false; page = 0; rebuild();
        }
        // This fires on any change to grade or faction, including the first snapshot. Assignment
        // titles depend on both values, so tab 0 is rebuilt to refresh button labels.
        if (boardGrade != s.m_128451_("promotionGrade") || boardFaction != s.m_128451_("promotionFaction")) {
            // A promotion is celebrated only after a snapshot carrying "promotionGrade" has been
            // read once (rankSynced). Otherwise the first snapshot, which raises boardGrade from
            // -1, would fire the sound and effect on every open.
            if (rankSynced && s.m_128441_("promotionGrade") && s.m_128451_("promotionGrade") > boardGrade) {
                promotionAt = System.nanoTime();
                celebratedGrade = s.m_128451_("promotionGrade");
                if (f_96541_ != null && f_96541_.f_91074_ != null)
                    f_96541_.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 1.1f);
            }
            boardGrade = s.m_128451_("promotionGrade"); boardFaction = s.m_128451_("promotionFaction");
            if (tab == 0) rebuild();
        }
        if (s.m_128441_("promotionGrade")) rankSynced = true;
        if (tab == 1 && nested && !referenceOpen() && shownAllocation != allocation(selected)) {
            // The surge plays only when the allocation on the same track rises after a known
            // value. Opening another track, or the first read, where shownAllocation is -1, just
            // records the tier.
            if (shownTrack == selected && shownAllocation >= 0 && allocation(selected) > shownAllocation)
                surgeAt = System.nanoTime();
            shownAllocation = allocation(selected);
            shownTrack = selected;
            rebuild();
        }
        if (s.m_128441_("known0")) {
            int m = 0;
            for (int i = 0; i < 5; i++) if (s.m_128471_("known" + i)) m |= 1 << i;
            // knownMask starts at -1, so the first snapshot containing "known0" only records the
            // mask. That keeps techniques learned earlier from replaying the realize effect
            // whenever the screen opens.
            if (knownMask >= 0 && (m & ~knownMask) != 0) {
                realizeAt = System.nanoTime();
                // Each poll marks only the lowest newly set "known" bit as the technique being
                // realized; if several breakthroughs arrive in one snapshot, the rest are folded
                // into knownMask without their own effect.
                realizeIdx = Integer.numberOfTrailingZeros(m & ~knownMask);
                if (f_96541_ != null && f_96541_.f_91074_ != null)
                    f_96541_.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 0.8f);
            }
            knownMask = m;
        }
        int seals = s.m_128451_("promotionSeals");
        boolean active = s.m_128471_("promotionActive");
        if (tab == 0 && !nested) {
            for (GuiEventListener widget : m_6702_()) {
                // Only the first three assignment entries are recommendation buttons. Tabs use
                // navigation and negative indices mark control buttons, so neither is touched
                // here.
                if (!(widget instanceof DossierButton d) || d.navigation || d.index < 0 || d.index >= 3) continue;
                boolean recorded = (seals & 1 << d.index) != 0;
                // Bits 0 to 2 of promotionSeals are the three recommendations, and bit 3 is the
                // passed assessment. Two of the three recommendations are enough, so a third entry
                // is disabled once two are earned.
                boolean full = Integer.bitCount(seals & 7) >= 2;
                d.f_93623_ = s.m_128471_("enabled") && boardGrade < 7 && !recorded && !full;
                d.guide = new ProgressionGuide.Entry("Recommendation", "",
                        recorded ? "Recommendation already earned for this grade." : full ?
                        "Two recommendations earned. Proceed to the assessment." : "Open the field assignment briefing.");
            }
        }
        if (exam != null) {
            // Until the snapshot carries a block string, a non-empty placeholder is used, so the
            // entry stays disabled while requirements are unknown.
            String block = s.m_128441_("promotionBlock3") ? s.m_128461_("promotionBlock3") : "Checking requirements...";
            // The assessment entry stays enabled while its own assessment (route 3) is active,
            // even though the server reports a block reason then. That lets the briefing be
            // reopened during it.
            exam.f_93623_ = s.m_128471_("enabled") && boardGrade < 7 && (block.isEmpty() || active && s.m_128451_("promotionRoute") == 3);
            exam.guide = new ProgressionGuide.Entry("Promotion assessment", "", (seals & 8) != 0 ?
                    "Assessment passed. Use Claim Promotion to receive your next rank." : block.isEmpty() ?
                    "Your recommendations are complete. Open the exam briefing, then dispatch when ready." : block);
        }
        if (dispatch != null) {
            String block = dispatchReason();
            dispatch.f_93623_ = block.isEmpty();
            dispatch.m_93666_(Component.m_237113_(block.isEmpty() ? "DISPATCH" :
                    (seals & 1 << selected) != 0 ? "RECORDED" : active ? "IN PROGRESS" : "LOCKED [?]"));
            dispatch.guide = new ProgressionGuide.Entry("Dispatch assignment", "", block.isEmpty() ?
                    "Start a mission in a separate world, 1,000 blocks across. Follow the site bearing, face warned encounters, and return to extraction after securing the objective. Assessments require two recommendations." : block);
        }
        if (abandon != null) abandon.f_93623_ = active;
        if (ratify != null) {
            // Claiming needs two recommendations, the passed assessment, no active assignment and
            // a grade below 7. At 7 the button only shows the recognized label.
            ratify.f_93623_ = s.m_128471_("enabled") && s.m_128471_("promotionCanDispatch") && boardGrade < 7
                    && !active && Integer.bitCount(seals & 7) >= 2 && (seals & 8) != 0;
            ratify.m_93666_(Component.m_237113_(boardGrade >= 7 ? "SPECIAL GRADE / RECOGNIZED" : "CLAIM PROMOTION"));
        }
        if (invest != null) {
            int tier = allocation(selected);
            int cost = ProgressionRules.clientCost(tier);
            // Tier 20 is the cap. The label reads "1 POINT" but "2 POINTS", and the cost comes
            // from the client-side copy of the rules.
            invest.m_93666_(Component.m_237113_(tier >= 20 ? "TRACK MASTERED" : "INVEST / " + cost + " POINT" + (cost == 1 ? "" : "S")));
            // A track-specific "canInvestN" flag takes precedence. Older snapshots without it fall
            // back to "canCondition" for track 5 and "canInvestCE" for all others.
            invest.f_93623_ = s.m_128471_("enabled")
                    && (s.m_128441_("canInvest" + selected)
                        ? s.m_128471_("canInvest" + selected)
                        : s.m_128471_(selected == 5 ? "canCondition" : "canInvestCE"))
                    && tier < 20 && s.m_128451_("points") >= cost;
        }
        if (beginStudy != null) beginStudy.f_93623_ = s.m_128471_("enabled") && s.m_128471_("studyMode")
                && selected < 5 && s.m_128471_("eligible" + selected) && s.m_128451_("studyTicks") == 0
                && s.m_128451_("studyCooldown") == 0;
        // END STUDY is enabled only while studyTicks is between 1 and 3400 inclusive.
        if (stopStudy != null) stopStudy.f_93623_ = s.m_128451_("studyTicks") > 0
                && s.m_128451_("studyTicks") <= 3400;
    }
    private String dispatchReason() {
        CompoundTag snapshot = PacketProgressionSnapshot.client;
        return snapshot.m_128441_("promotionBlock" + selected)
                ? snapshot.m_128461_("promotionBlock" + selected) : "Checking assignment requirements...";
    }
    private boolean isReferenceIndex(int entry) {
        // Reference guide entries are the tail items: from index 4 on tab 0, from 6 on tab 1 and
        // from 5 on tab 2. Tab 3 has none.
        return tab == 0 ? entry >= 4 : tab == 1 ? entry >= 6 : tab == 2 && entry >= 5;
    }

    private boolean referenceOpen() { return nested && isReferenceIndex(selected); }
    private int referenceIndex() { return tab == 0 ? 4 : tab == 1 ? 6 : 5; }
    private void openSubject(int index) {
        if (tab == 3) {
            // While an unseal is pending, further mission clicks are ignored.
            if (unsealAt == 0L) {
                unsealIdx = index; vFocus = index; unsealAt = System.nanoTime();
                if (f_96541_ != null && f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_5496_(SoundEvents.f_11794_, 0.8f, 0.7f);
                    f_96541_.f_91074_.m_5496_(SoundEvents.f_12056_, 0.6f, 0.55f);
                }
            }
            return;
        }
        selected = index; nested = true; page = 0; referenceReturn = -1; guideScroll = 0;
        switched = System.nanoTime();
        rebuild(); readStatus();
    }
    private void openReference() {
        // openSubject resets referenceReturn, so the origin is stored afterwards. back() then
        // returns to the subject instead of the list.
        int origin = selected; openSubject(referenceIndex()); referenceReturn = origin;
    }
    private void back() {
        if (referenceOpen() && referenceReturn >= 0) openSubject(referenceReturn);
        else { nested = false; referenceReturn = -1; guideScroll = 0; switched = System.nanoTime(); rebuild(); readStatus(); }
    }
    private void scrollGuide(double delta) {
        // The scroll is clamped to the range 0 to guideMaxScroll. The arrow buttons step it by 77.
        guideScroll = Mth.m_14008_(guideScroll + delta, 0, guideMaxScroll);
    }
    private String itemName(int index) {
        if (HeavenlyRestrictionGuide.active() && tab == 1) return HeavenlyRestrictionGuide.name(index);
        if (HeavenlyRestrictionGuide.active() && tab == 2) return "Physical Mastery Guide";
        CompoundTag snap = PacketProgressionSnapshot.client;
        // Assignment titles use the next grade, capped at 7, and the faction. Other entries use
        // the static names.
        return tab == 0 && index < 4 ? PromotionAssignments.title(Math.min(7,
                snap.m_128451_("promotionGrade") + 1), index,
                snap.m_128451_("promotionFaction")) : ITEMS[tab][index];
    }
}
