/*
 * Plays a looping, camera-directed showcase of four projection upgrades, with a card selector and
 * an info strip beside it. Each call to render() does the following in order: advances the take
 * clock, applies any outside review request, loops or advances the take, and lets direct() choose
 * the shot, camera and story clock. Next, the chapter method queues depth-tagged Draw closures,
 * which are sorted far to near and run, and particles are stepped and drawn. Last come the flat
 * overlays, the selector and the info strip. Several pieces of state carry over between frames:
 * the camera target read by P, the graphics field read by deferred closures, the stamp caption
 * handed from chapter code to overlays(), and the card quads that click() and hovered() test
 * against. Call open() before the first render.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.projection.CuttingFx;
import com.obsadex.jujutsuslop.client.projection.ReelFx;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;
import com.obsadex.jujutsuslop.projection.SuiteRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

/**
 * The four projection upgrades shown as a cutting-room reel: each chapter is a
 * short staged scene with its own camera direction, next to a card selector
 * and an info strip.
 */
public final class CuttingRoom {

    /**
     * Size of the panel in GUI units; the overlay layout is measured from it, so the caption row
     * at H - 124 sits at y 186 and the viewfinder top at H - 260 sits at y 50.
     */
    private static final int W = 578, H = 310;

    /**
     * Packed ARGB colours with full alpha; DefenseFx.alpha rescales the top byte when a faded copy
     * is needed.
     */
    private static final int ICE = 0xFFD9FAFF, CYAN = 0xFF65DFFF, DIM = 0xFF6495AA,
            WHITE = 0xFFFFFFFF, RED = 0xFFFF5A6E, INK = 0xFF041424, GOLD = 0xFFFFE3A8;

    /** Accent colour per chapter. */
    private static final int[] ACCENT = {CYAN, 0xFF8FA6FF, 0xFFCDEFFF, 0xFF4FF2D2};

    /** Seconds per chapter. */
    private static final double[] LENGTH = {7.6, 7.2, 7.8, 7.8};

    /**
     * Subtitle per chapter, shown on each selector card and in the info strip heading.
     */
    private static final String[] SLUG = {"THE COUNTER", "THE ASCENT", "THE REPRISAL", "THE CUT"};

    /** Shot names per chapter, shown on the slate. */
    private static final String[][] SHOTS = {
            {"WIDE", "CLOSE / 0.3x", "WHIP PAN", "THE ODDS"},
            {"TRACKING", "HERO / 0.3x", "WIDE", "WIDE"},
            {"WIDE", "CLOSE", "BULLET TIME", "SHATTER"},
            {"WIDE", "REPLAY / 0.15x", "THE TIERS", "THE TIERS"}
    };

    /** Chapter and seek time requested from outside, consumed on the next
     *  render. -1 = nothing requested. */
    public static int reviewChapter = -1;
    /**
     * Seconds into the take to jump to; render() moves sceneAt back by this amount so the scene
     * clock resumes at that point.
     */
    public static double reviewSeek = -1;

    /**
     * Index 0..3 into every per-chapter table (ACCENT, LENGTH, SLUG, SHOTS) and the argument
     * passed to ProjectionUpgrades.
     */
    private int chapter;                  // the take on the screen
    /**
     * Shot index of the previous frame; -1 right after a select() means the first shot of a take
     * does not count as a cut, because select() has already set the flash.
     */
    private int lastShot = -1;
    /**
     * sceneAt is the clock time at which the take began, so u = now - sceneAt. flashAt starts 10 s
     * in the past so no flash shows before the first select. lastU is the previous frame's scene
     * time, which at() uses to fire each beat once. lastT is the previous render time; -1 makes
     * the first frame's dt zero.
     */
    private double sceneAt, flashAt = -10, lastU = -1, lastT = -1;
    private double strip;           // track-strip scroll (eased, in chapter units)
    private double shake;           // camera shake amount (decays to zero)
    private double whip;            // whip-pan streak strength 0..1
    private double freeze;          // freeze tint 0..1
    private double scale = 1;       // vignette time scale (0.3x / 0.15x shots)
    /**
     * Set once a take is picked by hand or by a review request, after which the take repeats
     * instead of rolling on. Only OR and true assignments touch it, so it stays set for the life
     * of this object.
     */
    private boolean picked;

    /**
     * Player model handed in on every render, so that actor closures run later in the same frame
     * can draw figures with it.
     */
    private PlayerModel<LivingEntity> model;
    /**
     * Scene camera, replaced every frame by camera() inside direct() before anything is projected
     * through it.
     */
    private BlackFlashFx.Camera cam =
            new BlackFlashFx.Camera(0.0, 0.2, 9.0, 380, 228, 172);
    /**
     * Camera target in world space; P subtracts it, so every world point is projected relative to
     * the point the shot is aimed at.
     */
    private double tx, ty = 1.0, tz;
    /**
     * Live particles, each a 24-slot array laid out as described in part(); cleared whenever a
     * take starts or a seek happens.
     */
    private final List<double[]> parts = new ArrayList<>();
    /**
     * Shared random source for shake jitter, particle spawns and the chance-based sparks and
     * motes.
     */
    private final Random rnd = new Random();

    /** Screen quads of the selector cards from the last frame. */
    private final double[][][] cards = new double[4][][];
    /**
     * t is the render clock of the current frame, u is the scene time within the take, and story
     * is the staged-action time. story runs slower than u in the 0.3x and 0.15x shots.
     */
    private double t, u, story;

    /**
     * Starts on chapter 0 without marking it hand-picked, so the reel advances through all four
     * chapters until the user chooses one.
     */
    void open(double now) { select(0, now, false); }
    int chapter() { return chapter; }

    /**
     * Restarts a take at time now. Particles from the old take are dropped, lastU is set to -1 so
     * beats at scene time 0 can fire again, and lastShot is set to -1 so the opening shot does not
     * trigger a second cut flash.
     */
    private void select(int ch, double now, boolean byHand) {
        chapter = ch;
        sceneAt = now;
        lastU = -1;
        lastShot = -1;
        parts.clear();
        flashAt = now;           // every cut starts with a brief flash frame
        // OR, not assignment: an automatic advance never clears an earlier manual pick.
        picked |= byHand;
    }

    /** Selector: clicking a card picks its take. @return consumed */
    boolean click(double lx, double ly) {
        // The card quads are null until the first selector() pass has run, so clicks before the
        // first render are ignored.
        for (int i = 0; i < 4; i++) {
            if (cards[i] != null && inside(cards[i], lx, ly)) {
                // The take restarts at t, the clock of the last rendered frame, because click()
                // has no clock of its own.
                if (i != chapter) select(i, t, true);
                else picked = true;                     // let it loop
                // Any hit on a card consumes the click, even when it only re-picks the current
                // chapter.
                return true;
            }
        }
        // Clicks outside every card are left for the caller to handle.
        return false;
    }

    /** @return consumed (selector) */
    boolean scroll(double lx, double ly, double delta) {
        // A negative delta moves to the next chapter and a positive one to the previous, wrapping
        // with floorMod; from chapter 0 a positive delta gives floorMod(-1, 4) = 3. The cursor
        // position is not consulted, and the event is always consumed.
        select(Math.floorMod(chapter + (delta < 0 ? 1 : -1), 4), t, true);
        return true;
    }

    /** @return selector card index under the cursor, or -1 */
    int hovered(double lx, double ly) {
        // Tests the quads from the last rendered frame, so the result lags one frame behind any
        // card movement.
        for (int i = 0; i < 4; i++) {
            if (cards[i] != null && inside(cards[i], lx, ly)) return i;
        }
        // Over the info strip, the current chapter counts as hovered.
        return lx >= 14 && lx < 300 && ly >= 206 && ly < 254 ? chapter : -1;
    }

    /**
     * Draws one frame at clock time now. The world pass must finish before overlays(), because the
     * chapter method sets the caption stamp that overlays() reads and clears. The selector runs
     * after the world pass and stores the card quads that the next frame's input tests use.
     */
    void render(GuiGraphics g, Font font, PlayerModel<LivingEntity> model, double now,
                int lx, int ly, String[][] details) {
        this.model = model;
        t = now;
        // dt is clamped to 0..0.05 s so that a stall does not jump the particles or the easing; a
        // 0.2 s hitch advances them by only 0.05 s.
        double dt = lastT < 0 ? 0 : Math.max(0, Math.min(0.05, now - lastT));
        lastT = now;

        // An outside chapter request is taken as a hand pick, so the requested chapter loops, and
        // it is cleared so it applies only once.
        if (reviewChapter >= 0) {
            select(reviewChapter, now, true);
            reviewChapter = -1;
        }
        if (reviewSeek >= 0) {
            // Moving sceneAt back makes u equal the seek time. Setting lastU a millisecond below
            // it lets at() fire a beat that falls exactly on the seek time.
            sceneAt = now - reviewSeek;
            lastU = reviewSeek - 0.001;
            parts.clear();
            reviewSeek = -1;
        }
        u = now - sceneAt;
        // When the take runs past its LENGTH, select() restarts the clock at now.
        if (u >= LENGTH[chapter]) {
            // Hand-picked take loops; the reel otherwise rolls to the next.
            select(picked ? chapter : (chapter + 1) % 4, now, false);
            // select() has just set sceneAt to now, so the scene time of this frame restarts at 0.
            u = 0;
        }
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Owned tier of this chapter's upgrade for the local player; captions, lit panes and lane
        // colours all depend on it.
        int tier = ProjectionUpgrades.level(p, chapter);
        int accent = ACCENT[chapter];
        // The time effects are reset every frame; only the shots of direct() that need them set
        // them again.
        whip = 0;
        freeze = 0;
        scale = 1;
        // direct() runs before any projection, because it places the camera that P uses.
        int shot = direct(chapter, u, lx, ly);
        // A change of shot index is a cut and gets a flash frame. The one exception is the chapter
        // 0 whip pan, where the streaks take the place of the flash.
        if (shot != lastShot && lastShot >= 0
                && !(chapter == 0 && shot == 2)) flashAt = now; // the whip is the blur
        lastShot = shot;
        // Math.pow(0.02, dt) keeps 2% of the shake per second; 0.25 becomes about 0.035 after half
        // a second.
        shake *= Math.pow(0.02, dt);               // camera shake decays to zero
        // The flash fades linearly over 0.12 s, so it is at half strength 0.06 s after a cut.
        double flash = Math.max(0, 1 - (now - flashAt) / 0.12);
        CuttingFx.theatre(g, W, H, now, cam, tx, ty, tz, accent, flash, freeze);

        // The chapter methods append to this list instead of drawing at once, so that billboards
        // from different sources can be depth-sorted together.
        List<Draw> draws = new ArrayList<>();
        switch (chapter) {
            case 0 -> counters(g, draws, tier);
            case 1 -> dashing(g, draws, tier);
            case 2 -> reprisal(g, draws, tier);
            default -> dodging(g, draws, tier);
        }
        // Sorted by descending depth, so the farthest draws run first and nearer ones paint over
        // them.
        draws.sort((a, b) -> Double.compare(b.depth, a.depth));
        // The closures run here and read the graphics field and the current camera, both of which
        // were set earlier in this frame.
        for (Draw d : draws) d.run.run();

        // Particles advance in scaled time: a third of dt in 0.3x shots, and no movement at all
        // during bullet time, where scale is 0.
        step(dt * scale);
        DefenseFx.beginGlow(g);
        drawParts();
        DefenseFx.endGlow();
        // lastU is updated only after the chapter beats have been tested, so at() compares against
        // the previous frame.
        lastU = u;

        // The flat layers draw after the world, so the caption, timecode and flash sit above the
        // scene.
        overlays(g, font, shot, accent, flash);
        selector(g, font, now, dt, lx, ly);
        info(g, font, details, tier, accent);
    }

    /* --- depth-ordered world drawing -------------------------------------- */

    private record Draw(double depth, Runnable run) {}

    /** Position the theatre projection for the shot. Shake jitters the aim. */
    private void camera(double yaw, double pitch, double dist,
                        double x, double y, double z, int lx, int ly) {
        // Cursor offset from the panel centre, as a fraction from -0.5 to 0.5. It adds up to plus
        // or minus 0.035 of yaw and 0.0175 of pitch as parallax.
        double mx = (lx - W / 2.0) / W, my = (ly - H / 2.0) / H;
        // A new camera object is built for each call.
        cam = new BlackFlashFx.Camera(yaw + mx * 0.07, pitch + my * 0.035, dist,
                380, 226, 168);
        // Each target axis gets an independent uniform jitter of up to half the shake amount
        // either way, redrawn every frame.
        tx = x + (rnd.nextDouble() - 0.5) * shake;
        ty = y + (rnd.nextDouble() - 0.5) * shake;
        tz = z + (rnd.nextDouble() - 0.5) * shake;
    }

    /**
     * Clamped linear ramp from a to b; seg(1.0, 0.3, 1.6) = 0.7 / 1.3, about 0.54. It needs b !=
     * a.
     */
    private static double seg(double x, double a, double b) {
        return Math.max(0, Math.min(1, (x - a) / (b - a)));
    }

    /**
     * Smoothstep 3x² - 2x³ on the clamped input; smooth(0.25) is about 0.156 and smooth(0.5) =
     * 0.5.
     */
    private static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * Rounds a time down to whole 1/24 s steps, so figures move in film-like frames: 0.53 becomes
     * 12/24 = 0.5.
     */
    private static double frames(double s) { return Math.floor(s * 24) / 24; }

    /** A scene beat lands once on the first frame at or past its time. */
    private boolean at(double when) { return lastU < when && u >= when; }

    /**
     * Picks the shot for the chapter at scene time u: sets the camera, the
     * story clock and the time effects, and returns the shot index.
     */
    private int direct(int ch, double u, int lx, int ly) {
        switch (ch) {
            // Chapter 0 story clock: at u 3.3 the 0.3x close shot has reached 2.1 + 1.2 × 0.3 =
            // 2.46. The whip pan and THE ODDS continue from that value, so the action never jumps.
            case 0 -> {
                if (u < 2.1) {            // WIDE
                    // k eases from 0 to 1 across the wide shot, pulling the camera in from
                    // distance 9.8 to 8.2.
                    double k = smooth(u / 2.1);
                    story = u;
                    camera(0.6 - 0.25 * k, 0.20, 9.8 - 1.6 * k, 0.40, 1, 0, lx, ly);
                    return 0;
                } else if (u < 3.3) {     // CLOSE at 0.3x
                    double k = smooth((u - 2.1) / 1.2);
                    story = 2.1 + (u - 2.1) * 0.3;
                    scale = 0.3;
                    camera(1.15 + 0.2 * k, 0.05, 3.9 - 0.4 * k, 0.25, 1.3, 0, lx, ly);
                    return 1;
                } else if (u < 5.2) {     // WHIP PAN
                    double k = u - 3.3;
                    // 2.1 + 0.36 equals the story time reached at the end of the slow close-up.
                    story = 2.1 + 0.36 + (u - 3.3);
                    // Over the first 0.32 s the yaw swings through -4 radians while the streak
                    // strength falls from 1 to 0. At k = 0.16 both w and whip are 0.5.
                    double w = smooth(k / 0.32);
                    whip = k < 0.32 ? 1 - k / 0.32 : 0;
                    camera(1.35 + -4.0 * w - 0.08 * k, 0.17, 5.8, 1.6, 1.0, 0, lx, ly);
                    return 2;
                }
                // Reached only from u 5.2, where story = 2.46 + 1.9 = 4.36 and keeps running at
                // normal speed.
                story = 2.46 + (u - 3.3);
                double k = (u - 5.2) / 2.4;       // THE ODDS
                camera(-2.9 + k * 0.6, 0.85 - 0.10 * k, 10.8, 1.9, 0, 0, lx, ly);
                return 3;
            }
            case 1 -> {
                if (u < 2.2) {            // TRACKING the dash
                    story = u;
                    // The tracking camera follows 60% of the dash's x and 40% of its height, using
                    // the frame-quantized story time that the figure also uses.
                    double[] c = dashPath(frames(story));
                    camera(1.0, 0.12, 8.4, c[0] * 0.6, 1.3 + c[1] * 0.4, 0, lx, ly);
                    return 0;
                } else if (u < 4.0) {     // HERO at 0.3x: low-angle shot
                    double k = smooth((u - 2.2) / 1.8);
                    // At u 4.0 this gives 2.2 + 1.8 × 0.3 = 2.74, the value the wide shot starts
                    // from.
                    story = 2.2 + (u - 2.2) * 0.3;
                    scale = 0.3;
                    camera(2.2 + 0.45 * k, -0.06 + 0.05 * k, 7.2, 2.4, 2.8, 0, lx, ly);
                    return 1;
                }
                story = 2.74 + (u - 4.0);          // WIDE
                double k = smooth((u - 4.0) / 3.2);
                camera(0.42 - 0.12 * k, 0.36, 11.2 - 0.8 * k, 1.4, 0.8, 2.4, lx, ly);
                return 2;
            }
            case 2 -> {
                // Chapter 2 keeps story equal to u. Its bullet time stops the particles by setting
                // scale to 0 instead of slowing the story.
                story = u;
                if (u < 1.9) {            // WIDE
                    double k = smooth(u / 1.9);
                    camera(0.55 - 0.10 * k, 0.32, 10.4 - 1.0 * k, 1.2, 0.7, 0, lx, ly);
                    return 0;
                } else if (u < 2.8) {     // CLOSE
                    double k = smooth((u - 1.9) / 0.9);
                    camera(1.45 + 0.12 * k, 0.04, 3.9, -0.2, 1.3, 0, lx, ly);
                    return 1;
                } else if (u < 5.9) {     // BULLET TIME: time stopped, camera orbits
                    double k = smooth((u - 2.8) / 3.1);
                    // The frost tint reaches full strength within 0.1 s of time stopping.
                    freeze = Math.min(1, (u - 2.8) / 0.1);
                    scale = 0;
                    camera(1.45 + 1.7 * k, 0.12 + 0.2 * k, 5.8, 0.7, 1.15, 0, lx, ly);
                    return 2;
                }
                double k = smooth((u - 5.9) / 1.9);   // SHATTER
                // After the shatter the tint drains over 0.25 s.
                freeze = Math.max(0, 1 - (u - 5.9) / 0.25);
                camera(0.75 - 0.2 * k, 0.24, 7.6 + 1.0 * k, 0.6, 1.0, 0, lx, ly);
                return 3;
            }
            default -> {
                // The last chapter's replay restarts story at 1.35 and crawls at 0.15x, reaching
                // 1.35 + 2.2 × 0.15 = 1.68 by u 4.4. It then jumps back to story = u for the
                // pull-out.
                if (u < 2.2) {            // WIDE
                    story = u;
                    double k = smooth(u / 2.2);
                    camera(0.32 - 0.12 * k, 0.22, 8.6 - 0.8 * k, 0.4, 1.0, -0.6, lx, ly);
                    return 0;
                } else if (u < 4.4) {     // REPLAY at 0.15x
                    story = 1.35 + (u - 2.2) * 0.15;
                    scale = 0.15;
                    double k = smooth((u - 2.2) / 2.2);
                    camera(-1.15 - 0.25 * k, 0.14, 7.6, -0.4, 1.0, -1.15, lx, ly);
                    return 1;
                }
                story = u;                // THE TIERS: pull-out
                double k = smooth((u - 4.4) / 3.4);
                camera(0.18 + 0.05 * Math.sin(u * 0.7), 0.66 - 0.05 * k,
                        10.8 - 0.6 * k, 0, 0.6, 0.4, lx, ly);
                return 2;
            }
        }
    }

    /** Project a world point through the scene camera, relative to its target. */
    private double[] P(double x, double y, double z) {
        // Callers use [0] and [1] as the screen position, [2] as depth (anything under 0.4 is
        // skipped) and [3] as a per-point size factor.
        return cam.project(x - tx, y - ty, z - tz);
    }

    /**
     * Heading angle for a ground direction: face(1, 0) = -π/2 and face(-1, 0) = π/2.
     */
    private static double face(double dx, double dz) { return Math.atan2(-dx, dz); }

    /**
     * RGB multipliers handed to ReelFx.figure: plain, hologram, attacker, and frozen versions of
     * you and the attacker.
     */
    private static final float[] SKIN = {1, 1, 1};
    private static final float[] HOLO = {0.5f, 0.87f, 1};
    private static final float[] FOE = {1, 0.35f, 0.42f};
    private static final float[] FROST = {0.82f, 0.94f, 1};
    private static final float[] FROST_FOE = {0.9f, 0.62f, 0.78f};

    /**
     * Set by each chapter method before it queues closures, and read when those closures run
     * during the sorted pass.
     */
    private GuiGraphics graphics;

    /** A fighter drawn with ReelFx.figure, sorted by the depth of its feet. */
    private void actor(List<Draw> d, double x, double y, double z, double facing,
                       double limb, float[] tint, double a, boolean solid) {
        // Figures at 1% alpha or less are skipped entirely.
        if (a <= 0.01) return;
        double[] feet = P(x, y, z);
        // Feet closer than depth 0.4, which includes points behind the camera, are not drawn.
        if (feet[2] < 0.4) return;
        // Facing is converted into degrees relative to the camera yaw, which is the angle the
        // figure renderer receives.
        float yaw = (float) Math.toDegrees(facing - cam.yaw());
        d.add(new Draw(feet[2], () -> ReelFx.figure(graphics, model, feet[0], feet[1],
                feet[3] * 1.8, yaw, (float) limb, tint[0], tint[1], tint[2],
                (float) a, solid)));
    }

    /** World quad (cx,cy surface centre; rx/rz the face's horizontal axis). */
    private double[][] corners(double cx, double cy, double cz, double rx, double rz,
                               double w, double h) {
        // Corners are returned in the order top left, top right, bottom right, bottom left, along
        // the horizontal axis (rx, rz); with rx = 1 and rz = 0 the pane spans x and faces along z.
        double hw = w / 2, hh = h / 2;
        return new double[][] {
                P(cx - rx * hw, cy + hh, cz - rz * hw), P(cx + rx * hw, cy + hh, cz + rz * hw),
                P(cx + rx * hw, cy - hh, cz + rz * hw), P(cx - rx * hw, cy - hh, cz - rz * hw)
        };
    }

    /**
     * A dark pane in world space: neon rim, edge ticks, a scanning sweep and
     * optional cracks.
     */
    private void pane(List<Draw> d, double cx, double cy, double cz, double rx, double rz,
                      double w, double h, int color, double a, double fill, double crack,
                      long seed) {
        // Panes that are almost invisible, and panes whose centre is too near or behind the
        // camera, queue nothing.
        if (a <= 0.01) return;
        double[][] c = corners(cx, cy, cz, rx, rz, w, h);
        // The extra 0.01 sorts a pane just behind a figure standing at the same point, so the
        // figure paints over it.
        double depth = P(cx, cy, cz)[2] + 0.01;
        if (depth < 0.4) return;
        // The corners are projected now and captured by the closure, so the pane draws with this
        // frame's camera.
        d.add(new Draw(depth, () -> {
            DefenseFx.poly(graphics, DefenseFx.alpha(INK, fill * a),
                    c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1], c[3][0], c[3][1]);
            DefenseFx.beginGlow(graphics);
            DefenseFx.gquad(c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1], c[3][0], c[3][1],
                    DefenseFx.alpha(color, 0.16 * a), DefenseFx.alpha(color, 0.16 * a),
                    DefenseFx.alpha(color, 0.05 * a), DefenseFx.alpha(color, 0.05 * a));
            // Each edge gets a wide faint stroke and a thin near-white line on top.
            for (int k = 0; k < 4; k++) {          // neon rim + bright inner line
                double[] from = c[k], to = c[(k + 1) % 4];
                DefenseFx.line(from[0], from[1], to[0], to[1], 5.0, DefenseFx.alpha(color, 0.22 * a));
                DefenseFx.line(from[0], from[1], to[0], to[1], 1.4, DefenseFx.alpha(WHITE, 0.85 * a));
            }
            // Six ticks are spaced at (k + 0.5) / 6 down each side edge, inset 8% toward the
            // opposite edge; tick size never drops below 0.7.
            for (int side = 0; side < 2; side++) { // ticks along the left and right edges
                double[] top = side == 0 ? c[0] : c[1], bot = side == 0 ? c[3] : c[2];
                double[] in = side == 0 ? c[1] : c[0];
                for (int k = 0; k < 6; k++) {
                    double f = (k + 0.5) / 6.0;
                    double px = top[0] + (bot[0] - top[0]) * f + (in[0] - top[0]) * 0.08;
                    double py = top[1] + (bot[1] - top[1]) * f + (in[1] - top[1]) * 0.08;
                    double sz = Math.max(0.7, top[3] * 0.04);
                    DefenseFx.line(px - sz, py, px + sz, py, sz * 1.5, DefenseFx.alpha(color, 0.5 * a));
                }
            }
            // The sweep crosses the pane from top to bottom every 1 / 0.9 s. The seed shifts its
            // phase by 0.17 per step, so neighbouring panes do not sweep in step.
            double f = (t * 0.9 + seed * 0.17) % 1.0;     // slow scanning sweep
            DefenseFx.line(c[0][0] + (c[3][0] - c[0][0]) * f, c[0][1] + (c[3][1] - c[0][1]) * f,
                    c[1][0] + (c[2][0] - c[1][0]) * f, c[1][1] + (c[2][1] - c[1][1]) * f,
                    1.0, DefenseFx.alpha(color, 0.4 * a));
            // Crack strength is capped at 1 before it is combined with alpha.
            if (crack > 0) ReelFx.cracks(c, seed, WHITE, Math.min(1, crack) * a);
            DefenseFx.endGlow();
        }));
    }

    /** A ground ring in world space, width compensated by distance. */
    private void floorRing(double x, double z, double r, double width, int color) {
        // Fifty-six segments; the loop runs to i = n so that the last point closes the ring.
        int n = 56;
        double[] prev = null;
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            // Raised 0.02 above the floor.
            double[] q = P(x + Math.cos(a) * r, 0.02, z + Math.sin(a) * r);
            // A segment is drawn only when both ends are in front of the camera. Line width
            // follows the projected size, but never exceeds twice the given width.
            if (prev != null && q[2] > 0.4 && prev[2] > 0.4) {
                DefenseFx.line(prev[0], prev[1], q[0], q[1],
                        width * Math.min(2.0, q[3] / 30.0), color);
            }
            prev = q;
        }
    }

    /**
     * A label pinned to a world point, sized by distance and clamped inside
     * the viewfinder.
     */
    private void worldText(List<Draw> d, Font font, String s, double x, double y, double z,
                           double size, int color, boolean italic) {
        // Labels whose anchor is too near or behind the camera are dropped.
        double[] q = P(x, y, z);
        if (q[2] < 0.4) return;
        // The size follows distance through q[3] / 38, clamped to 0.4–1.8 times the requested
        // size; an anchor with q[3] 76 and size 0.7 gets 0.7 × 1.8 = 1.26.
        double sc = size * Math.max(0.4, Math.min(1.8, q[3] / 38.0));
        // Kept between y 74 and 196 minus the scaled text height, and raised slightly above the
        // anchor.
        double sy = Math.max(74, Math.min(196 - 8 * sc, q[1] - 4 * sc));
        // Centred on the anchor, then clamped horizontally between 16 and 408 minus the scaled
        // text width.
        double sx = Math.max(16, Math.min(408 - font.m_92895_(s) * sc, q[0] - font.m_92895_(s) * sc / 2));
        // Sorted half a block in front of its anchor so it draws over the actor there.
        d.add(new Draw(q[2] - 0.5, () -> {
            if (italic) italic(graphics, font, s, (float) sx, (float) sy, (float) sc, color);
            else text(graphics, font, s, (float) sx, (float) sy, (float) sc, color);
        }));
    }

    /* --- particles (world space) ------------------------------------------ */

    private static final int SPARK = 0, MOTE = 1, SHARD = 2, RING = 3, DUST = 4;

    /**
     * Appends one particle. RING reuses the x velocity as radius growth: drawParts uses size +
     * fraction × vx, so a ring spawned with 3.2 and size 0.3 widens to 3.5 over its life.
     */
    private void part(int kind, double x, double y, double z, double vx, double vy,
                      double vz, double life, double size, int color) {
        // Spawns beyond 700 live particles are dropped without notice.
        if (parts.size() > 700) return;
        // Particle layout: 0 kind, 1-3 position, 4-6 velocity, 7 age, 8 life, 9 size, 10 colour,
        // 11 tumble rate, 12-20 shard vertices, 21-23 spin axis.
        double[] p = new double[24];
        p[0] = kind; p[1] = x; p[2] = y; p[3] = z;
        p[4] = vx; p[5] = vy; p[6] = vz; p[8] = life; p[9] = size; p[10] = color;
        // Tumble rate is uniform in -7..7 radians per second; only shards read it.
        p[11] = (rnd.nextDouble() - 0.5) * 14;          // tumble rate (shards)
        // Three vertices about 2.1 radians apart plus jitter, at 0.6 to 1.3 times size from the
        // centre and slightly off-plane.
        if (kind == SHARD) {                             // triangle geometry and spin axis
            for (int k = 0; k < 3; k++) {
                double a = k * 2.1 + rnd.nextDouble() * 0.8;
                double r = size * (0.6 + rnd.nextDouble() * 0.7);
                p[12 + k * 3] = Math.cos(a) * r;
                p[13 + k * 3] = Math.sin(a) * r;
                p[14 + k * 3] = (rnd.nextDouble() - 0.5) * r * 0.30;
            }
            // A random spin axis. Normalised Gaussians give a uniform direction, and 1e-6 guards
            // the division.
            double ax = rnd.nextGaussian(), ay = rnd.nextGaussian(), az = rnd.nextGaussian();
            double l = Math.sqrt(ax * ax + ay * ay + az * az) + 1e-6;
            p[21] = ax / l; p[22] = ay / l; p[23] = az / l;
        }
        parts.add(p);
    }

    /**
     * Emits n particles in uniformly random directions at 0.35 to 1.25 times speed, each living
     * 0.4 to 1.0 s. Sparks get an extra 1 unit per second of upward speed.
     */
    private void burst(double x, double y, double z, int n, double speed, int color,
                       int kind, double size) {
        for (int i = 0; i < n; i++) {
            double ax = rnd.nextGaussian(), ay = rnd.nextGaussian(), az = rnd.nextGaussian();
            double l = Math.sqrt(ax * ax + ay * ay + az * az) + 1e-6;
            double v = speed * (0.35 + rnd.nextDouble() * 0.9);
            part(kind, x, y, z, ax / l * v, ay / l * v + (kind == SPARK ? 1 : 0),
                    az / l * v, 0.4 + rnd.nextDouble() * 0.6, size, color);
        }
    }

    /**
     * Walks the list backwards, so removing an expired particle does not skip the next one.
     */
    private void step(double dt) {
        for (int i = parts.size() - 1; i >= 0; i--) {
            double[] p = parts.get(i);
            p[7] += dt;
            // A particle is removed once its age reaches its life, so later steps and drawParts
            // never see it.
            if (p[7] >= p[8]) { parts.remove(i); continue; }
            int kind = (int) p[0];
            // Sparks and shards fall at 7 units per second squared.
            if (kind == SPARK || kind == SHARD) p[5] -= 7.0 * dt;   // gravity
            if (kind == MOTE) {
                // Motes keep 30% of their speed per second and gain a steady upward drift of 0.4.
                p[4] *= Math.pow(0.30, dt);
                p[5] = p[5] * Math.pow(0.30, dt) + 0.4 * dt;        // drag and slow rise
                p[6] *= Math.pow(0.30, dt);
            }
            if (kind == DUST) {                                      // horizontal drag
                // Dust loses horizontal speed fast, keeping 10% per second, but keeps its vertical
                // speed.
                p[4] *= Math.pow(0.10, dt);
                p[6] *= Math.pow(0.10, dt);
            }
            // Every kind moves by its velocity, rings included.
            p[1] += p[4] * dt;
            p[2] += p[5] * dt;
            p[3] += p[6] * dt;
            // Sparks and shards stop at height 0.02 and bounce, keeping 30% of their vertical
            // speed and 60% of their horizontal speed.
            if ((kind == SPARK || kind == SHARD) && p[2] < 0.02) {
                p[2] = 0.02; p[5] *= -0.30; p[4] *= 0.6; p[6] *= 0.6;
            }
        }
    }

    /**
     * Draws in list order with no depth sort, inside the glow pass set up by render().
     */
    private void drawParts() {
        for (double[] p : parts) {
            // f runs from 0 at birth to just under 1 at death and drives every fade.
            double f = p[7] / p[8];
            double fade = 1 - f;
            // The colour was stored as the double value of a signed int, so this cast returns the
            // same ARGB bits.
            int color = (int) (long) p[10];
            double[] q = P(p[1], p[2], p[3]);
            if (q[2] < 0.4) continue;
            switch ((int) p[0]) {
                case SPARK -> {
                    // The spark tail is where the particle was 0.05 s earlier along its current
                    // velocity.
                    double[] e = P(p[1] - p[4] * 0.05, p[2] - p[5] * 0.05, p[3] - p[6] * 0.05);
                    DefenseFx.line(e[0], e[1], q[0], q[1], 1.6, DefenseFx.alpha(color, 0.9 * fade));
                    DefenseFx.dot(q[0], q[1], 2.2, DefenseFx.alpha(WHITE, 0.6 * fade));
                }
                // Mote alpha follows sin(π f), fading in and back out with its peak at half life.
                case MOTE -> DefenseFx.dot(q[0], q[1],
                        Math.max(1.2, q[3] * p[9] * 0.08), DefenseFx.alpha(color, 0.7 * Math.sin(Math.PI * f)));
                case RING -> floorRing(p[1], p[3], p[9] + f * p[4], 3.0,
                        DefenseFx.alpha(color, 0.8 * fade));
                // Dust grows from half to one and a half times its size while it fades.
                case DUST -> DefenseFx.dot(q[0], q[1], q[3] * p[9] * (0.5 + f),
                        DefenseFx.alpha(color, 0.22 * fade));
                default -> {
                    // Tumbling triangle shard.
                    double ang = p[7] * p[11];
                    double[][] c = new double[3][];
                    for (int k = 0; k < 3; k++) {
                        double[] o = rot(p[12 + k * 3], p[13 + k * 3], p[14 + k * 3],
                                p[21], p[22], p[23], ang);
                        c[k] = P(p[1] + o[0], p[2] + o[1], p[3] + o[2]);
                    }
                    // Glint brightness pulses with the spin angle.
                    float glint = (float) Math.abs(Math.sin(ang * 1.3));
                    // The third vertex is passed twice, so the four-corner fill draws a triangle.
                    DefenseFx.gquad(c[0][0], c[0][1], c[1][0], c[1][1],
                            c[2][0], c[2][1], c[2][0], c[2][1],
                            DefenseFx.alpha(color, (0.25 + 0.4 * glint) * fade),
                            DefenseFx.alpha(color, 0.15 * fade),
                            DefenseFx.alpha(color, 0.15 * fade),
                            DefenseFx.alpha(color, 0.15 * fade));
                    for (int k = 0; k < 3; k++) {
                        DefenseFx.line(c[k][0], c[k][1], c[(k + 1) % 3][0], c[(k + 1) % 3][1],
                                1.0, DefenseFx.alpha(WHITE, 0.7 * fade));
                    }
                }
            }
        }
    }

    /** Rotate (x,y,z) about unit axis (ax,ay,az) by ang (Rodrigues). */
    private static double[] rot(double x, double y, double z, double ax, double ay,
                                double az, double a) {
        // Rodrigues rotation; the axis must have unit length, which part() ensures for shards.
        double c = Math.cos(a), s = Math.sin(a);
        double d = ax * x + ay * y + az * z;
        return new double[] {
                x * c + (ay * z - az * y) * s + ax * d * (1 - c),
                y * c + (az * x - ax * z) * s + ay * d * (1 - c),
                z * c + (ax * y - ay * x) * s + az * d * (1 - c)
        };
    }

    /* --- chapter 1: THE COUNTER ------------------------------------------- */

    private void counters(GuiGraphics g, List<Draw> d, int tier) {
        // Must be set before any pane or actor closure is queued, because those closures read this
        // field later.
        graphics = g;
        Font font = Minecraft.m_91087_().f_91062_;
        double s = frames(story);

        // The attacker walks in 1.3 units by story 1.6, lunges 0.9 during the strike, then drifts
        // 0.45 more; at s = 1.0 it stands at 2.6 - 1.3 × 0.54, about 1.9.
        double ax = 2.6 - 1.3 * seg(s, 0.3, 1.6) - 0.9 * seg(s, 2.1, 2.46) - 0.45 * seg(s, 2.6, 3.4);
        // Limb swing keeps rising through the wind-up, the held moment and the strike, with no
        // jumps at 1.6 or 2.1.
        double limbA = s < 1.6 ? s * 7 : s < 2.1 ? 11.2 + (s - 1.6) * 1.5 : 12 + 3 * seg(s, 2.1, 2.46);
        // cx0 is where the defender starts; behind is 1.5 units past the attacker's current x.
        double cx0 = -1.0, behind = ax + 1.5;
        // From story 2.25 the defender disappears from the starting spot.
        boolean skipped = s >= 2.25;

        actor(d, ax, 0, 0, face(-1, 0), limbA, FOE, 1, true);
        if (!skipped) actor(d, cx0, 0, 0, face(1, 0), Math.sin(s * 2) * 0.2, SKIN, 1, true);

        // Three panes appear one after another on an arc around the defender.
        double[] lit = {2.25, 2.2917, 2.3333};
        for (int k = 0; k < 3; k++) {
            if (s < lit[k] || s > 4.2) continue;
            // Angles 3π/4, π/2 and π/4 place the panes on a radius-1.5 arc centred at x 0.5; the
            // middle one sits at (0.5, 1.5).
            double th = Math.PI - Math.PI * (k + 1) / 4.0;
            double px = 0.5 + 1.5 * Math.cos(th), pz = 1.5 * Math.sin(th);
            // The panes hold until story 3.0, fade out by 3.6, and are gone after 4.2.
            double fade = s < 3.0 ? 1 : 1 - seg(s, 3.0, 3.6);
            pane(d, px, 1.05, pz, -Math.sin(th), Math.cos(th), 0.95, 2.1,
                    CYAN, fade, 0.45, 0, k);
            actor(d, px, 0, pz, face(Math.sin(th), -Math.cos(th)), k * 2,
                    HOLO, 0.55 * fade, false);
        }
        // The defender reappears behind the attacker.
        if (s >= 2.375) actor(d, behind, 0, 0, face(-1, 0), 0, SKIN, 1, true);

        // The attacker's strike streak, throwing sparks as it travels.
        if (s > 2.1 && s < 2.6) {
            // The strike tip travels from the attacker's hand to the defender's starting x over
            // story 2.1 to 2.46.
            double k = seg(s, 2.1, 2.46);
            double[] a0 = P(ax - 0.3, 1.55, 0), a1 = P(ax - 0.3 - (ax - 0.3 - cx0) * k, 1.35, 0);
            // The depth is moved 0.2 nearer so the streak draws over both fighters.
            d.add(new Draw(Math.min(a0[2], a1[2]) - 0.2, () -> {
                DefenseFx.beginGlow(g);
                DefenseFx.line(a0[0], a0[1], a1[0], a1[1], 9.0, DefenseFx.alpha(RED, 0.25));
                DefenseFx.line(a0[0], a0[1], a1[0], a1[1], 2.4, DefenseFx.alpha(0xFFFFC6CF, 0.95));
                DefenseFx.endGlow();
            }));
            // About six frames in ten shed a spark at the strike tip, thrown back toward -x.
            if (rnd.nextDouble() < 0.6) {
                part(SPARK, ax - 0.3 - (ax - 0.3 - cx0) * k, 1.35, 0,
                        -2.0 - rnd.nextDouble() * 2.0, rnd.nextGaussian(),
                        rnd.nextGaussian(), 0.3, 1, RED);
            }
        }
        // The strike lands on empty space.
        if (at(3.3)) {
            // Impact ring grows from radius 0.3 to 3.5 over 0.7 s.
            part(RING, cx0, 0, 0, 3.2, 0, 0, 0.7, 0.3, WHITE);
            burst(cx0, 1.35, 0, 26, 4.5, WHITE, SPARK, 1);
            burst(cx0, 1.35, 0, 10, 2.5, RED, SPARK, 1);
            shake = 0.25;
        }
        if (at(3.7)) {
            // Motes rise from the same arc positions the three panes used.
            for (int k = 0; k < 3; k++) {
                double th = Math.PI - Math.PI * (k + 1) / 4.0;
                burst(0.5 + 1.5 * Math.cos(th), 1.05, 1.5 * Math.sin(th), 14, 1.2, CYAN, MOTE, 1);
            }
        }
        // The label shows just after the strike ends at story 2.46 and fades out by 2.75.
        if (s > 2.46 && s < 2.75) {
            worldText(d, font, "MISS", cx0, 2.4, 0, 1.3,
                    DefenseFx.alpha(WHITE, 1 - seg(s, 2.6, 2.75)), true);
        }

        // The odds: a wheel of ten panes, one per 10% chance, lit up to the tier.
        if (u >= 5.2) {
            // k raises the wheel over u 5.2 to 5.9.
            double k = seg(u, 5.2, 5.9);
            // The highlighted pane steps 7 times per second around the ten; before u 5.7 the index
            // is negative or zero and the highlight is not drawn.
            int head = (int) Math.floor((u - 5.7) * 7) % 10;
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10 + 0.3;
                // Each pane starts rising 0.06 later than the one before, so the wheel comes up as
                // a wave.
                double rise = smooth(k * 1.6 - i * 0.06);
                double px = behind + Math.cos(a) * 3.3, pz = Math.sin(a) * 3.3;
                // Panes with index below the tier count as counters; at tier 2, panes 0 and 1 are
                // cyan and the other eight are dark red.
                boolean counter = i < tier;
                int color = counter ? CYAN : 0xFF8A3A4A;
                double a0 = rise * (i == head && u > 5.7 ? 1.0 : 0.7);
                pane(d, px, 0.6 * rise, pz, -Math.sin(a), Math.cos(a), 0.7, 1.15 * rise + 0.01,
                        color, a0, 0.55, 0, i);
                if (u > 5.7 && i == head) {
                    if (counter) actor(d, px, 0, pz, face(-Math.cos(a), -Math.sin(a)), 0, HOLO, 0.7, false);
                    worldText(d, font, counter ? "COUNTERED" : "HIT", px, 1.55, pz, 0.7,
                            DefenseFx.alpha(counter ? WHITE : RED, 0.95), false);
                }
            }
            // Tier 3 gives "30% OF BLOWS NEVER LAND". The caption fades in over u 5.9–6.05 and out
            // over 7.3–7.6.
            stamp(font, tier == 0 ? "LOCKED  /  0 OF 3" : (tier * 10) + "% OF BLOWS NEVER LAND",
                    seg(u, 5.9, 6.05) * (1 - seg(u, 7.3, 7.6)));
            worldText(d, font, "10%   20%   30%", behind, 2.55, 0, 0.7,
                    DefenseFx.alpha(CYAN, 0.8 * k), false);
        }

        // Floor rings are queued through floor(), so they draw before every billboard.
        floor(d, () -> {
            if (u > 3.3 && u < 5.2) {            // impact ring where the strike landed
                floorRing(cx0, 0, 0.8 + (u - 3.3) * 0.1, 2.0,
                        DefenseFx.alpha(RED, 0.35 * (1 - seg(u, 4.5, 5.2))));
            }
            if (u >= 5.2) {
                floorRing(behind, 0, 3.3, 2.5, DefenseFx.alpha(CYAN, 0.45 * seg(u, 5.2, 5.8)));
            }
        });
        if (u > 3.6 && u < 5.2) {
            stamp(font, "COUNTER SET", seg(u, 3.6, 3.75) * (1 - seg(u, 4.9, 5.2)));
        }
    }

    /* --- chapter 2: THE ASCENT -------------------------------------------- */

    /** Dash path keys: {time, x, y, z}. */
    private static final double[][] DASH = {
            {0.0, -5.2, 0.0, 0.0}, {0.7, -3.4, 0.0, 0.0}, {1.25, -2.2, 0.25, 0.0},
            {1.9, 0.2, 1.3, 0.3}, {2.55, 2.6, 2.3, 0.0}, {3.4, 4.6, 0.0, 0.2}
    };

    /**
     * Interpolates linearly between the DASH keys, adding a sine hop of height 0.75 on every
     * segment after the first. At s = 1.0 the segment is key 1 to key 2 with k of about 0.545,
     * giving x of about -2.75 and y of about 0.14 + 0.74 = 0.88. Times past the last key clamp k
     * to 1, where the hop is zero.
     */
    private static double[] dashPath(double s) {
        if (s <= 0) return new double[] {DASH[0][1], DASH[0][2], DASH[0][3]};
        int i = 1;
        while (i < DASH.length) {
            // The last segment is never skipped, so the interpolation below always has a pair of
            // keys.
            if (s > DASH[i][0] && i < DASH.length - 1) { i++; continue; }
            double[] a = DASH[i - 1], b = DASH[i];
            double k = Math.max(0, Math.min(1, (s - a[0]) / (b[0] - a[0])));
            double bump = i == 1 ? 0 : Math.sin(Math.PI * k) * 0.75;   // hop between keys
            return new double[] {
                    a[1] + (b[1] - a[1]) * k,
                    a[2] + (b[2] - a[2]) * k + bump,
                    a[3] + (b[3] - a[3]) * k
            };
        }
        return new double[] {DASH[DASH.length - 1][1], 0, DASH[DASH.length - 1][3]};
    }

    /**
     * Chapter 1 figures sample dashPath on frame-quantized story time, so the dash advances in
     * 1/24 s steps.
     */
    private void dashing(GuiGraphics g, List<Draw> d, int tier) {
        graphics = g;
        Font font = Minecraft.m_91087_().f_91062_;
        double s = frames(story);
        double[] c = dashPath(s);
        // Between story 0.7 and 3.4 the runner holds a fixed pose.
        boolean air = s > 0.70 && s < 3.4;

        // Three panes along the path; each flashes as the dash passes it.
        for (int k = 0; k < 3; k++) {
            // The three panes stand at keys 2 to 4, which are passed at story 1.25, 1.9 and 2.55.
            double[] f = DASH[k + 2];
            double pass = f[0], since = s - pass;
            // Each pane glows for 0.4 story seconds after the runner passes it, fading from full
            // to nothing.
            double glow = since > 0 && since < 0.4 ? 1 - since / 0.4 : 0;
            double fade = 1 - seg(s, 3.55, 3.7);
            pane(d, f[1], f[2] + 1.0, f[3], 0, 1, 1.25, 2.0, DefenseFx.mix(ACCENT[1], WHITE, glow),
                    (0.75 + 0.25 * glow) * fade, 0.25, 0, k);
            // The pass time is converted to scene time because at() compares scene times; in
            // chapter 1, pass 2.55 maps to 2.2 + 0.35 / 0.3, about 3.37.
            if (at(sceneTime(pass))) {
                burst(f[1], f[2] + 1.0, f[3], 18, 2.2, ACCENT[1], MOTE, 1);
                part(RING, f[1], 0, f[3], 1.6, 0, 0, 0.5, 0.2, ACCENT[1]);
            }
            // Story 3.6 maps to scene 4.0 + 0.86 = 4.86, where the panes burst into shards.
            if (at(sceneTime(3.6))) {                // the panes break up
                burst(f[1], f[2] + 1.0, f[3], 12, 1.4, ACCENT[1], SHARD, 0.25);
            }
        }

        // Afterimages trailing the dash; fewer and wider spaced in slow motion.
        int ghosts = scale < 1 ? 5 : 9;
        for (int k = ghosts; k >= 1; k--) {
            double sk = s - k / (scale < 1 ? 7.0 : 12.0);
            // Afterimages from before the run starts (story 0.7) are skipped.
            if (sk < 0.70) continue;
            // Each afterimage faces along the path, using a sample 0.02 further on; the oldest is
            // the faintest.
            double[] q = dashPath(sk), q2 = dashPath(sk + 0.02);
            actor(d, q[0], q[1], q[2], face(q2[0] - q[0], q2[2] - q[2]),
                    sk * 9.0, HOLO, 0.5 * (1 - k / (ghosts + 1.0)), false);
        }
        double[] next = dashPath(s + 0.02);
        // The tiny x offset means a runner with no movement, as after the final key, still faces
        // along +x.
        actor(d, c[0], c[1], c[2], face(next[0] - c[0] + 0.0001, next[2] - c[2]),
                air ? 3.0 : s * 9.0, SKIN, 1, true);

        // Landing: dust and a ground ring.
        if (at(sceneTime(3.4))) {
            burst(c[0], 0.1, c[2], 22, 2.2, 0xFF9FB8D0, DUST, 1.2);
            part(RING, c[0], 0, c[2], 2.6, 0, 0, 0.6, 0.2, WHITE);
            shake = 0.12;
        }

        // Two rings around the hero comparing base and upgraded recharge.
        if (u >= 2.2 && u < 4.0) {
            double k = seg(u, 2.2, 2.5);
            double base = ((u - 2.2) * 0.55) % 1.0;
            double dash = ((u - 2.2) * 1.1) % 1.0;
            double y = c[1] + 1.0;
            // Sorted one unit in front of the hero, so the rings overlay the figure.
            d.add(new Draw(P(c[0], y, c[2])[2] - 1.0, () -> {
                DefenseFx.beginGlow(g);
                arcRing(c[0], y, c[2], 0.95, base, DefenseFx.alpha(DIM, 0.8 * k), 3.0);
                arcRing(c[0], y + 0.25, c[2], 1.3, tier > 0 ? dash : base,
                        DefenseFx.alpha(tier > 0 ? ACCENT[1] : 0xFF3A4A66, 0.95 * k), 4.0);
                DefenseFx.endGlow();
            }));
            worldText(d, font, "BASE", c[0] - 1.2, y - 0.35, c[2], 0.6,
                    DefenseFx.alpha(DIM, k), false);
            worldText(d, font, tier > 0 ? "FRAME DASHING  x2" : "LOCKED", c[0] + 1.55, y + 0.6, c[2], 0.7,
                    DefenseFx.alpha(tier > 0 ? WHITE : DIM, k), true);
        }

        // Two rows of six floor tiles: the base rate and, when owned, double rate.
        if (u >= 4.4) {
            double k = seg(u, 4.4, 4.9);
            double run = u - 4.6;
            floor(d, () -> {
                for (int row = 0; row < 2; row++) {
                    double z = 4.4 + row * 1.1;
                    double rate = row == 1 && tier > 0 ? 2.0 : 1.0;
                    int lit = run < 0 ? 0 : (int) Math.min(6, Math.floor(run * rate / 0.45));
                    for (int i = 0; i < 6; i++) {
                        double x = -1.2 + i * 1.04;
                        double[][] q1 = {P(x - 0.42, 0.02, z - 0.4), P(x + 0.42, 0.02, z - 0.4),
                                P(x + 0.42, 0.02, z + 0.4), P(x - 0.42, 0.02, z + 0.4)};
                        int col = i < lit ? (row == 1 ? ACCENT[1] : ICE) : 0xFF22344A;
                        double a = k * (i < lit ? 0.55 : 0.25);
                        DefenseFx.gquad(q1[0][0], q1[0][1], q1[1][0], q1[1][1],
                                q1[2][0], q1[2][1], q1[3][0], q1[3][1],
                                DefenseFx.alpha(col, a), DefenseFx.alpha(col, a),
                                DefenseFx.alpha(col, a * 0.6), DefenseFx.alpha(col, a * 0.6));
                        for (int e = 0; e < 4; e++) {
                            DefenseFx.line(q1[e][0], q1[e][1], q1[(e + 1) % 4][0], q1[(e + 1) % 4][1],
                                    1.0, DefenseFx.alpha(col, k * 0.8));
                        }
                    }
                }
            });
            worldText(d, font, "BASE", -2.6, 0.1, 4.4, 0.6, DefenseFx.alpha(DIM, k), false);
            worldText(d, font, tier > 0 ? "FRAME DASHING" : "LOCKED", -2.9, 0.1, 5.5, 0.6,
                    DefenseFx.alpha(tier > 0 ? ACCENT[1] : DIM, k), false);
            worldText(d, font, tier > 0 ? "x2" : "x1", 5.5, 0.1, 5.5, 1.1,
                    DefenseFx.alpha(tier > 0 ? ACCENT[1] : DIM, k), true);
            if (u > 5.0) {
                stamp(font, tier > 0 ? "TWICE AS FAST" : "LOCKED",
                        seg(u, 5.0, 5.15) * (1 - seg(u, 6.8, 7.2)));
            }
        }
    }

    /**
     * Map a story time back to scene time, undoing the slow-motion shots of
     * chapters 1 and 2; beat checkpoints use it.
     */
    private double sceneTime(double s) {
        // Inverts direct()'s story clock for the chapters that slow down. In chapter 1, story 2.5
        // falls in the 0.3x shot and maps to 2.2 + 0.3 / 0.3 = 3.2; other chapters return the time
        // unchanged.
        if (chapter == 1) return s <= 2.2 ? s : s <= 2.74 ? 2.2 + (s - 2.2) / 0.3 : 4.0 + (s - 2.74);
        if (chapter == 0)
            return s <= 2.1 ? s : s <= 2.46 ? 2.1 + (s - 2.1) / 0.3 : 3.3 + (s - 2.46);
        return s;
    }

    /** Ring whose first fill fraction is drawn bright as a progress meter. */
    private void arcRing(double x, double y, double z, double r, double fill, int color,
                         double width) {
        // Forty-eight segments. Segment i is bright when i / 48 <= fill, so fill 0.5 lights
        // segments 1 to 24.
        int n = 48;
        double[] prev = null;
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            double[] q = P(x + Math.cos(a) * r, y, z + Math.sin(a) * r);
            boolean on = (double) i / n <= fill;
            if (prev != null) {
                DefenseFx.line(prev[0], prev[1], q[0], q[1],
                        on ? width : 1.0, on ? color : DefenseFx.alpha(color, 0.2));
            }
            prev = q;
        }
    }

    /* --- chapter 3: THE REPRISAL ------------------------------------------ */

    private final double[][] shardsAt = new double[30][];

    /**
     * Caption chosen during this frame's chapter code. overlays() draws it and then clears it, so
     * a chapter must call stamp() on every frame the caption should show.
     */
    private String stampText;
    /**
     * Caption fade from 0 to 1; overlays() rounds it down to sixths.
     */
    private double stampA;

    private void reprisal(GuiGraphics g, List<Draw> d, int tier) {
        graphics = g;
        Font font = Minecraft.m_91087_().f_91062_;
        double s = frames(story);
        // You are knocked back 0.3 units by the hit at story 2.25 to 2.4.
        double cx = -1.0 - 0.3 * seg(s, 2.25, 2.4);
        // The attacker closes from x 5.0 to 0.7 by story 1.7; after the shatter at 5.9 it is
        // thrown back to 1.5.
        double ax = s < 5.9 ? 5.0 - 4.3 * seg(s, 0.2, 1.7) : 0.7 + 0.8 * smooth(seg(s, 5.9, 6.6));
        // The freeze is keyed to scene time, which matches the bullet-time shot of direct().
        boolean frozen = u >= 2.8 && u < 5.9;

        // The limb swing rises into the strike, holds at 15 while frozen, then resumes at 9 per
        // second.
        double limbA = s < 1.7 ? s * 7 : s < 2.25 ? 12 + 3 * seg(s, 1.9, 2.25)
                : frozen ? 15 : 15 + (s - 5.9) * 9;
        // The attacker counts as in range when less than 3 units from you. At story 1.25 that gap
        // is 4.3 × 0.7 + 1 below 5.0 + 1, about 2.99, so it crosses exactly when the ring beat
        // below fires.
        boolean inside = ax - cx < 3.0;

        // Range ring around you, brighter while the attacker is within it.
        floor(d, () -> {
            // The range ring is drawn at half brightness while the attacker is outside it.
            double pulse = inside ? 1.0 : 0.5;
            floorRing(cx, 0, 3.0, 3.0, DefenseFx.alpha(ACCENT[2], 0.5 * pulse));
            floorRing(cx, 0, 3.0, 9.0, DefenseFx.alpha(ACCENT[2], 0.12 * pulse));
        });
        // A ring of radius 3.0, widening by 0.8, marks the moment the attacker enters range.
        if (at(1.25)) part(RING, cx, 0, 0, 0.8, 0, 0, 0.5, 3.0, WHITE);

        if (u < 2.8 && inside) {
            worldText(d, font, "WITHIN 3 BLOCKS", cx + 1.5, 0.15, -1.9, 0.7,
                    DefenseFx.alpha(ACCENT[2], 0.9), false);
        }

        actor(d, cx, 0, 0, face(1, 0), u < 2.25 ? 0 : 2.0, frozen ? FROST : SKIN, 1, true);
        actor(d, ax, 0, 0, face(-1, 0), limbA, frozen ? FROST_FOE : FOE, 1, true);
        // The hit and the HIT label are timed in scene time, which equals story time in this
        // chapter.
        if (at(2.25)) {                          // the hit lands on you
            burst(cx + 0.2, 1.35, 0, 28, 3.6, RED, SPARK, 1);
            burst(cx + 0.2, 1.35, 0, 8, 1.6, WHITE, SPARK, 1);
            shake = 0.3;
        }
        if (u >= 2.2 && u < 2.8) {
            worldText(d, font, "HIT", cx + 0.1, 2.3, 0, 1.1,
                    DefenseFx.alpha(RED, 1 - seg(u, 2.6, 2.8)), true);
        }

        if (frozen) {
            // The attacker held in a cracking pane, with a countdown.
            double k = (u - 2.8) / 3.1;
            // The cracks reach full strength at k = 1 / 1.4, about 0.71.
            pane(d, ax, 1.1, 0, 0, 1, 1.45, 2.35, ACCENT[2], 1, 0.2, Math.min(1, k * 1.4), 7);
            // The countdown steps in whole 1/24 increments.
            double left = Math.max(0, 1 - Math.floor(k * 24) / 24.0);
            worldText(d, font, String.format(Locale.ROOT, "%.2fs", left),
                    ax, 2.75, 0, 1.4, DefenseFx.alpha(WHITE, 0.95), true);
            worldText(d, font, "FREEZE-FRAMED", ax, 0.05, 1, 0.65,
                    DefenseFx.alpha(ACCENT[2], 0.9), false);
        }

        // The pane shatters and the attacker is released.
        if (at(5.9)) {
            // Twenty-six shards spawn up the pane's height. Their x speed, -0.6 to 2.4, throws
            // most of them forward, and z speed pushes them outward from the pane's centre line.
            for (int i = 0; i < 26; i++) {
                double y = 0.1 + rnd.nextDouble() * 2.2, z = (rnd.nextDouble() - 0.5) * 1.4;
                part(SHARD, ax, y, z, (rnd.nextDouble() - 0.2) * 3.0, rnd.nextDouble() * 2.5,
                        z * 3.0 + rnd.nextGaussian(), 1.1 + rnd.nextDouble() * 0.6, 0.22, ACCENT[2]);
            }
            burst(ax, 1.1, 0, 20, 3.0, WHITE, SPARK, 1);
            shake = 0.35;
        }
        if (u >= 6.1) {
            // The caption depends only on whether any tier is owned, not on which one.
            String cap = tier > 0 ? "10% CHANCE  /  1 SECOND" : "LOCKED";
            stamp(font, cap, seg(u, 6.1, 6.25) * (1 - seg(u, 7.5, 7.8)));
        }
    }

    /* --- chapter 4: THE CUT ----------------------------------------------- */

    private void dodging(GuiGraphics g, List<Draw> d, int tier) {
        graphics = g;
        Font font = Minecraft.m_91087_().f_91062_;
        // Tier 0 still stages the move at tier-1 speed, so a locked upgrade has something to show.
        int shown = Math.max(1, tier);   // tier 0 still shows the first tier's speed
        double spd = SuiteRules.frameSpeed(shown);
        // The move lasts 0.3 / speed story seconds, so doubling the frame speed halves it.
        double dur = 0.3 / spd;

        if (u < 4.4) {
            double s = frames(story);
            // k is the eased progress of the move, which begins at story 1.35.
            double k = smooth(seg(s, 1.35, 1.35 + dur));
            // You start at the origin and land at (-0.6, -2.3).
            double sx = 0.0, sz = 0.0, ex = -0.6, ez = -2.3;
            double bx = sx + (ex - sx) * k, bz = sz + (ez - sz) * k;
            double ax = 1.8;
            double limbA = s < 1.3 ? s * 3 : 6 + 4 * seg(s, 1.3, 1.7);

            actor(d, ax, 0, 0, face(-1, 0), limbA, FOE, 1, true);
            // The incoming strike shows between story 1.3 and 1.75 and reaches full length by 1.6.
            if (s > 1.3 && s < 1.75) {      // the incoming strike
                double a0 = seg(s, 1.3, 1.6);
                double[] start = P(ax - 0.3, 1.6, 0), end = P(ax - 0.3 - 1.9 * a0, 1.1, 0);
                d.add(new Draw(start[2] - 0.2, () -> {
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(start[0], start[1], end[0], end[1], 9.0, DefenseFx.alpha(RED, 0.25));
                    DefenseFx.line(start[0], start[1], end[0], end[1], 2.4, DefenseFx.alpha(0xFFFFC6CF, 0.95));
                    DefenseFx.endGlow();
                }));
            }

            // From story 1.35 a pane and a hologram stay at the starting point.
            if (s >= 1.35) {                 // the pane left at the start point
                pane(d, sx, 1.05, sz, 1, 0, 1.0, 2.15, ACCENT[3], 1, 0.35, 0, 1);
                actor(d, sx, 0, sz, face(1, 0), 0, HOLO, 0.6, false);
            }
            // The landing pane appears only once the move has completed.
            if (k >= 1) {                    // the pane at the landing point
                pane(d, ex, 1.05, ez, 1, 0, 1.0, 2.15, ACCENT[3], 1, 0.35, 0, 2);
            }
            // Ghost trail sampled between home and landing while moving.
            for (int j = 0; j < 5; j++) {
                // Ghosts sit at fractions 0.1, 0.3, 0.5, 0.7 and 0.9 of the path; each appears
                // once the move has passed it.
                double fk = (j + 0.5) / 5.0;
                if (fk > k || s < 1.35) continue;
                actor(d, sx + (ex - sx) * fk, Math.sin(Math.PI * fk) * 0.15, sz + (ez - sz) * fk,
                        face(1, 0), j * 1.3, HOLO, 0.42, false);
            }
            // You, moving along the arc.
            actor(d, bx, Math.sin(Math.PI * k) * 0.15, bz, face(1, 0), k * 3.0, SKIN, 1, true);

            // Story 1.35 falls in the wide shot, where scene time equals story time.
            if (at(sceneTime(1.35))) part(RING, sx, 0, sz, 1.4, 0, 0, 0.5, 0.3, ACCENT[3]);
            if (u >= 1.9 && u < 2.2 && at(1.9)) {
                burst(ex, 1.1, ez, 10, 1.5, ACCENT[3], MOTE, 1);
            }

            // From u 2.2 the pane edges are joined, the path panes appear and the momentum bar
            // starts filling.
            if (u >= 2.2) {                  // lines linking the two panes
                double rk = seg(u, 2.2, 2.6);
                floor(d, () -> {
                    // The corners are projected inside the closure, but with the camera of the
                    // same frame.
                    double[][] a = corners(sx, 1.05, sz, 1, 0, 1.0, 2.15);
                    double[][] b = corners(ex, 1.05, ez, 1, 0, 1.0, 2.15);
                    for (int e = 0; e < 4; e++) {
                        DefenseFx.line(a[e][0], a[e][1], b[e][0], b[e][1], 1.4,
                                DefenseFx.alpha(ACCENT[3], 0.7 * rk));
                        for (int q = 1; q < 10; q++) {      // stitch ticks
                            double f = q / 10.0;
                            double px = a[e][0] + (b[e][0] - a[e][0]) * f;
                            double py = a[e][1] + (b[e][1] - a[e][1]) * f;
                            DefenseFx.dot(px, py, 1.6, DefenseFx.alpha(WHITE, 0.5 * rk));
                        }
                    }
                });
                for (int j = 0; j < 5; j++) {    // small panes along the path
                    double fk = (j + 0.5) / 5.0;
                    pane(d, sx + (ex - sx) * fk, 1.05, sz + (ez - sz) * fk, 1, 0, 0.6, 1.3,
                            ACCENT[3], 0.5 * rk, 0.2, 0, 10 + j);
                }
                // Momentum bar: twelve plates, lit in proportion to the dodge gain.
                double gain = SuiteRules.dodgeGain(tier);
                // Plates lit equals round(gain × 24 / 100 × 6), that is round(gain × 1.44), so a
                // gain of 5 lights round(7.2) = 7 of the twelve.
                int plates = (int) Math.round(gain * 24 / 100.0 * 6);
                double fill = seg(u, 2.6, 3.8);
                for (int j = 0; j < 12; j++) {
                    // The lit count grows to its full value over u 2.6 to 3.8.
                    boolean on = j < Math.round(plates * fill);
                    pane(d, -1.9, 0.12 + j * 0.20, -0.6, 0, 1, 0.7, 0.13,
                            on ? ACCENT[3] : 0xFF22344A, on ? 0.9 : 0.35, 0.3, 0, 20 + j);
                }
                worldText(d, font, tier > 0 ? String.format(Locale.ROOT, "+%.1f MOMENTUM", gain) : "LOCKED",
                        -1.9, 2.8, -0.6, 0.7, DefenseFx.alpha(tier > 0 ? ACCENT[3] : DIM, rk), false);
                // About half of the frames before u 3.8 release a mote that drifts from the
                // landing point toward +x.
                if (rnd.nextDouble() < 0.5 && u < 3.8) {
                    part(MOTE, ex + rnd.nextGaussian() * 0.3, 1.0 + rnd.nextGaussian() * 0.4,
                            ez, 2.2, 0.4, -0.1, 0.8, 1, ACCENT[3]);
                }
            }
        } else {
            // Three lanes, one per tier, each looping at that tier's frame speed.
            double k = seg(u, 4.4, 4.9);
            for (int lane = 0; lane < 3; lane++) {
                double z = -1.6 + lane * 2.0;
                double sp = SuiteRules.frameSpeed(lane + 1);
                // Each lane repeats every 1.25 / speed seconds at that tier's frame speed.
                double period = 1.25 / sp;
                // The double modulo keeps the phase in 0..1 even before u 4.6, where u - 4.6 is
                // negative.
                double ph = (((u - 4.6) % period) + period) % period / period;
                // The figure eases from x -3 to 3 in the first 62.5% of each period and holds at
                // the end for the rest.
                double x = -3.0 + 6.0 * smooth(Math.min(1, ph * 1.6));
                // mine is the lane of the exact owned tier; owned covers every lane at or below
                // it.
                boolean mine = tier == lane + 1, owned = tier > lane;
                int col = mine ? WHITE : owned ? ACCENT[3] : 0xFF35506A;

                int lz = lane;
                floor(d, () -> {
                    double[] a = P(-3.6, 0.02, -1.6 + lz * 2.0), b = P(3.6, 0.02, -1.6 + lz * 2.0);
                    DefenseFx.line(a[0], a[1], b[0], b[1], mine ? 4.0 : 2.0,
                            DefenseFx.alpha(col, 0.5 * k));
                });
                // Five trailing ghosts, 0.45 apart, are hidden once they fall behind the lane
                // start.
                for (int j = 1; j <= 5; j++) {
                    double gx = x - j * 0.45;
                    if (gx < -3.0) continue;
                    actor(d, gx, 0, z, face(1, 0), j, HOLO, (0.35 - j * 0.05) * k
                            * (!owned && !mine ? 0.5 : 1), false);
                }
                // Only your own lane's figure is drawn solid; lanes above your tier are dimmed to
                // 45%.
                actor(d, x, 0, z, face(1, 0), u * 10.0, mine ? SKIN : HOLO,
                        k * (!owned && !mine ? 0.45 : 1), mine);
                // Lane labels read T1 +10%, T2 +20% and T3 +30%.
                worldText(d, font, "T" + (lane + 1) + "  +" + ((lane + 1) * 10) + "%",
                        -4.7, 0.2, z, 0.65, DefenseFx.alpha(col, k), false);
            }
            if (u > 5.0) {
                // At tier 2 the caption reads "TIER 2 / +20% SPEED +20% RECHARGE".
                stamp(font, tier == 0 ? "LOCKED / 0 OF 3"
                                : "TIER " + tier + "  /  +" + (tier * 10)
                                + "% SPEED  +" + (tier * 10) + "% RECHARGE",
                        seg(u, 5.0, 5.15) * (1 - seg(u, 7.4, 7.8)));
            }
        }
    }

    /* --- shared floor + overlays ------------------------------------------ */

    private void floor(List<Draw> d, Runnable r) {
        // Depth 1e6 sorts first, so the floor draws under every billboard regardless of its real
        // distance.
        d.add(new Draw(1e6, () -> {      // always behind the vertical billboards
            DefenseFx.beginGlow(graphics);
            r.run();
            DefenseFx.endGlow();
        }));
    }

    /**
     * Only the last call in a frame is kept, so a later caption overrides an earlier one.
     */
    private void stamp(Font font, String s, double a) {
        stampText = s;
        stampA = a;
    }

    /** 2D top layer: whip-pan streaks, the caption stamp, timecode, frame. */
    private void overlays(GuiGraphics g, Font font, int shot, int accent, double flash) {
        // The streaks draw only while whip is above zero, which only the chapter 0 whip pan sets.
        if (whip > 0) {
            DefenseFx.beginGlow(g);
            // The seed is the 24 fps frame number, so the streak pattern stays fixed within a
            // frame and changes between frames.
            Random r = new Random((long) (t * 24));
            for (int i = 0; i < 34; i++) {
                double y = 54 + r.nextDouble() * 220;
                double x = r.nextDouble() * 420;
                double len = 80 + r.nextDouble() * 260;
                DefenseFx.line(x, y, x + len, y, 1.0 + r.nextDouble() * 2.0,
                        DefenseFx.alpha(i % 3 == 0 ? accent : WHITE, 0.35 * whip));
            }
            DefenseFx.endGlow();
        }
        // Caption stamp: translucent plate with a rule above and below.
        if (stampText != null && stampA > 0.01) {
            // The fade is quantized to sixths.
            double a = Math.floor(stampA * 6) / 6.0;
            // The caption is scaled so its measured width fits within 360 units, at most 2.2x; a
            // string measuring 200 draws at 1.8x.
            float sc = Math.min(2.2f, 360f / Math.max(1, font.m_92895_(stampText)));
            float w = font.m_92895_(stampText) * sc;
            // The caption is centred on x 226 at y 186.
            float x = 226 - w / 2, y = H - 124;
            g.m_280509_((int) (x - 10), (int) y - 4, (int) (x + w + 10), (int) (y + 9 * sc + 2),
                    DefenseFx.alpha(0xFF020812, 0.55 * a));
            DefenseFx.beginGlow(g);
            DefenseFx.line(x - 10, y - 4, x + w + 10, y - 4, 1.2, DefenseFx.alpha(accent, 0.9 * a));
            DefenseFx.line(x - 10, y + 9 * sc + 2, x + w + 10, y + 9 * sc + 2, 1.2,
                    DefenseFx.alpha(accent, 0.9 * a));
            DefenseFx.endGlow();
            italic(g, font, stampText, x, y, sc, DefenseFx.alpha(WHITE, a));
        }
        // Cleared every frame, so a caption disappears as soon as its chapter stops calling
        // stamp().
        stampText = null;

        // Timecode in whole 24 fps frames and the slate with the shot name.
        int f = (int) Math.floor(u * 24);
        String tc = String.format(Locale.ROOT, "00:00:%02d:%02d", f / 24, f % 24);
        // Shot numbers on the slate count from 1 and name the shot from the SHOTS table.
        String slate = String.format(Locale.ROOT, "SC.%02d  /  SHOT %d  /  %s",
                chapter + 1, shot + 1, SHOTS[chapter][shot]);
        DefenseFx.beginGlow(g);
        // A red recording dot near the top left pulses with sin(t × 6).
        DefenseFx.dot(W - 559, H - 252, 3.2, DefenseFx.alpha(RED, 0.6 + 0.4 * Math.sin(t * 6)));
        DefenseFx.endGlow();
        text(g, font, "PROJECTING", W - 553f, H - 255f, 0.6f, DefenseFx.alpha(RED, 0.9));
        text(g, font, slate, W - 502f, H - 255f, 0.6f, DefenseFx.alpha(ICE, 0.85));
        text(g, font, tc, W - 553f, H - 247f, 0.6f, DefenseFx.alpha(accent, 0.9));

        // Viewfinder corners.
        DefenseFx.beginGlow(g);
        int c = DefenseFx.alpha(accent, 0.55);
        // The viewfinder runs from (12, 50) to (412, 204), with 12-unit corner arms.
        double x0 = 12, y0 = H - 260, x1 = W - 166, y1 = H - 106, l = 12;
        DefenseFx.line(x0, y0, x0 + l, y0, 1.2, c); DefenseFx.line(x0, y0, x0, y0 + l, 1.2, c);
        DefenseFx.line(x1, y0, x1 - l, y0, 1.2, c); DefenseFx.line(x1, y0, x1, y0 + l, 1.2, c);
        DefenseFx.line(x0, y1, x0 + l, y1, 1.2, c); DefenseFx.line(x0, y1, x0, y1 - l, 1.2, c);
        DefenseFx.line(x1, y1, x1 - l, y1, 1.2, c); DefenseFx.line(x1, y1, x1, y1 - l, 1.2, c);
        DefenseFx.endGlow();

        // The cut flash washes the whole panel with white at up to 45% alpha.
        if (flash > 0) g.m_280509_(0, 0, W, H, DefenseFx.alpha(WHITE, 0.45 * flash));
    }

    /* --- the card selector ------------------------------------------------ */

    /** Fixed camera for the selector reel. */
    private final BlackFlashFx.Camera reelCam =
            new BlackFlashFx.Camera(-0.42, 0.06, 8.6, 420, 498, 170);
    /**
     * Per-card lift from 0 to 1, eased toward its target every frame.
     */
    private final double[] lift = new double[4];
    static final int BUY_X = 128;
    static final int BUY_Y = 258;

    /**
     * Projects with the fixed selector camera, with no target offset and no shake.
     */
    private double[] R(double x, double y, double z) { return reelCam.project(x, y, z); }

    private void selector(GuiGraphics g, Font font, double now, double dt, int lx, int ly) {
        // strip eases toward the chapter index at rate 7; with dt at its 0.05 cap it closes about
        // 30% of the gap per frame.
        strip += (chapter - strip) * (1 - Math.exp(-dt * 7));

        // Hover uses the card quads from the previous frame.
        int hover = -1;
        // Tests last frame's quads; where cards overlap, the highest index wins.
        for (int i = 0; i < 4; i++) if (cards[i] != null && inside(cards[i], lx, ly)) hover = i;

        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The spokes turn 0.5 radians per second plus 2.2 radians per chapter of strip, so
        // switching chapters spins the drum.
        double spin = now * 0.5 + strip * 2.2;        // the drum turns
        // The reel: five concentric rings and six turning spokes.
        double rcx = 0.9, rcy = 2.75, rr = 1.0;
        DefenseFx.beginGlow(g);
        for (int ring = 0; ring < 5; ring++) {
            // Ring radii are 0.3, 0.475, 0.65, 0.825 and 1.0; only the outer one is drawn bright.
            double r = rr * (0.3 + ring * 0.175);
            double[] prev = null;
            for (int i = 0; i <= 48; i++) {
                double a = i * Math.PI * 2 / 48;
                double[] q = R(rcx + Math.cos(a) * r, rcy + Math.sin(a) * r, 0.2);
                if (prev != null) {
                    DefenseFx.line(prev[0], prev[1], q[0], q[1], ring == 4 ? 2.0 : 1.0,
                            DefenseFx.alpha(ring == 4 ? CYAN : DIM, ring == 4 ? 0.8 : 0.35));
                }
                prev = q;
            }
        }
        for (int k = 0; k < 6; k++) {                 // spokes
            double a = spin + k * Math.PI / 3;
            double[] a0 = R(rcx + Math.cos(a) * rr * 0.3, rcy + Math.sin(a) * rr * 0.3, 0.2);
            double[] a1 = R(rcx + Math.cos(a) * rr, rcy + Math.sin(a) * rr, 0.2);
            DefenseFx.line(a0[0], a0[1], a1[0], a1[1], 1.6, DefenseFx.alpha(CYAN, 0.55));
        }
        double[] hub = R(rcx, rcy, 0.2);
        DefenseFx.dot(hub[0], hub[1], 7, DefenseFx.alpha(CYAN, 0.35));
        DefenseFx.endGlow();

        // The cards: a receding fan; the selected and hovered ones lift out.
        double[][][] quad = new double[4][][];
        for (int i = 0; i < 4; i++) {
            // Lift targets are 1 for the selected card, 0.45 for a hovered one and 0 otherwise,
            // eased at rate 9.
            double target = i == chapter ? 1 : i == hover ? 0.45 : 0;
            lift[i] += (target - lift[i]) * (1 - Math.exp(-dt * 9));
            // Cards stack 1.12 units apart downward and shift slightly as strip moves.
            double y = 1.6 - (i - strip * 0.08) * 1.12;
            double x = 0.20 * Math.sin(i * 0.9 + 0.4) - lift[i] * 0.5;
            double z = 0.12 * i - lift[i] * 0.9;
            // Cards lean 0.6 radians at rest and turn flat to the camera when fully lifted.
            double ang = 0.6 * (1 - lift[i]);                // lean, flattened when lifted
            double rx = Math.cos(ang), rz = Math.sin(ang);
            double hw = 0.98 + lift[i] * 0.08, hh = 0.46 + lift[i] * 0.05;
            // This corner order is the one bil() and inside() expect.
            quad[i] = new double[][] {                       // 0 TL, 1 TR, 2 BR, 3 BL
                    R(x - rx * hw, y + hh, z - rz * hw), R(x + rx * hw, y + hh, z + rz * hw),
                    R(x + rx * hw, y - hh, z + rz * hw), R(x - rx * hw, y - hh, z - rz * hw)
            };
        }
        // Tracks: neon rails joining card edges across the whole reel.
        DefenseFx.beginGlow(g);
        for (int side = 0; side < 2; side++) {
            // Each rail starts below the drum and zigzags from one card's bottom corner to the
            // next card's top corner.
            double[] prev = R(rcx + (side == 0 ? -0.1 : 1.1) * 0.55, rcy - rr * 0.9, 0.2);
            for (int i = 0; i < 4; i++) {
                double[] top = quad[i][side == 0 ? 0 : 1], bot = quad[i][side == 0 ? 3 : 2];
                DefenseFx.line(prev[0], prev[1], top[0], top[1], 1.2, DefenseFx.alpha(DIM, 0.6));
                prev = bot;
            }
        }
        DefenseFx.endGlow();

        // Far to near so the selected card lands on top.
        for (int i = 3; i >= 0; i--) {
            if (i == chapter) continue;
            card(g, font, i, quad[i], i == hover, p);
        }
        card(g, font, chapter, quad[chapter], chapter == hover, p);
        // Kept for the next frame's click(), hovered() and hover test.
        for (int i = 0; i < 4; i++) cards[i] = quad[i];
    }

    private void card(GuiGraphics g, Font font, int i, double[][] c, boolean hover, Player p) {
        boolean on = i == chapter;
        int accent = ACCENT[i];
        // The selected card is opaque, a hovered one 0.9 and the rest 0.7.
        double a = on ? 1 : hover ? 0.9 : 0.7;

        DefenseFx.poly(g, DefenseFx.alpha(on ? 0xFF061C2E : INK, 0.92 * a),
                c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1], c[3][0], c[3][1]);
        DefenseFx.beginGlow(g);
        DefenseFx.gquad(c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1], c[3][0], c[3][1],
                DefenseFx.alpha(accent, (on ? 0.22 : 0.08) * a), DefenseFx.alpha(accent, (on ? 0.22 : 0.08) * a),
                DefenseFx.alpha(accent, 0.03), DefenseFx.alpha(accent, 0.03));
        for (int k = 0; k < 4; k++) {
            DefenseFx.line(c[k][0], c[k][1], c[(k + 1) % 4][0], c[(k + 1) % 4][1],
                    on ? 6.0 : 3.0, DefenseFx.alpha(accent, (on ? 0.30 : 0.12) * a));
            DefenseFx.line(c[k][0], c[k][1], c[(k + 1) % 4][0], c[(k + 1) % 4][1],
                    on ? 1.6 : 1.1, DefenseFx.alpha(on ? WHITE : accent, 0.9 * a));
        }
        // Sprocket holes along top and bottom.
        for (int e = 0; e < 2; e++) {
            // Nine sprocket marks run along the top and bottom edges, inset 10% toward the
            // opposite edge.
            double[] s0 = c[e == 0 ? 0 : 3], s1 = c[e == 0 ? 1 : 2], in = c[e == 0 ? 3 : 0];
            for (int k = 0; k < 9; k++) {
                double f = (k + 0.5) / 9.0;
                double px = s0[0] + (s1[0] - s0[0]) * f + (in[0] - s0[0]) * 0.10;
                double py = s0[1] + (s1[1] - s0[1]) * f + (in[1] - s0[1]) * 0.10;
                DefenseFx.line(px - 1.6, py, px + 1.6, py, 2.2, DefenseFx.alpha(accent, 0.45 * a));
            }
        }
        emblem(i, c, accent, a);
        DefenseFx.endGlow();

        double[] lt = bil(c, 0.07, 0.26);
        // Text scale follows the projected width of the card's top edge, relative to 150 units.
        double sc = Math.abs(c[1][0] - c[0][0]) / 150.0;       // size with the card
        italic(g, font, "0" + (i + 1), (float) lt[0], (float) lt[1], (float) (2.0 * sc + 0.4),
                DefenseFx.alpha(on ? WHITE : accent, a));
        double[] nm = bil(c, 0.07, 0.58);
        String name = ProjectionUpgrades.NAMES[i].toUpperCase(Locale.ROOT);
        text(g, font, name, (float) nm[0], (float) nm[1],
                (float) Math.min(0.75, 128.0 * sc / Math.max(1, font.m_92895_(name))),
                DefenseFx.alpha(ICE, a));
        double[] sl = bil(c, 0.07, 0.78);
        int level = ProjectionUpgrades.level(p, i), max = ProjectionUpgrades.max(i);
        // The level reads in gold when maxed, cyan when partly owned and dim when none is owned.
        text(g, font, SLUG[i] + "   " + level + " / " + max, (float) sl[0], (float) sl[1], 0.55f,
                DefenseFx.alpha(level >= max ? GOLD : level > 0 ? CYAN : DIM, a));
    }

    /** Per-chapter emblems drawn in the card's skewed coordinates. */
    private void emblem(int i, double[][] c, int accent, double a) {
        // Emblem coordinates are card fractions passed through bil(), so each emblem skews with
        // its card.
        int col = DefenseFx.alpha(accent, 0.9 * a), soft = DefenseFx.alpha(accent, 0.3 * a);
        switch (i) {
            case 0 -> {                              // two bars and a half circle
                double[] f0 = bil(c, 0.66, 0.30), f1 = bil(c, 0.66, 0.75);
                double[] f2 = bil(c, 0.88, 0.30), f3 = bil(c, 0.88, 0.75);
                DefenseFx.line(f0[0], f0[1], f1[0], f1[1], 1.0, soft);
                DefenseFx.line(f2[0], f2[1], f3[0], f3[1], 1.2, col);
                double[] prev = null;
                for (int k = 0; k <= 12; k++) {
                    double th = Math.PI * k / 12.0;
                    // The half circle is centred at (0.77, 0.52); smaller fy is higher, so the arc
                    // bows upward.
                    double[] q = bil(c, 0.77 - 0.14 * Math.cos(th), 0.52 - 0.20 * Math.sin(th));
                    if (prev != null) DefenseFx.line(prev[0], prev[1], q[0], q[1], 1.4, col);
                    prev = q;
                }
            }
            case 1 -> {                              // stacked chevrons
                for (int k = 0; k < 3; k++) {
                    double y = 0.72 - k * 0.18;
                    double[] l0 = bil(c, 0.68, y + 0.08), m = bil(c, 0.78, y - 0.04);
                    double[] r0 = bil(c, 0.88, y + 0.08);
                    DefenseFx.line(l0[0], l0[1], m[0], m[1], 1.4, k == 2 ? col : soft);
                    DefenseFx.line(m[0], m[1], r0[0], r0[1], 1.4, k == 2 ? col : soft);
                }
            }
            case 2 -> {                              // square with rays from its centre
                double[][] q = {bil(c, 0.68, 0.28), bil(c, 0.90, 0.28),
                        bil(c, 0.90, 0.78), bil(c, 0.68, 0.78)};
                for (int k = 0; k < 4; k++) {
                    DefenseFx.line(q[k][0], q[k][1], q[(k + 1) % 4][0], q[(k + 1) % 4][1], 1.3, col);
                }
                double[] m = bil(c, 0.79, 0.52);
                for (int k = 0; k < 5; k++) {
                    double[] e = bil(c, 0.79 + 0.10 * Math.cos(k * 1.3 + 0.4),
                            0.52 + 0.22 * Math.sin(k * 1.3 + 0.4));
                    DefenseFx.line(m[0], m[1], e[0], e[1], 1.0, soft);
                }
            }
            default -> {                             // twin frames
                double[][] l = {bil(c, 0.64, 0.32), bil(c, 0.73, 0.32),
                        bil(c, 0.73, 0.74), bil(c, 0.64, 0.74)};
                double[][] r = {bil(c, 0.84, 0.32), bil(c, 0.93, 0.32),
                        bil(c, 0.93, 0.74), bil(c, 0.84, 0.74)};
                for (int k = 0; k < 4; k++) {
                    DefenseFx.line(l[k][0], l[k][1], l[(k + 1) % 4][0], l[(k + 1) % 4][1], 1.1, soft);
                    DefenseFx.line(r[k][0], r[k][1], r[(k + 1) % 4][0], r[(k + 1) % 4][1], 1.3, col);
                }
                double[] m0 = bil(c, 0.74, 0.53), m1 = bil(c, 0.83, 0.53);
                DefenseFx.line(m0[0], m0[1], m1[0], m1[1], 1.4, col);
            }
        }
    }

    /** Bilinear point inside the card quad (fx across, fy down). */
    private static double[] bil(double[][] c, double fx, double fy) {
        // Interpolates along the top and bottom edges by fx, then between those two points by fy;
        // bil(c, 0, 0) is corner 0 and bil(c, 1, 1) is corner 2.
        double tx0 = c[0][0] + (c[1][0] - c[0][0]) * fx, ty0 = c[0][1] + (c[1][1] - c[0][1]) * fx;
        double bx0 = c[3][0] + (c[2][0] - c[3][0]) * fx, by0 = c[3][1] + (c[2][1] - c[3][1]) * fx;
        return new double[] {tx0 + (bx0 - tx0) * fy, ty0 + (by0 - ty0) * fy};
    }

    /**
     * Inside a convex quad when the edge cross products never disagree in sign, which works for
     * either winding; points exactly on an edge count as inside.
     */
    private static boolean inside(double[][] c, double x, double y) {
        boolean pos = false, neg = false;
        for (int k = 0; k < 4; k++) {
            double[] a = c[k], b = c[(k + 1) % 4];
            double cr = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
            if (cr > 0) pos = true;
            else if (cr < 0) neg = true;
        }
        return !pos || !neg;
    }

    /* --- the info strip --------------------------------------------------- */

    private void info(GuiGraphics g, Font font, String[][] details, int tier, int accent) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        int max = ProjectionUpgrades.max(chapter);
        // The text slides in over the first 0.5 s of each take, starting 20 units to the left.
        double in = DefenseFx.ease((t - sceneAt) / 0.5);
        float x = 16 - (float) ((1 - in) * 20);

        g.m_280024_(0, H - 110, 420, H, 0x00020812, 0xE0020812);
        // A large, nearly transparent chapter number sits behind the heading.
        italic(g, font, "0" + (chapter + 1), x - 4, H - 120, 6.5f, DefenseFx.alpha(accent, 0.10));
        text(g, font, "CHAPTER 0" + (chapter + 1) + "  /  " + SLUG[chapter], x, H - 100, 0.62f, DefenseFx.alpha(DIM, in));
        italic(g, font, ProjectionUpgrades.NAMES[chapter].toUpperCase(Locale.ROOT), x, H - 91, 1.45f, DefenseFx.alpha(WHITE, in));
        // The details array must hold a row per chapter with at least two strings, used as the
        // main line and the accent line.
        text(g, font, details[chapter][0], x, H - 75, 0.70f, DefenseFx.alpha(ICE, in));
        text(g, font, details[chapter][1], x, H - 65, 0.62f, DefenseFx.alpha(accent, in));

        // One slot per tier of this chapter, lit up to the owned tier.
        DefenseFx.beginGlow(g);
        // One slot per tier, 15 units apart, lit for the tiers below the owned tier.
        for (int s = 0; s < max; s++) {
            double fx = x + s * 15;
            boolean lit = s < tier;
            DefenseFx.gquad(fx, H - 51, fx + 11, H - 51, fx + 11, H - 35, fx, H - 35,
                    DefenseFx.alpha(lit ? accent : 0xFF203D53, lit ? 0.6 : 0.35),
                    DefenseFx.alpha(lit ? accent : 0xFF203D53, lit ? 0.6 : 0.35),
                    DefenseFx.alpha(lit ? accent : 0xFF203D53, 0.15),
                    DefenseFx.alpha(lit ? accent : 0xFF203D53, 0.15));
            DefenseFx.line(fx, H - 51, fx + 11, H - 51, 1.0, DefenseFx.alpha(lit ? WHITE : DIM, 0.8));
            DefenseFx.line(fx, H - 35, fx + 11, H - 35, 1.0, DefenseFx.alpha(lit ? WHITE : DIM, 0.8));
        }
        DefenseFx.endGlow();
        String lv = tier + " / " + max;
        // The level text follows the last slot and turns gold at max.
        text(g, font, lv, x + max * 15 + 3, H - 46, 0.7f, tier >= max ? GOLD : ICE);
        // Without a local player the count shows 0.
        String avail = "AVAILABLE  " + (p == null ? 0 : AdvTechPoints.getAvailable(p)) + " ATP";
        text(g, font, avail, 240f, H - 46, 0.62f, DIM);
    }

    /**
     * Draws scaled, slanted text. The JOML shear sets m10 to -0.22, so each unit of y moves x by
     * -0.22 and the glyphs lean. The size applies to x and y only.
     */
    private static void italic(GuiGraphics g, Font font, String s, float x, float y,
                               float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85850_().m_252922_().mul(new Matrix4f().m10(-0.22f));
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Same as italic() without the shear: the text is translated to (x, y) and scaled by size on
     * both axes.
     */
    private static void text(GuiGraphics g, Font font, String s, float x, float y,
                             float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }
}
