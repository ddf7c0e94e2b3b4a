/*
 * Draws the party roster as a sidebar panel on the in-game HUD. render builds a View from
 * PartyClient's live members and the progression snapshot, and drawSample builds one from a fixed
 * roster for the layout editor; both pass it to draw. draw places and scales the panel from
 * PartyHudSettings, body paints the frame, header, ember column and ambient motes, and row paints
 * each member. The mote list, the last frame time and the spawn accumulator are static, so every
 * caller shares them and they carry over from frame to frame.
 */
package com.obsadex.jujutsuslop.client.party;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.ModConfigs;
import com.obsadex.jujutsuslop.client.PartyHudSettings;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.gui.HudLayoutScreen;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.PartyScaling;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/**
 * The party roster as a narrow in-game sidebar. Every member sits in a ring of
 * live CE pressure; below the name runs an HP bar and a CE bar; the leader wears
 * a crown; a member in your world wears a distance and a bearing; a member
 * elsewhere wears a status instead. A drifting ember column runs down the spine.
 */
public final class PartyHud {

    /**
     * Panel width in unscaled units; the panel backdrop, the header's right-aligned count and the
     * top accent line are laid out against it.
     */
    public static final int W = 168;
    /**
     * Vertical pitch of one member row; the panel height and each row's y come from multiples of
     * it.
     */
    public static final int ROW = 24;
    /**
     * Y of the first row, which body moves down 8 more when a threat line is shown.
     */
    public static final int TOP = 20;
    /**
     * Most lines the roster shows, counting the overflow line that takes the place of the last
     * member row.
     */
    public static final int MAX_ROWS = 7;

    /**
     * hp, ghost and ce are drawn as fractions of a full bar or arc (the CE arc sweeps sweep * ce).
     * distance is -1 when the member is not in this world, and row uses that value to pick a
     * status instead of metres.
     */
    public record Row(UUID id, String name, double hp, double ghost, double ce,
                      double sinceHit, double sinceHeal,
                      boolean hr, boolean leader, boolean pvp, boolean duel,
                      boolean yielding, boolean dead, boolean online, boolean sameWorld,
                      boolean mission, double distance, double bearing, int ping) {}

    /**
     * more is the number of members named by the "+N MORE" line, or 0 when every member has a row.
     */
    public record View(String name, int crest, int online, int total,
                       String threat, boolean selfPvp, List<Row> rows, int more) {}

    /**
     * Live ambient motes, each held as {x, y, vx, vy, age, life}.
     */
    private static final List<double[]> MOTES = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Time of the previous body call, kept to get the frame step; -1 marks that no frame has been
     * drawn yet.
     */
    private static double lastT = -1;
    /**
     * Fractional mote spawns left over from earlier frames.
     */
    private static double carry;

    public static void render(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when there is no player, when the options flag is set, or while the layout
        // editor is open, since that screen draws its own sample.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ instanceof HudLayoutScreen) return;
        PartyClient.Party party = PartyClient.party();
        if (party == null) return;

        boolean self = ModConfigs.PARTY_HUD_SELF.get();
        List<Row> rows = new ArrayList<>();
        UUID me = PartyClient.self();
        for (PartyClient.Member m : party.members()) {
            // The local player is left out unless the config asks to show yourself.
            if (!self && m.id().equals(me)) continue;
            // The smoothed values come back in Row order: hp, ghost, ce, time since hit, time
            // since heal.
            double[] s = PartyClient.smooth(m);
            boolean same = PartyClient.sameWorld(m);
            // Distance is only asked for when the member shares this world, and -1 stands in
            // otherwise.
            rows.add(new Row(m.id(), m.name(), s[0], s[1], s[2], s[3], s[4],
                    m.hr(), m.id().equals(party.leader()), m.pvp(), m.duel(),
                    m.yielding(), m.dead(), m.online(), same, m.mission(),
                    same ? PartyClient.distance(m) : -1,
                    PartyClient.bearing(m), m.ping()));
        }
        // Overflow keeps MAX_ROWS - 1 members and adds one summary line. With 10 members, more =
        // 3, indexes 6 to 9 are cleared, and the View gets 3 + 1 = 4. With exactly 7 members
        // nothing is cut.
        int more = Math.max(0, rows.size() - MAX_ROWS);
        if (more > 0) rows.subList(MAX_ROWS - 1, rows.size()).clear();

        // the quest line rides the progression snapshot
        CompoundTag quest = PacketProgressionSnapshot.client.m_128469_("quest");
        // The operation line appears only when the quest counts more than one sorcerer, and it
        // shows PartyScaling's threat factor for that count.
        int crew = quest.m_128451_("party");
        String threat = crew > 1 ? String.format(Locale.ROOT,
                "OPERATION  /  %d SORCERERS  /  THREAT x%.2f", crew, PartyScaling.threat(crew)) : "";
        // The local member's own PvP flag switches the whole panel's accent and adds the warning
        // line.
        PartyClient.Member mine = party.member(me);
        View view = new View(party.name(), party.crest(), party.online(), party.members().size(),
                threat, mine != null && mine.pvp(), rows, more > 0 ? more + 1 : 0);
        draw(g, g.m_280182_(), g.m_280206_(), view, PartyHudSettings.load(), PartyClient.now());
    }

    /** Hardcoded sample roster for the layout editor. */
    public static void drawSample(GuiGraphics g, int sw, int sh, int style, double t, PartyHudSettings settings) {
        // wave swings between 0 and 1, so the second sample's HP pulses between 0.55 and 0.65.
        double wave = 0.5 + 0.5 * Math.sin(t * 0.8);
        // The three members show the different row states. Style 2 puts the first at low HP behind
        // a lagging ghost value, just hit, and the third dead. Style 1 makes the second flagged
        // for PvP with a heal flash repeating every 2 seconds. Any other style shows the third
        // offline.
        List<Row> rows = List.of(
                new Row(new UUID(1, 1), "Kasumi", style == 2 ? 0.22 : 0.86, style == 2 ? 0.48 : 0.86, 0.64,
                        style == 2 ? 0.2 : 9, 9, false, true, false, false, false, false, true, true, false, 12, 0.6, 40),
                new Row(new UUID(2, 2), "Todo_Aoi", 0.55 + 0.1 * wave, 0.70, 0.30, 9, style == 1 ? t % 2.0 : 9, true,
                        false, style == 1, false, false, false, true, true, false, 48, -1.9, 60),
                new Row(new UUID(3, 3), "Panda", 0.0, 0.0, 0.0, 9, 9, false, false, false, false, false, style == 2,
                        style != 2, false, true, -1, 0, 0));
        // Style 1 also shows the threat line and the local PvP accent, so the editor can preview
        // the tallest header.
        draw(g, sw, sh, new View("Covenant of Kasumi", 0, 3, 4,
                style == 1 ? "OPERATION  /  4 SORCERERS  /  THREAT x3.25" : "", style == 1, rows, 0), settings, t);
    }

    public static void draw(GuiGraphics g, int sw, int sh, View v, PartyHudSettings settings, double t) {
        // Zero or negative opacity draws nothing at all, not even the motes, so the mote
        // simulation pauses too.
        if (settings.opacity() <= 0) return;
        PartyHudSettings.Bounds b = settings.bounds(sw, sh);
        g.m_280262_();
        // The opacity is applied as a global shader tint on everything body draws. It is reset to
        // opaque white at the end so later HUD drawing is not faded.
        RenderSystem.setShaderColor(1, 1, 1, (float) settings.opacity());
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(b.x(), b.y(), 0);
        // Everything in body and row is laid out in unscaled panel units from (0, 0), and this
        // transform moves and sizes it as a whole.
        g.m_280168_().m_85841_((float) b.scale(), (float) b.scale(), 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        body(g, v, t);
        g.m_280262_();
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // Restores the default blend and turns depth testing back on after the glow passes.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private static void body(GuiGraphics g, View v, double t) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The overflow line counts as a display line, so the panel grows to fit it.
        int shown = v.rows().size() + (v.more() > 0 ? 1 : 0);
        // Example height: three rows and no threat gives 20 + 3 * 24 + 4 = 96, and a threat line
        // adds 10. An empty roster still keeps one row's height for the "AWAITING SORCERERS" text.
        double h = 20 + Math.max(1, shown) * ROW + 4 + (v.threat().isEmpty() ? 0 : 10);
        int accent = v.selfPvp() ? 0xFFA45CFF : 0xFFDC2A3A;
        // The step is 0 on the first frame or when t runs backward, for example when the live
        // clock and the editor's sample time take turns. It is capped at 0.05 s, so a long stall
        // neither bursts out motes nor flings them far.
        double dt = lastT < 0 || t < lastT ? 0 : Math.min(0.05, t - lastT);
        lastT = t;

        // panel backdrop and the left rail
        g.m_280024_(0, 0, W, (int) h, 0, 0);
        // Two angled fills: the main panel, whose bottom-right corner is cut off, and a lighter
        // 6-unit rail along the left edge.
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF07050A, 0.62), 6, 0, W, 0, W, h - 6, 0, h);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF07050A, 0.38), 0, 6, 6, 0, 6, h, 0, h);

        // accent glow along the panel edges
        DefenseFx.beginGlow(g);
        DefenseFx.gquad(0, 0, 100.8, 0, 100.8, h, 0, h, DefenseFx.alpha(accent, 0.06),
                DefenseFx.alpha(accent, 0), DefenseFx.alpha(accent, 0), DefenseFx.alpha(accent, 0.04));
        DefenseFx.line(6, 0, W, 0, 1, DefenseFx.alpha(accent, 0.6));
        DefenseFx.line(0, h, W * 0.7, h, 1, DefenseFx.alpha(accent, 0.25));
        DefenseFx.endGlow();

        // crest + name
        TechniqueSigilArt.fill(g, DefenseFx.alpha(accent, 0.9), 5, 3, 17, 3, 17, 15, 5, 15);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF14080A, 0.9), 6.5, 4.5, 15.5, 4.5, 15.5, 13.5, 6.5, 13.5);
        // floorMod keeps the crest index in range for any int, negatives included.
        PartyFx.sigil(g, 11, 9, 4, Math.floorMod(v.crest(), PartyFx.CRESTS), DefenseFx.alpha(0xFFFFE8E8, 1), 0.9);
        // The name is cut to 150 font units before the 0.72 scale, so it fills about 108 units on
        // screen.
        String name = font.m_92834_(v.name().toUpperCase(Locale.ROOT), 150);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(22f, 5f, 0f);
        g.m_280168_().m_85841_(0.72f, 0.72f, 1f);
        MissionUi.spaced(g, font, name, 0, 0, DefenseFx.alpha(0xFFEDE6D6, 0.95), 1, 1, 1);
        g.m_280168_().m_85849_();

        // count
        String count = v.online() + "/" + v.total();
        g.m_280168_().m_85836_();
        // Right-aligns the count: the scaled text width is subtracted so the count ends 6 units
        // from the panel edge.
        g.m_280168_().m_85837_(W - 6 - font.m_92895_(count) * 0.7, 5, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280056_(font, count, 0, 0, DefenseFx.alpha(0xFF9A8F95, 0.9), false);
        g.m_280168_().m_85849_();

        // self-PvP warning
        if (v.selfPvp()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(22f, 13f, 0f);
            g.m_280168_().m_85841_(0.55f, 0.55f, 1f);
            // The warning pulses between 0.6 and 1.0 alpha, five radians per second.
            g.m_280056_(font, "PVP MODE  /  OATH SEVERED", 0, 0, DefenseFx.alpha(accent, 0.8 + 0.2 * Math.sin(t * 5)), false);
            g.m_280168_().m_85849_();
        }

        double y0 = TOP;
        if (!v.threat().isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(8f, 19f, 0f);
            g.m_280168_().m_85841_(0.55f, 0.55f, 1f);
            g.m_280056_(font, v.threat(), 0, 0, DefenseFx.alpha(0xFFE8C46A, 0.9), false);
            g.m_280168_().m_85849_();
            y0 += 8;
        }

        // ── the ember column down the spine ────
        int last = Math.max(1, v.rows().size());
        double tx = 18;
        double ty0 = 15;
        // The column ends at the ring centre of the last row (row y + 11), so it joins every
        // member's ring.
        double ty1 = y0 + (last - 1) * ROW + 11;
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 18; i++) {
            double u0 = i / 18.0, u1 = (i + 1) / 18.0;
            double ya = ty0 + (ty1 - ty0) * u0, yb = ty0 + (ty1 - ty0) * u1;
            // Each of the 18 segments sways sideways by up to 1.2 units, following a sine wave
            // that travels with time.
            double xa = tx + Math.sin(u0 * 9 + t * 1.4) * 1.2, xb = tx + Math.sin(u1 * 9 + t * 1.4) * 1.2;
            DefenseFx.line(xa, ya, xb, yb, 4, DefenseFx.alpha(accent, 0.12));
            DefenseFx.line(xa, ya, xb, yb, 1.1, DefenseFx.alpha(accent, 0.8));
        }
        for (int k = 0; k < 2; k++) {
            // Two sparks run down the column half a cycle apart, each taking about 2.9 s (1 /
            // 0.35) per pass. The sin(PI * u) alpha makes them fade in at the top and out at the
            // bottom.
            double u = (t * 0.35 + k * 0.5) % 1.0;
            double py = ty0 + (ty1 - ty0) * u;
            DefenseFx.dot(tx, py, 6, DefenseFx.alpha(accent, 0.5 * Math.sin(Math.PI * u)));
            DefenseFx.dot(tx, py, 1.8, DefenseFx.alpha(0xFFFFFFFF, 0.8 * Math.sin(Math.PI * u)));
        }
        DefenseFx.endGlow();

        for (int i = 0; i < v.rows().size(); i++) {
            row(g, font, v.rows().get(i), y0 + i * ROW, t, i);
        }
        if (v.more() > 0) {
            double y = y0 + v.rows().size() * ROW;
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(34, y + 7, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280056_(font, "+" + v.more() + " MORE IN THE PARTY MENU", 0, 0, DefenseFx.alpha(0xFF9A8F95, 0.85), false);
            g.m_280168_().m_85849_();
        }
        if (v.rows().isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(34, y0 + 7, 0);
            g.m_280168_().m_85841_(0.72f, 0.72f, 1f);
            g.m_280056_(font, "AWAITING SORCERERS", 0, 0, DefenseFx.alpha(0xFF9A8F95, 0.7 + 0.3 * Math.sin(t * 2)), false);
            g.m_280168_().m_85849_();
        }

        // Three motes are spawned per second of frame time. With the 0.05 s cap, carry gains at
        // most 0.15 per frame, so the loop adds at most one mote per frame once carry is under 1,
        // and the list never grows past 40.
        carry += dt * 3;   // ambient motes
        while (carry >= 1) {
            carry -= 1;
            // Motes start just below the column's foot, drift up at 10 to 20 units per second with
            // a small sideways speed, and live 1.5 to 2.5 s.
            if (MOTES.size() < 40) MOTES.add(new double[]{tx + (RANDOM.nextDouble() - 0.5) * 6, ty1 + 4,
                    (RANDOM.nextDouble() - 0.5) * 4, -10 - RANDOM.nextDouble() * 10, 0, 1.5 + RANDOM.nextDouble()});
        }
        DefenseFx.beginGlow(g);
        // The list is walked backward so removing an index does not skip the next mote. A mote is
        // dropped when its life runs out or it rises above the column's top.
        for (int i = MOTES.size() - 1; i >= 0; i--) {
            double[] p = MOTES.get(i);
            p[4] += dt;
            if (p[4] > p[5] || p[1] < ty0) {
                MOTES.remove(i);
                continue;
            }
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            // The alpha follows sin(PI * age / life), so a mote fades in and then back out over
            // its life.
            double f = Math.sin(Math.PI * p[4] / p[5]);
            DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(accent, 0.45 * f));
        }
        DefenseFx.endGlow();
    }

    private static void row(GuiGraphics g, Font font, Row r, double y, double t, int index) {
        // Offline and dead members are both drawn greyed out, but the status text and the vitals
        // still tell the two apart.
        boolean gone = !r.online() || r.dead();
        double cx = 18, cy = y + 11;
        int ring = r.pvp() ? 0xFFA45CFF : r.duel() ? 0xFFFF5A5A : 0xFF6FA8FF;
        // The hit flash fades linearly over 0.6 s. For example, sinceHit = 0.3 gives hit = 0.5,
        // and the ripple below then has radius 12 + 0.5 * 10 = 17.
        double hit = r.sinceHit() < 0.6 ? 1 - r.sinceHit() / 0.6 : 0;

        // ── the ring: faint track · live ce arc · heavenly restriction · hit flare · yielding ticks ──
        DefenseFx.beginGlow(g);
        // The ring starts at 135° and spans 270°, which leaves a quarter gap at the bottom.
        double a0 = Math.PI * 0.75, sweep = Math.PI * 1.5;
        DefenseFx.arc(cx, cy, 11, 12.6, a0, a0 + sweep, DefenseFx.alpha(0xFF9FB3BE, 0.1), DefenseFx.alpha(0xFF9FB3BE, 0.05));
        // Heavenly restriction replaces the CE arc with a full gold arc. CE at or below 0.005
        // draws no arc, to avoid a sliver.
        if (!gone && !r.hr() && r.ce() > 0.005) {
            DefenseFx.arc(cx, cy, 10.8, 12.8, a0, a0 + sweep * r.ce(), DefenseFx.alpha(ring, 0.85), DefenseFx.alpha(ring, 0.45));
        }
        if (!gone && r.hr()) {
            DefenseFx.arc(cx, cy, 10.8, 12.8, a0, a0 + sweep, DefenseFx.alpha(0xFFE8C46A, 0.55), DefenseFx.alpha(0xFFE8C46A, 0.25));
        }
        if (hit > 0) {   // the hit ripples outward from the ring
            double rr = 12 + (1 - hit) * 10;
            DefenseFx.arc(cx, cy, rr - 1, rr + 1, 0, Math.PI * 2, DefenseFx.alpha(0xFFFF4050, 0.8 * hit), DefenseFx.alpha(0xFFFF4050, 0));
        }
        if (r.yielding()) {
            for (int k = 0; k < 6; k++) {
                // Six short arcs 60° apart turn at 4 radians per second around the outside of the
                // ring.
                double a = t * 4 + k * Math.PI / 3;
                DefenseFx.arc(cx, cy, 14, 15.2, a, a + 0.5, DefenseFx.alpha(0xFFFFFFFF, 0.85), DefenseFx.alpha(0xFFFFFFFF, 0.3));
            }
        }
        // The core glow grows brighter while a hit is fresh.
        DefenseFx.dot(cx, cy, 13, DefenseFx.alpha(gone ? 0xFF404048 : 0xFFDC2A3A, 0.18 + 0.25 * hit));
        DefenseFx.endGlow();

        // ward stone with the member's face
        DefenseFx.poly(g, DefenseFx.alpha(gone ? 0xFF2A262C : 0xFF1A0E12, 0.95), cx, cy - 9.5, cx + 9.5, cy, cx, cy + 9.5, cx - 9.5, cy);
        // The face is drawn at half strength for offline or dead members.
        PartyFx.face(g, r.id(), cx - 6, cy - 6, 12, gone ? 0.55 : 1.0, gone);
        DefenseFx.beginGlow(g);
        int edge = gone ? 0xFF5A5560 : r.pvp() ? 0xFFA45CFF : 0xFFDC2A3A;
        DefenseFx.line(cx, cy - 9.5, cx + 9.5, cy, 1, DefenseFx.alpha(edge, 0.9));
        DefenseFx.line(cx + 9.5, cy, cx, cy + 9.5, 1, DefenseFx.alpha(edge, 0.9));
        DefenseFx.line(cx, cy + 9.5, cx - 9.5, cy, 1, DefenseFx.alpha(edge, 0.9));
        DefenseFx.line(cx - 9.5, cy, cx, cy - 9.5, 1, DefenseFx.alpha(edge, 0.9));
        // leader crown above the diamond
        if (r.leader()) {
            double by = cy - 13;
            DefenseFx.line(cx - 4, by, cx + 4, by, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx - 4, by, cx - 4, by - 3, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx + 4, by, cx + 4, by - 3, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx - 4, by - 3, cx - 1.5, by - 1, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx + 4, by - 3, cx + 1.5, by - 1, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx - 1.5, by - 1, cx, by - 4, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(cx + 1.5, by - 1, cx, by - 4, 1, DefenseFx.alpha(0xFFE8C46A, 0.95));
        }
        // dead — the face crossed out
        if (r.dead()) {
            DefenseFx.line(cx - 6, cy - 6, cx + 6, cy + 6, 2, DefenseFx.alpha(0xFFFF3040, 0.9));
            DefenseFx.line(cx + 6, cy - 6, cx - 6, cy + 6, 2, DefenseFx.alpha(0xFFFF3040, 0.9));
        }
        DefenseFx.endGlow();

        // ── name line with tags ─────────────────────────────────────────────
        double nx = 34;
        // Cut to 120 font units before the 0.78 scale. Tag positions stay in the scaled space
        // because they are drawn inside the same pose.
        String name = font.m_92834_(r.name(), 120);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(nx, y + 1.5, 0);
        g.m_280168_().m_85841_(0.78f, 0.78f, 1f);
        g.m_280056_(font, name, 0, 0, DefenseFx.alpha(gone ? 0xFF5E5459 : 0xFFEDE6D6, 1), false);
        int tagX = font.m_92895_(name) + 4;
        if (r.pvp()) {
            g.m_280056_(font, "PVP", tagX, 0, DefenseFx.alpha(0xFFA45CFF, 0.9), false);
            tagX += font.m_92895_("PVP") + 3;
        }
        // When both flags are set, DUEL follows PVP, moved past its width plus a 3-unit gap.
        if (r.duel()) g.m_280056_(font, "DUEL", tagX, 0, DefenseFx.alpha(0xFFFF6A6A, 0.95), false);
        g.m_280168_().m_85849_();

        // ── place: status or distance ────────────────────────────────
        String where = !r.online() ? "OFFLINE"
                : r.dead() ? "FALLEN"
                : r.yielding() ? "YIELDING"
                : r.distance() >= 0 ? Math.round(r.distance()) + "m"
                : r.mission() ? "IN MISSION" : "ELSEWHERE";
        g.m_280168_().m_85836_();
        // Right-aligned so the scaled text ends at x = 148, leaving room for the bearing arrow at
        // 157.
        g.m_280168_().m_85837_(148 - font.m_92895_(where) * 0.62, y + 2.5, 0);
        g.m_280168_().m_85841_(0.62f, 0.62f, 1f);
        g.m_280056_(font, where, 0, 0, DefenseFx.alpha(r.yielding() ? 0xFFFFFFFF : r.dead() ? 0xFFFF6070 : 0xFF9A8F95, 0.9), false);
        g.m_280168_().m_85849_();
        if (r.online() && !r.dead() && r.distance() >= 0) {
            DefenseFx.beginGlow(g);
            // The arrow turns green when the member is closer than 8 blocks.
            PartyFx.bearing(157, y + 5.5, 4, r.bearing(), r.distance() < 8 ? 0xFF7BE8C4 : 0xFFEDE6D6, 0.85);
            DefenseFx.endGlow();
        }

        // ── vitals: HP bar and CE bar ────────────
        if (r.online()) {
            PartyFx.bar(g, nx, y + 11, 112, 5, r.dead() ? 0 : r.hp(), r.ghost(), r.sinceHit(), r.sinceHeal(),
                    PartyFx.hpColor(r.hp()), 10, t, gone ? 0.5 : 1);
            if (r.hr()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(nx, y + 17.5, 0);
                g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
                g.m_280056_(font, "HEAVENLY RESTRICTION", 0, 0, DefenseFx.alpha(0xFFE8C46A, 0.8), false);
                g.m_280168_().m_85849_();
            } else {
                // The CE bar is 96 units long at full CE, drawn as a slanted strip. The fill is
                // skipped under half a unit so an almost empty bar shows only its track.
                double cw = 96 * r.ce();
                DefenseFx.poly(g, DefenseFx.alpha(0xFF0E1220, 0.85), nx + 1, y + 18, nx + 97, y + 18, nx + 96, y + 20, nx, y + 20);
                if (cw > 0.5) DefenseFx.poly(g, DefenseFx.alpha(ring, 0.95), nx + 1, y + 18, nx + 1 + cw, y + 18, nx + cw, y + 20, nx, y + 20);
                DefenseFx.beginGlow(g);   // slow motes riding the CE bar
                for (int k = 0; k < 3; k++) {
                    // Three motes are spaced a third of a cycle apart, and each row shifts them by
                    // 0.13 so rows don't move in step. A mote shows only inside the filled part of
                    // the bar.
                    double u = (t * 0.6 + k / 3.0 + index * 0.13) % 1.0;
                    if (u * 96 < cw) DefenseFx.dot(nx + u * 96, y + 19, 3, DefenseFx.alpha(0xFFFFFFFF, 0.35));
                }
                DefenseFx.endGlow();
            }
        }
    }

    /**
     * Only static members, so the class cannot be instantiated.
     */
    private PartyHud() {
    }
}
