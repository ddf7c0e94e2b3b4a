/*
 * Shows the player's progression dossier as a 720 by 480 layout, scaled to fit the window, with
 * four tabs: promotion rank, training tracks, breakthrough study and a floor-by-floor mission
 * archive. All data comes from the snapshot tag cached in PacketProgressionSnapshot.client and
 * from the player's JujutsucraftModVariables capability, both reread by readStatus. rebuild
 * recreates every DossierButton whenever the tab, subject or page changes, or when a snapshot
 * value that alters the layout changes; readStatus then sets each remembered button's enabled
 * flag, label and tooltip entry from the snapshot. m_88315_ draws a per-tab animated scene whose
 * camera and fade values ease a fixed fraction toward their targets on every call, then the
 * buttons, banners and tooltip. Progression changes are requested through PacketProgressionAction,
 * and mouse positions are mapped into the layout through ox, oy and scale.
 */
package com.obsadex.jujutsuslop.gui;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.DeploymentFeedback;
import com.obsadex.jujutsuslop.client.ProgressionOpeningEffect;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.council.CouncilFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.domain.BreakFx;
import com.obsadex.jujutsuslop.client.vault.VaultFx;
import com.obsadex.jujutsuslop.client.vessel.VesselFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionAction;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;

import com.mojang.math.Axis;
import java.util.Locale;
import java.util.stream.IntStream;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Progression dossier screen.
 * <p>
 * The server snapshot drives which actions are available.
 */

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
    /**
     * Size of the virtual layout. Every coordinate in rebuild and in the draw methods is in this
     * space, and m_7856_ derives scale and offset from it.
     */
    private static final int W = 720;
    private static final int H = 480;
    private static final int WHITE = -1708043;
    private static final int MUTED = -7627857;
    /**
     * Accent fallback per tab. ACCENTS[0] also colours the assessment route in routeColor and the
     * labels of enabled contract rows.
     */
    private static final int[] ACCENTS = new int[]{-1784694, -9051170, -4480257, -5386766};
    /**
     * Default tab labels. tabName swaps the first three for faction or restriction names, and
     * TABS.length sets the wrap range in previewPage.
     */
    private static final String[] TABS = new String[]{"Sorcerer Rank", "CE Fundamentals", "Sorcery Breakthroughs", "Missions"};
    /**
     * Subjects per tab, indexed [tab][subject]. In tabs 0 to 2 the last entry is the read-only
     * guide (see isReferenceIndex); tab 3 lists eight archive floors, and index 7 is the calamity
     * floor that calamity() and the vault code single out.
     */
    private static final String[][] ITEMS = new String[][]{
            {"Exorcism Sweep", "Priority Exorcism", "Endurance Patrol", "Assessment", "Promotion Guide"},
            {"Reserves", "Output", "Recovery", "Efficiency", "Reinforcement", "Conditioning", "Investment Guide"},
            {"Domain Expansion", "Simple Domain", "Reverse CE", "Amplification", "Falling Blossom", "Learning Guide"},
            {"Grade 4", "Grade 3", "Semi-Grade 2", "Grade 2", "Semi-Grade 1", "Grade 1", "Special Grade", "Calamity Grade"}
    };
    /**
     * Navigation state. selected indexes ITEMS[tab], nested is true while a subject's detail view
     * or guide is open, and page is passed to ProgressionGuide.action; the tab 0 page buttons
     * store 0 or 2.
     */
    private int tab;
    private int selected;
    private int page;
    /**
     * Subject that back() returns to after a guide opened through openReference; -1 means back()
     * returns to the subject list instead.
     */
    private int referenceReturn = -1;
    /**
     * Scroll range of the guide, recomputed by renderReference from the wrapped text height on
     * each frame. scrollGuide and the end-key handler clamp against it.
     */
    private int guideMaxScroll;
    private double guideScroll;
    private boolean nested;
    /**
     * Pointer in layout coordinates, moved 8 percent of the way toward the mouse on every frame.
     * The scene cameras and the calamity iris read this smoothed value, so they lag behind the raw
     * mouse.
     */
    private float pointerX = 225f;
    private float pointerY = 222f;
    /**
     * Cleared at the start of each frame and set by whichever button with a guide entry draws
     * while hovered. m_88315_ reads it after the widgets have drawn to place the tooltip.
     */
    private DossierButton hoveredTip;
    /**
     * Layout-to-screen transform from m_7856_. The mouse handlers undo it with (x - ox) / scale.
     */
    private float scale;
    private float ox;
    private float oy;
    /**
     * Construction time in nanoseconds. openingSeconds and time() measure from it, and the mouse
     * and key handlers swallow input until 0.78 s have passed.
     */
    private final long opened = System.nanoTime();
    /**
     * ScanMenu hooks that expose the opening effect and the seconds since construction.
     */
    @Override public ProgressionOpeningEffect scanEffect() { return openingEffect; }
    @Override public double openingSeconds() { return (System.nanoTime() - opened) / 1_000_000_000.0; }
    public final ProgressionOpeningEffect openingEffect = new ProgressionOpeningEffect();
    /**
     * Time of the last tab, subject or page change. It drives the dark flash at the end of
     * m_88315_ and the delayed eye on the calamity view.
     */
    private long switched = opened;
    /**
     * Copied from the player capability by applyPlayerVariables. readStatus sets available to
     * false on every call, so number() shows "--" until the capability has been read in that call.
     */
    private double energy;
    private double capacity;
    private double experience;
    private boolean available;
    /**
     * Action buttons of the current layout. rebuild sets them to null before recreating widgets,
     * so readStatus only updates buttons that exist in the layout now on screen.
     */
    private Button invest;
    private Button beginStudy;
    private Button stopStudy;
    private DossierButton dispatch, abandon, ratify, exam;
    /**
     * Start of the promotion ceremony in nanoseconds; 0 means none has played. celebratedGrade is
     * the grade named in the banner.
     */
    private long promotionAt;
    private int celebratedGrade;
    /**
     * Set once any snapshot has contained promotionGrade. Until then a grade change only updates
     * boardGrade, so opening the screen does not replay a ceremony for the current rank.
     */
    private boolean rankSynced;
    /**
     * Last value of HeavenlyRestrictionGuide.active(). A change resets navigation and rebuilds,
     * because item names, visible rows and tab labels all depend on it.
     */
    private boolean shownRestriction;
    /**
     * Grade and faction the tab 0 layout was built for. Starting at -1 makes the first comparison
     * in readStatus differ, which seeds them.
     */
    private int boardGrade = -1;
    private int boardFaction = -1;
    /**
     * Level last shown for the open investment track. A rise on the same track, shownTrack, starts
     * the surge glow and burst.
     */
    private int shownAllocation = -1;
    /**
     * Council scene particles. renderPromotion bursts them once per ceremony; burstAt records
     * which promotionAt has already burst.
     */
    private final CouncilFx.Motes motes = new CouncilFx.Motes();
    /**
     * Council camera framing, eased 7 percent per frame in councilChrome toward the list framing
     * or the petition framing. The dim and yaw values ease in the same way.
     */
    private double camX = 360, camY = 220, camF = 470;
    private double focusEase, dimEase, yawEase;
    private long burstAt;
    /**
     * Council camera from the latest frame. councilBody reuses it to project the petitioned seat
     * to the screen, so the guide line matches the scene drawn just before it.
     */
    private BlackFlashFx.Camera councilCam;
    // Vessel scene: smoothed camera target and framing.
    private final VesselFx.Motes vesselMotes = new VesselFx.Motes();
    /**
     * Point the vessel camera looks at, eased toward VesselFx.anchor of the open track or toward a
     * default center.
     */
    private final double[] vTarget = {0, 0.95, 0};
    private double vDist = 5.0, vF = 740.0, vCx = 360, vCy = 262;
    private double vYaw, vDim, vOpen;
    /**
     * surgeShown holds the surge that has already produced a mote burst, so each surge bursts only
     * once.
     */
    private long surgeAt, surgeShown; // nanos of a training surge; 0 = idle
    private int shownTrack = -1;
    private BlackFlashFx.Camera vesselCam;
    // Breakthrough scene: smoothed camera target and framing.
    private final BreakFx.Motes breakMotes = new BreakFx.Motes();
    /**
     * Cloned so that the easing in breakChrome changes this copy and leaves BreakFx.OVERVIEW
     * unchanged.
     */
    private final double[] bTarget = BreakFx.OVERVIEW.clone();
    private double bDist = 10.0, bF = 560.0, bCx = 360, bCy = 232;
    private double bYaw, bDim, bOpen, bMix, bStudy;
    /**
     * Last breakthrough scene that was opened. It stays set after the subject closes while bMix
     * eases back to 0, so the scene fades out instead of vanishing.
     */
    private int bScene = -1;
    /**
     * Bitmask of realized breakthroughs built from known0 to known4. It stays -1 until the first
     * snapshot that has known0, and a newly set bit triggers the realization banner.
     */
    private int knownMask = -1;
    private int realizeIdx = -1;
    private long realizeAt, realizeShown;
    private final VaultFx.Motes vaultMotes = new VaultFx.Motes();
    /**
     * Eye of the vault camera. Only its y value is eased, down the shaft toward the focused floor.
     */
    private final double[] vEye = {0, 1.2, -2.5};
    /**
     * vVel is the eye's vertical speed per second, taken from the per-frame change and a 1/60 s
     * step, and fed to the vault motes. vCal eases toward 1 while floor 7 is focused, and vDimV
     * eases toward 1 while the guide is open.
     */
    private double vVel, vCal, vDimV, vYawV;
    /** Vault floor row that carries the focus accent. */
    private int vFocus = 0;
    /**
     * Pending floor unseal. openSubject on tab 3 sets unsealIdx and unsealAt, m_86600_ opens
     * MissionArchiveScreen 0.9 s later, and unsealBurst remembers which unseal has already burst
     * motes.
     */
    private int unsealIdx = -1;
    private long unsealAt, unsealBurst;
    /**
     * Lore line per breakthrough, indexed 0 to 4 like the snapshot keys known0 to known4 and
     * insight0 to insight4.
     */
    private static final String[] BREAK_LORE = {
            "The pinnacle of jujutsu: your innate domain made real, its technique guaranteed to strike.",
            "The domain of the weak. A small barrier that neutralizes a domain's sure-hit within its circle.",
            "Negative energy multiplied by negative energy: positive energy, which heals.",
            "A domain wrapped around the body, neutralizing any technique it touches.",
            "An old clan's secret: cursed energy wrapped about the body answers whatever touches it."
    };
    private static final String CALAMITY_TEXT = "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity.";
    /**
     * Numerals for recommendation routes 0 to 2. Route 3 is labelled as the assessment instead.
     */
    private static final String[] ROMAN = {"I", "II", "III"};

    /**
     * Opens the live screen. Only the preview form keeps the cached snapshot.
     */
    public JujutsuStatusScreen() { this(false); }
    /**
     * A live screen replaces the cached snapshot with an empty tag, so nothing from an earlier
     * session is shown. Readers such as rankName show placeholders until the server fills the tag.
     * Both forms send action 0 with zero arguments on construction.
     */
    public JujutsuStatusScreen(boolean preview) {
        super(Component.m_237113_("Jujutsu Status"));
        if (!preview) PacketProgressionSnapshot.client = new CompoundTag();
        ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(0, 0, 0));
    }

    /**
     * Jumps straight to a page. section wraps into 0 to 3, subject is clamped into the tab's
     * items, any non-negative subject opens the detail view, and subpage wraps into 0 to 2. For
     * example, previewPage(5, 9, -1) gives tab 1, selected 6, nested true and page 2.
     */
    public void previewPage(int section, int subject, int subpage) {
        this.tab = Math.floorMod(section, TABS.length);
        this.selected = Math.max(0, Math.min(subject, ITEMS[this.tab].length - 1));
        this.nested = subject >= 0;
        this.page = Math.floorMod(subpage, 3);
        rebuild();
        readStatus();
    }

    /**
     * Fits the layout inside the window less a 12-pixel margin, capped at 1.35 and floored at
     * 0.10, then centers it. For example, an 866 by 500 window gives min(854 / 720, 488 / 480) =
     * min(1.186, 1.017) = 1.017, so the layout is 732 wide and ox ≈ 67.
     */
    @Override protected void m_7856_() {
        scale = Math.min(1.35f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H));
        scale = Math.max(0.10f, scale);
        ox = (f_96543_ - W * scale) / 2f;
        oy = (f_96544_ - H * scale) / 2f;
        // Widgets are rebuilt here because their positions are in layout space and readStatus must
        // reapply enabled states to the new instances.
        rebuild();
        readStatus();
    }

    /**
     * Recreates every widget for the current tab, subject and page. The remembered action buttons
     * are reset first so they never point at widgets from the previous layout; enabled states are
     * set only by readStatus, so most callers run it next.
     */
    private void rebuild() {
        m_169413_();
        invest = beginStudy = stopStudy = null;
        dispatch = abandon = ratify = exam = null;
        // Four tab buttons, 171 pixels apart. Each carries its tab index, which the draw code
        // compares with tab to highlight the current one.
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
                // Tabs 1 and 2 place subjects at scene positions from vesselSlot and breakSlot,
                // and tab 3 stacks the floors in 32-pixel rows. A null slot falls through to the
                // column layouts below.
                int[] slot = tab == 1
                        ? vesselSlot(i)
                        : tab == 2 ? breakSlot(i) : tab == 3 ? new int[]{470, 130 + row * 32, 222, 28} : null;
                // On tab 0 rows are 26 pixels apart from y 278, and the guide row is pushed 4
                // pixels down and drawn one pixel shorter. The other column layout uses 34-pixel
                // rows and pushes its guide row 17 pixels down.
                DossierButton entry = m_142416_(slot != null
                        ? new DossierButton(slot[0], slot[1], slot[2], slot[3], itemName(i),
                        () -> openSubject(index), false, i)
                        : tab == 0
                        ? new DossierButton(458, 278 + row * 26 + (isReferenceIndex(i) ? 4 : 0),
                        234, isReferenceIndex(i) ? 22 : 23, itemName(i),
                        () -> openSubject(index), false, i)
                        : new DossierButton(450, 147 + row * 34 + (isReferenceIndex(i) ? 17 : 0),
                        242, 29, itemName(i), () -> openSubject(index), false, i));
                // Subject 3 on tab 0 is the assessment. Keeping a reference lets readStatus gate
                // it separately from the three recommendation rows.
                if (tab == 0 && i == 3) exam = entry;
            }
        } else {
            // Full-width guide view: a back bar across the panel and two arrow buttons that scroll
            // by 77 layout pixels.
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
                // Only tab 0 has page buttons. They store page 0 or 2 and carry index -10 or -12,
                // which m_87963_ maps back with -10 - index to mark the active page.
                String[] pages = {"Brief", "Rewards"};
                for (int i = 0; i < 2; i++) {
                    int index = i * 2;
                    m_142416_(new DossierButton(450 + i * 124, 178, 118, 24,
                            pages[i], () -> { page = index; switched = System.nanoTime(); rebuild(); readStatus(); },
                            false, -10 - index));
                }
            }
            // Guide cards for this tab, subject and page, 61 pixels apart; index -4 makes them
            // draw as cards. On tabs 1 and 2 the third card opens the reference guide, and every
            // other card does nothing when clicked.
            ProgressionGuide.Entry[] items = ProgressionGuide.action(tab, selected, page);
            for (int i = 0; i < items.length; i++) {
                ProgressionGuide.Entry e = items[i];
                DossierButton b = new DossierButton(450, 211 + i * 61, 242, 55,
                        e.title(), tab == 1 || tab == 2 ? (i == 2 ? this::openReference : () -> {}) : () -> {}, false, -4);
                b.guide = e;
                m_142416_(b);
            }
            // Sends action 1 with the track and its level as this client currently sees it.
            if (tab == 1)
                invest = (Button) m_142416_(new DossierButton(450, 407, 242, 28,
                        "INVEST TRAINING POINTS", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(1, selected, allocation(selected))), false, -2));
            if (tab == 2) {
                // Begin sends action 2 with the breakthrough index. END STUDY sends action 3 with
                // no target and is added on every non-guide detail view of tab 2.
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
            // Dispatch and abandon appear on the detail views of routes 0 to 3. Dispatch hands the
            // route and the next grade, promotionGrade + 1, to DeploymentFeedback.
            if (nested && selected < 4) {
                dispatch = m_142416_(new DossierButton(450, 407, 118, 28,
                        "DISPATCH", () -> DeploymentFeedback.begin(this, 4, selected,
                        PacketProgressionSnapshot.client.m_128451_("promotionGrade") + 1,
                        "Promotion assignment"), false, -2));
                dispatch.guide = new ProgressionGuide.Entry("Dispatch assignment", "", "Start the assignment in a separate mission world, 1,000 blocks across. You need Survival mode, a selected Cursed Technique and difficulty above Peaceful. Complete two different recommendations before starting an assessment. You return to your starting location after the assignment.");
                // Abandon sends action 5. readStatus enables it only while an assignment is
                // active.
                abandon = m_142416_(new DossierButton(574, 407, 118, 28,
                        "ABANDON", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(5, 0, 0)), false, -2));
                abandon.guide = new ProgressionGuide.Entry("Abandon assignment", "", "Leave the assignment without a completion reward. You keep earlier recommendations and must wait 30 seconds before starting another assignment. Closing this menu does not abandon the assignment.");
            }
            if (!nested) {
                // Claim sends action 6 with the grade being claimed. The grade is read from the
                // snapshot when the button is clicked, not when it is built.
                ratify = m_142416_(new DossierButton(458, 414, 234, 28,
                        "CLAIM PROMOTION", () -> ModNetwork.CHANNEL.sendToServer(
                        new PacketProgressionAction(6, 0,
                        PacketProgressionSnapshot.client.m_128451_("promotionGrade") + 1)), false, -2));
                ratify.guide = new ProgressionGuide.Entry("Claim promotion", "", "Complete two different recommendations and pass the assessment for your next grade. Finish any active assignment, then claim your promotion. Ranking up unlocks abilities for your Cursed Technique. Special Grade is the highest player rank.");
            }
        }
        // Close button in the top-right corner, index -1.
        m_142416_(new DossierButton(664, 20, 28, 24,
                "X", this::m_7379_, false, -1));
    }
    /**
     * Reselecting the current tab does nothing. A real switch resets subject, page, guide scroll
     * and any pending unseal, so changing tabs cancels an archive transition that has not yet
     * fired. The new tab's name is then passed on through f_96541_.
     */
    private void switchTab(int next) {
        if (tab == next) return;
        unsealAt = 0L; unsealIdx = -1;
        tab = next; selected = 0; nested = false; page = 0; referenceReturn = -1; guideScroll = 0; switched = System.nanoTime(); rebuild();
        if (f_96541_ != null) f_96541_.m_240477_().m_93319_(tabName(tab));
    }
    /**
     * A pending unseal takes priority: 0.9 s after a floor was chosen, this screen is replaced by
     * MissionArchiveScreen for that floor and nothing else runs. Otherwise the screen closes when
     * JslopGamerules reports the overhauled progression disabled, and else rereads the status.
     */
    @Override public void m_86600_() {
        if (unsealAt != 0L && (System.nanoTime() - unsealAt) / 1_000_000_000.0 > 0.9) {
            int grade = unsealIdx;
            unsealAt = 0L; unsealIdx = -1;
            if (f_96541_ != null) {
                f_96541_.m_91152_(new MissionArchiveScreen(this, grade));
                return;
            }
        }
        if (!JslopGamerules.isClientOverhauledProgressionEnabled()) { m_7379_(); return; }
        readStatus();
    }
    /**
     * Brings the derived state and button states in line with the snapshot and the capability. It
     * can run repeatedly, because each transition compares the snapshot with a remembered value
     * and acts only on a change.
     */
    private void readStatus() {
        // Cleared first so that a missing client, player or capability leaves the values shown as
        // "--".
        available = false;
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        f_96541_.f_91074_.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(this::applyPlayerVariables);
        CompoundTag s = PacketProgressionSnapshot.client;
        // A restriction change returns to the first subject of the list, because visibleItems and
        // itemName give different rows and names.
        if (shownRestriction != HeavenlyRestrictionGuide.active()) {
            shownRestriction = HeavenlyRestrictionGuide.active();
            selected = 0; nested = false; page = 0; rebuild();
        }
        // A grade or faction change rebuilds tab 0, because assignment titles and the tab label
        // depend on both. The ceremony plays only once a grade has been synced and the new grade
        // is higher. For example, with boardGrade 2 and a snapshot grade of 3, promotionAt is
        // stamped, celebratedGrade becomes 3, and a sound plays at pitch 1.1.
        if (boardGrade != s.m_128451_("promotionGrade") || boardFaction != s.m_128451_("promotionFaction")) {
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
        // While an investment subject is open, a level change rebuilds so the invest label and
        // cost refresh. A surge starts only when the same track rose; opening a different track
        // only records its level.
        if (tab == 1 && nested && !referenceOpen() && shownAllocation != allocation(selected)) {
            if (shownTrack == selected && shownAllocation >= 0 && allocation(selected) > shownAllocation)
                surgeAt = System.nanoTime();
            shownAllocation = allocation(selected);
            shownTrack = selected;
            rebuild();
        }
        // known0 serves as the marker that all five flags arrived. The lowest newly set bit picks
        // the banner: going from 0b00101 to 0b01101 gives m & ~knownMask = 0b01000, so realizeIdx
        // is 3. The first reading only seeds knownMask.
        if (s.m_128441_("known0")) {
            int m = 0;
            for (int i = 0; i < 5; i++) if (s.m_128471_("known" + i)) m |= 1 << i;
            if (knownMask >= 0 && (m & ~knownMask) != 0) {
                realizeAt = System.nanoTime();
                realizeIdx = Integer.numberOfTrailingZeros(m & ~knownMask);
                if (f_96541_ != null && f_96541_.f_91074_ != null)
                    f_96541_.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 0.8f);
            }
            knownMask = m;
        }
        int seals = s.m_128451_("promotionSeals");
        boolean active = s.m_128471_("promotionActive");
        // On the tab 0 list, rows 0 to 2 are disabled once their own seal is earned or any two
        // seals are held. They are also disabled at grade 7 or above, and when the snapshot's
        // enabled flag is false.
        if (tab == 0 && !nested) {
            for (GuiEventListener widget : m_6702_()) {
                if (!(widget instanceof DossierButton d) || d.navigation || d.index < 0 || d.index >= 3) continue;
                boolean recorded = (seals & 1 << d.index) != 0;
                // Only bits 0 to 2 are recommendations; with seals 0b1101 the count is
                // bitCount(0b101) = 2, so every recommendation row locks.
                boolean full = Integer.bitCount(seals & 7) >= 2;
                d.f_93623_ = s.m_128471_("enabled") && boardGrade < 7 && !recorded && !full;
                d.guide = new ProgressionGuide.Entry("Recommendation", "",
                        recorded ? "Recommendation already earned for this grade." : full ?
                        "Two recommendations earned. Proceed to the assessment." : "Open the field assignment briefing.");
            }
        }
        if (exam != null) {
            // promotionBlock3 holds the reason the assessment cannot start; an absent key reads as
            // still checking and keeps the row disabled. The row is enabled when the reason is
            // empty, or while an active assignment has route 3.
            String block = s.m_128441_("promotionBlock3") ? s.m_128461_("promotionBlock3") : "Checking requirements...";
            exam.f_93623_ = s.m_128471_("enabled") && boardGrade < 7 && (block.isEmpty() || active && s.m_128451_("promotionRoute") == 3);
            exam.guide = new ProgressionGuide.Entry("Promotion assessment", "", (seals & 8) != 0 ?
                    "Assessment passed. Use Claim Promotion to receive your next rank." : block.isEmpty() ?
                    "Your recommendations are complete. Open the exam briefing, then dispatch when ready." : block);
        }
        // An empty reason enables dispatch. Otherwise the label names the state: RECORDED if the
        // route's bit is set, where route 3 tests bit 3, the assessment pass; IN PROGRESS while an
        // assignment runs; LOCKED otherwise.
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
            // Claim requires the server's promotionCanDispatch flag, no active assignment, at
            // least two recommendations and a passed assessment. At grade 7 or above the label
            // changes to the recognized text and the button stays disabled.
            ratify.f_93623_ = s.m_128471_("enabled") && s.m_128471_("promotionCanDispatch") && boardGrade < 7
                    && !active && Integer.bitCount(seals & 7) >= 2 && (seals & 8) != 0;
            ratify.m_93666_(Component.m_237113_(boardGrade >= 7 ? "SPECIAL GRADE / RECOGNIZED" : "CLAIM PROMOTION"));
        }
        // Shows the next cost from ProgressionRules.clientCost, or the mastered text at the
        // level-20 cap. A per-track canInvestN flag wins when present; otherwise track 5 reads
        // canCondition and every other track reads canInvestCE. The points held must also cover
        // the cost.
        if (invest != null) {
            int tier = allocation(selected);
            int cost = ProgressionRules.clientCost(tier);
            invest.m_93666_(Component.m_237113_(tier >= 20 ? "TRACK MASTERED" : "INVEST / " + cost + " POINT" + (cost == 1 ? "" : "S")));
            invest.f_93623_ = s.m_128471_("enabled")
                    && (s.m_128441_("canInvest" + selected)
                        ? s.m_128471_("canInvest" + selected)
                        : s.m_128471_(selected == 5 ? "canCondition" : "canInvestCE"))
                    && tier < 20 && s.m_128451_("points") >= cost;
        }
        // Begin is enabled only for breakthroughs 0 to 4 with study mode on and the track
        // eligible, and only when neither a study nor a cooldown is running.
        if (beginStudy != null) beginStudy.f_93623_ = s.m_128471_("enabled") && s.m_128471_("studyMode")
                && selected < 5 && s.m_128471_("eligible" + selected) && s.m_128451_("studyTicks") == 0
                && s.m_128451_("studyCooldown") == 0;
        // breakBody treats 3600 ticks as a full study, so the 3400 cap keeps END STUDY disabled
        // for the first 200 ticks, 10 s at the divide-by-20 used for the displayed timers.
        if (stopStudy != null) stopStudy.f_93623_ = s.m_128451_("studyTicks") > 0
                && s.m_128451_("studyTicks") <= 3400;
    }
    /**
     * Server reason why the selected route cannot be dispatched. An empty string means it can be
     * dispatched, and an absent key means the reason has not arrived yet.
     */
    private String dispatchReason() {
        CompoundTag snapshot = PacketProgressionSnapshot.client;
        return snapshot.m_128441_("promotionBlock" + selected)
                ? snapshot.m_128461_("promotionBlock" + selected) : "Checking assignment requirements...";
    }
    /**
     * Guide rows are the last item of tabs 0 to 2, at indexes 4, 6 and 5. Tab 3 has no guide row.
     */
    private boolean isReferenceIndex(int entry) {
        return tab == 0 ? entry >= 4 : tab == 1 ? entry >= 6 : tab == 2 && entry >= 5;
    }

    private boolean referenceOpen() { return nested && isReferenceIndex(selected); }
    /**
     * Index of the guide row on tabs 0 to 2. Any other tab falls to 5.
     */
    private int referenceIndex() { return tab == 0 ? 4 : tab == 1 ? 6 : 5; }
    /**
     * On tab 3 a click starts a floor unseal instead of opening a view, and later clicks are
     * ignored until m_86600_ consumes the pending unseal. On the other tabs it opens the detail
     * view at page 0 and clears the guide's return target.
     */
    private void openSubject(int index) {
        if (tab == 3) {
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
    /**
     * openSubject clears referenceReturn, so the origin subject is stored after the call; back()
     * then returns to that subject instead of the list.
     */
    private void openReference() {
        int origin = selected; openSubject(referenceIndex()); referenceReturn = origin;
    }
    /**
     * Leaves a guide entered from a subject by reopening that subject. Any other back step returns
     * to the list.
     */
    private void back() {
        if (referenceOpen() && referenceReturn >= 0) openSubject(referenceReturn);
        else { nested = false; referenceReturn = -1; guideScroll = 0; switched = System.nanoTime(); rebuild(); readStatus(); }
    }
    /**
     * Scroll stays within 0 to guideMaxScroll; for example, with a maximum of 100 and the scroll
     * at 60, a step of 77 stops at 100.
     */
    private void scrollGuide(double delta) {
        guideScroll = Mth.m_14008_(guideScroll + delta, 0, guideMaxScroll);
    }
    /**
     * Restriction names override tabs 1 and 2. Routes 0 to 3 on tab 0 are named by
     * PromotionAssignments for the next grade, capped at 7, and the faction.
     */
    private String itemName(int index) {
        if (HeavenlyRestrictionGuide.active() && tab == 1) return HeavenlyRestrictionGuide.name(index);
        if (HeavenlyRestrictionGuide.active() && tab == 2) return "Physical Mastery Guide";
        CompoundTag snap = PacketProgressionSnapshot.client;
        return tab == 0 && index < 4 ? PromotionAssignments.title(Math.min(7,
                snap.m_128451_("promotionGrade") + 1), index,
                snap.m_128451_("promotionFaction")) : ITEMS[tab][index];
    }

    /**
     * Level of a training track, from the snapshot key trackN. Every view treats 20 as the cap.
     */
    private int allocation(int id) { return PacketProgressionSnapshot.client.m_128451_("track" + id); }

            /**
             * Tab 0 is named by faction: 2 and 1 have their own labels, and any other value keeps
             * the default.
             */
            private String tabName(int index) {
        if (index == 0) {
            int f = PacketProgressionSnapshot.client.m_128451_("promotionFaction");
            return f == 2 ? "Curse Rank"
                    : f == 1 ? "Curse User Rank" : TABS[0];
        }
        return HeavenlyRestrictionGuide.active() && index == 1 ? "Heavenly Restriction"
                : HeavenlyRestrictionGuide.active() && index == 2 ? "Physical Mastery" : TABS[index];
    }
    /**
     * Under the restriction, tab 1 hides tracks 2 and 3, and tab 2 lists only its guide row, index
     * 5.
     */
    private int[] visibleItems() {
        return HeavenlyRestrictionGuide.active() && tab == 1 ? new int[]{0, 1, 4, 5, 6}
                : HeavenlyRestrictionGuide.active() && tab == 2 ? new int[]{5}
                : IntStream.range(0, ITEMS[tab].length).toArray();
    }
            /**
             * An empty rank string shows SYNCING, which is what a fresh empty snapshot gives.
             */
            private String rankName() {
        String name = PacketProgressionSnapshot.client.m_128461_("rank");
        return name.isEmpty() ? "SYNCING" : name;
    }
    /**
     * Non-finite values become 0 and negative values are raised to 0, so the gauges never divide
     * by or draw a negative or NaN amount.
     */
    private static double finite(double n) { return Double.isFinite(n) ? Math.max(0, n) : 0; }
    /**
     * Whole number with grouping, formatted with Locale.ROOT so the output does not vary with the
     * system locale; for example, 12345.6 gives 12,346. It shows "--" until the capability has
     * been read.
     */
    private String number(double n) { return available ? String.format(Locale.ROOT, "%,.0f", n) : "--"; }
    private double time() { return (System.nanoTime() - opened) / 1_000_000_000D; }
            /**
             * The calamity view is open only when the eighth floor's detail view is open on tab 3.
             */
            private boolean calamity() { return tab == 3 && selected == 7 && nested; }
    /**
     * Order of precedence: calamity colour, then the faction trim on tab 0, then the vessel accent
     * on tab 1 or on a restricted tab 2, then the archive red on tab 3, then the ACCENTS entry.
     */
    private int accent() { return calamity() ? -947298 : tab == 0 ? CouncilFx.trim(faction())
            : tab == 1 || tab == 2 && HeavenlyRestrictionGuide.active()
            ? VesselFx.accent(HeavenlyRestrictionGuide.active())
            : tab == 3 ? -2603718 : ACCENTS[tab]; }
    /**
     * floorMod keeps the faction in 0 to 2 even for negative values; for example, -1 maps to 2.
     */
    private int faction() {
        return Math.floorMod(PacketProgressionSnapshot.client.m_128451_("promotionFaction"), 3);
    }
    /**
     * Grade clamped to the 0 to 7 ladder used to index seats and grade names.
     */
    private int grade() { return Math.max(0, Math.min(7, PacketProgressionSnapshot.client.m_128451_("promotionGrade"))); }
    // fades in over half a second, holds, then fades out before the 5.5 s ceremony ends
    private double ceremony() {
        if (promotionAt == 0L) return 0;
        double age = (System.nanoTime() - promotionAt) / 1_000_000_000D;
        return age > 5.5D ? 0 : Math.min(1, age * 2) * Math.min(1, (5.5D - age) / 1.3D);
    }

    /**
     * Draws in this order: opening overlay, the tab's scene, its body or the guide, the footer,
     * the widgets, the switch flash, the promotion and realization banners, then the tooltip on
     * top. Everything after the pose push is drawn in layout coordinates.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        double opening = openingSeconds();
        // During the first 0.45 s only the opening overlay is drawn.
        if (opening < 0.45D) {
            openingEffect.overlay(g, this.f_96543_, this.f_96544_, opening);
            return;
        }
        boolean revealing = opening < 0.78D;
        openingEffect.overlay(g, this.f_96543_, this.f_96544_, opening);
        // From 0.45 s to 0.78 s a horizontal band opens from the center with a cubic ease-out. At
        // 0.6 s the raw amount is 0.4545 and the eased amount is 1 - 0.5455³ ≈ 0.838, so the band
        // covers about 84 percent of the height. The band set here is released by m_280618_ at the
        // end.
        if (revealing) {
            double amount = Math.min(1, (opening - 0.45D) / 0.33D);
            amount = 1 - Math.pow(1 - amount, 3);
            int half = (int) (this.f_96544_ * .5D * amount);
            g.m_280588_(0, this.f_96544_ / 2 - half, this.f_96543_, this.f_96544_ / 2 + half);
        }
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_,
                ProgressionOpeningEffect.panelColor(-335411956, opening, true),
                ProgressionOpeningEffect.panelColor(-184088045, opening, true));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(ox, oy, 0); g.m_280168_().m_85841_(scale, scale, 1);
        // Mouse position converted into layout coordinates, the same mapping the input handlers
        // use.
        int mx = (int) ((mouseX - ox) / scale), my = (int) ((mouseY - oy) / scale);int accent = accent();
        double t = time();
        // The smoothed pointer moves 8 percent of the remaining distance per frame, so a jump of
        // 100 pixels is about halved after 8 frames.
        pointerX += (mx - pointerX) * .08f; pointerY += (my - pointerY) * .08f;
        hoveredTip = null;
        // Each tab draws its own scene and header. The remaining branch covers any other tab
        // value.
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
                int x = 24 + i * 97 % 672;
                int y = 117 + (int) ((i * 47 + t * (2 + i % 3)) % 262);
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

        // The guide view replaces every body. Tabs 0 to 3 draw their own bodies, and the generic
        // panel below serves any other tab.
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
                int separator = 147 + (visibleItems().length - 1) * 34;
                g.m_280509_(450, separator + 3, 692, separator + 4, -13286572);
                text(g, "REFERENCE / READ ONLY", 456, separator + 7, -7230525);
                        }
            CompoundTag state = PacketProgressionSnapshot.client;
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
            // Footer rule fades from transparent at both ends to 55 percent of the accent at the
            // center diamond.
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

        // The widgets receive layout coordinates because the pose is already scaled, which matches
        // the mouse mapping in the input handlers.
        super.m_88315_(g, mx, my, partialTick);
        // A dark veil fades over 0.24 s after each switch, starting at alpha 170; at 0.12 s it is
        // 85, and from 0.24 s on nothing is drawn.
        double elapsed = (System.nanoTime() - switched) / 1_000_000_000D;
        int alpha = (int) (Math.max(0, 1 - elapsed / .24) * 170);
        if (alpha > 0) g.m_280509_(22, 117, 698, 447,
                alpha << 24 | (tab == 0 ? 0x030202 : tab == 1 ? 0x02030A : tab == 2 ? 0x020206 : 0x030102));
        renderPromotion(g);
        if (tab == 2) renderRealization(g);
        // The tooltip is drawn last so it covers the banners. It follows the mouse while its
        // button is hovered and otherwise sits at x 454 beside the button's top.
        if (hoveredTip != null && hoveredTip.guide != null) {
            ProgressionGuide.Entry entry = hoveredTip.guide;
            JslopTooltip.render(g, hoveredTip.m_274382_() ? mx : 454, hoveredTip.m_274382_() ? my : hoveredTip.m_252907_(),
                    720, 480, accent, entry.title(), entry.explanation());
        }
        g.m_280168_().m_85849_();
        // Ends the reveal band set while revealing, so it does not affect later drawing.
        if (revealing) g.m_280618_();
    }

    /**
     * Draws the rank banner for 5.5 s after promotionAt. The mote burst happens before the
     * faint-frame cutoff, so it fires on the first frame even while the fade is still near 0. The
     * band grows to 300 pixels on each side of x 360 as DefenseFx.ease(age × 1.4) rises.
     */
    private void renderPromotion(GuiGraphics g) {
        if (promotionAt == 0L) return;
        double age = (System.nanoTime() - promotionAt) / 1_000_000_000D;
        if (age > 5.5D) return;
        double fade = ceremony();
        if (burstAt != promotionAt) {
            burstAt = promotionAt;
            motes.burst(360.0D, 268.0D, 110);
        }
        if (fade < 0.025D) return;
        // Tab 0 uses the faction trim; other tabs use a fixed colour.
        int tr = tab == 0 ? CouncilFx.trim(faction()) : -600163;
        double open = DefenseFx.ease(age * 1.4D);
        int half = (int) (300 * open);
        // The z offset of 250 lifts the banner above the widgets already drawn.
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
        // The two sweep dots cross the band in opposite directions, once every 1 / 0.6 ≈ 1.67 s.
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
        // The grade is capped at 7 before indexing GRADES, so an out-of-range celebratedGrade
        // still names a valid entry.
        String title = PromotionAssignments.GRADES[Math.min(7, celebratedGrade)].toUpperCase(Locale.ROOT);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(360, 311, 0); g.m_280168_().m_85841_(2.2f, 2.2f, 1);
        centered(g, title, 0, 1, DefenseFx.alpha(0xFF000000, fade * .80));
        centered(g, title, 0, 0, DefenseFx.alpha(-3625, fade));
        g.m_280168_().m_85849_();
        centered(g, "You have ranked up.", 360, 336, DefenseFx.alpha(-3621724, fade));
        g.m_280168_().m_85849_();
    }
            /**
             * Text colour per tab: tab 3 and an unrestricted tab 2 have their own pairs, and the
             * rest pick by restriction. strong selects the brighter tone of each pair.
             */
            private int vText(boolean strong) {
        boolean hr = HeavenlyRestrictionGuide.active();
        return tab == 3 ? strong ? -1186854 : -6649212 : tab == 2 && !hr ? strong ? -1646849 : -6647112 :
                strong ? hr ? -597296 : -2298881 : hr ? -6255492 : -7693387;
            }
            /**
             * Body region named for each track. Under the restriction only tracks 0, 1, 4 and 5
             * are visible, and any unlisted id falls to the default.
             */
            private String region(int id) {
                if (HeavenlyRestrictionGuide.active()) return switch (id) {
                        case 0 -> "THE HEART"; case 1 -> "THE FISTS"; case 4 -> "THE BODY'S SHELL"; default -> "THE STRIDE";
                    };
        return switch (id) {
            case 0 -> "THE MIND"; case 1 -> "THE FISTS"; case 2 -> "THE GUT";
            case 3 -> "THE HEART"; case 4 -> "THE GUARD"; default -> "THE FRAME";
        };
            }
            /**
             * Puts a track in the left column (x 26) or the right column (x 494), with rows 56
             * pixels apart from y 140. Without the restriction, tracks 0, 1 and 5 go left and
             * pairs 0/3, 1/4 and 2/5 share rows; for example, track 4 lands in the right column,
             * row 1, y 196. With it, tracks 0 and 1 go left and tracks 1 and 4 take row 0.
             */
            private int[] vesselSlot(int id) {
        if (isReferenceIndex(id)) return new int[]{494, 420, 200, 24};
                boolean hr = HeavenlyRestrictionGuide.active();
                int side = hr ? id == 0 || id == 1 ? 0 : 1 : id == 0 || id == 1 || id == 5 ? 0 : 1;
                int slot = hr ? id == 1 || id == 4 ? 0 : 1 : id == 0 || id == 3 ? 0 : id == 1 || id == 4 ? 1 : 2;
        return new int[]{side == 0 ? 26 : 494, 140 + slot * 56, 200, 46};
            }

    /**
     * Eases the vessel camera 7 percent per frame toward the open track's anchor at distance 2.4,
     * or toward the overview at distance 5.0. The dim value eases faster, at 10 percent, while the
     * guide is open. The guide counts as not open even when a subject is nested.
     */
    private void vesselChrome(GuiGraphics g, double t, double opening) {
        boolean hr = HeavenlyRestrictionGuide.active();
        boolean ref = referenceOpen();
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
        // Yaw mixes a slow sway, the pointer's horizontal offset, and a turn toward the open
        // track's anchor that grows with its x value. It then eases 5 percent per frame.
        vYaw += (Math.sin(t * 0.16) * 0.34 + (pointerX - 360.0) / 720.0 * 0.5
                + (open ? -VesselFx.anchor(selected, hr)[0] * 1.3 : 0) - vYaw) * 0.05;
        BlackFlashFx.Camera cam = vesselCam = new BlackFlashFx.Camera(vYaw,
                0.060 + (pointerY - 240.0) / 480.0 * 0.060, vDist, vF, vCx, vCy);

        // Track levels normalized to 0 to 1, such as 10 of 20 giving 0.5.
        float[] res = new float[6];
        for (int i = 0; i < 6; i++)
            res[i] = allocation(i) / 20.0F;
        // The restricted gauge shows the remainder of track 0. Otherwise it shows reserves over
        // capacity, clamped to 0 to 1, and 0 when capacity is 0.
        double fill = hr ? 1.0F - res[0] : capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
        // Hovered track button on the list, -1 when none. The last hovered button in widget order
        // wins.
        int hot = -1;
        if (!nested)
            for (GuiEventListener w : m_6702_())
                if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 6
                        && b.m_274382_())
                    hot = b.index;
        // The surge decays linearly from 1 to 0 over 1.2 s.
        double burst = surgeAt == 0 ? 0 : Math.max(0, 1 - (System.nanoTime() - surgeAt) / 1_200_000_000.0);
        // The scene fades in from 0.45 s to 1.85 s after opening.
        double prog = Mth.m_14008_((opening - 0.45) / 1.4, 0, 1);

        VesselFx.background(g, 720, 480, t, cam, vTarget, res, fill,
                open ? selected : -1, hot, hr, burst, vDim, prog);
        double viz = prog * (1 - vDim);

        VesselFx.gauge(g, cam, vTarget, t, hr ? res[0] : fill, hr, viz * (1 - 0.80 * vOpen));
        vesselMotes.render(g, cam, vTarget, t, hr, res[1], res[2],
                hr ? 1.0F - res[0] : 1.0, viz);
        // Bursts motes once per surge at the open track's anchor, projected with the same camera
        // and target used for this frame.
        if (surgeAt != 0 && surgeShown != surgeAt && open) {
            surgeShown = surgeAt;
            double[] ep = VesselFx.anchor(selected, hr);
            double[] ps = VesselFx.project(cam, vTarget, ep[0], ep[1], ep[2]);
            vesselMotes.burst(ps[0], ps[1], 80);
        }
        // Leader lines run from each track to the inner edge of its list button. Brightness is
        // 0.15 plus half the level ratio, and 1 for the hovered track.
        if (!nested && viz > 0.02) {
            for (int i : visibleItems()) {
                if (isReferenceIndex(i))
                    continue;
                int[] tb = vesselSlot(i);
                boolean left = tb[0] < 360;
                VesselFx.leader(g, cam, vTarget, i, hr, left ? tb[0] + tb[2] : tb[0], tb[1] + tb[3] / 2.0,
                        left ? 1 : -1, t, i == hot ? 1.0 : 0.15 + 0.5 * res[i], viz);
            }
        }
        // Leader from the open track to the detail panel at 440, 236, pulsing between 0.8 and 1.0.
        if (open && viz > 0.02)
            VesselFx.leader(g, cam, vTarget, selected, hr, 440, 236, -1, t,
                    0.90 + 0.10 * Math.sin(t * 2.0), viz * vOpen);

        // Status bar
        g.m_280024_(0, 0, 720, 72, 0xE6010204, 0x90010204);
        g.m_280024_(0, 72, 720, 124, 0x90010204, 0x00010204);
        text(g, hr ? "HEAVENLY RESTRICTION" : "CURSED ENERGY", 22, 19,
                DefenseFx.alpha(c, 0.80));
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

    /**
     * The list view shows live metrics, the reserve percentage and a hover card, then returns. The
     * detail view shows the level bar, metrics and the points badge.
     */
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

            // Same ratio as the gauge in vesselChrome. The restricted view shows track 0's level
            // directly, not its remainder.
            double ratio = hr ? allocation(0) / 20.0
                    : capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
            // The unrestricted percentage waits for capability data; restricted values come from
            // the snapshot only.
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
            // Hovered non-guide track, or -1. It chooses between the track card and the totals
            // card.
            int look = -1;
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
                // Sums the visible tracks, excluding the guide row. The restriction leaves four
                // tracks, so the total reads out of 80; otherwise out of 120.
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
                text(g, "TOTAL TRAINING  /  " + total + " OF " + tracks * 20, 0, 0, c);
                g.m_280168_().m_85849_();
                wrap(g, hr
                        ? "A body without cursed energy. Hover a track to inspect it; select it to train."
                        : "Cursed energy is born in the gut and flows through the body. Hover an attribute to inspect it; select it to train.",
                        494, 342, 198, 0.75F, mut);
            }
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
        // Shrinks a long title to fit 380 pixels and caps it at twice size; for example, a
        // 250-pixel title is drawn at 1.52.
        float sc = Math.min(2.0F, 380.0F / Math.max(1, f_96547_.m_92895_(title)));
        large(g, title, 29, 297, sc, 0xC0000000);
        large(g, title, 28, 296, sc, txt);
        String lv = "LEVEL " + n + " / 20" + (n >= 20 ? "  /  MASTERED"
                : "  /  NEXT " + cost + " POINT" + (cost == 1 ? "" : "S"));
        text(g, lv, 28, 318, c);
        // Twenty segments of 20 pixels with 3-pixel gaps; filled segments brighten from 0.4775 to
        // 1.0 alpha along the bar.
        int seg = 20;
        double surge = surgeAt == 0 ? 0 : Math.max(0, 1 - (System.nanoTime() - surgeAt) / 1_200_000_000.0);
        for (int i = 0; i < 20; i++) {
            g.m_280509_(28 + i * seg, 331, 28 + i * seg + seg - 3,
                    336, i < n ? DefenseFx.alpha(c, 0.45 + 0.55 * (i + 1) / 20.0)
                            : hr ? 0xFF3A2A20 : 0xFF1E2A3C);
        }
        // Glow on the last filled segment. It grows from 7 to 21 pixels and brightens during a
        // surge.
        if (n > 0) {
            DefenseFx.beginGlow(g);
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

    /**
     * Guide rows sit at the bottom right. Breakthroughs sit in one row at y 352, centered on fixed
     * x values; for example, breakthrough 0 spans x 548 to 666.
     */
    private int[] breakSlot(int id) {
        if (isReferenceIndex(id)) {
            return new int[]{492, 420, 200, 24};
        }
        int[] centres = {607, 113, 476, 360, 244};
        return new int[]{centres[id] - 59, 352, 118, 34};
    }

    /**
     * Same wording as the tab 2 status line. The target index is clamped into 0 to 4 before it
     * names a breakthrough.
     */
    private String studyStatus() {
        CompoundTag p = PacketProgressionSnapshot.client;
        return HeavenlyRestrictionGuide.active() ? "PHYSICAL GIFTS / NATIVE ABILITIES"
                : p.m_128451_("studyTicks") > 0
                ? "FOCUS / " + ProgressionRules.BREAKTHROUGHS[Math.max(0, Math.min(4, p.m_128451_("studyTarget")))]
                + " / " + p.m_128451_("studyTicks") / 20 + "s"
                : p.m_128451_("studyCooldown") > 0 ? "COOLDOWN / " + p.m_128451_("studyCooldown") / 20 + "s"
                : "FOCUS INACTIVE";
    }

    /**
     * Eases the breakthrough camera 6 percent per frame toward the open breakthrough's focus at
     * distance 3.6, or toward the overview at distance 10. The restriction keeps the overview,
     * because no breakthrough opens under it.
     */
    private void breakChrome(GuiGraphics g, double t, double opening) {
        CompoundTag p = PacketProgressionSnapshot.client;
        boolean hr = HeavenlyRestrictionGuide.active();
        boolean ref = referenceOpen();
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
        if (open)
            bScene = selected;
        bMix += ((open ? 1 : 0) - bMix) * 0.05;
        bYaw += (Math.sin(t * 0.07) * 0.05 + (pointerX - 360.0) / 720.0 * 0.12 - bYaw) * 0.05;
        BlackFlashFx.Camera cam = new BlackFlashFx.Camera(bYaw,
                0.060 + (pointerY - 240.0) / 480.0 * 0.040, bDist, bF, bCx, bCy);

        boolean[] known = new boolean[5];
        for (int i = 0; i < 5; i++)
            known[i] = p.m_128471_("known" + i);
        // Index of the breakthrough being studied, clamped into 0 to 4, or -1 when no study is
        // running.
        int tw = p.m_128451_("studyTicks") > 0
                ? Math.max(0, Math.min(4, p.m_128451_("studyTarget")))
                : -1;
        bStudy += ((tw >= 0 ? 1 : 0) - bStudy) * 0.05;
        // The realization flash decays linearly over 1.6 s.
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
            CelestialUi.clip(g, 0, 0, 720, 480);
            // Set on a static field before drawing, so every BreakFx call this frame sees the
            // current stage.
            BreakFx.RCT_STAGE = p.m_128451_("rctStage");
            double sa = hr ? 0.35 : 1.0;
            // The open scene stays at full alpha while the others drop toward 15 percent as bOpen
            // rises. The restriction draws everything at 35 percent.
            double[] fade = new double[5];
            for (int i = 0; i < 5; i++)
                fade[i] = viz * sa * (bScene == i ? 1.0
                        : 1.0 - 0.85 * bOpen);
            // Seals are drawn in two passes, before and after the rings.
            for (int i = 0; i < 5; i++) {
                // Insight is progress toward 100; for example, 40 gives 0.4. Realized
                // breakthroughs draw full, and the restriction draws none.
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
            // Petals show faintly once breakthrough 4 is realized and grow while its scene is
            // open.
            double petals = hr ? 0 : (known[4] ? 0.30 : 0) + (bScene == 4 ? bMix : 0);
            breakMotes.render(g, cam, bTarget, t, Math.min(1, petals), hr ? -1 : tw, c, viz);
            // Bursts motes once per realization, at the realized breakthrough's projected
            // position.
            if (realizeAt != 0 && realizeShown != realizeAt && realizeIdx >= 0) {
                realizeShown = realizeAt;
                double[] rp = BreakFx.POS[realizeIdx];
                double[] q2 = BreakFx.project(cam, bTarget, rp[0], rp[1], rp[2]);
                breakMotes.burst(q2[0], q2[1], 140);
            }
            // Ends the clip set by CelestialUi.clip above.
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

    /**
     * The list view shows sealed plaques under the restriction, metrics, the study bar and a hover
     * card. The detail view covers breakthroughs 0 to 4 only.
     */
    private void breakBody(GuiGraphics g, double t) {
        CompoundTag d = PacketProgressionSnapshot.client; boolean hr = HeavenlyRestrictionGuide.active();
        int c = accent(); int txt = vText(true), mut = vText(false);
        String[][] rows = {{"TRAINING POINTS", d.m_128441_("points") ? "" + d.m_128451_("points") : "--"},
            {"EXPERIENCE", number(experience)}, {hr ? "INNATE CE" : "ENERGY CAPACITY", number(hr ? d.m_128459_("innateCE") : capacity)}};
        String breakInfo = "Every 100 Experience earns a training point. Ten qualifying combat lessons earn another. Investing never spends your Experience.";
        // Raw study target while a study runs, otherwise -1; uses below clamp it before indexing.
        int sKind = d.m_128451_("studyTicks") > 0 ? d.m_128451_("studyTarget") : -1;
        if (!nested) {
            text(g, "03 / " + tabName(2).toUpperCase(Locale.ROOT), 28, 124, DefenseFx.alpha(c, 0.85));
            String tag = hr ? "PHYSICAL MASTERY / REFERENCE" : "LEARNABLE BREAKTHROUGHS";
            text(g, tag, 692 - f_96547_.m_92895_(tag), 124, mut);
            // Under the restriction every breakthrough slot is covered by a sealed plaque. No
            // buttons are made for them, because visibleItems lists only the guide.
            if (hr) for (int i = 0; i < 5; i++) {
                int[] s = breakSlot(i); g.m_280024_(s[0], s[1], s[0] + s[2], s[1] + s[3], 0xB00A0706, 0xC8050302);
                g.m_280509_(s[0], s[1], s[0] + s[2], s[1] + 1, 0xFF3A2E26); centered(g, f_96547_.m_92834_(ProgressionRules.BREAKTHROUGHS[i], s[2] - 10), s[0] + s[2] / 2, s[1] + 6, 0xFF7A6A5E);
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(s[0] + s[2] / 2f - f_96547_.m_92895_("SEALED / NO CURSED ENERGY") * 0.3f, s[1] + 21, 0f); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, "SEALED / NO CURSED ENERGY", 0, 0, 0xFF6A5A50); g.m_280168_().m_85849_();
            }
            // Metric rows with dotted leaders from the scaled label to the right-aligned value.
            // The loop stops 4 pixels before the value.
            g.m_280024_(20, 388, 700, 447, 0x010104, 0xD8010104); for (int i = 0; i < 3; i++) { int y = 394 + i * 11; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, y + 1, 0); g.m_280168_().m_85841_(0.7f, 0.7f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); text(g, rows[i][1], 232 - f_96547_.m_92895_(rows[i][1]), y, txt); for (int x = 28 + (int) (f_96547_.m_92895_(rows[i][0]) * 0.7) + 4; x < 228 - f_96547_.m_92895_(rows[i][1]); x += 3) g.m_280509_(x, y + 6, x + 1, y + 7, DefenseFx.alpha(c, 0.25)); }
            wrap(g, breakInfo, 28, 429, 206, 0.60f, mut);
            centered(g, studyStatus(), 360, 394, c);
            // study progress bar, filled as the remaining study ticks run down
            if (sKind >= 0 && !hr) { double left = Mth.m_14008_(d.m_128451_("studyTicks") / 3600.0, 0, 1); g.m_280509_(270, 405, 450, 407, 0xFF2A2440); g.m_280509_(270, 405, 270 + (int) (180 * (1 - left)), 407, BreakFx.COLORS[Math.max(0, Math.min(4, sKind))]); }
            // Hovered breakthrough plaque, or -1 when none.
            int hover = -1; for (GuiEventListener w : m_6702_()) if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 5 && b.m_274382_()) hover = b.index;
            if (hover >= 0) { centered(g, ProgressionRules.BREAKTHROUGHS[hover].toUpperCase(Locale.ROOT), 360, 412, BreakFx.COLORS[hover]); wrap(g, BREAK_LORE[hover], 258, 424, 204, 0.66f, mut); }
            else if (!hr) { int count = Integer.bitCount(Math.max(0, knownMask)); centered(g, "REALIZED  " + count + " / 5", 360, 414, txt); wrap(g, "Study a breakthrough to gain insight. At 100, it is realized.", 262, 427, 196, 0.66f, mut); }
            return;
        }
        g.m_280024_(20, 280, 436, 330, 0x010104, 0xC8010104); g.m_280509_(20, 330, 436, 447, 0xE0010104); g.m_280024_(440, 118, 700, 447, 0xB0010104, 0xE0010104); g.m_280509_(440, 118, 441, 447, DefenseFx.alpha(c, 0.35));
        text(g, "DETAILS", 451, 128, mut); text(g, "BREAKTHROUGH REQUIREMENTS", 454, 185, mut); text(g, studyStatus(), 450, 394, c);
        if (selected < 5 && !hr) {
            int col = BreakFx.COLORS[selected]; boolean got = d.m_128471_("known" + selected); int ins = d.m_128451_("insight" + selected);
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, 124, 0); g.m_280168_().m_85841_(0.8f, 0.8f, 1f); text(g, "03 / " + ProgressionRules.BREAKTHROUGHS[selected].toUpperCase(Locale.ROOT), 0, 0, col); g.m_280168_().m_85849_();
            String name = itemName(selected).toUpperCase(Locale.ROOT); float ns = Math.min(2f, 380f / Math.max(1, f_96547_.m_92895_(name))); large(g, name, 29, 297, ns, 0xC0000000); large(g, name, 28, 296, ns, txt);
            // Breakthrough 2 also shows its RCT stage once realized. Unrealized entries show
            // insight and whether they can be studied now.
            String sub = got ? "REALIZED" + (selected == 2 ? "  /  RCT STAGE " + d.m_128451_("rctStage") + " / 2" : "") : "INSIGHT " + ins + " / 100" + (d.m_128471_("eligible" + selected) ? "  /  READY TO STUDY" : ""); text(g, sub, 28, 318, col);
            // Twenty segments filled by rounding; for example, insight 37 fills round(7.4) = 7.
            double p = got ? 1 : Mth.m_14008_(ins / 100d, 0, 1); for (int i = 0; i < 20; i++) g.m_280509_(28 + i * 20, 331, 28 + i * 20 + 17, 336, i < Math.round(p * 20) ? DefenseFx.alpha(col, 0.45 + 0.55 * (i + 1) / 20d) : 0xFF1E1A30);
            wrap(g, BREAK_LORE[selected], 28, 344, 396, 0.75f, mut);
            for (int i = 0; i < 3; i++) { int x = 28 + i * 132, y = 364; g.m_280509_(x, y, x + 1, y + 22, DefenseFx.alpha(c, 0.6)); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + 7, y + 1, 0); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); text(g, rows[i][1], x + 7, y + 11, txt); }
            text(g, "TRAINING POINTS", 28, 396, c); wrap(g, breakInfo, 28, 409, 396, 0.80f, mut);
        }
    }

    /**
     * Banner for 5 s after a realization: it fades in over 0.5 s and out over the last 1.2 s, and
     * grows to 300 pixels on each side of x 360.
     */
    private void renderRealization(GuiGraphics g) {
        if (realizeAt == 0 || realizeIdx < 0) return;
        double t = (System.nanoTime() - realizeAt) / 1e9;
        if (t > 5) return;
        double a = Math.min(1, t * 2) * Math.min(1, (5 - t) / 1.2);
        int col = BreakFx.COLORS[realizeIdx]; double grow = DefenseFx.ease(t * 1.4); int w = (int) (300 * grow);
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
        centered(g, "Realized.", 360, 242, DefenseFx.alpha(0xFFC8C0E0, a)); g.m_280168_().m_85849_();
    }

    /**
     * uTarget carries the opening seconds. While no unseal runs, vFocus follows the open subject
     * or the hovered floor, so an unseal keeps the camera on its floor.
     */
    private void vaultChrome(GuiGraphics g, double t, double uTarget) {
        int c = 0xFFD8453A; if (unsealAt == 0) { if (nested) vFocus = selected; else for (GuiEventListener w : m_6702_()) if (w instanceof DossierButton b && !b.navigation && b.index >= 0 && b.index < 8 && b.m_274382_()) vFocus = b.index; }
        // ease the eye down the shaft toward the focused floor and track its speed for the motes
        double tEye = -vFocus * 7.0 + 1.2, pv = vEye[1]; vEye[1] += (tEye - vEye[1]) * 0.045; vVel = (vEye[1] - pv) / 0.016666666666666666; vCal += ((vFocus == 7 ? 1 : 0) - vCal) * 0.03; vDimV += ((referenceOpen() ? 1 : 0) - vDimV) * 0.1;
        // Yaw reacts to the pointer relative to x 240, the camera's horizontal center, not the
        // layout center.
        vYawV += (Math.sin(t * 0.09) * 0.06 + ((pointerX - 240) / 720) * 0.25 - vYawV) * 0.05;
        // The camera sits at distance 0, so vEye itself is the viewpoint.
        BlackFlashFx.Camera gazeCam = new BlackFlashFx.Camera(vYawV, 0.5 + (pointerY - 240.0) / 480.0 * 0.06, 0.0, 420.0, 240.0, 250.0);
        // tx and ty offset the pointer from the projected door of floor 7, at 160 pixels per unit,
        // clamped to ±1.
        double[] map = VaultFx.wall(0, VaultFx.doorY(7), 0); double[] ms = VaultFx.project(gazeCam, vEye, map[0], map[1], map[2]); double tx = Mth.m_14008_((pointerX - ms[0]) / 160, -1, 1), ty = Mth.m_14008_(-(pointerY - ms[1]) / 160, -1, 1);
        // Unseal progress reaches 1 after 0.85 s, just before m_86600_ switches screens at 0.9 s.
        double unseal = unsealAt == 0 ? 0 : Mth.m_14008_((System.nanoTime() - unsealAt) / 8.5e8, 0, 1);
        // The vault scene fades in from 0.45 s to 1.85 s after opening, like the other scenes.
        double bgOpen = Mth.m_14008_((uTarget - 0.45) / 1.4, 0, 1);
        VaultFx.background(g, 720, 480, t, gazeCam, vEye, vFocus, unseal, vCal, tx, ty, vDimV, bgOpen);
        double open = bgOpen * (1 - vDimV);
        if (open > 0.02) {
            // Only doors within 30 units of the eye draw chains, and their alpha falls off
            // exponentially with distance from 4 units below the eye. The unsealing floor's chain
            // advances with DefenseFx.ease(unseal × 1.6).
            CelestialUi.clip(g, 0, 112, 460, 448); for (int k = 0; k < 7; k++) { if (Math.abs(VaultFx.doorY(k) - vEye[1]) > 30) continue; VaultFx.chain(g, gazeCam, vEye, k, t, k == unsealIdx ? DefenseFx.ease(unseal * 1.6) : 0, k == vFocus, open * Math.exp(-Math.abs(VaultFx.doorY(k) - vEye[1] + 4) * 0.05));
                double[] slot = VaultFx.wall(0.55, VaultFx.doorY(k) + 1.3, 0.05); double[] s = VaultFx.project(gazeCam, vEye, slot[0], slot[1], slot[2]);
                // Floor labels draw only when the projection's third value exceeds 0.5. The fourth
                // value scales them between 0.35 and 1.6, and they fade as exp(-0.03 × the third
                // value).
                if (s[2] > 0.5) { float sc = (float) Mth.m_14008_(s[3] * 0.018, 0.35, 1.6); String lab = "B" + (k + 1); double fade = Math.exp(-s[2] * 0.03); g.m_280168_().m_85836_(); g.m_280168_().m_85837_(s[0], s[1], 0); g.m_280168_().m_85841_(sc, sc, 1); text(g, lab, -f_96547_.m_92895_(lab) / 2, -4, DefenseFx.alpha(k == vFocus ? 0xFFFF6A5A : 0xFFB84A40, (k == vFocus ? 0.95 : 0.6) * fade * open)); g.m_280168_().m_85849_(); }
            }
            // One burst per unseal, at the door of floors 0 to 6; the calamity floor, index 7,
            // gets none.
            vaultMotes.render(g, gazeCam, vEye, t, vVel, open); if (unsealAt != 0 && unsealBurst != unsealAt && unsealIdx >= 0 && unsealIdx < 7) { unsealBurst = unsealAt; double[] slot = VaultFx.wall(0, VaultFx.doorY(unsealIdx), 0.1); double[] s = VaultFx.project(gazeCam, vEye, slot[0], slot[1], slot[2]); vaultMotes.burst(s[0], s[1], 120); } g.m_280618_();
        }
        g.m_280024_(0, 0, 720, 72, 0xE6030101, 0x90030101); g.m_280024_(0, 72, 720, 124, 0x90030101, 0x030101);
        text(g, "MISSION ARCHIVE", 22, 19, DefenseFx.alpha(c, 0.85)); large(g, "Jujutsu Status", 22, 36, 1.8f, 0xC0000000); large(g, "Jujutsu Status", 21, 35, 1.8f, vText(true));
        String player = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName(); text(g, f_96547_.m_92834_(player, 160), 480, 25, vText(true)); text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41, available ? c : 0xFF8B9BAF);
        g.m_280024_(20, 66, 360, 67, c & 0xFFFFFF, DefenseFx.alpha(c, 0.7)); g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(c, 0.7), c & 0xFFFFFF); diamond(g, 360, 66, 3, c);
    }
    /**
     * Side panel for the focused floor: a depth gauge on x 446, the floor name, and a threat bar
     * or the calamity text. f clamps vFocus into 0 to 7.
     */
    private void vaultBody(GuiGraphics g, double t) {
        int c = 0xFFD8453A, txt = vText(true), mut = vText(false); int f = Math.max(0, Math.min(7, vFocus)); boolean cal = f == 7; int fc = cal ? 0xFFF18B9E : c;
        text(g, "04 / " + tabName(3).toUpperCase(Locale.ROOT), 28, 124, DefenseFx.alpha(c, 0.85));
        String[][] rows = {{"COMMISSIONS", "0 ISSUED"}, {"ACCESS", "UNASSIGNED"}, {"DISPATCH", "NOT YET SANCTIONED"}};
        for (int i = 0; i < 3; i++) { int y = 140 + i * 11; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(28, y, 0); g.m_280168_().m_85841_(0.62f, 0.62f, 1f); text(g, rows[i][0], 0, 0, mut); g.m_280168_().m_85849_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(92, y, 0); g.m_280168_().m_85841_(0.62f, 0.62f, 1f); text(g, rows[i][1], 0, 0, txt); g.m_280168_().m_85849_(); }
        // Eight gauge marks spaced evenly over 304 pixels, each centered in its eighth.
        int gx = 446, gy0 = 132, gy1 = 436; g.m_280509_(gx, gy0, gx + 1, gy1, 0x803A2A28); for (int i = 0; i < 8; i++) { int y = gy0 + (int) ((gy1 - gy0) * (i + 0.5) / 8.0); g.m_280509_(gx - 4, y, gx + 1, y + 1, i == f ? fc : 0xFF5A403C); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(gx - 18, y - 2, 0); g.m_280168_().m_85841_(0.55f, 0.55f, 1f); text(g, "B" + (i + 1), 0, 0, i == f ? fc : 0xFF6A504C); g.m_280168_().m_85849_(); }
        // Depth is measured from the floor-0 eye height of 1.2 over 49 units, the seven 7-unit
        // drops to floor 7. With the eye at floor 3 (y -19.8), depth is 21 / 49 ≈ 0.43, the marker
        // sits at 132 + 304 × 3.5 / 8 = 265, and the readout shows -63 M.
        double depth = Mth.m_14008_((-vEye[1] + 1.2) / 49.0, 0, 1); int py = gy0 + (int) ((gy1 - gy0) * (depth * 7.0 + 0.5) / 8.0);
        DefenseFx.beginGlow(g); DefenseFx.dot(gx, py, 6, DefenseFx.alpha(fc, 0.7)); DefenseFx.endGlow(); String ds = "-" + Math.round(Math.max(0, -vEye[1] + 1.2) * 3) + " M"; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(gx - 6 - f_96547_.m_92895_(ds) * 0.6f, py - 10, 0); g.m_280168_().m_85841_(0.6f, 0.6f, 1f); text(g, ds, 0, 0, fc); g.m_280168_().m_85849_();
        // The rank name is offset past the 2.2-times floor label and fitted to 300 pixels, capped
        // at twice size.
        g.m_280024_(20, 356, 440, 447, 0x030101, 0xE0030101); String b = "B" + (f + 1); large(g, b, 29, 373, 2.2f, 0xC0000000); large(g, b, 28, 372, 2.2f, fc); String rank = ITEMS[3][f].toUpperCase(Locale.ROOT); float rs = Math.min(2f, 300f / Math.max(1, f_96547_.m_92895_(rank))); large(g, rank, 29 + (int) (f_96547_.m_92895_(b) * 2.2f) + 10, 374, rs, 0xC0000000); large(g, rank, 28 + (int) (f_96547_.m_92895_(b) * 2.2f) + 10, 373, rs, txt);
        if (cal) { text(g, "NO ASSURANCE OF RETURN", 28, 398, fc); wrap(g, "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity.", 28, 411, 400, 0.78f, mut); }
        else { text(g, "THREAT", 28, 398, mut); for (int i = 0; i < 8; i++) g.m_280509_(66 + i * 11, 399, 66 + i * 11 + 8, 405, i <= f ? DefenseFx.alpha(fc, 0.5 + 0.07 * i) : 0xFF3A2E2C); wrap(g, "Sealed archive. Unseal the door to read its commissions.", 28, 416, 400, 0.75f, mut); }
        g.m_280024_(460, 114, 700, 447, 0xB0030101, 0xE0030101); g.m_280509_(460, 114, 461, 447, DefenseFx.alpha(c, 0.35)); text(g, "SEALED ARCHIVES / PREVIEW", 470, 118, mut); text(g, "MISSION BUREAU / COMMISSIONS LIVE", 470, 390, c); wrap(g, "Choose a mission grade to see available missions, enemies and rewards. Custom boss missions are not available yet.", 470, 403, 222, 0.66f, mut); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(470, 436, 0); g.m_280168_().m_85841_(0.66f, 0.66f, 1f); text(g, "ARCHIVE / FIELD OPERATIONS", 0, 0, DefenseFx.alpha(c, 0.8)); g.m_280168_().m_85849_();
    }

	/**
	 * Eases the council camera toward the petition framing while a route is open and dims while
	 * the guide is open. It then draws seats, seat labels, the floor seal, motes and crest, and
	 * the header.
	 */
	private void councilChrome(GuiGraphics g, double t, double opening) {
		int f = faction(), grade = grade();
		int tr = CouncilFx.trim(f);
		boolean ref = referenceOpen();
		boolean petition = nested && !ref;
		camX += ((petition ? 236 : 360) - camX) * 0.07;
		camY += ((petition ? 214 : 220) - camY) * 0.07;
		camF += ((petition ? 380 : 470) - camF) * 0.07;
		focusEase += ((petition ? 1 : 0) - focusEase) * 0.07;
		dimEase += ((ref ? 1 : 0) - dimEase) * 0.10;
		yawEase += (((pointerX - 360) / 720) * 0.07 - yawEase) * 0.05;

		var cam = councilCam = new BlackFlashFx.Camera(yawEase, 0.16 + ((pointerY - 240) / 480) * 0.02,
				9.5, camF, camX, camY);
		float[] seats = new float[7];
		// Seats below the current grade are lit; grade 3 lights seats 0, 1 and 2.
		for (int i = 0; i < 7; i++) seats[i] = i < grade ? 1 : 0;
		// The council scene takes 1.8 s to fade in, longer than the other tabs' 1.4 s.
		double ready = Mth.m_14008_((opening - 0.45) / 1.80, 0, 1), ceremony = ceremony();
		// Seat grade - 1 is the held seat and seat grade is the one being petitioned; at grade 7
		// there is no petitioned seat (-1).
		CouncilFx.background(g, 720, 480, t, cam, seats, grade - 1, grade < 7 ? grade : -1,
				focusEase, f, ceremony, dimEase, ready);

		double scene = ready * (1 - dimEase);
		// Each seat label is centered between two projected points and rotated along the line
		// between them. Seat i shows GRADES[i + 1].
		for (int i = 0; i < 7 && scene > 0.02; i++) {
			double fa = 1.0961538461538463;
			double[] l = CouncilFx.onScreen(cam, i, -0.8, fa), r = CouncilFx.onScreen(cam, i, 0.8, fa);
			String name = PromotionAssignments.GRADES[i + 1].toUpperCase(java.util.Locale.ROOT);
			double span = Math.hypot(r[0] - l[0], r[1] - l[1]);
			// The label fits 92 percent of the projected span, capped at 0.62.
			float sc = (float) Math.min(0.62, span * 0.92 / f_96547_.m_92895_(name));
			boolean held = i == grade - 1, petitioned = i == grade && grade < 7;
			// Held seats glow steady, the petitioned seat pulses between 0.25 and 0.95, and locked
			// seats stay dim.
			double lit = i < grade ? 0.85 : petitioned ? 0.60 + 0.35 * Math.sin(t * 2.4) : 0.32;
			int c = held ? 0xFFFFF4DC : i >= grade && !petitioned ? 0xFF8A8C94 : tr;
			g.m_280168_().m_85836_();
			g.m_280168_().m_85837_((l[0]+r[0])/2, (l[1]+r[1])/2, 0);
			g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(r[1]-l[1], r[0]-l[0])));
			g.m_280168_().m_85841_(sc, sc, 1);
			text(g, name, -f_96547_.m_92895_(name) / 2, -4, DefenseFx.alpha(c, lit * scene));
			g.m_280168_().m_85849_();
		}

		// The crest and floor seal fade to 15 percent as the petition view takes focus.
		double crestA = scene * (1 - 0.85 * focusEase);
		CouncilFx.floorSeal(g, cam, t, grade, f, crestA, ceremony);
		motes.render(g, cam, t, f, scene);
		CouncilFx.crest(g, cam, t, grade, f, crestA, ceremony);

		g.m_280024_(0, 0, 720, 72, 0xE6020101, 0x90020101);
		g.m_280024_(0, 72, 720, 124, 0x90020101, 0x00020101);
		String house = f == 2 ? "THE CURSE ASCENDANCY" : f == 1 ? "THE BLACK LEDGER"
				: "JUJUTSU HEADQUARTERS / COUNCIL OF THE HIGHER-UPS";
		text(g, house, 22, 19, DefenseFx.alpha(tr, 0.75));
		large(g, "Jujutsu Status", 22, 36, 1.8f, 0xC0000000);
		large(g, "Jujutsu Status", 21, 35, 1.8f, 0xFFF4E6C8);
		String name = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName();
		text(g, f_96547_.m_92834_(name, 160), 480, 25, 0xFFF4E6C8);
		text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41, available ? tr : 0xFF8B9BAF);
		g.m_280024_(20, 66, 360, 67, tr & 0xFFFFFF, DefenseFx.alpha(tr, 0.70));
		g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(tr, 0.70), tr & 0xFFFFFF);
		diamond(g, 360, 66, 3, tr);
	}

	/**
	 * Draws the rank summary with seals on the list view, or the open route's sponsor, title and
	 * condition on the petition view. Then it draws the shared metrics, status line and
	 * requirement text.
	 */
	private void councilBody(GuiGraphics g, double t) {
		CompoundTag s = PacketProgressionSnapshot.client;
		int f = faction(), grade = grade(), tr = CouncilFx.trim(f);
		// bits 0-2: the three recommendation seals, bit 3: assessment passed
		int seals = s.m_128451_("promotionSeals");
		int recs = Integer.bitCount(seals & 0x7);
		boolean passed = (seals & 8) != 0;
		boolean petition = nested;
		// The petition view uses a wider text column because the assignment list is gone.
		int L = 30, textW = petition ? 388 : 236;
		g.m_280024_(20, 262, petition ? 432 : 272, 447, 0x00020101, 0xD8020101);
		if (!petition) g.m_280024_(450, 262, 700, 447, 0x00020101, 0xD8020101);
		else {
			g.m_280024_(440, 118, 700, 447, 0xB0030202, 0xE0020101);
			g.m_280509_(440, 118, 441, 447, DefenseFx.alpha(tr, 0.35));
		}

		int y = 268;
		if (!petition) {
		text(g, f == 0 ? "RANK RECOGNIZED BY HEADQUARTERS"
				: f == 1 ? "RANK RECOGNIZED BY THE UNDERWORLD"
				: "RANK RECOGNIZED BY THE ASCENDANCY", L, y, DefenseFx.alpha(tr, 0.8));
		String rank = rankName().toUpperCase(java.util.Locale.ROOT);
		float sc = Math.min(2.2f, (float) textW / Math.max(1, f_96547_.m_92895_(rank)));
		large(g, rank, L + 1, y + 15, sc, 0xC0000000);
		large(g, rank, L, y + 14, sc, 0xFFFFF1D7);
		text(g, grade >= 7 ? "EXCEPTIONAL RECOGNITION"
				: "NEXT / " + PromotionAssignments.GRADES[Math.min(7, grade + 1)].toUpperCase(java.util.Locale.ROOT),
				L, y + 38, 0xFFB8AC96);
		// Three recommendation seals and a larger exam seal offset 14 pixels. A seal is open, with
		// a pulsing edge, when it can still be earned: recommendations until two are held, the
		// exam once two are held and it is not yet passed.
		for (int i = 0; i < 4; i++) {
			int sx = L + i * 40 + (i == 3 ? 14 : 0), sy = 324, sz = i == 3 ? 24 : 20;
			boolean inked = i < 3 ? (seals & 1 << i) != 0 : passed;
			boolean open = i < 3 ? !inked && recs < 2 : !passed && recs >= 2;
			hanko(g, sx, sy, sz, inked, open, i == 3 ? tr : routeColor(i), t + i);
			String lab = i < 3 ? ROMAN[i] : "EXAM";
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(sx + sz / 2f, sy + sz + 4, 0);
			g.m_280168_().m_85841_(0.6f, 0.6f, 1);
			text(g, lab, -f_96547_.m_92895_(lab) / 2, 0, inked ? 0xFFF4E6C8 : 0xFF7E766A);
			g.m_280168_().m_85849_();
		}
		text(g, recs + " / 2", L + 184, 330, recs >= 2 ? tr : 0xFFB8AC96);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(L + 184, 342f, 0f);
		g.m_280168_().m_85841_(0.6f, 0.6f, 1);
		text(g, "SEALS", 0, 0, 0xFF7E766A);
		g.m_280168_().m_85849_();
		} else {
			// route indexes the recommendations 0 to 2; route 3 is the assessment.
			int route = selected;
			String sponsor = PromotionAssignments.sponsor(route, f).toUpperCase(java.util.Locale.ROOT);
			text(g, (route == 3 ? "ASSESSMENT" : "RECOMMENDATION " + ROMAN[route])
					+ "  /  ISSUED BY " + sponsor, L, y, DefenseFx.alpha(route == 3 ? tr : routeColor(route), 0.9));
			String title = itemName(selected).toUpperCase(java.util.Locale.ROOT);
			float sc = Math.min(2f, (float) textW / Math.max(1, f_96547_.m_92895_(title)));
			large(g, title, L + 1, y + 15, sc, 0xC0000000);
			large(g, title, L, y + 14, sc, 0xFFFFF1D7);
			wrap(g, PromotionAssignments.condition(Math.min(7, grade + 1), route, f),
					L, y + 38, textW, 0.8f, 0xFFB8AC96);
			// A line joins the petitioned seat to the text, with a dot travelling along it every 2
			// s. It fades in with focusEase and needs the camera from councilChrome.
			if (grade < 7 && councilCam != null) {
				double[] top = CouncilFx.onScreen(councilCam, grade, 0, 0);
				DefenseFx.beginGlow(g);
				double u = (t * 0.5) % 1;
				DefenseFx.line(top[0], top[1], L + 6, 264, 1.2, DefenseFx.alpha(tr, 0.35 * focusEase));
				DefenseFx.dot(top[0] + (L + 6 - top[0]) * u, top[1] + (264 - top[1]) * u, 4,
						DefenseFx.alpha(0xFFFFFFFF, 0.60 * focusEase));
				DefenseFx.endGlow();
			}
		}
		// The reward shown is grade + 1 points, the same next grade that dispatch and claim use.
		String[][] metrics = {
				{ "RECOMMENDATIONS", recs + " / 2" },
				{ "ASSESSMENT", passed ? "PASSED" : recs >= 2 ? "AVAILABLE" : "SEALED" },
				{ "MISSION REWARD", grade >= 7 ? "COMPLETE" : "+" + (grade + 1) + " POINTS" }
		};
		for (int i = 0; i < 3; i++) {
			if (petition) {
				int mx = L + i * 130, my = 340;
				g.m_280509_(mx, my, mx + 1, my + 22, DefenseFx.alpha(tr, 0.6));
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(mx + 7, my + 1, 0);
				g.m_280168_().m_85841_(0.6f, 0.6f, 1);
				text(g, metrics[i][0], 0, 0, 0xFF9A8E7A);
				g.m_280168_().m_85849_();
				text(g, metrics[i][1], mx + 7, my + 11, 0xFFF4E6C8);
			} else {
				int my = 376 + i * 14;
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(290f, my + 1, 0f);
				g.m_280168_().m_85841_(0.7f, 0.7f, 1);
				text(g, metrics[i][0], 0, 0, 0xFF9A8E7A);
				g.m_280168_().m_85849_();
				text(g, metrics[i][1], 430 - f_96547_.m_92895_(metrics[i][1]), my, 0xFFF4E6C8);
				for (int x = 290 + (int) (f_96547_.m_92895_(metrics[i][0]) * 0.7) + 4;
						x < 426 - f_96547_.m_92895_(metrics[i][1]); x += 3) {
					g.m_280509_(x, my + 6, x + 1, my + 7, 0x40C8B898);
				}
			}
		}
		String status = s.m_128471_("promotionActive")
				? "BATTLE / " + s.m_128451_("promotionDone") + "/"
					+ PromotionAssignments.waves(Math.min(7, grade + 1), s.m_128451_("promotionRoute"))
					+ "  |  " + s.m_128451_("promotionRemaining") / 20 + "s"
				: s.m_128451_("promotionCooldown") > 0
				? "DISPATCH COOLDOWN / " + s.m_128451_("promotionCooldown") / 20 + "s"
				: grade >= 7 ? "SPECIAL GRADE / LADDER COMPLETE"
				: "SEALS " + recs + "/2  |  " + (passed ? "ASSESSED" : "ASSESSMENT PENDING");
		if (petition) text(g, status, 450, 394, tr);
		else centered(g, status, 360, 431, tr);

		if (!petition) {
		text(g, "PROMOTION ASSIGNMENTS", 460, 266, 0xFF9A8E7A);
		g.m_280024_(458, 382, 692, 383, DefenseFx.alpha(tr, 0.5), tr & 0xFFFFFF);
		}
		// When dispatch is blocked, the server's reason replaces the faction heading and the help
		// text.
		boolean requirement = petition && selected < 4 && !dispatchReason().isEmpty();
		int ly = petition ? 370 : 364;
		text(g, requirement ? "DISPATCH REQUIREMENT"
				: PromotionAssignments.factionName(s.m_128451_("promotionFaction"))
				.toUpperCase(java.util.Locale.ROOT), L, ly, tr);
		wrap(g, requirement ? dispatchReason() : s.m_128461_("promotionResult").isEmpty()
				? "Complete two different recommendations, pass the assessment, then claim your promotion. Higher ranks unlock abilities and harder assignments."
				: f_96547_.m_92834_(s.m_128461_("promotionResult"), 730), L, ly + 13, textW, 0.8f, 0xFFB8AC96);
	}

	/**
	 * Colours of recommendation routes 0 to 2; any other route uses the first tab accent.
	 */
	private static int routeColor(int route) {
		return route == 0 ? 0xFF91C5A8 : route == 1 ? 0xFFC0A1DB : route == 2 ? 0xFF80BED7 : ACCENTS[0];
	}

	/**
	 * A stamped seal is drawn as a filled square with a dark cross and corner marks in the
	 * faction's stamp colour. An empty seal is an outline whose edge pulses in c when open.
	 */
	private void hanko(GuiGraphics g, int x, int y, int s, boolean inked, boolean open, int c, double t) {
		int f = faction();
		if (inked) {
			int ink = CouncilFx.stamp(f);
			g.m_280509_(x, y, x + s, y + s, DefenseFx.alpha(ink, 0.92));
			g.m_280509_(x + 2, y + 2, x + s - 2, y + s - 2, 0xFF1A0605);
			g.m_280509_(x + 3, y + 3, x + s - 3, y + s - 3, DefenseFx.alpha(ink, 0.92));
			int m = s / 2;
			g.m_280509_(x + m - 1, y + 5, x + m + 1, y + s - 5, 0xFF1A0605);
			g.m_280509_(x + 5, y + m - 1, x + s - 5, y + m + 1, 0xFF1A0605);
			g.m_280509_(x + 5, y + 5, x + 7, y + 7, 0xFF1A0605);
			g.m_280509_(x + s - 7, y + s - 7, x + s - 5, y + s - 5, 0xFF1A0605);
			DefenseFx.beginGlow(g);
			DefenseFx.dot(x + s / 2.0, y + s / 2.0, s, DefenseFx.alpha(ink, 0.25));
			DefenseFx.endGlow();
		} else {
			g.m_280509_(x, y, x + s, y + s, 0xC0080605);
			int edge = open ? DefenseFx.alpha(c, 0.55 + 0.35 * Math.sin(t * 2.4)) : 0xFF3A3630;
			border(g, x, y, s, s, edge);
			border(g, x + 3, y + 3, s - 6, s - 6, open ? DefenseFx.alpha(c, 0.30) : 0xFF24211D);
		}
	}

	/**
	 * Wraps s at width / scale unscaled pixels, so the scaled lines fit width, and returns the y
	 * below the last line. Line height is ceil(10 × scale); for example, 0.75 gives 8.
	 */
	private int wrap(GuiGraphics g, String s, int x, int y, int width, float scale, int color) {
		java.util.List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(s),
				(int) (width / scale));
		for (FormattedCharSequence line : lines) {
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(x, y, 0);
			g.m_280168_().m_85841_(scale, scale, 1);
			g.m_280649_(f_96547_, line, 0, 0, color, false);
			g.m_280168_().m_85849_();
			y += (int) Math.ceil(10 * scale);
		}
		return y;
	}

	/**
	 * Lays out the guide for this tab and returns no value. Each entry takes 24 pixels for its
	 * title, 11 per wrapped line and 18 of spacing, plus 12 at the top; anything over the
	 * 242-pixel window becomes scroll range. For example, entries of 3 and 5 lines total 12 + 75 +
	 * 97 = 184, so nothing scrolls and the footer reads COMPLETE.
	 */
	private void renderReference(GuiGraphics g) {
		ProgressionGuide.Entry[] entries = ProgressionGuide.reference(tab);
		int total = 12;
		for (ProgressionGuide.Entry e : entries)
			total += 24 + f_96547_.m_92923_(Component.m_237113_(e.explanation()), 596).size() * 11 + 18;
		guideMaxScroll = Math.max(0, total - 242);
		// Scroll is clamped again because the range can shrink, for example after a resize changes
		// the wrapping.
		guideScroll = Mth.m_14008_(guideScroll, 0, guideMaxScroll);
		int guideAccent = tab <= 2 ? accent() : 0xFF91ABC3;
		if (tab <= 2) {
			boolean warm = tab == 0 || HeavenlyRestrictionGuide.active();
			g.m_280024_(28, 178, 692, 434, warm ? 0xF00A0705 : tab == 2 ? 0xF0070510 : 0xF005080F,
					warm ? 0xF4050302 : tab == 2 ? 0xF4030208 : 0xF4020408);
			border(g, 28, 178, 664, 256, DefenseFx.alpha(guideAccent, 0.45));
			border(g, 31, 181, 658, 250, DefenseFx.alpha(guideAccent, 0.15));
			for (int i = 0; i < 4; i++)
				diamond(g, i % 2 == 0 ? 28 : 691, i < 2 ? 178 : 433, 3, guideAccent);
			text(g, tab == 0 ? "PLAYER GUIDE / THE COUNCIL'S RECORD"
					: HeavenlyRestrictionGuide.active() ? "PLAYER GUIDE / THE BODY'S RECORD"
					: tab == 2 ? "PLAYER GUIDE / LEARNING RECORD" : "PLAYER GUIDE / TRAINING RECORD", 30, 127, guideAccent);
		} else {
			g.m_280024_(28, 178, 692, 434, 0xFF101B29, 0xFF08101B);
			border(g, 28, 178, 664, 256, 0xFF354658);
			text(g, "PLAYER GUIDE", 30, 127, 0xFF91ABC3);
		}
		// Rows are skipped by position, not clipped, so a title or line is drawn only while its y
		// stays within the window.
		int y = 190 - (int) guideScroll;
		for (ProgressionGuide.Entry e : entries) {
			if (y >= 185 && y <= 413) {
				text(g, e.title(), 44, y, 0xFFE5EFF5);
				JslopTooltip.drawLeftUnderline(g, f_96547_, e.title(), 44, y, false, guideAccent);
			}
			y += 24;
			for (FormattedCharSequence row : f_96547_.m_92923_(Component.m_237113_(e.explanation()), 596)) {
				if (y >= 185 && y <= 417)
					g.m_280649_(f_96547_, row, 44, y, tab == 0 ? 0xFFB8AC96 : tab <= 2 ? vText(false) : 0xFF8B9BAF, false);
				y += 11;
			}
			y += 18;
		}
		int track = 199, trackHeight = 204;
		g.m_280509_(676, track, 680, track + trackHeight, tab <= 2 ? DefenseFx.alpha(guideAccent, 0.18) : 0xFF233345);
		// The thumb is proportional to the visible share and at least 22 pixels; a total of 484
		// gives 204 × 0.5 = 102.
		int thumb = Math.max(22, (int) (trackHeight * Math.min(1.0, 242.0 / total)));
		int thumbY = track + (guideMaxScroll == 0 ? 0 : (int) ((trackHeight - thumb) * guideScroll / guideMaxScroll));
		g.m_280509_(676, thumbY, 680, thumbY + thumb, guideAccent);
		text(g, "SCROLL / WHEEL, ARROWS OR PAGE UP-DOWN", 30, 440, tab <= 2 ? DefenseFx.alpha(guideAccent, 0.6) : 0xFF8B9BAF);
		// Percent read is the scroll over its range; 50 of 200 shows 25% READ.
		text(g, guideMaxScroll == 0 ? "COMPLETE" : Math.round(guideScroll * 100 / guideMaxScroll) + "% READ",
				625, 440, guideAccent);
	}

	/**
	 * Rank emblem: rotating rings, 48 ticks with every fourth one longer, a diamond and three seal
	 * diamonds ticked for each earned recommendation bit.
	 */
	private void rank(GuiGraphics g, double t, int c) {
		int cx = 225, cy = 226;
		ring(g, cx, cy, 72, 0, Math.PI * 2, 0xFF263747);
		ring(g, cx, cy, 66, t * .12, 4.5553093477052, c); ring(g, cx, cy, 59, -t * .17, 3.7699111843077517, 0xFF74664E);
		for (int i = 0; i < 48; i++) { double a = i * Math.PI / 24; line(g, cx+Math.cos(a)*77, cy+Math.sin(a)*77, cx+Math.cos(a)*(i%4==0?82:79), cy+Math.sin(a)*(i%4==0?82:79), 0xFF6B614F); }
		diamond(g, cx, cy - 5, 29, c); diamond(g, cx, cy - 5, 21, 0xFF5C5446); centered(g, "J", cx, cy - 9, 0xFFE5EFF5);
		centered(g, rankName().toUpperCase(java.util.Locale.ROOT), cx, cy + 36, c);
		text(g, "RANK", 43, 162, 0xFF8B9BAF); text(g, "RECOGNIZED", 43, 177, 0xFFE5EFF5);
		text(g, PacketProgressionSnapshot.client.m_128451_("promotionFaction") == 0 ? "BY HEADQUARTERS" : "BY THE UNDERWORLD", 43, 189, 0xFF8B9BAF);
		CompoundTag s = PacketProgressionSnapshot.client;
		centered(g, s.m_128451_("promotionGrade") >= 7 ? "EXCEPTIONAL RECOGNITION" : "NEXT / " + PromotionAssignments.GRADES[Math.min(7, s.m_128451_("promotionGrade") + 1)].toUpperCase(java.util.Locale.ROOT), cx, 316, 0xFF8B9BAF);
		for (int i = 0; i < 3; i++) { int px = 337, py = 176 + i * 35; boolean signed = (s.m_128451_("promotionSeals") & 1 << i) != 0; diamond(g, px, py, 9, signed ? c : 0xFF354253); if (signed) { line(g, px-4, py, px-1, py+3, c); line(g, px-1, py+3, px+5, py-4, c); } }
	}

	/**
	 * Reserve dial: the ring fills clockwise from the top by the percentage, over three drifting
	 * sine bands. Under the restriction it shows the open track's level, or track 0 in the list
	 * view.
	 */
	private void fundamentals(final GuiGraphics g, final double t, final int c) {
		final boolean physical = HeavenlyRestrictionGuide.active();
		final double percent = physical ? allocation(nested && selected < 6 ? selected : 0) / 20.0
				: capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
		ring(g, 224, 224, 65, 0, Math.PI * 2, -14664893);
		if (percent > 0) ring(g, 224, 224, 65, -Math.PI / 2, Math.PI * 2 * percent, c);
		for (int s = 0; s < 3; s++) for (int x = 44; x < 406; x += 3) {
			final double ya = Math.sin(x * .037 + t * (s == 1 ? -1 : 1) + s * 2.1) * (16 + s * 10);
			final double yb = Math.sin((x + 3) * .037 + t * (s == 1 ? -1 : 1) + s * 2.1) * (16 + s * 10);
			line(g, x, 224 + ya, x + 3, 224 + yb, 1431097289);
		}
		g.m_280509_(176, 210, 272, 242, -301460707);
		centered(g, available ? Math.round(percent * 100) + "%" : "--", 224, 213, -1708043);
		centered(g, physical ? "RESTRICTION" : "RESERVES", 224, 229, c);
		centered(g, physical ? PacketProgressionSnapshot.client.m_128471_("hrComplete") ? "ZERO CURSED ENERGY" : "AWAKENING THE BODY"
				: number(energy) + " / " + number(capacity) + " CE", 224, 302, -1708043);
		centered(g, nested ? itemName(selected).toUpperCase(Locale.ROOT) + " / " + allocation(selected) + " OF 20"
				: physical ? "PHYSICAL TRAINING / LIVE" : "CURSED ENERGY / LIVE", 224, 317, -7627857);
		if (nested) for (int segment = 0; segment < 20; segment++) {
			final int segmentX = 126 + segment * 10;
			g.m_280509_(segmentX, 333, segmentX + 7, 335, segment < allocation(selected) ? c : -14404286);
		}
	}

	/**
	 * Breakthrough map: five nodes on a 115 by 66 ellipse joined to the center, with the selected
	 * node enlarged and ringed. A dot runs each spoke in a 4 s cycle. Under the restriction it
	 * shows the reserve dial instead.
	 */
	private void breakthroughs(final GuiGraphics g, final double t, final int c) {
		if (HeavenlyRestrictionGuide.active()) {
			fundamentals(g, t, c);
			return;
		}
		final int cx = 225;
		final int cy = 226;
		ring(g, cx, cy, 48, t * .08, 4.71238898038469, -10333314);
		ring(g, cx, cy, 40, -t * .14, 3.9269908169872414, c);
		final int path = 5;
		for (int i = 0; i < path; i++) {
			final double a = -Math.PI / 2 + i * Math.PI * 2 / path;
			final int x = cx + (int) (Math.cos(a) * 115);
			final int y = cy + (int) (Math.sin(a) * 66);
			final int color = selected == i ? c : -10596242;
			line(g, cx + Math.cos(a) * 47, cy + Math.sin(a) * 47, x, y, 1430139737);
			diamond(g, x, y, selected == i ? 10 : 6, color);
			if (selected == i) ring(g, x, y, 14 + Math.sin(t) * 2, 0, Math.PI * 2, -8821612);
			final double p = (t * .25 + i * .125) % 1;
			g.m_280509_((int) (cx + (x - cx) * p), (int) (cy + (y - cy) * p), (int) (cx + (x - cx) * p) + 2,
					(int) (cy + (y - cy) * p) + 2, -2002942004);
		}
		g.m_280509_(192, 214, 259, 237, -16052192);
		centered(g, "INSIGHT", cx, 216, -1708043);
		final CompoundTag state = PacketProgressionSnapshot.client;
		centered(g, selected < 5 ? state.m_128471_("known" + selected) ? "REALIZED" : state.m_128451_("insight" + selected) + " / 100"
				: "FIELD GUIDE", cx, 230, c);
		if (selected == 2) centered(g, "RCT STAGE " + state.m_128451_("rctStage") + " / 2", cx, 292, -7627857);
	}

	/**
	 * Decoration around 225, 226: six slow diamonds on a 164 by 67 ellipse, twelve
	 * counter-rotating ticks, a scan line sweeping 170 pixels at 13 pixels per second, and corner
	 * brackets.
	 */
	private void orbitSeals(final GuiGraphics g, final int x, final int y, final double t, final int c) {
		for (int i = 0; i < 6; i++) {
			final double a = i * Math.PI / 3 + t * .055;
			final int sx = x + (int) (Math.cos(a) * 164);
			final int sy = y + (int) (Math.sin(a) * 67);
			diamond(g, sx, sy, 4, 1430152060);
			line(g, sx - 7, sy + 7, sx + 7, sy + 7, 859726716);
		}
		for (int i = 0; i < 12; i++) {
			final double a = i * Math.PI / 6 - t * .09;
			final int sx = x + (int) (Math.cos(a) * 143);
			final int sy = y + (int) (Math.sin(a) * 74);
			line(g, sx, sy, sx + Math.cos(a) * 8, sy + Math.sin(a) * 4, 1147704492);
			final double drift = (t * .15 + i / 12.0) % 1.0;
			diamond(g, x + (int) (Math.cos(a) * (100 + drift * 50)), y + (int) (Math.sin(a) * (50 + drift * 25)), 2, 1718991311);
		}
		final int sweepY = 150 + (int) ((t * 13) % 170);
		g.m_280024_(28, sweepY - 4, 430, sweepY, 0, 272531612);
		g.m_280509_(28, sweepY, 430, sweepY + 1, 406749340);
		for (int i = 0; i < 4; i++) {
			final int sx = i % 2 == 0 ? 28 : 430;
			final int sy = i < 2 ? 147 : 324;
			final int dx = i % 2 == 0 ? 10 : -10;
			final int dy = i < 2 ? 10 : -10;
			line(g, sx, sy, sx + dx, sy, c);
			line(g, sx, sy, sx, sy + dy, c);
		}
	}

	/**
	 * Archive emblem: a seven-point figure whose points up to the selected floor are lit. The
	 * calamity view instead draws a dark eye that opens, with a halo and drifting specks.
	 */
	private void missions(final GuiGraphics g, final double t, final int c) {
		final int cx = 225;
		final int cy = 222;
		if (!calamity()) {
			for (int i = 0; i < 7; i++) {
				final double a = -Math.PI / 2 + i * Math.PI * 2 / 7;
				final double b = a + 1.7951958020513104;
				line(g, cx + Math.cos(a) * 68, cy + Math.sin(a) * 68, cx + Math.cos(b) * 68, cy + Math.sin(b) * 68, -13943211);
				diamond(g, cx + (int) (Math.cos(a) * 68), cy + (int) (Math.sin(a) * 68), 4, i <= selected ? c : -13614509);
			}
			ring(g, cx, cy, 76, t * .09, 4.39822971502571, c);
			ring(g, cx, cy, 52, -t * .12, 5.183627878423159, -12162935);
			g.m_280509_(161, 210, 289, 239, -16117216);
			centered(g, ITEMS[3][selected].toUpperCase(Locale.ROOT), cx, 215, -1708043);
			centered(g, "SEALED ARCHIVE", cx, 232, c);
			centered(g, "Commission archive available.", cx, 309, -7627857);
			return;
		}
		g.m_280024_(27, 146, 431, 326, -15201252, -16250607);
		for (int i = 0; i < 24; i++) {
			final int x = 39 + i * 16;
			final int top = 150 + (int) (16 * (1 + Math.sin(i * 4.7)));
			final int bottom = 248 + (int) (26 * Math.sin(t * .35 + i * .8));
			g.m_280024_(x, top, x + 1, bottom, 945564500, 4990539);
		}
		// Soft halo: outer rings are fainter than inner ones.
		for (int i = 12; i > 0; i--) ring(g, cx, cy, 45 + i * 1.6, 0, Math.PI * 2, (8 + (12 - i) * 2) << 24 | 0xde829e);
		for (int i = 0; i < 12; i++) {
			final double a = i * Math.PI / 6 + t * .025;
			final double r = i % 3 == 0 ? 88 : 74;
			line(g, cx + Math.cos(a - .035) * 58, cy + Math.sin(a - .035) * 58, cx + Math.cos(a) * r, cy + Math.sin(a) * r * .8, -8565655);
			line(g, cx + Math.cos(a) * r, cy + Math.sin(a) * r * .8, cx + Math.cos(a + .035) * 58, cy + Math.sin(a + .035) * 58, -12243897);
		}
		ring(g, cx, cy, 66, -t * .07, 3.7699111843077517, -4617050);
		ring(g, cx, cy, 71, Math.PI - t * .07, 2.0420352248333655, -9418398);
		// Filled disc of radius 44 drawn as one horizontal strip per row.
		for (int y = -44; y <= 44; y++) {
			final int half = (int) Math.sqrt(44 * 44 - y * y);
			g.m_280509_(cx - half, cy + y, cx + half + 1, cy + y + 1, -16579574);
		}
		ring(g, cx, cy, 45, 0, Math.PI * 2, -2708285);
		ring(g, cx, cy, 46, t * .11, 2.356194490192345, -531475);
		// The eye starts opening 2.5 seconds after the tab switch and is fully open 2.5 seconds later.
		final double stampPulse = Mth.m_14008_(((System.nanoTime() - switched) / 1e9 - 2.5) / 2.5, 0, 1);
		// The lid opening swings between 6 and 12 pixels and is scaled by stampPulse.
		final double openAmount = (9 + 3 * Math.sin(t * .32)) * stampPulse;
		for (int x = -35; x <= 35; x++) {
			final double y = openAmount * Math.sin((x + 35) * Math.PI / 70);
			g.m_280509_(cx + x, cy - (int) y, cx + x + 1, cy + (int) y + 1, -10931133);
			g.m_280509_(cx + x, cy - (int) y, cx + x + 1, cy - (int) y + 1, -1984312);
			g.m_280509_(cx + x, cy + (int) y, cx + x + 1, cy + (int) y + 1, -5475958);
		}
		// The iris follows the smoothed pointer, at most 9 pixels sideways and 2 vertically, and
		// appears once the eye is more than half open.
		final int irisX = cx + (int) Mth.m_14008_((pointerX - cx) * .035, -9, 9);
		final int irisY = cy + (int) Mth.m_14008_((pointerY - cy) * .02, -2, 2);
		if (stampPulse > .5) {
			ring(g, irisX, irisY, 7, 0, Math.PI * 2, -930598);
			g.m_280509_(irisX - 2, irisY - 7, irisX + 2, irisY + 8, -16645624);
			g.m_280509_(irisX + 3, irisY - 3, irisX + 4, irisY - 2, -1708043);
		}
		for (int i = 0; i < 28; i++) {
			final double a = i * 2.39996 + t * .035;
			final double r = 98 - (t * 8 + i * 13) % 46;
			final int x = cx + (int) (Math.cos(a) * r);
			final int y = cy + (int) (Math.sin(a) * r * .68);
			line(g, x, y, x + Math.cos(a) * 4, y + Math.sin(a) * 3, -2005973669);
		}
		text(g, "RESTRICTED / OMEGA", 39, 155, -4423014);
		text(g, "THREAT", 39, 238, -7627857);
		text(g, "UNBOUNDED", 39, 252, c);
		text(g, "SURVIVAL", 336, 238, -7627857);
		text(g, "UNKNOWN", 336, 252, c);
		centered(g, "C A L A M I T Y", cx, 292, -467737);
		for (int i = 0; i < 4; i++) {
			final int x = i < 2 ? 31 : 426;
			final int y = i % 2 == 0 ? 161 : 298;
			diamond(g, x, y, 3, c);
			line(g, x, y + 6, x, y + 13, -9157802);
		}
	}

	/**
	 * Metric tile 124 by 36 with an accent bar on its left edge.
	 */
	private void metric(final GuiGraphics g, final int x, final int y, final String label, final String value, final int c) {
		g.m_280509_(x, y, x + 124, y + 36, -15919582);
		g.m_280509_(x, y, x + 2, y + 36, c);
		text(g, label, x + 10, y + 6, -7627857);
		text(g, value, x + 10, y + 21, -1708043);
	}

	private void text(final GuiGraphics g, final String s, final int x, final int y, final int c) {
		g.m_280056_(f_96547_, s, x, y, c, false);
	}

	/**
	 * Centering uses integer halving, so odd widths sit one pixel left.
	 */
	private void centered(final GuiGraphics g, final String s, final int x, final int y, final int c) {
		text(g, s, x - f_96547_.m_92895_(s) / 2, y, c);
	}

	/**
	 * Draws text scaled about its top-left corner at x, y.
	 */
	private void large(final GuiGraphics g, final String s, final int x, final int y, final float factor, final int c) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(factor, factor, 1);
		text(g, s, 0, 0, c);
		g.m_280168_().m_85849_();
	}

	/**
	 * One-pixel outline drawn inside the given box.
	 */
	private static void border(final GuiGraphics g, final int x, final int y, final int w, final int h, final int c) {
		g.m_280509_(x, y, x + w, y + 1, c);
		g.m_280509_(x, y + h - 1, x + w, y + h, c);
		g.m_280509_(x, y, x + 1, y + h, c);
		g.m_280509_(x + w - 1, y, x + w, y + h, c);
	}

	// Plots a line one pixel at a time, with one step per pixel along the longer axis.
	private static void line(final GuiGraphics g, final double ax, final double ay, final double bx, final double by, final int c) {
		// For example, from (0, 0) to (3, 1) steps is 3 and the points are (0, 0), (1, 0), (2, 1),
		// (3, 1).
		final int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
		for (int i = 0; i <= steps; i++) g.m_280509_(
				(int) Math.round(ax + (bx - ax) * i / steps), (int) Math.round(ay + (by - ay) * i / steps),
				(int) Math.round(ax + (bx - ax) * i / steps) + 1, (int) Math.round(ay + (by - ay) * i / steps) + 1, c);
	}

	/**
	 * Arc from start through start + arc, split into about one segment per pixel of length; a full
	 * ring of radius 65 uses 408 segments.
	 */
	private static void ring(final GuiGraphics g, final int cx, final int cy, final double radius, final double start, final double arc, final int c) {
		final int steps = Math.max(1, (int) (radius * Math.abs(arc)));
		for (int i = 0; i < steps; i++) {
			final double a = start + arc * i / steps;
			final double b = start + arc * (i + 1) / steps;
			line(g, cx + Math.cos(a) * radius, cy + Math.sin(a) * radius, cx + Math.cos(b) * radius, cy + Math.sin(b) * radius, c);
		}
	}

	/**
	 * Outline diamond with half-diagonal r, joined from four lines.
	 */
	private static void diamond(final GuiGraphics g, final int cx, final int cy, final int r, final int c) {
		line(g, cx, cy - r, cx + r, cy, c);
		line(g, cx + r, cy, cx, cy + r, c);
		line(g, cx, cy + r, cx - r, cy, c);
		line(g, cx - r, cy, cx, cy - r, c);
	}

	@Override
	public boolean m_6050_(final double x, final double y, final double delta) {
		if (openingSeconds() < .78) return true;
		if (referenceOpen() && (x - ox) / scale >= 28 && (x - ox) / scale <= 692
				&& (y - oy) / scale >= 178 && (y - oy) / scale <= 434) {
			scrollGuide(-delta * 33);
			return true;
		}
		return super.m_6050_((x - ox) / scale, (y - oy) / scale, delta);
	}

	@Override
	public boolean m_6375_(final double x, final double y, final int b) {
		// Input is swallowed while the opening runs; afterwards the position is forwarded in
		// layout coordinates so widget hit tests match the scaled layout.
		return openingSeconds() < .78 || super.m_6375_((x - ox) / scale, (y - oy) / scale, b);
	}

	@Override
	public boolean m_6348_(final double x, final double y, final int b) { return super.m_6348_((x - ox) / scale, (y - oy) / scale, b); }

	@Override
	public void m_94757_(final double x, final double y) { super.m_94757_((x - ox) / scale, (y - oy) / scale); }

	@Override
	public boolean m_7933_(final int key, final int scan, final int modifiers) {
		if (openingSeconds() < .78) {
			if (key == 256 || KeyBindings.OPEN_STATUS_MENU.m_90832_(key, scan)) m_7379_();
			return true;
		}
		if (key == 258) {
			m_7522_(null);
			return true;
		}
		if (key >= 49 && key <= 52) {
			switchTab(key - 49);
			return true;
		}
		if (key == 259 && nested) {
			back();
			return true;
		}
		// Guide scrolling: 264 and 267 scroll down by 22 and 220, 265 and 266 scroll up by the
		// same amounts, and 268 and 269 jump to the top and bottom.
		if (referenceOpen()) {
			if (key == 264 || key == 267) {
				scrollGuide(key == 264 ? 22 : 220);
				return true;
			}
			if (key == 265 || key == 266) {
				scrollGuide(key == 265 ? -22 : -220);
				return true;
			}
			if (key == 268) {
				guideScroll = 0;
				return true;
			}
			if (key == 269) {
				guideScroll = guideMaxScroll;
				return true;
			}
		}
		// The status key closes the screen.
		if (KeyBindings.OPEN_STATUS_MENU.m_90832_(key, scan)) {
			m_7379_();
			return true;
		}
		// These four codes are consumed here so they never reach the base handling.
		if (key == 263 || key == 262 || key == 265 || key == 264) return true;
		return super.m_7933_(key, scan, modifiers);
	}

	@Override
	public boolean m_7043_() { return false; }

	/**
	 * Negative or non-finite values are stored as 0, and available is set so the numbers show.
	 */
	private void applyPlayerVariables(final JujutsucraftModVariables.PlayerVariables v) {
		energy = finite(v.PlayerCursePower);
		capacity = finite(v.PlayerCursePowerMAX);
		experience = finite(v.PlayerFame);
		available = true;
	}

	/**
	 * Button whose click runs a Runnable and whose drawing depends on the tab. navigation marks
	 * tab buttons. index is a subject or tab index, or a role: -1 close, -2 action, -3 back bar,
	 * -4 guide card, -6 scroll arrow, -10 and -12 page buttons.
	 */
	private final class DossierButton extends Button {
		private final boolean navigation;
		private final int index;
		private ProgressionGuide.Entry guide;

		DossierButton(final int x, final int y, final int w, final int h, final String label, final Runnable action,
				final boolean navigation, final int index) {
			super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
			this.navigation = navigation;
			this.index = index;
			// Action buttons get a default tooltip chosen by their label prefix; readStatus and
			// rebuild may replace it later.
			if (index == -2) guide = new ProgressionGuide.Entry(label, "", label.startsWith("INVEST")
					? HeavenlyRestrictionGuide.active()
					? "Buy one physical upgrade. " + ProgressionRules.clientCostDescription()
					+ " Awakening removes residual CE; the other tracks train power, toughness and mobility. Hover the description card for this upgrade's effects."
					: "Buy one upgrade for this stat with training points. " + ProgressionRules.clientCostDescription()
					+ " This does not spend Experience. Increasing maximum Cursed Energy does not refill it."
					: label.startsWith("BEGIN")
					? "Study this ability for three minutes. Meet its listed requirements and use Survival mode. You cannot start while another Study is active or on cooldown. Study temporarily reduces Output and Reinforcement."
					: "Stop studying and restore your usual stats. You must study for at least ten seconds before stopping. Afterward, wait 60 seconds before starting again. Closing the menu does not stop Study.");
		}

        /**
         * Plaque for a breakthrough: a top rule coloured by progress, the name, an insight bar,
         * and a tag for realized, studying or insight. It glows while hovered or being studied.
         */
        private void breakPlaque(GuiGraphics g, int x, int y, int w, int h, boolean hov, int c, int hot, int txt,
                int mut, int off, int topColor, int bottomColor) {
            CompoundTag s = PacketProgressionSnapshot.client;
            int col = BreakFx.COLORS[index];
            boolean known = s.m_128471_("known" + index);
            // Realized breakthroughs show a full bar; otherwise insight over 100, clamped to 0 to
            // 1.
            double p = known ? 1.0 : Mth.m_14008_(s.m_128451_("insight" + index) / 100.0, 0.0, 1.0);
            boolean studying = s.m_128451_("studyTicks") > 0 && s.m_128451_("studyTarget") == index;
            double t = time();
            g.m_280024_(x, y, x + w, y + h, hov ? DefenseFx.alpha(DefenseFx.mix(topColor, col, 0.12), 0.9) : topColor, bottomColor);
            g.m_280509_(x, y, x + w, y + 1, DefenseFx.alpha(col, hov ? 0.95 : 0.35 + 0.50 * p));
            if (hov || studying) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x, y, x + w, y, 4.0, DefenseFx.alpha(col, 0.55));
                DefenseFx.dot(x + t * 0.50 % 1.0 * w, y, 7.0, DefenseFx.alpha(-1, 0.7));
                DefenseFx.endGlow();
            }
            String name = m_6035_().getString();
            centered(g, f_96547_.m_92834_(name, w - 10), x + w / 2, y + 5, hov ? -1 : (known ? DefenseFx.mix(col, -1, 0.5) : txt));
            int bx = x + 8;
            int bw = w - 16;
            g.m_280509_(bx, y + 17, bx + bw, y + 20, off);
            g.m_280509_(bx, y + 17, bx + (int) (bw * p), y + 20, DefenseFx.alpha(col, 0.60 + 0.40 * p));
            if (p > 0.0 && p < 1.0) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(bx + bw * p, y + 18.5, 5.0, DefenseFx.alpha(-1, 0.50 + 0.30 * Math.sin(t * 3.0)));
                DefenseFx.endGlow();
            }
            // The realized tag for breakthrough 2 adds its RCT stage.
            String tag = known
                    ? (index == 2 ? "REALIZED / RCT STAGE " + s.m_128451_("rctStage") + " / 2" : "REALIZED")
                    : studying
                        ? "STUDYING / " + s.m_128451_("insight" + index) + " / 100"
                        : "INSIGHT " + s.m_128451_("insight" + index) + " / 100" + (s.m_128471_("eligible" + index) ? " / READY" : "");
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2.0F - f_96547_.m_92895_(tag) * 0.3F, y + 24, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1F);
            text(g, tag, 0, 0, known ? col : (studying ? hot : mut));
            g.m_280168_().m_85849_();
        }

        /**
         * Vault-style drawing for tab 3: guide cards, tabs, floor plates and plain controls.
         * selectedNow marks the current tab.
         */
        private void renderVault(GuiGraphics g, boolean selectedNow) {
            // Vault-style rendering: tabs, floor plates B1..B8 and the remaining controls.
            final int c = -2603718, txt = vText(true), mut = vText(false), off = -12964308;
            int x = m_252754_(), y = m_252907_();
            int w = f_93618_, h = f_93619_;
            boolean hov = m_274382_();
            boolean on = f_93623_;
            double t = time();
            // Guide cards draw their title, summary and hover marker, and claim the tooltip while
            // hovered.
            if (guide != null && index == -4) {
                boolean hover = m_274382_();
                g.m_280024_(x, y, x + w, y + h, hover ? -535294966 : -938735608, -670694396);
                g.m_280509_(x, y, x + 2, y + h, DefenseFx.alpha(c, hover ? 0.9 : 0.5));
                JslopTooltip.drawHeaderHover(g, x, y, w, h, hover);
                text(g, guide.title(), x + 10, y + 9, txt);
                JslopTooltip.drawLeftUnderline(g, f_96547_, guide.title(), x + 10, y + 9, hover, c);
                JslopTooltip.drawIndicator(g, x + w - 26, y + 9, hover, c);
                g.m_280554_(f_96547_, Component.m_237113_(guide.summary()), x + 10, y + 28, w - 20, mut);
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
                boolean focus = vFocus == index;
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
                text(g, f_96547_.m_92834_(label.toUpperCase(Locale.ROOT), w - 110), x + 38, y + 5, hov ? -1 : txt);
                // descent depth meter
                for (int i = 0; i < 8; i++)
                    g.m_280509_(x + 38 + i * 8, y + 18, x + 38 + i * 8 + 6, y + 21,
                            i <= index ? DefenseFx.alpha(rc, 0.45 + 0.07 * i) : off);
                // While unsealing, the tag blinks with (int)(t × 6) % 2, on for 1/6 s and off for
                // 1/6 s.
                String tag = unsealing ? ((int) (t * 6) % 2 == 0 ? "UNSEALING" : "") : hov ? "UNSEAL" : calamityRow ? "NO RETURN" : "SEALED";
                g.m_280168_().m_85836_();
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
            // Page buttons are active when page equals -10 - index, so -12 is active on page 2.
            // Tabs compare with tab, and subject rows are active only while their subject is open.
            boolean active = index <= -10 ? page == -10 - index
                    : (index >= 0 && (navigation ? tab == index : nested && selected == index));
            int c = accent();
            // Tab 0 route rows use fixed per-route colours instead of the accent.
            if (!navigation && tab == 0 && index >= 0 && index < 4)
                c = index == 0 ? -7223896 : index == 1 ? -4152869 : index == 2 ? -8339753 : ACCENTS[0];
            CompoundTag s = PacketProgressionSnapshot.client;
            // nextStep picks the button for the next promotion step: the exam, or dispatch on the
            // exam route, once two recommendations are held, the assessment is not passed and no
            // assignment runs; or claim whenever it is enabled.
            boolean nextStep = f_93623_ && ((this == exam || this == dispatch && selected == 3)
                && Integer.bitCount(s.m_128451_("promotionSeals") & 0x7) >= 2 && (s.m_128451_("promotionSeals") & 8) == 0 && !s.m_128471_("promotionActive")
                || this == ratify);
            // Each tab uses its own styling. Tabs 0 to 3 return before the generic drawing below.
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
                int pulse = 65 + (int) (35 * (1 + Math.sin(time() * 2.4)));
                for (int n = 3; n > 0; n--)
                    border(g, x - n, y - n, f_93618_ + n * 2, f_93619_ + n * 2, (pulse / (n + 1) << 24) | (c & 0xffffff));
            }
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, active ? -15260621 : m_274382_() ? -15261649 : -15985632);
            border(g, x, y, f_93618_, f_93619_, m_274382_() ? c : (active ? -11443597 : -14471104));
            if (nextStep) {
                border(g, x, y, f_93618_, f_93619_, c);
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

        /**
         * Shared styling for tabs 1 and 2. confinement is an unrestricted tab 2 and picks its
         * palette; subject rows on tab 2 become breakthrough plaques.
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
                if (expanded && (hoveredTip == null || m_274382_())) hoveredTip = this;
                return;
            }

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

            // Guide rows draw a book icon. Non-guide subject rows draw as track cards on tab 1 and
            // as plaques on tab 2.
            boolean reference = index >= 0 && isReferenceIndex(index);
            if (index >= 0 && !reference
                    && tab == 2) {
                breakPlaque(g, x, y, width, height, hot, held, live, heading, prose, trough, fill, low);
                return;
            }

            // Track card: name, level, a 20-step bar, and the next cost or a mastered note. The
            // spine sits on the edge facing the scene.
            if (index >= 0 && !reference) {
                int level = allocation(index);
                int cost = ProgressionRules.clientCost(level);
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
                // Integer step width, so the bar can end short of the card; a width of 200 gives
                // 180 / 20 = 9.
                int step = bar_width / 20;
                for (int b = 0; b < 20; b++)
                    g.m_280509_(left + b * step, y + 23, left + b * step + step - 2, y + 27,
                            b < level ? DefenseFx.alpha(held, 0.5 + 0.5 * (b + 1) / 20.0) : trough);
                // The pulse marks the last filled step only while the track is partly trained.
                if (level > 0 && level < 20) {
                    DefenseFx.beginGlow(g);
                    DefenseFx.dot(left + (level - 1) * step + step / 2.0, y + 25, 5.0,
                            DefenseFx.alpha(live, 0.5 + 0.3 * Math.sin(now * 3.0)));
                    DefenseFx.endGlow();
                }

                String price = level >= 20 ? "MASTERED" : "NEXT / " + cost + " PT" + (cost == 1 ? "" : "S");
                g.m_280168_().m_85836_();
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
         * Council styling for tab 0. The parameter named faction holds the colour chosen in
         * m_87963_, and the trim is read from faction() again.
         */
        private void renderRegal(GuiGraphics g, boolean selected, boolean nextStep, int faction) {
            CompoundTag data = PacketProgressionSnapshot.client;
            int trim = CouncilFx.trim(faction());
            int x = m_252754_();
            int y = m_252907_();
            int width = f_93618_;
            int height = f_93619_;
            boolean hot = m_274382_();
            boolean active = f_93623_;
            double now = time();

            if (nextStep) {
                double pulse = 0.5 + 0.5 * Math.sin(now * 2.4);
                DefenseFx.beginGlow(g);
                DefenseFx.beam(x, y, x + width, y, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x, y + height, x + width, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x, y, x, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                DefenseFx.beam(x + width, y, x + width, y + height, 1.4, trim, 0.55 + 0.35 * pulse);
                // A spark travels clockwise around the button's edge.
                double perimeter = 2.0 * (width + height);
                // The spark moves 90 pixels per second around the edge. For a 118 by 28 button the
                // perimeter is 292, and at position 150 it is on the bottom edge at x + 114.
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
            boolean ratification = this == ratify;
            String label = m_6035_().getString();

            // The claim button is filled with the trim when enabled and drawn as an outline
            // otherwise.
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

            // All non-navigation buttons except page buttons are drawn here: route rows with
            // seals, guide rows, and plain controls.
            if (!navigation && index > -10) {
                if (promotion) {
                    int rank = faction;
                    int mask = data.m_128451_("promotionSeals");
                    // Route 3 tests the assessment bit; routes 0 to 2 test their own
                    // recommendation bit.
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
                    g.m_280168_().m_252880_(x + width - 8 - f_96547_.m_92895_("FIELD GUIDE") * 0.7F,
                            y + (height - 6) / 2.0F, 0.0F);
                    g.m_280168_().m_85841_(0.7F, 0.7F, 1.0F);
                    text(g, "FIELD GUIDE", 0, 0, trim);
                    g.m_280168_().m_85849_();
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

            // Tabs and page buttons share this styling; the selected one gets a glowing underline
            // and a diamond.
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
