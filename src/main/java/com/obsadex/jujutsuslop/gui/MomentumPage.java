/*
 * Draws one page of a GUI panel: an animated ramp, reel and running figures, a perk panel and a
 * Maximum Speed deck, plus hover tooltips. A private simulation of a 24-frame stack moves through
 * build, full, fire and reset phases and drives the ramp, the stack on its rail and the perk
 * highlights. The player's real values are read each render into a Live snapshot and feed the
 * Momentum read-out and the readiness column. render is the per-frame entry: it derives a clamped
 * time step, advances the smoothed values and the simulation, then draws layers back to front.
 * Fields such as travel, mono and the spark list carry state between renders, and open restarts
 * the staggered intro fades.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.projection.ChamberFx;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;
import com.obsadex.jujutsuslop.client.projection.VelocityFx;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.function.BiConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/**
 * The Momentum page: a loading ramp of twenty-four frames driven by a simulated
 * stack, the caster running on it, the maximum-Momentum perk panel, and the
 * Maximum Speed deck with its frame stack, readiness gates and moves.
 *
 * All constants are logical panel pixels.
 */
final class MomentumPage {

    /**
     * Width and height handed to VelocityFx.background; every hit box below lies inside this 578
     * by 310 area, for example the perk panel ends at x 572 and the deck at y 282.
     */
    private static final int W = 578;
    private static final int H = 310;
    /**
     * Opaque ARGB colours; draws pass them through DefenseFx.alpha with a fade factor instead of
     * baking a lower alpha into the constant.
     */
    private static final int ICE = 0xFFD9FAFF;
    private static final int CYAN = 0xFF65DFFF;
    private static final int BLUE = 0xFF3FA9FF;
    private static final int DIM = 0xFF6495AA;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PAPER = 0xFFD8DDE4;
    private static final int RED = 0xFFFF6A7A;
    private static final int INK = 0xFF06131F;

    /** Floor height of the mote field. */
    private static final double Y0 = -1.6;
    /**
     * Texture for the trailing projections in caster when holo is false; the front figure is drawn
     * with the player's own skin in both modes.
     */
    private static final ResourceLocation ORIGINAL =
            new ResourceLocation("jujutsucraft",
                    "textures/entities/entity_projection_sorcery.png");

    /** The three maximum-Momentum benefits: short label, title and tooltip lines. */
    private static final String[][] BENEFITS = {
            {"NO COMBAT", "COOLDOWN", "No Combat Cooldown",
                    "Physical attacks lose JJC's combat cooldown: strike again the moment the last blow ends.",
                    "Only while Momentum is at maximum."},
            {"DOUBLED", "REACH", "Doubled Reach",
                    "Physical attacks reach twice as far and twice as wide.",
                    "When that extra reach lands on a body more than 2.5 blocks away, you project to it at once, facing it. Never into Infinity."},
            {"PROJECTION", "TRAILS", "Projection Trails",
                    "Every movement leaves frames of your body behind, and your strikes leave frames of their own at random beats.",
                    "Blue holograms, or the original grey projections when Hologram Visuals is off."},
    };

    /** The Maximum Speed moves: label, cost, tooltip title and tooltip lines. */
    private static final String[][] MOVES = {
            {"PROJECT", "hold", "Project",
                    "Hold forward to project along your aim: straight through obstacles, carving the terrain out of your way.",
                    "Whatever your body runs into is freeze-framed. Every other key moves you normally."},
            {"STRIKE", "x1.5", "Strike",
                    "Projects you to a target within thirteen blocks and lands JJC's own Attack on it, at one and a half times its damage.",
                    "Costs three seconds of Maximum Speed when it lands; a miss costs nothing. Never breaches Infinity."},
            {"SEIZE", "-3s", "Seize",
                    "Seize a target, swing it round at arm's length and hurl it where you look. It is frozen in a frame for three seconds for your follow-up.",
                    "Costs three seconds of Maximum Speed. Fails against Infinity, at no cost."},
            {"AIR FREEZE", "-5s", "Air Freeze",
                    "JJC's own Air Freeze: frames of frozen air set down your aim, one a tick, each bursting a second later. One and a half times its damage.",
                    "You stay where you are: it never projects you to a target. Costs five seconds of Maximum Speed, with a three-second cooldown.",
                    "While Maximum Speed runs, its key does nothing else."},
    };

    /**
     * One camera shared by the background, the motes, the ramp, the reel and the caster, so their
     * projected points line up; the rail stack and the perk emblems use cameras of their own.
     */
    private final BlackFlashFx.Camera cam =
            new BlackFlashFx.Camera(-0.09, 0.05, 6.0, 300.0, 300.0, 140.0);
    /** Specks in the field so that scrolling reads as speed. */
    private final double[][] motes = new double[80][];
    /**
     * Accumulated scroll distance, grown each render by dt times the pace chosen in render and
     * never reset; it moves the motes, the ramp ticks, the reel's spin and the perk spine ticks.
     */
    private double travel;
    /**
     * Hover blend from 0 to 1 toward whether the cursor is over the Maximum Speed module; it
     * darkens the front caster, strengthens the number's echoes and goes to VelocityFx and
     * ChamberFx.
     */
    private double mono;
    /**
     * Glitch strength handed to the background; it decays at 2.5 a second and is only re-armed, to
     * 0.6 to 1.0, while mono is past 0.5.
     */
    private double tear;
    /**
     * Negative until the first render, which then takes a time step of 0 instead of a jump from an
     * unknown earlier time.
     */
    private double lastTime = -1;
    /**
     * Time the page was last opened; every intro fade counts from here, and render pulls it back
     * to t if it lies in the future or more than 100000 behind.
     */
    private double opened = -10.0;
    /**
     * Displayed Momentum, eased toward the live value so the read-out rolls instead of jumping.
     */
    private double shownMomentum;
    /**
     * Set once per render by overSpeed, before any panel draws, so the panels and mono agree on
     * the hover within one frame.
     */
    private boolean hoverModule;

    /**
     * Phases of the simulated stack, stepped in this order by simulate; RESET falls through to the
     * default branch.
     */
    private static final int BUILD = 0, FULL = 1, FIRE = 2, RESET = 3;

    /**
     * Only records the time; render measures each intro offset from it, so calling this again
     * replays the slide-ins.
     */
    void open(double t) {
        opened = t;
    }

    /**
     * Builds the per-render snapshot of the player's state; with no local view the meter reads 0
     * and the max and speed flags read false.
     */
    private Live live() {
        Minecraft mc = Minecraft.m_91087_();
        SuiteClient.View v = SuiteClient.local();
        double now = SuiteClient.now(mc.m_91296_());
        double m = v == null ? 0.0 : v.momentum;
        boolean max = v != null && v.max();
        boolean speed = v != null && v.speed();
        // Grace is extrapolated from the view's stamp: the time since v.at is subtracted and the
        // result clamped at 0, so the bar keeps draining between updates.
        double grace = max ? Math.max(0, v.grace - (now - v.at)) : 0;
        // Outside Maximum Speed the remaining time defaults to 600 rather than 0.
        double remaining = speed ? Math.max(0, v.remaining - (now - v.at)) : 600;
        return new Live(m, max, speed, grace, remaining,
                SuiteClient.openSky(),
                ProjectionSettings.hasTechnique(mc.f_91074_),
                ProjectionSettings.usable(mc.f_91074_),
                ProjectionUpgrades.momentum(mc.f_91074_));
    }

    /**
     * Immutable bundle of live values for one render, passed to the read-out, the deck and the
     * readiness column.
     */
    private record Live(double momentum, boolean max, boolean speed,
                        double grace, double remaining,
                        boolean sky, boolean technique, boolean usable,
                        boolean unlocked) {
    }

    /** Quantizes an eased value to 24 steps, so the intros advance in frame-like steps. */
    private static double frames(double x) {
        // Example: if the eased value is 0.51, 0.51 times 24 is 12.24, floored to 12, giving 0.5;
        // the draw methods skip themselves while the result is 0 or below.
        return Math.floor(DefenseFx.ease(x) * 24) / 24.0;
    }

    /**
     * The simulated stack that drives the loading ramp: casts at random
     * intervals add frames, chained casts are worth more, and occasional lulls
     * drain it; once full it holds, fires, and resets to empty.
     */
    private int simPhase = BUILD;
    /**
     * Number of casts in the current chain; a cast within 1.1 s of the last adds one, otherwise
     * the chain restarts at 1.
     */
    private int simChain;
    /**
     * simFrames is the stack fill from 0 to 24; the other fields are times on the render clock:
     * when the phase began, the next cast, the last cast and the end of a lull.
     */
    private double simFrames, simPhaseAt, simNextCast, simLastCast = -10, simLullUntil;
    /**
     * Unseeded, so the build-up differs each time the page runs.
     */
    private final Random simRandom = new Random();
    /** The render time, for the firing clock. */
    private double fireT;

    /**
     * Advances the stack one render; worked cycle: casts every 0.22 to 0.72 s fill it to 24, it
     * holds 2.6 s in FULL, fires for 2.8 s, waits 0.6 s in RESET and then empties back to BUILD.
     */
    private void simulate(double t, double dt) {
        switch (simPhase) {
            case BUILD -> {
                // A lull drains 2.6 frames a second and blocks casts; a 0.6 s lull removes about
                // 1.6 frames, and the already scheduled cast fires on the first render after it.
                if (t < simLullUntil) simFrames = Math.max(0, simFrames - dt * 2.6);
                else if (t >= simNextCast) {
                    // Lulls only roll once the stack holds more than 4 frames, at 12% per cast
                    // slot, so a nearly empty stack is never drained.
                    if (simFrames > 4 && simRandom.nextDouble() < 0.12) {
                        // an occasional lull: the stack drains.
                        simLullUntil = t + 0.45 + simRandom.nextDouble() * 0.4;
                        simChain = 0;
                    } else {
                        // each cast in a chain is worth more of the rail.
                        simChain = t - simLastCast < 1.1 ? simChain + 1 : 1;
                        // The chain bonus caps at 3, reached at a chain of 5, and the total caps
                        // at 24.
                        simFrames = Math.min(24, simFrames + 1 + Math.min(3, simChain * 0.6)
                                + simRandom.nextDouble() * 1.4);
                        simLastCast = t;
                    }
                    // The next slot is scheduled after a lull as well as after a cast, so both
                    // share the same 0.22 to 0.72 s rhythm.
                    simNextCast = t + 0.22 + simRandom.nextDouble() * 0.5;
                }
                // Checked on every BUILD render, so the render whose cast reaches 24 also switches
                // to FULL and stamps the phase start.
                if (simFrames >= 24) {
                    simFrames = 24;
                    simPhase = FULL;
                    simPhaseAt = t;
                }
            }
            // hold at full before firing.
            case FULL -> {
                // Hold at full for 2.6 s.
                if (t - simPhaseAt > 2.6) {
                    simPhase = FIRE;
                    simPhaseAt = t;
                }
            }
            // fire the stack off, then reset.
            case FIRE -> {
                // Firing lasts 2.8 s, the same span simFire divides by, so its progress reaches 1
                // as the phase ends.
                if (t - simPhaseAt > 2.8) {
                    simPhase = RESET;
                    simPhaseAt = t;
                }
            }
            // simFrames stays at 24 through FIRE and RESET, so the ramp stays lit while the stack
            // fires; only this reset clears it and the chain.
            default -> {
                if (t - simPhaseAt > 0.6) {
                    simPhase = BUILD;
                    simPhaseAt = t;
                    simFrames = 0;
                    simChain = 0;
                    // The first cast of the new build comes 0.3 s after the reset.
                    simNextCast = t + 0.3;
                }
            }
        }
    }

    /** True while the stack is full or firing. */
    private boolean simHot() {
        // Both phases with a full stack; stack recomputes its own variant that ends heat once
        // every frame has fired.
        return simPhase == FULL || simPhase == FIRE;
    }

    /** 0 to 1 over the firing phase, 1 once spent. */
    private double simFire() {
        // Example: 1.4 s into FIRE gives 1.4 / 2.8 = 0.5; in RESET it stays at 1 and in BUILD and
        // FULL at 0.
        return simPhase == FIRE ? Math.min(1.0, t0Fire() / 2.8)
                : simPhase == RESET ? 1.0 : 0.0;
    }

    /**
     * Uses fireT, which render sets to the current time before anything draws, so this is seconds
     * since FIRE began.
     */
    private double t0Fire() {
        return fireT - simPhaseAt;
    }

    /**
     * Per-frame entry with t in seconds and lx, ly the cursor in panel pixels; the order of calls
     * is the paint order, from the background first to the sparks last.
     */
    void render(GuiGraphics g, Font font, PlayerModel<LivingEntity> model, double t,
                int lx, int ly, boolean holo) {
        Live s = live();
        // reset a stale or future open time.
        if (opened > t || opened < t - 100000) opened = t;
        // Example: renders 0.016 s apart give 0.016; a stall of 2 s gives 0.1, so neither the
        // simulation nor the smoothing leaps; a time going backwards gives 0.
        double dt = lastTime < 0 ? 0 : Math.max(0, Math.min(0.1, t - lastTime));
        lastTime = t;
        // Exponential easing at rate 8: with dt 0.05 it closes 1 - e^-0.4, about 33%, of the gap
        // to the live value.
        shownMomentum += (s.momentum - shownMomentum) * (1 - Math.exp(-dt * 8));
        // Set before simulate and before the stack draws, so simFire reads this render's time.
        fireT = t;
        simulate(t, dt);
        // the stack's whole state, and everything downstream of it, runs off
        // the simulated frames rather than the player's meter.
        double m = simFrames / 24.0;
        // True in FULL and FIRE; it switches the pace, the streak length, the ramp colours and the
        // perk panel.
        boolean simFull = simHot();

        // The hover is tested against the fixed layout, not against the slid-in intro positions.
        hoverModule = overSpeed(lx, ly);
        double monoTarget = hoverModule ? 1 : 0;
        // Rises at rate 6 and falls at rate 4, so the ink effect comes in faster than it leaves.
        mono += (monoTarget - mono) * (1 - Math.exp(-dt * (monoTarget > mono ? 6 : 4)));
        tear = Math.max(0, tear - dt * 2.5);
        // The chance per render is dt times 1.4, about 1.4 fresh tears a second once the blend is
        // past half.
        if (mono > 0.5 && Math.random() < dt * 1.4) tear = 0.6 + Math.random() * 0.4;
        // the field scrolls faster as the stack fills, and fastest while firing.
        double pace = simPhase == FIRE ? 90.0
                : simFull ? 62.0
                : 17.0 + 22.0 * m;
        // Example: half full gives 17 + 11 = 28 units a second; full gives 62 and firing gives 90.
        travel += dt * pace;

        // The intro runs in units of 0.55 s; each layer subtracts its own start, so the strip,
        // offset by 0.25, begins about 0.14 s after open.
        double intro = (t - opened) / 0.55;
        // Streak-length factor for the motes: 0.75 when empty, 1.25 just before full, 1.5 while
        // hot.
        double sp = simFull ? 1.5 : 0.75 + 0.5 * m;

        // The background gets the travel, an intensity of 0.7 to 1.0 from the fill, a 1 or 0 hot
        // flag, the hover blend, the tear, the intro clamped to 1, the holo flag and the cursor.
        VelocityFx.background(g, W, H, t, cam, new VelocityFx.State(
                travel, simFull ? 1.0 : 0.7 + 0.3 * m,
                simFull ? 1.0 : 0.0, mono, tear, Math.min(1, intro), holo,
                lx, ly));

        // Layers drawn in hologram mode take cyan; otherwise they take the paper grey.
        int holoCol = holo ? CYAN : PAPER;
        // The motes start at an intro of 0.15, before the reel, the strip and the rest.
        double in = frames(intro - 0.15);
        motes(g, t, sp, holoCol, in);
        strip(g, font, t, m, simFull, holoCol, frames(intro - 0.25));
        reel(g, t, holoCol, frames(intro - 0.2));

        // Drawn after the ramp and the reel so the figures stand over them.
        caster(g, model, t, holoCol, holo, frames(intro - 0.35));

        // The read-out uses the player's live snapshot, while the perk panel below reads the
        // simulated full state.
        momentumType(g, font, t, s, frames(intro - 0.3), lx, ly);
        perksPanel(g, font, t, simFull, frames(intro - 0.40), lx, ly, holoCol);
        speedPanel(g, font, t, dt, s, frames(intro - 0.5), lx, ly);
        // Last, so sparks spawned this render by the perk panel or the stack draw over every
        // panel.
        sparks(g, dt, holoCol);
    }

    /**
     * Linear blend: x 0 gives a, x 1 gives b.
     */
    private static float lerp(float a, float b, float x) {
        return a + (b - a) * x;
    }

    /** Specks streaming past the camera, longer at higher speed. */
    private void motes(GuiGraphics g, double t, double sp, int color, double alpha) {
        // Built once with the fixed seed 24, so the field looks the same on every run: x within
        // ±4.5, y from Y0 to Y0 + 5, z from 0 to 40, and a 0 to 1 value that sets speed and
        // colour.
        if (motes[0] == null) {
            Random r = new Random(24);
            for (int i = 0; i < motes.length; i++) {
                motes[i] = new double[] {
                        (r.nextDouble() - 0.5) * 9.0, Y0 + r.nextDouble() * 5.0,
                        r.nextDouble() * 40.0, r.nextDouble(),
                };
            }
        }
        // Streak length in world units: 2.05 at sp 0.75 and 3.85 at sp 1.5.
        double len = 0.25 + 2.4 * sp;
        DefenseFx.beginGlow(g);
        for (double[] mt : motes) {
            // Java's % keeps the sign, so the value is wrapped twice into 0..40 and then shifted
            // to -5..35; example: mt[2] 3 with 10 units travelled gives -7, then 33, then 28.
            double z = ((mt[2] - travel * (0.8 + 0.5 * mt[3])) % 40 + 40) % 40 - 5;
            double[] near = cam.project(mt[0], mt[1], z);
            double[] far = cam.project(mt[0], mt[1], z + len);
            // The third value from project is used as a distance gate: specks with it below 0.5
            // are skipped, and its fourth value scales the line widths.
            if (near[2] < 0.5) continue;
            // Fades in over the first 2 units past the gate, then dims with distance at e^-0.05
            // per unit.
            double f = Math.min(1, (near[2] - 0.5) / 2.0) * Math.exp(-near[2] * 0.05);
            DefenseFx.line(near[0], near[1], far[0], far[1], Math.max(0.6, near[3] * 0.02),
                    DefenseFx.alpha(mt[3] > 0.7 ? WHITE : color, 0.5 * f * alpha));
        }
        DefenseFx.endGlow();
    }

    // ================================ the loading ramp
    // The ramp's centre line: s runs 0 to 1, easing sideways with a slight
    // S-bend, rising in y and receding in z.
    private static double[] path(double s) {
        // The sideways ease puts most of the turn near the start; worked ends: s 0 gives (-2.0,
        // -0.95, -2.2) and s 1 gives (0.1, 0.5, 24.8).
        double e = 1 - Math.pow(1 - s, 1.6);
        return new double[]{
                -2.0 + 2.1 * e + 0.4 * Math.sin(s * Math.PI),
                -0.95 + 1.45 * Math.pow(s, 0.9),
                -2.2 + 27.0 * Math.pow(s, 1.3),
        };
    }

    /** Unit tangent by central finite difference. */
    private static double[] tangent(double s) {
        // The samples are clamped to 0..1, so at either end this becomes a one-sided difference
        // over 0.004.
        double[] a = path(Math.max(0, s - 0.004));
        double[] b = path(Math.min(1, s + 0.004));
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return new double[]{dx / l, dy / l, dz / l};
    }

    /**
     * The lift is along world y, not along a normal of the path, so band edges at ±up sit straight
     * above and below the centre line.
     */
    private double[] at(double s, double up) {
        double[] p = path(s);
        return cam.project(p[0], p[1] + up, p[2]);
    }

    /**
     * The ramp of twenty-four frames, lit up to the simulated stack; at maximum
     * a bright pulse races along it.
     */
    private void strip(GuiGraphics g, Font font, double t, double m, boolean max,
                       int color, double alpha) {
        // The ramp is cut into 24 segments, each spanning 1/24 of s.
        if (alpha <= 0) return;
        int frames = 24;
        // The 1e-6 keeps a full value from rounding down: 12 frames out of 24 give 0.5, which may
        // multiply back to 11.9999…; 13.7 frames light 13 segments.
        int lit = (int) Math.floor(m * frames + 1e-6);
        // Half heights in world units: the dark band reaches ±0.40 and the lit window ±0.27.
        double band = 0.40, win = 0.27;
        // the race pulse only shows once the rail is full.
        double pulse = (t * 0.75) % 1.0;
        // The tick marks' phase; it wraps every 1/0.35, about 2.9 units of travel.
        double scroll = (travel * 0.35) % 1.0;
        // far end first, so the near volumes draw over the ones ahead of them.
        for (int i = frames - 1; i >= 0; i--) {
            // The window is inset by 0.06 of a segment at each end, 0.0025 in s.
            double s0 = i / (double) frames, s1 = (i + 1) / (double) frames;
            double g0 = s0 + 0.06 / frames;
            double g1 = s1 - 0.06 / frames;
            double[] bt0 = at(s0, band), bt1 = at(s1, band);
            double[] bb1 = at(s1, -band), bb0 = at(s0, -band);
            // Segments whose projected top-near corner fails the 0.3 gate are skipped whole.
            if (bt0[2] < 0.3) continue;
            // the frame's dark band across the ramp.
            DefenseFx.poly(g, DefenseFx.alpha(0xFF030912, 0.9 * alpha),
                    bt0[0], bt0[1], bt1[0], bt1[1], bb1[0], bb1[1], bb0[0], bb0[1]);
            // the frame's window: offset in and shortened both ends, so the led
            // reads as light held in a slot rather than a sheet.
            double[] w0 = at(g0, win), w1 = at(g1, win);
            double[] w2 = at(g1, -win), w3 = at(g0, -win);
            boolean on = i < lit;
            // at maximum a bright pulse races along the frames.
            double race = max ? Math.exp(-Math.pow((1 - pulse) - s0, 2) * 260) : 0;
            // Only unlit windows get the dark fill; lit ones get the glow gradient instead.
            if (!on)
                DefenseFx.poly(g, DefenseFx.alpha(0xFF0E2131, 0.85 * alpha),
                        w0[0], w0[1], w1[0], w1[1], w2[0], w2[1], w3[0], w3[1]);
            DefenseFx.beginGlow(g);
            // lit frames glow blue while building, cyan to white at maximum;
            // the newest one flickers.
            if (on) {
                int c = max ? DefenseFx.mix(CYAN, WHITE, 0.35 + 0.5 * race)
                        : DefenseFx.mix(BLUE, color, s0 + 0.2);
                // Base opacity 0.62, up to 1.0 under the race pulse; the newest lit frame adds a
                // ±0.25 flicker at 30 radians a second.
                double fa = (0.62 + 0.38 * race
                        + (i == lit - 1 ? 0.25 * Math.sin(t * 30) : 0)) * alpha;
                // Gradient from full opacity on the first two corners to 45% on the last two, then
                // a white line along the first edge.
                DefenseFx.gquad(w0[0], w0[1], w1[0], w1[1], w2[0], w2[1], w3[0], w3[1],
                        DefenseFx.alpha(c, fa), DefenseFx.alpha(c, fa),
                        DefenseFx.alpha(c, fa * 0.45), DefenseFx.alpha(c, fa * 0.45));
                DefenseFx.line(w0[0], w0[1], w1[0], w1[1], 1.6, DefenseFx.alpha(WHITE, 0.5 * fa));
            }
            // the frame's chassis on top of the volume.
            int edge = DefenseFx.alpha(on ? color : 0xFF2B5A74, (on ? 0.8 : 0.5) * alpha);
            DefenseFx.line(w0[0], w0[1], w1[0], w1[1], 1.0, edge);
            DefenseFx.line(w1[0], w1[1], w2[0], w2[1], 1.0, edge);
            DefenseFx.line(w2[0], w2[1], w3[0], w3[1], 1.0, edge);
            DefenseFx.line(w3[0], w3[1], w0[0], w0[1], 1.0, edge);
            // the ramp's top and bottom rails.
            DefenseFx.line(bt0[0], bt0[1], bt1[0], bt1[1], 1.0, DefenseFx.alpha(color, 0.35 * alpha));
            DefenseFx.line(bb0[0], bb0[1], bb1[0], bb1[1], 1.0,
                    DefenseFx.alpha(color, 0.35 * alpha));
            // tick marks along both sides, scrolling with the travel.
            for (int j = 0; j < 4; j++) {
                // Four ticks per segment, shifted by scroll so they glide along the ramp as travel
                // grows.
                double u = (j + scroll) / 4.0;
                double su = s0 + (s1 - s0) * u;
                // Rows sit midway between the band and the window, at ±0.335.
                for (double row : new double[] {(band + win) / 2, -(band + win) / 2}) {
                    double[] hp = at(su, row);
                    // Tick size follows the projected scale with a floor of 0.5 px, so far ticks
                    // stay visible.
                    double r = Math.max(0.5, hp[3] * 0.035);
                    DefenseFx.line(hp[0] - r, hp[1], hp[0] + r, hp[1], r * 1.4,
                            DefenseFx.alpha(color, 0.32 * alpha));
                }
            }
            DefenseFx.endGlow();
            // the frame's number, once it is big enough to read.
            double hpx = Math.abs(bb0[1] - bt0[1]);
            if (hpx > 22) {
                String n = String.format(Locale.ROOT, "%02d", i + 1);
                // The label scale caps at 1 once the band is 60 px or taller.
                float sc = (float) Math.min(1.0, hpx / 60.0);
                text(g, font, n, (float) bb0[0] + 3, (float) (bb0[1] - 8 * sc - 1),
                        0.8f * sc, DefenseFx.alpha(on ? WHITE : DIM, alpha));
            }
        }
    }

    /** The spinning reel at the foot of the ramp, its axis along the ramp. */
    private void reel(GuiGraphics g, double t, int color, double alpha) {
        // Builds an orthonormal frame at the start: u along the ramp, v as world up with its u
        // component removed, and n across.
        if (alpha <= 0) return;
        // a frame at the ramp's start: u along it, v up, n across.
        double[] p = path(0);
        double[] u = tangent(0);
        double[] v = new double[]{0, 1, 0};
        double d = u[1];
        // Gram-Schmidt step: up·u equals u[1], so up minus u[1] times u is perpendicular to u; it
        // is then normalised.
        v = new double[]{-u[0] * d, 1 - u[1] * d, -u[2] * d};
        double vl = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v = new double[]{v[0] / vl, v[1] / vl, v[2] / vl};
        // n = u × v, completing a right-handed frame; rings drawn in the u–v plane face along n.
        double[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2],
                u[0] * v[1] - u[1] * v[0]};

        // Outer flange radius in world units; the discs and rings between flanges stay within
        // 0.86.
        double R = 1.15;
        // The reel's centre sits 1.2 units before the ramp's start along u and 0.25 above it along
        // v.
        double[] c = {p[0] - u[0] * 1.2 + v[0] * 0.25,
                p[1] - u[1] * 1.2 + v[1] * 0.25,
                p[2] - u[2] * 1.2 + v[2] * 0.25};

        // Spin follows travel, so the reel turns faster as the stack fills and fastest while it
        // fires.
        double spin = travel * 0.55;
        // the flange on the side facing away from the camera is drawn first.
        double back = cam.view(c[0] + n[0] * 0.3, c[1] + n[1] * 0.3, c[2] + n[2] * 0.3)[2]
                > cam.view(c[0] - n[0] * 0.3, c[1] - n[1] * 0.3, c[2] - n[2] * 0.3)[2] ? 0.3 : -0.3;

        // The last argument dims this flange as the one turned away.
        flange(g, c, u, v, n, back, R, spin, color, alpha, true);
        // faint rings across the reel's middle.
        DefenseFx.beginGlow(g);
        for (double r = 0.32; r < 0.86; r += 0.045)
            ring(c, u, v, n, 0, r, DefenseFx.alpha(color, 0.10 * alpha), 0.8);
        DefenseFx.endGlow();
        double[] hub = point(c, u, v, n, 0, 0, 0);
        // A dark disc over the first rings and under the second set, giving the reel's middle
        // depth.
        disc(g, c, u, v, n, 0, 0.86, DefenseFx.alpha(0xFF050D18, 0.55 * alpha));
        DefenseFx.beginGlow(g);
        for (double r = 0.34; r < 0.86; r += 0.06)
            ring(c, u, v, n, 0, r, DefenseFx.alpha(color, 0.13 * alpha), 0.7);
        DefenseFx.endGlow();
        // the front flange, drawn last over the rest.
        flange(g, c, u, v, n, -back, R, spin, color, alpha, false);
        if (hub[2] < 0) return;
    }

    /** A point on a ring around the axis, at offset `off` along n from the centre. */
    private double[] point(double[] c, double[] u, double[] v, double[] n,
                           double off, double r, double ang) {
        // The angle turns within the u–v plane at radius r; off shifts the whole ring along n.
        double cx = Math.cos(ang) * r, sy = Math.sin(ang) * r;
        return cam.project(
                c[0] + u[0] * cx + v[0] * sy + n[0] * off,
                c[1] + u[1] * cx + v[1] * sy + n[1] * off,
                c[2] + u[2] * cx + v[2] * sy + n[2] * off);
    }

    /**
     * Traces a circle of 40 segments; the 41st point repeats angle 2π, closing the loop.
     */
    private void ring(double[] c, double[] u, double[] v, double[] n,
                      double off, double r, int color, double w) {
        double[] prev = null;
        for (int k = 0; k <= 40; k++) {
            double[] q = point(c, u, v, n, off, r, k * Math.PI * 2 / 40);
            if (prev != null)
                DefenseFx.line(prev[0], prev[1], q[0], q[1], w, color);
            prev = q;
        }
    }

    /**
     * A 32-triangle fan from the ring's centre, filled in one colour.
     */
    private void disc(GuiGraphics g, double[] c, double[] u, double[] v, double[] n,
                      double off, double r, int color) {
        double[] o = point(c, u, v, n, off, 0, 0);
        for (int k = 0; k < 32; k++) {
            double[] q0 = point(c, u, v, n, off, r, k * Math.PI * 2 / 32);
            double[] q1 = point(c, u, v, n, off, r, (k + 1) * Math.PI * 2 / 32);
            DefenseFx.poly(g, color, o[0], o[1], q0[0], q0[1], q1[0], q1[1]);
        }
    }

    /**
     * One flange of the reel: a rim, a hub and five swept blades, with glowing
     * edges. `back` dims it for the face turned away.
     */
    private void flange(GuiGraphics g, double[] c, double[] u, double[] v, double[] n,
                        double off, double R, double spin, int color, double alpha, boolean back) {
        // Inner rim radius as a fraction of R; this local H hides the class's panel height within
        // this method.
        final double H = 0.86;
        // The back flange takes a darker fill at 0.85; the front one a lighter fill at 0.92.
        int metal = DefenseFx.alpha(back ? 0xFF040B14 : 0xFF081625, (back ? 0.85 : 0.92) * alpha);
        // the rim.
        for (int k = 0; k < 40; k++) {
            double a0 = k * Math.PI * 2 / 40, a1 = (k + 1) * Math.PI * 2 / 40;
            double[] o0 = point(c, u, v, n, off, R, a0), o1 = point(c, u, v, n, off, R, a1);
            double[] i1 = point(c, u, v, n, off, R * H, a1), i0 = point(c, u, v, n, off, R * H, a0);
            DefenseFx.poly(g, metal, o0[0], o0[1], o1[0], o1[1], i1[0], i1[1], i0[0], i0[1]);
        }
        disc(g, c, u, v, n, off, R * 0.26, metal); // the hub
        // Five blades 72° apart, turned by spin.
        for (int k = 0; k < 5; k++) { // five swept blades
            double ang = spin + k * Math.PI * 2 / 5;
            double wdt = 0.16;
            // Each blade spans ±0.256 rad at 0.24 R and narrows to ±0.08 rad at 0.87 R.
            double[] a0 = point(c, u, v, n, off, R * 0.24, ang - wdt * 1.6);
            double[] a1 = point(c, u, v, n, off, R * 0.24, ang + wdt * 1.6);
            double[] b1 = point(c, u, v, n, off, R * 0.87, ang + wdt * 0.5);
            double[] b0 = point(c, u, v, n, off, R * 0.87, ang - wdt * 0.5);
            DefenseFx.poly(g, metal, a0[0], a0[1], a1[0], a1[1], b1[0], b1[1], b0[0], b0[1]);
        }
        DefenseFx.beginGlow(g);
        // glowing edges: rim, inner rim and hub.
        ring(c, u, v, n, off, R, DefenseFx.alpha(color, (back ? 0.35 : 0.85) * alpha), back ? 0.8 : 1.4);
        ring(c, u, v, n, off, R * H, DefenseFx.alpha(color, (back ? 0.15 : 0.40) * alpha), 0.8);
        ring(c, u, v, n, off, R * 0.26, DefenseFx.alpha(color, (back ? 0.20 : 0.60) * alpha), 1.0);
        // a faint line along each blade.
        if (!back)
            for (int k = 0; k < 5; k++) {
                double ang = spin + k * Math.PI * 2 / 5;
                double[] h = point(c, u, v, n, off, R * 0.26, ang);
                double[] e = point(c, u, v, n, off, R * 0.86, ang);
                DefenseFx.line(h[0], h[1], e[0], e[1], 0.7, DefenseFx.alpha(color, 0.45 * alpha));
            }
        // the bright centre of the hub.
        double[] hub = point(c, u, v, n, off, 0, 0);
        // Dot size follows the projected scale with a floor of 1.2 px.
        DefenseFx.dot(hub[0], hub[1], Math.max(1.2, hub[3] * 0.06), DefenseFx.alpha(WHITE, (back ? 0.2 : 0.7) * alpha));
        DefenseFx.endGlow();
    }

    /**
     * The caster on the ramp: six fading projections of him climbing it, and
     * the figure itself at the front, turning to ink as the module is hovered.
     */
    private void caster(GuiGraphics g, PlayerModel<LivingEntity> model, double t,
                        int color, boolean holo, double alpha) {
        // Nothing is drawn without a model or before the intro reaches this layer.
        if (alpha <= 0 || model == null) return;
        float[] tint = holo ? new float[]{0.32f, 0.76f, 1f} : new float[]{0.9f, 0.9f, 0.93f};
        // Six projections drawn from the farthest in, each one stride behind the next; worked: k 1
        // stands at (1.08, -0.75, 0.1) and k 6 at (-1.02, 0.25, 11.1), continuing the line of the
        // front figure at (1.5, -0.95, -2.1).
        for (int k = 6; k >= 1; k--) {
            double x = 1.5 - 0.42 * k;
            double y = -0.95 + 0.20 * k;
            double z = -2.1 + 2.2 * k;
            double[] f = cam.project(x, y, z);
            // Figure height in pixels: 1.8 world units times the projected scale.
            double hpx = 1.8 * f[3];
            // Opacity falls with distance: 1 - k/7.5 is about 0.87 at k 1 and 0.2 at k 6, times
            // 0.66 and a 0.9 to 1.0 flicker.
            float fa = (float) (alpha * 0.66 * (1 - k / 7.5) * (0.9 + 0.1 * Math.sin(t * 24 + k)));
            // Phase 1.2 - 0.7 k puts each copy at a different point of the stride; they take the
            // grey texture when holo is false.
            sprinter(g, model, f[0], f[1], hpx, -28, 1.2 - k * 0.7,
                    tint[0], tint[1], tint[2], fa, false, !holo);
            // Scanlines every 2.4 px from the head down to the feet, 0.6 of the figure's height
            // wide, shimmering with y and time.
            double fh = hpx;
            DefenseFx.beginGlow(g);
            for (double sy = f[1] - fh; sy < f[1]; sy += 2.4)
                DefenseFx.line(f[0] - fh * 0.3, sy, f[0] + fh * 0.3, sy, 0.6,
                        DefenseFx.alpha(color, fa * (0.16 + 0.12 * Math.sin(sy * 0.7 + t * 18))));
            DefenseFx.endGlow();
        }
        // The front figure sits where k 0 of the same line would fall.
        double[] f = cam.project(1.5, -0.95, -2.1);
        double hpx = 1.8 * f[3];
        float ink = (float) mono;
        // At mono 1 the tint goes from near-white to about 0.10, turning the figure to ink.
        float r = lerp(0.95f, 0.10f, ink), gg = lerp(0.97f, 0.10f, ink), b = lerp(1.0f, 0.12f, ink);
        // While the intro runs, the figure slides in from 30 px to the right: alpha 0.5 places it
        // 15 px off.
        sprinter(g, model, f[0] + (1 - alpha) * 30, f[1], hpx, -28, 1.2, r, gg, b,
                (float) alpha, true, false);
    }

    /**
     * Draws the player model in a running pose at a screen position, its arms
     * and legs swinging on a sine of `phase`.
     */
    private static void sprinter(GuiGraphics g, PlayerModel<LivingEntity> model,
                                 double x, double feet, double pixels, float yawDeg,
                                 double phase, float r, float gr, float b, float a,
                                 boolean solid, boolean original) {
        // Returns early with no local player, no model or near-zero opacity, before the pose is
        // touched.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || model == null || a <= 0.01) return;
        g.m_280262_();
        // clear depth so the figure draws over what is already there.
        RenderSystem.clear(256, Minecraft.f_91002_);
        // pixels is the figure height asked for; half of it becomes the scale factor for the
        // model.
        float scale = (float) (pixels / 2.0);
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_85837_(x, feet, 120);
            g.m_280168_().m_85841_(scale, scale, -scale);
            g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yawDeg));
            // lean forward into the run.
            g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(-17));
            g.m_280168_().m_85837_(0, -1.5, 0);
            model.m_8009_(true);
            model.f_102610_ = false;
            model.f_102609_ = false;
            model.f_102817_ = false;
            model.f_102608_ = 0;
            model.m_6973_(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

            // the sprint pose: head down, arms and legs swinging in opposite phase.
            float s = (float) Math.sin(phase);
            float c = (float) Math.cos(phase);
            // A fixed head pitch of -0.32 rad, whatever the phase.
            model.f_102808_.f_104203_ = -0.32f;
            model.f_102811_.f_104203_ = -1.25f * s - 0.25f;
            model.f_102812_.f_104203_ = 1.25f * s - 0.25f;
            model.f_102811_.f_104205_ = 0.12f;
            model.f_102812_.f_104205_ = -0.12f;
            model.f_102811_.f_104204_ = 0.1f * c;
            model.f_102812_.f_104204_ = 0.1f * c;
            model.f_102813_.f_104203_ = 1.05f * s + 0.1f;
            model.f_102814_.f_104203_ = -1.05f * s + 0.1f;
            model.f_102813_.f_104205_ = 0.04f;
            model.f_102814_.f_104205_ = -0.04f;
            model.f_102809_.m_104315_(model.f_102808_);
            model.f_103378_.m_104315_(model.f_102810_);
            model.f_103375_.m_104315_(model.f_102811_);
            model.f_103374_.m_104315_(model.f_102812_);
            model.f_103377_.m_104315_(model.f_102813_);
            model.f_103376_.m_104315_(model.f_102814_);

            // the original grey texture, the player's skin solid, or a
            // translucent hologram of it.
            RenderType type = original
                    ? RenderType.m_110473_(ORIGINAL)
                    : solid ? RenderType.m_110473_(player.m_108560_())
                    : RenderType.m_234338_(player.m_108560_());
            model.m_7695_(g.m_280168_(), g.m_280091_().m_6299_(type),
                    0xF000F0, OverlayTexture.f_118083_, r, gr, b, a);
            g.m_280262_();
        } finally {
            g.m_280168_().m_85849_();
            // clear depth again so later drawing is not hidden behind the figure.
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
    }

    // ========== The Momentum read-out ==========
    private void momentumType(GuiGraphics g, Font font, double t, Live s, double a,
                              int lx, int ly) {
        // The read-out slides in from 60 px to the left as its intro alpha rises.
        if (a <= 0) return;
        double x = 16 - (1 - a) * 60, y = 54;
        text(g, font, "MOMENTUM", (float) x + 2, (float) y, 0.7f, DefenseFx.alpha(DIM, a));
        // Precedence: locked first, then spent in Maximum Speed, then MAX, and only otherwise the
        // rounded smoothed number.
        String big = !s.unlocked ? "LOCKED"
                : s.speed ? "SPENT"
                : s.max ? "MAX"
                : String.valueOf(Math.round(shownMomentum));
        // The number and MAX draw at 4.6; the longer LOCKED and SPENT words draw at 3.2.
        float size = !s.speed && s.unlocked ? 4.6f : 3.2f;
        int main = !s.max && !s.speed ? ICE : WHITE;
        // an echo trail behind the number, stronger while the module is hovered.
        for (int k = 4; k >= 1; k--) {
            italic(g, font, big, (float) (x - k * 5), (float) y + 12, size,
                    DefenseFx.alpha(k % 2 == 0 ? BLUE : CYAN, a * 0.22 / k * (1 + mono)));
        }
        italic(g, font, big, (float) x, (float) y + 12, size, DefenseFx.alpha(main, a));
        // The / 100 follows the number's scaled width plus 6 px, lowered so its foot lines up with
        // the big text's 8-pixel line times size.
        if (s.unlocked && !s.speed && !s.max)
            italic(g, font, "/ 100", (float) (x + font.m_92895_(big) * size + 6),
                    (float) y + 12 + 8 * size - 9, 0.9f, DefenseFx.alpha(DIM, a));

        // Maximum Momentum's countdown: the grace it burns, or the words under it.
        double by = y + 12 + 8 * size + 6;
        // The bar sits 6 px under the big text's 8 × size line.
        if (s.max) {
            // Grace is counted against 160 and shown divided by 20; example: 80 fills half the 150
            // px bar, 75 px, and reads 4.0s.
            double frac = Math.max(0, Math.min(1, s.grace / 160.0));
            g.m_280509_((int) x + 2, (int) by, (int) x + 152, (int) by + 2, DefenseFx.alpha(0xFF20384A, a));
            g.m_280509_((int) x + 2, (int) by, (int) (x + 2 + 150 * frac), (int) by + 2,
                    DefenseFx.alpha(WHITE, a));
            text(g, font, String.format(Locale.ROOT, "GRACE  %.1fs  /  EVERY PROJECTION RESTARTS IT",
                    s.grace / 20.0), (float) x + 2, (float) by + 5, 0.58f, DefenseFx.alpha(ICE, a));
        } else {
            // The caption is left blank while the smoothed meter rounds to 0, below 0.5.
            String state = !s.unlocked ? "10 ATP TO UNLOCK  /  OPENS MAXIMUM SPEED"
                    : s.speed ? "IN MAXIMUM SPEED"
                    : shownMomentum < 0.5 ? ""
                    : "BUILDING  /  DRAINS 14 A SECOND WHEN IDLE";
            // Maximum Speed's caption is white; the others are dim.
            if (!state.isEmpty())
                text(g, font, state, (float) x + 2, (float) by + 1, 0.58f,
                        DefenseFx.alpha(s.speed ? WHITE : DIM, a));
        }
    }

    /** Draws scaled, sheared (italic) text. */
    private static void italic(GuiGraphics g, Font font, String s, float x, float y,
                               float size, int color) {
        // Same as text, but with a shear between the move and the scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // JOML's m10 places -0.22 in the x-by-y slot, so each unit of y moves x left by 0.22; with
        // y growing downward the letters lean right.
        g.m_280168_().m_85850_().m_252922_().mul(new Matrix4f().m10(-0.22f));
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /** Draws scaled text. */
    private static void text(GuiGraphics g, Font font, String s, float x, float y,
                             float size, int color) {
        // Moves the origin to x, y, scales, draws at 0,0, then restores, so size scales the glyphs
        // and not the position.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Each spark holds x, y, vx, vy, the remaining life and the starting life, in panel pixels and
     * seconds.
     */
    private final ArrayList<double[]> sparks = new ArrayList<>();
    /**
     * The perk panel: 132 px wide, an 18 px header and three 40 px rows, 138 px tall in all.
     */
    private static final int PK_X = 440, PK_Y = 54, PK_W = 132, PK_HEAD = 18, PK_ROW = 40;

    private void spark(double x, double y, double vx, double vy, double life) {
        // New sparks past 160 are dropped.
        if (sparks.size() < 160) sparks.add(new double[]{x, y, vx, vy, life, life});
    }

    /**
     * Ages each spark by dt, drops spent ones, then moves it and draws a streak from its old spot
     * to its new one.
     */
    private void sparks(GuiGraphics g, double dt, int color) {
        if (sparks.isEmpty()) return;
        DefenseFx.beginGlow(g);
        Iterator<double[]> it = sparks.iterator();
        while (it.hasNext()) {
            double[] p = it.next();
            // Life is reduced before the check, so a spark lasts exactly its given seconds of
            // render time.
            p[4] -= dt;
            if (p[4] <= 0) {
                it.remove();
                continue;
            }
            double px = p[0], py = p[1];
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            // Gravity of 60 px/s² pulls sparks down the screen, since y grows downward.
            p[3] += 60 * dt;
            // Fraction of life left: white for the first 40% of life, then the page colour, fading
            // to nothing.
            double f = p[4] / p[5];
            DefenseFx.line(px, py, p[0], p[1], 1.0,
                    DefenseFx.alpha(f > 0.6 ? WHITE : color, f));
        }
        DefenseFx.endGlow();
    }

    // ========== The perk panel and the Maximum Speed deck ==========
    private static final String[][] PERK_DESC = {
            {"Physical attacks lose JJC's", "combat cooldown."},
            {"Twice the reach. A far hit", "projects you to the target."},
            {"Movement and strikes leave", "frames of your body behind."},
    };
    private double maxSince = -10; // when the simulated stack last reached maximum
    /**
     * The last render's full state, so the burst and the row wave start only on the rise to full.
     */
    private boolean wasMax;

    /**
     * Deck rectangle, stack window, readiness column x, move row y, and the frame count on the
     * rail.
     */
    private static final int MS_X = 194, MS_Y = 204, MS_W = 378, MS_H = 78;
    private static final int SW_X = 194, SW_Y = 164, SW_W = 216, SW_H = 102;
    private static final int COL_X = 414, MOVES_Y = 268, FRAMES = 24;
    /**
     * Frame width and height in stackCam units; frame and ghost use the half sizes 0.5 and 0.68.
     */
    private static final double FW = 1.0, FH = 1.36;

    /**
     * Hit tests the settled rows at PK_X, ignoring the intro slide.
     */
    private static boolean overPerk(int i, int lx, int ly) {
        int y = PK_Y + PK_HEAD + i * PK_ROW;
        return lx >= PK_X && lx < PK_X + PK_W && ly >= y && ly < y + PK_ROW;
    }

    private void perksPanel(GuiGraphics g, Font font, double t, boolean max, double a,
                            int lx, int ly, int color) {
        if (a <= 0) return;
        // sparks fly off every row the moment the stack reaches maximum.
        if (max && !wasMax) {
            maxSince = t;
            // Thirty sparks in all, ten per row from the emblem's spot, flung rightward at 40 to
            // 160 px/s and mostly upward, vy from -63 to 27.
            for (int i = 0; i < 3; i++)
                for (int k = 0; k < 10; k++)
                    spark(PK_X + 20, PK_Y + PK_HEAD + i * PK_ROW + PK_ROW / 2.0,
                            40 + Math.random() * 120, (Math.random() - 0.7) * 90,
                            0.5 + Math.random() * 0.5);
        }
        wasMax = max;
        // The panel slides in from 50 px to the right.
        double x0 = PK_X + (1 - a) * 50, y0 = PK_Y;
        double h = PK_HEAD + 3 * PK_ROW;
        int on = max ? color : 0xFF4D7F95;
        g.m_280024_((int) x0, (int) y0, (int) (x0 + PK_W), (int) (y0 + h),
                DefenseFx.alpha(0xFF02060C, 0.96 * a), DefenseFx.alpha(0xFF02060C, 0.92 * a));
        DefenseFx.beginGlow(g);
        DefenseFx.line(x0 + 0.5, y0, x0 + 0.5, y0 + h, 1.2, DefenseFx.alpha(on, 0.8 * a));
        // ticks drifting down the panel's spine with the travel.
        double drift = travel * 2.0 % 6.0;
        for (double y = y0 + PK_HEAD + drift; y < y0 + h - 2; y += 6)
            DefenseFx.line(x0 + 3, y, x0 + 5.5, y, 1.6, DefenseFx.alpha(on, 0.35 * a));
        DefenseFx.line(x0, y0 + PK_HEAD, x0 + PK_W, y0 + PK_HEAD, 0.8, DefenseFx.alpha(on, 0.45 * a));
        DefenseFx.line(x0 + PK_W - 8, y0 + h, x0 + PK_W, y0 + h, 1.2, DefenseFx.alpha(on, 0.7 * a));
        DefenseFx.line(x0 + PK_W, y0 + h - 8, x0 + PK_W, y0 + h, 1.2, DefenseFx.alpha(on, 0.7 * a));
        double pulse = max ? 0.7 + 0.3 * Math.sin(t * 6) : 0.35;
        DefenseFx.dot(x0 + 9, y0 + 9, 2.2, DefenseFx.alpha(max ? WHITE : DIM, a));
        DefenseFx.dot(x0 + 9, y0 + 9, 6.0, DefenseFx.alpha(on, 0.35 * pulse * a));
        DefenseFx.endGlow();
        text(g, font, "AT MAXIMUM MOMENTUM", (float) x0 + 16, (float) y0 + 6, 0.6f,
                DefenseFx.alpha(max ? WHITE : ICE, a));
        for (int i = 0; i < 3; i++) {
            double ry = y0 + PK_HEAD + i * PK_ROW;
            // Per-row reveal after maximum, each row 0.35 behind the one above, stepped in 24ths
            // by frames.
            double ra = frames((t - maxSince) * 3 - i * 0.35);
            boolean hover = overPerk(i, lx, ly);
            // a wave of light runs down the rows when maximum is reached.
            double lit = max ? Math.max(0.25, Math.exp(-Math.pow(((t - maxSince) * 2.2 - i) * 1.6, 2))) : 0;
            if (hover) lit = Math.max(lit, 0.5);
            if (lit > 0.01) {
                DefenseFx.beginGlow(g);
                DefenseFx.gquad(x0 + 1, ry + 1, x0 + PK_W, ry + 1, x0 + PK_W, ry + PK_ROW - 1,
                        x0 + 1, ry + PK_ROW - 1, DefenseFx.alpha(on, 0.16 * lit * a), DefenseFx.alpha(on, 0),
                        DefenseFx.alpha(on, 0), DefenseFx.alpha(on, 0.16 * lit * a));
                DefenseFx.endGlow();
            }
            // At maximum the emblem rises from 0.7 to full as its row reveals; otherwise it draws
            // at full alpha.
            emblem(g, i, x0 + 20, ry + 20, 9, t, max, a * (max ? ra * 0.3 + 0.7 : 1), on);
            italic(g, font, BENEFITS[i][2].toUpperCase(Locale.ROOT), (float) x0 + 37, (float) ry + 7, 0.7f,
                    DefenseFx.alpha(!max && !hover ? 0xFFA9C7D4 : WHITE, a));
            for (int k = 0; k < 2; k++)
                text(g, font, PERK_DESC[i][k], (float) x0 + 37, (float) ry + 19 + k * 8, 0.56f,
                        DefenseFx.alpha(max ? ICE : DIM, 0.9 * a));
            // Dividers sit only between rows, not under the last.
            if (i < 2) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x0 + 34, ry + PK_ROW, x0 + PK_W - 6, ry + PK_ROW, 0.6,
                        DefenseFx.alpha(on, 0.22 * a));
                DefenseFx.endGlow();
            }
        }
    }

    /** A small turning wireframe icon for each perk. */
    private void emblem(GuiGraphics g, int i, double cx, double cy, double size, double t,
                        boolean max, double a, int color) {
        // Each emblem has its own small camera, turning 1.8 rad a second at maximum and 0.5
        // otherwise, offset 1.3 rad per row so they do not turn in step.
        BlackFlashFx.Camera c = new BlackFlashFx.Camera(t * (max ? 1.8 : 0.5) + i * 1.3, 0.38, 4.0,
                4.0 * size, cx, cy);
        int ink = DefenseFx.alpha(max ? WHITE : color, 0.95 * a);
        int soft = DefenseFx.alpha(color, 0.5 * a);
        // Projects both ends through the emblem's camera and draws one 0.9 px line.
        BiConsumer<double[], double[]> seg = (from, to) -> {
            double[] sf = c.project(from[0], from[1], from[2]);
            double[] st = c.project(to[0], to[1], to[2]);
            DefenseFx.line(sf[0], sf[1], st[0], st[1], 0.9, ink);
        };
        DefenseFx.beginGlow(g);
        DefenseFx.dot(cx, cy, size * 1.9, DefenseFx.alpha(color, (max ? 0.12 : 0.05) * a));
        switch (i) {
            // an hourglass, struck through.
            case 0 -> {
                // An octagon of radius 0.75 at y 1 and at y -1.
                for (int k = 0; k < 8; k++) {
                    double a0 = k * Math.PI / 4, a1 = (k + 1) * Math.PI / 4;
                    for (double y : new double[]{1, -1})
                        seg.accept(new double[]{Math.cos(a0) * 0.75, y, Math.sin(a0) * 0.75},
                                new double[]{Math.cos(a1) * 0.75, y, Math.sin(a1) * 0.75});
                    // Every other vertex, four per octagon, is joined to the origin, pinching the
                    // two into an hourglass.
                    if (k % 2 == 0)
                        for (double y : new double[]{1, -1})
                            seg.accept(new double[]{Math.cos(a0) * 0.75, y, Math.sin(a0) * 0.75},
                                    new double[]{0, 0, 0});
                }
                // The strike line is flat on screen, outside the turning camera.
                DefenseFx.line(cx - size * 1.2, cy + size * 1.2, cx + size * 1.2, cy - size * 1.2, 1.6,
                        DefenseFx.alpha(RED, 0.9 * a));
            }
            // a double chevron with depth.
            case 1 -> {
                // Two chevrons, at x offsets -0.55 and 0.45, each drawn at z ±0.25.
                for (double off : new double[]{-0.55, 0.45})
                    for (double z : new double[]{-0.25, 0.25}) {
                        seg.accept(new double[]{off - 0.45, 0.8, z}, new double[]{off + 0.35, 0, z});
                        seg.accept(new double[]{off + 0.35, 0, z}, new double[]{off - 0.45, -0.8, z});
                    }
                // Depth struts join the matching points of the two layers.
                for (double off : new double[]{-0.55, 0.45})
                    for (double[] p : new double[][]{{off - 0.45, 0.8}, {off + 0.35, 0}, {off - 0.45, -0.8}})
                        seg.accept(new double[]{p[0], p[1], -0.25}, new double[]{p[0], p[1], 0.25});
            }
            // three frames trailing one another.
            default -> {
                // Three rectangles, each 0.25 along x and 0.55 along z from the next; k 0 is drawn
                // in full ink and the others soft.
                for (int k = 2; k >= 0; k--) {
                    double z = (k - 1) * 0.55, x = (k - 1) * 0.25;
                    double[][] r = {{x - 0.55, 0.8, z}, {x + 0.55, 0.8, z}, {x + 0.55, -0.8, z},
                            {x - 0.55, -0.8, z}};
                    for (int q = 0; q < 4; q++) {
                        double[] s0 = c.project(r[q][0], r[q][1], r[q][2]);
                        double[] s1 = c.project(r[(q + 1) % 4][0], r[(q + 1) % 4][1], r[(q + 1) % 4][2]);
                        DefenseFx.line(s0[0], s0[1], s1[0], s1[1], 0.9, k == 0 ? ink : soft);
                    }
                }
            }
        }
        DefenseFx.endGlow();
    }

    /**
     * Camera for the frame stack, the ghost slots, the arcs and the shock ring.
     */
    private final BlackFlashFx.Camera stackCam =
            new BlackFlashFx.Camera(0.52, 0.2, 7.0, 330.0, 300.0, 206.0);
    /**
     * Render time at which each slot was filled, so its slam-in plays from that moment.
     */
    private final double[] slamAt = new double[FRAMES];
    /**
     * -1 means not started; the first stack call sets it to 0 and stamps lastStack.
     */
    private int stacked = -1;
    /**
     * impulse jumps to 1 on each slam and decays at 3.2 a second; lastStack paces slams; nextBoom
     * schedules shock rings.
     */
    private double impulse, lastStack, nextBoom;

    /**
     * Projects a frame point with a small x, y jitter added before projection.
     */
    private double[] corner(double x, double y, double z, double jx, double jy) {
        return stackCam.project(x + jx, y + jy, z);
    }

    /**
     * The deck rectangle or the stack window counts as the Maximum Speed module.
     */
    private boolean overSpeed(int lx, int ly) {
        return (lx >= MS_X && lx < MS_X + MS_W && ly >= MS_Y && ly < MS_Y + MS_H)
                || overStack(lx, ly);
    }

    private static boolean overStack(int lx, int ly) {
        // The window spans from SW_Y down to y 262.
        return lx >= SW_X && lx < SW_X + SW_W && ly >= SW_Y && ly < 262;
    }

    /** The rail shortens as the stack fills, pressing the frames together. */
    private static double railLength(double charge) {
        // Worked: 6.2 units empty, 4.4 at half, 2.6 when full.
        return 6.2 - 3.6 * charge;
    }

    private static double slotZ(int j, double length) {
        // Slot 23 sits at the front at z -0.9 and slot 0 at the back, length further on; full, the
        // slots are 2.6/23, about 0.113, apart.
        return -0.9 + (FRAMES - 1 - j) * length / (FRAMES - 1.0);
    }

    private void speedPanel(GuiGraphics g, Font font, double t, double dt, Live s, double a,
                            int lx, int ly) {
        if (a <= 0) return;
        // The deck slides up from 36 px below; dy is added to every y the deck draws.
        double dy = (1 - a) * 36;
        g.m_280024_(MS_X, (int) (MS_Y + dy), MS_X + MS_W, (int) (MS_Y + MS_H + dy),
                DefenseFx.alpha(0xFF02060C, 0.96 * a), DefenseFx.alpha(0xFF02060C, 0.93 * a));
        DefenseFx.beginGlow(g);
        int edge = DefenseFx.alpha(hoverModule ? WHITE : ICE, (hoverModule ? 0.85 : 0.5) * a);
        DefenseFx.line(SW_X + SW_W, MS_Y + dy, MS_X + MS_W, MS_Y + dy, 1.2, edge);
        DefenseFx.line(MS_X + MS_W, MS_Y + dy, MS_X + MS_W, MS_Y + 10 + dy, 1.2, edge);
        DefenseFx.line(MS_X, MOVES_Y - 4 + dy, MS_X + MS_W, MOVES_Y - 4 + dy, 0.6,
                DefenseFx.alpha(ICE, 0.22 * a));
        DefenseFx.endGlow();
        // The stack draws before the column and the moves, so their text sits over its glow.
        stack(g, font, t, dt, s, a, dy);
        column(g, font, t, s, a, dy);
        moves(g, font, a, lx, ly, dy);
    }

    /** The stack of frames on its rail: loaded from the simulation, fired off the front. */
    private void stack(GuiGraphics g, Font font, double t, double dt, Live s, double a, double dy) {
        // The simulation's full state, refined further down once the launched count is known.
        boolean hot = simHot();
        double charge = simFrames / FRAMES;
        // The same 1e-6 guard as the ramp, so a whole stack of frames does not floor one short.
        int target = Math.min(FRAMES, (int) Math.floor(simFrames + 1e-6));
        if (stacked < 0) {
            stacked = 0;
            lastStack = t;
        }
        // Shrinking is immediate: a lull or a reset drops the count at once, while growth is paced
        // below.
        if (target < stacked) stacked = target;
        // frames slam on one at a time, however fast the stack grows.
        while (stacked < target && t - lastStack >= 0.045) {
            // Since lastStack becomes t, at most one frame lands per render and the next waits
            // 0.045 s; a target jump of three takes three such renders.
            slamAt[stacked] = t;
            stacked++;
            lastStack = t;
            impulse = 1;
        }
        // impulse decays at 3.2 a second, gone about 0.31 s after the last slam.
        impulse = Math.max(0, impulse - dt * 3.2);
        double length = railLength(stacked / (double) FRAMES);
        // RESET counts as firing, so a fully spent stack stays empty until BUILD clears it.
        boolean firing = simPhase == FIRE || simPhase == RESET;
        double spentF = simFire();
        // Example: firing progress 0.52 gives 12.48, so 12 frames are gone and the 13th is 48% of
        // its flight.
        int launched = firing ? Math.min(FRAMES, (int) Math.floor(spentF * FRAMES)) : 0;
        double flight = firing ? spentF * FRAMES - launched : 0;
        // Frames still on the rail; the count label shows this number.
        int remainingLit = Math.max(0, stacked - launched);
        double litF = remainingLit / (double) FRAMES;
        // && binds before ||: hot when full, or while firing with frames still on the rail.
        hot = simPhase == FULL || simPhase == FIRE && remainingLit > 0;
        // Ramps down over the last three frames; example: one frame left and half a flight gives
        // 1.5 / 3 = 0.5.
        double activeF = simPhase == FIRE ? Math.min(1, (remainingLit + (1 - flight)) / 3.0) : 0;
        // Jitter only while hot, at 0.012 units on each axis.
        double shake = hot ? 0.012 : 0;
        // The rail's front and back, projected, give its on-screen direction and length for
        // ChamberFx and for the spark flow.
        double[] front = stackCam.project(0, 0, slotZ(FRAMES - 1, length));
        double[] back = stackCam.project(0, 0, slotZ(0, length));
        double ax = back[0] - front[0], ay = back[1] - front[1];
        double al = Math.max(1, Math.hypot(ax, ay));
        // Slot of the newest frame, the frontmost lit one, since slots fill from the back at 0
        // toward the front.
        double[] firstLit = stackCam.project(0, 0, slotZ(Math.max(0, stacked - 1), length));
        // ChamberFx gets the newest frame's spot, the rail's unit direction, the distance to the
        // back, a fill of what remains while firing or the charge otherwise, and a flag set only
        // in FULL.
        ChamberFx.draw(g, SW_X, (int) (SW_Y + dy), SW_W, SW_H, t, new ChamberFx.State(
                firstLit[0], firstLit[1] + dy, ax / al, ay / al,
                Math.hypot(back[0] - firstLit[0], back[1] - firstLit[1]), firing ? litF : charge,
                simPhase == FULL ? 1.0 : 0.0, activeF, impulse, mono, a));
        double[][] litFront = null;
        for (int j = 0; j < FRAMES; j++) {
            // Lit if filled and not yet fired; fired slots are the frontmost launched ones.
            boolean lit = j < stacked && j < FRAMES - launched;
            double z = slotZ(j, length);
            double jx = shake * Math.sin(t * 83 + j * 1.7);
            double jy = shake * Math.cos(t * 71 + j * 2.3);
            // Fired slots draw nothing, while never-filled slots get ghost corners.
            if (!lit) {
                if (j >= stacked) ghost(g, z, a, dy);
            } else {
                // a fresh frame slams in from behind and settles.
                double since = t - slamAt[j];
                // Worked: 0.1 s after landing e is 0.5, so the frame sits 3.4 × 0.125 = 0.425
                // units short of its slot, with a dip of 0.05 on a sine over 0.3 s.
                double e = Math.min(1, since / 0.2);
                double zz = z - Math.pow(1 - e, 3) * 3.4 + (e >= 1.0 ? 0 : 0)
                        - Math.sin(Math.min(1, since / 0.3) * Math.PI) * 0.05;
                // Opacity reaches full at e 0.4, 0.08 s after landing.
                double fade = Math.min(1, e * 2.5) * a;
                // The lead flag marks the frontmost lit frame; litFront keeps the corners of the
                // last frame drawn.
                litFront = frame(g, j, zz, jx, jy, t, hot, firing, fade, dy,
                        j == Math.min(stacked, FRAMES - launched) - 1);
                // Sparks spawn on every render within 0.05 s of a slam, so at 60 renders a second
                // a landing gives about three bursts of six.
                if (since < 0.05 && since >= 0) burst(litFront, 6);
            }
        }
        // the frame in flight off the front.
        if (firing && launched < FRAMES) {
            // The flying copy is the next frame to launch, also drawn lit in its slot, sliding 6.5
            // units ahead and fading toward 20%.
            int j = FRAMES - 1 - launched;
            if (j >= 0 && flight > 0) {
                double z = slotZ(j, length) - flight * 6.5;
                frame(g, j, z, 0, 0, t, true, true, a * (1 - flight * 0.8), dy, true);
            }
        }
        // arcs between frames, a shock ring off the front and sparks off the back.
        if (hot && remainingLit > 3) {
            // Arcs, the shock ring and the back sparks appear only while hot with more than three
            // frames left.
            DefenseFx.beginGlow(g);
            // Seeded by the render time times 14, so the arc layout holds for 1/14 s and then
            // jumps.
            Random r = new Random((long) (t * 14));
            for (int k = 0; k < 3; k++) {
                // Each arc starts at a random slot before stacked - 3 and spans 2 to 4 slots,
                // clamped to the newest frame.
                int j0 = r.nextInt(Math.max(1, stacked - 3));
                int j1 = Math.min(stacked - 1, j0 + 2 + r.nextInt(3));
                // Arcs run along the left or right edge of the frames, at a random height.
                double sx = (r.nextBoolean() ? 1 : -1) * FW / 2;
                double sy = (r.nextDouble() - 0.5) * FH;
                double[] p0 = stackCam.project(sx, sy, slotZ(j0, length));
                double[] p1 = stackCam.project(sx, sy, slotZ(j1, length));
                double px = p0[0], py = p0[1] + dy;
                for (int q = 1; q <= 5; q++) {
                    double u = q / 5.0;
                    // Inner points are jittered ±3 px; the last point lands on the target exactly.
                    double nx = p0[0] + (p1[0] - p0[0]) * u + (q < 5 ? (r.nextDouble() - 0.5) * 6 : 0);
                    double ny = p0[1] + (p1[1] - p0[1]) * u + dy + (q < 5 ? (r.nextDouble() - 0.5) * 6 : 0);
                    DefenseFx.line(px, py, nx, ny, 1.4, DefenseFx.alpha(CYAN, 0.35 * a));
                    DefenseFx.line(px, py, nx, ny, 0.6, DefenseFx.alpha(WHITE, 0.9 * a));
                    px = nx;
                    py = ny;
                }
            }
            DefenseFx.endGlow();
            // A new shock ring every 1.3 s while the effect runs.
            if (t > nextBoom) {
                nextBoom = t + 1.3;
                boomAt = t;
            }
            // The ring grows over 0.7 s from radius 0.4 to 2.8 while thinning and fading.
            double bu = (t - boomAt) / 0.7;
            if (bu < 1) {
                DefenseFx.beginGlow(g);
                // Centred 0.2 units ahead of the frontmost frame still on the rail.
                double z = slotZ(FRAMES - 1 - launched, length) - 0.2;
                double rr = 0.4 + bu * 2.4;
                double[] prev = null;
                for (int q = 0; q <= 40; q++) {
                    double an = q * Math.PI * 2 / 40;
                    double[] pp = stackCam.project(Math.cos(an) * rr, Math.sin(an) * rr * 1.1, z);
                    if (prev != null)
                        DefenseFx.line(prev[0], prev[1] + dy, pp[0], pp[1] + dy, 1.6 * (1 - bu) + 0.4,
                                DefenseFx.alpha(WHITE, 0.75 * (1 - bu) * a));
                    prev = pp;
                }
                DefenseFx.endGlow();
            }
            // About 40 sparks a second from the rail's back, flung further back along the rail
            // with a slight upward kick.
            if (Math.random() < dt * 40)
                spark(back[0] + (Math.random() - 0.5) * 6, back[1] + dy + (Math.random() - 0.5) * 6,
                        ax / al * (60 + Math.random() * 80), ay / al * (60 + Math.random() * 80) - 10,
                        0.3 + Math.random() * 0.3);
        }
        // the frame count and its caption.
        float lx0 = 202f;
        float ly0 = (float) (251 + dy);
        // The count shows frames on the rail after launches, two digits.
        String count = String.format(Locale.ROOT, "%02d", Math.max(0, stacked - launched));
        for (int k = 3; k >= 1; k--)
            italic(g, font, count, lx0 - k * 3, ly0 - 8, 1.5f, DefenseFx.alpha(CYAN, a * 0.2 / k));
        italic(g, font, count, lx0, ly0 - 8, 1.5f, DefenseFx.alpha(hot ? WHITE : ICE, a));
        // Caption: the firing states first, then full, then the count out of 24.
        String cap = firing ? remainingLit > 0 ? "FRAMES LEFT  /  FIRING" : "FRAMES LEFT  /  SPENT"
                : hot ? "FRAMES STACKED  /  FULL" : "/ 24  FRAMES STACKED";
        text(g, font, cap, lx0 + font.m_92895_(count) * 1.5f + 5, ly0 - 1, 0.55f,
                DefenseFx.alpha(hot ? WHITE : DIM, a * (hot ? 0.8 + 0.2 * Math.sin(t * 7) : 1)));
    }

    /**
     * Start of the current shock ring; -10 keeps the first render from showing one.
     */
    private double boomAt = -10;
    /**
     * Horizontal spacing of the move cells, placing them at x 202, 294, 386 and 478.
     */
    private static final int MOVE_STEP = 92;

    /** The corner marks of an empty slot. */
    private void ghost(GuiGraphics g, double z, double a, double dy) {
        DefenseFx.beginGlow(g);
        // Each corner gets two 0.16-unit ticks pointing inward along x and along y.
        double hw = 0.5, hh = 0.68, k = 0.16;
        for (double[] c : new double[][]{{-hw, hh, 1, -1}, {hw, hh, -1, -1}, {hw, -hh, -1, 1},
                {-hw, -hh, 1, 1}}) {
            double[] p = stackCam.project(c[0], c[1], z);
            double[] qx = stackCam.project(c[0] + c[2] * k, c[1], z);
            double[] qy = stackCam.project(c[0], c[1] + c[3] * k, z);
            DefenseFx.line(p[0], p[1] + dy, qx[0], qx[1] + dy, 0.6, DefenseFx.alpha(DIM, 0.3 * a));
            DefenseFx.line(p[0], p[1] + dy, qy[0], qy[1] + dy, 0.6, DefenseFx.alpha(DIM, 0.3 * a));
        }
        DefenseFx.endGlow();
    }

    /** One lit frame on the rail; returns its projected corners, or null if not drawn. */
    private double[][] frame(GuiGraphics g, int j, double z, double jx, double jy, double t,
                             boolean max, boolean active, double a, double dy, boolean lead) {
        // Returns null when faded out or when the top-left corner fails the 0.3 gate, and draws
        // nothing then.
        if (a <= 0.01) return null;
        double hw = 0.5, hh = 0.68;
        double[] tl = corner(-hw, hh, z, jx, jy);
        double[] tr = corner(hw, hh, z, jx, jy);
        double[] br = corner(hw, -hh, z, jx, jy);
        double[] bl = corner(-hw, -hh, z, jx, jy);
        if (tl[2] < 0.3) return null;
        // 0 at the back slot, 1 at the front, blending the edge colour toward cyan, or toward
        // white while hot.
        double depth = j / 23.0;
        int edge = max ? DefenseFx.mix(CYAN, WHITE, 0.4 + 0.4 * depth + 0.2 * Math.sin(t * 20 + j))
                : DefenseFx.mix(BLUE, CYAN, 0.3 + 0.7 * depth);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF06182A, 0.16 * a), tl[0], tl[1] + dy, tr[0], tr[1] + dy,
                br[0], br[1] + dy, bl[0], bl[1] + dy);
        DefenseFx.beginGlow(g);
        DefenseFx.gquad(tl[0], tl[1] + dy, tr[0], tr[1] + dy, br[0], br[1] + dy, bl[0], bl[1] + dy,
                DefenseFx.alpha(edge, 0.1 * a), DefenseFx.alpha(edge, 0.04 * a),
                DefenseFx.alpha(edge, 0.02 * a), DefenseFx.alpha(edge, 0.07 * a));
        // The lead frame or a hot stack draws 1.3 px edges; the others 0.9.
        double w = !lead && !max ? 0.9 : 1.3;
        if (lead)
            DefenseFx.gquad(tl[0], tl[1] + dy, tr[0], tr[1] + dy, br[0], br[1] + dy, bl[0], bl[1] + dy,
                    DefenseFx.alpha(WHITE, 0.1 * a), DefenseFx.alpha(edge, 0.06 * a),
                    DefenseFx.alpha(edge, 0.03 * a), DefenseFx.alpha(WHITE, 0.06 * a));
        DefenseFx.line(tl[0], tl[1] + dy, tr[0], tr[1] + dy, w, DefenseFx.alpha(edge, 0.85 * a));
        DefenseFx.line(tr[0], tr[1] + dy, br[0], br[1] + dy, w, DefenseFx.alpha(edge, 0.85 * a));
        DefenseFx.line(br[0], br[1] + dy, bl[0], bl[1] + dy, w, DefenseFx.alpha(edge, 0.85 * a));
        DefenseFx.line(bl[0], bl[1] + dy, tl[0], tl[1] + dy, w, DefenseFx.alpha(edge, 0.85 * a));
        // film perforations down both sides.
        for (int k = 0; k < 4; k++) {
            // Perforations at y 0.51, 0.17, -0.17 and -0.51, inset 0.07 from each side.
            double y = hh - FH * (k + 0.5) / 4;
            for (double x : new double[]{-hw + 0.07, hw - 0.07}) {
                double[] p = corner(x, y, z, jx, jy);
                DefenseFx.dot(p[0], p[1] + dy, Math.max(0.5, p[3] * 0.025), DefenseFx.alpha(edge, 0.4 * a));
            }
        }
        DefenseFx.endGlow();
        // Corners in projected coordinates, without the deck's dy added.
        return new double[][]{tl, tr, br, bl};
    }

    private void burst(double[][] c, int n) {
        if (c == null) return;
        // Centre from the midpoint of the top-left to bottom-right diagonal.
        double cx = (c[0][0] + c[2][0]) / 2, cy = (c[0][1] + c[2][1]) / 2;
        for (int k = 0; k < n; k++) {
            double an = Math.random() * Math.PI * 2;
            double v = 30 + Math.random() * 70;
            spark(cx, cy, Math.cos(an) * v, Math.sin(an) * v - 20, 0.25 + Math.random() * 0.25);
        }
    }

    /** The Maximum Speed title, its readiness gates and its key. */
    private void column(GuiGraphics g, Font font, double t, Live s, double a, double dy) {
        // The title and its three echoes, 4 px apart, sit at x 414.
        float x = COL_X;
        float y = (float) (209 + dy);
        for (int k = 3; k >= 1; k--)
            italic(g, font, "MAXIMUM SPEED", x - k * 4, y, 1.25f, DefenseFx.alpha(CYAN, a * 0.2 / k));
        italic(g, font, "MAXIMUM SPEED", x, y, 1.25f, DefenseFx.alpha(WHITE, a));
        text(g, font, "30 s   /   40 CE a second   /   all Momentum spent", x + 1, y + 13, 0.55f,
                DefenseFx.alpha(DIM, a));
        // Each row is label, value, and a 1 or 0 that lights the gate cyan or red.
        String[][] needs = {
                {"MOMENTUM",
                        !s.unlocked ? "LOCKED" : !s.max && !s.speed ? Math.round(s.momentum) + "%" : "FULL",
                        s.unlocked && (s.max || s.speed) ? "1" : "0"},
                {"OPEN SKY", s.sky ? "YES" : "NO", s.sky ? "1" : "0"},
                {"TECHNIQUE", !s.technique ? "NONE" : s.usable ? "READY" : "BURNOUT", s.usable ? "1" : "0"},
        };
        for (int k = 0; k < 3; k++) {
            float px = x + 1;
            float py = y + 26 + k * 10;
            // The gate lights only when its flag string equals 1.
            boolean ok = needs[k][2].equals("1");
            DefenseFx.beginGlow(g);
            DefenseFx.dot(px + 2.5, py + 3f, 2.3, DefenseFx.alpha(ok ? CYAN : RED, a));
            DefenseFx.dot(px + 2.5, py + 3f, 6.0, DefenseFx.alpha(ok ? CYAN : RED, 0.25 * a));
            DefenseFx.endGlow();
            text(g, font, needs[k][0], px + 9, py, 0.6f, DefenseFx.alpha(DIM, a));
            text(g, font, needs[k][1], px + 62, py, 0.6f, DefenseFx.alpha(ok ? ICE : RED, a));
        }
        // In Maximum Speed the key reads ready; otherwise all four gates must pass.
        boolean ready = s.speed || s.unlocked && s.max && s.sky && s.usable;
        String key = keyName(SuiteClient.MAX_SPEED);
        // RELEASE in Maximum Speed, ENTER when ready, otherwise LOCKED.
        String act = s.speed ? "RELEASE" : ready ? "ENTER" : "LOCKED";
        // Key box at least 20 px wide, else the label width at scale 1.1 plus 10.
        int kw = Math.max(20, (int) (font.m_92895_(key) * 1.1f) + 10);
        int kx = (int) x + 108;
        int ky = (int) (y + 27);
        double pulse = ready ? 0.75 + 0.25 * Math.sin(t * 6) : 1;
        g.m_280509_(kx, ky, kx + kw, ky + 18, DefenseFx.alpha(INK, 0.95 * a));
        if (ready) {
            DefenseFx.beginGlow(g);
            DefenseFx.dot(kx + kw / 2.0, ky + 9, 18, DefenseFx.alpha(CYAN, 0.22 * pulse * a));
            DefenseFx.endGlow();
        }
        g.m_280637_(kx, ky, kw, 18, DefenseFx.alpha(ready ? WHITE : DIM, a));
        // Centred by half the scaled width: the key at scale 1.1 moves back 0.55 of its width, the
        // action at 0.6 by 0.3.
        text(g, font, key, kx + kw / 2f - font.m_92895_(key) * 0.55f, ky + 5, 1.1f,
                DefenseFx.alpha(ready ? WHITE : DIM, a));
        text(g, font, act, kx + kw / 2f - font.m_92895_(act) * 0.3f, ky + 22, 0.6f,
                DefenseFx.alpha(ready ? WHITE : DIM, a * pulse));
    }

    /** The row of moves, each with its bound key and cost. */
    private void moves(GuiGraphics g, Font font, double a, int lx, int ly, double dy) {
        // The first three keys come from the game's Options, the fourth is SuiteClient.AIR_FREEZE,
        // matching the MOVES rows in order.
        Options o = Minecraft.m_91087_().f_91066_;
        KeyMapping[] keys = {o.f_92085_, o.f_92095_, o.f_92096_, SuiteClient.AIR_FREEZE};
        for (int k = 0; k < MOVES.length; k++) {
            // Cells step by 92 px from x 202; their y takes the deck's slide.
            int px = 202 + k * MOVE_STEP;
            int py = (int) (MOVES_Y + dy);
            boolean hov = overMove(k, lx, ly);
            String kn = keyName(keys[k]);
            // Chip at least 16 px wide, else the key name at scale 0.55 plus 6.
            int cw = Math.max(16, (int) (font.m_92895_(kn) * 0.55f) + 6);
            g.m_280509_(px, py, px + cw, py + 10, DefenseFx.alpha(INK, 0.95 * a));
            g.m_280637_(px, py, cw, 10, DefenseFx.alpha(hov ? WHITE : k >= 2 ? ICE : CYAN, a));
            text(g, font, kn, px + cw / 2f - font.m_92895_(kn) * 0.275f, py + 3, 0.55f,
                    DefenseFx.alpha(k >= 2 ? ICE : CYAN, a));
            italic(g, font, MOVES[k][0], px + cw + 4, py + 1.5f, 0.78f, DefenseFx.alpha(hov ? WHITE : ICE, a));
            text(g, font, MOVES[k][1], px + cw + 6 + font.m_92895_(MOVES[k][0]) * 0.78f, py + 3, 0.55f,
                    DefenseFx.alpha(k >= 2 ? RED : DIM, a));
        }
    }

    /**
     * Hit box from 2 px before the cell to 4 px before the next, over a 14 px band at the settled
     * row y.
     */
    private static boolean overMove(int k, int lx, int ly) {
        int px = 202 + k * MOVE_STEP;
        return lx >= px - 2 && lx < px + MOVE_STEP - 4 && ly >= MOVES_Y - 2 && ly < MOVES_Y + 12;
    }

    /**
     * Upper-cases the bound key's display name and shortens the three mouse button names.
     */
    private static String keyName(KeyMapping k) {
        String s = k.m_90863_().getString().toUpperCase(Locale.ROOT);
        return s.replace("LEFT BUTTON", "LMB").replace("RIGHT BUTTON", "RMB")
                .replace("MIDDLE BUTTON", "MMB");
    }

    // this page takes no clicks or scrolls; tooltips still answer the hovers.
    boolean click(double lx, double ly) {
        // Always false, so the caller keeps the click.
        return false;
    }

    boolean scroll(double lx, double ly, double delta) {
        return false;
    }

    /**
     * Shows at most one tooltip, in order: a perk row, then within the module a move, the stack,
     * the readiness column or the deck, then the Momentum area.
     */
    void tooltips(GuiGraphics g, int lx, int ly, int mx, int my) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        // Perks are tested first, so their rows win over any overlap below.
        for (int i = 0; i < 3; i++)
            if (overPerk(i, lx, ly)) {
                JslopTooltip.render(g, mx, my, sw, sh, CYAN, BENEFITS[i][2], BENEFITS[i][3], BENEFITS[i][4]);
                return;
            }
        if (overSpeed(lx, ly)) {
            // Moves win over the stack and the readiness area.
            for (int k = 0; k < MOVES.length; k++)
                if (overMove(k, lx, ly)) {
                    JslopTooltip.render(g, mx, my, sw, sh, ICE, MOVES[k][2],
                            Arrays.copyOfRange(MOVES[k], 3, MOVES[k].length));
                    return;
                }
            if (overStack(lx, ly)) {
                JslopTooltip.render(g, mx, my, sw, sh, CYAN, "The Stack",
                        "Every projection stacks frames: each chained cast slams more of them onto the rail, and the stack compresses as it loads.",
                        "Twenty-four frames is maximum Momentum, and the stack is ready to fire. Hold it there: every projection inside the grace window keeps it full.",
                        "In Maximum Speed the frames fire off the front, one by one, as its thirty seconds burn.");
                return;
            }
            // The readiness column: right of x 414 and below y 226 within the module.
            if (lx >= COL_X && ly >= 226) {
                JslopTooltip.render(g, mx, my, sw, sh, CYAN, "Readiness",
                        "Maximum Speed needs Momentum unlocked (10 ATP), a full stack (maximum Momentum), open sky above, and Projection Sorcery free of burnout.",
                        "Press the Maximum Speed key to enter, and again to release.");
                return;
            }
            JslopTooltip.render(g, mx, my, sw, sh, ICE, "Maximum Speed",
                    "At maximum Momentum, under open sky, spend all of it to enter Maximum Speed. The world drains to black and white; only your projections keep their colour.",
                    "It lasts thirty seconds and drains cursed energy as if Projection Sorcery were held without pause (40 a second). Standing still for five seconds ends it.",
                    "Forward is projection travel: straight through obstacles, tearing the terrain apart, and freeze-framing whatever your body runs into.",
                    "Press the Maximum Speed key again to release it at any time. Technique burnout or a technique switch ends it.");
            return;
        }
        // The read-out block from x 6 to 230 and y 50 to 130, or a hit on the ramp.
        if ((lx >= 6 && lx < 230 && ly >= 50 && ly < 130) || overStrip(lx, ly))
            JslopTooltip.render(g, mx, my, sw, sh, CYAN, "Momentum",
                    "Projection Sorcery builds Momentum: every tick a cast is live, and every cast that carries your body. Casts that follow one another within two and a half seconds chain, each link worth more.",
                    "Alternate Projection Sorcery and the original cast both count, and so does a frame-perfect dodge.",
                    "Left idle for over a second it drains, fourteen points a second. At maximum it holds for eight seconds, and every projection inside that window restarts it.",
                    "At maximum: no combat cooldown on physical attacks, doubled reach that projects you to what it hits, and projection trails.",
                    "Technique burnout, a technique switch, or death ends it.",
                    "Momentum and Maximum Speed unlock together, for 10 Adv. Jujutsu Points.");
    }

    /** True over one of the ten ramp frames nearest the caster. */
    private boolean overStrip(int lx, int ly) {
        // Frame centres at s (i + 0.5)/24, covering s 0 to 10/24.
        for (int i = 0; i < 10; i++) {
            double s = (i + 0.5) / 24.0;
            double[] p = at(s, 0);
            // The half height is the screen gap from the centre line to a 0.4 lift, plus 2 px; the
            // box is 1.4 times that wide on each side.
            double hh = Math.abs(at(s, 0.4)[1] - p[1]) + 2;
            if (Math.abs(lx - p[0]) < hh * 1.4 && Math.abs(ly - p[1]) < hh) return true;
        }
        return false;
    }
}
