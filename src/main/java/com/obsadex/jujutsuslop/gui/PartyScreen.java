/*
 * Draws an interactive party screen: a 3D ring of party members standing on a dais, a spine of
 * four tab talismans, and a side panel for the roster, the mission board, PvP and duels, and
 * invitations. Each frame, step() eases the animation state toward the current PartyClient
 * snapshot. The drawing methods then paint and also register clickable Hot rectangles in panel
 * coordinates, and the click handler replays that list. All layout uses a fixed 720×480 panel that
 * is scaled and centred on the screen. Player requests are sent through PartyNet.action; the
 * screen itself only changes local view state such as tab, selection, scroll and camera yaw.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.client.party.PartyClient;
import com.obsadex.jujutsuslop.client.party.PartyFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.party.PartyNet;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.lwjgl.glfw.GLFW;

public final class PartyScreen extends Screen {
    /**
     * Size of the virtual panel in layout units. Every coordinate below is in these units, and the
     * pose matrix scales them to screen pixels.
     */
    private static final int W = 720, H = 480;
    /**
     * Tab indices. They must stay in step with TAB_GLYPH, TAB_NAME, the tooltip array in spine(),
     * and the 1–4 key mapping, which computes the tab as key minus GLFW_KEY_1.
     */
    private static final int BOND = 0, MISSIONS = 1, CONFLICT = 2, SUMMONS = 3;
    private static final int[] TAB_GLYPH = {PartyFx.BOND, PartyFx.MISSION, PartyFx.CONFLICT, PartyFx.SUMMONS};
    private static final String[] TAB_NAME = {"BOND", "MISSIONS", "CONFLICT", "SUMMONS"};
    /**
     * One colour per archive grade, indexed by MissionCatalog grade. Callers clamp the index to
     * 0..7, so the array needs exactly eight entries.
     */
    private static final int[] GRADE_COLORS = {
            0xFF86D5AE, 0xFF77DCE7, 0xFF7EADF6, 0xFFA394EF,
            0xFFE5AD75, 0xFFE1C777, 0xFFE599CE, 0xFFDC5C76};

    /**
     * Radius of the seat ring in scene units. Seats sit at (cos a, sin a) × SEAT around the
     * origin.
     */
    private static final double SEAT = 2.6;
    /**
     * Height of the dais top. Feet, rings and embers are projected from this y, and chest, head
     * and halo heights are offsets above it.
     */
    private static final double DAIS = 0.35;
    /**
     * Side panel rectangle in panel units. PX also splits the screen for input: scrolling counts
     * only at x ≥ PX, and drag-to-turn only between 80 and PX - 6.
     */
    private static final double PX = 470, PY = 66, PW = 238, PH = 378;

    /**
     * Static, so a newly constructed screen reopens on the last tab chosen in any instance.
     */
    private static int lastTab = BOND;

    private int tab = lastTab;
    private UUID selected;
    /**
     * Panel-to-screen transform set in the init method. A screen point equals o + panelPoint ×
     * scale.
     */
    private float scale, ox, oy;
    /**
     * Creation time. It drives the open-in easing of the camera, header and panel, and the global
     * animation clock t.
     */
    private final long opened = System.nanoTime();
    /**
     * Zero until the first frame, which makes that frame's dt zero so nothing jumps on open.
     */
    private long lastFrame;
    private double t;
    private double dt;

    // Eased state.
    private double yaw = 0.25, yawTarget = 0.25;
    /**
     * Thread and knot intensity. It ramps toward 1 while bound and is capped at 0.32 while
     * unbound.
     */
    private double ignite;
    /**
     * Set to 1 whenever the member count or bound state changes, then decays linearly.
     */
    private double pulse;
    /**
     * Eased PvP tension from 0 to 1. It tints the accent colour and switches pvp threads to flow
     * lines.
     */
    private double conflict;
    /**
     * Eased 0/1 flag for being in a party, passed to the background effect.
     */
    private double bond;
    /**
     * Ring rotation that puts the local player's seat at the front. It is eased toward
     * seatOffsetTarget along the shortest arc.
     */
    private double seatOffset = -Math.PI / 2.0, seatOffsetTarget = -Math.PI / 2.0;
    /**
     * userTurned stops the idle auto-spin once the player has dragged or selected a seat.
     * confirmDisband arms the two-click disband.
     */
    private boolean dragging, userTurned, choosingGrade, confirmDisband;
    private double dragX, rosterScroll, listScroll;
    /**
     * -1 means no previous frame, so the first step() does not count as a roster change and does
     * not fire a pulse.
     */
    private int lastCount = -1;
    private boolean lastBound;

    private final Map<UUID, RemotePlayer> remotes = new HashMap<>();
    /**
     * Clickable regions collected during drawing. The list is cleared at the start of every frame,
     * so clicks are tested against the latest frame drawn.
     */
    private final List<Hot> hots = new ArrayList<>();
    /**
     * Each ember is a 6-element array: spawn x, a y slot the code does not read, spawn z, age in
     * seconds, lifetime in seconds, and a wobble phase.
     */
    private final List<double[]> embers = new ArrayList<>();
    private final Random random = new Random();
    private EditBox search;
    private String hoverTip;
    private int mx, my;

    /**
     * A clickable rectangle in panel units with its action. tip is carried but the click path only
     * reads the action.
     */
    private record Hot(double x, double y, double w, double h, Runnable action, String tip) {
        /**
         * Half-open test: the right and bottom edges are outside, so adjacent rectangles never
         * both claim a point.
         */
        boolean in(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }

    public PartyScreen() {
        super(Component.m_237113_("Party"));
    }

    /** Opens at the given tab. */
    public PartyScreen(int tab) {
        // Delegates to the default constructor for the title, then overrides the tab picked up
        // from lastTab and records the new tab in lastTab.
        this();
        this.tab = tab;
        lastTab = tab;
    }

    /**
     * Sets the tab and the grade-picker mode directly, without the sound or the scroll reset done
     * by a spine click.
     */
    public void previewTab(int tab, boolean grades) {
        this.tab = tab;
        lastTab = tab;
        this.choosingGrade = grades;
    }

    public void previewSelect(UUID id) {
        select(id);
    }

    @Override
    protected void m_7856_() {
        // Fits the panel with a 4-pixel margin on each side, keeps the aspect ratio, and clamps to
        // 0.1..1.6. Example: a 370×250 screen gives min(362/720, 242/480) = min(0.503, 0.504), so
        // scale is 0.503.
        scale = Math.max(0.1F, Math.min(1.6F, Math.min((f_96543_ - 8) / (float) W, (f_96544_ - 8) / (float) H)));
        ox = (f_96543_ - W * scale) / 2;
        oy = (f_96544_ - H * scale) / 2;
        // This method can run again, for instance on resize. The old box's text is carried into
        // the rebuilt box so the search survives.
        String keep = search == null ? "" : search.m_94155_();
        // Initial screen-space placement. The per-frame code repositions and resizes the box
        // anyway, using the current scale and a y of 106 instead of 100.
        search = new EditBox(f_96547_, (int) (ox + 484 * scale), (int) (oy + 100 * scale), (int) (210 * scale), 14,
                Component.m_237113_("Search"));
        search.m_94199_(16);
        search.m_94144_(keep);
        search.m_94182_(false);
        search.m_94202_(0xFFEDE6D6);
        search.m_257771_(Component.m_237113_("Search sorcerers...").m_130938_(s -> s.m_178520_(0x6E6268)));
        // Hidden until the SUMMONS tab is shown. The frame method toggles this flag every frame.
        search.f_93624_ = false;
        m_7787_(search);
    }

    // ----------------------------------------------------------- camera

    /** The scene camera, in panel pixels or, with screenSpace, in screen pixels. */
    private BlackFlashFx.Camera camera(boolean screenSpace) {
        // Open progress goes from 0 to 1 over 1.6 s, assuming DefenseFx.ease maps that range. Over
        // this span the camera tilts from pitch 0.44 to 0.30, moves in from distance 15.5 to 12,
        // and the centre rises from y 316 to 286.
        double open = DefenseFx.ease((System.nanoTime() - opened) / 1_000_000_000.0 / 1.6);
        double pitch = 0.44 - 0.14 * open;
        double dist = 15.5 - 3.5 * open;
        double focal = 560.0;
        double cx = 300, cy = 286 + 30 * (1 - open);
        // Screen-space cameras fold scale and offset into focal length and centre. This is used
        // for the full-screen background, which is drawn before the panel transform is pushed.
        if (screenSpace) {
            return new BlackFlashFx.Camera(yaw, pitch, dist, focal * scale, ox + cx * scale, oy + cy * scale);
        }
        // Panel-space camera, used inside the pushed pose where scaling is already applied.
        return new BlackFlashFx.Camera(yaw, pitch, dist, focal, cx, cy);
    }

    // --------------------------------------------------------------- frame

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a stall such as a lag spike or alt-tab advances the easing by
        // at most one tenth of a second.
        dt = lastFrame == 0L ? 0.0 : Math.min(0.1, (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        t = (now - opened) / 1_000_000_000.0;
        // Mouse position converted to panel units. Every hover test in the drawing code compares
        // against these.
        mx = (int) ((mouseX - ox) / scale);
        my = (int) ((mouseY - oy) / scale);

        PartyClient.Party party = PartyClient.party();
        // Easing runs before drawing so this frame uses the updated yaw, seat offset and
        // selection.
        step(party);
        // Rebuilt from scratch during drawing below. Tooltip text is also reset so that only
        // something hovered this frame shows a tip.
        hots.clear();
        hoverTip = null;

        BlackFlashFx.Camera screenCam = camera(true);
        int seats = party == null ? 0 : party.members().size();
        // Mixes the base accent up to 60% toward the PvP colour as conflict rises. At conflict 0.5
        // the mix is 0.3.
        int accent = DefenseFx.mix(0xFFDC2A3A, 0xFFA45CFF, conflict * 0.6);
        // -1 when unbound or when the selected UUID is not in the party, which the background
        // effect receives as no highlighted seat.
        int select = party != null && selected != null ? indexOf(party, selected) : -1;

        // Full-screen atmosphere, then the tablet.
        PartyFx.covenant(g, f_96543_, f_96544_, screenCam, t, seats, seatOffset, bond, conflict, pulse, ignite, select, accent);

        // Everything between this push and the pop at the end is drawn in 720×480 panel units.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);

        // Order matters. The scene goes first, then the chrome and panel on top, and the tooltip
        // last so it covers everything. The hots added last are also the first tried on click.
        scene(g, party, accent);
        header(g, party);
        spine(g, party);
        panel(g, party);
        if (hoverTip != null) {
            tip(g, hoverTip);
        }

        g.m_280168_().m_85849_();

        // The search box is drawn outside the panel transform, so its position and width are
        // recomputed in screen pixels from the current scale.
        search.f_93624_ = tab == SUMMONS && !choosingGrade;
        if (search.f_93624_) {
            search.m_252865_((int) (ox + 484 * scale));
            search.m_253211_((int) (oy + 106 * scale));
            search.m_93674_((int) (210 * scale));
            search.m_88315_(g, mouseX, mouseY, partial);
        }
    }

    private void step(PartyClient.Party party) {
        boolean bound = party != null;
        // Unbound counts as 1, matching the single lone figure the scene draws.
        int count = bound ? party.members().size() : 1;
        // A change in size or in bound state fires a pulse. Becoming bound also restarts the
        // ignite ramp from 0 so the threads draw in again.
        if (lastCount >= 0 && (count != lastCount || bound != lastBound)) {
            pulse = 1.0;
            if (bound && !lastBound) {
                ignite = 0.0;
            }
        }
        lastCount = count;
        lastBound = bound;

        // Linear decay. A full pulse fades in about 1 / 0.55 ≈ 1.8 s.
        pulse = Math.max(0, pulse - dt * 0.55);
        // Reaches 1 after 1.6 s while bound. While unbound it settles at 0.32, which is below the
        // 0.35 threshold where threads start to draw.
        ignite = Math.min(bound ? 1.0 : 0.32, ignite + dt / 1.6);
        // Exponential approach with factor 1 - e^(-3·dt), so the rate does not depend on frame
        // rate. Each second closes about 95% of the gap.
        bond += ((bound ? 1.0 : 0.0) - bond) * (1.0 - Math.exp(-dt * 3.0));

        int pvp = 0;
        boolean selfPvp = false;
        if (bound) {
            for (PartyClient.Member m : party.members()) {
                if (m.pvp()) {
                    pvp++;
                    if (m.id().equals(PartyClient.self())) {
                        selfPvp = true;
                    }
                }
            }
        }
        // Full conflict needs at least two PvP members. Being the only one in PvP gives 0.55.
        double wantConflict = pvp >= 2 ? 1.0 : selfPvp ? 0.55 : 0.0;
        conflict += (wantConflict - conflict) * (1.0 - Math.exp(-dt * 2.5));

        // Rotate the ring so the local player faces the screen, the rest continue
        // the circle; roster order changes therefore rotate everyone coherently.
        if (bound) {
            int self = indexOf(party, PartyClient.self());
            // Example: 4 members with self at index 2. The target is -π/2 - 2·(2π/4) = -3π/2, so
            // seat 2's angle becomes -3π/2 + π = -π/2, the front. A missing self (index -1) is
            // treated as index 0.
            seatOffsetTarget = -Math.PI / 2 - Math.max(0, self) * Math.PI * 2.0 / count;
        } else {
            seatOffsetTarget = -Math.PI / 2;
        }
        // Eased along the shortest arc, so a roster reorder never spins the ring more than half a
        // turn.
        seatOffset += angleDelta(seatOffset, seatOffsetTarget) * (1.0 - Math.exp(-dt * 4.0));

        // Drops a selection whose member left the party. Falling back to self below keeps the
        // sheet non-empty while bound.
        if (bound && selected != null && indexOf(party, selected) < 0) {
            selected = null;
        }
        if (bound && selected == null) {
            selected = PartyClient.self();
        }

        // Idle auto-spin of about 0.035 rad/s. It stops for good once the user has dragged or
        // selected a seat.
        if (!dragging && !userTurned) {
            yawTarget += dt * 0.035;
        }
        yaw += angleDelta(yaw, yawTarget) * (1.0 - Math.exp(-dt * 3.5));
    }

    private static double angleDelta(double from, double to) {
        // Wraps the difference into (-π, π]. Example: from 3 to -3 the raw difference is -6, which
        // this turns into about +0.283, the short way round.
        return Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    private static int indexOf(PartyClient.Party p, UUID id) {
        // Linear scan by UUID. Returns -1 when the id is absent or null, since equals(null) is
        // false.
        for (int i = 0; i < p.members().size(); i++) {
            if (p.members().get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private double seatAngle(int i, int n) {
        // max(1, n) avoids dividing by zero for an empty member list.
        return seatOffset + i * Math.PI * 2.0 / Math.max(1, n);
    }

    // --------------------------------------------------------------- scene

    private record Placed(int index, PartyClient.Member member, double[] feet, double[] chest, double[] head, double depth,
                          double k) {
    }

    private void scene(GuiGraphics g, PartyClient.Party party, int accent) {
        BlackFlashFx.Camera cam = camera(false);
        // An unbound player gets one placement at the origin with a null member, used for the lone
        // figure and the UNBOUND plate.
        int n = party == null ? 1 : party.members().size();

        // Project seats.
        ArrayList<Placed> placed = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = seatAngle(i, n);
            double x = party == null ? 0 : Math.cos(a) * SEAT;
            double z = party == null ? 0 : Math.sin(a) * SEAT;
            // The code reads the projected array as screen x and y at [0] and [1], depth for
            // sorting at [2], and a size factor at [3], which it normalises by 46 throughout.
            double[] feet = cam.project(x, DAIS, z);
            double[] chest = cam.project(x, DAIS + 1.35, z);
            double[] head = cam.project(x, DAIS + 2.2, z);
            placed.add(new Placed(i, party == null ? null : party.members().get(i), feet, chest, head, feet[2], feet[3]));
        }
        double[] knot = cam.project(0, DAIS + 2.35, 0);
        double knotK = knot[3];

        // -- Glow pass.
        DefenseFx.beginGlow(g);
        for (Placed p : placed) {
            if (p.member() == null) {
                continue;
            }
            PartyClient.Member m = p.member();
            // Of the smoothed values, the code uses [0] as the current health fill, [1] as the
            // trailing damage value, [2] as the cursed energy fill, and [3] and [4] as extra bar
            // inputs.
            double[] s = PartyClient.smooth(m);
            boolean gone = !m.online() || m.dead();

            // HP ring round the seat's feet.
            ring(cam, p.index(), n, 0.66, 1.0, 0xFF3A2A32, 0.5);
            if (!gone) {
                ring(cam, p.index(), n, 0.66, s[0], PartyFx.hpColor(s[0]), 0.9);
            }
            // Damage trail: last hit, held then drained.
            if (!gone && s[1] > s[0] + 0.005) {
                ringRange(cam, p.index(), n, 0.66, s[0], s[1], 0xFFFFFFFF, 0.7);
            }
            // CE ring, outside it.
            if (!gone) {
                // A member under heavenly restriction shows a full ring in its own colour instead
                // of a cursed energy fill.
                ring(cam, p.index(), n, 0.78, m.hr() ? 1.0 : s[2],
                        m.hr() ? 0xFFE8C46A : m.pvp() ? 0xFFA45CFF : 0xFF6FA8FF, 0.7);
            }

            // Selection: a beam rising from the selected seat.
            if (m.id().equals(selected)) {
                // The beam rises from the feet to 4.5 units above the dais. A wide faint line and
                // a thin brighter line are drawn along the same path.
                double[] top = cam.project(Math.cos(seatAngle(p.index(), n)) * SEAT, DAIS + 4.5,
                        Math.sin(seatAngle(p.index(), n)) * SEAT);
                DefenseFx.line(p.feet()[0], p.feet()[1], top[0], top[1], 14 * p.k() / 46.0,
                        DefenseFx.alpha(accent, 0.10));
                DefenseFx.line(p.feet()[0], p.feet()[1], top[0], top[1], 2.0, DefenseFx.alpha(accent, 0.35));
            }
        }

        // Threads from each member to the knot.
        double draw = DefenseFx.ease((ignite - 0.35) / 0.5);
        if (party != null) {
            for (Placed p : placed) {
                PartyClient.Member m = p.member();
                // Unlike the glow rings, only offline members count as gone here, so a dead but
                // online member keeps a full-strength thread.
                boolean gone = !m.online();
                int c = m.pvp() ? 0xFFA45CFF : accent;
                double a = draw * (gone ? 0.25 : 0.85);
                // When a PvP member stands in a charged party (conflict above 0.3), a flow line
                // replaces the usual curved thread.
                if (m.pvp() && conflict > 0.3) {
                    PartyFx.flow(p.chest()[0], p.chest()[1], knot[0], knot[1], 0xFFA45CFF, a * 0.8, t, p.index());
                } else {
                    PartyFx.thread(p.chest()[0], p.chest()[1], knot[0], knot[1], -18.0 * p.k() / 46.0, 1.3, c, a, t,
                            gone ? 0.0 : 0.45);
                }
                // Ring twine between neighbours.
                Placed next = placed.get((p.index() + 1) % n);
                if (n > 1) {
                    PartyFx.thread(p.chest()[0], p.chest()[1], next.chest()[0], next.chest()[1], 14.0, 0.8, accent,
                            a * 0.45, t + p.index(), 0.0);
                }
            }
            // Duel thread between you and your opponent.
            for (Placed p : placed) {
                // The duel line is drawn once, from the local player's own seat, and only while
                // that member is flagged as dueling.
                if (!p.member().duel() || !p.member().id().equals(PartyClient.self())) {
                    continue;
                }
                PartyClient.Duel duel = PartyClient.duel();
                if (duel == null || duel.opponent() == null) {
                    continue;
                }
                for (Placed q : placed) {
                    if (q.member().id().equals(duel.opponent())) {
                        PartyFx.flow(p.chest()[0], p.chest()[1], q.chest()[0], q.chest()[1], 0xFFFF5A5A, 0.9, t, 77);
                    }
                }
            }
        } else {
            // Unbound: loose threads drift off the lone figure.
            Placed p = placed.get(0);
            for (int k = 0; k < 3; k++) {
                double ex = p.chest()[0] + 60 * Math.sin(t * 0.4 + k * 2);
                double ey = p.chest()[1] - 90 - 20 * k;
                PartyFx.thread(p.chest()[0], p.chest()[1], ex, ey, 20.0 * Math.sin(t * 0.6 + k), 1.0, 0xFFDC2A3A,
                        0.35 - k * 0.08, t, 0.0);
            }
        }

        // The knot is dimmer when unbound (0.45 alpha factor). The last argument picks a different
        // knot style when unbound.
        PartyFx.knot(knot[0], knot[1], 38.0 * knotK / 46.0, t, accent, draw * (party == null ? 0.45 : 1.0),
                party == null ? 1 : 0);
        DefenseFx.endGlow();

        // The party crest hangs over the dais.
        if (party != null && draw > 0.1) {
            // The crest floats 3.55 units above the dais and bobs by ±2 panel units.
            double[] crestAt = cam.project(0, DAIS + 3.55, 0);
            double cs = 3.2 * crestAt[3] / 46.0;
            double cy = crestAt[1] + Math.sin(t * 1.2) * 2.0;
            DefenseFx.beginGlow(g);
            DefenseFx.dot(crestAt[0], cy, 34 * cs, DefenseFx.alpha(accent, 0.16 * draw));
            // floorMod keeps a negative crest id inside 0..CRESTS-1.
            PartyFx.sigilGlow(crestAt[0], cy, 9 * cs, Math.floorMod(party.crest(), PartyFx.CRESTS), 0xFFFFE6E6, 0.9 * draw,
                    Math.sin(t * 0.4) * 0.25);
            DefenseFx.endGlow();
        }

        // Technique emblems over each online seat's head.
        for (Placed p : placed) {
            if (p.member() == null || !p.member().online()) {
                continue;
            }
            // Each halo is projected over its own seat, so emblems follow the ring rotation.
            double[] halo = cam.project(Math.cos(seatAngle(p.index(), n)) * SEAT, DAIS + 2.95,
                    Math.sin(seatAngle(p.index(), n)) * SEAT);
            TechniqueEmblems.mark(g, halo[0], halo[1], 16 * halo[3] / 46.0, p.member().tech(),
                    DefenseFx.alpha(p.member().pvp() ? 0xFFA45CFF : 0xFFFFD6D6, 0.55 * draw),
                    DefenseFx.alpha(accent, 0.4 * draw), t, 1, 0.7);
        }

        // Figures, drawn back to front.
        placed.sort((first, second) -> Double.compare(second.depth(), first.depth()));
        int hovered = -1;
        for (Placed p : placed) {
            // Figure height in panel pixels: 1.85 × the size factor.
            double hgt = 1.85 * p.k();
            LivingEntity e = figureFor(p.member());
            float r = 1, gr = 1, b = 1;
            // Tint priority is offline, then fallen, then yielding. Yielding pulses green and blue
            // between 0.2 and 1.0 at 8 rad/s.
            if (p.member() != null && !p.member().online()) {
                r = 0.22F;
                gr = 0.20F;
                b = 0.28F;
            } else if (p.member() != null && p.member().dead()) {
                r = 0.6F;
                gr = 0.15F;
                b = 0.18F;
            } else if (p.member() != null && p.member().yielding()) {
                float f = (float) (0.6 + 0.4 * Math.sin(t * 8.0));
                r = 1;
                gr = f;
                b = f;
            }
            // Runs before each figure and once after the loop.
            RenderSystem.clear(256, Minecraft.f_91002_);
            // Figures turn up to about ±14° (57.3° × 0.25) toward the ring centre depending on
            // their angle after yaw.
            double turn = Math.toDegrees(Math.sin(seatAngle(p.index(), n) + yaw)) * 0.25;
            PartyFx.figure(g, e, p.feet()[0], p.feet()[1] + Math.sin(t * 1.3 + p.index()) * 0.8, hgt, turn, -0.05,
                    r, gr, b, 120.0F);
            if (p.member() != null) {
                // A click box half the figure's height wide, centred on the feet and reaching up
                // to the head. Only real members get one.
                hots.add(new Hot(p.feet()[0] - hgt * 0.25, p.feet()[1] - hgt, hgt * 0.5, hgt,
                        () -> select(p.member().id()), null));
            }
            // Same box as the hot, but with exclusive edges. It records the unsorted seat index so
            // the plate loop can match p.index().
            if (mx > p.feet()[0] - hgt * 0.25 && mx < p.feet()[0] + hgt * 0.25 && my > p.feet()[1] - hgt && my < p.feet()[1]) {
                hovered = p.index();
            }
        }
        RenderSystem.clear(256, Minecraft.f_91002_);

        // Name plates.
        for (Placed p : placed) {
            // Plate scale follows the size factor but is clamped to 0.55..1.1 so names stay
            // readable near and far.
            double s = Math.max(0.55, Math.min(1.1, p.k() / 46.0));
            double hx = p.head()[0];
            double hy = p.head()[1] - 24 * s;
            if (p.member() == null) {
                LocalPlayer self = f_96541_.f_91074_;
                // With no local player entity, the unbound plate falls back to the literal YOU.
                plate(g, hx, hy, s, self == null ? "YOU" : self.m_36316_().getName(), "UNBOUND", 0xFF5E5459, false, false);
                continue;
            }
            PartyClient.Member m = p.member();
            boolean leader = party != null && m.id().equals(party.leader());
            // Subtitle priority: OFFLINE, FALLEN, YIELDING, then IN OPERATION when an operation is
            // set. Otherwise it shows the rank, or the technique name when the rank is empty.
            String sub = !m.online() ? "OFFLINE" : m.dead() ? "FALLEN" : m.yielding() ? "YIELDING"
                    : m.operation().isEmpty() ? (m.rank().isEmpty() ? PartyClient.techniqueName(m.tech()).toUpperCase(Locale.ROOT)
                    : m.rank().toUpperCase(Locale.ROOT)) : "IN OPERATION";
            int col = !m.online() ? 0xFF5E5459 : m.pvp() ? 0xFFA45CFF
                    : m.id().equals(selected) || p.index() == hovered ? 0xFFEDE6D6 : 0xFFD9CFD3;
            plate(g, hx, hy, s, m.name(), sub, col, leader, m.pvp());
        }

        // Embers rising off the dais.
        if (random.nextDouble() < dt * 18.0 * (0.3 + ignite)) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = random.nextDouble() * 4.0;
            // Embers start within radius 4 of the centre at dais height, live for 2.5 to 5 s, and
            // get a random wobble phase.
            embers.add(new double[]{Math.cos(a) * r, DAIS, Math.sin(a) * r, 0, 2.5 + random.nextDouble() * 2.5,
                    random.nextDouble() * 6});
        }
        DefenseFx.beginGlow(g);
        // Reverse iteration lets expired embers be removed in place without skipping the next one.
        for (int i = embers.size() - 1; i >= 0; i--) {
            double[] e = embers.get(i);
            e[3] += dt;
            if (e[3] > e[4]) {
                embers.remove(i);
                continue;
            }
            // Embers rise 0.9 units per second of age and wobble ±0.2 in x and z.
            double y = DAIS + e[3] * 0.9;
            double x = e[0] + Math.sin(e[5] + e[3] * 1.3) * 0.2;
            double z = e[2] + Math.cos(e[5] + e[3]) * 0.2;
            double[] q = cam.project(x, y, z);
            // A half-sine over the lifetime fades each ember in and back out, so it is zero at
            // birth and at death.
            double f = Math.sin(Math.PI * e[3] / e[4]);
            DefenseFx.dot(q[0], q[1], 2.4 * q[3] / 46.0, DefenseFx.alpha(accent, 0.65 * f));
        }
        DefenseFx.endGlow();
    }

    private void ring(BlackFlashFx.Camera cam, int i, int n, double r, double fill, int color, double a) {
        // A ring is a range from 0 to fill, with fill as a fraction of a full turn.
        ringRange(cam, i, n, r, 0.0, fill, color, a);
    }

    private void ringRange(BlackFlashFx.Camera cam, int i, int n, double r, double from, double to, int color, double a) {
        // An empty or reversed range draws nothing. This covers a health fill of zero.
        if (to <= from) {
            return;
        }
        double sa = seatAngle(i, n);
        double cx = Math.cos(sa) * SEAT, cz = Math.sin(sa) * SEAT;
        // 40 segments (41 points) per range, whatever its length, so short arcs are sampled more
        // finely.
        int steps = 40;
        double[] prev = null;
        // The start angle depends on yaw, so the fill begins at the same on-screen direction
        // however the camera is turned.
        double start = -Math.PI / 2 - yaw; // Counter-rotated by the camera yaw.
        for (int k = 0; k <= steps; k++) {
            double u = from + (to - from) * k / steps;
            double ang = start + u * Math.PI * 2;
            double[] p = cam.project(cx + Math.cos(ang) * r, DAIS + 0.01, cz + Math.sin(ang) * r);
            if (prev != null) {
                // Each segment is drawn twice: a 3.2-width core, and a 9-width halo at 15% of its
                // alpha.
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 3.2 * p[3] / 46.0, DefenseFx.alpha(color, a));
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 9.0 * p[3] / 46.0, DefenseFx.alpha(color, a * 0.15));
            }
            prev = p;
        }
    }

    private void plate(GuiGraphics g, double x, double y, double s, String name, String sub, int color, boolean leader,
                       boolean pvp) {
        g.m_280168_().m_85836_();
        // z of 400 lifts plates above the figures. The tooltip uses 500 so it stays above the
        // plates.
        g.m_280168_().m_85837_(x, y, 400.0);
        g.m_280168_().m_85841_((float) s, (float) s, 1.0F);
        int nw = MissionUi.spacedWidth(f_96547_, name, 1.0, 1.0);
        g.m_280509_(-nw / 2 - 6, -2, nw / 2 + 6, 10, DefenseFx.alpha(0xFF050306, 0.6));
        MissionUi.spacedCentered(g, f_96547_, name, 0, 0, color, 1.0, 1.0, 1.0);
        // Inner push for the 0.6-scale subtitle. Its y of 20 lands at 12 in plate units.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
        MissionUi.spacedCentered(g, f_96547_, sub, 0, 20, DefenseFx.alpha(pvp ? 0xFFA45CFF : 0xFF9A8F95, 0.95), 1.5, 1.0, 1.0);
        g.m_280168_().m_85849_();
        // The leader crown is drawn in plate-local units just above the name, so it scales with
        // the plate.
        if (leader) {
            DefenseFx.beginGlow(g);
            double by = -6;
            DefenseFx.line(-6, by, 6, by, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(-6, by, -6, by - 4, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(6, by, 6, by - 4, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(-6, by - 4, -2, by - 1.5, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(6, by - 4, 2, by - 1.5, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(-2, by - 1.5, 0, by - 6, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.line(2, by - 1.5, 0, by - 6, 1.2, DefenseFx.alpha(0xFFE8C46A, 0.95));
            DefenseFx.dot(0, by - 3, 8, DefenseFx.alpha(0xFFE8C46A, 0.25));
            DefenseFx.endGlow();
        }
        g.m_280168_().m_85849_();
    }

    private LivingEntity figureFor(PartyClient.Member m) {
        Minecraft mc = f_96541_;
        // With no client world there is no entity to draw.
        if (mc.f_91073_ == null) {
            return null;
        }
        if (m == null) {
            // A null member is the unbound lone figure, shown as the local player.
            return mc.f_91074_;
        }
        // A loaded player entity is preferred so the figure shows that player's real appearance.
        Player live = mc.f_91073_.m_46003_(m.id());
        if (live != null) {
            return live;
        }
        return remotes.computeIfAbsent(m.id(),
                id -> new RemotePlayer(mc.f_91073_, new GameProfile(id, m.name())));
    }

    private void select(UUID id) {
        // The selection is stored even when the id is not found, and step() clears it next frame
        // if it is still absent.
        selected = id;
        PartyClient.Party party = PartyClient.party();
        if (party == null) {
            return;
        }
        int i = indexOf(party, id);
        if (i < 0) {
            return;
        }
        // Bring the chosen seat to face the player.
        yawTarget = yaw + angleDelta(yaw, -Math.PI / 2 - seatAngle(i, party.members().size()));
        // Stops the idle spin and disarms a pending disband, since the sheet now shows another
        // member.
        userTurned = true;
        confirmDisband = false;
        MissionUi.sound(SoundEvents.f_144243_, 1.4F, 0.5F);
    }

    // --------------------------------------------------------------- frame chrome

    private void header(GuiGraphics g, PartyClient.Party party) {
        // Header text eases in over the first 0.8 s.
        double in = DefenseFx.ease(t / 0.8);
        MissionUi.softBand(g, 60, 420, 4, 76, 0.55);
        MissionUi.spaced(g, f_96547_, "PARTY", 90, 16, DefenseFx.alpha(0xFFEDE6D6, in), 5.0, 2.4, Math.min(1.0, t / 0.7));

        // The party crest.
        int crestColor = party == null ? 0xFF5E5459 : 0xFFDC2A3A;
        PartyFx.stamp(g, 262, 30, t - 0.35, party == null ? PartyFx.UNBOUND : Math.floorMod(party.crest(), PartyFx.CRESTS), crestColor, 0.62);

        if (party == null) {
            MissionUi.spaced(g, f_96547_, "UNBOUND  /  NO COVENANT", 91, 44, DefenseFx.alpha(0xFF9A8F95, in), 2.0, 0.8,
                    DefenseFx.ease((t - 0.3) / 0.6));
            return;
        }
        // Age is read as ticks at 20 per second. Example: 90,600 ticks gives 4,530 s, shown as
        // 01:15:30.
        long secs = party.age() / 20;
        String line1 = party.name().toUpperCase(Locale.ROOT);
        MissionUi.spaced(g, f_96547_, line1, 91, 44, DefenseFx.alpha(0xFFDC2A3A, in), 2.0, 0.85, DefenseFx.ease((t - 0.3) / 0.6));
        String line2 = String.format(Locale.ROOT, "BOUND %02d:%02d:%02d  /  %d MEMBERS  /  %d PRESENT",
                secs / 3600, secs / 60 % 60, secs % 60, party.members().size(), party.online());
        MissionUi.spaced(g, f_96547_, line2, 91, 56, DefenseFx.alpha(0xFF9A8F95, in), 1.5, 0.68,
                DefenseFx.ease((t - 0.5) / 0.6));

        button(g, 84, 452, 150, 18, "ARRANGE PARTY HUD", 0xFF5E5459, true,
                "Position, size and fade the party widget alongside your other HUD widgets.");
        // Opens the HUD layout screen with this screen passed as its first argument.
        hots.add(new Hot(84, 452, 150, 18, () -> f_96541_.m_91152_(new HudLayoutScreen(this, 11)), null));
    }

    private void spine(GuiGraphics g, PartyClient.Party party) {
        DefenseFx.beginGlow(g);
        DefenseFx.line(20, 62, 20, 452, 1.2, DefenseFx.alpha(0xFFDC2A3A, 0.45));
        DefenseFx.endGlow();

        // Four talismans stacked 94 units apart from y 74, each 46×82 and centred horizontally on
        // x 44.
        for (int i = 0; i < 4; i++) {
            double x = 44, y = 74 + i * 94, w = 46, h = 82;
            boolean sel = tab == i;
            boolean hov = mx >= x - w / 2 && mx < x + w / 2 && my >= y && my < y + h;
            // Idle sway is doubled for the selected tab. Hovering adds a fast jitter.
            double sway = Math.sin(t * 1.1 + i * 1.7) * (sel ? 0.05 : 0.025) + (hov ? Math.sin(t * 6.0) * 0.02 : 0);
            DefenseFx.beginGlow(g);
            DefenseFx.line(20, y - 4, x, y, 1.0, DefenseFx.alpha(0xFFDC2A3A, 0.5));
            DefenseFx.dot(x, y, 3.0, DefenseFx.alpha(0xFFDC2A3A, 0.6));
            DefenseFx.endGlow();
            PartyFx.talisman(g, f_96547_, x, y, w, h, TAB_GLYPH[i], TAB_NAME[i], sel ? 0xFF8A1420 : 0xFF2A1C1C,
                    sway, sel ? 4 : hov ? 2 : 0, sel ? 1.0 : hov ? 0.4 : 0.0);

            // Badge counting pending items on this tab.
            int badge = badge(party, i);
            if (badge > 0) {
                DefenseFx.beginGlow(g);
                // The badge sits on the talisman's top-right corner and pulses. Its count text is
                // centred on the same point by half its width.
                DefenseFx.dot(x + w / 2 - 2, y + 4, 9.0, DefenseFx.alpha(0xFFFF4050, 0.5 + 0.3 * Math.sin(t * 5.0)));
                DefenseFx.endGlow();
                g.m_280056_(f_96547_, String.valueOf(badge), (int) (x + w / 2 - 2 - f_96547_.m_92895_(String.valueOf(badge)) / 2.0),
                        (int) y, 0xFFFFFFFF, false);
            }
            final int index = i;
            // A tab click also leaves the grade picker and resets the list scroll, so a scroll
            // position from one list does not carry into another.
            hots.add(new Hot(x - w / 2, y, w, h, () -> {
                tab = index;
                lastTab = index;
                choosingGrade = false;
                listScroll = 0;
                MissionUi.sound(SoundEvents.f_11713_, 1.1F, 0.8F);
            }, new String[]{"Your party: members, health, cursed energy, leadership and permissions.",
                    "The party mission board: post commissions, join lobbies and ready up.",
                    "PvP mode and duels.",
                    "Invitations: answer invites and invite other sorcerers."}[i]));
        }
    }

    private int badge(PartyClient.Party party, int tab) {
        switch (tab) {
            case MISSIONS:
                // Missions shows the number of board postings, Conflict shows 1 for an incoming
                // challenge, and Summons shows the pending invite count.
                return party == null ? 0 : party.board().size();
            case CONFLICT:
                return PartyClient.duel() != null && PartyClient.duel().from() != null ? 1 : 0;
            case SUMMONS:
                return PartyClient.invites().size();
            default:
                return 0;
        }
    }

    private void panel(GuiGraphics g, PartyClient.Party party) {
        // The panel slides in 40 units from the right between t = 0.2 s and 0.8 s.
        double in = DefenseFx.ease((t - 0.2) / 0.6);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_((1.0 - in) * 40.0, 0.0, 0.0);
        // On the Conflict tab the frame colour is an even blend of the two accent colours.
        PartyFx.glass(g, PX, PY, PW, PH, tab == CONFLICT ? DefenseFx.mix(0xFFDC2A3A, 0xFFA45CFF, 0.5) : 0xFFDC2A3A, in);
        MissionUi.spaced(g, f_96547_, TAB_NAME[tab], PX + 16, PY + 10, DefenseFx.alpha(0xFFDC2A3A, in), 3.0, 1.0, 1.0);
        PartyFx.sigil(g, PX + 208, PY + 15, 8, TAB_GLYPH[tab], DefenseFx.alpha(0xFF7A3036, in), 1.2);

        switch (tab) {
            case BOND -> bondPanel(g, party);
            case MISSIONS -> missionsPanel(g, party);
            case CONFLICT -> conflictPanel(g, party);
            case SUMMONS -> summonsPanel(g, party);
        }
        g.m_280168_().m_85849_();
    }

    // --------------------------------------------------------------- BOND

    private void bondPanel(GuiGraphics g, PartyClient.Party party) {
        double x = PX + 14, y = PY + 30, w = PW - 28;
        if (party == null) {
            wrapText(g, "You are unbound. Form a covenant and invite other sorcerers: party members cannot harm or "
                    + "target one another, share a HUD of each other's health and cursed energy, and can take on "
                    + "missions together.", x, y + 4, w, 0xFF9A8F95);
            button(g, x, y + 92, w, 30, "FORM A COVENANT", 0xFFDC2A3A, true, "Create a party with yourself as its leader.");
            // Sends the create request. The screen switches to the roster once the client party
            // snapshot reports a party.
            hots.add(new Hot(x, y + 92, w, 30, () -> PartyNet.action(PartyNet.CREATE, null, 0, 0), null));
            if (!PartyClient.invites().isEmpty()) {
                MissionUi.spaced(g, f_96547_, PartyClient.invites().size() + " INVITATION" + (PartyClient.invites().size() > 1 ? "S" : "") + " WAITING",
                        x, y + 136, DefenseFx.alpha(0xFFE8C46A, 1.0), 1.5, 0.75, 1.0);
                button(g, x, y + 150, w, 22, "ANSWER IN SUMMONS", 0xFFE8C46A, true, "");
                hots.add(new Hot(x, y + 150, w, 22, () -> {
                    tab = SUMMONS;
                    lastTab = SUMMONS;
                }, null));
            }
            return;
        }

        // Roster.
        List<PartyClient.Member> members = party.members();
        int visible = 6, rowH = 18;
        // Clamps the scroll to 0..size-6. Example: 9 members allows 0..3. With 6 or fewer the only
        // value is 0. The wheel handler can push it out of range, and this pulls it back.
        rosterScroll = Math.max(0, Math.min(Math.max(0, members.size() - visible), rosterScroll));
        int first = (int) rosterScroll;
        for (int i = first; i < Math.min(members.size(), first + visible); i++) {
            PartyClient.Member m = members.get(i);
            double ry = y + (i - first) * rowH;
            boolean sel = m.id().equals(selected);
            // Rows are 18 tall but the hover and click height is 16, leaving a 2-unit gap between
            // rows.
            boolean hov = in(x, ry, w, rowH - 2);
            DefenseFx.poly(g, DefenseFx.alpha(sel ? 0xFF2A0E14 : hov ? 0xFF1A0C10 : 0xFF0E080B, 0.85), x + 4, ry, x + w,
                    ry, x + w - 4, ry + rowH - 2, x, ry + rowH - 2);
            if (sel) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x, ry + rowH - 2, x + 4, ry, 2.0, DefenseFx.alpha(0xFFDC2A3A, 0.9));
                DefenseFx.endGlow();
            }
            PartyFx.face(g, m.id(), x + 7, ry + 3, 10, m.online() ? 1.0 : 0.5, !m.online());
            // Names are trimmed to 86 units so they leave room for the health bar at x + 118.
            String name = f_96547_.m_92834_(m.name(), 86);
            g.m_280056_(f_96547_, name, (int) x + 21, (int) ry + 4, m.online() ? (m.pvp() ? 0xFFA45CFF : 0xFFEDE6D6) : 0xFF5E5459, false);
            if (m.id().equals(party.leader())) {
                PartyFx.sigil(g, x + 28 + f_96547_.m_92895_(name), ry + 8, 4.0, PartyFx.LEADER, 0xFFE8C46A, 1.0);
            }
            double[] s = PartyClient.smooth(m);
            if (m.online()) {
                PartyFx.bar(g, x + 118, ry + 5, 64, 3, m.dead() ? 0.0 : s[0], s[1], s[3], s[4], PartyFx.hpColor(s[0]), 5, t, 1.0);
            }
            // Location tag: OFF, the distance in metres when in the same world, OP in a mission
            // world, otherwise FAR.
            String where = !m.online() ? "OFF" : PartyClient.sameWorld(m) ? Math.round(PartyClient.distance(m)) + "m" : m.mission() ? "OP" : "FAR";
            g.m_280168_().m_85836_();
            // Right-aligned: the 0.6-scaled width is subtracted from the right edge before
            // scaling.
            g.m_280168_().m_85837_(x + w - 4 - f_96547_.m_92895_(where) * 0.6, ry + 5, 0.0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, where, 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();
            hots.add(new Hot(x, ry, w, rowH - 2, () -> select(m.id()), null));
        }
        if (members.size() > visible) {
            // Shows a 1-based range. Example: scroll 3 of 9 gives "4-9 OF 9".
            String more = (first + 1) + "-" + Math.min(members.size(), first + visible) + " OF " + members.size() + "  /  SCROLL";
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x, y + visible * rowH + 1, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, more, 0, 0, 0xFF5E5459, false);
            g.m_280168_().m_85849_();
        }

        // The selected member's sheet.
        PartyClient.Member m = selected == null ? null : party.member(selected);
        double dy = y + visible * rowH + 12;
        DefenseFx.beginGlow(g);
        DefenseFx.line(x, dy - 4, x + w, dy - 4, 1.0, DefenseFx.alpha(0xFFDC2A3A, 0.35));
        DefenseFx.endGlow();
        if (m == null) {
            return;
        }

        TechniqueEmblems.mark(g, x + w - 22, dy + 22, 20, m.tech(), DefenseFx.alpha(0xFFFFD6D6, 0.85), DefenseFx.alpha(0xFFDC2A3A, 0.5),
                t, 1, 0.7);
        MissionUi.spaced(g, f_96547_, f_96547_.m_92834_(m.name(), 150), x, dy, DefenseFx.alpha(m.pvp() ? 0xFFA45CFF : 0xFFEDE6D6, 1.0),
                1.0, 1.35, 1.0);
        String rank = m.rank().isEmpty() ? "" : m.rank().toUpperCase(Locale.ROOT) + "  /  ";
        MissionUi.spaced(g, f_96547_, rank + PartyClient.techniqueName(m.tech()).toUpperCase(Locale.ROOT), x, dy + 16, DefenseFx.alpha(0xFF9A8F95, 1.0), 1.0, 0.62, 1.0);

        double[] s = PartyClient.smooth(m);
        if (m.online()) {
            MissionUi.spaced(g, f_96547_, String.format(Locale.ROOT, "HEALTH  %d / %d", Math.round(m.hp()), Math.round(m.max())),
                    x, dy + 30, DefenseFx.alpha(0xFFEDE6D6, 1.0), 1.0, 0.66, 1.0);
            PartyFx.bar(g, x, dy + 38, w - 52, 5, m.dead() ? 0.0 : s[0], s[1], s[3], s[4], PartyFx.hpColor(s[0]), 10, t, 1.0);
            if (m.hr()) {
                MissionUi.spaced(g, f_96547_, "HEAVENLY RESTRICTION  /  NO CURSED ENERGY", x, dy + 50, DefenseFx.alpha(0xFFE8C46A, 1.0), 1.0, 0.62, 1.0);
            } else {
                MissionUi.spaced(g, f_96547_, String.format(Locale.ROOT, "CURSED ENERGY  %d / %d", Math.round(m.ce()), Math.round(m.ceMax())),
                        x, dy + 50, DefenseFx.alpha(0xFFEDE6D6, 1.0), 1.0, 0.66, 1.0);
                PartyFx.bar(g, x, dy + 58, w - 52, 3, s[2], s[2], 9.0, 9.0, m.pvp() ? 0xFFA45CFF : 0xFF6FA8FF, 10, t, 1.0);
            }
            // Operation name overrides the location, and YOU overrides both for the local player.
            String where = PartyClient.sameWorld(m) ? Math.round(PartyClient.distance(m)) + " BLOCKS AWAY"
                    : m.mission() ? "IN A MISSION WORLD" : "IN ANOTHER DIMENSION";
            if (!m.operation().isEmpty()) {
                where = "OPERATION  /  " + m.operation().toUpperCase(Locale.ROOT);
            }
            if (m.id().equals(PartyClient.self())) {
                where = "YOU";
            }
            MissionUi.spaced(g, f_96547_, f_96547_.m_92834_(where, 300), x, dy + 68, DefenseFx.alpha(0xFF9A8F95, 1.0), 1.0, 0.62, 1.0);
        } else {
            MissionUi.spaced(g, f_96547_, "OFFLINE", x, dy + 34, DefenseFx.alpha(0xFF5E5459, 1.0), 2.0, 0.8, 1.0);
        }

        // Status chips.
        double cy = dy + 80;
        java.util.ArrayList<String> chips = new java.util.ArrayList<>();
        if (m.id().equals(party.leader())) {
            chips.add("LEADER");
        }
        if (m.pvp()) {
            chips.add("PVP MODE");
        }
        if (m.duel()) {
            chips.add("DUELING");
        }
        if (m.yielding()) {
            chips.add("YIELDING");
        }
        double cx = x;
        for (String c : chips) {
            int cw = (int) (f_96547_.m_92895_(c) * 0.6) + 8;
            // LEADER chips use a gold fill and text. Every other chip uses the PvP fill and text.
            DefenseFx.poly(g, DefenseFx.alpha(c.equals("LEADER") ? 0xFF3A2E10 : 0xFF2A1440, 0.9), cx + 3, cy, cx + cw,
                    cy, cx + cw - 3, cy + 9, cx, cy + 9);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(cx + 4, cy + 2, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, c, 0, 0, c.equals("LEADER") ? 0xFFE8C46A : 0xFFA45CFF, false);
            g.m_280168_().m_85849_();
            // Chips flow left to right with 3-unit gaps, and each is sized to its 0.6-scaled text
            // plus 8.
            cx += cw + 3;
        }

        // Actions.
        double by = cy + 14;
        // The local player's own sheet shows only LEAVE, plus DISBAND for a leader, and returns
        // before the permission and duel controls.
        boolean me = m.id().equals(PartyClient.self());
        boolean lead = PartyClient.leader();
        if (me) {
            if (lead && party.members().size() > 1) {
                MissionUi.spaced(g, f_96547_, "YOU LEAD THIS COVENANT. SELECT A MEMBER TO SET PERMISSIONS.", x, by, DefenseFx.alpha(0xFF9A8F95, 1.0), 1.0, 0.58, 1.0);
                by += 12;
            }
            button(g, x, by, (w - 6) / 2, 22, "LEAVE PARTY", 0xFFB0485A, true,
                    "Leave the covenant. If you lead it, the next member in line inherits leadership.");
            hots.add(new Hot(x, by, (w - 6) / 2, 22, () -> PartyNet.action(PartyNet.LEAVE, null, 0, 0), null));
            if (lead) {
                button(g, x + (w + 6) / 2, by, (w - 6) / 2, 22, confirmDisband ? "CONFIRM" : "DISBAND", 0xFFFF4A5A, true,
                        "Dissolve the covenant for everyone. Click twice.");
                // Two-click disband. The first click only arms it (the label becomes CONFIRM). The
                // second click sends DISBAND and disarms. Selecting another seat also disarms.
                hots.add(new Hot(x + (w + 6) / 2, by, (w - 6) / 2, 22, () -> {
                    if (confirmDisband) {
                        PartyNet.action(PartyNet.DISBAND, null, 0, 0);
                    }
                    confirmDisband = !confirmDisband;
                }, null));
            }
            return;
        }

        // Permission switches (leaders only).
        if (lead) {
            MissionUi.spaced(g, f_96547_, "PERMISSIONS", x, by, DefenseFx.alpha(0xFFDC2A3A, 1.0), 2.0, 0.66, 1.0);
            String[] names = {"INVITE", "REMOVE", "POST"};
            // Permission bits: 1 invite, 2 remove, 4 post. The same masks are checked against
            // PartyClient.myPerms() for kick, invite and posting.
            int[] bits = {1, 2, 4};
            String[] tips = {"May invite new sorcerers into the party.", "May remove members (never the leader).",
                    "May post party missions to the board."};
            for (int i = 0; i < 3; i++) {
                double bx = x + i * (w + 4.0) / 3, bw = (w - 8) / 3;
                // Drawn state is the member's current bit. The click sends the opposite value for
                // just that bit, and the screen waits for the server's update.
                boolean on = (m.perms() & bits[i]) != 0;
                toggle(g, bx, by + 10, bw, 26, names[i], on, tips[i]);
                final int bit = bits[i];
                final boolean now = on;
                hots.add(new Hot(bx, by + 10, bw, 26, () -> PartyNet.action(PartyNet.PERMISSION, m.id(), bit, now ? 0 : 1), null));
            }
            by += 42;
            button(g, x, by, (w - 6) / 2, 22, "MAKE LEADER", 0xFFE8C46A, true, "Pass leadership of the covenant to " + m.name() + ".");
            hots.add(new Hot(x, by, (w - 6) / 2, 22, () -> PartyNet.action(PartyNet.PROMOTE, m.id(), 0, 0), null));
        }

        // Needs the remove bit and never targets the leader. For a leader the button sits beside
        // MAKE LEADER, otherwise at the row start.
        boolean canKick = (PartyClient.myPerms() & 2) != 0 && !m.id().equals(party.leader());
        if (canKick) {
            double bx = lead ? x + (w + 6) / 2 : x;
            button(g, bx, by, (w - 6) / 2, 22, "REMOVE", 0xFFFF4A5A, true, "Remove " + m.name() + " from the party.");
            hots.add(new Hot(bx, by, (w - 6) / 2, 22, () -> PartyNet.action(PartyNet.KICK, m.id(), 0, 0), null));
        }

        by += 28;
        if (m.online()) {
            // Shown only for online members, and styled as disabled while a duel is active.
            button(g, x, by, w, 20, "CHALLENGE TO A DUEL", 0xFFFF5A5A, PartyClient.duel() == null || !PartyClient.duel().active(),
                    "Request a duel: only the two of you become hostile, and a lethal blow makes the loser yield instead of dying.");
            hots.add(new Hot(x, by, w, 20, () -> PartyNet.action(PartyNet.DUEL, m.id(), 0, 0), null));
        }
    }

    // --------------------------------------------------------------- MISSIONS

    private void missionsPanel(GuiGraphics g, PartyClient.Party party) {
        double x = PX + 14, y = PY + 30, w = PW - 28;
        if (party == null) {
            wrapText(g, "Form or join a party to use the party mission board. Members post commissions here, gather "
                    + "in a lobby of up to eight, ready their seals and deploy together.", x, y + 4, w, 0xFF9A8F95);
            return;
        }
        // The board needs the client-side progression gamerule. Without it only the explanation is
        // shown.
        if (!JslopGamerules.isClientOverhauledProgressionEnabled()) {
            wrapText(g, "Party missions need the overhauled progression system (gamerule jslopOverhauledProgression).",
                    x, y + 4, w, 0xFF9A8F95);
            return;
        }

        if (choosingGrade) {
            gradePicker(g, x, y, w);
            return;
        }

        boolean canPost = (PartyClient.myPerms() & 4) != 0;
        // Posting needs the post bit, and the board holds at most 3 postings.
        button(g, x, y, w, 22, "POST A MISSION", 0xFFDC2A3A, canPost && party.board().size() < 3,
                canPost ? "Choose a commission from the archives and pin it to the party's board."
                        : "The leader has not given you permission to post missions.");
        if (canPost && party.board().size() < 3) {
            hots.add(new Hot(x, y, w, 22, () -> {
                choosingGrade = true;
                MissionUi.sound(SoundEvents.f_11713_, 0.9F, 0.8F);
            }, null));
        }
        y += 30;

        if (party.board().isEmpty()) {
            wrapText(g, "The board is empty. Anyone with permission can post a commission; every member who joins "
                    + "earns their own full Experience, first-clear rewards and loot rolls. Threat scales with the "
                    + "sorcerers present.", x, y + 6, w, 0xFF9A8F95);
            return;
        }

        UUID me = PartyClient.self();
        for (PartyClient.Posting post : party.board()) {
            MissionCatalog.Mission m = MissionCatalog.get(post.mission());
            // Postings whose mission id is not in the catalog are skipped, leaving no gap.
            if (m == null) {
                continue;
            }
            // Grade index is clamped to 0..7 for both the colour and the grade label.
            int gc = GRADE_COLORS[Math.max(0, Math.min(7, m.archive()))];
            double ch = 104;
            DefenseFx.poly(g, DefenseFx.alpha(0xFF0C080B, 0.9), x + 6, y, x + w, y, x + w - 6, y + ch, x, y + ch);
            g.m_280509_((int) x + 2, (int) y + 2, (int) x + 5, (int) (y + ch - 2), DefenseFx.alpha(gc, 1.0));
            MissionUi.spaced(g, f_96547_, MissionCatalog.GRADES[Math.max(0, Math.min(7, m.archive()))].toUpperCase(Locale.ROOT)
                    + "  /  " + m.typeLabel(), x + 10, y + 5, DefenseFx.alpha(gc, 1.0), 1.0, 0.6, 1.0);
            g.m_280056_(f_96547_, f_96547_.m_92834_(m.title(), (int) w - 16), (int) x + 10, (int) y + 14, 0xFFEDE6D6, false);

            PartyClient.Member poster = party.member(post.poster());
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + 10, y + 25, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, "POSTED BY " + (poster == null ? "?" : poster.name().toUpperCase(Locale.ROOT))
                    + "  /  " + post.members().size() + " OF 8 SEATS", 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();

            // Lobby seats, drawn as diamonds.
            for (int s = 0; s < 8; s++) {
                // Eight diamonds spread over w - 30 in 7 equal gaps. Lobby members fill seats in
                // list order.
                double sx = x + 18 + s * ((w - 30.0) / 7), sy = y + 46;
                UUID who = s < post.members().size() ? post.members().get(s) : null;
                boolean ready = who != null && post.ready().contains(who);
                DefenseFx.poly(g, DefenseFx.alpha(who == null ? 0xFF1A1418 : 0xFF2A1218, 0.95), sx, sy - 9, sx + 9, sy,
                        sx, sy + 9, sx - 9, sy);
                if (who != null) {
                    PartyFx.face(g, who, sx - 5, sy - 5, 10, 1.0, false);
                }
                DefenseFx.beginGlow(g);
                int edge = ready ? 0xFFFF3A48 : who == null ? 0xFF3A3036 : 0xFF8A6A74;
                DefenseFx.line(sx, sy - 9, sx + 9, sy, 1.0, DefenseFx.alpha(edge, 0.9));
                DefenseFx.line(sx + 9, sy, sx, sy + 9, 1.0, DefenseFx.alpha(edge, 0.9));
                DefenseFx.line(sx, sy + 9, sx - 9, sy, 1.0, DefenseFx.alpha(edge, 0.9));
                DefenseFx.line(sx - 9, sy, sx, sy - 9, 1.0, DefenseFx.alpha(edge, 0.9));
                if (ready) {
                    DefenseFx.dot(sx, sy, 14, DefenseFx.alpha(0xFFFF3A48, 0.25 + 0.1 * Math.sin(t * 4 + s)));
                }
                DefenseFx.endGlow();
                if (ready) {
                    DefenseFx.solidArc(g, sx + 6, sy + 5, 0, 5, 0, Math.PI * 2, 0xF0B0141E);
                    PartyFx.sigil(g, sx + 6, sy + 5, 4.0, PartyFx.READY, 0xFFFFE6E6, 0.9);
                }
            }

            if (post.countdown() > 0) {
                // Rounds remaining ticks up to whole seconds. Example: 21 ticks gives 2, and 20
                // gives 1.
                String cd = "DEPLOYING IN " + ((post.countdown() + 19) / 20);
                MissionUi.spacedCentered(g, f_96547_, cd, x + w / 2, y + 62,
                        DefenseFx.alpha(0xFFDC2A3A, 0.7 + 0.3 * Math.sin(t * 8.0)), 2.0, 0.75, 1.0);
            } else if (!post.block().isEmpty() && !post.members().contains(me)) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(x + 10, y + 62, 0);
                g.m_280168_().m_85841_(0.58F, 0.58F, 1.0F);
                g.m_280056_(f_96547_, f_96547_.m_92834_(post.block(), (int) ((w - 20) / 0.58)), 0, 0, 0xFFFF8A8A, false);
                g.m_280168_().m_85849_();
            }

            double by = y + 74;
            double bw = (w - 26) / 3;
            boolean in = post.members().contains(me);
            boolean ready = in && post.ready().contains(me);
            if (!in) {
                // Joining needs no block reason and fewer than 8 members. The tooltip then
                // explains which of the two failed.
                boolean can = post.block().isEmpty() && post.members().size() < 8;
                button(g, x + 8, by, bw * 2 + 4, 22, "JOIN LOBBY", gc, can,
                        can ? "Take a seat in this lobby." : post.block().isEmpty() ? "The lobby is full." : post.block());
                if (can) {
                    hots.add(new Hot(x + 8, by, bw * 2 + 4, 22, () -> PartyNet.action(PartyNet.JOIN, null, post.id(), 0), null));
                }
            } else {
                button(g, x + 8, by, bw, 22, ready ? "UNSEAL" : "READY", ready ? 0xFF5E5459 : 0xFFDC2A3A, true,
                        ready ? "Withdraw your ready seal." : "Stamp your ready seal. When every seat is sealed, the party deploys after five seconds.");
                hots.add(new Hot(x + 8, by, bw, 22, () -> {
                    // Sends the opposite of the current ready state. Stamping a seal also plays a
                    // sound.
                    PartyNet.action(PartyNet.READY, null, post.id(), ready ? 0 : 1);
                    if (!ready) {
                        MissionUi.sound(SoundEvents.f_11668_, 0.9F, 0.25F);
                    }
                }, null));
                button(g, x + 12 + bw, by, bw, 22, "LEAVE", 0xFFB0485A, true, "Leave this lobby.");
                hots.add(new Hot(x + 12 + bw, by, bw, 22, () -> PartyNet.action(PartyNet.UNJOIN, null, post.id(), 0), null));
            }
            // The poster or the party leader can take a posting down.
            boolean canWithdraw = post.poster().equals(me) || PartyClient.leader();
            if (canWithdraw) {
                button(g, x + 16 + bw * 2, by, bw, 22, "WITHDRAW", 0xFFFF4A5A, true, "Take this posting off the board.");
                hots.add(new Hot(x + 16 + bw * 2, by, bw, 22, () -> PartyNet.action(PartyNet.WITHDRAW, null, post.id(), 0), null));
            }
            y += ch + 6;
        }
    }

    private void gradePicker(GuiGraphics g, double x, double y, double w) {
        MissionUi.spaced(g, f_96547_, "CHOOSE AN ARCHIVE", x, y, DefenseFx.alpha(0xFFEDE6D6, 1.0), 2.0, 0.8, 1.0);
        // Promotion grade from the client progression snapshot. It decides which archives can be
        // opened.
        int grade = PacketProgressionSnapshot.client.m_128451_("promotionGrade");
        for (int i = 0; i < 8; i++) {
            // Two columns of 56-tall cards, 62 apart in four rows. The bottom of the grid is at y
            // + 14 + 248, where the back button goes.
            double bx = x + (i % 2) * (w / 2 + 2), by = y + 14 + (i / 2) * 62, bw = w / 2 - 2, bh = 56;
            // Archive i opens at grade min(7, i+1). Example: archive 0 needs grade 1, archive 6
            // needs 7, and archive 7 also needs 7 because of the cap.
            boolean open = grade >= Math.min(7, i + 1) || (i == 0 && grade >= 1);
            boolean hov = in(bx, by, bw, bh);
            int c = GRADE_COLORS[i];
            DefenseFx.poly(g, DefenseFx.alpha(hov && open ? DefenseFx.mix(0xFF0C080B, c, 0.2) : 0xFF0C080B, 0.92),
                    bx + 6, by, bx + bw, by, bx + bw - 6, by + bh, bx, by + bh);
            DefenseFx.beginGlow(g);
            DefenseFx.line(bx + 6, by, bx + bw, by, 1.4, DefenseFx.alpha(c, open ? 0.9 : 0.3));
            if (hov && open) {
                DefenseFx.dot(bx + bw / 2, by + bh / 2, 40, DefenseFx.alpha(c, 0.12));
            }
            DefenseFx.endGlow();
            MissionUi.spaced(g, f_96547_, "B" + (i + 1), bx + 10, by + 8, DefenseFx.alpha(c, open ? 1.0 : 0.4), 1.0, 1.4, 1.0);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(bx + 10, by + 28, 0);
            g.m_280168_().m_85841_(0.66F, 0.66F, 1.0F);
            g.m_280056_(f_96547_, MissionCatalog.GRADES[i].toUpperCase(Locale.ROOT), 0, 0, open ? 0xFFEDE6D6 : 0xFF5E5459, false);
            // The requirement names GRADES[min(7, i+1) - 1], which is archive i's own label, or
            // index 6 for the last archive.
            g.m_280056_(f_96547_, open ? "OPEN THE ARCHIVE" : "REQUIRES " + MissionCatalog.GRADES[Math.max(0, Math.min(7, i + 1) - 1)].toUpperCase(Locale.ROOT),
                    0, 12, open ? 0xFF9A8F95 : 0xFF7A5058, false);
            g.m_280168_().m_85849_();
            final int gi = i;
            if (open) {
                // Opens the archive for this grade. A fresh PartyScreen on MISSIONS is the screen
                // given to return to, so eased scene state restarts on return.
                hots.add(new Hot(bx, by, bw, bh, () ->
                        f_96541_.m_91152_(new MissionArchiveScreen(new PartyScreen(MISSIONS), gi, true)),
                        "Browse " + MissionCatalog.GRADES[i] + " commissions and post one to the party."));
            }
        }
        button(g, x, y + 14 + 248 + 4, w, 20, "BACK TO THE BOARD", 0xFF5E5459, true, "");
        hots.add(new Hot(x, y + 14 + 248 + 4, w, 20, () -> choosingGrade = false, null));
    }

    // --------------------------------------------------------------- CONFLICT

    private void conflictPanel(GuiGraphics g, PartyClient.Party party) {
        double x = PX + 14, y = PY + 30, w = PW - 28;
        // Own member entry. It is null when unbound, which shows the intact oath.
        PartyClient.Member me = party == null ? null : party.member(PartyClient.self());
        boolean pvp = me != null && me.pvp();

        // The oath.
        double oh = 64;
        DefenseFx.poly(g, DefenseFx.alpha(pvp ? 0xFF1C0A2E : 0xFF1A080C, 0.92), x + 6, y, x + w, y, x + w - 6, y + oh, x, y + oh);
        DefenseFx.beginGlow(g);
        if (pvp) {
            PartyFx.flow(x + 20, y + oh / 2, x + w - 20, y + oh / 2, 0xFFA45CFF, 0.8, t, 3);
        } else {
            PartyFx.thread(x + 20, y + oh / 2, x + w - 20, y + oh / 2, 4.0, 1.4, 0xFFDC2A3A, 0.8, t, 0.4);
        }
        DefenseFx.endGlow();
        MissionUi.spacedCentered(g, f_96547_, pvp ? "OATH SEVERED" : "OATH INTACT", x + w / 2, y + 8,
                DefenseFx.alpha(pvp ? 0xFFA45CFF : 0xFFDC2A3A, 1.0), 3.0, 1.0, 1.0);
        MissionUi.spacedCentered(g, f_96547_, pvp ? "YOU ARE IN PVP MODE" : "ALLIES CANNOT HARM ONE ANOTHER",
                x + w / 2, y + oh - 14, DefenseFx.alpha(0xFF9A8F95, 1.0), 1.5, 0.62, 1.0);
        y += oh + 6;

        if (party != null) {
            // Toggling is shown only inside a party. Unbound players get a note that duels still
            // work.
            button(g, x, y, w, 24, pvp ? "RESTORE THE OATH  /  LEAVE PVP" : "SEVER THE OATH  /  ENTER PVP",
                    pvp ? 0xFFDC2A3A : 0xFFA45CFF, true,
                    "PvP mode: you and every other member in PvP mode can attack each other with every technique and "
                            + "summon. A lethal blow never kills: the fallen yields, is restored to full health and "
                            + "stunned for three seconds.");
            hots.add(new Hot(x, y, w, 24, () -> PartyNet.action(PartyNet.TOGGLE_PVP, null, 0, 0), null));
            y += 30;

            java.util.ArrayList<String> fighters = new java.util.ArrayList<>();
            for (PartyClient.Member m : party.members()) {
                if (m.pvp()) {
                    fighters.add(m.name());
                }
            }
            MissionUi.spaced(g, f_96547_, fighters.isEmpty() ? "NO MEMBER IS IN PVP MODE"
                    : "IN PVP MODE: " + String.join(", ", fighters).toUpperCase(Locale.ROOT), x, y,
                    DefenseFx.alpha(fighters.isEmpty() ? 0xFF5E5459 : 0xFFA45CFF, 1.0), 1.0, 0.6, 1.0);
            y += 14;
        } else {
            wrapText(g, "PvP mode is a party setting. Duels work with anyone nearby.", x, y, w, 0xFF9A8F95);
            y += 28;
        }

        // Duels.
        DefenseFx.beginGlow(g);
        DefenseFx.line(x, y, x + w, y, 1.0, DefenseFx.alpha(0xFFFF5A5A, 0.35));
        DefenseFx.endGlow();
        MissionUi.spaced(g, f_96547_, "DUELS", x, y + 6, DefenseFx.alpha(0xFFFF5A5A, 1.0), 3.0, 0.8, 1.0);
        y += 20;

        PartyClient.Duel duel = PartyClient.duel();
        // An incoming challenge shows its challenger with accept and decline buttons, and its
        // expiry rounded up to whole seconds.
        if (duel != null && duel.from() != null) {
            DefenseFx.poly(g, DefenseFx.alpha(0xFF2A0A0E, 0.95), x + 6, y, x + w, y, x + w - 6, y + 44, x, y + 44);
            PartyFx.face(g, duel.from(), x + 8, y + 6, 16, 1.0, false);
            g.m_280056_(f_96547_, duel.fromName() + " challenges you", (int) x + 30, (int) y + 6, 0xFFEDE6D6, false);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + 30, y + 17, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, "EXPIRES IN " + ((duel.fromTicks() + 19) / 20) + "s", 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();
            button(g, x + 30, y + 24, 84, 16, "ACCEPT", 0xFFFF5A5A, true, "Accept: after a three-second countdown you are hostile only to each other.");
            hots.add(new Hot(x + 30, y + 24, 84, 16, () -> PartyNet.action(PartyNet.DUEL_ACCEPT, duel.from(), 0, 0), null));
            button(g, x + 120, y + 24, 84, 16, "DECLINE", 0xFF5E5459, true, "");
            hots.add(new Hot(x + 120, y + 24, 84, 16, () -> PartyNet.action(PartyNet.DUEL_DECLINE, duel.from(), 0, 0), null));
            y += 50;
        }
        // During an active duel only the opponent and forfeit are shown. The early return hides
        // the target list.
        if (duel != null && duel.active()) {
            DefenseFx.poly(g, DefenseFx.alpha(0xFF2A0A0E, 0.95), x + 6, y, x + w, y, x + w - 6, y + 40, x, y + 40);
            PartyFx.face(g, duel.opponent(), x + 8, y + 6, 16, 1.0, false);
            String state = duel.countdown() > 0 ? "BEGINS IN " + ((duel.countdown() + 19) / 20)
                    : String.format(Locale.ROOT, "DUELING  %d:%02d", duel.elapsed() / 1200, duel.elapsed() / 20 % 60);
            g.m_280056_(f_96547_, "vs " + duel.opponentName(), (int) x + 30, (int) y + 6, 0xFFFF8A8A, false);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + 30, y + 17, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, state, 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();
            button(g, x + w - 78, y + 10, 70, 18, "FORFEIT", 0xFF5E5459, true, "Concede the duel.");
            hots.add(new Hot(x + w - 78, y + 10, 70, 18, () -> PartyNet.action(PartyNet.FORFEIT, null, 0, 0), null));
            return;
        }
        if (duel != null && duel.to() != null) {
            MissionUi.spaced(g, f_96547_, "CHALLENGE SENT  /  AWAITING ANSWER", x, y,
                    DefenseFx.alpha(0xFFE8C46A, 0.7 + 0.3 * Math.sin(t * 4.0)), 1.0, 0.62, 1.0);
            y += 12;
        }

        List<net.minecraft.world.entity.player.Player> targets = challengeTargets(party);
        if (targets.isEmpty()) {
            wrapText(g, "No sorcerer is within 96 blocks to challenge.", x, y, w, 0xFF5E5459);
            return;
        }
        // Fits as many 20-tall rows as there are between the current y and 434, then clamps the
        // scroll to that window.
        int rows = (int) ((434 - y) / 20);
        listScroll = Math.max(0, Math.min(Math.max(0, targets.size() - rows), listScroll));
        for (int i = (int) listScroll; i < Math.min(targets.size(), (int) listScroll + rows); i++) {
            var target = targets.get(i);
            double ry = y + (i - (int) listScroll) * 20;
            PartyFx.face(g, target.m_20148_(), x + 2, ry + 3, 12, 1.0, false);
            g.m_280056_(f_96547_, f_96547_.m_92834_(target.m_36316_().getName(), 100), (int) x + 20, (int) ry + 5, 0xFFEDE6D6, false);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + 124, ry + 7, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            g.m_280056_(f_96547_, Math.round(target.m_20270_(f_96541_.f_91074_)) + "m", 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();
            // Challenge buttons are enabled and clickable only when there is no duel state at all,
            // whether incoming, outgoing or active.
            button(g, x + w - 70, ry + 1, 70, 17, "CHALLENGE", 0xFFFF5A5A, duel == null,
                    "Ask " + target.m_36316_().getName() + " to duel.");
            if (duel == null) {
                final java.util.UUID id = target.m_20148_();
                hots.add(new Hot(x + w - 70, ry + 1, 70, 17, () -> PartyNet.action(PartyNet.DUEL, id, 0, 0), null));
            }
        }
    }

    private List<net.minecraft.world.entity.player.Player> challengeTargets(PartyClient.Party party) {
        ArrayList<net.minecraft.world.entity.player.Player> out = new ArrayList<>();
        if (f_96541_.f_91073_ == null || f_96541_.f_91074_ == null) {
            return out;
        }
        for (var p : f_96541_.f_91073_.m_6907_()) {
            // Squared distance is compared with 96², so no square root is taken. The local player
            // is skipped.
            if (p == f_96541_.f_91074_ || p.m_20280_(f_96541_.f_91074_) >= 96 * 96 || p.m_5833_()) {
                continue;
            }
            out.add(p);
        }
        // Nearest first, again by squared distance.
        out.sort(java.util.Comparator.comparingDouble(a -> a.m_20280_(f_96541_.f_91074_)));
        return out;
    }

    // --------------------------------------------------------------- SUMMONS

    private void summonsPanel(GuiGraphics g, PartyClient.Party party) {
        double x = PX + 14, y = PY + 30, w = PW - 28;

        DefenseFx.poly(g, DefenseFx.alpha(0xFF120C10, 0.95), x + 4, y + 6, x + w, y + 6, x + w - 4, y + 22, x, y + 22);
        DefenseFx.beginGlow(g);
        DefenseFx.line(x, y + 22, x + w - 4, y + 22, 1.0, DefenseFx.alpha(0xFFDC2A3A, 0.6));
        DefenseFx.endGlow();
        y += 30;

        List<PartyClient.Invite> invites = PartyClient.invites();
        for (PartyClient.Invite inv : invites) {
            double ch = 46;
            DefenseFx.poly(g, DefenseFx.alpha(0xFF201610, 0.95), x + 6, y, x + w, y, x + w - 6, y + ch, x, y + ch);
            // Card strip on the left with the inviting party's crest, which floorMod keeps in
            // range.
            g.m_280509_((int) x + 3, (int) y + 3, (int) x + 22, (int) (y + ch - 3), DefenseFx.alpha(0xFFE8DDC0, 0.95));
            PartyFx.sigil(g, x + 12.5, y + ch / 2, 7.0, Math.floorMod(inv.crest(), PartyFx.CRESTS), 0xFF8A1420, 1.2);
            g.m_280056_(f_96547_, f_96547_.m_92834_(inv.name(), (int) w - 36), (int) x + 28, (int) y + 4, 0xFFEDE6D6, false);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + 28, y + 15, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            // Invite expiry in ticks, rounded up to seconds like the other countdowns.
            g.m_280056_(f_96547_, "FROM " + inv.from().toUpperCase(Locale.ROOT) + "  /  " + inv.size() + " MEMBERS  /  "
                    + ((inv.ticks() + 19) / 20) + "s", 0, 0, 0xFF9A8F95, false);
            g.m_280168_().m_85849_();
            button(g, x + 28, y + 25, 80, 16, "ACCEPT", 0xFFDC2A3A, true,
                    party == null ? "Join this covenant." : "Leave your current party and join this covenant.");
            hots.add(new Hot(x + 28, y + 25, 80, 16, () -> PartyNet.action(PartyNet.ACCEPT, inv.party(), 0, 0), null));
            button(g, x + 114, y + 25, 80, 16, "DECLINE", 0xFF5E5459, true, "");
            hots.add(new Hot(x + 114, y + 25, 80, 16, () -> PartyNet.action(PartyNet.DECLINE, inv.party(), 0, 0), null));
            y += ch + 6;
        }

        // Unbound players may always invite, since the tooltip says inviting forms a covenant.
        // Members need permission bit 1.
        boolean canInvite = party == null || (PartyClient.myPerms() & 1) != 0;
        MissionUi.spaced(g, f_96547_, party == null ? "INVITE A SORCERER  /  FORMS A COVENANT"
                : canInvite ? "INVITE A SORCERER" : "THE LEADER HAS NOT ALLOWED YOU TO INVITE", x, y,
                DefenseFx.alpha(canInvite ? 0xFFDC2A3A : 0xFF5E5459, 1.0), 1.5, 0.62, 1.0);
        y += 12;

        List<net.minecraft.client.multiplayer.PlayerInfo> candidates = inviteCandidates(party);
        if (candidates.isEmpty()) {
            // The empty-list message depends on whether a search filter is active.
            wrapText(g, search.m_94155_().isEmpty() ? "No other sorcerers are online." : "No sorcerer matches that search.",
                    x, y + 4, w, 0xFF5E5459);
            return;
        }
        // Rows fit down to y 436, and the scroll is clamped as in the duel list.
        int rows = (int) ((436 - y) / 20);
        listScroll = Math.max(0, Math.min(Math.max(0, candidates.size() - rows), listScroll));
        for (int i = (int) listScroll; i < Math.min(candidates.size(), (int) listScroll + rows); i++) {
            var c = candidates.get(i);
            double ry = y + (i - (int) listScroll) * 20;
            boolean hov = in(x, ry, w, 19);
            if (hov) {
                DefenseFx.poly(g, DefenseFx.alpha(0xFF1A0C10, 0.8), x + 4, ry, x + w, ry, x + w - 4, ry + 19, x, ry + 19);
            }
            PartyFx.face(g, c.m_105312_().getId(), x + 3, ry + 3, 12, 1.0, false);
            g.m_280056_(f_96547_, f_96547_.m_92834_(c.m_105312_().getName(), 104), (int) x + 21, (int) ry + 5, 0xFFEDE6D6, false);
            // A distance is shown only when the candidate's entity is loaded in the client world.
            var near = f_96541_.f_91073_ == null ? null : f_96541_.f_91073_.m_46003_(c.m_105312_().getId());
            if (near != null && f_96541_.f_91074_ != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(x + 128, ry + 7, 0);
                g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
                g.m_280056_(f_96547_, Math.round(near.m_20270_(f_96541_.f_91074_)) + "m", 0, 0, 0xFF9A8F95, false);
                g.m_280168_().m_85849_();
            }
            button(g, x + w - 62, ry + 1, 62, 17, "INVITE", 0xFFDC2A3A, canInvite,
                    canInvite ? "Send " + c.m_105312_().getName() + " an invitation (expires in a minute)." : "");
            if (canInvite) {
                final java.util.UUID id = c.m_105312_().getId();
                hots.add(new Hot(x + w - 62, ry + 1, 62, 17, () -> PartyNet.action(PartyNet.INVITE, id, 0, 0), null));
            }
        }
    }

    private List<net.minecraft.client.multiplayer.PlayerInfo> inviteCandidates(PartyClient.Party party) {
        ArrayList<net.minecraft.client.multiplayer.PlayerInfo> out = new ArrayList<>();
        // Without a connection there is no player list, so the list is empty.
        if (f_96541_.m_91403_() == null) {
            return out;
        }
        // Case-insensitive substring match on the trimmed search text. An empty query keeps
        // everyone.
        String q = search.m_94155_().toLowerCase(Locale.ROOT).strip();
        for (var info : f_96541_.m_91403_().m_105142_()) {
            java.util.UUID id = info.m_105312_().getId();
            // Excludes the local player and anyone already in the party.
            if (id.equals(PartyClient.self()) || party != null && party.member(id) != null) {
                continue;
            }
            if (!q.isEmpty() && !info.m_105312_().getName().toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(info);
        }
        LocalPlayer me = f_96541_.f_91074_;
        out.sort(java.util.Comparator.comparingDouble(candidate -> {
            var e = f_96541_.f_91073_ == null ? null : f_96541_.f_91073_.m_46003_(candidate.m_105312_().getId());
            // Unloaded candidates get a squared distance of 1e9, so they sort after loaded ones.
            // List.sort is stable, so they keep their player-list order.
            return e == null || me == null ? 1e9 : e.m_20280_(me);
        }));
        return out;
    }

    // --------------------------------------------------------------- widgets

    private boolean in(double x, double y, double w, double h) {
        // Hover test in panel units against the latest mouse position, half-open like Hot.in.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** A chamfered button plate; returns whether it is hovered. */
    private boolean button(GuiGraphics g, double x, double y, double w, double h, String label, int color, boolean enabled,
                           String tip) {
        boolean hov = in(x, y, w, h);
        // A disabled button still sets its tooltip, which is how disabled buttons explain why.
        if (hov && tip != null && !tip.isEmpty()) {
            hoverTip = tip;
        }
        // A hovered, enabled button lifts one unit and brightens its fill from 12% to 26% of its
        // colour.
        double lift = hov && enabled ? 1.0 : 0.0;
        int face = enabled ? DefenseFx.mix(0xFF120A0E, color, 0.12 + 0.14 * lift) : 0xFF0E0B0D;
        DefenseFx.poly(g, DefenseFx.alpha(face, 0.95), x + 5, y - lift, x + w, y - lift, x + w - 5, y + h - lift, x, y + h - lift);
        DefenseFx.beginGlow(g);
        DefenseFx.line(x + 5, y - lift, x + w, y - lift, 1.2, DefenseFx.alpha(enabled ? color : 0xFF3A3236, enabled ? 0.85 : 0.5));
        DefenseFx.line(x, y + h - lift, x + w - 5, y + h - lift, 1.0, DefenseFx.alpha(enabled ? color : 0xFF3A3236, 0.35));
        if (hov && enabled) {
            DefenseFx.gquad(x + 5, y - lift, x + w, y - lift, x + w - 5, y + h - lift, x, y + h - lift,
                    DefenseFx.alpha(color, 0.12), DefenseFx.alpha(color, 0.04), DefenseFx.alpha(color, 0.04),
                    DefenseFx.alpha(color, 0.12));
        }
        DefenseFx.endGlow();
        // Label scale is at most 0.8 and shrinks to fit. Example: w 150 with a spaced width of 200
        // gives (150 - 10) / 200 = 0.7.
        double s = Math.min(0.8, (w - 10) / Math.max(1, MissionUi.spacedWidth(f_96547_, label, 1.5, 1.0)));
        MissionUi.spacedCentered(g, f_96547_, label, x + w / 2, y + h / 2 - 4 * s - lift,
                enabled ? hov ? 0xFFFFFFFF : 0xFFEDE6D6 : 0xFF5A5055, 1.5, s, 1.0);
        return hov;
    }

    private void toggle(GuiGraphics g, double x, double y, double w, double h, String label, boolean on, String tip) {
        boolean hov = in(x, y, w, h);
        if (hov) {
            // Tooltip text gains the current state: granted or withheld.
            hoverTip = tip + (on ? " (granted)" : " (withheld)");
        }
        DefenseFx.poly(g, DefenseFx.alpha(on ? 0xFF3A0A12 : 0xFF100C0E, 0.95), x + 4, y, x + w, y, x + w - 4, y + h, x, y + h);
        DefenseFx.beginGlow(g);
        DefenseFx.line(x + 4, y, x + w, y, 1.2, DefenseFx.alpha(on ? 0xFFFF3A48 : 0xFF4A3A40, 0.9));
        if (on) {
            DefenseFx.dot(x + 12, y + h / 2, 12, DefenseFx.alpha(0xFFFF3A48, 0.3));
        }
        DefenseFx.endGlow();
        DefenseFx.solidArc(g, x + 12, y + h / 2, 0, 6.5, 0, Math.PI * 2, on ? 0xFFB0141E : 0xFF2A2226);
        PartyFx.sigil(g, x + 12, y + h / 2, 5.0, on ? PartyFx.READY : PartyFx.UNBOUND, on ? 0xFFFFE6E6 : 0xFF6A5A60, 1.0);
        // Label scale is at most 0.66 and fits the width left of the 22-unit seal area.
        double s = Math.min(0.66, (w - 26) / Math.max(1, f_96547_.m_92895_(label)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x + 22, y + h / 2 - 3, 0);
        g.m_280168_().m_85841_((float) s, (float) s, 1.0F);
        g.m_280056_(f_96547_, label, 0, 0, on ? 0xFFEDE6D6 : 0xFF9A8F95, false);
        g.m_280168_().m_85849_();
    }

    private void wrapText(GuiGraphics g, String text, double x, double y, double w, int color) {
        // Wraps at w / 0.72 because the lines are then drawn at 0.72 scale. Lines step 11 before
        // scaling, about 7.9 panel units apart.
        List<String> lines = MissionUi.wrap(f_96547_, text, (int) (w / 0.72));
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_(0.72F, 0.72F, 1.0F);
        for (int i = 0; i < lines.size(); i++) {
            g.m_280056_(f_96547_, lines.get(i), 0, i * 11, color, false);
        }
        g.m_280168_().m_85849_();
    }

    private void tip(GuiGraphics g, String text) {
        List<String> lines = MissionUi.wrap(f_96547_, text, 200);
        int tw = 0;
        for (String line : lines) {
            tw = Math.max(tw, f_96547_.m_92895_(line));
        }
        // The tooltip appears 12 units past the cursor and is pushed back inside the 720×480 panel
        // when it would overflow.
        double x = Math.min(W - tw - 16, mx + 12), y = Math.min(H - lines.size() * 10 - 12, my + 12);
        g.m_280168_().m_85836_();
        // z of 500 keeps the tooltip above name plates, which use 400.
        g.m_280168_().m_252880_(0, 0, 500);
        DefenseFx.poly(g, 0xF0080509, x + 4, y, x + tw + 12, y, x + tw + 8, y + lines.size() * 10 + 8, x, y + lines.size() * 10 + 8);
        DefenseFx.beginGlow(g);
        DefenseFx.line(x + 4, y, x + tw + 12, y, 1.0, DefenseFx.alpha(0xFFDC2A3A, 0.8));
        DefenseFx.endGlow();
        for (int i = 0; i < lines.size(); i++) {
            g.m_280056_(f_96547_, lines.get(i), (int) x + 6, (int) y + 4 + i * 10, 0xFFD8CED2, false);
        }
        g.m_280168_().m_85849_();
    }

    // --------------------------------------------------------------- input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The visible search box gets the click first and focus when it accepts it.
        if (search.f_93624_ && search.m_6375_(mouseX, mouseY, button)) {
            m_7522_(search);
            return true;
        }
        double x = (mouseX - ox) / scale, y = (mouseY - oy) / scale;
        if (button == 0) {
            // Tries the hots from the latest frame in reverse, so the last-drawn and topmost
            // region wins. The first match runs and plays the click sound.
            for (int i = hots.size() - 1; i >= 0; i--) {
                Hot h = hots.get(i);
                if (h.in(x, y)) {
                    h.action().run();
                    MissionUi.sound(SoundEvents.f_12490_.m_203334_(), 1.3F, 0.35F);
                    return true;
                }
            }
            // A left click on empty scene area between the spine and the panel starts a turn drag.
            if (x < PX - 6 && x > 80) {
                dragging = true;
                dragX = x;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            double x = (mouseX - ox) / scale;
            // 0.012 rad per panel unit. Example: a 100-unit drag turns 1.2 rad. yaw is set
            // directly so the scene tracks the mouse with no easing.
            yawTarget += (x - dragX) * 0.012;
            yaw = yawTarget;
            dragX = x;
            userTurned = true;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends the drag, whichever button it was.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = (mouseX - ox) / scale;
        // Scrolling works only over the panel side. The Bond tab scrolls the roster, the other
        // tabs share listScroll, and each panel clamps it on the next frame.
        if (x >= PX) {
            if (tab == BOND) {
                rosterScroll -= Math.signum(delta);
            } else {
                listScroll -= Math.signum(delta);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While the search box has focus, every key except Escape is consumed whether or not the
        // box used it, so tab and close shortcuts do not fire while typing.
        if (search.m_93696_() && key != GLFW.GLFW_KEY_ESCAPE) {
            if (!search.m_7933_(key, scan, mods)) {
                return true;
            }
            return true;
        }
        // The same key that opens the party screen also closes it.
        if (PartyClient.OPEN.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // Keys 1–4 select tabs 0–3, in the order of the tab constants.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4) {
            tab = key - GLFW.GLFW_KEY_1;
            lastTab = tab;
            choosingGrade = false;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Typed characters reach the search box only while it has focus.
        return search.m_93696_() ? search.m_5534_(c, mods) : super.m_5534_(c, mods);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
