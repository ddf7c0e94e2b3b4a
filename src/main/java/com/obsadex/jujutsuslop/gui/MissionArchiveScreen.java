/*
 * Shows one grade's commission archive. The constructor collects the MissionCatalog indices whose
 * archive matches the clamped grade, preselects the first one, and decides from a bit in the
 * snapshot whether the intro plays. m_7856_ builds the list and action buttons only once the intro
 * is over. m_86600_ ends the intro when its length has passed and keeps the action button's
 * enabled state in step with blocked(). act re-checks the block and then either posts the mission
 * to the party or starts the deployment through DeploymentFeedback.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.DeploymentFeedback;
import com.obsadex.jujutsuslop.client.mission.MissionIntroFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionAction;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.party.PartyNet;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The commission archive of one grade: lists that archive's missions from MissionCatalog with the
 * server's reason each is blocked. Deploying sends progression action 7 (through the deployment
 * cinematic); from the party board the chosen mission is posted to the party instead. On a grade's
 * first visit its MissionIntroFx intro plays before the list; its backdrop stays behind the archive.
 */
public final class MissionArchiveScreen extends Screen {
    private static final int ROW_H = 24, LIST_W = 220;
    private final Screen parent;
    private final int grade;
    private final boolean posting;
    /**
     * These hold catalog indices, not positions in this list, and selected holds a catalog index
     * too.
     */
    private final List<Integer> missions = new ArrayList<>();
    private int selected = -1;
    private JslopButton action;
    private boolean intro;
    /**
     * The base time for seconds(); it is reset when the intro ends, so the backdrop's clock starts
     * from the list.
     */
    private long opened = System.nanoTime();

    public MissionArchiveScreen(Screen parent, int grade) { this(parent, grade, false); }

    public MissionArchiveScreen(Screen parent, int grade, boolean posting) {
        // The grade is clamped to 0..7 for both the title and the field, so a grade of 9 opens
        // archive 7.
        super(Component.m_237113_(MissionCatalog.GRADES[Math.max(0, Math.min(7, grade))] + " Archive"));
        this.parent = parent;
        this.grade = Math.max(0, Math.min(7, grade));
        this.posting = posting;
        List<MissionCatalog.Mission> all = MissionCatalog.all();
        for (int i = 0; i < all.size(); i++) if (all.get(i).archive() == this.grade) missions.add(i);
        // selected stays -1 when the archive has no missions.
        if (!missions.isEmpty()) selected = missions.get(0);
        // Each grade has one bit in missionIntroSeen; grade 3, for example, tests bit 8. A posting
        // screen never plays the intro.
        intro = !posting && (PacketProgressionSnapshot.client.m_128451_("missionIntroSeen") & 1 << this.grade) == 0;
    }

    /** The server's reason this mission cannot start now, or "" when it can. */
    public static String blocked(int index) {
        // Tag type 8 is NBT's string type. An index outside the list gives "", which counts as not
        // blocked.
        ListTag blocks = PacketProgressionSnapshot.client.m_128437_("missionBlocks", 8);
        return index >= 0 && index < blocks.size() ? blocks.m_128778_(index) : "";
    }

    public static boolean cleared(MissionCatalog.Mission m) {
        // Reads the flag stored under the mission's id in the missionClears compound.
        return PacketProgressionSnapshot.client.m_128469_("missionClears").m_128471_(m.id());
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // No buttons exist during the intro, so nothing in the list can be clicked until the intro
        // ends.
        if (intro) return;
        CompoundTag status = PacketProgressionSnapshot.client;
        int x = 20, y = 44;
        for (int index : missions) {
            MissionCatalog.Mission m = MissionCatalog.get(index);
            // Each row captures its own catalog index for select.
            m_142416_(new JslopButton(x, y, LIST_W, ROW_H - 4, Component.m_237113_(m.title()), b -> select(index)));
            y += ROW_H;
        }
        int dx = x + LIST_W + 16;
        // The action button is kept in a field so refresh can enable or disable it.
        action = m_142416_(new JslopButton(dx, f_96544_ - 36, 120, 20,
                Component.m_237113_(posting ? "POST TO PARTY" : "DEPLOY"), b -> act()));
        m_142416_(new JslopButton(dx + 128, f_96544_ - 36, 100, 20, Component.m_237113_("FIELD GUIDE"),
                b -> f_96541_.m_91152_(new MissionGuideScreen(this, MissionCatalog.get(selected)))));
        int supplies = status.m_128451_("missionSupplies");
        // The supplies button appears only outside posting mode and while the count is positive.
        // It sends progression action 8.
        if (!posting && supplies > 0)
            m_142416_(new JslopButton(dx + 236, f_96544_ - 36, 120, 20, Component.m_237113_("CLAIM SUPPLIES (" + supplies + ")"),
                    b -> ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(8, 0, 0))));
        m_142416_(new JslopButton(20, f_96544_ - 36, 90, 20, Component.m_237113_("< BACK"), b -> m_7379_()));
        // Sets the action button's state straight away for the preselected mission.
        refresh();
    }

    /** The intro ended or was skipped: it is reported seen so it does not play again, and the list is built. */
    private void endIntro() {
        intro = false;
        opened = System.nanoTime();
        // Action 9 with the grade tells the server the intro was seen, so it is not played again.
        ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(9, grade, 0));
        m_232761_();
    }

    private double seconds() { return (System.nanoTime() - opened) / 1e9; }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // 32 is GLFW's space key code: during the intro it skips ahead, and every other key goes
        // to the superclass.
        if (intro && key == 32) { endIntro(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    private void select(int index) {
        selected = index;
        refresh();
    }

    private void refresh() {
        // Enabled only when a mission is selected and the server gives no reason to block it.
        if (action != null) action.f_93623_ = selected >= 0 && blocked(selected).isEmpty();
    }

    private void act() {
        MissionCatalog.Mission m = MissionCatalog.get(selected);
        // The block is checked again here, since the snapshot can change between the last refresh
        // and the click.
        if (m == null || !blocked(selected).isEmpty()) return;
        if (posting) {
            // Posting sends the catalog index to the party with PartyNet.POST and returns to the
            // parent screen.
            PartyNet.action(PartyNet.POST, null, selected, 0);
            f_96541_.m_91152_(parent);
        } else {
            // Deployment hands over to DeploymentFeedback with action 7 instead of sending a
            // packet directly.
            DeploymentFeedback.begin(this, 7, selected, 0, m.title());
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The intro ends on its own after MissionIntroFx.length(grade). The per-tick refresh
        // follows snapshot updates.
        if (intro && seconds() >= MissionIntroFx.length(grade)) endIntro();
        refresh();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        if (intro) {
            // Time is clamped to the intro's length, so the final frame holds until the next tick
            // ends the intro.
            MissionIntroFx.render(g, f_96547_, f_96543_, f_96544_, grade, Math.min(seconds(), MissionIntroFx.length(grade)), 0xFFD8453A);
            return;
        }
        // The mouse offsets are normalised to about -0.5..0.5 around the screen's centre.
        MissionIntroFx.backdrop(g, f_96543_, f_96544_, grade, seconds(), (mx - f_96543_ / 2.0) / f_96543_, (my - f_96544_ / 2.0) / f_96544_);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x90070509);
        g.m_280056_(f_96547_, (posting ? "POST A COMMISSION / " : "MISSION ARCHIVE / ")
                + MissionCatalog.GRADES[grade].toUpperCase(Locale.ROOT), 20, 18, 0xFFEDE6D6, false);
        if (missions.isEmpty()) g.m_280056_(f_96547_, "No commissions are filed in this archive.", 20, 44, 0xFF9A8F95, false);
        MissionCatalog.Mission m = MissionCatalog.get(selected);
        if (m != null) {
            int x = 20 + LIST_W + 16, y = 44;
            g.m_280056_(f_96547_, m.title(), x, y, 0xFFEDE6D6, false);
            g.m_280056_(f_96547_, m.typeLabel() + (cleared(m) ? " / CLEARED" : ""), x, y + 12, m.typeColor(), false);
            g.m_280056_(f_96547_, m.deploymentSummary(), x, y + 24, 0xFF9A8F95, false);
            g.m_280056_(f_96547_, m.experience() + " Experience / " + m.total() + " enemies", x, y + 36, 0xFF9A8F95, false);
            int ty = y + 54;
            // The briefing wraps to the width remaining on the right, but never narrower than 80
            // px.
            int width = Math.max(80, f_96543_ - x - 20);
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(m.briefing() == null ? "" : m.briefing()), width)) {
                // Wrapping stops above height - 70, so the briefing stays clear of the block text
                // at height - 52 and the buttons at height - 36.
                if (ty > f_96544_ - 70) break;
                g.m_280649_(f_96547_, line, x, ty, 0xFFCFC6BE, false);
                ty += 10;
            }
            String block = blocked(selected);
            if (!block.isEmpty()) g.m_280056_(f_96547_, block, x, f_96544_ - 52, 0xFFDC2A3A, false);
        }
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Closing during the intro still reports it as seen, through endIntro, before the parent
        // screen returns.
        if (intro) endIntro();
        f_96541_.m_91152_(parent);
    }
}
