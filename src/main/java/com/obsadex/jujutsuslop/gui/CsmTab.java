/*
 * Draws and drives one tab of a larger menu screen: an animated orrery of stored spirits around a
 * central maw, with a rail of seals along the bottom that switches between four sections.
 * buildWidgets creates every button and edit field once, hidden, and collects them in `all`. Each
 * render hides them all again, and the active section (roster, defense, Uzumaki or Rika) places
 * only the widgets it shows, relative to the panel origin px, py. Spirit and extract data is read
 * from ClientCsmCache and the player's persistent tag, while edits to spirits, extracts and gifts
 * go to the server as packets rather than being applied locally. Hover results computed during
 * render (hoverRow, hoverOrb, hoverSeal and the header flags) are what mouseClicked,
 * onMouseScrolled and renderTooltips read afterwards, so input depends on a render having run
 * first. A one-time intro animation can take over the panel before the page fades in.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.ClientSetup;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.csm.MawFx;
import com.obsadex.jujutsuslop.client.csm.RikaFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmDeleteExtract;
import com.obsadex.jujutsuslop.network.PacketCsmDiscardSpirit;
import com.obsadex.jujutsuslop.network.PacketCsmFeedFinger;
import com.obsadex.jujutsuslop.network.PacketCsmIntroSeen;
import com.obsadex.jujutsuslop.network.PacketCsmMarkUnique;
import com.obsadex.jujutsuslop.network.PacketCsmMoveExtract;
import com.obsadex.jujutsuslop.network.PacketCsmRemoveAbility;
import com.obsadex.jujutsuslop.network.PacketCsmRenameAbility;
import com.obsadex.jujutsuslop.network.PacketCsmRenameExtract;
import com.obsadex.jujutsuslop.network.PacketCsmRenameSpirit;
import com.obsadex.jujutsuslop.network.PacketCsmToggleDefensive;
import com.obsadex.jujutsuslop.network.PacketCsmToggleDefensiveTech;
import com.obsadex.jujutsuslop.network.PacketCsmToggleGuardHud;
import com.obsadex.jujutsuslop.network.PacketCsmToggleSpared;
import com.obsadex.jujutsuslop.network.PacketCsmUnlockDefensiveTech;
import com.obsadex.jujutsuslop.network.PacketQocPurchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Cursed Spirit Manipulation menu. Every stored spirit kind orbits a central
 * maw. A seal rail along the bottom switches between the sections:
 *
 *   - ROSTER: the stored spirits as rows beside the orrery, and the selected
 *     spirit's dossier (fingers, abilities, actions) on the right.
 *   - DEFENSE: Cursed Guard and Decoy Escape.
 *   - UZUMAKI: the extracted techniques of Maximum: Uzumaki.
 *   - RIKA: her sanctum, with her vault and her gifts (only while she is available).
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class CsmTab implements IMenuTab {

    /**
     * Layout in panel-local pixels; render translates to the panel origin, so W by H is the whole
     * drawing area. MX, MY is the maw's centre, and the text columns hug a circle of radius ARC
     * around it via edgeL/edgeR. MAW is the core radius, used both to dim orbs that sit behind it
     * and to size the ichor.
     */
    private static final int W = 578;
    private static final int H = 310;
    private static final int MX = 289;
    private static final int MY = 148;
    private static final int ARC = 132;
    private static final int MAW = 58;
    /**
     * TOP is where the defense and Uzumaki columns begin, and BOTTOM bounds the dark side panels
     * of Rika's sanctum.
     */
    private static final int TOP = 40;
    private static final int BOTTOM = 270;
    /**
     * Roster rows are ROW_H tall, and ROWS of them fit at once; litany and the selection handlers
     * clamp litanyScroll against ROWS so the selected row stays in view.
     */
    private static final int ROW_H = 14;
    private static final int ROWS = 16;
    /**
     * Standard rite height, forced by place(); glyph buttons in lists reset it to 11 afterwards.
     */
    private static final int BTN_H = 13;

    // Section indices, in the order of the seal rail.
    private static final int HORDE = 0, WARDS = 1, UZUMAKI = 2, RIKA = 3;
    /**
     * Indexed by the section constants; seals() draws only the first sectionCount() labels, so
     * RIKA is present in the array but left off the rail while she is unavailable.
     */
    private static final String[] SEALS = {"ROSTER", "DEFENSE", "UZUMAKI", "RIKA"};

    /** Sections on the rail; RIKA only appears while she is available. */
    private static int sectionCount() {
        // Both the rail layout in seals() and the left/right key cycling use this count, so with 3
        // sections floorMod wraps over 0..2 and RIKA can't be reached by keyboard.
        return ClientCsmCache.hasRika() ? 4 : 3;
    }

    // Rika's sanctum state.
    private final RikaFx.Motes rikaMotes = new RikaFx.Motes();
    /**
     * rikaOpen eases each frame toward 1 while getUzumakiIsPermanent is true and toward 0
     * otherwise. purchaseAt starts at -10 so the purchase shockwave, which lasts 1.6 units of
     * now(), is not already running when the tab opens.
     */
    private double rikaOpen;
    private double purchaseAt = -10.0;
    /**
     * Rika's gaze starts near the panel centre and eases toward the cursor at 1.8% of the gap per
     * frame.
     */
    private double rikaLookX = 289.0;
    private double rikaLookY = 150.0;
    /**
     * Set while rika() draws the gifts column and read by renderTooltips; only rika() resets them.
     */
    private boolean sharedEnergyHovered;
    private boolean reserveHovered;
    private boolean atpHovered;

    /**
     * selected is an index into ClientCsmCache.getTabEntries(), or -1 when nothing is selected;
     * render clamps it whenever the list changes size.
     */
    private int section = HORDE;
    private int selected = -1;
    private int litanyScroll;
    private int extractScroll;
    /**
     * Hover indices are recomputed on every render and used by the click handler on the next
     * click, so they always describe the last frame drawn.
     */
    private int hoverRow = -1;
    private int hoverOrb = -1;
    private int hoverSeal = -1;
    /**
     * Time of the last buildWidgets; the orbs pour out of the core over the 1.6 time units after
     * this.
     */
    private double opened;

    /**
     * Both timestamps start at -10 so section ease-ins and the hit flash have already finished
     * when the tab first renders.
     */
    private double sectionAt = -10;
    private double pulseAt = -10;
    /**
     * uzu and ward are 0..1 weights that ease toward whether the Uzumaki or Defense section is
     * active; they blend the orrery's behaviour between sections instead of switching it.
     */
    private double uzu, ward;
    /**
     * Roster indices awaiting Confirm. The Discard and Mark Unique buttons each clear the other,
     * so at most one is set at a time.
     */
    private int pendingDiscardIdx = -1;
    private int pendingUniqueIdx = -1;

    // Rename state: spirit index, ability slot of a spirit, and Uzumaki extract flat index.
    private int renameSpiritIdx = -1;
    /**
     * The ability rename keeps the spirit's index as well as the slot, so confirming renames that
     * spirit's ability even if the selection has moved since.
     */
    private int renameAbilitySlot = -1;
    private int renameAbilitySpiritIdx = -1;
    private int renameExtractFlatIdx = -1;
    /**
     * Records whether the extract being renamed is a Rika vault entry; it is sent along with the
     * rename packet.
     */
    private boolean renameExtractIsRika;

    /**
     * Particle system for the spilt ichor; gyre adds drips and mouseClicked adds bursts, and
     * render steps and draws it each frame.
     */
    private final MawFx.Ichor ichor = new MawFx.Ichor();
    /** Screen positions of the orbs as of the last frame, for row -> orb tendrils. */
    private final double[][] orbScreen = new double[64][];

    /** Buttons placed per-spirit each frame (hidden when no spirit is selected). */
    private Rite feedBtn, spareBtn, defensiveBtn, renameBtn, discardBtn, uniqueBtn, confirmBtn, cancelBtn;

    /**
     * Cursed Guard and Decoy Escape controls; wards() sets their labels, accent kinds and enabled
     * state each frame from the player's persistent flags.
     */
    private Rite guardUnlockBtn, guardToggleBtn, guardHudToggleBtn, guardHudPositionBtn;
    private Rite decoyUnlockBtn, decoyToggleBtn;
    /**
     * Rika's gift purchase buttons, enabled in rika() only when the player has enough ATP.
     */
    private Rite permExtractBtn, sharedEnergyBtn, reserveBtn;

    private Rite confirmRenameSpiritBtn, confirmRenameAbilityBtn, confirmRenameExtractBtn;
    /**
     * Per-row buttons built once, 16 for ability slots and 32 for extract rows. A section claims
     * them by slot number as it draws each visible row.
     */
    private final List<Rite> abilityRenameBtns = new ArrayList<>();
    private final List<Rite> abilityRemoveBtns = new ArrayList<>();
    private final List<Rite> extractRenameBtns = new ArrayList<>();
    private final List<Rite> extractDeleteBtns = new ArrayList<>();  // delete: an Uzumaki group or a Rika vault entry
    private final List<Rite> extractUpBtns = new ArrayList<>();      // extract order: move up
    private final List<Rite> extractDownBtns = new ArrayList<>();    // extract order: move down
    /**
     * Each frame the extract lists write into these arrays which flat extract, and whether a vault
     * entry, each reused button slot currently stands for. The click lambdas built in buildWidgets
     * read them at click time, so a click acts on whatever row the button was last drawn beside.
     */
    private final int[] extractMoveTarget = new int[32];             // flat idx per move slot
    private final boolean[] extractMoveRika = new boolean[32];       // whether that row is a Rika vault entry
    private final int[] extractRenameTarget = new int[32];
    private final int[] extractDeleteTarget = new int[32];
    private final boolean[] extractRenameRika = new boolean[32];
    private final boolean[] extractDeleteRika = new boolean[32];

    private EditBox renameSpiritField, renameAbilityField, renameExtractField;
    /**
     * Every widget this tab owns, in creation order. render hides them all at the start of each
     * frame, and renderTooltips scans them for a hovered tip.
     */
    private final List<AbstractWidget> all = new ArrayList<>();

    @Override public Component getTitle() { return Component.m_237115_("gui.jujutsuslop.csm.tab"); }
    @Override public int titleColor() { return CelestialUi.Theme.CSM.color; }
    @Override public int tabActiveColor() { return 0xFF550000; }
    @Override public int tabHoverColor() { return 0xFF300000; }
    @Override public int borderColor() { return 0xFF8B0000; }
    @Override public int panelColor() { return 0xFF050508; }
    @Override public int getContentHeight() { return 0; }

    /**
     * The clock behind all animation here; sectionAt, pulseAt, opened and purchaseAt store values
     * from it, and the ease-ins compare against it.
     */
    private static double now() { return CelestialUi.time(); }

    /** Screen x of the left/right text column's edge at height y: the rim of a
     * circle of radius ARC centred (MX, MY), plus a 10px margin. */
    private static double edgeL(double y) {
        // Half the circle's chord at height y. For example at y = MY, dx = 132, so edgeL is 289 -
        // 132 - 10 = 147 and edgeR is 431. Above or below the circle the max(0, ...) keeps the
        // root real and dx becomes 0, giving 279 and 299.
        double dy = y - MY, dx = Math.sqrt(Math.max(0, ARC * ARC - dy * dy));
        return MX - dx - 10;
    }
    private static double edgeR(double y) {
        double dy = y - MY, dx = Math.sqrt(Math.max(0, ARC * ARC - dy * dy));
        return MX + dx + 10;
    }

    /**
     * Runs when the tab's widgets are (re)built. It first drops every pending confirmation, rename
     * and intro state, because those refer to widgets that are about to be replaced. It then
     * creates each rite and edit field once, hidden, and returns a copy of `all` for the host
     * screen. Nothing is positioned here; render places widgets every frame.
     */
    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        this.px = px; this.py = py;
        this.opened = now();
        pendingUniqueIdx = -1;
        pendingDiscardIdx = -1;
        renameSpiritIdx = -1;
        renameAbilitySlot = -1;
        renameAbilitySpiritIdx = -1;
        renameExtractFlatIdx = -1;
        introStartMs = -1;
        introPlaying = false;
        all.clear();
        abilityRenameBtns.clear();
        abilityRemoveBtns.clear();
        extractRenameBtns.clear();
        extractDeleteBtns.clear();
        extractUpBtns.clear();
        extractDownBtns.clear();

        // The client font, needed to construct the EditBoxes.
        Font f = Minecraft.m_91087_().f_91062_;

        // === Dossier rites (built once; placed each frame beside the orb) ===
        feedBtn = rite("Feed Finger", 0, () -> send(s -> new PacketCsmFeedFinger(s.entityUuid)),
                "Feed this spirit one of Sukuna's fingers.");
        spareBtn = rite("Spare", 0, () -> send(s -> new PacketCsmToggleSpared(s.entityUuid)),
                "Spare this spirit from Maximum: Uzumaki.");
        defensiveBtn = rite("Defensive", 0, () -> send(s -> new PacketCsmToggleDefensive(s.entityUuid)),
                "Mark this spirit as a Defensive Spirit, used by Cursed Guard and Decoy Escape.");
        renameBtn = rite("Rename", 0, () -> activateSpiritRename(selected),
                    "Give this spirit a name.");
        // Discard and Mark Unique only stage a confirmation, and each clears the other. dossier
        // then shows the Confirm/Cancel pair in place of the normal actions, and confirmPending
        // sends the packet.
        discardBtn = rite("Discard", 2, () -> { pendingDiscardIdx = selected; pendingUniqueIdx = -1; },
                    "Release this spirit. Permanent.");
        uniqueBtn = rite("Mark Unique", 3, () -> { pendingUniqueIdx = selected; pendingDiscardIdx = -1; },
                    "Split one copy off this stack as a unique spirit that can be named, fed fingers, spared and made defensive. Permanent.");
        confirmBtn = rite("Confirm", 1, this::confirmPending, null);
        cancelBtn = rite("Cancel", 0, () -> { pendingDiscardIdx = -1; pendingUniqueIdx = -1; }, null);

        // The boolean in these packets picks the technique: true for Cursed Guard, false for Decoy
        // Escape. Whether the unlock buttons can be pressed is decided each frame in wards().
        guardUnlockBtn   = rite("Unlock  (1 ATP)", 3, () -> ModNetwork.CHANNEL.sendToServer(
                new PacketCsmUnlockDefensiveTech(true)), null);
        guardToggleBtn   = rite("", 0, () -> ModNetwork.CHANNEL.sendToServer(
                new PacketCsmToggleDefensiveTech(true)), null);
        guardHudToggleBtn = rite("", 0, () -> ModNetwork.CHANNEL.sendToServer(
                new PacketCsmToggleGuardHud()), null);
        // Opens a separate screen for positioning the guard widget, passing the currently open
        // screen to it.
        guardHudPositionBtn = rite("Widget settings", 0,
                () -> Minecraft.m_91087_().m_91152_(new GuardHudPlacementScreen(Minecraft.m_91087_().f_91080_)), null);
        decoyUnlockBtn   = rite("Unlock  (1 ATP)", 3, () -> ModNetwork.CHANNEL.sendToServer(
                new PacketCsmUnlockDefensiveTech(false)), null);
        decoyToggleBtn   = rite("", 0, () -> ModNetwork.CHANNEL.sendToServer(
                new PacketCsmToggleDefensiveTech(false)), null);

        // The three gifts differ only in the purchase byte: 0 for Permanent Extractions, 1 for
        // Shared Energy, 2 for Bottomless Reserve. Each click stamps purchaseAt for the shockwave
        // and pulseAt for the hit flash as soon as it is sent, without waiting for the server.
        permExtractBtn = rite(Component.m_237115_("gui.jujutsuslop.rika.unlock").getString(), 3,
                () -> { ModNetwork.CHANNEL.sendToServer(new PacketQocPurchase((byte) 0));
                        purchaseAt = now(); pulseAt = now(); },
                null);
        sharedEnergyBtn = rite(Component.m_237115_("gui.jujutsuslop.rika.upgrade").getString(), 0,
                () -> { ModNetwork.CHANNEL.sendToServer(new PacketQocPurchase((byte) 1));
                        purchaseAt = now(); pulseAt = now(); },
                null);
        reserveBtn = rite(Component.m_237115_("gui.jujutsuslop.rika.upgrade").getString(), 0,
                () -> { ModNetwork.CHANNEL.sendToServer(new PacketQocPurchase((byte) 2));
                        purchaseAt = now(); pulseAt = now(); },
                null);

        // Confirm buttons for the three rename fields; each is shown only beside its active field.
        confirmRenameSpiritBtn  = rite("✓", 1, this::confirmSpiritRename,  null);
        confirmRenameAbilityBtn = rite("✓", 1, this::confirmAbilityRename, null);
        confirmRenameExtractBtn = rite("✓", 1, this::confirmExtractRename, null);

        // 16 slots match the dossier's cap of Math.min(skillCount, 16). Each lambda fixes its slot
        // but reads `selected` when clicked, so the buttons always act on the spirit currently
        // shown.
        for (int slot = 0; slot < 16; slot++) {
            final int s = slot;
            abilityRenameBtns.add(rite("✎", 0,
                    () -> onAbilityRenameClick(selected, s),
                    "Rename this ability."));
            abilityRemoveBtns.add(rite("✖", 2,
                    () -> onRemoveAbility(selected, s),
                    "Remove this ability."));
        }

        // 32 slots match the size of the target arrays. Nothing is bound to a row here; the
        // lambdas index the target arrays with their slot when clicked.
        for (int slot = 0; slot < 32; slot++) {
            final int s = slot;
            extractRenameBtns.add(rite("✎", 0,
                    () -> activateExtractRename(extractRenameTarget[s], extractRenameRika[s]),
                    "Rename."));
            // Delete: an Uzumaki group's extracts, or one entry of Rika's vault.
            extractDeleteBtns.add(rite("✖", 2,
                    () -> ModNetwork.CHANNEL.sendToServer(
                            new PacketCsmDeleteExtract(extractDeleteTarget[s], extractDeleteRika[s])),
                    "Delete."));
            // Reorder; shift-click jumps to the top/bottom.
            extractUpBtns.add(rite("▲", 0, () -> moveExtract(s, -1),
                    "Move up. Shift-click: to the top. The order here is the order of the ability seal."));
            extractDownBtns.add(rite("▼", 0, () -> moveExtract(s, 1),
                    "Move down. Shift-click: to the bottom. The order here is the order of the ability seal."));
        }

        // Three separate fields, so each rename kind keeps its own text and focus.
        renameSpiritField = field(f);
        renameAbilityField = field(f);
        renameExtractField = field(f);

        // A copy of the list, so the host can't alter `all` through it.
        return new ArrayList<>(all);
    }

    /** Moves the extract in this slot one step, or to an end of the list with shift held. */
    private void moveExtract(int slot, int dir) {
        int flat = extractMoveTarget[slot];
        int n = ClientCsmCache.getUzumakiLabels().size();
        int to = Screen.m_96638_() ? (dir < 0 ? 0 : n - 1) : flat + dir;
        if (flat < 0 || to < 0 || to >= n || to == flat) return;
        ModNetwork.CHANNEL.sendToServer(new PacketCsmMoveExtract(flat, to, extractMoveRika[slot]));
        pulseAt = now();
    }

    /** Places one row's move buttons; each is disabled at its end of the list. */
    private void placeMove(int slot, int flat, boolean rika, int n, double x, double y, double w) {
        if (slot >= 32) return;
        extractMoveTarget[slot] = flat;
        extractMoveRika[slot] = rika;
        var up = extractUpBtns.get(slot);
        var dn = extractDownBtns.get(slot);
        place(up, x, y, w);
        // place() forces the standard BTN_H, which would stamp a glyph button taller than its row.
        up.setHeight(11);
        up.f_93623_ = flat > 0;
        place(dn, x + w + 2, y, w);
        dn.setHeight(11);
        dn.f_93623_ = flat < n - 1;
    }

    /**
     * Every rite starts hidden (f_93624_ = false) and is added to `all`, so render's hide loop and
     * the tooltip scan both reach it.
     */
    private Rite rite(String label, int kind, Runnable act, String tip) {
        Rite r = new Rite(label, kind, act, tip);
        r.f_93624_ = false;
        all.add(r);
        return r;
    }

    /**
     * Fields also start hidden and sit in `all`; the rename code positions, shows and focuses
     * them.
     */
    private EditBox field(Font f) {
        EditBox e = new EditBox(f, 0, 0, 100, 13, Component.m_237113_(""));
        e.m_94199_(50);
        e.f_93624_ = false;
        all.add(e);
        return e;
    }

    /**
     * Builds the packet from the selected entry, normally from its entityUuid. If the selection is
     * out of range, for example because the cache shrank since the last frame, nothing is sent and
     * pulseAt is left alone.
     */
    private void send(Function<CsmTabEntry, Object> mk) {
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        if (selected < 0 || selected >= spi.size()) return;
        ModNetwork.CHANNEL.sendToServer(mk.apply(spi.get(selected)));
        pulseAt = now();
    }

    /**
     * The pending values are roster indices, and that is what the packets carry. Both are cleared
     * afterwards, so a second Confirm click sends nothing.
     */
    private void confirmPending() {
        if (pendingUniqueIdx >= 0) ModNetwork.CHANNEL.sendToServer(new PacketCsmMarkUnique(pendingUniqueIdx));
        if (pendingDiscardIdx >= 0) ModNetwork.CHANNEL.sendToServer(new PacketCsmDiscardSpirit(pendingDiscardIdx));
        pendingDiscardIdx = -1;
        pendingUniqueIdx = -1;
        pulseAt = now();
    }

    /**
     * Returns early for the current section, so re-selecting a seal neither restarts the ease-in
     * nor plays the sound again. Renames and confirmations are cancelled because their widgets and
     * indices belong to the section being left.
     */
    private void setSection(int s) {
        if (s == section) return;
        section = s;
        sectionAt = now();
        pulseAt = now();
        // Entering Rika's sanctum plays a client-side sound.
        if (s == RIKA) {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p != null) p.m_5496_(
                    SoundEvents.f_11689_.m_203334_(),
                    0.7f, 0.5f);
        }
        cancelSpiritRename();
        cancelAbilityRename();
        cancelExtractRename();
        pendingUniqueIdx = -1;
        pendingDiscardIdx = -1;
    }

    // =========================================================================
    // RENDER
    // =========================================================================

    /** Panel origin, captured each frame; widgets are placed at px + x, py + y. */
    private int px, py;

    /**
     * Draws one frame in a fixed order: hide widgets, advance the intro, ease section weights,
     * draw the background, then either the not-available message, the intro, or the maw plus the
     * section content and the seal rail. Every return path pops the pose pushed below and removes
     * the clip.
     */
    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my, float partial) {
        this.px = px;
        this.py = py;
        Minecraft mc = Minecraft.m_91087_();
        Font f = mc.f_91062_;
        double t = now();
        // Mouse position relative to the panel, the space all the layout constants live in.
        int lx = mx - px;
        int ly = my - py;

        // Every frame places the widgets it shows, so hide them all first.
        rikaVaultHeaderHovered = false;
        uzumakiHeaderHovered = false;
        for (AbstractWidget w : all) w.f_93624_ = false;

        boolean ok = ClientSetup.isLocalPlayerCsm(mc);
        // The intro plays once per character, the first time the tab is shown.
        long introElapsed = Long.MAX_VALUE;
        // The page takes over this long after the intro starts.
        long FADEIN_START = 7000;
        // The intro starts only if the persistent flag is unset and none is running. The flag is
        // written at once, outside preview, so closing and reopening does not replay it. When no
        // intro is playing, introElapsed is set to 7000 + 1000 = 8000, which is past FADEIN_START,
        // so the page draws normally.
        if (ok) {
            if (!checkIntroSeen() && introStartMs < 0) {
                introPlaying = true;
                introStartMs = System.currentTimeMillis();
                if (!previewOnly) markIntroSeen();
            }
            introElapsed = introPlaying
                    ? System.currentTimeMillis() - introStartMs
                    : FADEIN_START + INTRO_FADEOUT_MS;
        }
        // While this holds, render draws only the background and the intro overlay.
        boolean intro = introElapsed < FADEIN_START;

        // Rika's section falls back to Uzumaki once she is gone.
        if (section == RIKA && !ClientCsmCache.hasRika()) setSection(UZUMAKI);
        // Each weight moves 6% of the remaining gap per frame, so it depends on frame rate. From
        // 0, after about 38 frames it is near 0.9, since 0.94^38 is about 0.095.
        double uz = section == UZUMAKI ? 1 : 0;
        uzu += (uz - uzu) * 0.06;
        ward += ((section == WARDS ? 1 : 0) - ward) * 0.06;
        // Hit flash: 1 right after pulseAt, falling linearly to 0 after 1.4 units; for example,
        // 0.7 units later it is 0.5.
        double hit = Math.max(0, 1 - (t - pulseAt) / 1.4);

        // Clips to the panel and translates to its origin; from here on everything draws in
        // panel-local coordinates.
        CelestialUi.clip(g, px, py, px + pw, py + ph);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);

        boolean rikaStage = section == RIKA && ok && !intro;
        // Rika's presence eases toward whether she is deployed.
        rikaOpen += (((ClientCsmCache.getUzumakiIsPermanent()) ? 1.0 : 0) - rikaOpen) * 0.04;
        // A section change starts a 0.35 glitch that fades over 0.5 units. Time is floored to
        // half-unit windows before hashing, so a burst, when it fires, covers a whole window
        // instead of flickering frame to frame.
        double rikaGlitch = 0.35 * Math.max(0, 1 - (t - sectionAt) / 0.5);
        // Occasional glitch bursts, hashed from time so every frame of a burst agrees.
        if (((long) (t * 2) * 2654435761L >>> 16) % 100 < 2) rikaGlitch = Math.max(rikaGlitch, 0.3);
        // Her gaze eases toward the cursor.
        rikaLookX += (lx - rikaLookX) * 0.018;
        rikaLookY += (ly - rikaLookY) * 0.018;
        // The sanctum's background replaces the maw's whenever Rika's page is active and not
        // covered by the intro.
        if (rikaStage) {
            RikaFx.background(g, W, H, t, rikaLookX, rikaLookY, rikaOpen,
                    DefenseFx.ease((t - sectionAt) / 2.2), rikaGlitch, hit);
        } else {
            MawFx.background(g, W, H, t, MX, MY, MAW, uzu, ward, hit, lx, ly, ok ? 1 : 0, intro ? 1 : 0);
        }

        // Players without the technique see only a darkened panel and a message; the pose is
        // popped and the clip removed before returning.
        if (!ok) {
            String a = "You are not a Cursed Spirit Manipulator.";
            String sub = "Acquire CT=18 (Geto) to use this menu.";
            g.m_280509_(0, 0, W, H, 0x90000005);
            g.m_280056_(f, a, W / 2 - f.m_92895_(a) / 2, H / 2 - 10, 0xFF8A7F7F, false);
            g.m_280056_(f, sub, W / 2 - f.m_92895_(sub) / 2, H / 2 + 2, 0xFF6E6060, false);
            g.m_280168_().m_85849_();
            g.m_280618_();
            return;
        }

        if (intro) {
            renderIntroPhase(g, f, 0, 0, W, H, introElapsed);
            g.m_280168_().m_85849_();
            g.m_280618_();
            return;
        }

        // Clamps the selection to the current list: if the list shrank it moves to the last entry,
        // if empty it becomes -1 (size - 1), and with no selection on a non-empty list it becomes
        // 0.
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        if (selected >= spi.size()) selected = spi.size() - 1;
        if (selected < 0 && !spi.isEmpty()) selected = 0;

        // The Maw is not drawn in Rika's sanctum.
        if (!rikaStage) {
            // The orrery yaws toward the cursor.
            MawFx.YAW += (((lx - MX) / (double) W) * 0.5 - MawFx.YAW) * 0.06;
            // Eases 0 to 1 over the 1.6 units after buildWidgets and drives the staggered
            // emergence of orbs in gyre.
            double pour = DefenseFx.ease((t - opened) / 1.6);
            DefenseFx.beginGlow(g);
            // The seal rings are drawn once before the orbs and once after with the flag flipped,
            // so the orrery sits between the two passes.
            MawFx.sealRings(t, MX, MY, uzu, ward, true, pour);
            DefenseFx.endGlow();
            MawFx.shards(g, t, MX, MY, uzu);
            gyre(g, spi, t, lx, ly, pour);

            DefenseFx.beginGlow(g);
            MawFx.sealRings(t, MX, MY, uzu, ward, false, pour);
            DefenseFx.endGlow();
            // The ichor's activity parameter grows from 10 to 50 as the Uzumaki weight reaches 1.
            ichor.step(t, MX, MY, MAW, 10 + 40 * uzu);
            DefenseFx.beginGlow(g);
            ichor.draw();
            DefenseFx.endGlow();

            header(g, f, spi, t);
        }

        // Section content eases in on section change (brief lift + fade).
        double sIn = DefenseFx.ease((t - sectionAt) / 0.45);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0, (1 - sIn) * 8, 0);
        // UZUMAKI falls into the default branch.
        switch (section) {
            case HORDE -> { litany(g, f, spi, t, lx, ly); dossier(g, f, spi, t); }
            case WARDS -> wards(g, f, t);
            case RIKA -> rika(g, f, t, lx, ly, rikaGlitch, partial);
            default -> uzumaki(g, f, t, lx, ly);
        }
        g.m_280168_().m_85849_();

        // The seal rail is drawn after the lifted section content is popped, so it does not move
        // during section ease-ins.
        seals(g, f, t, lx, ly);

        g.m_280168_().m_85849_();
        g.m_280618_();

        // After the intro, fade the dark overlay away to reveal the page.
        if (introPlaying && introStartMs >= 0 && introElapsed >= FADEIN_START) {
            long fadeElapsed = introElapsed - FADEIN_START;
            float fadeT = Math.min(1.0f, (float) fadeElapsed / INTRO_FADEIN_MS);
            int alpha = (int) ((1.0f - fadeT) * 229);
            if (alpha > 0)
                g.m_280509_(px, py, px + pw, py + ph, (alpha << 24) | 0x05);
            if (fadeT >= 1.0f) { introPlaying = false; introStartMs = -1; }
        }
    }

    // =========================================================================
    // THE MAW: orrery, row labels, ichor tendrils
    // =========================================================================

    private void gyre(GuiGraphics g, List<CsmTabEntry> spi, double t, int lx, int ly, double e) {
        // One orb's projected screen position, radius and alpha.
        record Orb(int i, double[] s, double r, double a) {}

        // Places each spirit on a 3D orrery, projects it, sorts back to front, finds the hovered
        // orb and draws. At most 64 orbs are drawn because orbScreen caps n. e is the pour value
        // from render.
        int n = Math.min(spi.size(), orbScreen.length);
        String activeUuid = ClientCsmCache.getActiveUniqueUuid();
        // Back orbs first so overlaps resolve like a sphere, not a coin pile.
        List<Orb> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            CsmTabEntry s = spi.get(i);
            // Radius per index: 1.45 + 0.38 * ((i * 7) % 5) / 4 plus a 0.08 sine wobble, so for i
            // = 1 it is 1.45 + 0.19 + 0.08 * sin(2.1). Angular speed is 0.16 / r, so inner orbs
            // circle faster, and it rises by up to 2.8 times as uzu reaches 1.
            double r = 1.45 + 0.38 * ((i * 7) % 5) / 4.0 + 0.08 * Math.sin(i * 2.1);
            double th = i * 2.39996 + t * (0.16 / r * (1 + 1.8 * uzu));
            double y = Math.sin(i * 1.7 + t * 0.3) * 0.12;
            // Uzumaki: orbs spiral inward toward the core.
            double fall = uzu * (((t * 0.22 + i * 0.137) % 1.0));
            r *= (1.0 - 0.78 * fall);
            // DEFENSE: defensive uniques gather on a tight ring.
            if (ward > 0.01 && s.isUnique && s.defensive) r = r * (1 - ward) + 1.15 * ward;
            // The selected spirit swings a little wider.
            if (i == selected && section == HORDE) r += 0.25;
            // Materialise: spirits pour out of the core one after another when the tab opens.
            double emerge = e * 1.6 - i * 0.03;
            double late = DefenseFx.ease(Math.max(0, Math.min(1, emerge)));
            r *= (0.15 + 0.85 * late);
            double wx = Math.cos(th) * r, wz = Math.sin(th) * r;
            double[] scn = MawFx.project(wx, y, wz, MX, MY);
            // Uniques use a fixed 0.17. Stacks grow with log10(count + 1), so count 9 gives 0.135
            // and count 99 gives 0.17. The size is then scaled by the projection's scn[3] and
            // shrinks by up to 60% as the orb falls.
            double size = (s.isUnique ? 0.17 : 0.10 + 0.035 * Math.log10(s.count + 1)) * scn[3] * (1.0 - 0.6 * fall);
            if (i == selected && section == HORDE) size *= 1.35;
            double alpha = 1.0;
            // Dimmed while behind the maw.
            double ox = scn[0] - MX, oy = (scn[1] - MY) / 0.8;
            if (scn[2] > 6.2 && Math.hypot(ox, oy) < MAW * 1.1) alpha *= 0.25;
            // DEFENSE: everything but defensive uniques fades.
            if (ward > 0.01 && !(s.isUnique && s.defensive)) alpha *= (1.0 - 0.6 * ward);
            // Uzumaki: orbs wink out as they reach the core.
            if (fall > 0.85) alpha *= (1.0 - fall) / 0.15;
            // Orbs fade in during the first two-thirds of their emergence.
            alpha *= Math.min(1, late * 1.5);
            order.add(new Orb(i, scn, size, alpha));
        }
        // Sorted by descending depth value, so orbs further back are drawn first and nearer ones
        // overlap them.
        order.sort((a, b) -> Double.compare(b.s[2], a.s[2]));

        // Hovering is possible only in the roster. The nearest centre within radius + 4 px wins,
        // and orbs at alpha 0.3 or below are skipped, so the quarter-alpha orbs behind the maw
        // can't be picked.
        hoverOrb = -1;
        double bd = 1e9;
        if (section == HORDE) {
            for (Orb o : order) {
                double d = Math.hypot(lx - o.s[0], ly - o.s[1]);
                if (d < o.r + 4 && d < bd && o.a > 0.3) { bd = d; hoverOrb = o.i; }
            }
        }
        for (Orb o : order) {
            CsmTabEntry s = spi.get(o.i);
            // Stored for litany's row tendrils and for the click burst in mouseClicked.
            orbScreen[o.i] = new double[]{o.s[0], o.s[1], o.r};
            boolean sel = o.i == selected && section == HORDE;
            boolean hot = o.i == hoverOrb || o.i == hoverRow;
            MawFx.orb(g, o.s[0], o.s[1], o.r, MawFx.tone(s.displayName), t, o.i * 131L, o.a,
                    sel || (hot && s.isUnique), s.count == 0, s.isUnique ? 1 : s.count,
                    s.isUnique ? s.fingers : 0, s.isUnique && s.spared, s.isUnique && s.defensive,
                    s.isUnique && !activeUuid.isEmpty() && activeUuid.equals(s.entityUuid), hot || sel);
            // A seep of spilt ichor from the orbs.
            if (Math.random() < 0.015 * o.a) ichor.drip(o.s[0], o.s[1] + o.r, 0xFFD0222E);
        }
    }

    /**
     * The count on the right adds each entry's count, with uniques counted as at least 1, so a
     * deployed unique with count 0 still adds one. ATP is read from the local persistent tag and
     * truncated to an int.
     */
    private void header(GuiGraphics g, Font f, List<CsmTabEntry> spi, double t) {
        // A band of dark over the top, so the title stays readable on the background.
        g.m_280024_(0, 0, W, 34, 0xD0000000, 0x00000000);
        text(g, f, "CURSED SPIRIT MANIPULATION", 14, 10, 1.1f, 0xFFE8DCC4);
        int mass = 0;
        for (CsmTabEntry s : spi) mass += Math.max(s.count, s.isUnique ? 1 : 0);
        var pl = Minecraft.m_91087_().f_91074_;
        int atp = pl != null ? (int) pl.getPersistentData().m_128459_("advtech_points_available") : 0;
        String right = spi.size() + " KINDS  /  " + mass + " SWALLOWED";
        // Right-aligned 14 px from the edge, with the width scaled to match the 0.75 text scale.
        text(g, f, right, (float) (W - 14 - f.m_92895_(right) * 0.75), 12, 0.75f, 0xFF8A7F7F);
        String atpStr = "ATP " + atp;
        text(g, f, atpStr, (float) (W - 14 - f.m_92895_(atpStr) * 0.70), 22, 0.70f, 0xFFE8C06A);
    }

    // =========================================================================
    // SEAL RAIL: section selector along the bottom
    // =========================================================================

    /** Centre x of the sweeping seal blade (glides instead of jumping per tab). */
    private double sealGlide = -1;

    /**
     * Seal centres are MX + (i - mid) * spread. With 3 seals (spread 82, mid 1) that gives x =
     * 207, 289 and 371; with 4 (spread 74, mid 1.5) it gives 178, 252, 326 and 400. hoverSeal is
     * left for mouseClicked.
     */
    private void seals(GuiGraphics g, Font f, double t, int lx, int ly) {
        hoverSeal = -1;
        int count = sectionCount();
        int y = 290;
        // Four seals sit a little closer together than three.
        int spread = (count == 4) ? 74 : 82;
        double mid = (count - 1) / 2.0;
        double target = MX + (section - mid) * spread;
        if (sealGlide < 0) sealGlide = target;
        // The blade closes 18% of the gap to the active seal each frame.
        sealGlide += (target - sealGlide) * 0.18;

        // The blade is as wide as the active label at 0.8 scale plus 16 px, and the base line runs
        // 44 px past the outer seals.
        double bladeW = f.m_92895_(SEALS[section]) * 0.8 + 16;
        DefenseFx.beginGlow(g);
        DefenseFx.line(MX - spread * mid - 44, y + 12, MX + spread * mid + 44, y + 12, 1, DefenseFx.alpha(0xFF6A3A3A, 0.5));
        DefenseFx.line(sealGlide - bladeW / 2, y + 12, sealGlide + bladeW / 2, y + 12, 5, DefenseFx.alpha(0xFFD0222E, 0.35));
        DefenseFx.line(sealGlide - bladeW / 2, y + 12, sealGlide + bladeW / 2, y + 12, 1.5, DefenseFx.alpha(0xFFFF3A48, 0.95));
        DefenseFx.dot(sealGlide, y + 12, 3.5, DefenseFx.alpha(0xFFFFFFFF, 0.8));
        DefenseFx.endGlow();

        for (int i = 0; i < count; i++) {
            double cx = MX + (i - mid) * spread;
            String kanji = SEALS[i];
            double w = f.m_92895_(kanji) * 0.8;
            boolean on = i == section;
            // Hit box: half the label width plus 10 px either side, from 6 px above the rail to 16
            // px below.
            boolean hot = Math.abs(lx - cx) < w / 2 + 10 && ly > y - 6 && ly < y + 16;
            if (hot) hoverSeal = i;
            // RIKA's seal is drawn glitching.
            if (i == RIKA) {
                RikaFx.glitchName(g, f, kanji, cx - w / 2, y, 0.8f, t,
                        on ? 0.6 : (hot ? 0.6 : 0.15), on ? 0xFFFF3A48 : (hot ? 0xFFE0202C : 0xFFB0101C), 1.0);
            } else {
                text(g, f, kanji, (float) (cx - w / 2), y, 0.8f,
                        on ? 0xFFE8DCC4 : (hot ? 0xFFD8C8C0 : 0xFF7A6A6A));
            }
        }
    }

    // =========================================================================
    // ROSTER
    // =========================================================================

    /** The stored spirits as rows down the left, each right-aligned against the orb. */
    private void litany(GuiGraphics g, Font f, List<CsmTabEntry> spi, double t, int lx, int ly) {
        // Clamps the scroll so the last page is full; for example, 20 spirits with 16 rows allow a
        // scroll of 0 to 4. Rows start at y = 48, each ending at the circle's left edge at its own
        // height, and hoverRow is set for the row under the cursor.
        int n = spi.size();
        litanyScroll = Math.max(0, Math.min(litanyScroll, Math.max(0, n - ROWS)));
        hoverRow = -1;
        if (n == 0) {
            text(g, f, "No spirits stored.", 14, 50, 0.8f, 0xFF6E6060);
            return;
        }
        for (int row = 0; row < ROWS; row++) {
            int i = litanyScroll + row;
            if (i >= n) break;
            CsmTabEntry s = spi.get(i);
            double y = 48 + row * ROW_H;
            double edge = edgeL(y + 6);
            boolean sel = i == selected;
            boolean hot = lx >= 8 && lx < edge && ly >= y && ly < y + ROW_H;
            if (hot) hoverRow = i;
            // The row being renamed swaps its label for the edit field, which spans x = 14 to the
            // circle edge less 16 px, with the 14 px confirm button after it.
            if (i == renameSpiritIdx) {
                renameSpiritField.m_252865_(px + 14);
                renameSpiritField.m_253211_(py + (int) y);
                renameSpiritField.m_93674_((int) (edge - 14 - 16));
                renameSpiritField.f_93624_ = true;
                confirmRenameSpiritBtn.m_252865_(px + (int) edge - 14);
                confirmRenameSpiritBtn.m_253211_(py + (int) y);
                confirmRenameSpiritBtn.m_93674_(14);
                confirmRenameSpiritBtn.f_93624_ = true;
            } else {
                // Badge: a unique with fingers shows its finger count with ♦, a unique without
                // fingers shows ✦, and a stack shows ×count.
                String badge = s.isUnique ? (s.fingers > 0 ? "  " + s.fingers + "♦" : "  ✦")
                        : "  ×" + s.count;
                String name = s.displayName;
                float sc = sel ? 0.85f : 0.78f;
                double bw = f.m_92895_(badge) * 0.7;
                double maxW = edge - 26 - bw;
                // Trim long names to fit beside the badge.
                while (f.m_92895_(name) * sc > maxW && name.length() > 3) name = name.substring(0, name.length() - 2);
                if (!name.equals(s.displayName)) name = name + "…";
                double nw = f.m_92895_(name) * sc;
                // Name and badge end together at the circle edge, so rows follow its curve.
                double x = edge - nw - bw;
                if (sel || hot) {
                    g.m_280024_((int) (x - 12), (int) y, (int) edge + 2, (int) y + ROW_H - 1,
                            sel ? 0x00400008 : 0x00300006, sel ? 0x90600010 : 0x60400008);
                }
                // Colour by first match: a deployed unique (count 0), a spared unique, a unique
                // with fingers, the selected row, otherwise the default.
                int color = s.count == 0 && s.isUnique ? 0xFF6E6060
                        : s.isUnique && s.spared ? 0xFF8A7F7F
                        : s.isUnique && s.fingers > 0 ? 0xFFE8C06A : sel ? 0xFFE8DCC4 : 0xFFC8B8B0;
                text(g, f, name, (float) x, (float) y + 3, sc, color);
                text(g, f, badge, (float) (x + nw), (float) y + 4, 0.7f,
                        s.isUnique ? (s.fingers > 0 ? 0xFFFF3A48 : 0xFFC8B85A) : 0xFF8A7F7F);
                DefenseFx.beginGlow(g);
                DefenseFx.dot(x - 7, y + 7, sel ? 4.0 : 2.8,
                        DefenseFx.alpha(MawFx.tone(s.displayName), !sel && !hot ? 0.55 : 0.95));
                if (s.isUnique && s.defensive) {
                    DefenseFx.arc(x - 7, y + 7, 4.2, 5.2, 0, Math.PI * 2, DefenseFx.alpha(0xFF7EE0A0, 0.8),
                            DefenseFx.alpha(0xFF7EE0A0, 0.3));
                }
                DefenseFx.endGlow();
                // A tendril from the row out to its orb.
                if ((sel || hot) && i < orbScreen.length && orbScreen[i] != null) {
                    DefenseFx.beginGlow(g);
                    MawFx.tendril(edge + 2, y + 7, orbScreen[i][0], orbScreen[i][1], t, sel ? 0xFFFF3A48 : 0xFF905050,
                            sel ? 0.7 : 0.4);
                    DefenseFx.endGlow();
                }
            }
        }
        // The range footer appears only when the list is longer than one page, e.g. "5–20 of 20".
        if (n > ROWS)
            text(g, f, (litanyScroll + 1) + "–" + Math.min(n, litanyScroll + ROWS) + " of " + n,
                    14, 272, 0.6f, 0xFF6E6060);
    }

    /** The selected spirit: name, status chips, fingers, abilities and its action buttons. */
    private void dossier(GuiGraphics g, Font f, List<CsmTabEntry> spi, double t) {
        // Draws the selected spirit down the right side. Each line recomputes x from edgeR at its
        // own height because the circle's edge moves with y. It ends with the action buttons,
        // which sit at y 214 or lower.
        if (selected < 0 || selected >= spi.size()) return;
        CsmTabEntry s = spi.get(selected);
        int R = W - 12;
        double y = 44;
        double x = edgeR(y + 8);
        // The name scales to fill the space up to R but never above 1.35; the Math.max(1, ...)
        // guards an empty name.
        float fit = (float) Math.min(1.35, (R - x) / Math.max(1, f.m_92895_(s.displayName)));
        text(g, f, s.displayName, (float) x, (float) y, fit, 0xFFE8DCC4);
        y += 16;
        x = edgeR(y + 4);
        // count 0 means the spirit is out in the world, not stored.
        String kind = s.count == 0 ? "DEPLOYED  —  LOOSED FROM THE MAW"
                : s.isUnique ? "UNIQUE SPIRIT" : s.count + " STORED";
        text(g, f, kind, (float) x, (float) y, 0.62f, s.count == 0 ? 0xFFFF3A48 : 0xFF8A7F7F);
        y += 10;
        x = edgeR(y + 4);
        double cx = x;
        String activeUuid = ClientCsmCache.getActiveUniqueUuid();
        // Each chip carries a colour code: "w" for defensive, "g" for commanded, anything else
        // grey.
        List<String[]> chips = new ArrayList<>();
        if (s.isUnique && s.spared) chips.add(new String[]{"SPARED", "a"});
        if (s.isUnique && s.defensive) chips.add(new String[]{"DEFENSIVE", "w"});
        if (s.isUnique && !activeUuid.isEmpty() && activeUuid.equals(s.entityUuid)) chips.add(new String[]{"COMMANDED", "g"});
        for (String[] c : chips) {
            int col = c[1].equals("w") ? 0xFF7EE0A0 : c[1].equals("g") ? 0xFFE8C06A : 0xFF8A7F7F;
            int w = (int) (f.m_92895_(c[0]) * 0.58) + 8;
            g.m_280509_((int) cx, (int) y, (int) cx + w, (int) y + 9, DefenseFx.alpha(col, 0.16));
            g.m_280509_((int) cx, (int) y, (int) cx + 1, (int) y + 9, col);
            text(g, f, c[0], (float) cx + 4, (float) y + 2, 0.58f, col);
            cx += w + 4;
        }
        if (!chips.isEmpty()) y += 14;

        if (s.isUnique) {
            x = edgeR(y + 4);
            text(g, f, "SUKUNA'S FINGERS  " + s.fingers + " / 20", (float) x, (float) y, 0.62f,
                    s.fingers > 0 ? 0xFFE8C06A : 0xFF6E6060);
            y += 9;
            // One pip per finger up to 20, 5.5 px apart, lit for each finger fed.
            for (int i = 0; i < 20; i++) {
                double fx = x + i * 5.5;
                g.m_280509_((int) fx, (int) y, (int) fx + 3, (int) y + 6, i < s.fingers ? 0xFFB01820 : 0x40A07070);
            }
            y += 12;
            x = edgeR(y + 4);
            text(g, f, "ABILITIES", (float) x, (float) y, 0.62f, 0xFF6E6060);
            y += 10;
            if (s.skillCount == 0) {
                text(g, f, "None discovered yet.", (float) edgeR(y + 4), (float) y, 0.7f, 0xFF6E6060);
                y += 11;
            }
            // Capped at 16 because only 16 rename/remove button pairs exist.
            for (int a = 0; a < Math.min(s.skillCount, 16); a++) {
                double ax = edgeR(y + 5);
                boolean renaming = renameAbilitySpiritIdx == selected && renameAbilitySlot == a;
                if (renaming) {
                    renameAbilityField.m_252865_(px + (int) ax);
                    renameAbilityField.m_253211_(py + (int) y - 1);
                    renameAbilityField.m_93674_(R - (int) ax - 18);
                    renameAbilityField.f_93624_ = true;
                    confirmRenameAbilityBtn.m_252865_(px + R - 14);
                    confirmRenameAbilityBtn.m_253211_(py + (int) y - 1);
                    confirmRenameAbilityBtn.m_93674_(14);
                    confirmRenameAbilityBtn.f_93624_ = true;
                } else {
                    text(g, f, (a + 1) + "  " + shorten(f, s.abilityLabel(a), (int) ((R - ax - 34) / 0.72)),
                            (float) ax, (float) y + 1, 0.72f, 0xFFD8C8C0);
                    // While any ability rename is open, the per-row buttons stay hidden, so only
                    // the active field can be acted on.
                    if (renameAbilitySlot < 0) {
                        Rite rb = abilityRenameBtns.get(a);
                        Rite db = abilityRemoveBtns.get(a);
                        rb.m_252865_(px + R - 28);
                        rb.m_253211_(py + (int) y - 1);
                        rb.m_93674_(13);
                        rb.setHeight(11);
                        rb.f_93624_ = true;
                        rb.f_93623_ = true;
                        db.m_252865_(px + R - 13);
                        db.m_253211_(py + (int) y - 1);
                        db.m_93674_(13);
                        db.setHeight(11);
                        db.f_93624_ = true;
                        db.f_93623_ = true;
                    }
                }
                y += 12;
            }
        }

        // Buttons go below the content but no higher than y = 214. bw splits the width left of R,
        // minus 8 px, into thirds.
        double by = Math.max(y + 6, 214);
        double bx = edgeR(by + 6);
        int bw = (int) ((R - bx - 8) / 3);
        boolean pending = pendingUniqueIdx == selected || pendingDiscardIdx == selected;
        // The action buttons are hidden while a spirit or ability rename is open.
        if (renameSpiritIdx >= 0 || renameAbilitySlot >= 0) return;
        // A staged discard or unique replaces the normal buttons with the warning and a
        // Confirm/Cancel pair, each 1.5 button widths wide.
        if (pending) {
            String q = pendingUniqueIdx == selected ? "Mark unique?  This cannot be undone."
                    : "Discard this spirit?  This cannot be undone.";
            text(g, f, q, (float) bx, (float) by + 2, 0.7f, 0xFFFF3A48);
            place(confirmBtn, bx, by + 14, bw * 1.5);
            place(cancelBtn, bx + bw * 1.5 + 4, by + 14, bw * 1.5);
            return;
        }
        // Uniques get feed, spare and defensive toggles, plus rename and, while stored, discard.
        // Feed is disabled at 20 fingers. Stored non-uniques get Mark Unique and Discard. A
        // deployed non-unique gets no buttons.
        if (s.isUnique) {
            place(feedBtn, bx, by, bw);
            feedBtn.f_93623_ = s.fingers < 20;
            place(spareBtn, bx + bw + 4, by, bw);
            spareBtn.m_93666_(Component.m_237113_(s.spared ? "Unspare" : "Spare"));
            place(defensiveBtn, bx + (bw + 4) * 2, by, bw);
            defensiveBtn.m_93666_(Component.m_237113_(s.defensive ? "Not Defensive" : "Defensive"));
            double b2 = edgeR(by + 22);
            place(renameBtn, b2, by + 16, bw);
            if (s.count > 0) place(discardBtn, b2 + bw + 4, by + 16, bw);
        } else if (s.count > 0) {
            place(uniqueBtn, bx, by, bw * 1.5);
            place(discardBtn, bx + bw * 1.5 + 4, by, bw * 1.5);
        }
    }

    /** Shows and enables a rite at panel-local (x, y) with the standard height. */
    private void place(Rite b, double x, double y, double w) {
        // Callers pass panel-local coordinates; px and py convert them to screen positions. Glyph
        // buttons override the height afterwards.
        b.m_252865_(px + (int) x);
        b.m_253211_(py + (int) y);
        b.m_93674_((int) w);
        b.setHeight(BTN_H);
        b.f_93624_ = true;
        b.f_93623_ = true;
    }

    // =========================================================================
    // DEFENSE
    // =========================================================================

    private void wards(GuiGraphics g, Font f, double t) {
        // Without a player an empty tag is used, so every flag reads false and ATP reads 0.
        var pl = Minecraft.m_91087_().f_91074_;
        CompoundTag pd = pl != null ? pl.getPersistentData() : new CompoundTag();
        boolean decoyUnlocked  = pd.m_128471_("jslop_csm_decoy_unlocked");
        boolean decoyEnabled   = pd.m_128471_("jslop_csm_decoy_enabled");
        boolean guardUnlocked  = pd.m_128471_("jslop_csm_guard_unlocked");
        boolean guardEnabled   = pd.m_128471_("jslop_csm_guard_enabled");
        boolean hudDisabled    = pd.m_128471_("jslop_guard_hud_disabled");
        int atp = (int) pd.m_128459_("advtech_points_available");

        // ── LEFT: Cursed Guard ─────────────────────────────────────────────
        double y = TOP;
        y = titleL(g, f, "CURSED GUARD", y, guardUnlocked ? 0xFF7EE0A0 : 0xFF8A7F7F);
        y = wrapL(g, f,
                "A defensive spirit shields you while you guard. You take 50% less damage. The spirit takes damage equal to 150% of the incoming hit.",
                y + 4, 0xFFD8C8C0);
        y = wrapL(g, f, "•  3-second duration", y + 4, 0xFF8A7F7F);
        y = wrapL(g, f, "•  10-second cooldown", y, 0xFF8A7F7F);

        // Button rows start at y 200 or lower, so both columns line up when the text is short.
        double by = Math.max(y + 8, 200);
        if (guardUnlocked) {
            // Once unlocked, the guard gets three stacked controls 16 px apart: the technique
            // toggle, the HUD toggle and the placement screen.
            placeL(guardToggleBtn, by, 120);
            guardToggleBtn.m_93666_(Component.m_237113_(guardEnabled ? "Enabled" : "Disabled"));
            guardToggleBtn.kind = guardEnabled ? 1 : 0; // green border when on
            placeL(guardHudToggleBtn, by + 16, 120);
            guardHudToggleBtn.m_93666_(Component.m_237113_(hudDisabled ? "Guard HUD: Off" : "Guard HUD: On"));
            placeL(guardHudPositionBtn, by + 32, 120);
        } else {
            // The ATP total is drawn 12 px above the unlock button, and the button is enabled only
            // with at least 1 ATP, the price on its label.
            wrapL(g, f, "Adv. Tech Points: " + atp, by - 12, 0xFFE8C06A);
            placeL(guardUnlockBtn, by, 120);
            guardUnlockBtn.f_93623_ = atp >= 1;
        }

        // ── RIGHT: Decoy Escape ────────────────────────────────────────────
        y = TOP;
        y = titleR(g, f, "DECOY ESCAPE", y, decoyUnlocked ? 0xFF7FD8F0 : 0xFF8A7F7F);
        y = wrapR(g, f,
                "Backstep sends out a defensive spirit as you leap backward. The spirit briefly draws nearby enemies away from you.",
                y + 4, 0xFFD8C8C0);
        y = wrapR(g, f, "•  Reduces backstep to three charges.", y + 4, 0xFF8A7F7F);

        by = Math.max(y + 8, 200);
        if (decoyUnlocked) {
            placeR(decoyToggleBtn, by, 120);
            decoyToggleBtn.m_93666_(Component.m_237113_(decoyEnabled ? "Enabled" : "Disabled"));
            decoyToggleBtn.kind = decoyEnabled ? 1 : 0;
        } else {
            wrapR(g, f, "Adv. Tech Points: " + atp, by - 12, 0xFFE8C06A);
            placeR(decoyUnlockBtn, by, 120);
            decoyUnlockBtn.f_93623_ = atp >= 1;
        }
    }

    // ── Column helpers ───────────────────────────────────────────────────────
    private void placeL(Rite b, double y, int w) { place(b, edgeL(y + 6) - w, y, w); }
    private void placeR(Rite b, double y, int w) { place(b, edgeR(y + 6), y, w); }

    private double titleL(GuiGraphics g, Font f, String t, double y, int c) {
        // Draws at 1.2 scale, right-aligned to the left edge, and returns the y of the next line.
        text(g, f, t, (float) (edgeL(y + 6) - f.m_92895_(t) * 1.2), (float) y, 1.2f, c);
        return y + 14;
    }
    private double titleR(GuiGraphics g, Font f, String t, double y, int c) {
        text(g, f, t, (float) edgeR(y + 6), (float) y, 1.2f, c);
        return y + 14;
    }
    /**
     * Greedy word wrap against the circle. Each line's width is recomputed from edgeL at that
     * line's height, so lines get longer or shorter as the circle curves. A word wider than the
     * line is placed alone instead of looping forever, because the break only happens once the
     * line already has a word. Lines are right-aligned at 0.75 scale, and the next free y is
     * returned.
     */
    private double wrapL(GuiGraphics g, Font f, String body, double y, int c) {
        String[] words = body.split(" ");
        int w = 0;
        while (w < words.length) {
            double lim = edgeL(y + 4);
            double wrapW = (lim - 14) / 0.75;
            StringBuilder ln = new StringBuilder();
            while (w < words.length) {
                String t = ln.length() == 0 ? words[w] : ln + " " + words[w];
                if (f.m_92895_(t) > wrapW && ln.length() > 0) break;
                ln.setLength(0);
                ln.append(t);
                w++;
            }
            text(g, f, ln.toString(), (float) (lim - f.m_92895_(ln.toString()) * 0.75), (float) y, 0.75f, c);
            y += 10;
        }
        return y;
    }
    /**
     * Mirror of wrapL: each line starts at the circle's right edge at its own height and wraps at
     * W - 12, left-aligned.
     */
    private double wrapR(GuiGraphics g, Font f, String body, double y, int c) {
        int rightEdge = W - 12;
        String[] words = body.split(" ");
        int w = 0;
        while (w < words.length) {
            double left = edgeR(y + 4);
            double wrapW = (rightEdge - left) / 0.75;
            StringBuilder ln = new StringBuilder();
            while (w < words.length) {
                String t = ln.length() == 0 ? words[w] : ln + " " + words[w];
                if (f.m_92895_(t) > wrapW && ln.length() > 0) break;
                ln.setLength(0);
                ln.append(t);
                w++;
            }
            text(g, f, ln.toString(), (float) left, (float) y, 0.75f, c);
            y += 10;
        }
        return y;
    }

    // =========================================================================
    // MAXIMUM: UZUMAKI
    // =========================================================================

    // Header hover flags, set while rendering and read by renderTooltips.
    private boolean uzumakiHeaderHovered, rikaVaultHeaderHovered;

    private void uzumaki(GuiGraphics g, Font f, double t, int lx, int ly) {
        // Left column: the extract list, built as typed rows so group headers, notes and extracts
        // share one scrolled list. Right column: a fixed description. The header's hover flag
        // drives the tooltip in renderTooltips.
        List<String> extracts = ClientCsmCache.getUzumakiLabels();
        List<String> groupHeaders = ClientCsmCache.getUzumakiGroupHeaders();
        List<Integer> groupSizes = ClientCsmCache.getUzumakiGroupSizes();
        boolean isPermanent = ClientCsmCache.getUzumakiIsPermanent();
        int selectedIdx = ClientCsmCache.getSelectedUzumaki();

        // ── Left column: Uzumaki Extracts ────────────────────────────────────
        double y = TOP;
        String title = "UZUMAKI EXTRACTS";
        double titleW = f.m_92895_(title) * 1.2;
        // The title is pulled 12 px left of the edge to make room for the [?] indicator drawn
        // after it.
        double titleX = edgeL(y + 6) - titleW - 12; // leave room for the indicator
        boolean titleHot = lx >= titleX && lx < edgeL(y + 6) &&
                ly >= y - 2 && ly < y + 12;
        uzumakiHeaderHovered = titleHot;
        text(g, f, title, (float) titleX, (float) y, 1.2f, titleHot ? 0xFFE8DCC4 : 0xFFFF3A48);
        JslopTooltip.drawIndicator(g, (int)(titleX + titleW + 3), (int)y + 1, titleHot, 0xFFFF3A48);
        y += 16;

        // Rows: {kind (0 group header, 1 extract, 2 note), text, flat index, group's first flat index}.
        List<Object[]> rows = new ArrayList<>();
        if (isPermanent) {
            rows.add(new Object[]{2, "Rika is deployed.", -1, -1});
            rows.add(new Object[]{2, "Her vault lies in her sanctum.", -1, -1});
        } else if (extracts.isEmpty()) {
            rows.add(new Object[]{2, "No Uzumaki extracts available.", -1, -1});
        } else if (groupHeaders.isEmpty()) {
            for (int i = 0; i < extracts.size(); i++) rows.add(new Object[]{1, extracts.get(i), i, -1});
        } else {
            int idx = 0;
            for (int g2 = 0; g2 < groupHeaders.size() && g2 < groupSizes.size(); g2++) {
                rows.add(new Object[]{0, groupHeaders.get(g2) + (isPermanent ? "" : "  —  use any, lose all"), -1, idx});
                for (int j = 0; j < groupSizes.get(g2) && idx < extracts.size(); j++, idx++)
                    rows.add(new Object[]{1, extracts.get(idx), idx, -1});
            }
        }

        // The list shows 14 rows, and extractScroll is clamped so the last page is full.
        int maxRows = 14;
        extractScroll = Math.max(0, Math.min(extractScroll, Math.max(0, rows.size() - maxRows)));

        // Slot counters restart each frame, so the first visible extract claims button slot 0, the
        // next slot 1, and so on.
        int renSlot = 0, delSlot = 0;
        for (int ri = extractScroll; ri < Math.min(rows.size(), extractScroll + maxRows); ri++) {
            Object[] r = rows.get(ri);
            int kind = (int) r[0];
            int flat = (int) r[2];
            double edgeL = edgeL(y + 6);
            if (kind == 2) {
                String label = (String) r[1];
                text(g, f, label, (float) (edgeL - f.m_92895_(label) * 0.75), (float) y + 2, 0.75f, 0xFF6E6060);
                y += ROW_H;
            } else if (kind == 0) {
                // A group header gets one delete button aimed at the group's first flat index with
                // the vault flag false; it is placed only while no extract rename is open and a
                // slot is left.
                double edgeR = edgeL - (isPermanent ? 0 : 16);
                String caption = shorten(f, (String) r[1], (int) ((edgeR - 16) / 0.65));
                text(g, f, caption, (float) (edgeR - f.m_92895_(caption) * 0.65), (float) y + 2, 0.65f, 0xFF8A7F7F);
                if (!isPermanent && renameExtractFlatIdx < 0 && delSlot < 32) {
                    extractDeleteTarget[delSlot] = (int) r[3];
                    extractDeleteRika[delSlot] = false;
                    Rite rite = extractDeleteBtns.get(delSlot++);
                    rite.setTooltipText("Delete this spirit's extracted abilities.");
                    place(rite, edgeL - 13, y, 13);
                    rite.setHeight(11);
                }
                y += ROW_H - 2;
            } else {
                boolean isSel = flat == selectedIdx;
                // The extract being renamed is replaced by the edit field and its confirm button,
                // positioned like the roster's rename row.
                if (renameExtractFlatIdx == flat) {
                    renameExtractField.m_252865_(px + 14);
                    renameExtractField.m_253211_(py + (int) y);
                    renameExtractField.m_93674_((int) (edgeL - 14 - 16));
                    renameExtractField.f_93624_ = true;
                    confirmRenameExtractBtn.m_252865_(px + (int) edgeL - 14);
                    confirmRenameExtractBtn.m_253211_(py + (int) y);
                    confirmRenameExtractBtn.m_93674_(14);
                    confirmRenameExtractBtn.f_93624_ = true;
                    y += ROW_H - 1;
                } else {
                    int rightBtnCount = isPermanent ? 2 : 3; // move up/down + rename, or rename + delete in Rika's vault
                    double rightEdge = edgeL - rightBtnCount * (14 + 1);
                    String label = (String) r[1];
                    double labelMaxW = (rightEdge - 22) / 0.75;
                    label = shorten(f, label, (int) labelMaxW);
                    double labelW = f.m_92895_(label) * 0.75;
                    double labelX = rightEdge - labelW - 4;
                    if (isSel) {
                        g.m_280024_((int) labelX - 12, (int) y, (int) edgeL + 2, (int) y + ROW_H - 2, 0x00503010, 0x90503010);
                    }
                    text(g, f, label, (float) labelX, (float) y + 2, 0.75f, isSel ? 0xFFE8C06A : 0xFFD8C8C0);
                    DefenseFx.beginGlow(g);
                    DefenseFx.dot(labelX - 7, y + 6, isSel ? 3.5 : 2.4,
                            DefenseFx.alpha(isSel ? 0xFFE8C06A : (isPermanent ? 0xFFB08AE0 : 0xFFD0222E), 0.9));
                    DefenseFx.endGlow();

                    // Buttons from the left are ▲ at edgeL - 44, ▼ 15 px right of it, and rename
                    // at edgeL - 14. The move buttons use renSlot before the rename claims it, so
                    // each row's move and rename buttons share one slot number.
                    if (renameExtractFlatIdx < 0) {
                        if (!isPermanent) placeMove(renSlot, flat, false, extracts.size(), edgeL - 44, y, 13);
                        if (renSlot < 32) {
                            extractRenameTarget[renSlot] = flat;
                            extractRenameRika[renSlot] = isPermanent;
                            Rite rite = extractRenameBtns.get(renSlot++);
                            place(rite, isPermanent ? edgeL - rightBtnCount * (14 + 1) + 1 : edgeL - 14, y, 13);
                            rite.setHeight(11);
                        }

                        if (isPermanent && delSlot < 32) {
                            extractDeleteTarget[delSlot] = flat;
                            extractDeleteRika[delSlot] = true;
                            Rite drite = extractDeleteBtns.get(delSlot++);
                            drite.setTooltipText("Delete this technique from Rika's vault.");
                            place(drite, edgeL - 14, y, 13);
                            drite.setHeight(11);
                        }
                    }
                    y += 13;
                }
            }
        }
        // The footer range counts rows, headers and notes included, not extracts.
        if (rows.size() > maxRows)
            text(g, f, (extractScroll + 1) + "–" + Math.min(rows.size(), extractScroll + maxRows) + " of " + rows.size(),
                    14, H - 38, 0.6f, 0xFF6E6060);

        // ── Right column: Maximum: Uzumaki ───
        double ry = TOP;
        ry = titleR(g, f, "MAXIMUM: UZUMAKI", ry, 0xFFFF3A48);
        ry = wrapR(g, f,
            "Your spirits are wrung into a single mass of cursed energy. A unique spirit's techniques can be torn out of it and kept.",
            ry + 4, 0xFFD8C8C0);
        ry += 8;
        // This pointer to the sanctum appears only while Rika is available.
        if (ClientCsmCache.hasRika())
            wrapR(g, f, "Rika's vault and the Queen of Curses lie in her sanctum: RIKA, below.", ry, 0xFF6E6060);
    }

    // =========================================================================
    // RIKA: her sanctum
    // =========================================================================

    private void rika(GuiGraphics g, Font f, double t, int lx, int ly, double glitch, float pt) {
        // Left: the vault list, shown only while Rika is deployed. Right: the gifts, each tethered
        // to a common point, with a turnable effigy below. room eases from 0 to 1 over 2.2 units
        // after entering and multiplies most alphas, so the whole sanctum fades in.
        List<String> extracts = ClientCsmCache.getUzumakiLabels();
        List<String> groupHeaders = ClientCsmCache.getUzumakiGroupHeaders();
        List<Integer> groupSizes = ClientCsmCache.getUzumakiGroupSizes();
        boolean isPermanent = ClientCsmCache.getUzumakiIsPermanent();
        int selectedIdx = ClientCsmCache.getSelectedUzumaki();
        double room = DefenseFx.ease((t - sectionAt) / 2.2);
        atpHovered = false;
        reserveHovered = false;
        sharedEnergyHovered = false;

        // Dark side panels, fading toward the centre.
        g.m_280024_(0, 30, 180, BOTTOM + 16, 0x000000, 0x000000);
        // The dark panels are made of 2 px strips with alpha (0.9 - 0.6 * k^2.2) * room. k is 0 at
        // the outer screen edge and near 1 at the inner end, so opacity falls from 0.9 outside to
        // about 0.3 toward the centre.
        for (int cx = 0; cx < 196; cx += 2) {
            double k = cx / 196.0;
            g.m_280509_(cx, 30, cx + 2, BOTTOM + 16,
                    DefenseFx.alpha(0xFF020001, (0.9 - 0.6 * Math.pow(k, 2.2)) * room));
        }
        for (int cx = W - 196; cx < W; cx += 2) {
            double k = (W - cx) / 196.0;
            g.m_280509_(cx, 30, cx + 2, BOTTOM + 16,
                    DefenseFx.alpha(0xFF020001, (0.9 - 0.6 * Math.pow(k, 2.2)) * room));
        }

        // Each entry is {x, y, radius, phase}; the phase offsets both the ring's animation and a 3
        // px vertical bob.
        double[][] sealRings = {
                { 214, 44, 9, 0.0 }, { 364, 44, 8, 1.7 }, { 226, 198, 7, 3.1 },
                { 352, 198, 9, 4.4 }, { 258, 266, 6, 5.2 }, { 320, 266, 7, 2.3 } };
        for (double[] rg : sealRings)
            RikaFx.ring(g, rg[0], rg[1] + Math.sin(t * 0.6 + rg[3]) * 3, rg[2], t, rg[3], 0.85 * room);

        // Drifting motes; a shockwave answers a gift's purchase.
        rikaMotes.render(g, f, t, room);
        // The shockwave plays for 1.6 units after a purchase click.
        double since = (t - purchaseAt) / 1.6;
        if (since > 0 && since < 1) RikaFx.shockwave(g, 289, 84, since);

        RikaFx.glitchName(g, f, "RIKA ORIMOTO", 14, 9, 1.25f, t, 0.06 + glitch * 0.3, 0xFFE8D8D0, room);
        text(g, f, "THE QUEEN OF CURSES", 15, 22, 0.6f, DefenseFx.alpha(0xFFB0101C, room));

        // === Rika's Vault header (indicator + divider, like the Uzumaki column) ===
        String vaultTitle = "RIKA'S VAULT";
        double vtw = f.m_92895_(vaultTitle) * 0.9;
        // The hover box covers the title, its indicator and a small margin, from y 40 to 52.
        rikaVaultHeaderHovered = lx >= 14 && lx < 14 + vtw + 14 && ly >= 40 && ly < 52;
        text(g, f, vaultTitle, 14, 42, 0.9f,
             DefenseFx.alpha(rikaVaultHeaderHovered ? 0xFFFFFFFF : 0xFFFF3A48, room));
        JslopTooltip.drawIndicator(g, (int)(14 + vtw + 3), 42, rikaVaultHeaderHovered, 0xFFFF3A48);
        DefenseFx.beginGlow(g);
        DefenseFx.line(14, 54, 170, 54, 1, DefenseFx.alpha(0xFFB0101C, 0.5 * room));
        DefenseFx.line(14, 54, 60, 54, 2.5, DefenseFx.alpha(0xFFFF3A48, 0.5 * room));
        DefenseFx.endGlow();

        if (!isPermanent) {
            wrap(g, f, "Deploy Rika to access her vault.", 14, 62, 150, 0.72f, 0xFFB09090, room);
        } else {
            // Grouping works as in the Uzumaki column, but headers carry no delete target: in the
            // vault each entry has its own delete button.
            List<Object[]> rows = new ArrayList<>();
            if (extracts.isEmpty()) {
                rows.add(new Object[]{ 2, "No techniques stored in Rika's vault.", -1 });
            } else if (groupHeaders.isEmpty()) {
                for (int i = 0; i < extracts.size(); i++) rows.add(new Object[]{ 1, extracts.get(i), i });
            } else {
                int idx = 0;
                for (int g2 = 0; g2 < groupHeaders.size() && g2 < groupSizes.size(); g2++) {
                    rows.add(new Object[]{ 0, groupHeaders.get(g2), -1 });
                    for (int j = 0; j < groupSizes.get(g2) && idx < extracts.size(); j++, idx++)
                        rows.add(new Object[]{ 1, extracts.get(idx), idx });
                }
            }

            // Shares extractScroll with the Uzumaki list, re-clamped here to 15 rows, so the
            // scroll position carries over between the two sections.
            int maxRows = 15;
            extractScroll = Math.max(0, Math.min(extractScroll, Math.max(0, rows.size() - maxRows)));

            int renSlot = 0, delSlot = 0;
            {
                double y = 60;
                for (int ri = extractScroll; ri < Math.min(rows.size(), extractScroll + maxRows); ri++) {
                    Object[] r = rows.get(ri);
                    int kind = (int) r[0];
                    String label = (String) r[1];
                    int flat = (int) r[2];
                    // Rows lean slightly right the further down they sit.
                    int baseX = 14 + (int)Math.max(0, (y - 150) * 0.12);
                    if (kind == 2) {
                        wrap(g, f, label, baseX, (int) y + 2, 150, 0.72f, 0xFFB09090, room);
                        // A note row reserves 22 px because it is word-wrapped to 150 px and may
                        // take two lines.
                        y += 22;
                    } else if (kind == 0) {
                        text(g, f, shorten(f, label, 258).toUpperCase(Locale.ROOT), baseX, (float) y + 3, 0.58f, DefenseFx.alpha(0xFF8A6A70, room));
                        y += 11;
                    } else {
                        boolean isSel = flat == selectedIdx;
                        if (renameExtractFlatIdx == flat) {
                            renameExtractField.m_252865_(px + baseX);
                            renameExtractField.m_253211_(py + (int) y);
                            renameExtractField.m_93674_(136);
                            renameExtractField.f_93624_ = true;
                            confirmRenameExtractBtn.m_252865_(px + baseX + 140);
                            confirmRenameExtractBtn.m_253211_(py + (int) y);
                            confirmRenameExtractBtn.m_93674_(14);
                            confirmRenameExtractBtn.f_93624_ = true;
                            y += 13;
                        } else {
                            // Hover covers 160 px from the row start, enough to reach the buttons.
                            boolean hot = lx >= baseX && lx < baseX + 160 && ly >= y && ly < y + 12;
                            // The selection is an underline lighting up, not a bar painted under the row.
                            if (isSel || hot) {
                                DefenseFx.beginGlow(g);
                                DefenseFx.line(baseX - 2, y + 11, baseX + 94, y + 11,
                                        isSel ? 1.4 : 1.0, DefenseFx.alpha(isSel ? 0xFFFFD08A : 0xFFFF3A48,
                                        (isSel ? 0.6 : 0.35) * room));
                                DefenseFx.endGlow();
                            }
                            label = shorten(f, label, 113);
                            text(g, f, label, baseX + 9, (float) y + 2, 0.74f, DefenseFx.alpha(isSel ? 0xFFFFD08A : (hot ? 0xFFFFFFFF : 0xFFE0D0CC), room));
                            DefenseFx.beginGlow(g);
                            DefenseFx.dot(baseX + 3, y + 6, isSel ? 3.4 : 2.2, DefenseFx.alpha(isSel ? 0xFFFFD08A : 0xFFFF3A48, 0.9 * room));
                            DefenseFx.endGlow();
                            // Row buttons, 12 px wide each: ▲ at baseX + 97, ▼ at +111 (placeMove
                            // adds w + 2), rename at +126 and delete at +140. All carry the vault
                            // flag true.
                            if (renameExtractFlatIdx < 0) {
                                placeMove(renSlot, flat, true, extracts.size(), baseX + 97, y, 12);
                                if (renSlot < 32) {
                                    extractRenameTarget[renSlot] = flat;
                                    extractRenameRika[renSlot] = true;
                                    Rite rite = extractRenameBtns.get(renSlot++);
                                    place(rite, baseX + 126, y, 12);
                                    rite.setHeight(11);
                                }
                                if (delSlot < 32) {
                                    extractDeleteTarget[delSlot] = flat;
                                    extractDeleteRika[delSlot] = true;
                                    Rite dite = extractDeleteBtns.get(delSlot++);
                                    dite.setTooltipText("Delete this technique from Rika's vault.");
                                    place(dite, baseX + 140, y, 12);
                                    dite.setHeight(11);
                                }
                            }
                            y += 13;
                        }
                    }
                }
                if (rows.size() > maxRows)
                    text(g, f, (extractScroll + 1) + "–" + Math.min(rows.size(), extractScroll + maxRows) + " of " + rows.size(),
                            14, 276, 0.6f, DefenseFx.alpha(0xFF8A7070, room));
            }
        }

        // ── RIGHT: HER GIFTS ──────────────────────────────────────────────
        int rightEdge = W - 12;
        int gx = 412;
        text(g, f, "HER GIFTS", gx, 42, 0.9f, DefenseFx.alpha(0xFFFF6A7A, room));
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        CompoundTag pd = player != null ? player.getPersistentData() : new CompoundTag();
        int atp = (int) pd.m_128459_("advtech_points_available");
        boolean permanentUnlocked = pd.m_128471_("jslop_qoc_perm_extractions");
        // Levels are clamped to 0..3 so QOC_COOLDOWNS[level] and [level + 1] in tieredGift stay
        // within its four entries.
        int sharedLevel  = Math.max(0, Math.min(3, pd.m_128451_("jslop_qoc_cd_level")));
        int reserveLevel = Math.max(0, Math.min(3, pd.m_128451_("jslop_qoc_ce_level")));
        String atpTxt = "ATP " + atp;
        double atpW = f.m_92895_(atpTxt) * 0.8;
        // ATP is right-aligned 12 px before x = 564, and its hover box reaches to the right edge.
        double atpX = 564 - atpW - 12;
        atpHovered = lx >= atpX - 3 && lx < rightEdge + 2 && ly >= 40 && ly < 52;
        text(g, f, atpTxt, (float) atpX, 42, 0.8f, DefenseFx.alpha(0xFFFFD700, room));
        JslopTooltip.drawIndicator(g, (int)(atpX + atpW + 3), 41, atpHovered, 0xFFFFD700);
        DefenseFx.beginGlow(g);
        DefenseFx.line(gx, 54, rightEdge, 54, 1, DefenseFx.alpha(0xFFB0101C, 0.5 * room));
        DefenseFx.line(rightEdge - 46, 54, rightEdge, 54, 2.5, DefenseFx.alpha(0xFFFF6A7A, 0.5 * room));
        DefenseFx.endGlow();
        // Each gift's tether runs down to this point.
        double effigyX = 393.0, effigyY = 266.0;

        // Permanent Extractions: 15 ATP
        double gy = 72;
        double tx = gx + 12;
        tether(g, tx, gy, effigyX, effigyY, t, permanentUnlocked ? 0xFF44FF88 : 0xFFFF3A48, room);
        vaultSigil(g, tx, gy, 10, t, permanentUnlocked, room);
        text(g, f, "Permanent Extractions", gx + 28, (float) gy - 10, 0.74f,
                DefenseFx.alpha(permanentUnlocked ? 0xFF7AF0B0 : 0xFFF0DDE4, room));
        wrap(g, f, permanentUnlocked
                ? "Vault access is permanently unlocked. Rika keeps your extracted techniques."
                : "Let Rika keep extracted techniques permanently. Without this, every extraction is one-time use.",
                gx + 28, (int) gy + 1, 126, 0.58f, 0xFFB8A8A8, room);
        if (permanentUnlocked) {
            text(g, f, "— GRANTED —", gx + 28, (float) gy + 23, 0.6f, DefenseFx.alpha(0xFF7AF0B0, room));
        } else {
            text(g, f, "15 ATP", gx + 28, (float) gy + 23, 0.62f, DefenseFx.alpha(0xFFFFD700, room));
            place(permExtractBtn, gx + 64, gy + 20, 90);
            // Permanent Extractions needs 15 ATP, matching its price label; once owned, the button
            // is replaced by the granted text.
            permExtractBtn.f_93623_ = atp >= 15;
        }

        // Shared Energy: cooldown reduction
        gy += 38;
        sharedEnergyHovered = tieredGift(g, f, t, lx, ly, room, gx, (int) gy, effigyX, effigyY, "Shared Energy",
            "Cooldown reduction",
            sharedLevel, atp, sharedEnergyBtn, 0xFF55FFFF, 0xFF7FFFFF, 0xFF225555, 0xFF005558);

        // Bottomless Reserve: CE cost reduction
        gy += 46;
        reserveHovered = tieredGift(g, f, t, lx, ly, room, gx, (int) gy, effigyX, effigyY, "Bottomless Reserve",
            "CE cost reduction",
            reserveLevel, atp, reserveBtn, 0xFFC77DFF, 0xFFE2B8FF, 0xFF3A2255, 0xFF3A0058);

        // The effigy stands at gx + 77 = 489, inside a 30 px ring.
        double enigmaX = gx + 77, enigmaY = 244;
        RikaFx.ring(g, enigmaX, enigmaY - 4, 30, t * 0.5, 0.6, room);
        // The effigy sways slowly on her own unless she is being dragged.
        effigyYaw += effigyDrag ? 0f : (float) (Math.sin(t * 0.18) * 0.05);
        CelestialUi.clip(g, 440, 204, 540, 284);
        RikaFx.Effigy.render(g, (int) enigmaX, 282, 38, 180f + effigyYaw, pt);
        g.m_280618_();
        // A faint glow under the effigy.
        DefenseFx.beginGlow(g);
        DefenseFx.dot(enigmaX, 268, 30, DefenseFx.alpha(0xFFB0101C, 0.12 * room));
        DefenseFx.endGlow();
        // Centred on the effigy; half the width is scaled by 0.5 to match the text scale.
        text(g, f, "HER TRUE FORM  /  DRAG TO TURN", (float) (enigmaX - f.m_92895_("HER TRUE FORM  /  DRAG TO TURN") * 0.5 / 2), 278, 0.5f,
                DefenseFx.alpha(0xFF977A90, room));
    }

    /**
     * One tiered gift: its sigil tethered to the effigy, title, level, the current and next
     * reduction, and the upgrade button. Returns whether the title row is hovered.
     */
    private boolean tieredGift(GuiGraphics g, Font f, double t, int lx, int ly, double room, int gx, int gy,
                               double effigyX, double effigyY, String title, String effect,
                               int level, int atp, Rite btn, int col, int lit, int unlit, int orbit) {
        // The hover box runs from gx - 2 to x = 566 and is 14 px tall. The effect line reads the
        // current and next value from QOC_COOLDOWNS, e.g. level 1 shows "10%   →   20%", while
        // level 3 shows "40%   —   maximum". Each upgrade costs 2 ATP, and the button is enabled
        // only at atp >= 2.
        double tx = gx + 12, ty = gy + 12;
        tether(g, tx, ty, effigyX, effigyY, t, col, room);
        energySigil(g, tx, ty, 10, t, level, room, col, lit, unlit, orbit);
        final boolean hov = lx >= gx - 2 && lx < 566 && ly >= gy && ly < gy + 14;
        JslopTooltip.drawHeaderHover(g, gx - 2, gy, 566 - gx + 2, 14, hov);
        text(g, f, title, gx + 28, gy + 3, 0.74f, DefenseFx.alpha(col, room));
        JslopTooltip.drawIndicator(g, (int)(gx + 28 + f.m_92895_(title) * 0.74 + 3), gy + 2, hov, col);
        // What it does now, and after the next level.
        String lv = "LV " + level + " / 3";
        text(g, f, lv, (float) (564.0 - f.m_92895_(lv) * 0.58), gy + 4, 0.58f, DefenseFx.alpha(0xFF8D9DB5, room));
        text(g, f, effect + "  " + QOC_COOLDOWNS[level] + (level < 3 ? "   →   " + QOC_COOLDOWNS[level + 1] : "   —   maximum"),
                gx + 28, gy + 16, 0.62f, DefenseFx.alpha(0xFFB8A8A8, room));
        if (level < 3) {
            text(g, f, "2 ATP", gx + 28, gy + 30, 0.62f, DefenseFx.alpha(0xFFFFD700, room));
            place(btn, gx + 64, gy + 27, 90);
            btn.f_93623_ = atp >= 2;
        } else {
            text(g, f, "— GRANTED IN FULL —", gx + 28, gy + 30, 0.6f, DefenseFx.alpha(col, room));
        }
        return hov;
    }
    /**
     * Percentage per level, 0 to 3; both tiered gifts display these same values.
     */
    private static final String[] QOC_COOLDOWNS = {"0%", "10%", "20%", "40%"};

    /** A wavering thread from (ax, ay) to (bx, by), with a light travelling along it. */
    private static void tether(GuiGraphics g, double ax, double ay, double bx, double by, double t, int col, double room) {
        // Thirty segments bow left by up to 26 px at the midpoint (sin(f * PI)) and ripple by 2
        // px, with the ripple vanishing at both ends. The travelling dot loops every 1 / 0.35
        // units and follows the bow but not the ripple.
        DefenseFx.beginGlow(g);
        double px2 = ax, py2 = ay;
        for (int k = 1; k <= 30; k++) {
            double f = k / 30.0;
            double x = ax + (bx - ax) * f - Math.sin(f * Math.PI) * 26;
            double y = ay + (by - ay) * f + Math.sin(f * 9 - t * 2) * 2 * Math.sin(f * Math.PI);
            DefenseFx.line(px2, py2, x, y, 1.0, DefenseFx.alpha(col, 0.22 * room));
            px2 = x; py2 = y;
        }
        double f = (t * 0.35) % 1.0;
        DefenseFx.dot(ax + (bx - ax) * f - Math.sin(f * Math.PI) * 26, ay + (by - ay) * f, 3.0, DefenseFx.alpha(col, 0.7 * room));
        DefenseFx.endGlow();
    }

    /**
     * The vault sigil: a rotating wireframe cube, red and crossed out while locked,
     * green with a lit centre once Permanent Extractions is bought.
     */
    private static void vaultSigil(GuiGraphics g, double cx, double cy, double s, double t, boolean open, double room) {
        // Vertex k takes -N or +N on x, y and z from its bits 1, 2 and 4. The cube is turned by
        // yaw around y, then tilted by the fixed pitch, and flattened to 2D at 70% scale.
        int col = open ? 0xFF44FF88 : 0xFFFF3A48;
        double[][] v = new double[8][];
        // y-rotate hard, x-rotate slightly: an axonometric turn that reads 3D
        // through a full spin rather than a single-axis slab.
        double yaw = t * 0.8, pitch = 0.5;
        for (int k = 0; k < 8; k++) {
            double N = s;
            double x = ((k & 1) == 0) ? -N : N, y = ((k & 2) == 0) ? -N : N, z = ((k & 4) == 0) ? -N : N;
            double nx = x * Math.cos(yaw) + z * Math.sin(yaw), nz = -x * Math.sin(yaw) + z * Math.cos(yaw);
            double ny = y * Math.cos(pitch) - nz * Math.sin(pitch);
            v[k] = new double[]{ cx + nx * 0.7, cy + ny * 0.7 };
        }
        DefenseFx.beginGlow(g);
        DefenseFx.dot(cx, cy, s * 2.2, DefenseFx.alpha(col, 0.12 * room));     // the seal's own light
        // Joining k to k | b only where bit b is clear draws each of the cube's 12 edges exactly
        // once.
        for (int k = 0; k < 8; k++) for (int b = 1; b < 8; b <<= 1) {
            int k2 = k | b;
            if (k2 != k) DefenseFx.line(v[k][0], v[k][1], v[k2][0], v[k2][1], 1.2, DefenseFx.alpha(col, 0.75 * room));
        }
        // Locked shows a red cross over the cube; unlocked shows a white core instead.
        if (!open) {
            double r = s;
            DefenseFx.line(cx - r, cy - r, cx + r, cy + r, 1.6, DefenseFx.alpha(0xFFFF2020, 0.9 * room));
            DefenseFx.line(cx + r, cy - r, cx - r, cy + r, 1.6, DefenseFx.alpha(0xFFFF2020, 0.9 * room));
        } else {
            DefenseFx.dot(cx, cy, 3, DefenseFx.alpha(0xFFFFFFFF, 0.9 * room));
        }
        DefenseFx.endGlow();
    }

    /** Level sigil: a core with three tilted orbits, each carrying a dot that is lit once its level is reached. */
    private static void energySigil(GuiGraphics g, double cx, double cy, double s, double t,
                                     int levels, double room, int col, int lit, int unlit, int orbit) {
        DefenseFx.beginGlow(g);
        DefenseFx.dot(cx, cy, s * 2.0, DefenseFx.alpha(col, 0.12 * room));
        DefenseFx.dot(cx, cy, 3.5, DefenseFx.alpha(col, 0.8 * room));
        DefenseFx.dot(cx, cy, 1.5, DefenseFx.alpha(0xFFFFFFFF, room));
        // Each orbit is an ellipse with a 0.35 minor-axis ratio, rotated by 0°, 60° and 120°.
        // Orbit k's dot is lit when k < levels, so level 2 lights the first two dots.
        for (int k = 0; k < 3; k++) {
            // Each orbit lies on a different plane and rides its own spin.
            double tilt = k * Math.PI / 3.0;
            double ph = t * (1.2 + k * 0.30) + k * 2.1;
            double pxx = 0, pyy = 0;
            for (int i = 0; i <= 32; i++) {
                double a = i * Math.PI * 2 / 32;
                double ex = Math.cos(a) * s;
                double ey = Math.sin(a) * s * 0.35;
                double x = cx + ex * Math.cos(tilt) - ey * Math.sin(tilt);
                double y = cy + ex * Math.sin(tilt) + ey * Math.cos(tilt);
                if (i > 0) DefenseFx.line(pxx, pyy, x, y, 1.0, DefenseFx.alpha(orbit, 0.8 * room));
                pxx = x; pyy = y;
            }
            double ex = Math.cos(ph) * s, ey = Math.sin(ph) * s * 0.35;
            double dx = cx + ex * Math.cos(tilt) - ey * Math.sin(tilt);
            double dy = cy + ex * Math.sin(tilt) + ey * Math.cos(tilt);
            boolean on = k < levels;
            DefenseFx.dot(dx, dy, on ? 3.2 : 2.0, DefenseFx.alpha(on ? lit : unlit, (on ? 1.0 : 0.8) * room));
        }
        DefenseFx.endGlow();
    }

    /** Word-wrapped text at a scale, faded by room. */
    private void wrap(GuiGraphics g, Font f, String s, int x, int y, int maxPx, float sc, int col, double room) {
        // Lines are split at maxPx / sc unscaled pixels so they fit maxPx once scaled. Line
        // spacing is ceil(10 * sc), e.g. 8 px at sc = 0.72.
        var comp = f.m_92923_(Component.m_237113_(s), (int) (maxPx / sc));
        for (FormattedCharSequence line : comp) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(sc, sc, 1);
            g.m_280649_(f, line, 0, 0, DefenseFx.alpha(col, room), false);
            g.m_280168_().m_85849_();
            y += (int) Math.ceil(10 * sc);
        }
    }

    /** A 1px frame. */
    private static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws the four 1 px edges of the rectangle as separate fills.
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    // === Interaction ===
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled. A hovered seal from the last frame wins over
        // everything. Next comes the effigy box in the sanctum, and only then roster selection,
        // which is skipped while a spirit or ability rename is open.
        if (button != 0) return false;
        if (hoverSeal >= 0) { setSection(hoverSeal); return true; }
        double lxc = mx - px, lyc = my - py;
        // Recomputed on every click, so clicking anywhere outside the effigy box ends drag mode.
        effigyDrag = section == RIKA && lxc >= 440 && lxc < 540 && lyc >= 204 && lyc < 286;
        if (effigyDrag) return true;
        if (section != HORDE || renameSpiritIdx >= 0 || renameAbilitySlot >= 0) return false;
        // A hovered row takes priority over a hovered orb. Choosing a different spirit drops any
        // staged discard or unique, so Confirm can't act on a spirit that is no longer shown.
        int pick = hoverRow >= 0 ? hoverRow : hoverOrb;
        if (pick >= 0) {
            if (pick != selected) {
                pendingUniqueIdx = -1;
                pendingDiscardIdx = -1;
            }
            selected = pick;
            pulseAt = now();
            if (pick < orbScreen.length && orbScreen[pick] != null)
                ichor.burst(orbScreen[pick][0], orbScreen[pick][1], 14, 0xFFFF3A48);
            return true;
        }
        return false;
    }

    /** Dragging over the effigy turns her. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Dragging 10 px to the right turns her by -4.5 units of yaw.
        if (button == 0 && effigyDrag && section == RIKA) { effigyYaw -= (float) (dx * 0.45); return true; }
        return false;
    }
    private boolean effigyDrag; private float effigyYaw;

    @Override
    public boolean onMouseScrolled(double mx, double my, double delta) {
        double lx = mx - px;
        // Scrolling up (positive delta) moves lists and selection back by one. Each list scrolls
        // when the cursor is left of its boundary: MX for the roster and Uzumaki, MX - 99 = 190
        // for the vault.
        int d = delta > 0 ? -1 : 1;
        if (section == HORDE && lx < MX) { litanyScroll += d; return true; }
        if (section == UZUMAKI && lx < MX) { extractScroll += d; return true; }
        if (section == RIKA && lx < MX - 99) { extractScroll += d; return true; }
        // Anywhere else in the roster the wheel cycles the selection and keeps it in view; for
        // example, with scroll 0 and selected becoming 16, the scroll moves to 1.
        if (section == HORDE) {
            // Scrolling outside the list cycles the selected spirit.
            int n = ClientCsmCache.getTabEntries().size();
            if (n > 0) {
                // floorMod wraps both ways: from 0, stepping -1 through 5 spirits lands on 4.
                selected = Math.floorMod((selected < 0 ? 0 : selected) + d, n);
                pendingUniqueIdx = -1;
                pendingDiscardIdx = -1;
                pulseAt = now();
                if (selected < litanyScroll) litanyScroll = selected;
                if (selected >= litanyScroll + ROWS) litanyScroll = selected - ROWS + 1;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape / Enter cancel or confirm whichever rename is active first.
        if (renameSpiritIdx >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmSpiritRename(); return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelSpiritRename(); return true;
            }
            if (renameSpiritField.m_93696_()) return renameSpiritField.m_7933_(keyCode, scanCode, modifiers);
        }
        if (renameAbilitySlot >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmAbilityRename(); return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelAbilityRename(); return true;
            }
            if (renameAbilityField.m_93696_()) return renameAbilityField.m_7933_(keyCode, scanCode, modifiers);
        }
        if (renameExtractFlatIdx >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmExtractRename(); return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelExtractRename(); return true;
            }
            if (renameExtractField.m_93696_()) return renameExtractField.m_7933_(keyCode, scanCode, modifiers);
        }
        // Up / down cycle the selected spirit; left / right switch sections.
        if (section == HORDE && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
            // Same wrap-around and scroll-into-view as the wheel. With no spirits the arrows fall
            // through and are ignored by the section check below.
            int n = ClientCsmCache.getTabEntries().size();
            if (n > 0) {
                selected = Math.floorMod((selected < 0 ? 0 : selected)
                        + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), n);
                pendingUniqueIdx = -1;
                pendingDiscardIdx = -1;
                pulseAt = now();
                if (selected < litanyScroll) litanyScroll = selected;
                if (selected >= litanyScroll + ROWS) litanyScroll = selected - ROWS + 1;
                return true;
            }
        }
        // Left and right wrap across the available sections; from the first with 3 sections, left
        // goes to the last (index 2).
        if (keyCode != GLFW.GLFW_KEY_RIGHT && keyCode != GLFW.GLFW_KEY_LEFT) return false;
        setSection(Math.floorMod(section + (keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1), sectionCount()));
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters go only to the rename field that is both active and focused.
        if (renameSpiritIdx >= 0 && renameSpiritField.m_93696_()) return renameSpiritField.m_5534_(c, modifiers);
        if (renameAbilitySlot >= 0 && renameAbilityField.m_93696_()) return renameAbilityField.m_5534_(c, modifiers);
        if (renameExtractFlatIdx >= 0 && renameExtractField.m_93696_()) return renameExtractField.m_5534_(c, modifiers);
        return false;
    }

    @Override
    public void tick() {
        // Keep each field's caret animating while it holds focus.
        if (renameSpiritField  != null) renameSpiritField.m_94120_();
        if (renameAbilityField != null) renameAbilityField.m_94120_();
        if (renameExtractField != null) renameExtractField.m_94120_();
    }

    @Override
    public void onClose() {
        cancelSpiritRename();
        cancelAbilityRename();
        cancelExtractRename();
        introStartMs = -1;
        introPlaying = false;
    }

    @Override
    public void renderTooltips(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        int col = CelestialUi.Theme.CSM.color;

        // === Column header [?] indicators ===
        if (uzumakiHeaderHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, col,
                "Uzumaki Extracts",
                "Use Maximum: Uzumaki on a spirit marked Unique to extract its abilities. You can use one of that spirit's extracted abilities once. Doing so removes all abilities extracted from that spirit. Domain Expansion and withdrawal cannot be extracted.",
                "Hold [" + keyName(KeyBindings.CSM_SHOW_ABILITIES)
                        + "] with no spirits set as active in your Active Spirit menu to see your extracted techniques. Tap ["
                        + keyName(KeyBindings.CSM_ACTIVATE_ABILITY)
                        + "] to use the ability.");
            return;
        }
        if (section == RIKA && sharedEnergyHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFF55FFFF,
                    "Shared Energy",
                    "Reduces cooldowns of extractions and manually commanded spirits by 10%, 20%, or 40%. Unverified cooldowns use a 20-second base. These casts spend your CE at the ability's native price, or 500 base CE when unknown. Shared Energy does not reduce CE prices; Bottomless Reserve does. Flower Offering retains its separate Hanami Hand cooldown.");
            return;
        }
        if (section == RIKA && reserveHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFFC77DFF,
                    "Bottomless Reserve",
                    "Rika shoulders part of the cost: reduces the CE price of extractions and manually commanded spirits by 10%, 20%, or 40%. Stacks with Sukuna and Six Eyes discounts. Does not affect cooldowns.");
            return;
        }
        if (section == RIKA && atpHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, 0xFFFFD700,
                    "Advanced Technique Points",
                    "Spend Advanced Technique Points to unlock and upgrade abilities.",
                    "Earn one Advanced Technique Point for every 1,000 Reputation. Defeating curses, curse users and sorcerers earns Reputation.");
            return;
        }
        if (rikaVaultHeaderHovered) {
            JslopTooltip.render(g, mx, my, sw, sh, col,
                "Rika's Vault",
                "If Rika is summoned when you extract a spirit's abilities with Maximum: Uzumaki, she stores them permanently. You can use these stored abilities while she is summoned.");
            return;
        }

        // === Active button tooltip ===
        for (var w : all) {
            if (!(w instanceof Rite b) || !b.f_93624_ || !b.m_274382_() || b.tip == null) continue;
            JslopTooltip.render(g, mx, my, sw, sh, col, b.m_6035_().getString(), b.tip);
            return;
        }
    }

    // =========================================================================
    // RENAME LOGIC
    // =========================================================================

    private void activateSpiritRename(int hostIdx) {
        // Scrolls the roster so the row is visible, fills the field with the current name and
        // focuses it. Ignored for an index outside the current list.
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        if (hostIdx < 0 || hostIdx >= spi.size()) return;
        renameSpiritIdx = hostIdx;
        if (hostIdx < litanyScroll) litanyScroll = hostIdx;
        if (hostIdx >= litanyScroll + ROWS) litanyScroll = hostIdx - ROWS + 1;
        renameSpiritField.m_94144_(spi.get(hostIdx).displayName);
        renameSpiritField.m_94201_();
        focus(renameSpiritField);
    }

    private void confirmSpiritRename() {
        if (renameSpiritIdx < 0) return;
        // A name that is blank after stripping is not sent, but the field still closes. The packet
        // identifies the spirit by roster index.
        String val = renameSpiritField.m_94155_().strip();
        if (!val.isEmpty()) ModNetwork.CHANNEL.sendToServer(new PacketCsmRenameSpirit(renameSpiritIdx, val));
        cancelSpiritRename();
    }

    private void cancelSpiritRename() {
        renameSpiritIdx = -1;
        if (renameSpiritField != null) { renameSpiritField.f_93624_ = false; renameSpiritField.m_93692_(false); }
    }

    /** Opens the rename field for one ability slot of the given spirit. */
    public void onAbilityRenameClick(int hostIdx, int abilIdx) {
        // Stores the spirit index alongside the slot, so the rename applies to this spirit even if
        // the selection changes before confirming.
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        if (hostIdx < 0 || hostIdx >= spi.size()) return;
        renameAbilitySpiritIdx = hostIdx;
        renameAbilitySlot = abilIdx;
        renameAbilityField.m_94144_(spi.get(hostIdx).abilityLabel(abilIdx));
        renameAbilityField.m_94201_();
        focus(renameAbilityField);
    }

    private void confirmAbilityRename() {
        if (renameAbilitySlot < 0) return;
        String val = renameAbilityField.m_94155_().strip();
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        // Sent by the spirit's entityUuid and skipped for a blank name or a spirit index that no
        // longer fits the list; the field closes either way.
        if (!val.isEmpty() && renameAbilitySpiritIdx >= 0 && renameAbilitySpiritIdx < spi.size())
            ModNetwork.CHANNEL.sendToServer(
                new PacketCsmRenameAbility(spi.get(renameAbilitySpiritIdx).entityUuid, renameAbilitySlot, val));
        cancelAbilityRename();
    }

    private void cancelAbilityRename() {
        renameAbilitySlot = -1;
        renameAbilitySpiritIdx = -1;
        if (renameAbilityField != null) { renameAbilityField.f_93624_ = false; renameAbilityField.m_93692_(false); }
    }

    // ── Uzumaki extract rename ────────────────────────────────────────────────

    private void activateExtractRename(int flatIdx, boolean isRika) {
        // The vault flag is kept so the confirm packet names the right store.
        List<String> labels = ClientCsmCache.getUzumakiLabels();
        if (flatIdx < 0 || flatIdx >= labels.size()) return;
        renameExtractFlatIdx = flatIdx;
        renameExtractIsRika  = isRika;
        renameExtractField.m_94144_(labels.get(flatIdx));
        renameExtractField.m_94201_();
        focus(renameExtractField);
    }

    private void confirmExtractRename() {
        if (renameExtractFlatIdx < 0) return;
        String val = renameExtractField.m_94155_().strip();
        // A blank name closes the field without sending anything.
        if (!val.isEmpty())
            ModNetwork.CHANNEL.sendToServer(
                new PacketCsmRenameExtract(renameExtractFlatIdx, val, renameExtractIsRika));
        cancelExtractRename();
    }

    private void cancelExtractRename() {
        renameExtractFlatIdx = -1;
        renameExtractIsRika  = false;
        if (renameExtractField != null) { renameExtractField.f_93624_ = false; renameExtractField.m_93692_(false); }
    }

    // ── Remove ability ────────────────────────────────────────────────────────

    private void onRemoveAbility(int hostIdx, int slot) {
        List<CsmTabEntry> spi = ClientCsmCache.getTabEntries();
        if (hostIdx < 0 || hostIdx >= spi.size()) return;
        String uuid = spi.get(hostIdx).entityUuid;
        if (uuid.isEmpty()) return;
        ModNetwork.CHANNEL.sendToServer(new PacketCsmRemoveAbility(uuid, slot));
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private static void focus(EditBox f) {
        // Sets the field's own focus flag and also hands it to the open screen, so the screen
        // routes input to it.
        f.m_93692_(true);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_7522_(f);
    }

    /** A hand-painted button; kind picks its accent colour. */
    private final class Rite extends Button {
        int kind; // 0 plain, 1 confirm (green), 2 destructive (red), 3 gold
        String tip;

        /**
         * Starts as a 60 px placeholder of height BTN_H; place() sets the real geometry every
         * frame. A click simply runs the action given at construction.
         */
        Rite(String label, int kind, Runnable act, String tip) {
            super(0, 0, 60, BTN_H, Component.m_237113_(label), b -> act.run(), f_252438_);
            this.kind = kind;
            this.tip = tip;
        }

        /** Swap the hover tip; delete buttons are reused across row kinds. */
        void setTooltipText(String t) { this.tip = t; }

        /**
         * A disabled rite (f_93623_ false) draws a faint edge and grey text whatever its kind, and
         * it never shows hover. Otherwise the accent colour is drawn with an alpha of 0xE0 when
         * hovered and 0x70 when idle.
         */
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font f = Minecraft.m_91087_().f_91062_;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            boolean hover = m_198029_() && f_93623_;
            int seal = kind == 1 ? 0xFF7EE0A0 : kind == 2 ? 0xFFFF3A48 : kind == 3 ? 0xFFE8C06A : 0xFFB89090;
            int top = hover ? 0xB0300008 : 0xA0100004;
            int bot = hover ? 0xB0180004 : 0xA0080002;
            int edge = !f_93623_ ? 0x30A08080 : hover ? (0xE0000000 | (seal & 0x00FFFFFF)) : (0x70000000 | (seal & 0x00FFFFFF));
            g.m_280024_(x, y, x + w, y + h, top, bot);
            g.m_280509_(x, y, x + w, y + 1, edge);
            g.m_280509_(x, y + h - 1, x + w, y + h, edge);
            g.m_280509_(x, y, x + 1, y + h, edge);
            g.m_280509_(x + w - 1, y, x + w, y + h, edge);
            String label = m_6035_().getString();
            // The label scale is capped at 0.72 and shrinks to fit the width minus 4 px; a 40 px
            // label on a 13 px button gets 9 / 40 = 0.225.
            float sc = Math.min(0.72f, (w - 4f) / Math.max(1, f.m_92895_(label)));
            int tc = !f_93623_ ? 0xFF6A5A5A : hover ? 0xFFFFFFFF : kind == 2 ? 0xFFFF8A94 : kind == 1 ? 0xFF7EE0A0 : kind == 3 ? 0xFFE8C06A : 0xFFE8DCC4;
            text(g, f, label, (float) (x + w / 2.0 - f.m_92895_(label) * sc / 2f),
                    (float) (y + (h - 8f * sc) / 2.0 + 0.5), sc, tc);
        }
    }

    /** Whether the local player is a CSM (for button gating elsewhere). */
    public static boolean isLocalPlayerCsm() {
        // Wraps the same check render uses to decide whether the page is available.
        return ClientSetup.isLocalPlayerCsm(Minecraft.m_91087_());
    }

    // === The introduction ===
    /** Intro phase lengths (ms): effect, title typing, hold, title fade-out, page fade-in. */
    private static final long INTRO_EFFECT_MS = 1500L;
    private static final long INTRO_TYPING_MS = 2500L;
    private static final long INTRO_HOLD_MS = 2000L;
    private static final long INTRO_FADEOUT_MS = 1000L;
    private static final long INTRO_FADEIN_MS = 1000L;
    /** Wall-clock start of the intro, or -1 when none is running. */
    private long introStartMs = -1;
    private boolean introPlaying = false;

    public void previewIntro(boolean loop) {
        // Preview restarts the intro clock and sets previewOnly, so render does not write the seen
        // flag or notify the server.
        this.previewOnly = true;
        this.introPlaying = loop;
        this.introStartMs = System.currentTimeMillis();
    }

    /** Force-open a section. */
    public void previewSection(int s) {
        // Negative values are clamped to 0; asking for the current section does nothing because
        // setSection returns early.
        setSection(Math.max(0, s));
    }

    private boolean previewOnly;

    /** Intro overlay: darken the panel, type out the title, hold it, then fade it out.
     * ms is the time since the intro began. */
    private void renderIntroPhase(GuiGraphics g, Font f, int px, int py, int pw, int ph, long ms) {
        // Timeline in ms: nothing until 1500, then the panel dims to alpha 0x90 over 1000. The
        // title types from 1500 to 4000, holds until 6000 and fades over 1000. At 2750 ms a
        // 20-character title shows (int)(0.5 * 20) + 1 = 11 characters at half alpha; the + 1
        // shows the first character at once.
        long FADEIN_START = 1500, HOLD_START = 4000, FADEOUT_START = 6000;
        if (ms < FADEIN_START) return;
        float dim = Math.min(1f, (ms - FADEIN_START) / 1000f);
        g.m_280509_(px, py, px + pw, py + ph, ((int)(0x90 * dim) << 24) | 0x05);
        String title = Component.m_237115_("gui.jujutsuslop.csm.title").getString();
        int titleChars; float alpha;
        if (ms < HOLD_START) { float typed = (ms - FADEIN_START) / (float) INTRO_TYPING_MS; titleChars = Math.min((int)(typed * title.length()) + 1, title.length()); alpha = typed; }
        else if (ms < FADEOUT_START) { titleChars = title.length(); alpha = 1f; }
        else { titleChars = title.length(); alpha = 1f - Math.min(1f, (ms - FADEOUT_START) / 1000f); }
        if (alpha <= 0f) return;
        String partial = title.substring(0, titleChars);
        // The alpha is clamped to 0..255 before it is packed into the colour's top byte.
        int ac = (Math.max(0, Math.min(255, (int)(alpha * 255))) << 24) | 0xCC2222;
        float sc = 1.6f;
        double tw = f.m_92895_(title) * sc;
        // Centred on the full title's width, so the text stays in place while it types.
        float tx = (float)(px + (pw - tw) / 2.0), ty = py + ph / 2f - 6f;
        text(g, f, partial, tx, ty, sc, ac);
        // Blinking cursor while typing.
        if (titleChars < title.length() && System.currentTimeMillis() / 350L % 2L == 0)
            text(g, f, "▌", tx + f.m_92895_(partial) * sc, ty, sc, ac);
    }


    private static boolean checkIntroSeen() {
        var mc = Minecraft.m_91087_();
        // False while there is no player, so nothing is considered seen before the world loads.
        return mc.f_91074_ != null && mc.f_91074_.getPersistentData().m_128471_("jslop_csm_intro_seen");
    }

    private static void markIntroSeen() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Written to the local persistent tag as well as sent, so checks later in this session
            // see it at once.
            mc.f_91074_.getPersistentData().m_128379_("jslop_csm_intro_seen", true);
            ModNetwork.CHANNEL.sendToServer(new PacketCsmIntroSeen());
        }
    }

    /** Display name of a keybind (its bound key), for tooltip hints. */
    private static String keyName(KeyMapping k) {
        return k.m_90863_().getString();
    }

    private static String shorten(Font f, String s, int maxPx) {
        // Cuts the string to maxPx less the ellipsis width, then appends the ellipsis; for an
        // ellipsis w px wide and maxPx 100, the text keeps 100 - w px. Strings that already fit
        // are returned unchanged.
        if (f.m_92895_(s) <= maxPx) return s;
        return f.m_92834_(s, Math.max(0, maxPx - f.m_92895_("…"))) + "…";
    }

    private static void text(GuiGraphics g, Font f, String r, float x, float y, float sc, int c) {
        // Scales about (x, y), so the position is unscaled while the text's width grows by sc;
        // callers multiply measured widths by sc when they align text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(sc, sc, 1);
        g.m_280056_(f, r, 0, 0, c, false);
        g.m_280168_().m_85849_();
    }
}
