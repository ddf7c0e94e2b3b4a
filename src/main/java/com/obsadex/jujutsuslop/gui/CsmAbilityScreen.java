/*
 * Builds a clickable list of the active spirit's abilities, or of Uzumaki extractions when
 * constructed in that mode, and sends the chosen index to the server. refresh rebuilds entries
 * from ClientCsmCache every time m_7856_ or m_86600_ runs. m_88315_ draws the panel from that list
 * and records the row under the pointer in hoveredIdx. m_6375_ and confirmHoveredSelection both
 * act on that recorded row, so a selection always uses the row found by the latest draw. The mode
 * flag, fixed at construction, picks both the data source and the packet type.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmSetAbilityIdx;
import com.obsadex.jujutsuslop.network.PacketCsmSetUzumakiIdx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pixel-art styled ability inventory for the Spirit Manipulator.
 * Lists all abilities available in the current tab:
 *  - Unique tab: the active spirit's skill list → sends PacketCsmSetAbilityIdx
 *  - Uzumaki tab: the active spirit's extractions → sends PacketCsmSetUzumakiIdx
 *
 * Clicking a row sends the selection to the server.
 * Pressing Escape closes without change.
 */
public final class CsmAbilityScreen extends Screen implements CsmCommandSeal {

    // ── Pixel art palette ──────────────────────────────────────────────────────
    private static final int COL_BG           = 0xF0050508;
    private static final int COL_BORDER       = 0xFF8B0000;
    private static final int COL_HOVER_BG     = 0x338B0000;   // subtle dark red hover
    private static final int COL_SEL_BG       = 0x558B0000;   // stronger dark red for selected
    private static final int COL_TEXT         = 0xFFAAAAAA;   // light grey
    private static final int COL_HEADER       = 0xFFCC2222;   // red header
    private static final int COL_SUBHEAD      = 0xFF8B0000;
    private static final int COL_COMMANDED    = 0xFFFFD700;   // gold for currently selected

    // ── Layout ─────────────────────────────────────────────────────────────────
    private static final int PANEL_W      = 270;
    private static final int ROW_H        = 20;
    private static final int PAD          = 8;
    private static final int HEADER_H     = 20;
    private static final int SUBHEAD_H    = 16;
    private static final int CORNER       = 10;

    // ── State ──────────────────────────────────────────────────────────────────
    private final List<AbilityEntry> entries = new ArrayList<>();
    /**
     * Index into entries of the row under the pointer at the last draw, or -1 for none; it is
     * reset at the start of every draw.
     */
    private int hoveredIdx = -1;
    /**
     * When true the screen uses the Uzumaki labels and PacketCsmSetUzumakiIdx; when false it uses
     * the active spirit's skills and PacketCsmSetAbilityIdx.
     */
    private final boolean isUzumakiMode;

    public CsmAbilityScreen() { this(false); }

    public CsmAbilityScreen(boolean isUzumakiMode) {
        // The title text is picked once here, so a later change to the permanent flag only shows
        // in the header text that m_88315_ reads from the cache on every draw.
        super(Component.m_237113_(isUzumakiMode
                ? (ClientCsmCache.getUzumakiIsPermanent() ? "Rika's Vault" : "Uzumaki Extracts") : "Spirit Abilities"));
        this.isUzumakiMode = isUzumakiMode;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        refresh();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        refresh();
        // Auto-close (escape) if the relevant cache becomes empty
        if (isUzumakiMode) {
            // Volatile Uzumaki mode: close when extractions expire
            if (!ClientCsmCache.getUzumakiIsPermanent() && ClientCsmCache.getUzumakiLabels().isEmpty())
                Minecraft.m_91087_().m_91152_(null);
        } else {
            // Outside Uzumaki mode the screen closes as soon as no active spirit entry is cached,
            // whatever the skill count.
            if (ClientCsmCache.getActiveUniqueEntry() == null)
                Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * Rebuilds entries from scratch on every call, so the rows follow the cache. Each entry keeps
     * the cache index to send, a label numbered from 1, and whether that index equals the cached
     * selection.
     */
    private void refresh() {
        entries.clear();
        if (isUzumakiMode) {
            List<String> labels = ClientCsmCache.getUzumakiLabels();
            List<String> groupHeaders = ClientCsmCache.getUzumakiGroupHeaders();
            List<Integer> groupSizes  = ClientCsmCache.getUzumakiGroupSizes();
            int selectedUzumaki = ClientCsmCache.getSelectedUzumaki();
            // With group headers present, the labels are split in order into consecutive runs of
            // groupSizes, and flatIdx runs across the groups so it stays the index into labels.
            // For example, headers A and B with sizes 2 and 1 give the rows 1. [A] x, 2. [A] y, 3.
            // [B] z for indices 0, 1 and 2. Labels beyond the summed sizes are not listed, and
            // neither are groups beyond the shorter of the two lists.
            if (!groupHeaders.isEmpty()) {
                int flatIdx = 0;
                for (int g = 0; g < groupHeaders.size() && g < groupSizes.size(); g++) {
                    String header = groupHeaders.get(g);
                    int gSize = groupSizes.get(g);
                    for (int a = 0; a < gSize && flatIdx < labels.size(); a++, flatIdx++) {
                        String lbl = "[" + header + "] " + labels.get(flatIdx);
                        entries.add(new AbilityEntry(flatIdx, (flatIdx + 1) + ". " + lbl, flatIdx == selectedUzumaki));
                    }
                }
            } else {
                // Without headers every label gets one row, shown numbered from 1 while the stored
                // index starts at 0.
                for (int i = 0; i < labels.size(); i++)
                    entries.add(new AbilityEntry(i, (i + 1) + ". " + labels.get(i), i == selectedUzumaki));
            }
        } else {
            CsmTabEntry spirit = ClientCsmCache.getActiveUniqueEntry();
            // With no spirit, or a skill count of zero, entries stays empty and the draw shows the
            // empty-list message instead of rows.
            if (spirit == null || spirit.skillCount == 0) return;
            int selectedAbility = ClientCsmCache.getSelectedAbility();
            for (int i = 0; i < spirit.skillCount; i++) {
                entries.add(new AbilityEntry(i, (i + 1) + ". " + spirit.abilityLabel(i), i == selectedAbility));
            }
        }
    }

    // ── Render ─────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        Font font = Minecraft.m_91087_().f_91062_;
        hoveredIdx = -1;

        // Calculate total height: header, sub-header, one row per entry and bottom padding.
        // Show at least one row so the header is always visible.
        int rows      = Math.max(1, entries.size());
        // rows is at least 1 so an empty list still leaves room for its message row; with 3
        // entries the height is 20+8+16+60+8 = 112.
        int panelH    = HEADER_H + PAD + SUBHEAD_H + rows * ROW_H + PAD;
        // Right-aligned flush to the centre-left of the screen
        int panelX    = f_96543_ / 2 - PANEL_W - 8;
        // The panel's right edge sits 8 pixels left of half of f_96543_, so an f_96543_ of 640
        // gives a panelX of 42; the panel is centred vertically against f_96544_.
        int panelY    = (f_96544_ - panelH) / 2;

        // ── Background ────────────────────────────────────────────────────────
        // Square frame: full top and bottom edges, corner brackets on the sides
        g.m_280509_(panelX,             panelY,                   panelX + PANEL_W, panelY + panelH,     COL_BG);
        // The border strips are one pixel thick: full edges top and bottom, and CORNER-long pieces
        // at both ends of each side, leaving the middle of the sides open.
        g.m_280509_(panelX,             panelY,                   panelX + PANEL_W, panelY + 1,          COL_BORDER);
        g.m_280509_(panelX,             panelY,                   panelX + 1,       panelY + CORNER,     COL_BORDER);
        g.m_280509_(panelX + PANEL_W-1, panelY,                   panelX + PANEL_W, panelY + CORNER,     COL_BORDER);
        g.m_280509_(panelX,             panelY + panelH-1,        panelX + PANEL_W, panelY + panelH,     COL_BORDER);
        g.m_280509_(panelX,             panelY + panelH - CORNER, panelX + 1,       panelY + panelH,     COL_BORDER);
        g.m_280509_(panelX + PANEL_W-1, panelY + panelH - CORNER, panelX + PANEL_W, panelY + panelH,     COL_BORDER);

        // ── Header ────────────────────────────────────────────────────────────
        int headerTextY = panelY + (HEADER_H - font.f_92710_) / 2;
        String headerText = isUzumakiMode
                ? (ClientCsmCache.getUzumakiIsPermanent() ? "RIKA'S VAULT" : "UZUMAKI EXTRACTS")
                : "SPIRIT ABILITIES";
        g.m_280137_(font, headerText, panelX + PANEL_W / 2, headerTextY, COL_HEADER);
        // A one-pixel divider under the header, inset by CORNER from each side.
        g.m_280509_(panelX + CORNER, panelY + HEADER_H - 1, panelX + PANEL_W - CORNER, panelY + HEADER_H, COL_BORDER);

        // ── Sub-header label ──────────────────────────────────────────────────
        int cursor = panelY + HEADER_H + PAD;
        // The § sequences are formatting codes inside the text, so parts of the line take colours
        // other than COL_SUBHEAD.
        String subhead = isUzumakiMode
                ? (ClientCsmCache.getUzumakiIsPermanent() ? "§4VAULT  §8— click to select" : "§4EXTRACTS  §8— click to select")
                : "§4ABILITIES  §8— click to select";
        g.m_280056_(font, subhead, panelX + PAD, cursor, COL_SUBHEAD, false);
        cursor += SUBHEAD_H;

        // ── Ability rows ──────────────────────────────────────────────────────
        if (entries.isEmpty()) {
            // The vault wording appears only in Uzumaki mode with the permanent flag set; every
            // other empty case shows the generic text.
            String emptyMsg = (isUzumakiMode && ClientCsmCache.getUzumakiIsPermanent())
                    ? "§8Rika's vault is empty." : "§8No abilities discovered.";
            g.m_280137_(font, emptyMsg, panelX + PANEL_W / 2,
                    cursor + (ROW_H - font.f_92710_) / 2, 0xFF444444);
        } else {
            for (int i = 0; i < entries.size(); i++) {
                AbilityEntry e = entries.get(i);
                int rowY        = cursor + i * ROW_H;
                // Only the area inset by PAD on each side counts, so a pointer over the panel's
                // edge matches no row; a match is kept for the click handlers.
                boolean hover   = mx >= panelX + PAD && mx < panelX + PANEL_W - PAD
                                  && my >= rowY && my < rowY + ROW_H;
                if (hover) hoveredIdx = i;

                // Row background — square fill
                if (e.selected()) {
                    // A selected row keeps its stronger fill even while hovered.
                    g.m_280509_(panelX + 1, rowY, panelX + PANEL_W - 1, rowY + ROW_H, COL_SEL_BG);
                } else if (hover) {
                    g.m_280509_(panelX + 1, rowY, panelX + PANEL_W - 1, rowY + ROW_H, COL_HOVER_BG);
                }

                // Icon
                String prefix = e.selected() ? "§6● §r" : (hover ? "§8○ §r" : "§8○ §r");
                int nameCol = e.selected() ? COL_COMMANDED : COL_TEXT;

                // Name — truncate if too long
                String label = e.displayName();
                // The limit counts the whole display name, including the number and any group
                // prefix; a 35-character name becomes its first 29 characters plus one ellipsis,
                // 30 in all.
                if (label.length() > 30) label = label.substring(0, 29) + "…";
                String s = prefix + label;
                g.m_280056_(font, s,
                        panelX + PAD + 6,
                        rowY + (ROW_H - font.f_92710_) / 2,
                        nameCol, false);
            }
        }
    }

    // ── Interactions ───────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // hoveredIdx comes from the last draw and entries may have been rebuilt since, so it is
        // bounds-checked; other buttons, or a click on no row, go to the base handler.
        if (button == 0 && hoveredIdx >= 0 && hoveredIdx < entries.size()) {
            selectEntry(hoveredIdx);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /** Confirms the currently hovered row, if any. */
    public void confirmHoveredSelection() {
        // Acts like a left click on the recorded row, but with no button check and no fallback
        // when nothing is hovered.
        if (hoveredIdx >= 0 && hoveredIdx < entries.size()) {
            selectEntry(hoveredIdx);
        }
    }

    private void selectEntry(int idx) {
        // The entry's stored cache index is sent rather than the row position; in both modes the
        // two match, because rows are built in index order from 0.
        int abilityIdx = entries.get(idx).abilityIdx();
        if (isUzumakiMode) {
            ModNetwork.CHANNEL.sendToServer(new PacketCsmSetUzumakiIdx(abilityIdx));
        } else {
            ModNetwork.CHANNEL.sendToServer(new PacketCsmSetAbilityIdx(abilityIdx));
        }
        // Screen stays open after a selection
    }
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6913_() { return true; }

    @Override
    public void m_280273_(GuiGraphics g) { }  // no vanilla overlay

    // ── Inner types ────────────────────────────────────────────────────────────

    private record AbilityEntry(int abilityIdx, String displayName, boolean selected) {}
}
