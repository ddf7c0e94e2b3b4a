/*
 * Builds and animates a perspective scene of technique slips hung on a seven-span rope ring around
 * the player, and plays a timed cut that carries one slip onto the player's back. Each frame the
 * caller passes a Moment to update(), which eases the ring yaw, rebuilds the camera basis,
 * integrates slip swing and particles and queues water ripples. frame() and draw() then read that
 * stored Moment and basis, so update() must run first. draw() builds and draws the depth-sorted
 * item list twice, first with the mirror flag set for the reflection, and registers slip hit boxes
 * only in the second pass; pointed() and hit() report from those boxes. select() changes the hover
 * state and, like drip(), queues a ripple, while the static TechniqueSigilArt projector routes 2D
 * drawing through project() during sheet and sigil drawing and is cleared afterwards.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.InscriptionFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A 3D stage drawn on the CPU: a ring of hanging paper slips on a rope between posts,
 * the player in the middle, a water reflection and the cut sequence that carries the
 * chosen slip onto the player's back.
 * Every point is projected to screen by {@code project}, items are sorted by depth and
 * drawn back to front; the reflection is the same scene drawn again with y flipped.
 */
public final class InscriptionStage {

    /**
     * Pixel scale of the perspective divide: a point 1 unit right of the view axis at depth 5
     * lands 533 / 5 ≈ 106.6 pixels right of CX.
     */
    public static final double FOCAL = 533.0;
    /**
     * CX and CY are the screen point the view axis passes through; project() adds every offset to
     * them.
     */
    public static final double CX = 450.0;
    public static final double CY = 260.0;
    /**
     * One ring slot per catalogue entry; slotAngle() and hang() place seven slots on each span
     * between neighbouring posts.
     */
    public static final int SLOTS = TechniqueCatalogue.ALL.size();

    private static final double TAU = Math.PI * 2;
    /**
     * Radius of the circle on which posts, rope and slips stand, centred on the player at the
     * origin.
     */
    private static final double RING = 11.0;
    private static final double ROPE_TOP = 6.2;
    /**
     * How far the rope drops at mid-span below ROPE_TOP; see ropeY().
     */
    private static final double SAG = 0.6;

    private static final double POST_H = 6.75;
    private static final double PAPER_W = 0.6;
    private static final double PAPER_L = 1.75;
    /**
     * HOVER_W and HOVER_L are the sheet size when lifted to the hover spot, BACK_W and BACK_L when
     * worn on the back; flyingPaper and engravingPaper interpolate between these and PAPER_W,
     * PAPER_L.
     */
    private static final double HOVER_W = 1.15;
    private static final double HOVER_L = 2.7;
    private static final double BACK_W = 0.34;
    private static final double BACK_L = 0.58;

    /**
     * Forward, right and up offsets, in a slot's own frame via local(), of the spot where a lifted
     * slip hovers beside the player.
     */
    private static final double HF = 2.0;
    private static final double HR = 3.0;
    private static final double HU = 2.1;

    // Cut timeline, in seconds
    public static final double NEGATIVE = 0.10;
    /**
     * BURN0 to BURN1 is the window in which the worn back slip burns away, DESC0 starts the wind
     * and the orbit toward the back, IMPACT is when the carried slip lands, ORBIT0 brightens the
     * player and pulls motes into a tight cloud, and SIGIL0 starts the water sigil.
     */
    public static final double BURN0 = 0.25;
    public static final double BURN1 = 1.15;
    public static final double DESC0 = 0.95;
    public static final double IMPACT = 2.10;
    public static final double ORBIT0 = 2.30;
    public static final double ORBIT1 = 3.95;
    public static final double SIGIL0 = 2.55;
    public static final double TITLE = 3.30;

    /**
     * Opaque ARGB inks for the sheet face; their alpha is scaled down where they are used.
     */
    private static final int INK = 0xFF15111A;
    private static final int VERMILION = 0xFFB0342B;

    /**
     * Per-frame input to update(). cut is seconds into the cut sequence and negative when no cut
     * runs; the code treats cut < 0 as the browsing state. visible is indexed by catalogue id,
     * current is the slip worn before the cut, engraving the one being carried, resolved the id
     * slot 0 settles to, px and py shift the camera, and mouseX, mouseY feed the hit test.
     */
    public record Moment(double t, double dt, double intro, int selected, boolean[] visible,
                         double hold, double cut, int current, int engraving, int resolved,
                         double px, double py, double mouseX, double mouseY, double ui) {}

    /**
     * Screen-space bounding box of one drawn ring slip, padded by 2 pixels, with its camera depth
     * so hit() can prefer the nearest of overlapping boxes.
     */
    public record Hit(int index, double x0, double y0, double x1, double y1, double depth) {}

    /**
     * Maps catalogue id to ring position; positions follow the alphabetical order of entry names,
     * built in the constructor.
     */
    private final int[] slot = new int[SLOTS];
    /**
     * Camera position and orthonormal basis, rewritten by look() on every update() and read by
     * project(), depth() and the facing and culling tests.
     */
    private final double[] cam = new double[3];
    private final double[] fwd = new double[3];
    private final double[] right = new double[3];
    private final double[] up = new double[3];
    /**
     * Light direction for post faces; starts pointing along +z and eases toward the camera heading
     * in update().
     */
    private final double[] halo = {0.0, 0.13, 1.0};
    /**
     * Per-slot swing angle and angular velocity of a damped spring integrated in update(); swing
     * tilts each ring slip in orient().
     */
    private final double[] swing = new double[SLOTS];
    private final double[] swingV = new double[SLOTS];

    /**
     * yaw is the ring angle the free camera centres on; faceYaw is the player's facing used for
     * the back mark; lift grows while the camera is still turning; frozenYaw holds yaw during a
     * cut and is NaN outside one, which update() uses as its not-yet-captured marker.
     */
    private double yaw;
    private double faceYaw;
    private double lift;
    private double frozenYaw = Double.NaN;
    /**
     * hover is the slip lifted to the hover spot, leaving the one flying back to the rope; -1
     * means none.
     */
    private int hover = -1;
    private int leaving = -1;
    /**
     * Start time of the current hover flight. The initial 1.55 keeps the first selected slip on
     * the rope until t reaches 1.55, because flyingPaper clamps a negative elapsed time to zero
     * progress.
     */
    private double hoverAt = 1.55;
    /**
     * Far in the past so no return flight is drawn at start: now - leavingAt already exceeds the
     * 0.60-second flight.
     */
    private double leavingAt = -10.0;
    /**
     * True only while draw() runs the reflection pass; project() flips y and tone() darkens
     * colours while it is set.
     */
    private boolean mirror;
    private double now;
    private Moment m;
    /**
     * Each ripple is {x, z, start time, strength}; frame() turns the start time into an age.
     */
    private final List<double[]> ripples = new ArrayList<>();
    /**
     * Time of the last hold pulse ripple, spacing the pulses in update().
     */
    private double lastPulse;
    /**
     * Time the impact effects fired in the current cut, or negative before impact, so the burst
     * fires once per cut.
     */
    private double impactKick = -1.0;
    /**
     * Hit boxes rebuilt on each draw(); hit() searches only this list.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Slip under the cursor as found after the last main pass, or -1; ringPaper reads the previous
     * frame's value to highlight it.
     */
    private int pointed = -1;

    /**
     * Fixed seed, so the initial swing and particle sequences repeat from run to run.
     */
    private final Random random = new Random(41);
    private final List<double[]> particles = new ArrayList<>();
    /**
     * Fractional mote count carried between frames so low spawn rates still emit.
     */
    private double spawnCarry;

    /**
     * Reusable point buffers: scratch for paper() and embers(), tmp for the sheet projector lambda
     * in face().
     */
    private final double[] scratch = new double[3];
    private final double[] tmp = new double[3];
    /**
     * Screen position of the hover or engraving sheet centre, updated only in the main pass of
     * drawItems.
     */
    private double[] hoverScreen = {600, 240, 0};

    /**
     * Ranks ids by entry name, then stores each id's rank as its ring slot: names in id order "C",
     * "A", "B" sort to order {1, 2, 0}, giving slot = {2, 0, 1}. The camera starts already facing
     * the selected slot, so the intro does not swing round.
     */
    public InscriptionStage(int selected) {
        Integer[] order = new Integer[SLOTS];
        for (int i = 0; i < SLOTS; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparing(i -> TechniqueCatalogue.ALL.get(i).name()));
        for (int s = 0; s < SLOTS; s++) slot[order[s]] = s;
        hover = selected;
        yaw = faceYaw = slotAngle(selected);
        // Small random initial swing within ±0.05 rad so the slips do not move in lockstep.
        for (int i = 0; i < SLOTS; i++) swing[i] = (random.nextDouble() - 0.5) * 0.1;
    }

    /**
     * Slot s sits on span s / 7 at fraction ((s % 7) + 1) / 8 along it, so a span's seven slots
     * fill eighths 1 to 7 and leave the posts at 0 and 1 clear. For s = 9: span 1, fraction 3/8,
     * angle 1.375 × TAU / 7 ≈ 1.234 rad.
     */
    private static double slotAngle(int id, int[] slots) {
        int s = slots[id];
        return (s / 7 + ((s % 7) + 1) / 8.0) * TAU / 7.0;
    }

    private double slotAngle(int id) {
        return slotAngle(id, slot);
    }

    /** rope height along one span, f from 0 to 1; it sags in the middle */
    private static double ropeY(double f) {
        // Parabola equal to ROPE_TOP at both posts that dips by SAG at the middle: ropeY(0.5) =
        // 6.2 - 0.6 = 5.6.
        return ROPE_TOP - SAG * 4 * f * (1 - f);
    }

    /** top of a slip hanging from its slot on the rope */
    private double[] hang(int id) {
        // Uses the same fraction as slotAngle so the slip top lies exactly on the sagging rope.
        int s = slot[id];
        double a = slotAngle(id);
        double f = ((s % 7) + 1) / 8.0;
        return new double[]{Math.sin(a) * RING, ropeY(f), Math.cos(a) * RING};
    }

    private static double wrap(double a) {
        // Folds any angle into [-π, π]: after the remainder the value lies in (-TAU, TAU) and one
        // shift is enough; a = 5 gives 5 - TAU ≈ -1.283.
        a %= TAU;
        if (a > Math.PI) a -= TAU;
        if (a < -Math.PI) a += TAU;
        return a;
    }

    private static double smooth(double x) {
        // Quintic smoothstep 6x⁵ - 15x⁴ + 10x³ on the clamped input, with zero slope and curvature
        // at both ends; smooth(0.5) = 0.5, anything below 0 gives 0 and above 1 gives 1.
        x = Math.max(0, Math.min(1, x));
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp01(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    /** forward/right/up offsets turned by yaw into world x, y, z */
    private static double[] local(double yaw, double f, double r, double u) {
        // Forward is (sin yaw, 0, cos yaw) and right is (-cos yaw, 0, sin yaw); at yaw 0 forward
        // is +z and right is -x. Slot angles use the same convention, so local(slotAngle(id), ...)
        // works in that slot's frame.
        double s = Math.sin(yaw), c = Math.cos(yaw);
        return new double[]{s * f - c * r, u, c * f + s * r};
    }

    /** Switches the hovered slip and sends a ripple from its hover spot. */
    public void select(int id, double now) {
        // Reselecting the current slip does nothing. Otherwise the old slip starts its return
        // flight now and the new one lifts 0.08 seconds later, and a ripple starts on the water
        // under the new hover spot.
        if (id == hover) return;
        leaving = hover;
        leavingAt = now;
        hover = id;
        hoverAt = now + 0.08;
        double[] h = local(slotAngle(id), HF, HR, 0);
        ripple(h[0], h[2], now, 0.55);
    }

    /** A small ripple on the water at (x, z). */
    public void drip(double x, double z, double now) {
        // Weaker than the select ripple (0.30 against 0.55); it shares the same four-entry queue,
        // so it can push out an older ripple.
        ripple(x, z, now, 0.30);
    }

    /** Which slip the cursor is over — or -1. Set after the draw, valid this frame. */
    public int pointed() {
        // Assigned in draw() after the main pass, and only when no cut runs and intro exceeds 2.2;
        // otherwise -1.
        return pointed;
    }

    /** screen position of the engraving paper's centre, from the last non-mirrored draw */
    public double[] hoverScreen() {
        // Returns the live array, which the main pass replaces; if the sheet centre was behind the
        // camera it holds zeros.
        return hoverScreen;
    }

    /** which slip (or -1) is under the screen point — by the frame's last draw. */
    public int hit(double mx, double my) {
        // Inclusive rectangle test over the boxes from the last draw; where boxes overlap, the
        // smaller depth, nearer the camera, wins. With no box under the point the result is -1.
        Hit best = null;
        for (Hit h : hits)
            if (mx >= h.x0 && mx <= h.x1 && my >= h.y0 && my <= h.y1 && (best == null || h.depth < best.depth))
                best = h;
        return best == null ? -1 : best.index;
    }

    private void ripple(double x, double z, double now, double strength) {
        // Keeps only the newest four ripples, dropping the oldest first.
        ripples.add(new double[]{x, z, now, strength});
        while (ripples.size() > 4) ripples.remove(0);
    }

    private void look(double[] c, double[] target, double roll) {
        // Builds a camera basis looking from c at target: fwd is the unit view direction, right is
        // horizontal and perpendicular to it, and up is right × fwd. The roll then turns right and
        // up about fwd.
        System.arraycopy(c, 0, cam, 0, 3);
        double fx = target[0] - c[0], fy = target[1] - c[1], fz = target[2] - c[2];
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fwd[0] = fx / fl;
        fwd[1] = fy / fl;
        fwd[2] = fz / fl;
        // (-fz, 0, fx) is horizontal and perpendicular to the forward direction's horizontal part;
        // normalising it keeps right at unit length however steep the view.
        double rx = -fwd[2], rz = fwd[0];
        double rl = Math.hypot(rx, rz);
        rx /= rl;
        rz /= rl;
        // Cross product right × fwd, with right's y taken as zero.
        double ux = -rz * fwd[1], uy = rz * fwd[0] - rx * fwd[2], uz = rx * fwd[1];
        double cr = Math.cos(roll), sr = Math.sin(roll);
        right[0] = rx * cr + ux * sr;
        right[1] = uy * sr;
        right[2] = rz * cr + uz * sr;
        up[0] = ux * cr - rx * sr;
        up[1] = uy * cr;
        up[2] = uz * cr - rz * sr;
    }

    // Camera keyframes for the cut: angle, radius, height, then the look target's forward, right, up
    private static final double[][] KEYS = {
            {0, 0, 0, 0, 0, 0},
            {2.85, 3.13, 1.75, 0.5, 0.3, 1.25},
            {2.79, 4.68, 2.3, 0.0, 0.3, 1.35},
            {2.79, 4.68, 2.3, 0.0, 0.3, 1.35},
            {-0.21, 3.37, 0.95, 0.0, 0.0, 1.25},
            {-0.42, 3.0, 0.85, 0.0, 0.0, 1.3}
    };
    /**
     * Key times in cut seconds for the six KEYS rows; row 0 is the camera at the moment the cut
     * began and is rewritten every frame in camera().
     */
    private static final double[] KEY_T = {0, 0.90, 2.05, 2.35, 3.95, 7.5};

    /**
     * Computes eye and target as forward, right, up offsets in the yaw frame, then turns both into
     * world space with local() and passes them to look(). Browsing drift, the intro swoop, the
     * hold shake and the cut keyframes all act on those six offsets.
     */
    private void camera() {
        double t = m.t, intro = m.intro;
        // Eye 4.8 behind, 1.5 to the right and 2.05 up; px and py slide it sideways and vertically
        // for parallax, and the sine terms add a slow drift.
        double cf = -4.8, cr = 1.5 + m.px * 0.35, cu = 2.05 - m.py * 0.20;
        // While the ring still turns toward a new slot, lift pulls the eye back by up to 0.7 and
        // up by up to 0.45.
        cf -= lift * 0.7;
        cu += lift * 0.45;
        cf += Math.sin(t * 0.23) * 0.06;
        cu += Math.sin(t * 0.31) * 0.04;

        double tf = 3.0, tr = 1.1 + m.px * 0.15, tu = 1.75 - m.py * 0.10;

        // Intro: swoop down from high above the ring.
        double o = smooth((intro - 0.2) / 2.6);
        // o goes from 0 at intro 0.2 to 1 at intro 2.8; at first the eye is 9.5 behind and 7 up,
        // looking at a point 17.5 up, and it blends toward the browsing camera.
        if (o < 1) {
            cf = lerp(-9.5, cf, o);
            cr = lerp(2.4, cr, o);
            cu = lerp(7.0, cu, o);
            tf = lerp(4.0, tf, o);
            tr = lerp(0.4, tr, o);
            tu = lerp(17.5, tu, o);
        }

        double roll = 0;
        double baseYaw = yaw;
        // During a cut the frame is built on frozenYaw, so selection changes do not turn the
        // camera.
        if (m.cut >= 0) {
            baseYaw = frozenYaw;
            double c = m.cut;
            // The current browsing camera is stored in polar form (angle atan2(right, forward),
            // radius, height) as row 0, so the first segment starts from wherever the camera
            // already was.
            KEYS[0] = new double[]{Math.atan2(cr, cf), Math.hypot(cf, cr), cu, tf, tr, tu};
            int i = 0;
            while (i < KEY_T.length - 2 && c > KEY_T[i + 1]) i++;
            // Finds the segment containing c, capped at the last one, then eases within it. For c
            // = 1.5 the search stops at i = 1 (0.90 < 1.5 ≤ 2.05), so k = smooth(0.6 / 1.15) ≈
            // smooth(0.52); beyond 7.5 k clamps at 1 and the camera rests on the last key.
            double k = smooth((c - KEY_T[i]) / (KEY_T[i + 1] - KEY_T[i]));
            double[] a = KEYS[i], b = KEYS[i + 1];
            // Angle and radius are interpolated in polar form, so the eye swings around the player
            // instead of cutting across.
            double ang = lerp(a[0], b[0], k), rad = lerp(a[1], b[1], k), hh = lerp(a[2], b[2], k);
            cf = Math.cos(ang) * rad;
            cr = Math.sin(ang) * rad;
            cu = hh;
            tf = lerp(a[3], b[3], k);
            tr = lerp(a[4], b[4], k);
            tu = lerp(a[5], b[5], k);
            // After impact the shake starts at 0.16 and falls by e every 1/4.5 s; during the
            // descent it grows linearly, reaching about 0.026 at c = 2.0.
            double shake = c > IMPACT ? Math.exp(-(c - IMPACT) * 4.5) * 0.16
                    : c > DESC0 ? (c - DESC0) * 0.025 : 0.0;
            cf += Math.sin(t * 61) * shake;
            cu += Math.cos(t * 53) * shake;
            roll = Math.sin(t * 47) * shake * 0.35;
        } else if (m.hold > 0) {
            // Holding shakes the eye with an amplitude proportional to the hold squared and pushes
            // it forward by half a unit per unit of hold.
            double s = m.hold * m.hold * 0.03;
            cu += Math.sin(t * 57) * s;
            cr += Math.cos(t * 49) * s;
            cf += m.hold * 0.5;
        }

        look(local(baseYaw, cf, cr, cu), local(baseYaw, tf, tr, tu), roll);
    }

    /**
     * Stores the moment and advances every time-based state by m.dt; frame() and draw() read the
     * results and must come after it.
     */
    public void update(Moment moment) {
        m = moment;
        now = m.t;
        double dt = m.dt;

        // Outside a cut, yaw approaches the selected slot along the shorter way around, closing 1
        // - e^(-3.4 dt) of the gap each frame, about 5.5% at 60 frames per second, so the pace
        // does not depend on frame rate. lift follows the remaining gap divided by 1.3 rad, capped
        // at 1.
        if (m.cut < 0) {
            double d = wrap(slotAngle(m.selected) - yaw);
            yaw = wrap(yaw + d * (1 - Math.exp(-dt * 3.4)));
            lift += (Math.min(1.0, Math.abs(d) / 1.3) - lift) * (1 - Math.exp(-dt * 4.0));
            faceYaw = yaw;
            frozenYaw = Double.NaN;
        } else if (Double.isNaN(frozenYaw)) {
            // Runs on the first update of a cut: captures yaw once and zeroes lift so the cut
            // camera starts level; later cut frames leave both untouched.
            frozenYaw = yaw;
            faceYaw = yaw;
            lift = 0;
        }

        // The halo eases toward the camera's heading.
        camera();
        // The target is the horizontal camera heading nudged 0.18 toward its right and normalised,
        // with a fixed 0.13 rise; halo then moves 1 - e^(-2.2 dt) of the way toward it.
        double hx = fwd[0] + right[0] * 0.18, hz = fwd[2] + right[2] * 0.18;
        double hl = Math.hypot(hx, hz);
        double[] target = {hx / hl, 0.13, hz / hl};
        double f = 1 - Math.exp(-dt * 2.2);
        for (int i = 0; i < 3; i++) halo[i] += (target[i] - halo[i]) * f;

        // Ripples: one as the intro passes 0.5, then pulses while holding.
        if (m.intro > 0.5 && m.intro - dt <= 0.5) ripple(0, 0, now, 0.8);
        // The pulse interval shrinks with hold, from 0.5 s at no hold to 0.25 s at hold 1, and
        // each pulse is stronger.
        if (m.hold > 0 && m.cut < 0 && now - lastPulse > 0.5 - m.hold * 0.25) {
            lastPulse = now;
            ripple(0, 0, now, 0.25 + m.hold * 0.45);
        }

        // Impact: one big ripple, a kick to every slip's swing and the burst.
        if (m.cut >= IMPACT && impactKick < 0) {
            // impactKick was negative until now, so this block runs on the first frame at or past
            // IMPACT in each cut; every slip gets a backward velocity kick between 2.6 and 4.0.
            impactKick = now;
            ripple(0, 0, now, 1.7);
            for (int i = 0; i < SLOTS; i++) swingV[i] -= 2.6 + random.nextDouble() * 1.4;
            burst();
        }
        // Resets the marker between cuts so the next cut can fire its impact again.
        if (m.cut < 0) impactKick = -1;

        // Damped spring swing, driven by a wind that rises with the hold and the descent.
        double wind = 0.35 + m.hold * 1.4 + (m.cut > DESC0 && m.cut < IMPACT ? 2.2 : 0.0);
        // Each slip is a spring with stiffness 9 and damping 1.6, natural frequency 3 rad/s,
        // driven by a sine wind whose frequency and phase vary by slot index.
        for (int i = 0; i < SLOTS; i++) {
            double force = -swing[i] * 9 - swingV[i] * 1.6
                    + Math.sin(now * (1.1 + (i % 5) * 0.13) + i * 1.7) * 0.12 * wind;
            // Velocity is updated before position, so the new velocity moves the slip in the same
            // step; the angle is then clamped to ±1.2 rad so a large impact kick cannot flip a
            // slip over.
            swingV[i] += force * dt;
            swing[i] += swingV[i] * dt;
            swing[i] = Math.max(-1.2, Math.min(1.2, swing[i]));
        }

        particles(dt);
    }

    // ---- projection ----

    boolean project(double x, double y, double z, double[] out) {
        // Perspective projection into screen pixels. Returns false, leaving out untouched, when
        // the point is closer than 0.15 along the view axis or behind the camera; callers skip
        // such points or whole shapes.
        if (mirror) y = -y;
        double dx = x - cam[0], dy = y - cam[1], dz = z - cam[2];
        double zc = dx * fwd[0] + dy * fwd[1] + dz * fwd[2];
        if (zc < 0.15) return false;
        double xc = dx * right[0] + dy * right[1] + dz * right[2];
        double yc = dx * up[0] + dy * up[1] + dz * up[2];
        // Screen y grows downward, hence the minus: a point 1 unit right and 0.5 up at depth 5
        // maps to (450 + 106.6, 260 - 53.3).
        out[0] = CX + xc / zc * FOCAL;
        out[1] = CY - yc / zc * FOCAL;
        out[2] = zc;
        // In the reflection the x position ripples with screen height and time; the wobble is at
        // most 2.2 pixels and weaker far away, 9 / depth.
        if (mirror) out[0] += Math.sin(out[1] * 0.21 + now * 2.3) * Math.min(2.2, 9 / zc);
        return true;
    }

    private double depth(double x, double y, double z) {
        // Camera-axis depth without the mirror flip, so every item sorts by the same key in both
        // passes.
        return (x - cam[0]) * fwd[0] + (y - cam[1]) * fwd[1] + (z - cam[2]) * fwd[2];
    }

    // ---- the shader frame description for one pass ----

    public InscriptionFx.Frame frame(int tintA, int tintB) {
        // Reads the Moment stored by update(), which must have run.
        double intro = m.intro;

        // Grading terms for the cut; the light follows the active paper, then the back mark after impact.
        double c = m.cut;
        // veil reaches 1 at intro 1.8 and fade at intro 0.45; outside a cut surge follows the
        // hold.
        double veil = smooth((intro - 0.05) / 1.75);
        double fade = clamp01(intro / 0.45);
        double surge = m.hold * 0.35;
        double flash = 0, mono = 0, pillar = 0;
        Paper p = engravingPaper();
        if (c >= 0) {
            // In a cut surge stays at 0.35 until DESC0, climbs to 1.0 by IMPACT and then decays
            // back toward 0.35.
            surge = c < IMPACT ? 0.35 + 0.65 * smooth((c - DESC0) / (IMPACT - DESC0))
                    : 0.35 + 0.65 * Math.exp(-(c - IMPACT) * 0.9);
            if (c >= IMPACT) {
                // From IMPACT to 2.2 the grade is monochrome with no flash; at 2.2 the flash
                // starts near 0.6 and falls by e every 1/15 s.
                flash = c < 2.2 ? 0 : Math.exp(-(c - IMPACT - 0.10) * 15.0) * 0.6;
                mono = c < 2.2 ? 1 : 0;
                // The pillar term rises within 0.06 s of impact and fades out between 2.4 and 4.0.
                pillar = smooth((c - IMPACT) / 0.06) * (1 - smooth((c - IMPACT - 0.30) / 1.60));
            }
        }
        double[] light;
        if (p != null) {
            double[] centre = p.centre();
            // The fourth component is the light strength: 0.9, plus 0.8 per unit of hold, plus 0.6
            // once the descent begins.
            light = new double[]{centre[0], centre[1], centre[2], 0.9 + m.hold * 0.8 + (c > DESC0 ? 0.6 : 0)};
        } else if (c >= IMPACT) {
            double[] b = backAnchor();
            light = new double[]{b[0], b[1] - 0.3, b[2], 0.4 + 1.1 * Math.exp(-(c - IMPACT) * 2.0)};
        } else light = new double[]{0, 0.4, 0, 0.30};

        // Copies the ripples with their age in seconds in place of the start time.
        double[][] rip = new double[ripples.size()][];
        for (int i = 0; i < rip.length; i++) {
            double[] r = ripples.get(i);
            rip[i] = new double[]{r[0], r[1], now - r[2], r[3]};
        }
        // Vectors are cloned so the frame keeps this frame's values after later updates.
        return new InscriptionFx.Frame(now, cam.clone(), fwd.clone(), right.clone(), up.clone(),
                FOCAL, tintA, tintB, halo.clone(), veil, m.hold, surge, flash, pillar, fade, mono, light, rip);
    }

    // ======================== the slips in space ========================

    private final class Paper {
        /**
         * A sheet hung from top, spanning across horizontally and down its length, bent along
         * normal. index is the catalogue id, or -1 when unset; content picks what face() draws; c
         * and d hold its two colours; cols and rows set the grid paper() draws.
         */
        int index = -1;
        int content = 1;
        final double[] top = new double[3];
        final double[] across = new double[3];
        final double[] down = new double[3];
        final double[] normal = new double[3];
        double w = PAPER_W, l = PAPER_L, flutter = 0.03, phase, curl;
        double light = 0.55, alpha = 1, burn, heat, glow;
        int seal, tech, c = -1, d = -1, cols = 1, rows = 6;

        /**
         * Offset along the normal at distance v down the sheet. The s^1.5 factor keeps the top
         * fixed and lets the flutter wave grow toward the bottom; curl adds a quadratic lean.
         */
        double bend(double v) {
            double s = v / l;
            return flutter * Math.pow(s, 1.5) * Math.sin(s * 5.2 + now * 2.1 + phase) + curl * s * s;
        }

        /**
         * World point u across from the centre line and v down the sheet, plus the bend.
         */
        void point(double u, double v, double[] o) {
            double b = bend(v);
            for (int k = 0; k < 3; k++) o[k] = top[k] + across[k] * u + down[k] * v + normal[k] * b;
        }

        /**
         * The visual centre sits 42% of the way down, matching yc in face().
         */
        double[] centre() {
            double[] o = new double[3];
            point(0, l * 0.42, o);
            return o;
        }

        /**
         * Leaves seal, tech and the colours at their defaults when the catalogue has no entry for
         * the id.
         */
        void entry(int index) {
            this.index = index;
            TechniqueCatalogue.Entry e = TechniqueCatalogue.get(index);
            if (e == null) return;
            seal = e.seal();
            tech = e.technique();
            c = TechniqueSelectionArt.flowerColor(seal, tech);
            d = TechniqueSelectionArt.flowerSecondary(seal, tech);
        }

        /** frame of the sheet: face normal (nx, nz) turned by twist, tilted by swing */
        void orient(double nx, double nz, double swing, double twist) {
            // The face normal (nx, nz) is turned about the vertical by twist and normalised;
            // across is its horizontal perpendicular (fz, 0, -fx). swing then tilts down and
            // normal together about across: at swing 0 down is straight down and the normal is
            // horizontal.
            double cs = Math.cos(twist), sn = Math.sin(twist);
            double fx = nx * cs - nz * sn, fz = nx * sn + nz * cs;
            double fl = Math.hypot(fx, fz);
            fx /= fl;
            fz /= fl;
            across[0] = fz;
            across[1] = 0;
            across[2] = -fx;
            double cw = Math.cos(swing), sw = Math.sin(swing);
            down[0] = fx * sw;
            down[1] = -cw;
            down[2] = fz * sw;
            normal[0] = fx * cw;
            normal[1] = sw;
            normal[2] = fz * cw;
        }

        /**
         * Places top so the point half a length down the sheet, ignoring bend, lands on (x, y, z).
         */
        void centreAt(double x, double y, double z) {
            top[0] = x - down[0] * l * 0.5;
            top[1] = y - down[1] * l * 0.5;
            top[2] = z - down[2] * l * 0.5;
        }

        /**
         * True when the camera is on the normal's side of the sheet at its centre.
         */
        boolean facing() {
            double[] ce = centre();
            return (cam[0] - ce[0]) * normal[0] + (cam[1] - ce[1]) * normal[1]
                    + (cam[2] - ce[2]) * normal[2] > 0;
        }
    }

    /**
     * A slip at its rope slot, its face normal toward the ring centre, tilted by its swing and
     * twisted by up to ±0.05 rad over time.
     */
    private Paper ringPaper(int id) {
        Paper p = new Paper();
        p.entry(id);
        double[] h = hang(id);
        double a = slotAngle(id);
        p.orient(-Math.sin(a), -Math.cos(a), swing[id], Math.sin(now * 0.4 + id) * 0.05);
        System.arraycopy(h, 0, p.top, 0, 3);
        p.phase = id * 1.37;
        p.flutter = 0.03 + m.hold * 0.03;

        // Slips light up in order of their distance from the selected slot.
        double ignite = clamp01((m.intro - 1.0 - Math.abs(wrap(a - slotAngle(m.selected))) / Math.PI * 0.9) / 0.35);
        boolean shown = m.visible[id];

        // Dim slips away from the screen centre while the UI is shown.
        double[] sc = new double[3];
        double spot = 1.0;
        // Dims slips that project far from screen x 470 while the UI shows. At x = 790 the
        // distance past 150 is 170, so spot = 1 - 0.7 × ui; within 150 pixels of 470 spot stays 1.
        if (m.ui > 0 && project(h[0], h[1] - p.l * 0.5, h[2], sc))
            spot = 1.0 - m.ui * 0.7 * clamp01((Math.abs(sc[0] - 470) - 150) / 170.0);

        // ignite, computed above, lights the selected slot first, running from intro 1.0 to 1.35
        // there, while the slot opposite it starts 0.9 later, at intro 1.9. The slip under the
        // cursor last frame gets extra light and full glow, and slips not visible stay dim with no
        // glow.
        p.light = ((0.26 + 0.24 * ignite) * (shown ? 1 : 0.55) + (id == pointed ? 0.24 : 0)) * spot;
        p.alpha = shown ? 1 : 0.42;
        p.glow = shown ? ignite * (id == pointed ? 1 : 0.3) * spot : 0;
        p.alpha *= 0.55 + 0.45 * spot;
        return p;
    }

    /**
     * Flies a slip between its rope slot and its hover spot: outgoing over 0.8 s, returning over
     * 0.6 s with progress running backward. An elapsed time at or past the flight leaves the sheet
     * settled at the hover spot, which engravingPaper relies on.
     */
    private Paper flyingPaper(int id, double since, boolean returning) {
        Paper p = new Paper();
        p.entry(id);
        double a = slotAngle(id);
        double prog = returning ? 1 - smooth(since / 0.60) : smooth(since / 0.80);
        double[] h = hang(id);
        double[] slotCentre = {h[0], h[1] - PAPER_L * 0.5, h[2]};
        double bob = Math.sin(now * 1.3 + id) * 0.06;
        double[] hov = local(a, HF, HR, HU + bob);
        // Lift in an arc on the way.
        double arc = Math.sin(prog * Math.PI) * 1.1;
        // The straight path between slot centre and hover spot is lifted by an arc that peaks at
        // 1.1 units at mid-flight.
        double x = lerp(slotCentre[0], hov[0], prog);
        double y = lerp(slotCentre[1], hov[1], prog) + arc;
        double z = lerp(slotCentre[2], hov[2], prog);
        p.w = lerp(PAPER_W, HOVER_W, prog);
        p.l = lerp(PAPER_L, HOVER_L, prog);
        // The face turns from the ring centre toward the camera.
        double nx = lerp(-Math.sin(a), cam[0] - x, prog);
        // At the start the face looks at the ring centre like a hanging slip; at the end its
        // normal points horizontally at the camera.
        double nz = lerp(-Math.cos(a), cam[2] - z, prog);
        // Spin mid-flight; reversed when returning.
        double spin = (1 - prog) * prog * 4 * Math.PI * (returning ? -1 : 1);
        // spin is zero at both ends and a half turn at mid-flight: (1 - 0.5) × 0.5 × 4π = π.
        p.orient(nx, nz, Math.sin(now * 0.9 + id) * 0.05 * prog, Math.sin(now * 0.5) * 0.18 * prog + spin);
        p.centreAt(x, y, z);
        p.phase = id * 1.37;
        p.flutter = 0.04 + m.hold * 0.05;
        p.cols = 3;
        // More than 6 rows also marks the sheet as large: paper() registers no hit box for it and
        // adds edge glow, and face() adds fibres and aged edges.
        p.rows = 12; // enough for the bend
        // Past 45% of the flight the full emblem shows.
        p.content = prog > 0.45 ? 2 : 1;
        // Light and glow grow with progress, so the sheet brightens as it arrives.
        p.light = 0.56 + 0.26 * prog;
        p.glow = 0.4 + 0.6 * prog + m.hold * 0.8;
        return p;
    }

    /**
     * Returns the sheet at the hover spot while browsing, null with no hover or once impact is
     * reached, and during the cut the engraving slip's pose along its orbit onto the player's
     * back.
     */
    private Paper engravingPaper() {
        double c = m.cut;
        if (c < 0) return hover >= 0 ? flyingPaper(hover, now - hoverAt, false) : null;
        if (c >= IMPACT) return null;
        int id = m.engraving;
        // Elapsed time 9 is past the 0.8 s flight, so the sheet starts from its settled hover
        // pose.
        Paper p = flyingPaper(id, 9, false);
        double[] start = p.centre();
        // Slot id 18 skips the orbit and stays at the hover pose, burning instead below.
        if (c > DESC0 && id != 18) {
            // Orbit progress s runs from 0 at c = 1.25 to 1 at c = 2.0 and is eased with
            // smoothstep. Over it the sheet circles the player 2.6 turns, its radius shrinks to
            // 0.45 and its height settles at 1.15 after a 0.35 rise over the first 0.3 s of the
            // descent.
            double s = clamp01((c - DESC0 - 0.30) / 0.75);
            double ease = s * s * (3 - 2 * s);
            double[] back = backAnchor();
            double ang0 = Math.atan2(start[0], start[2]);
            double ang = ang0 + ease * TAU * 2.6;
            double rad = lerp(Math.hypot(start[0], start[2]), 0.45, ease);
            double hh = lerp(start[1] + 0.35 * clamp01((c - DESC0) / 0.3), 1.15, ease);
            double x = Math.sin(ang) * rad, z = Math.cos(ang) * rad, y = hh;
            // Slam onto the back mark just before impact.
            double slam = clamp01((c - 2.0) / 0.1);
            // Between c = 2.0 and 2.1 the sheet is pulled from the orbit onto the back anchor,
            // 0.29 lower, and shrinks fully to back size.
            x = lerp(x, back[0], slam);
            y = lerp(y, back[1] - 0.29, slam);
            z = lerp(z, back[2], slam);
            p.w = lerp(HOVER_W, BACK_W, lerp(ease, 1, slam));
            p.l = lerp(HOVER_L, BACK_L, lerp(ease, 1, slam));
            // Face outward along the orbit, then against the player's facing for the slam.
            double fx = Math.sin(ang), fz = Math.cos(ang);
            double[] face = playerFacing();
            // Faces outward from the player along the orbit, then turns to face against the
            // player's facing, as backPaper does. The twist is one full turn at the start of the
            // descent and unwinds as the orbit progresses.
            p.orient(lerp(fx, -face[0], slam), lerp(fz, -face[2], slam), 0,
                    (1 - ease) * clamp01((c - DESC0) / 0.3) * TAU);
            p.centreAt(x, y, z);
            p.flutter = 0.08 * (1 - slam);
            p.glow = 1.6;
        } else p.glow = 1 + c;
        // The burn on slot 18 runs from c = 1.15 to 2.05.
        if (id == 18 && c > DESC0) p.burn = clamp01((c - DESC0 - 0.20) / 0.9);
        return p;
    }

    private double[] playerFacing() {
        // Unit horizontal vector of faceYaw, in the same convention as local().
        return new double[]{Math.sin(faceYaw), 0, Math.cos(faceYaw)};
    }

    private double[] backAnchor() {
        double[] f = playerFacing();
        // A point 0.17 behind the player at height 1.33, where the back sheet hangs.
        return new double[]{-f[0] * 0.17, 1.33, -f[2] * 0.17};
    }

    /**
     * The sheet worn on the back, facing away from the player and tipped by -0.06 rad; burn cuts
     * it from the bottom and heat raises its glow and whitens it.
     */
    private Paper backPaper(int id, double burn, double heat) {
        Paper p = new Paper();
        p.entry(id);
        double[] f = playerFacing();
        double[] a = backAnchor();
        p.w = BACK_W;
        p.l = BACK_L;
        p.orient(-f[0], -f[2], -0.06, 0);
        System.arraycopy(a, 0, p.top, 0, 3);
        p.flutter = 0.012;
        p.phase = 2;
        p.cols = 3;
        p.rows = 10;
        p.content = 2;
        p.light = 0.62;
        p.burn = burn;
        p.heat = heat;
        p.glow = 0.3 + heat * 1.5;
        return p;
    }

    // ======================== drawing ========================

    private static int shade(int color, double k) {
        // Scales each colour channel by k, caps it at 255 and keeps alpha: 0xFF808080 with k = 1.5
        // gives 0xFFC0C0C0.
        int r = (int) Math.min(255, ((color >> 16) & 0xFF) * k);
        int g = (int) Math.min(255, ((color >> 8) & 0xFF) * k);
        int b = (int) Math.min(255, (color & 0xFF) * k);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private int tone(int color) {
        // In the reflection pass colours drop to 34% brightness and 55% alpha; in the main pass
        // they pass through unchanged.
        if (!mirror) return color;
        int a = (int) ((color >>> 24) * 0.55);
        return (a << 24) | (shade(color, 0.34) & 0xFFFFFF);
    }

    private void quad(GuiGraphics g, double[] a, double[] b, double[] c, double[] d, int color) {
        // Uses only the screen x and y of each projected corner.
        TechniqueSigilArt.fill(g, tone(color), a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1]);
    }

    private void beamWorld(GuiGraphics g, double[] from, double[] to, double width, int color) {
        double[] a = new double[3];
        double[] b = new double[3];
        // Draws a screen-space strip whose width follows perspective at each end; nothing is drawn
        // if either end fails to project.
        if (!project(from[0], from[1], from[2], a) || !project(to[0], to[1], to[2], b)) return;
        // Half-widths in pixels: width 0.17 at depth 10 gives 0.17 × 533 / 10 × 0.5 ≈ 4.5.
        double w0 = width * FOCAL / a[2] * 0.5, w1 = width * FOCAL / b[2] * 0.5;
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = Math.hypot(dx, dy);
        // A segment pointing straight at the camera has no direction to widen across, so it is
        // skipped.
        if (len < 1e-4) return;
        double nx = -dy / len, ny = dx / len;
        TechniqueSigilArt.fill(g, tone(color), a[0] + nx * w0, a[1] + ny * w0, b[0] + nx * w1, b[1] + ny * w1,
                b[0] - nx * w1, b[1] - ny * w1, a[0] - nx * w0, a[1] - ny * w0);
    }

    /**
     * A deferred draw call with the depth it sorts by.
     */
    private record Item(double depth, Runnable draw) {}

    /**
     * Reflection first, then the water sigil, the real scene, particles and the pillar, so each
     * later layer covers the earlier ones.
     */
    public void draw(GuiGraphics g, LivingEntity player) {
        // Cleared before both passes; only the main pass adds boxes.
        hits.clear();

        // ---- reflection pass: the world drawn again, flipped below the water line ----
        Matrix4f view = new Matrix4f(g.m_280168_().m_85850_().m_252922_());
        TechniqueSigilArt.projectorView = view;
        // The flag must be cleared before the main pass, or the scene would be drawn flipped
        // again.
        mirror = true;
        drawItems(g, player, true);
        mirror = false;

        g.m_280262_();
        // Drawn between the passes, so the sigil covers the reflection and the slips and player
        // cover the sigil.
        waterSigil(g);
        drawItems(g, player, false);
        // Hit-test only after every slip has registered its bounds.
        pointed = m.cut < 0 && m.intro > 2.2 ? hit(m.mouseX, m.mouseY) : -1;
        // Particles over the scene.
        drawParticles(g);
        // ---- the impact pillar on top ----
        pillarBeam(g);

        // Clears the static projector state so later 2D drawing is not routed through this stage.
        TechniqueSigilArt.projector = null;
        TechniqueSigilArt.projectorAlpha = 1;
    }

    /**
     * Collects posts, rope segments, zigzags, slips and the player as depth-tagged items and draws
     * them far to near, a painter's algorithm; reflection only stops the hover screen position
     * being taken from the mirrored pass.
     */
    private void drawItems(GuiGraphics g, LivingEntity player, boolean reflection) {
        List<Item> items = new ArrayList<>();
        // Posts: four-faced boxes with a cap.
        for (int k = 0; k < 7; k++) {
            // Posts stand at span ends, angle k × TAU / 7, where no slot sits; each sorts by a
            // point 2.5 up the post.
            double a = k * TAU / 7.0;
            double x = Math.sin(a) * RING, z = Math.cos(a) * RING;
            int kk = k;
            items.add(new Item(depth(x, 2.5, z), () -> pillar(g, kk)));
        }
        // The rope between the posts, in short segments so each sorts by its own depth.
        for (int k = 0; k < 7; k++) {
            // 18 segments per span give 126 rope items, each sorting at its own midpoint.
            for (int i = 0; i < 18; i++) {
                double u0 = i / 18.0, u1 = (i + 1) / 18.0;
                int kk = k;
                double a = (k + (u0 + u1) * 0.5) * TAU / 7.0;
                items.add(new Item(depth(Math.sin(a) * RING, ropeY((u0 + u1) * 0.5), Math.cos(a) * RING),
                        () -> rope(g, kk, u0, u1)));
            }
        }
        // The paper zigzags: four on each span.
        for (int k = 0; k < 7; k++) {
            // j takes 0, 2, 4 and 6, so f is 1.5/8, 3.5/8, 5.5/8 and 7.5/8, between the slot
            // eighths: four zigzags per span, 28 in all.
            for (int j = 0; j < 7; j += 2) {
                double f = (j + 1.5) / 8.0;
                double a = (k + f) * TAU / 7.0;
                // The seed gives each zigzag its own sway phase and shade.
                int seed = k * 7 + j;
                items.add(new Item(depth(Math.sin(a) * RING, ropeY(f) - 0.3, Math.cos(a) * RING),
                        () -> shide(g, a, f, seed)));
            }
        }
        // The slips still hanging on the ring.
        double c = m.cut;
        int eng = c >= 0 ? m.engraving : -1;
        for (int i = 0; i < SLOTS; i++) {
            // A slip is left off the ring while it hovers outside a cut, while its 0.60 s return
            // flight runs, or while it is being engraved.
            boolean away = (i == hover && c < 0) || (i == leaving && now - leavingAt < 0.60)
                    || i == eng;
            if (away) continue;
            Paper p = ringPaper(i);
            double[] ce = p.centre();
            items.add(new Item(depth(ce[0], ce[1], ce[2]), () -> paper(g, p)));
        }
        // The returning slip: flies back to the rope
        if (leaving >= 0 && now - leavingAt < 0.60 && leaving != hover && leaving != eng) {
            // Skipped if the leaving slip was selected again, since it then draws as the hover
            // sheet.
            Paper p = flyingPaper(leaving, now - leavingAt, true);
            double[] ce = p.centre();
            items.add(new Item(depth(ce[0], ce[1], ce[2]), () -> paper(g, p)));
        }
        // The hovering or engraving slip and the trail of its descent
        Paper e = engravingPaper();
        if (e != null) {
            double[] ce = e.centre();
            // Only the main pass updates hoverScreen, so the mirrored position never leaks out.
            if (!reflection) hoverScreen = projectCopy(ce);
            // From DESC0 the carried sheet sorts 0.3 nearer so it is drawn over the player it
            // circles; its trail draws right after it.
            items.add(new Item(depth(ce[0], ce[1], ce[2]) - (c >= DESC0 ? 0.3 : 0), () -> {
                paper(g, e);
                trail(g, e);
            }));
        }
        // The player at the centre.
        if (player != null) items.add(new Item(depth(0, 0.9, 0), () -> body(g, player)));

        // Descending depth: the farthest item draws first.
        items.sort((a, b) -> Double.compare(b.depth, a.depth));
        for (Item it : items) it.draw.run();
    }

    /**
     * If the point fails to project, the result stays all zeros.
     */
    private double[] projectCopy(double[] p) {
        double[] o = new double[3];
        project(p[0], p[1], p[2], o);
        return o;
    }

    // ---- the post: a square prism with a light band near the top and a cap ----
    private void pillar(GuiGraphics g, int k) {
        // A square post 0.34 wide; a face turned away from the camera is skipped, except in the
        // reflection, where all four are drawn.
        double a = k * TAU / 7.0;
        double x = Math.sin(a) * RING, z = Math.cos(a) * RING;
        double rx = Math.sin(a), rz = Math.cos(a);   // the face's normal
        double tx = Math.cos(a), tz = -Math.sin(a);  // along the ring
        double hw = 0.17;

        double[][] faces = {{rx, rz}, {-rx, -rz}, {tx, tz}, {-tx, -tz}};
        double[] bl = new double[3], br = new double[3], tr = new double[3], tl = new double[3];
        for (double[] n : faces) {
            double fx = x + n[0] * hw, fz = z + n[1] * hw;
            // Back-face test in the ground plane: the camera lies behind the face's outward
            // normal.
            boolean backFace = (cam[0] - fx) * n[0] + (cam[2] - fz) * n[1] < 0;
            if (backFace && !mirror) continue;
            double sx = -n[1] * hw, sz = n[0] * hw; // the face's horizontal half-axis
            // Faces turned toward the halo direction get up to 45% more light.
            double lit = 0.55 + 0.45 * Math.max(0, n[0] * halo[0] + n[1] * halo[2]);
            // Any corner that fails to project drops that face.
            if (!project(fx - sx, 0, fz - sz, bl) || !project(fx + sx, 0, fz + sz, br)
                    || !project(fx + sx, POST_H, fz + sz, tr) || !project(fx - sx, POST_H, fz - sz, tl)) continue;
            quad(g, bl, br, tr, tl, shade(0xFF3A1714, lit));
            // a lighter band near the top of the face
            double keep = 0.86;
            // The band runs from 86% to 90% of the post height, interpolated in screen space.
            quad(g, interp(bl, tl, keep), interp(br, tr, keep), interp(br, tr, keep + 0.04), interp(bl, tl, keep + 0.04),
                    shade(0xFF6E5530, lit));
        }

        // The cap: a beam lying across the post top.
        double[] capA = {x - tx * 0.55 - rx * 0.2, POST_H, z - tz * 0.55 - rz * 0.2};
        double[] capB = {x + tx * 0.55 - rx * 0.2, POST_H, z + tz * 0.55 - rz * 0.2};
        double[] capC = {x + tx * 0.55 + rx * 0.2, POST_H, z + tz * 0.55 + rz * 0.2};
        double[] capD = {x - tx * 0.55 + rx * 0.2, POST_H, z - tz * 0.55 + rz * 0.2};
        // The cap is 1.1 long along the ring, 0.4 deep and 0.18 tall; only its side facing the
        // ring centre and its top are filled, and only if all six corners project.
        double[] ra = new double[3], rb = new double[3], rc = new double[3], rd = new double[3];
        double[] re = new double[3], rf = new double[3];
        if (project(capA[0], capA[1], capA[2], ra) && project(capB[0], capB[1], capB[2], rb)
                && project(capB[0], capB[1] + 0.18, capB[2], rc) && project(capA[0], capA[1] + 0.18, capA[2], rd)
                && project(capC[0], capC[1] + 0.18, capC[2], re) && project(capD[0], capD[1] + 0.18, capD[2], rf)) {
            quad(g, ra, rb, rc, rd, 0xFF1C0C0B);
            quad(g, rd, rc, re, rf, 0xFF2B1412);
        }
    }

    /**
     * Interpolates screen positions only; the depth slot is zero since quad() ignores it.
     */
    private static double[] interp(double[] a, double[] b, double t) {
        return new double[]{lerp(a[0], b[0], t), lerp(a[1], b[1], t), 0};
    }

    private void rope(GuiGraphics g, int k, double u0, double u1) {
        // The rope follows the ring circle between the angles for u0 and u1, at the sagging height
        // of each end.
        double a0 = (k + u0) * TAU / 7.0, a1 = (k + u1) * TAU / 7.0;
        double[] start = {Math.sin(a0) * RING, ropeY(u0), Math.cos(a0) * RING};
        double[] end = {Math.sin(a1) * RING, ropeY(u1), Math.cos(a1) * RING};
        beamWorld(g, start, end, 0.17, 0xFF3E301C);
        // two strands twisted around the rope
        for (int s = 0; s < 2; s++) {
            // Each strand winds around the rope at radius 0.045 with 70 radians of twist per span,
            // about 11 turns, the two strands half a turn apart; the offset lies in the radial and
            // vertical directions.
            double t0 = u0 * 70 + s * Math.PI, t1 = u1 * 70 + s * Math.PI;
            double[] off0 = {start[0] + Math.sin(a0) * Math.cos(t0) * 0.045, start[1] + Math.sin(t0) * 0.045,
                    start[2] + Math.cos(a0) * Math.cos(t0) * 0.045};
            double[] off1 = {end[0] + Math.sin(a1) * Math.cos(t1) * 0.045, end[1] + Math.sin(t1) * 0.045,
                    end[2] + Math.cos(a1) * Math.cos(t1) * 0.045};
            // A strand brightens where it passes over the top of the rope and darkens underneath.
            double lit = 0.55 + 0.45 * Math.sin(t0);
            beamWorld(g, off0, off1, 0.075, shade(0xFF8C7448, lit));
        }
    }

    private void shide(GuiGraphics g, double a, double f, int seed) {
        // A four-segment paper zigzag hanging just below the rope at angle a.
        double x = Math.sin(a) * RING, z = Math.cos(a) * RING;
        double y = ropeY(f) - 0.05;
        double tx = Math.cos(a), tz = -Math.sin(a); // along the rope
        double nx = -Math.sin(a), nz = -Math.cos(a); // toward the ring's centre
        // Sways over time and is blown back at impact.
        double sw = Math.sin(now * 1.7 + seed) * 0.1 + (m.cut > IMPACT ? Math.exp(-(m.cut - IMPACT) * 2.0) * -0.6 : 0);
        double[] pa = new double[3], pb = new double[3], pc = new double[3], pd = new double[3];
        double spot = 1.0;
        if (m.ui > 0 && project(x, y, z, pa))
            spot = 1.0 - m.ui * 0.7 * clamp01((Math.abs(pa[0] - 470) - 150) / 170.0);
        // Pale paper whose brightness varies between 0.30 and 0.54 by seed, dimmed off-centre
        // under the UI as the slips are.
        int color = shade(0xFFD8D0BE, (0.42 + 0.12 * Math.sin(seed)) * spot);
        // A zigzag of four folded segments.
        double w = 0.07;
        double h = 0.2;
        // Segment offsets along the rope and down: even segments start at 0, odd ones at w, so the
        // strip steps back and forth.
        double[][] steps = {{0, 0}, {w, h}, {0, 2 * h}, {w, 3 * h}};
        for (int b = 0; b < 4; b++) {
            double ox = steps[b][0], v0 = steps[b][1], v1 = v0 + h + 0.03;
            // The sway offset grows with distance down, so the top stays on the rope; after impact
            // a -0.6 push decays by e every 0.5 s.
            double s0 = sw * v0, s1 = sw * v1;
            // Slanting the far edge alternately up and down makes the folds read as a zigzag.
            double slant = b % 2 == 0 ? 0.05 : -0.05; // segments slant alternately
            if (project(x + tx * ox + nx * s0, y - v0, z + tz * ox + nz * s0, pa)
                    && project(x + tx * (ox + w) + nx * s0, y - v0 - slant, z + tz * (ox + w) + nz * s0, pb)
                    && project(x + tx * (ox + w) + nx * s1, y - v1 - slant, z + tz * (ox + w) + nz * s1, pc)
                    && project(x + tx * ox + nx * s1, y - v1, z + tz * ox + nz * s1, pd))
                quad(g, pa, pb, pc, pd, shade(color, b % 2 == 0 ? 1.0 : 0.8));
        }
    }

    /**
     * Projects a rows × cols grid of bent points and fills each cell as a quad, then in the main
     * pass draws the printed face, burn glow and edge glow. Ring slips also register their screen
     * bounds for hit testing.
     */
    private void paper(GuiGraphics g, Paper p) {
        boolean front = p.facing();
        // ---- the sheet as a grid of bent points ----
        double[][] pts = new double[(p.rows + 1) * (p.cols + 1)][];
        // With burn 0.5 on a 1.75-long sheet the edge is 0.875 down; cells starting below it are
        // skipped.
        double burnEdge = p.l * (1 - p.burn); // below this the sheet has burnt away
        for (int i = 0; i <= p.rows; i++)
            for (int j = 0; j <= p.cols; j++) {
                double v = p.l * i / p.rows;
                double u = (j / (double) p.cols - 0.5) * p.w;
                p.point(u, v, scratch);
                double[] o = new double[3];
                // Returns before anything is drawn, hit box included, so a sheet crossing the near
                // plane vanishes for that frame.
                if (!project(scratch[0], scratch[1], scratch[2], o)) return; // any point behind the camera drops the sheet
                pts[i * (p.cols + 1) + j] = o;
            }

        // Shade row by row; cells past the jagged burn edge are gone.
        int base = front ? 0xFFE2D7BE : 0xFFB3A78F;
        double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
        for (int i = 0; i < p.rows; i++) {
            // the bend's slope brightens or darkens the row
            double v0 = p.l * i / p.rows;
            // Slope of the bend over one row; the shade changes by 0.5 of light per unit slope,
            // and the back side shows at 70%.
            double tilt = (p.bend(v0 + p.l / p.rows) - p.bend(v0)) / (p.l / p.rows);
            double k = p.light * (0.86 + 0.50 * tilt) * (front ? 1.0 : 0.7);
            for (int j = 0; j < p.cols; j++) {
                // Each column's edge is raised by its own jag, so the burnt border is ragged.
                double edge = burnEdge - (p.burn > 0 ? jag(p, j) : 0);
                if (v0 >= edge) continue;
                double[] a = pts[i * (p.cols + 1) + j], b = pts[i * (p.cols + 1) + j + 1];
                double[] c = pts[(i + 1) * (p.cols + 1) + j + 1], d = pts[(i + 1) * (p.cols + 1) + j];
                int col = shade(base, k);
                // Heat blends toward a warm white by up to 60%.
                if (p.heat > 0) col = DefenseFx.mix(col, 0xFFFFF2D8, p.heat * 0.6); // heated paper whitens
                quad(g, a, b, c, d, ArchiveVisuals.alpha(col, p.alpha));
                for (double[] q : new double[][]{a, b, c, d}) {
                    minX = Math.min(minX, q[0]);
                    maxX = Math.max(maxX, q[0]);
                    minY = Math.min(minY, q[1]);
                    maxY = Math.max(maxY, q[1]);
                }
            }
        }
        // Only ring slips register, since they use 6 rows while flying and back sheets use more;
        // only when visible and only in the main pass, so the reflection is never clickable.
        if (!mirror && p.index >= 0 && p.rows <= 6 && m.visible[p.index])
            hits.add(new Hit(p.index, minX - 2, minY - 2, maxX + 2, maxY + 2,
                    depth(p.top[0], p.top[1] - p.l * 0.5, p.top[2]))); // depth at the sheet's middle
        // The reflection shows only the bare sheet.
        if (mirror) return;

        face(g, p, front);

        // ---- glowing burn edge ----
        if (p.burn > 0 && p.burn < 1) {
            // The glowing line follows the burn edge in four steps per column with a quick flicker
            // of ±0.012 along the length: a wide orange stroke under a thin pale one.
            DefenseFx.beginGlow(g);
            for (int j = 0; j < p.cols * 4; j++) {
                double u0 = (j / (double) (p.cols * 4) - 0.5) * p.w, u1 = ((j + 1) / (double) (p.cols * 4) - 0.5) * p.w;
                double e0 = burnEdge - jag(p, j / 4) - Math.sin(j * 2.7 + now * 9) * 0.012;
                double e1 = burnEdge - jag(p, (j + 1) / 4) - Math.sin((j + 1) * 2.7 + now * 9) * 0.012;
                double[] a = new double[3], b = new double[3];
                p.point(u0, Math.max(0, e0), scratch);
                if (!project(scratch[0], scratch[1], scratch[2], a)) continue;
                p.point(u1, Math.max(0, e1), scratch);
                if (!project(scratch[0], scratch[1], scratch[2], b)) continue;
                DefenseFx.line(a[0], a[1], b[0], b[1], 5.0, 0xCCFF8A3A);
                DefenseFx.line(a[0], a[1], b[0], b[1], 1.6, 0xFFFFE2A0);
            }
            DefenseFx.endGlow();
        }

        // ---- glow behind the sheet and, on large sheets, along its edges ----
        if (p.glow > 0.01) {
            double[] ce = p.centre();
            double[] sc = new double[3];
            if (project(ce[0], ce[1], ce[2], sc)) {
                // Glow radius is about the sheet width in pixels at its centre's depth.
                double r = p.w * FOCAL / sc[2];
                DefenseFx.beginGlow(g);
                DefenseFx.dot(sc[0], sc[1], r * 1.2, ArchiveVisuals.alpha(p.c, Math.min(0.5, 0.14 * p.glow)));
                // Large sheets also get coloured lines down both long edges, the left in c and the
                // right in d, stopping at the first row past the burn edge.
                if (p.rows > 6) {
                    for (int side = -1; side <= 1; side += 2)   // edge lines in the two colours
                    for (int i = 0; i < p.rows; i++) {
                        double v0 = p.l * i / p.rows, v1 = p.l * (i + 1) / p.rows;
                        if (v1 > burnEdge) break; // stop at the burn edge
                        double[] a = new double[3], b = new double[3];
                        p.point(side * p.w * 0.5, v0, scratch);
                        if (!project(scratch[0], scratch[1], scratch[2], a)) continue;
                        p.point(side * p.w * 0.5, v1, scratch);
                        if (!project(scratch[0], scratch[1], scratch[2], b)) continue;
                        DefenseFx.line(a[0], a[1], b[0], b[1], 3.5,
                                ArchiveVisuals.alpha(side < 0 ? p.c : p.d, Math.min(0.8, 0.3 * p.glow)));
                    }
                }
                DefenseFx.endGlow();
            }
        }
    }

    /**
     * Deterministic per column and sheet, between 0 and 8% of the sheet length, so the ragged edge
     * holds still from frame to frame.
     */
    private static double jag(Paper p, int col) {
        return Math.abs(Math.sin(col * 12.9898 + p.index * 3.1)) * p.l * 0.08;
    }

    private void face(GuiGraphics g, Paper p, boolean front) {
        // For a ring slip lu = 1.75 / 0.6 × 100 ≈ 292 units; for a hover sheet 2.7 / 1.15 × 100 ≈
        // 235.
        double lu = p.l / p.w * 100;
        // drawing units: 100 across the sheet's width, lu down its length
        double cutoff = lu * (1 - p.burn); // nothing is drawn past the burn edge
        // Routes drawing coordinates (u across from -50 to 50, v down) onto the bent sheet at the
        // same scale on both axes, so art keeps its proportions; points past the burn cutoff or
        // behind the camera are refused.
        TechniqueSigilArt.projector = (u, v, out) -> {
            if (v > cutoff) return false;
            p.point(u / 100 * p.w, v / 100 * p.w, tmp);
            return project(tmp[0], tmp[1], tmp[2], out);
        };
        TechniqueSigilArt.projectorAlpha = p.alpha;
        g.m_280168_().m_85836_();
        g.m_280168_().m_166856_(); // drawing coordinates go through the projector, not the pose
        // Seal centre, 42% down like centre().
        double yc = lu * 0.42;

        // Seen from behind only a faint disc shows; the projector state is reset before returning,
        // as at the end.
        if (!front) {
            // The back side: only the seal's shadow shows through.
            disc(g, 0, yc, 33, ArchiveVisuals.alpha(INK, 0.18));
            g.m_280168_().m_85849_();
            TechniqueSigilArt.projector = null;
            TechniqueSigilArt.projectorAlpha = 1;
            g.m_280262_();
            return;
        }

        // ---- header band ----
        TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(shade(0xFF8A7C63, p.light), 0.90),
                -50, 0, 50, 0, 50, 9, -50, 9);
        int ink = ArchiveVisuals.alpha(INK, 0.85);
        // Large sheets get darker strips on both sides and the bottom, and 22 fibre strokes.
        if (p.rows > 6) {
            // Large sheets: aged edges and paper fibres
            int age = ArchiveVisuals.alpha(0xFF5A4A33, 0.16);
            TechniqueSigilArt.fill(g, age, -50, 9, -46, 9, -46, lu, -50, lu);
            TechniqueSigilArt.fill(g, age, 46, 9, 50, 9, 50, lu, 46, lu);
            TechniqueSigilArt.fill(g, age, -50, lu - 4, 50, lu - 4, 50, lu, -50, lu);
            // Seeded from the sheet index, so the fibres are the same every frame.
            Random fibre = new Random(p.index * 31L + 7);
            for (int i = 0; i < 22; i++) {
                double fx = -44 + fibre.nextDouble() * 88, fy = 12 + fibre.nextDouble() * (lu - 20);
                double len = 6 + fibre.nextDouble() * 18, ang = (fibre.nextDouble() - 0.5) * 0.6;
                TechniqueSigilArt.stroke(g, fx, fy, fx + Math.cos(ang) * len, fy + Math.sin(ang) * len,
                        0.35 + fibre.nextDouble() * 0.4, ArchiveVisuals.alpha(0xFF6B5B44, 0.10 + fibre.nextDouble() * 0.10));
            }
        }
        // border frames
        frameLine(g, -43, 15, 43, lu - 8, 1.3, ink);
        // A second, finer inner frame shows on sheets with the full emblem or on large sheets.
        if (p.content == 2 || p.rows > 6)
            frameLine(g, -38, 20, 38, lu - 13, 0.6, ArchiveVisuals.alpha(INK, 0.6));
        // the centre line above and below the seal
        TechniqueSigilArt.stroke(g, 0, 22, 0, yc - 44, 1.4, ink);
        // The centre line stops 44 units above and below the seal centre, leaving room for the
        // disc; two strokes below it splay outward.
        TechniqueSigilArt.stroke(g, 0, yc + 44, 0, lu - 40, 1.4, ink);
        for (int s = -1; s <= 1; s += 2)
            TechniqueSigilArt.stroke(g, s * 8, yc + 52, s * 18, yc + 70, 1.2, ink);

        // ---- the seal disc and its ensō ----
        disc(g, 0, yc, 36, ArchiveVisuals.alpha(INK, 0.55));
        // A wide translucent disc under an opaque one gives a soft rim; the ensō's start angle is
        // fixed per index.
        disc(g, 0, yc, 33, ArchiveVisuals.alpha(INK, 0.95));
        enso(g, 0, yc, 38, p.index * 0.9 + 0.6, ink);

        // the vermilion stamp near the bottom
        double sy = lu - 26;
        // An 18-unit square 26 units above the bottom, crossed by three strokes in a paper tone.
        TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(VERMILION, 0.92), -9, sy - 9, 9, sy - 9, 9, sy + 9, -9, sy + 9);
        int paperInk = shade(0xFFE2D7BE, 0.9);
        TechniqueSigilArt.stroke(g, -6, sy - 6, 6, sy + 6, 1.3, paperInk);
        TechniqueSigilArt.stroke(g, -6, sy + 6, 6, sy - 6, 1.3, paperInk);
        TechniqueSigilArt.stroke(g, -6.5, sy, 6.5, sy, 0.9, paperInk);

        // content 2 draws the full emblem scaled to 47% on the seal, content 1 a smaller mark in
        // the sheet's own colours.
        if (p.content == 2) {
            int[] shown = emblem(p);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(0, yc, 0); // centred on the seal
            g.m_280168_().m_85841_(0.47f, 0.47f, 1);
            TechniqueEmblems.draw(g, shown[1], now, shown[2], shown[3], 1.1);
            g.m_280168_().m_85849_();
        } else if (p.content == 1) {
            TechniqueEmblems.mark(g, 0, yc, 27, p.tech, p.c, p.d, now, 1, 1.8);
        } else {
            TechniqueSigilArt.stroke(g, -12, yc, 12, yc, 1.2, ArchiveVisuals.alpha(p.c, 0.7));
            enso(g, 0, yc, 16, now * 0.7, ArchiveVisuals.alpha(p.c, 0.8));
        }

        g.m_280168_().m_85849_();
        TechniqueSigilArt.projector = null;
        TechniqueSigilArt.projectorAlpha = 1;
        g.m_280262_();
    }

    /** emblem and colours for a sheet; slot 0 cycles through the others until it has resolved */
    private int[] emblem(Paper p) {
        // Slot 0 shows a cycling emblem, ids 1 to SLOTS - 1 in turn, at 14 per second during a cut
        // and 1.6 per second otherwise, until impact with a positive resolved id, after which it
        // shows that id. At now = 2.0 outside a cut, (int) 3.2 = 3 gives id 4.
        int id = p.index;
        if (id == 0) {
            int resolved = m.resolved;
            boolean settled = m.cut >= IMPACT && resolved > 0;
            if (!settled) id = 1 + (int) (now * (m.cut >= 0 ? 14 : 1.6)) % (SLOTS - 1);
            else id = resolved;
        }
        TechniqueCatalogue.Entry e = TechniqueCatalogue.get(id);
        // Falls back to the sheet's own seal, technique and colours when the catalogue has no
        // entry.
        if (e == null) return new int[]{p.seal, p.tech, p.c, p.d};
        return new int[]{e.seal(), e.technique(),
                TechniqueSelectionArt.flowerColor(e.seal(), e.technique()),
                TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique())};
    }

    /**
     * An outline rectangle from four strokes.
     */
    private static void frameLine(GuiGraphics g, double x0, double y0, double x1, double y1, double w, int color) {
        TechniqueSigilArt.stroke(g, x0, y0, x1, y0, w, color);
        TechniqueSigilArt.stroke(g, x1, y0, x1, y1, w, color);
        TechniqueSigilArt.stroke(g, x1, y1, x0, y1, w, color);
        TechniqueSigilArt.stroke(g, x0, y1, x0, y0, w, color);
    }

    private static void disc(GuiGraphics g, double cx, double cy, double r, int color) {
        // A filled circle as 28 wedges, each a quad with two corners at the centre.
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a0 = i * TAU / n, a1 = (i + 1) * TAU / n;
            TechniqueSigilArt.fill(g, color, cx, cy, cx, cy,
                    cx + Math.cos(a0) * r, cy + Math.sin(a0) * r,
                    cx + Math.cos(a1) * r, cy + Math.sin(a1) * r);
        }
    }

    /**
     * An ensō brush circle: a thick start tapering off, a wobbling radius, and a
     * broken dry-brush tail over the last part of the sweep.
     */
    static void enso(GuiGraphics g, double cx, double cy, double r, double start, int ink) {
        int n = 56;
        // TAU minus 0.62, so a 0.62-radian gap stays between the start and the tail.
        double sweep = 5.663185307179586; // just short of a full turn: the gap stays open
        for (int i = 0; i < n; i++) {
            double s0 = i / (double) n, s1 = (i + 1) / (double) n;
            double a0 = start + sweep * s0, a1 = start + sweep * s1;
            // Width tapers from 8.6 at the start to 1.1 at the end.
            double w0 = Math.pow(1 - s0, 0.55) * 7.5 + 1.1, w1 = Math.pow(1 - s1, 0.55) * 7.5 + 1.1;
            double r0 = r + Math.sin(s0 * 9 + start) * 1.1, r1 = r + Math.sin(s1 * 9 + start) * 1.1; // wobble
            // Past 72% of the sweep three thin strands replace the solid band; strands where i + k
            // is a multiple of three are left out for that segment, breaking them up.
            if (s0 > 0.72) { // dry-brush tail: broken thin strands
                for (int k = -1; k <= 1; k++) {
                    if ((i + k) % 3 == 0) continue;
                    double o = k * w0 * 0.38;
                    TechniqueSigilArt.stroke(g, cx + Math.cos(a0) * (r0 + o), cy + Math.sin(a0) * (r0 + o),
                            cx + Math.cos(a1) * (r1 + o), cy + Math.sin(a1) * (r1 + o), w0 * 0.28, ink);
                }
            } else {
                TechniqueSigilArt.fill(g, ink,
                        cx + Math.cos(a0) * (r0 - w0 / 2), cy + Math.sin(a0) * (r0 - w0 / 2),
                        cx + Math.cos(a1) * (r1 - w1 / 2), cy + Math.sin(a1) * (r1 - w1 / 2),
                        cx + Math.cos(a1) * (r1 + w1 / 2), cy + Math.sin(a1) * (r1 + w1 / 2),
                        cx + Math.cos(a0) * (r0 + w0 / 2), cy + Math.sin(a0) * (r0 + w0 / 2));
            }
        }
    }

    /** A two-coloured streak trailing the orbiting paper during the descent. */
    private void trail(GuiGraphics g, Paper p) {
        // Drawn from BURN1 until impact, and never for slot 18, which does not orbit.
        double c = m.cut;
        if (c < BURN1 || c >= IMPACT || m.engraving == 18) return;
        DefenseFx.beginGlow(g);
        double[] last = null, lastB = null;
        double[] ce = p.centre();
        for (int i = 0; i <= 16; i++) {
            // Each step looks 0.022 s further into the past, 16 steps covering about 0.35 s.
            double back = i * 0.022;
            double s = clamp01((c - back - DESC0 - 0.30) / 0.75);
            double ease = s * s * (3 - 2 * s);
            double r0 = Math.hypot(ce[0], ce[2]);
            double ang0 = Math.atan2(ce[0], ce[2]);
            // Each point lags the sheet by the orbit progress lost over that time, at 2.6 turns
            // per unit of progress, with the lag reduced slightly as s grows.
            double ang = ang0 - TAU * 2.6 * (clamp01((c - DESC0 - 0.3) / 0.75) - s) * (1 - s * 0.2);
            // The trail radius shrinks toward 0.45 with the lagged ease but never goes inside the
            // sheet's current radius.
            double rad = Math.max(r0, lerp(2.6, 0.45, ease));
            double y = ce[1] + i * 0.02;
            double[] a = new double[3], b = new double[3];
            boolean okA = project(Math.sin(ang) * rad, y + 0.25, Math.cos(ang) * rad, a);
            boolean okB = project(Math.sin(ang) * rad, y - 0.25, Math.cos(ang) * rad, b);
            // Each step adds upper and lower ribbons in the sheet's two colours, with a white core
            // along the upper one, fading with age.
            if (last != null && okA && okB) {
                double fade = 1 - i / 16.0;
                DefenseFx.line(last[0], last[1], a[0], a[1], 6, ArchiveVisuals.alpha(p.c, 0.5 * fade));
                DefenseFx.line(lastB[0], lastB[1], b[0], b[1], 6, ArchiveVisuals.alpha(p.d, 0.5 * fade));
                DefenseFx.line(last[0], last[1], a[0], a[1], 1.5, ArchiveVisuals.alpha(0xFFFFFFFF, 0.7 * fade));
            }
            // A point that fails to project breaks both ribbons, so no segment spans the gap.
            last = okA ? a : null;
            lastB = okB ? b : null;
            if (last == null || lastB == null) {
                last = null;
                lastB = null;
            }
        }
        DefenseFx.endGlow();
    }

    // ---- the player model, placed and turned to match the stage camera ----
    private void body(GuiGraphics g, LivingEntity player) {
        // Places the player model at the projected feet, scaled by pixels per world unit at hip
        // height, turned so its facing matches faceYaw as seen from this camera and tilted by the
        // camera pitch. In the main pass it then draws the back sheet for the current stage of the
        // cut.
        double[] feet = new double[3], mid = new double[3];
        if (!project(0, 0, 0, feet) || !project(0, 0.9, 0, mid)) return;
        // Pixels per world unit at the hips: at depth 4 this is 533 / 4 ≈ 133.
        double px = FOCAL / mid[2];
        double[] f = playerFacing();
        double fh = Math.hypot(fwd[0], fwd[2]);
        // Angle of the player's facing measured against the camera's horizontal forward and right
        // axes.
        double rel = Math.atan2(f[0] * right[0] + f[2] * right[2],
                (f[0] * fwd[0] + f[2] * fwd[2]) / Math.max(1e-4, fh));
        double pitch = Math.asin(Math.max(-1, Math.min(1, -fwd[1])));

        // Dim in the reflection; a bright flash at impact, then slightly brighter.
        double c = m.cut;
        // Dim in the reflection and slightly blue; at impact all channels jump by 1.2 and decay by
        // e every 1/3 s.
        float k = mirror ? 0.22f : 0.62f;
        float r = k, gr = k, b = k * 1.12f;
        if (c >= IMPACT) {
            double hot = Math.exp(-(c - IMPACT) * 3.0);
            r += hot * 1.2f;
            gr += hot * 1.2f;
            b += hot * 1.2f;
        }
        // From ORBIT0 the real player is drawn 0.25 brighter in each channel; the reflection is
        // not.
        if (c >= ORBIT0 && !mirror) {
            r += 0.25f;
            gr += 0.25f;
            b += 0.25f;
        }

        g.m_280262_();
        renderEntity(g, player, feet[0], feet[1], px, Math.toDegrees(rel), pitch, mirror, r, gr, b);
        // Clearing depth after the model lets the back sheet drawn next sit over it.
        RenderSystem.clear(256, Minecraft.f_91002_); // clear depth
        if (mirror) return;
        // Before a cut the worn slip hangs on the back; during the cut it burns from BURN0 to
        // BURN1 and sheds embers; after impact the engraved slip shows with heat that falls by e
        // every 0.71 s, and slot 18 shows nothing.
        if (c < 0) {
            if (m.current >= 0) {
                Paper p = backPaper(m.current, 0, 0);
                if (p.facing()) paper(g, p);
            }
        } else if (c < IMPACT) {
            if (m.current >= 0) {
                // Once fully burnt, the back sheet is gone until impact.
                double burn = clamp01((c - BURN0) / (BURN1 - BURN0));
                if (burn < 1) {
                    Paper p = backPaper(m.current, burn, 0);
                    if (p.facing()) paper(g, p);
                    if (burn > 0) embers(p);
                }
            }
        } else if (m.engraving != 18) {
            // After impact the new mark glows on the back.
            Paper p = backPaper(m.engraving == 0 && m.resolved > 0 ? 0 : m.engraving, 0, Math.exp(-(c - IMPACT) * 1.4));
            // For slot 0 the sheet keeps index 0, so emblem() shows the cycling or resolved
            // emblem.
            if (m.engraving == 0) p.entry(0);
            if (p.facing()) paper(g, p);
        }
    }

    private static void renderEntity(GuiGraphics g, LivingEntity e, double sx, double sy, double px,
                                     double yawDeg, double pitch, boolean mirror, float r, float gr, float b) {
        // Every rotation value the override touches is read first and written back at the end, so
        // those fields are unchanged after the call.
        float body = e.f_20883_, bodyO = e.f_20884_, yr = e.m_146908_(), yrO = e.f_19859_,
                xr = e.m_146909_(), xrO = e.f_19860_, head = e.f_20885_, headO = e.f_20886_;
        // Body, head and yaw all take the stage angle and pitch is zeroed, for both current and
        // previous values, so the pose does not blend toward the real rotation.
        float yaw = (float) yawDeg;
        e.f_20883_ = yaw;
        e.f_20884_ = yaw;
        e.m_146922_(yaw);
        e.f_19859_ = yaw;
        e.m_146926_(0);
        e.f_19860_ = 0;
        e.f_20885_ = yaw;
        e.f_20886_ = yaw;

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(sx, sy, 50);
        // The scale is split into a whole-number part and a remainder factor whose product is px:
        // px = 37.4 gives si = 37 and comp ≈ 1.011; values rounding below 1 are lifted to 1.
        int si = Math.max(1, (int) Math.round(px));
        float comp = (float) (px / si);
        // A negative y scale turns the model upside down for the reflection, and the pitch is
        // negated to match.
        pose.m_85841_(comp, mirror ? -comp : comp, comp);
        pose.m_252931_(new Matrix4f().scaling(si, si, -si));
        pose.m_252781_(new Quaternionf().rotateX((float) (mirror ? -pitch : pitch)));
        pose.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        dispatcher.m_114468_(false);
        // The tint set here is reset to white right after the model draw, so later drawing is not
        // tinted.
        RenderSystem.setShaderColor(r, gr, b, 1.0F);
        RenderSystem.runAsFancy(() -> dispatcher.m_114384_(e, 0, 0, 0, 0, 1.0F,
                pose, g.m_280091_(), 0xF000F0));
        g.m_280262_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        dispatcher.m_114468_(true);
        pose.m_85849_();
        Lighting.m_84931_();

        // Restores the values saved at the top.
        e.f_20883_ = body;
        e.f_20884_ = bodyO;
        e.m_146922_(yr);
        e.f_19859_ = yrO;
        e.m_146926_(xr);
        e.f_19860_ = xrO;
        e.f_20885_ = head;
        e.f_20886_ = headO;
    }

    // ---- the light pillar at impact ----
    private void pillarBeam(GuiGraphics g) {
        // Draws a vertical beam of light from the player's feet between IMPACT and 3.9, in the
        // engraved slot's colour, or the resolved one for slot 0.
        double c = m.cut;
        if (c < IMPACT || c > 3.9000000000000004) return;
        // Rises within 0.05 s of impact and fades out between 2.35 and 3.85.
        double k = smooth((c - IMPACT) / 0.05) * (1 - smooth((c - IMPACT - 0.25) / 1.50));
        int col = colorOf(m.engraving == 0 && m.resolved > 0 ? m.resolved : m.engraving, false);
        double[] a = new double[3], b = new double[3];
        if (!project(0, 0, 0, a)) return;
        double top = 30;
        while (top > 2 && !project(0, top, 0, b)) top *= 0.7; // shorten the top until it projects
        // Starting 30 units up, the top shrinks by 0.7 until it projects: 30, 21, 14.7 and so on;
        // if it falls to 2 or below the beam is skipped.
        if (top <= 2) return;
        // One world unit in pixels at the foot's depth sets the beam widths.
        double w = FOCAL / a[2];
        DefenseFx.beginGlow(g);
        // Extra width at impact, 2.5 times at first, decaying by e every 1/9 s.
        double flare = 1 + 1.5 * Math.exp(-(c - IMPACT) * 9);
        DefenseFx.line(a[0], a[1], b[0], b[1], w * 1.1 * k * flare, ArchiveVisuals.alpha(col, 0.30 * k));
        DefenseFx.line(a[0], a[1], b[0], b[1], w * 0.38 * k * flare, ArchiveVisuals.alpha(0xFFFFFFFF, 0.45 * k));
        DefenseFx.line(a[0], a[1], b[0], b[1], w * 0.12 * k, ArchiveVisuals.alpha(0xFFFFFFFF, 0.85 * k));
        DefenseFx.endGlow();
    }

    // ---- the technique sigil forming on the water around the player ----
    private void waterSigil(GuiGraphics g) {
        // From SIGIL0, three rings draw themselves around the player on the water, then the
        // technique emblem is laid flat on the water with the same projector approach face() uses;
        // slot 18 shows no sigil.
        double c = m.cut;
        if (c < SIGIL0 || m.engraving == 18) return;
        double k = smooth((c - SIGIL0) / 0.9);
        // Slot 0 uses the resolved id; a negative id falls back to entry 0.
        int index = m.engraving == 0 ? m.resolved : m.engraving;
        TechniqueCatalogue.Entry e = TechniqueCatalogue.get(Math.max(0, index));
        int seal = e.seal();
        int tech = e.technique();
        int cc = TechniqueSelectionArt.flowerColor(seal, tech);
        int dd = TechniqueSelectionArt.flowerSecondary(seal, tech);
        double[] f = playerFacing();
        double ax = -f[2], az = f[0]; // sideways axis in the ground plane
        // After the flip the sideways axis is (f.z, 0, -f.x), the same horizontal perpendicular
        // orient() uses as across for a normal of f.
        ax = -ax;
        az = -az;
        final double fax = ax;
        final double faz = az;

        DefenseFx.beginGlow(g);
        double[] a = new double[3], b = new double[3];
        // Three concentric rings drawing themselves in.
        double[][] rings = {{1.85, 1.6, 0}, {2.15, 0.8, 1}, {2.75, 0.5, 2}};
        for (double[] ring : rings) {
            // Rings grow from 85% to full radius as k rises; ring i starts 0.15 later in k and
            // closes its circle when k × 1.4 - 0.15 i reaches 1, so ring 0 closes at k ≈ 0.71.
            double rad = ring[0] * (0.85 + 0.15 * k);
            double sweep = TAU * clamp01(k * 1.4 - ring[2] * 0.15);
            // The middle ring turns backward at 0.12 rad/s, the other two forward at 0.08.
            double spin = now * (ring[2] == 1 ? -0.12 : 0.08);
            int seg = 96;
            for (int i = 0; i < seg; i++) {
                double a0 = spin + sweep * i / seg, a1 = spin + sweep * (i + 1) / seg;
                // Of every six segments the last two are skipped, leaving dashes four segments
                // long.
                if (ring[2] == 1 && (i % 6) > 3) continue; // the middle ring is dashed
                if (!project(Math.sin(a0) * rad, 0.002, Math.cos(a0) * rad, a)
                        || !project(Math.sin(a1) * rad, 0.002, Math.cos(a1) * rad, b)) continue;
                DefenseFx.line(a[0], a[1], b[0], b[1], 4.0 * ring[1], ArchiveVisuals.alpha(i % 2 == 0 ? cc : dd, 0.45));
                DefenseFx.line(a[0], a[1], b[0], b[1], 1.2 * ring[1], ArchiveVisuals.alpha(0xFFFFFFFF, 0.60));
            }
            if (ring[2] == 2) {
                // tick marks along the outer ring
                for (int i = 0; i < 48; i++) {
                    // Ticks stop where the outer ring's sweep ends, so they appear along with it.
                    double an = spin + i * TAU / 48;
                    if (an - spin > sweep) break;
                    if (!project(Math.sin(an) * rad, 0.002, Math.cos(an) * rad, a)
                            || !project(Math.sin(an) * (rad + 0.16), 0.002, Math.cos(an) * (rad + 0.16), b)) continue;
                    DefenseFx.line(a[0], a[1], b[0], b[1], 1.5, ArchiveVisuals.alpha(cc, 0.5));
                }
            }
        }
        double[] centre = new double[3];
        // 1279.2 is 2.4 × FOCAL, so the glow is 2.4 world units in radius at the centre's depth.
        if (project(0, 0, 0, centre)) DefenseFx.dot(centre[0], centre[1], 1279.2 / centre[2],
                ArchiveVisuals.alpha(cc, 0.2 * k)); // soft glow at the centre
        DefenseFx.endGlow();

        // The technique emblem laid flat on the water.
        TechniqueSigilArt.projector = (u, v, out) -> {
            // 100 drawing units map to 2.56 world units; u runs along the sideways axis and v
            // along the player's facing.
            double px = u / 100 * 1.6 * 1.6, pz = v / 100 * 1.6 * 1.6;
            return project(fax * px + f[0] * pz, 0.003, faz * px + f[2] * pz, out);
        };
        // Fades the emblem in together with the rings.
        TechniqueSigilArt.projectorAlpha = k;
        g.m_280168_().m_85836_();
        g.m_280168_().m_166856_();
        g.m_280168_().m_85841_(0.8f, 0.8f, 1);
        TechniqueEmblems.draw(g, tech, now, cc, dd, 2.4);
        g.m_280168_().m_85849_();
        TechniqueSigilArt.projector = null;
        TechniqueSigilArt.projectorAlpha = 1;
        g.m_280262_();
    }

    // ======================== particles: motes, embers, ash, drops, sparks ========================

    private void add(double x, double y, double z, double vx, double vy, double vz, double life, double size, int kind, int color) {
        // Particle layout: position 0-2, velocity 3-5, age 6, lifetime 7, size 8, kind 9 (0 mote,
        // 1 ember, 2 ash, 3 drop, 4 spark) and ARGB colour 10. New particles are dropped while 900
        // are alive.
        if (particles.size() < 900)
            particles.add(new double[]{x, y, z, vx, vy, vz, 0, life, size, kind, color});
    }

    private void particles(double dt) {
        // A negative selected id uses white for the primary tint; the secondary colour falls back
        // to entry 0 through colorOf.
        int tintA = m.selected >= 0 ? colorOf(m.selected, false) : 0xFFFFFFFF;
        int tintB = colorOf(m.selected, true);
        double c = m.cut;

        // Motes: more while holding and during the cut.
        double rate = 26 + m.hold * 40 + (c >= 0 ? 30 : 0) + (c >= ORBIT0 ? 40 : 0);
        // The mote rate per second is scaled by intro and accumulated: at 26 per second and 60
        // frames per second each frame adds about 0.43, so a mote appears every two or three
        // frames.
        spawnCarry += dt * rate * clamp01(m.intro / 1.5);
        while (spawnCarry >= 1) {
            spawnCarry -= 1;
            double a = random.nextDouble() * TAU;
            // From ORBIT0 motes gather near the player, within radius 0.4 to 2.8 and 1 unit high;
            // before that they spread over radius 1 to 9 and up to 3.5 high.
            double r = c >= ORBIT0 ? 0.4 + random.nextDouble() * 2.4 : 1 + random.nextDouble() * 8;
            add(Math.sin(a) * r, random.nextDouble() * (c >= ORBIT0 ? 1.0 : 3.5), Math.cos(a) * r,
                    (random.nextDouble() - 0.5) * 0.1, 0.15 + random.nextDouble() * 0.35, (random.nextDouble() - 0.5) * 0.1,
                    3 + random.nextDouble() * 3, 0.022 + random.nextDouble() * 0.02, 0,
                    random.nextDouble() < 0.6 ? tintA : tintB);
        }

        // Drops rising from the floor during the descent.
        if (c > DESC0 && c < IMPACT) {
            // Three drops per frame rise from the floor within radius 0.5 to 3.7.
            for (int i = 0; i < 3; i++) {
                double a = random.nextDouble() * TAU, r = 0.5 + random.nextDouble() * 3.2;
                add(Math.sin(a) * r, 0, Math.cos(a) * r, 0, 0.5 + random.nextDouble() * 0.9, 0,
                        0.6 + random.nextDouble() * 0.5, 0.014, 3, 0xFFCFE6FF);
            }
        }

        // Integration.
        for (int i = particles.size() - 1; i >= 0; i--) {
            double[] p = particles.get(i);
            // Walks backward so removing an expired particle does not skip the next one.
            p[6] += dt;
            if (p[6] >= p[7]) {
                particles.remove(i);
                continue;
            }
            int kind = (int) p[9];
            if (kind == 4) {
                // Sparks: gravity and air drag.
                double drag = Math.pow(0.12, dt);
                // Drag keeps 12% of a spark's velocity after one second whatever the frame step,
                // and gravity pulls at 3 units per second squared.
                p[3] *= drag;
                p[4] = p[4] * drag - 3.0 * dt;
                p[5] *= drag;
            }
            if (kind == 2) { // Ash: drifts sideways and rises slowly.
                p[3] += Math.sin(now * 3 + i) * dt * 0.4;
                // Ash speeds up upward by 0.25 per second but never rises faster than 0.5.
                p[4] = Math.min(p[4] + dt * 0.25, 0.5);
            }
            if (kind == 3) p[4] -= dt * 0.6; // Drops: slowed by gravity.
            if (kind == 1) p[4] += dt * 0.4; // Embers: float upward.
            p[0] += p[3] * dt;
            p[1] += p[4] * dt;
            p[2] += p[5] * dt;
        }
    }

    /** embers and ash shed from the burn edge */
    private void embers(Paper p) {
        // Skips about 15% of calls, so the shedding is uneven.
        if (random.nextDouble() > 0.85) return;
        for (int i = 0; i < 3; i++) {
            double u = (random.nextDouble() - 0.5) * p.w;
            // Particles start on the burn edge and drift away opposite the sheet's normal.
            double v = p.l * (1 - p.burn); // at the burn edge
            p.point(u, v, scratch);
            add(scratch[0], scratch[1], scratch[2], (random.nextDouble() - 0.5) * 0.3 - p.normal[0] * 0.2,
                    0.25 + random.nextDouble() * 0.5, (random.nextDouble() - 0.5) * 0.3 - p.normal[2] * 0.2,
                    0.6 + random.nextDouble() * 0.7, 0.02, 1, 0xFFFF9A48);
            if (i == 0) { // one dark ash flake per batch
                add(scratch[0], scratch[1], scratch[2], (random.nextDouble() - 0.5) * 0.9 - p.normal[0] * 0.3,
                        0.05 + random.nextDouble() * 0.25, (random.nextDouble() - 0.5) * 0.9 - p.normal[2] * 0.3,
                        1.2 + random.nextDouble() * 1.0, 0.014 + random.nextDouble() * 0.012, 2, 0xFF3A332E);
            }
        }
    }

    /**
     * The burst at impact: sparks from the back mark and a spray of drops from the floor.
     */
    private void burst() {
        // Runs once per cut from update() at impact: 160 sparks from just below the back anchor
        // and 70 drops from the floor around the player.
        double[] a = backAnchor();
        int ca = colorOf(m.engraving == 0 && m.resolved > 0 ? m.resolved : m.engraving, false);
        int cb = colorOf(m.engraving, true);
        for (int i = 0; i < 160; i++) {
            // Elevation between -0.24 and 0.96 rad, mostly upward, with speed 3 to 9 plus 1
            // upward.
            double an = random.nextDouble() * TAU, el = (random.nextDouble() - 0.2) * 1.2;
            double sp = 3 + random.nextDouble() * 6;
            // About 30% of sparks are white, 42% the primary colour and 28% the secondary.
            add(a[0], a[1] - 0.3, a[2], Math.cos(an) * Math.cos(el) * sp, Math.sin(el) * sp + 1.0,
                    Math.sin(an) * Math.cos(el) * sp, 0.5 + random.nextDouble() * 0.7, 0.03, 4,
                    random.nextDouble() < 0.3 ? 0xFFFFFFFF : (random.nextDouble() < 0.6 ? ca : cb));
        }
        for (int i = 0; i < 70; i++) {
            double an = random.nextDouble() * TAU, r = random.nextDouble() * 0.6;
            add(Math.sin(an) * r, 0, Math.cos(an) * r, Math.sin(an) * (1 + random.nextDouble() * 2), 1.5 + random.nextDouble() * 3,
                    Math.cos(an) * (1 + random.nextDouble() * 2), 0.9 + random.nextDouble() * 0.6, 0.022, 3, 0xFFE4F2FF);
        }
    }

    private static int colorOf(int id, boolean secondary) {
        // A negative id reads entry 0.
        TechniqueCatalogue.Entry e = TechniqueCatalogue.get(Math.max(0, id));
        return secondary
                ? TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique())
                : TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
    }

    private void drawParticles(GuiGraphics g) {
        double[] a = new double[3], b = new double[3];
        // Ash as solid flakes first, then the glowing kinds.
        for (double[] p : particles) {
            // Ash draws first as solid spinning quads, 0.8 opaque at birth and fading linearly to
            // nothing.
            if ((int) p[9] != 2 || !project(p[0], p[1], p[2], a)) continue;
            double s = p[8] * FOCAL / a[2];
            double life = 1 - p[6] / p[7];
            double spin = p[6] * 5 + p[0] * 10;
            int col = ArchiveVisuals.alpha((int) p[10], 0.80 * life);
            TechniqueSigilArt.fill(g, col, a[0] + Math.cos(spin) * s, a[1] + Math.sin(spin) * s * 0.5,
                    a[0] - Math.sin(spin) * s * 0.6, a[1] + Math.cos(spin) * s,
                    a[0] - Math.cos(spin) * s, a[1] - Math.sin(spin) * s * 0.5,
                    a[0] + Math.sin(spin) * s * 0.6, a[1] - Math.cos(spin) * s);
        }
        DefenseFx.beginGlow(g);
        for (double[] p : particles) {
            int kind = (int) p[9];
            if (kind == 2 || !project(p[0], p[1], p[2], a)) continue;
            double life = p[6] / p[7];
            // Fades in over the first sixth of the lifetime and out linearly: at half life min(1,
            // 3) × 0.5 = 0.5.
            double fade = Math.min(1, life * 6) * (1 - life);
            // Never smaller than 0.8 pixels, so distant particles still show.
            double s = Math.max(0.8, p[8] * FOCAL / a[2]);
            int col = (int) p[10];
            if (kind == 0) { // dust motes: a tinted halo + a bright point
                double tw = 0.6 + 0.4 * Math.sin(now * 3 + p[0] * 7);
                DefenseFx.dot(a[0], a[1], s * 3, ArchiveVisuals.alpha(col, 0.22 * fade * tw));
                DefenseFx.dot(a[0], a[1], s, ArchiveVisuals.alpha(0xFFFFFFFF, 0.50 * fade * tw));
            } else if (kind == 1) {
                DefenseFx.dot(a[0], a[1], s * 1.6, ArchiveVisuals.alpha(col, 0.45 * fade));
            } else { // Sparks and drops: a short streak behind the motion
                // The streak runs from where the particle was 0.03 s earlier at its current
                // velocity.
                if (project(p[0] - p[3] * 0.03, p[1] - p[4] * 0.03, p[2] - p[5] * 0.03, b))
                    DefenseFx.line(b[0], b[1], a[0], a[1], s * 1.6, ArchiveVisuals.alpha(col, 0.75 * fade));
            }
        }
        DefenseFx.endGlow();
    }
}
