/*
 * Lists the deployed spirits from ClientCsmCache after a leading None row, and sends the clicked
 * row's id to the server in a PacketCsmSelectSpirit. refresh rebuilds the entries on each m_7856_
 * and m_86600_ call and marks the row whose id matches the cached active id. m_88315_ draws the
 * panel and records the row under the pointer in hoveredIdx, which m_6375_ and
 * confirmHoveredSelection then act on. The layout and drawing steps mirror the ability screen, but
 * here the list is never empty.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmSelectSpirit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pixel-art deployed spirit commander screen.
 * Lists all currently deployed spirits,
 * plus "None" — clicking a row sends PacketCsmSelectSpirit to the server.
 * Does NOT pause the game.
 */
public final class CsmDeployedSpiritScreen extends Screen implements CsmCommandSeal {

    // ── Pixel art palette ──────────────────────────────────────────────────────
    private static final int COL_BG           = 0xF0050508;
    private static final int COL_BORDER       = 0xFF8B0000;
    private static final int COL_INNER        = 0x338B0000;
    private static final int COL_HOVER_BG     = 0x338B0000;   // subtle dark red hover
    private static final int COL_SEL_BG       = 0x558B0000;   // stronger dark red for selected
    private static final int COL_TEXT         = 0xFFAAAAAA;
    private static final int COL_HEADER       = 0xFFCC2222;
    private static final int COL_SUBHEAD      = 0xFF8B0000;
    private static final int COL_DIM          = 0xFF444444;
    private static final int COL_COMMANDED    = 0xFFFFD700;   // gold for currently commanded

    // ── Layout ─────────────────────────────────────────────────────────────────
    private static final int PANEL_W      = 270;
    private static final int ROW_H        = 20;
    private static final int PAD          = 8;
    private static final int HEADER_H     = 20;
    private static final int SUBHEAD_H    = 16;
    private static final int CORNER       = 10;

    // ── State ──────────────────────────────────────────────────────────────────
    private final List<DeployedEntry> entries = new ArrayList<>();
    /**
     * Index into entries of the row under the pointer at the last draw, or -1 for none; it is
     * cleared at the start of each draw.
     */
    private int hoveredIdx = -1;

    public CsmDeployedSpiritScreen() {
        super(Component.m_237113_("Active Spirits"));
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
    }

    /**
     * The None row is always first and carries an empty id. It is marked when the cached active id
     * is empty, so with no active spirit the first row is highlighted.
     */
    private void refresh() {
        entries.clear();
        // "None" entry
        String selUuid = ClientCsmCache.getActiveUniqueUuid();
        entries.add(new DeployedEntry("", "— None —", selUuid.isEmpty()));
        // All deployed spirits
        for (String[] d : ClientCsmCache.getDeployedSpirits()) {
            boolean commanded = d[0].equals(selUuid);
            entries.add(new DeployedEntry(d[0], d[1], commanded));
        }
    }

    // ── Render ─────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        Font font = Minecraft.m_91087_().f_91062_;
        hoveredIdx = -1;

        // This never falls below 1 because the None row is always present; two deployed spirits
        // give 3 rows and a height of 20+8+16+60+8 = 112.
        int rows      = entries.size();
        int panelH    = HEADER_H + PAD + SUBHEAD_H + rows * ROW_H + PAD;
        // Right-aligned flush to the centre-left of the screen
        int panelX    = f_96543_ / 2 - PANEL_W - 8;
        // Same placement as the ability panel: the right edge sits 8 pixels left of half of
        // f_96543_, and the panel is centred vertically against f_96544_.
        int panelY    = (f_96544_ - panelH) / 2;

        // ── Background — square frame + red pixel border ──────────────────────
        // Full top and bottom edges, corner brackets on the sides
        g.m_280509_(panelX,             panelY,                   panelX + PANEL_W, panelY + panelH,     COL_BG);
        // The top and bottom edges span the full width, while the sides get only CORNER-long,
        // one-pixel pieces at each end.
        g.m_280509_(panelX,             panelY,                   panelX + PANEL_W, panelY + 1,          COL_BORDER);
        g.m_280509_(panelX,             panelY,                   panelX + 1,       panelY + CORNER,     COL_BORDER);
        g.m_280509_(panelX + PANEL_W-1, panelY,                   panelX + PANEL_W, panelY + CORNER,     COL_BORDER);
        g.m_280509_(panelX,             panelY + panelH-1,        panelX + PANEL_W, panelY + panelH,     COL_BORDER);
        g.m_280509_(panelX,             panelY + panelH - CORNER, panelX + 1,       panelY + panelH,     COL_BORDER);
        g.m_280509_(panelX + PANEL_W-1, panelY + panelH - CORNER, panelX + PANEL_W, panelY + panelH,     COL_BORDER);

        // ── Header ────────────────────────────────────────────────────────────
        int headerTextY = panelY + (HEADER_H - font.f_92710_) / 2;
        g.m_280137_(font, "ACTIVE SPIRITS", panelX + PANEL_W / 2, headerTextY, COL_HEADER);
        g.m_280509_(panelX + CORNER, panelY + HEADER_H - 1, panelX + PANEL_W - CORNER, panelY + HEADER_H, COL_BORDER);

        // ── Sub-header ────────────────────────────────────────────────────────
        int cursor = panelY + HEADER_H + PAD;
        g.m_280056_(font, "§4ACTIVE  §8— click to command", panelX + PAD, cursor, COL_SUBHEAD, false);
        cursor += SUBHEAD_H;

        // ── Rows ──────────────────────────────────────────────────────────────
        for (int i = 0; i < entries.size(); i++) {
            DeployedEntry e = entries.get(i);
            int rowY        = cursor + i * ROW_H;
            // A pointer inside the PAD inset and within this row's 20-pixel band counts as
            // hovering; the match is stored for the click handlers.
            boolean hover   = mx >= panelX + PAD && mx < panelX + PANEL_W - PAD
                              && my >= rowY && my < rowY + ROW_H;
            if (hover) hoveredIdx = i;

            // Row background — square fill
            if (e.commanded()) {
                // Commanded rows keep the stronger fill even under the pointer.
                g.m_280509_(panelX + 1, rowY, panelX + PANEL_W - 1, rowY + ROW_H, COL_SEL_BG);
            } else if (hover) {
                g.m_280509_(panelX + 1, rowY, panelX + PANEL_W - 1, rowY + ROW_H, COL_HOVER_BG);
            }

            // Indicator dot: ● commanded, ○ available
            String prefix = e.commanded() ? "§6● §r" : (hover ? "§8○ §r" : "§8○ §r");
            int nameCol   = e.commanded() ? COL_COMMANDED : COL_TEXT;
            // Truncate long names
            String label = e.displayName();
            // Names longer than 30 characters are cut to their first 29 characters plus an
            // ellipsis.
            if (label.length() > 30) label = label.substring(0, 29) + "…";
            String s = prefix + label;

            g.m_280056_(font, s, panelX + PAD + 6,
                    rowY + (ROW_H - font.f_92710_) / 2, nameCol, false);
        }

    }

    // ── Interactions ────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The index is bounds-checked because refresh may have changed entries after the draw that
        // set hoveredIdx; other buttons, or no hovered row, go to the base handler.
        if (button == 0 && hoveredIdx >= 0 && hoveredIdx < entries.size()) {
            selectEntry(hoveredIdx);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /** Confirms the currently hovered row, if any. */
    public void confirmHoveredSelection() {
        if (hoveredIdx >= 0 && hoveredIdx < entries.size()) selectEntry(hoveredIdx);
    }

    private void selectEntry(int idx) {
        // Choosing None sends its empty id. The row markings stay as they are until a later
        // refresh reads a changed active id from the cache.
        ModNetwork.CHANNEL.sendToServer(new PacketCsmSelectSpirit(entries.get(idx).entityUuid()));
        // Screen stays open after a selection
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6913_() { return true; }

    @Override
    public void m_280273_(GuiGraphics g) { }

    // ── Inner types ─────────────────────────────────────────────────────────────

    private record DeployedEntry(String entityUuid, String displayName, boolean commanded) {}
}
