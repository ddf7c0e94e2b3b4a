/*
 * Draws a menu tab that animates a domain figure with five defensive layers, labels them in the
 * left margin, and shows a right-hand folio about the selected layer. Each frame, render eases the
 * camera toward targets for the selected layer, draws the figure, margin callouts, header and
 * folio, then places the two buttons. The selected layer, the current page and several timestamps
 * are shared between drawing and input. Clicks, scrolling and arrow keys change them through
 * select and turn. Spending a refinement point and unlocking the basket are sent to the server as
 * packets.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.domain.AnatomyFx;
import com.obsadex.jujutsuslop.client.domain.DomainFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRequestUnlockHWB;
import com.obsadex.jujutsuslop.network.PacketSpendRefinementPoint;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

/**
 * The domain tab: an animated figure of the innate domain with its five
 * defensive layers called out in the left margin, and a folio on the right
 * describing the selected layer.
 */
public class DomainTab implements IMenuTab {

    /**
     * Canvas size in tab-local pixels; every draw and hit test below uses coordinates relative to
     * the tab's top-left corner.
     */
    private static final int W = 578;
    private static final int H = 310;
    /**
     * Screen centre of the figure; the folio's spine arc is also centred here.
     */
    private static final int CX = 205;
    private static final int CY = 178;

    private static final int TEXT = 0xFFE8E4F4;
    private static final int DIM = 0xFF9B95B4;
    private static final int OK = 0xFF7AF0B8;
    private static final int WARN = 0xFFFFD57A;
    private static final int PEARL = 0xFFF1ECFF;
    private static final int VIOLET = 0xFFA885FF;
    private static final int GOLD = 0xFFFFD894;
    private static final int TEAL = 0xFF6FF0D8;

    /**
     * Layer ids index every per-layer array below, so each array must keep five entries in this id
     * order.
     */
    private static final int FBE = 0;
    private static final int SD = 1;
    private static final int HWB = 2;
    private static final int REF = 3;
    private static final int DA = 4;
    private static final int N = 5;

    private static final String[] NAME = {
            "FALLING BLOSSOM EMOTION", "SIMPLE DOMAIN", "HOLLOW WICKER BASKET",
            "DOMAIN REFINEMENT", "DOMAIN AMPLIFICATION"};
    private static final int[] COLOR = {
            0xFFFFC6E0, 0xFF9FD4FF, 0xFF6FF0D8, 0xFFFFD894, 0xFFC8A8FF};

    private static final int[] ORDER = {SD, FBE, DA, HWB, REF};
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    /**
     * Per-layer camera targets, indexed by layer id; render eases the live camera values toward
     * the selected layer's entries.
     */
    private static final double[] DIST = {5.9, 8.6, 7.8, 12.8, 4.7};

    private static final double[] FOCUS = {0.85, 0.90, 1.00, 1.45, 0.95};

    private static final double[] PITCH = {0.22, 0.36, 0.30, 0.30, 0.14};

    /**
     * Radius of the mote ring around the sorcerer's feet for each layer.
     */
    private static final double[] FOOT = {0.80, 1.90, 1.70, 4.0, 0.42};

    private static final AnatomyFx.Answer[] ANSWER = {
            AnatomyFx.Answer.DEFLECT, AnatomyFx.Answer.WALL,
            AnatomyFx.Answer.CATCH, AnatomyFx.Answer.LAND,
            AnatomyFx.Answer.DISSOLVE};

    /**
     * Seam target for each page of the refinement folio, indexed by page; pages past the end reuse
     * the last entry.
     */
    private static final double[] SEAM = {0.00, 0.25, 0.35, 0.05, 0.55, 0.15};

    private static double now() {
        return CelestialUi.time();
    }

    /**
     * Tab origin on screen, refreshed each frame and used to turn mouse positions into tab-local
     * ones.
     */
    private int px;
    private int py;
    /**
     * Only ever changed through select, which also resets the page and restarts the timed effects.
     */
    private int selected = REF; // the thing the eye goes to first
    private int page;

    private Tide spendButton;
    private Tide hwbUnlockButton;

    /**
     * Shared particle and strike systems, stepped in render and also fed by select (volleys) and
     * mouseClicked (bursts).
     */
    private final DomainFx.Motes motes = new DomainFx.Motes();
    private final AnatomyFx.Strikes strikes = new AnatomyFx.Strikes();
    /**
     * Id of the layer under the mouse in the margin or at its anchor, or -1; rewritten by callouts
     * every frame.
     */
    private int hoverCallout = -1;

    /**
     * Timestamps in CelestialUi time. The -10 defaults put pulses and scans far in the past, so
     * nothing flares on the first frame.
     */
    private double opened = -1;
    private double lastFrame = -1;
    private double pulseAt = -10;
    private double pageAt = -10;
    private double scanAt = -10;
    /**
     * NaN marks the camera as unset; the next render then seeds these eased values from the
     * selected layer's targets.
     */
    private double dist = Double.NaN, focus, pitch, foot, clash, seam;

    /**
     * Camera of the last frame; null until the first render, so select skips the volley before
     * that.
     */
    private BlackFlashFx.Camera cam;
    private boolean hoverTitle, hoverRp;

    private static final int FOLIO_TOP = 50;

    /**
     * Folio bounds: it sits 6px above the canvas bottom and 8px in from the right.
     */
    private static final int FOLIO_BOTTOM = H - 6;
    private static final int FOLIO_RIGHT = W - 8;

    private static final int LEAF_X = 398;
    /**
     * X of the spine at height y: the right side of a circle of radius 182 around the figure
     * centre, plus 8px. At y = CY this is 205 + 182 + 8 = 395; at y = 50 it is about 342. Beyond
     * the circle's reach it falls back to CX + 8.
     */
    private static double arcX(double y) {
        double r = 182, dy = y - CY;
        return CX + Math.sqrt(Math.max(0, r * r - dy * dy)) + 8;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("tab.jujutsuslop.domain");
    }

    @Override
    public int getContentHeight() {
        return 0;
    } // the tab draws its own folio

    /**
     * Resets the open time and the camera each time the widgets are built, so the scene fades and
     * swings in again. Both buttons start at 0,0 and are positioned each frame by updateButtons.
     */
    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        this.px = px;
        this.py = py;
        opened = now();
        dist = Double.NaN;
        List<AbstractWidget> list = new ArrayList<>();
        spendButton = new Tide(Component.m_237115_("button.jujutsuslop.spend_point"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketSpendRefinementPoint()));
        hwbUnlockButton = new Tide(Component.m_237115_("button.jujutsuslop.unlock_hwb"),
                () -> ModNetwork.CHANNEL.sendToServer(new PacketRequestUnlockHWB()));
        list.add(spendButton);
        list.add(hwbUnlockButton);
        return list;
    }

    /**
     * Re-selecting the current layer does nothing, so the page, pulse and strike volley are not
     * restarted.
     */
    private void select(int k) {
        if (k == selected) return;
        selected = k;
        page = 0; // what you were reading does not travel with you
        double t = now();
        pulseAt = t;
        pageAt = t;
        scanAt = t + 0.35; // the scan starts once the camera has begun to settle
        // Each layer answers incoming strikes in its own way; a short volley
        // shows it rather than describing it.
        if (cam != null) strikes.volley(cam, t + 0.5, 3, ANSWER[k]);
    }

    /**
     * Returns the folio pages for a layer, with the current key names spliced in. The refinement
     * leaf's first page is empty because refinementLeaf draws that page. The basket falls to the
     * default, a single empty page, since hwbLeaf draws it.
     */
    private String[] pages(int k) {
        String sd = key(JujutsucraftModKeyMappings.KEY_SIMPLE_DOMAIN.m_90863_().getString());
        String da = key(JujutsucraftModKeyMappings.KEY_DOMAIN_AMPLIFICATION.m_90863_().getString());
        switch (k) {
            case FBE:
                return new String[]{
                        "Once mastered, hold Sneak and press " + sd
                                + "; release to lower it. While it is raised, each sure-hit strike from a Domain Expansion is reduced by 15 damage, more with greater Strength, and projectiles that reach you are struck back.",
                        "You move slowly and cannot use techniques or attack while it is raised. It drains Cursed Energy steadily (Six Eyes eases the drain) and ends Infinity, Projection Sorcery and Star Rage. Learn it through breakthrough study."
                };
            case SD:
                return new String[]{
                        "Press " + sd
                                + ". A small barrier about four blocks across forms around you for roughly five seconds, longer with greater Strength. While it stands, a Domain Expansion's sure-hit cannot target you, and technique damage you take is reduced by 10%. You are rooted for a moment as you raise it.",
                        "It costs 50 Cursed Energy; Six Eyes halves the cost and Efficiency lowers it further. Learn it through breakthrough study, or from Yuki. Kusakabe begins with it. Mastering it is also the first step toward witnessing Hollow Wicker Basket."
                };
            case REF:
                return new String[]{
                        "", // the refinement leaf stands in for it
                        "When two Domain Expansions overlap, their sure-hit attacks neutralize each other inside the overlap and a clash begins. Ordinary combat carries on. With the clash overhaul enabled (the default), domains stay active until they are cancelled, run out of Cursed Energy or break. Casting and upkeep cost 30% more, and a natural burnout lasts three minutes.",
                        "PRESSURE. Output and Domain Refinement decide how hard your domain presses. Your health does not lower it, but running below a quarter of your Cursed Energy does. The large bar on the clash HUD compares both sides' pressure; it is not a meter that fills toward victory. The stronger side steadily erodes the other's stability; evenly matched domains do not erode each other at all.",
                        "STABILITY. The smaller bars show how much each domain can still endure. Health lost during the clash, and heavy bursts of damage, drain stability; healing does not undo it. Every point of damage counts the same for both casters, however large their health bars. After five seconds without being hit, stability slowly repairs. A domain whose stability runs out collapses.",
                        "COMPOSURE AND MOMENTUM. Leading on pressure steadies you: damage costs your domain up to 30% less stability at a 2:1 lead. Hold the lead and momentum builds over up to 20 seconds, raising your pressure attrition by up to 40% and protecting your stability a little further. Lose the lead and these benefits end at once; stored momentum fades within five seconds. None of this reduces health damage.",
                        "BARRIERS AND SPECIALISTS. Open domains wear down closed barriers from outside; hardened barriers and Refinement resist this. An overwhelming gap in power can end a clash outright. Idle Death Gamble gains 30% sustained pressure and takes 30% less exterior erosion; Deadly Sentencing gains 15% and takes 15% less. A contested trial pauses until the clash ends; jackpot rolls can continue. Win clashes to earn Refinement Points."
                };
            case DA:
                return new String[]{
                        "Toggle with " + da
                                + " once mastered. You wrap yourself in your own domain, which nullifies techniques on contact: Infinity no longer stops your approach, and technique damage you take is reduced by 25%.",
                        "While it is active your own Cursed Technique cannot be used, and it drains Cursed Energy continuously. Learn it through breakthrough study once you know Domain Expansion, or from Kenjaku."
                };
            default:
                return new String[]{""};
        }
    }

    private static String key(String name) {
        return "[" + name + "]";
    }

    /**
     * Position of a layer id within ORDER; an id not found gives 0.
     */
    private static int layerIndex(int k) {
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == k) return i;
        return 0;
    }
    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph,
                       int mx, int my, float pt) {
        this.px = px;
        this.py = py;
        Font font = Minecraft.m_91087_().f_91062_;
        double time = now(), age = time - opened;
        // Frame time step, 0 on the first frame and capped at 0.05s so a stall does not snap the
        // camera to its target.
        double dt = lastFrame < 0 ? 0 : Math.min(0.05, time - lastFrame);
        lastFrame = time;
        int lx = mx - px, ly = my - py;

        int k = selected;
        // First frame after opening: the camera starts 7 units further out and 0.25 higher in
        // pitch than the target, so it settles inward.
        if (Double.isNaN(dist)) {
            dist = DIST[k] + 7;
            focus = FOCUS[k];
            pitch = PITCH[k] + 0.25;
            foot = FOOT[k];
        }
        // Exponential easing: at 60 frames a second dt is about 0.0167, so each value closes
        // roughly 3.5% of its remaining gap per frame.
        double ease = Math.min(1.0, dt * 2.1);
        dist += (DIST[k] - dist) * ease;
        focus += (FOCUS[k] - focus) * ease;
        pitch += (PITCH[k] - pitch) * ease;
        foot += (FOOT[k] - foot) * Math.min(1.0, dt * 3.0);
        // Clash goes toward 1 only while a clash page (refinement page 1 or later) is open, and
        // back toward 0 otherwise.
        clash += ((k == REF && page > 0 ? 1 : 0) - clash) * Math.min(1.0, dt * 1.6);
        seam += ((k == REF ? SEAM[Math.min(page, SEAM.length - 1)] : 0) - seam) * Math.min(1.0, dt * 1.2);
        // Fades the scene in as the tab opens; the camera swings round with it.
        double appear = DefenseFx.ease(age / 1.6);

        // The drift is small and slow on purpose: it is enough to sell the depth
        // without ever making you want to chase the object across the canvas.
        double yaw = -0.55 + time * 0.045 + (lx - W / 2.0) / W * 0.22 + (1 - appear) * 0.9;
        // Yaw combines a base angle, a slow spin, up to 0.11 radians of mouse parallax, and an
        // extra 0.9 radians that unwinds as the scene appears. The camera is rebuilt each frame
        // and kept for anchors and volleys.
        cam = new BlackFlashFx.Camera(yaw,
                pitch + (ly - H / 2.0) / H * 0.04, dist, 470, CX, CY + Math.sin(time * 0.7) * 1.2);
        AnatomyFx.FOCUS_Y = focus;

        Player player = Minecraft.m_91087_().f_91074_;
        int refinementLevel = player != null ? RefinementPoints.getRefinement(player) : 0;
        // Refinement as a fraction of the 50-level cap: level 20 gives 0.4, and anything past 50
        // stays at 1.
        double refine = Math.min(1.0, (double) refinementLevel
                / Math.max(1, 50));
        // Pulse falls from 1 to 0 over 1.6s after pulseAt. Scan stays negative until scanAt, so
        // the scan waits 0.35s after a selection.
        double pulse = Math.max(0, 1.0 - (time - pulseAt) / 1.6);
        double scan = (time - scanAt) / 1.3;

        // The barrier is tinted toward the selected layer's colour.
        int barrierColor = DefenseFx.mix(VIOLET, COLOR[k], 0.35);

        // Everything after this is clipped to the tab and offset to tab-local coordinates; both
        // are undone at the end of render.
        CelestialUi.clip(g, px, py, px + pw, py + ph);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);

        AnatomyFx.background(g, 0, 0, W, H, time, pulse, cam, lx, ly,
                barrierColor, foot, refine, clash, seam);

        // Each element has its own delayed ease-in, so the figure assembles in stages after the
        // tab opens.
        double rise = DefenseFx.ease((age - 0.2) / 1.4);

        // The domain barrier, brightest when Refinement is selected.
        AnatomyFx.barrier(g, cam, time, barrierColor, k == REF ? 1.0 : 0.6,
                refinementLevel, 50, rise);

        // The rival domain follows the clash factor, which rises on the clash pages.
        AnatomyFx.rival(g, cam, time, clash, seam, page);

        // Unselected layers are drawn faintly, and only the selected layer receives the scan
        // value; the others get -1.
        AnatomyFx.simpleDomain(g, cam, time, COLOR[SD],
                k == SD ? 1.0 : 0.22, k == SD ? scan : -1, DefenseFx.ease((age - 0.5) / 0.8));
        AnatomyFx.basket(g, cam, time, COLOR[HWB],
                k == HWB ? 1.0 : 0.20, k == HWB ? scan : -1, DefenseFx.ease((age - 0.65) / 0.8));

        // Incoming strikes, answered the way the selected layer answers them.
        strikes.step(cam, time, ANSWER[k], COLOR[k], motes);
        DefenseFx.beginGlow(g);
        strikes.draw(cam, time, appear);
        DefenseFx.endGlow();

        AnatomyFx.sorcerer(g, cam, time, barrierColor, k == DA ? 1.0 : 0.12,
                COLOR[DA], strikes.hurt, DefenseFx.ease((age - 0.3) / 0.8));
        AnatomyFx.blossom(g, cam, time, COLOR[FBE],
                k == FBE ? 1.0 : 0.22, k == FBE ? pulse : 0, DefenseFx.ease((age - 0.8) / 0.8));

        // Motes rise from four points circling the sorcerer's feet.
        List<double[]> sources = new ArrayList<>();
        // Four mote sources a quarter turn apart, turning at 0.7 radians per second on a ground
        // ring whose radius is the eased foot value.
        for (int i = 0; i < 4; i++) {
            double a = time * 0.7 + i * Math.PI / 2;
            double[] q = AnatomyFx.P(cam,
                    Math.cos(a) * foot, 0.05, Math.sin(a) * foot);
            sources.add(new double[]{q[0], q[1]});
        }
        motes.step(time, sources, COLOR[k]);

        callouts(g, font, time, lx, ly, appear);

        // Drawn after the figure so the text sits on top of it.
        header(g, font, age, lx, ly);
        folio(g, font, time, lx, ly, appear);

        // Motes drawn last so they sit over the folio.
        DefenseFx.beginGlow(g);
        motes.draw();
        DefenseFx.endGlow();

        g.m_280168_().m_85849_();
        g.m_280618_();

        // Buttons are placed after drawing because their screen position depends on the tab origin
        // passed in this frame.
        updateButtons(px, py);
    }

    /** Screen position on the figure that a layer's callout points at. */
    private double[] anchor(int id, double time) {
        double[] u = {Math.cos(cam.yaw()), 0, -Math.sin(cam.yaw())};
        double[] w;
        switch (id) {
            case FBE:
                w = new double[]{-u[0] * 0.8, 1.2, -u[2] * 0.8};
                break;
            case SD:
                w = new double[]{-u[0] * 1.9, 0.02, -u[2] * 1.9};
                break;
            case HWB:
                w = new double[]{-u[0] * 1.7 * 0.8, 1.08, -u[2] * 1.7 * 0.8};
                break;
            case REF:
                w = null; // the barrier's rim
                break;
            default:
                w = new double[]{-u[0] * 0.45, 1.25, -u[2] * 0.45};
                break;
        }
        if (w == null) {
            double[] rim = AnatomyFx.rimPoint(cam, 2.35);
            return AnatomyFx.P(cam, rim[0], rim[1], rim[2]);
        }
        return AnatomyFx.P(cam, w[0], w[1], w[2]);
    }

    // ---- callouts ----------------------------------------------------------

    /**
     * Layer names on a fixed 44px pitch in the left margin, each with a leader
     * line to its place on the figure.
     */
    private final double[][] anchors = new double[N][];

    /**
     * Row 0 sits at y = 66 and row 4 at y = 242.
     */
    private static int rowY(int row) {
        return 66 + row * 44;
    }

    /**
     * Draws each margin label, its leader and anchor dot, and sets hoverCallout. When the label
     * box and an anchor both match, the later row wins, since each match overwrites the last.
     */
    private void callouts(GuiGraphics g, Font font, double time, int lx, int ly, double appear) {
        int x = 8;
        // Dark band behind the margin labels.
        g.m_280024_(0, 44, 150, H, 0x060512, 0x060512);
        hoverCallout = -1;
        for (int row = 0; row < N; row++) {
            int id = ORDER[N - 1 - row];
            int y = rowY(row);
            anchors[id] = anchor(id, time);
            // Rows fade in 0.12s apart, starting half a second after opening.
            double on = DefenseFx.ease((time - opened - 0.5 - row * 0.12) / 0.6) * appear;
            boolean active = id == selected;
            // Label hit box: 8 to 136 across and from 4 above to 22 below the row's y;
            // mouseClicked uses the same box.
            boolean hot = lx >= x && lx < 136 && ly >= y - 4 && ly < y + 22;
            if (hot || (anchors[id] != null && Math.hypot(lx - anchors[id][0], ly - anchors[id][1]) < 12))
                hoverCallout = id;

            boolean lit = active || hoverCallout == id;
            float sc = 0.72f;
            String label = ROMAN[layerIndex(id)] + "  " + NAME[id];
            // Label width at its 0.72 scale; the plate and leader start are at least 70px out, so
            // short names still line up.
            double lw = font.m_92895_(label) * sc;
            // Shadow plate so the name stays readable over the figure.
            g.m_280509_(x + 2, y + 1, x + 10 + (int) Math.max(lw, 70), y + 16,
                    withA(0x060512, (int) (0xAA * on)));
            text(g, font, label, x + 6, y + 5, sc, withA(
                    active ? PEARL : lit ? DefenseFx.mix(COLOR[id], TEXT, 0.5) : DIM,
                    (int) (0xFF * on)));

            // The leader: an L elbow from the label into the canvas.
            double sx = x + 10 + Math.max(lw, 70) + 3, sy = y + 8;
            double[] a = anchors[id];
            // The elbow sits 14px short of the anchor's x but no further right than 150 and no
            // nearer than 8px past the label. An anchor at x = 250 puts it at 150.
            double elbow = Math.max(sx + 8, Math.min(a[0] - 14, 150));
            DefenseFx.beginGlow(g);
            double la = (active ? 0.85 : lit ? 0.6 : 0.22) * on;
            DefenseFx.line(sx, sy, elbow, sy, active ? 1.6 : 1.0, DefenseFx.alpha(COLOR[id], la));
            DefenseFx.line(elbow, sy, a[0], a[1], active ? 1.6 : 1.0, DefenseFx.alpha(COLOR[id], la));
            DefenseFx.dot(a[0], a[1], active ? 7 + Math.sin(time * 4) * 2 : 4,
                    DefenseFx.alpha(COLOR[id], (active ? 0.8 : 0.45) * on));
            DefenseFx.dot(a[0], a[1], 1.8, DefenseFx.alpha(0xFFFFFFFF, 0.9 * on));

            if (active) {
                // A mote travels the leader so the eye is led into the canvas,
                // and a ring turns around the anchor of the chosen layer.
                double len1 = elbow - sx;
                double len2 = Math.hypot(a[0] - elbow, a[1] - sy);
                // Distance along the two-part leader, looping once every 1.25s. It runs along the
                // horizontal part first, then interpolates down the diagonal.
                double f = ((time * 0.8) % 1.0) * (len1 + len2);
                double qx = f < len1 ? sx + f : elbow + (a[0] - elbow) * ((f - len1) / len2);
                double qy = f < len1 ? sy : sy + (a[1] - sy) * ((f - len1) / len2);
                DefenseFx.dot(qx, qy, 4, DefenseFx.alpha(0xFFFFFFFF, 0.8 * on));

                DefenseFx.arc(a[0], a[1], 9, 10.5, time * 2, time * 2 + 4.2,
                        DefenseFx.alpha(COLOR[id], 0.8 * on), DefenseFx.alpha(COLOR[id], 0.3 * on));
            }
            DefenseFx.endGlow();
        }
    }

    private void header(GuiGraphics g, Font font, double age, int lx, int ly) {
        // Header band across the top 48px, with title and subtitle fading in on their own delays.
        g.m_280024_(0, 0, W, 48, 0xD0060512, 0x060512);
        double op = DefenseFx.ease((age - 0.1) / 0.9);
        text(g, font, "DOMAIN", 14, 9, 2.2f, DefenseFx.alpha(PEARL, Math.max(0.03, op)));
        text(g, font, "THE INNATE DOMAIN'S ANATOMY", 15, 30, 0.8f,
                DefenseFx.alpha(DefenseFx.mix(VIOLET, PEARL, 0.3),
                        Math.max(0.03, DefenseFx.ease((age - 0.6) / 0.6)) * 0.9));

        // Available Refinement Points, top right.
        Player player = Minecraft.m_91087_().f_91074_;
        int rp = player != null ? RefinementPoints.getAvailable(player) : 0;
        String s = String.valueOf(rp);
        String lab = "REFINEMENT POINTS";
        // The count is drawn at scale 2, so its width is doubled for right-alignment 12px from the
        // edge. The indicator sits 20px left of it.
        text(g, font, s, W - 12 - font.m_92895_(s) * 2, 9, 2.0f, PEARL);
        text(g, font, lab, W - 12 - font.m_92895_(lab), 30, 1.0f, DIM);
        // Hover zone for the refinement points tooltip in the top-right corner.
        hoverRp = lx >= 440 && lx < W - 6 && ly >= 4 && ly < 44;
        JslopTooltip.drawIndicator(g, W - 12 - font.m_92895_(s) * 2 - 20, 12, hoverRp, VIOLET);
    }

    // ---- the right-hand page ----------------------------------------------

    private void folio(GuiGraphics g, Font font, double time, int lx, int ly, double appear) {
        int k = selected;
        int color = COLOR[k];
        // Page opening runs 0.45s from the last page turn or selection, scaled by the scene's own
        // fade-in.
        double open = DefenseFx.ease((time - pageAt) / 0.45) * appear;

        // The page backdrop, bounded on the left by the spine arc.
        for (int y = FOLIO_TOP; y < FOLIO_BOTTOM; y += 2)
            g.m_280509_((int) arcX(y + 1), y, W - 6, y + 2, 0xD4070514);
        // The spine edge.
        DefenseFx.beginGlow(g);
        double[] prev = null;
        // Spine polyline sampled every 3px, with a fainter copy 5px to the right.
        for (int y = FOLIO_TOP; y <= FOLIO_BOTTOM; y += 3) {
            double[] p = {arcX(y), y};
            if (prev != null) {
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 2.0, DefenseFx.alpha(color, 0.7));
                DefenseFx.line(prev[0] + 5, prev[1], p[0] + 5, p[1], 1.0, DefenseFx.alpha(color, 0.2));
            }
            prev = p;
        }
        // Radial gauge ticks around the spine.
        for (int deg = -40; deg <= 40; deg += 4) {
            double a = Math.toRadians(deg);
            double r = 190, x0 = CX + Math.cos(a) * r, y0 = CY + Math.sin(a) * r;
            if (y0 < FOLIO_TOP || y0 > FOLIO_BOTTOM) continue;
            double len = (deg % 20 == 0) ? 7 : 3.5;
            DefenseFx.line(x0, y0, x0 + Math.cos(a) * len, y0 + Math.sin(a) * len, 1,
                    DefenseFx.alpha(color, deg % 20 == 0 ? 0.6 : 0.3));
        }
        // Dot travels from folio top to bottom once every 1/0.15, about 6.7s.
        double sweep = FOLIO_TOP + (FOLIO_BOTTOM - FOLIO_TOP) * ((time * 0.15) % 1.0);
        DefenseFx.dot(arcX(sweep), sweep, 5, DefenseFx.alpha(PEARL, 0.6));
        DefenseFx.endGlow();

        // A slide rather than a fade: the page comes from under the spine.
        g.m_280168_().m_85836_();
        // Slides the page in from 12px right of its resting place as it opens.
        g.m_280168_().m_85837_((1 - open) * 12, 0, 0);

        // Alpha never drops below 5%, so text is faintly present from the first frame.
        int a = (int) (0xFF * Math.max(0.05, open));
        String[] p = pages(k);
        // Keeps page within this layer's page count. Keys and scrolling can call turn on
        // single-page layers, and this holds them at 0.
        page = Math.max(0, Math.min(p.length - 1, page));

        boolean reading = k == REF && page > 0;
        String name = reading ? "DOMAIN CLASH" : NAME[k];
        double ll = arcX(64) + 10, lr = FOLIO_RIGHT - 16;
        // Title scale fits the name between the spine and the right margin, capped at 1.3.
        float tsc = (float) Math.min(1.3, (lr - 8 - ll) / Math.max(1, font.m_92895_(name)));
        text(g, font, name, (float) ll, 62, tsc, withA(color, a));

        // The info indicator only appears on titles that have a tooltip:
        // the Refinement leaf and the HWB leaf.
        hoverTitle = ly >= FOLIO_TOP && ly < FOLIO_TOP + 34 && lx >= arcX(ly) && lx < FOLIO_RIGHT;
        boolean showRefresh = (k == REF && page == 0) || k == HWB;
        if (showRefresh)
            JslopTooltip.drawIndicator(g, (int) lr, 56, hoverTitle, color);

        int y = 92;
        if (k == REF && page == 0) {
            refinementLeaf(g, font, LEAF_X, y, a);
        } else if (k == HWB) {
            hwbLeaf(g, font, LEAF_X, y, a);
        } else {
            // Body text, wrapped along the spine arc.
            arcText(g, font, p[page], y, withA(TEXT, a), notice(k) ? 264 : 278);
        }

        if (notice(k))
            text(g, font, "Not yet implemented. Coming soon.", LEAF_X, 274, 0.7f,
                    withA(WARN, a));

        // Page controls, only for multi-page layers: one dot per page 12px apart around mid, and
        // arrows further out. With six pages the dots span mid ± 30 and the arrows sit at mid ±
        // 46.
        if (p.length > 1) {
            double py = 290;
            double mid = (arcX(py) + FOLIO_RIGHT) / 2;
            DefenseFx.beginGlow(g);
            for (int i = 0; i < p.length; i++)
                DefenseFx.dot(mid - (p.length - 1) * 6 + i * 12, py,
                        i == page ? 4.5 : 2.5, DefenseFx.alpha(color, i == page ? 0.9 : 0.35));
            for (int side = -1; side <= 1; side += 2) {
                double ax = mid + side * ((p.length - 1) * 6 + 16);
                // Arrows dim when there is no page that way; only usable arrows highlight on
                // hover.
                boolean can = side < 0 ? page > 0 : page < p.length - 1;
                boolean hot = can && Math.abs(lx - ax) < 8 && Math.abs(ly - py) < 8;
                DefenseFx.line(ax - side * 3, py - 4, ax + side * 3, py, 1.8,
                        DefenseFx.alpha(color, can ? (hot ? 0.95 : 0.6) : 0.15));
                DefenseFx.line(ax + side * 3, py, ax - side * 3, py + 4, 1.8,
                        DefenseFx.alpha(color, can ? (hot ? 0.95 : 0.6) : 0.15));
            }
            DefenseFx.endGlow();
            String pg = (page + 1) + " / " + p.length;
            // Page counter right-aligned at x 564, at its 0.7 scale.
            text(g, font, pg, 564f - font.m_92895_(pg) * 0.7f,
                    (float) py - 3f, 0.7f, DIM);
            if (k == REF && page == 0)
                text(g, font, "Turn the page to read how clashes work.", LEAF_X, 274, 0.62f,
                        withA(DIM, a));
        }

        g.m_280168_().m_85849_();
    }

    /** Layers whose page carries the "not yet implemented" notice. */
    private static boolean notice(int k) {
        return k == SD || k == DA || k == FBE;
    }

    /**
     * Word-wraps the body along the spine: each line starts at the arc at its
     * own height and runs to the page edge, until the line limit is reached.
     */
    private void arcText(GuiGraphics g, Font font, String body, int y, int color, int limit) {
        // Greedy wrap: words are added until the next would exceed the line width. A line that is
        // still empty always takes its word, so a word wider than the line goes on its own line
        // and the loop always advances.
        String[] words = body.split(" ");
        int i = 0;
        StringBuilder line = new StringBuilder();
        while (i < words.length && y < limit) {
            // Each line begins 10px right of the spine at that line's height and is 10px tall, so
            // lines shift right as the arc curves.
            double x = arcX(y + 4) + 10;
            double width = FOLIO_RIGHT - 6 - x;
            line.setLength(0);
            while (i < words.length) {
                String next = line.length() == 0 ? words[i] : line + " " + words[i];
                if (font.m_92895_(next) > width && line.length() > 0) break;
                line.setLength(0); line.append(next); i++;
            }
            g.m_280056_(font, line.toString(), (int) Math.round(x), y, color, false);
            y += 10;
        }
    }

    // ---- the Domain Refinement leaf -----------------------------------------

    private void refinementLeaf(GuiGraphics g, Font font, int x, int y, int a) {
        Player player = Minecraft.m_91087_().f_91074_;
        int rp = player != null ? RefinementPoints.getAvailable(player) : 0;
        int refinementLevel = player != null ? RefinementPoints.getRefinement(player) : 0;
        // With the world's refinement rule off, only the disabled message is shown.
        if (!JslopGamerules.isClientDomainRefinementEnabled()) {
            text(g, font, "Disabled in this world.", x, y, 1f, withA(DIM, a));
            return;
        }

        String level = refinementLevel + " / 50";
        g.m_280614_(font, Component.m_237115_("label.jujutsuslop.refinement_level"), x, y, withA(DIM, a), false);
        text(g, font, level, x + 36, y + 12, 2f, withA(PEARL, a));

        // One diamond per refinement level, lit up to the current level.
        int width = 25;
        for (int i = 0; i < 50; i++) {
            int col = i % width;
            int row = i / width;
            double cx = x + col * 6.8;
            double cy = y + 36 + row * 8;
            boolean filled = i < refinementLevel;
            DefenseFx.poly(g, filled ? VIOLET : 0xFF231D38,
                    cx + 2.5, cy, cx + 5, cy + 3, cx + 2.5, cy + 6, cx, cy + 3);
        }
        DefenseFx.beginGlow(g);
        // A glow dot behind each lit diamond; the bound of 50 matches the grid.
        for (int i = 0; i < 50 && i < refinementLevel; i++) {
            int col = i % width;
            int row = i / width;
            DefenseFx.dot(x + col * 6.8 + 2.5, y + 39 + row * 8, 4, DefenseFx.alpha(VIOLET, 0.25));
        }
        DefenseFx.endGlow();

        int ay = y + 58;
        g.m_280614_(font, Component.m_237115_("label.jujutsuslop.points_available"), x, ay, withA(DIM, a), false);
        String rs = String.valueOf(rp);
        // Right-aligned at LEAF_X + 166, the right edge of the 166-wide buttons below.
        g.m_280056_(font, rs, LEAF_X + 166 - font.m_92895_(rs), ay, withA(WARN, a), false);

        int steel = 0;
        ay += 16;
        for (FormattedCharSequence line : font.m_92923_(
                Component.m_237115_("label.jujutsuslop.refinement_hint"), LEAF_X + 166 - x)) {
            g.m_280649_(font, line, x, ay + steel, withA(TEXT, a), false);
            steel += 10;
        }
    }

    // ---- the HWB leaf --------------------------------------------------------

    private void hwbLeaf(GuiGraphics g, Font font, int x, int y, int a) {
        Player player = Minecraft.m_91087_().f_91074_;
        int atAvailable = player != null ? AdvTechPoints.getAvailable(player) : 0;
        boolean unlocked = player != null
                && player.getPersistentData().m_128471_("unlocked_hwb");
        boolean witnessed = player != null
                && player.getPersistentData().m_128471_("witnessed_hwb");
        // With the basket rule off, only the disabled message is shown.
        if (!JslopGamerules.isClientHollowWickerBasketEnabled()) {
            text(g, font, "Disabled in this world.", x, y, 1f, withA(DIM, a));
            return;
        }

        // State label, checked in order: unlocked wins over witnessed, which wins over neither.
        Component state = Component.m_237115_(unlocked
                ? "label.jujutsuslop.hwb_unlocked"
                : witnessed ? "label.jujutsuslop.hwb_witnessed"
                : "label.jujutsuslop.hwb_not_witnessed");
        int sc = unlocked ? OK : witnessed ? WARN : 0xFF7A7590;

        // Three rings showing progress toward the unlock.
        DefenseFx.beginGlow(g);
        for (int ring = 0; ring < 3; ring++) {
            // Ring 2 is always lit, ring 1 once witnessed or unlocked, ring 0 only once unlocked.
            // All lit rings take the state colour.
            boolean lit = ring == 0 ? unlocked : ring == 1 ? (witnessed || unlocked) : true;
            double cx = x + 12 + ring * 9, cy = y + 6;
            DefenseFx.arc(cx, cy, 5, 6.4, 0, Math.PI * 2,
                    DefenseFx.alpha(lit ? sc : 0xFF4A4560, 0.7), DefenseFx.alpha(lit ? sc : 0xFF4A4560, 0.4));
        }
        DefenseFx.endGlow();

        int wrap = LEAF_X + 166 - x, ay = y + 16;
        for (FormattedCharSequence line : font.m_92923_(state, wrap)) {
            g.m_280649_(font, line, x, ay, withA(sc, a), false);
            ay += 10;
        }
        ay += 4;
        // Requirement text only appears before the basket has been witnessed or unlocked.
        if (!unlocked && !witnessed) {
            for (FormattedCharSequence line : font.m_92923_(
                    Component.m_237115_("label.jujutsuslop.hwb_witness_requirements"), wrap)) {
                g.m_280649_(font, line, x, ay, withA(TEXT, a), false);
                ay += 10;
            }
            ay += 4;
        }
        g.m_280614_(font, Component.m_237115_("label.jujutsuslop.advtech_points"), x, ay, withA(DIM, a), false);
        String s = atAvailable + " / 5";
        g.m_280056_(font, s, LEAF_X + 166 - font.m_92895_(s), ay + 12, withA(WARN, a), false);
    }

    // ---- widgets + interaction -----------------------------------------------

    private void updateButtons(int px, int py) {
        Player player = Minecraft.m_91087_().f_91074_;
        int availablePoints = player != null ? RefinementPoints.getAvailable(player) : 0;
        int refinementLevel = player != null ? RefinementPoints.getRefinement(player) : 0;
        int atAvailable = player != null ? AdvTechPoints.getAvailable(player) : 0;
        boolean unlocked = player != null
                && player.getPersistentData().m_128471_("unlocked_hwb");
        boolean witnessed = player != null
                && player.getPersistentData().m_128471_("witnessed_hwb");
        // Buttons stay hidden for 0.3s after a page change or selection and for 0.8s after
        // opening, so they do not appear ahead of the sliding page.
        boolean ready = now() - pageAt > 0.3 && now() - opened > 0.8;

        // Both buttons sit in the leaf column, the spend button 52px and the unlock button 30px
        // above the folio bottom.
        spendButton.m_252865_(px + LEAF_X);
        spendButton.m_253211_(py + FOLIO_BOTTOM - 52);
        hwbUnlockButton.m_252865_(px + LEAF_X);
        hwbUnlockButton.m_253211_(py + FOLIO_BOTTOM - 30);
        // The first flag on each button follows the selection, page, rule and delay. The second,
        // which Tide's drawing treats as active, follows the rule and the player's points or
        // basket progress.
        spendButton.f_93624_ = ready && selected == REF && page == 0
                && JslopGamerules.isClientDomainRefinementEnabled();
        spendButton.f_93623_ = JslopGamerules.isClientDomainRefinementEnabled()
                && availablePoints > 0 && refinementLevel < 50;
        hwbUnlockButton.f_93624_ = ready && selected == HWB
                && JslopGamerules.isClientHollowWickerBasketEnabled();
        hwbUnlockButton.f_93623_ = JslopGamerules.isClientHollowWickerBasketEnabled() && !unlocked && atAvailable >= 5 && witnessed;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled; other buttons pass through.
        if (button != 0) return false;
        double lx = mx - px, ly = my - py;

        // Page arrows are tested first, with the geometry folio uses, but a 9px half-size hit box.
        int n = pages(selected).length;
        if (n > 1) {
            double py = 290, mid = (arcX(py) + FOLIO_RIGHT) / 2;
            for (int side = -1; side <= 1; side += 2) {
                double cx = mid + side * ((n - 1) * 6 + 16);
                if (Math.abs(lx - cx) < 9 && Math.abs(ly - py) < 9) {
                    turn(side);
                    return true;
                }
            }
        }
        // Clicks at or right of the spine are returned unhandled before the margin is tested.
        if (lx >= arcX(ly)) return false; // everything past the spine is paper, not margin

        // Margin labels and anchors are tested in the same row order as callouts, using anchors
        // from the last drawn frame.
        for (int row = 0; row < N; row++) {
            int id = ORDER[N - 1 - row];
            int y = rowY(row);
            boolean onLabel = lx >= 8 && lx < 136 && ly >= y - 4 && ly < y + 22;
            boolean onAnchor = anchors[id] != null
                    && Math.hypot(lx - anchors[id][0], ly - anchors[id][1]) < 12;
            if (!onLabel && !onAnchor) continue;
            select(id);
            if (anchors[id] != null)
                motes.burst(anchors[id][0], anchors[id][1], COLOR[id]);
            return true;
        }
        return false;
    }

    /**
     * Moves the page by d, clamped to the layer's pages. At either end nothing changes, so the
     * slide and pulse do not restart.
     */
    private void turn(int d) {
        int next = Math.max(0, Math.min(pages(selected).length - 1, page + d));
        if (next == page) return;
        page = next;
        pageAt = now();
        if (selected == REF) pulseAt = now(); // a clash flares when the page turns
    }

    /**
     * Moves by d within ORDER, clamped at both ends. Since the margin lists ORDER reversed, +1
     * moves up a row.
     */
    private void climb(int d) {
        int idx = layerIndex(selected);
        select(ORDER[Math.max(0, Math.min(ORDER.length - 1, idx + d))]);
    }

    /** Scrolling over a multi-page folio turns the page; elsewhere it moves between layers. */
    @Override
    public boolean onMouseScrolled(double mx, double my, double delta) {
        double lx = mx - px, ly = my - py;
        // Over the paper of a multi-page layer, scrolling down turns forward; anywhere else,
        // scrolling up moves up the layer list.
        if (lx >= arcX(ly) && pages(selected).length > 1) turn(delta < 0 ? 1 : -1);
        else climb(delta > 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 265 /* GLFW_KEY_UP */) {
            climb(1);
            return true;
        }
        if (keyCode == 264 /* GLFW_KEY_DOWN */) {
            climb(-1);
            return true;
        }
        if (keyCode == 262 /* GLFW_KEY_RIGHT */) {
            turn(1);
            return true;
        }
        if (keyCode == 263 /* GLFW_KEY_LEFT */) {
            turn(-1);
            return true;
        }
        return false;
    }

    @Override
    public void renderTooltips(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();
        Font font = Minecraft.m_91087_().f_91062_;

        if (hoverTitle && selected == REF && page == 0) {
            JslopTooltip.render(g, mx, my, screenW, screenH, VIOLET, "Domain Refinement",
                    "Refinement strengthens domain pressure and improves a closed barrier's resistance to open domains. Output also matters. Stronger pressure reduces damage-induced stability loss. A sustained lead builds momentum, increasing pressure attrition against the opponent and further protecting your stability. These benefits fade when the lead is lost and never reduce health damage. The large HUD bar compares pressure; the smaller bars show remaining domain stability. With the clash overhaul enabled, domains remain active until cancelled, depleted or broken. Casting and upkeep cost 30% more; natural technique burnout lasts three minutes. Technique Burnout Recovery remains available if you have learned it. Idle Death Gamble gains 30% sustained pressure and takes 30% less exterior erosion; Deadly Sentencing gains 15% and takes 15% less. These advantages cannot prevent overwhelming defeat. A contested trial pauses until the clash ends; jackpot rolls can continue.");
            return;
        }
        if (hoverTitle && selected == HWB) {
            String hwbKey = KeyBindings.HOLLOW_WICKER_BASKET.m_90862_()
                    ? "Not Assigned"
                    : KeyBindings.HOLLOW_WICKER_BASKET.m_90863_().getString();
            JslopTooltip.render(g, mx, my, screenW, screenH, TEAL, "Hollow Wicker Basket",
                    "Hollow Wicker Basket protects you from a domain's sure-hit attacks. You can maintain it without a time limit. Holding its hand sign prevents you from using your Cursed Technique unless you have Perfect Body.",
                    "To witness HWB, first reach Grade 1 and learn Simple Domain (Simple Domain mastery). Then be within 100 blocks of someone actively using a basket. Ordinary Simple Domain and standing near an idle HWB user do not count.",
                    "Unlock requirements: Grade 1, Simple Domain mastery, a witnessed basket, and 5 Advanced Jujutsu Points.",
                    "Once purchased, Hollow Wicker Basket can be invoked with: [" + hwbKey + "]");
            return;
        }
        if (hoverRp) {
            JslopTooltip.render(g, mx, my, screenW, screenH, VIOLET,
                    "Domain Refinement Points",
                    "Win domain clashes to earn Refinement Points. Spend them to improve Domain Refinement.");
            return;
        }

        // Callout hints only show for layers other than the selected one.
        if (hoverCallout >= 0 && hoverCallout != selected) {
            JslopTooltip.render(g, mx, my, screenW, screenH, COLOR[hoverCallout],
                    NAME[hoverCallout],
                    "Click to examine this layer of the domain. Scroll or use the arrow keys to move between the layers.");
            return;
        }

        // Explains why the unlock button is inactive: already unlocked, not yet witnessed, or else
        // short of points.
        if (hwbUnlockButton.f_93624_ && !hwbUnlockButton.f_93623_ && hwbUnlockButton.m_274382_()) {
            Player player = Minecraft.m_91087_().f_91074_;
            boolean hwbUnlocked = player != null
                    && player.getPersistentData().m_128471_("unlocked_hwb");
            boolean hwbWitnessed = player != null
                    && player.getPersistentData().m_128471_("witnessed_hwb");
            String tipKey = hwbUnlocked
                    ? "tooltip.jujutsuslop.hwb_already_unlocked"
                    : !hwbWitnessed
                      ? "tooltip.jujutsuslop.hwb_not_witnessed_tip"
                      : "tooltip.jujutsuslop.no_advtech_points";
            JslopTooltip.render(g, mx, my, screenW, screenH, TEAL,
                    Component.m_237115_("label.jujutsuslop.hwb_header").getString(),
                    Component.m_237115_(tipKey).getString());
        }

        if (spendButton.f_93624_ && !spendButton.f_93623_ && spendButton.m_274382_())
            g.m_280245_(font, List.of(
                    Component.m_237115_("tooltip.jujutsuslop.no_points").m_7532_()), mx, my);
    }

    // ---- helpers + the accent button ------------------------------------------

    private static void text(GuiGraphics g, Font font, String s, float x, float y,
                             float scale, int argb) {
        // Translates first and then scales, so the string is drawn at 0,0 and the scale does not
        // move its position.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(font, s, 0, 0, argb, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Replaces the alpha byte with a clamped into 4..255, so the result is never fully
     * transparent: 0 gives 4, 300 gives 255.
     */
    private static int withA(int rgb, int a) {
        return (Math.max(4, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * A button tinted with the selected layer's colour, with a live trace along
     * its bottom edge while it is active. Pressing it also pulses the canvas.
     */
    private final class Tide extends Button {
        Tide(Component label, Runnable run) {
            // Fixed at 166 by 20; the press runs the action, then starts a canvas pulse.
            super(0, 0, 166, 20, label, b -> {
                run.run();
                pulseAt = now();
            }, Button.f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Font font = Minecraft.m_91087_().f_91062_;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            int color = COLOR[selected];
            boolean hover = m_198029_() && f_93623_;

            g.m_280024_(x, y, x + w, y + h,
                    f_93623_ ? 0xD0140F2A : 0xA00A0814, f_93623_ ? 0xD00A0718 : 0xA0060510);
            DefenseFx.beginGlow(g);
            // The bottom edge has weight, so it reads as a button and not a band.
            int c = f_93623_ ? color : 0xFF4C4760;
            DefenseFx.line(x, y + h - 0.5, x + w, y + h - 0.5, hover ? 4 : 2,
                    DefenseFx.alpha(c, hover ? 0.85 : 0.5));
            // A live trace along it while the button is active.
            if (f_93623_) {
                double t = now();
                double[] prev = null;
                // Thirty segments of a sine wave travelling along the button, lifted higher on
                // hover.
                for (int i = 0; i <= 30; i++) {
                    double u = i / 30.0;
                    double px2 = x + u * w;
                    double py2 = y + h - 3 - (hover ? 8 : 2) - Math.sin(u * 12 - t * 3) * 1.5;
                    if (prev != null)
                        DefenseFx.line(prev[0], prev[1], px2, py2, 1.2, DefenseFx.alpha(color, hover ? 0.6 : 0.3));
                    prev = new double[]{px2, py2};
                }
            }
            DefenseFx.endGlow();

            String label = m_6035_().getString();
            // Shrink to fit rather than clip.
            float fit = Math.min(1f, (w - 14f) / Math.max(1, font.m_92895_(label)));
            text(g, font, label, x + w / 2f - font.m_92895_(label) * fit / 2f,
                    y + (h - 8f * fit) / 2f, fit, f_93623_ ? (hover ? 0xFFFFFFFF : TEXT) : 0xFF6A6480);
        }
    }
}
