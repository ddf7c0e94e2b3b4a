/*
 * Runs the client-side mission dispatch animation from static state that a single deployment owns
 * at a time. begin() resets that state and starts the clock, while stage(), fail() and plunge()
 * push the timeline forward from outside. render() runs each frame: advance() eases the journey
 * value toward the highest stage reached, then a pinhole camera is built from keyframes sampled by
 * journey. That camera feeds both the background shader's uniforms and the at() projection used by
 * particles and ground overlays, so the two stay aligned. card(), ledger() and dispatchSeal() draw
 * screen-space briefing elements from the same info and journey.
 */
package com.obsadex.jujutsuslop.client.mission;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The deployment scene shown while a mission is dispatched.
 *
 * The camera is real. A yaw/pitch/focal pinhole projects world points to
 * screen in Java; the same parameters drive the background shader, so the
 * shader's world and the overlays move as one. Beacons, reticles and
 * landing marks are projected here, which is why they stay on the ground
 * through the whole flight instead of sliding around with the view.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DeploymentScene {
    /** Background shader for the deployment flight. */
    static ShaderInstance deployShader;
    /** Shader registered for the mission return. */
    static ShaderInstance returnShader;

    /**
     * Registers both mission shaders on the mod bus; each callback stores its loaded instance in
     * the matching static field. If building the first ShaderInstance throws IOException, the
     * second is never attempted and only the error is logged, so deployShader stays null and
     * render() falls back to a flat fill.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "mission_deploy"), DefaultVertexFormat.f_85817_),
                    s -> deployShader = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "mission_return"), DefaultVertexFormat.f_85817_),
                    s -> returnShader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register mission deployment shaders: {}", e.getMessage());
        }
    }

    // ── Mission briefing ────────────────────────────────────────────────

    public record Info(String kind, String title, String grade, String type,
                       int accent, int terrain, String summary) {}

    /**
     * Briefing of the current deployment, set only by begin(). While it is null, render()
     * substitutes a default Info, the overlays use a fixed pale-blue accent and card() draws
     * nothing.
     */
    private static Info info;
    /**
     * System.nanoTime() captured by begin(); time() reports seconds elapsed since it.
     */
    private static long origin;
    /**
     * Time of the previous advance() call, used to derive the frame's dt; render() also reads it
     * as the frame time.
     */
    private static double last;

    // ── Journey state ───────────────────────────────────────────────────
    private static double journey, lastJourney, speed;
    /**
     * stage is the highest value passed to stage(). shownStage lags until advance() notices the
     * change and restamps stageSince, which restarts the creep toward the next stage and triggers
     * the brief stage-change shake.
     */
    private static int stage, shownStage;
    private static double stageSince;
    /**
     * Bit mask used by once(): each bit marks a one-shot cue that has already played. Only begin()
     * clears it.
     */
    private static int fired;
    /**
     * Negative means the event has not happened; otherwise it holds the time() of the first fail()
     * or plunge() call.
     */
    private static double failAt = -1, plungeAt = -1;
    /**
     * Live particles, each a 13-slot array: position 0–2, velocity 3–5, age 6, lifetime 7, size 8,
     * kind 9, ARGB color 10, gravity 11, spin angle 12. Kinds: 0 ambient mote, 1 ash, 2 shard, 3
     * rising streak.
     */
    private static final List<double[]> motes = new ArrayList<>();
    /**
     * Drives particle emission only. It is reseeded per deployment; survey() and speedLines() use
     * their own fixed-seed generators so their layouts stay stable from frame to frame.
     */
    private static final Random random = new Random();

    /**
     * Resets every piece of per-deployment state so the new briefing starts at journey 0 with no
     * cues played and no particles. nextPing is not touched here; resetPings() clears it
     * separately.
     */
    public static void begin(Info deploying) {
        info = deploying;
        origin = System.nanoTime();
        last = 0;
        journey = 0;
        lastJourney = 0;
        speed = 0;
        stage = 0;
        shownStage = 0;
        stageSince = 0;
        fired = 0;
        failAt = -1;
        plungeAt = -1;
        motes.clear();
        // Seeding from the clock gives each deployment a different particle scatter.
        random.setSeed(System.nanoTime());
    }

    public static Info info() {
        return info;
    }

    /**
     * Case-insensitive lookup of a terrain name in the fixed six-name list. For example "marsh"
     * gives 2. Null, empty or unknown names give indexOf -1, which Math.max turns into 0, the
     * first entry.
     */
    public static int terrainIndex(String terrain) {
        return Math.max(0, List.of("HIGHLANDS", "WOODLAND", "MARSH", "ASHLAND", "FROST", "CAVERN")
                .indexOf(terrain == null ? "" : terrain.toUpperCase(Locale.ROOT)));
    }

    /**
     * Seconds since begin(), as a double; every animation window in the scene is measured against
     * this clock.
     */
    public static double time() {
        return (System.nanoTime() - origin) / 1.0e9;
    }

    /**
     * Stages only move forward. A value equal to or below the current stage is ignored, so late or
     * repeated updates cannot rewind the journey.
     */
    public static void stage(int value) {
        if (value > stage) stage = value;
    }

    /**
     * Only the first call stamps the time, so repeated failure reports do not restart the failure
     * animation or its sounds.
     */
    public static void fail() {
        if (failAt < 0) failAt = time();
    }

    /**
     * Like fail(), only the first call counts, so the camera dive plays once.
     */
    public static void plunge() {
        if (plungeAt < 0) plungeAt = time();
    }

    /** 0 before the plunge, rising to 1 over PLUNGE seconds and holding there. */
    public static double plungeProgress() {
        // For example, 0.625 s after plunge() this returns 0.625 / 1.25 = 0.5.
        return plungeAt < 0 ? 0 : MissionUi.clamp01((time() - plungeAt) / PLUNGE);
    }

    // ── The path ────────────────────────────────────────────────────────
    // Camera keyframes sampled by journey, which runs from 0 to 4.

    private static final double[] P = {0.25, 0.95, 0.62, 0.46, 0.42};       // pitch
    /**
     * The tables hold five keyframes, one per integer journey value 0 to 4: D is the camera
     * distance and TY the height of the point the camera frames. key() eases between neighbouring
     * entries.
     */
    private static final double[] D = {260, 280, 175, 190, 180};            // distance
    private static final double[] TY = {200, 60, 12, 12, 10};               // target height

    /**
     * Clamps j to [0, 4] and caps the segment index at 3, so j = 4 reads the end of the last
     * segment with f = 1. Smoothstep easing flattens each transition at the keyframes. Example:
     * key(P, 1.5) gives i = 1 and f = 0.5, which stays 0.5 after easing, so the result is 0.95 +
     * (0.62 − 0.95) × 0.5 = 0.785.
     */
    private static double key(double[] table, double j) {
        j = Math.max(0, Math.min(4, j));
        int i = Math.min(3, (int) j);
        double f = j - i;
        f = f * f * (3 - 2 * f);
        return table[i] + (table[i + 1] - table[i]) * f;
    }

    /** Objective sites on the ground, world-space x/z. */
    private static final double[][] SITES = {
            {Math.cos(0.5) * 38, Math.sin(0.5) * 38},
            {Math.cos(2.6) * 38, Math.sin(2.6) * 38},
            {Math.cos(4.7) * 38, Math.sin(4.7) * 38}};
    /**
     * Ground height used as the y of the landing-zone rings, beacon anchors and veil particles.
     * SITES places the three objectives 38 units from the origin at fixed angles.
     */
    private static final double LZ = 8.0;

    /**
     * Called once per frame from render(). It moves journey toward a target built from the current
     * stage plus a creep that grows with time spent in that stage. The approach is exponential but
     * capped at 1.6 journey units per second, and speed keeps a smoothed copy of journey's rate of
     * change for the speed lines. It returns the clamped dt so emit() and step() use the same
     * step.
     */
    private static double advance() {
        double t = time();
        // Clamping to [0, 0.1] s keeps a long hitch or the first frame after begin() from jumping
        // the journey or flinging particles.
        double dt = Math.max(0, Math.min(0.1, t - last));
        last = t;
        // A new stage restarts the in-stage clock, so creep begins again from 0 toward the new
        // stage.
        if (stage != shownStage) {
            shownStage = stage;
            stageSince = t;
        }
        // Route stages read as progress: glide toward the stage just reached
        // and coast past it slowly, never beyond 4.6.
        double inStage = t - stageSince;
        // Stage 0 creeps at most 0.3. Later stages creep up to 0.82 with a 5 s time constant; for
        // example 5 s into stage 2 gives 0.82 × (1 − e⁻¹) ≈ 0.52, so the target is about 2.52.
        // Stage 4 would reach 4.82 but is held at 4.6.
        double creep = stage == 0 ? 0.3 * (1 - Math.exp(-inStage / 2.5))
                : 0.82 * (1 - Math.exp(-inStage / 5.0));
        double target = Math.min(4.6, stage + creep);
        if (plungeAt >= 0) target = Math.max(target, 4.3);  // a plunge carries the journey near its end
        if (failAt >= 0) target = journey;                  // nothing moves on a failure
        // At 60 fps the easing factor is about 0.023 per frame. A gap of 1 moves about 0.023,
        // under the 1.6/60 ≈ 0.027 cap, while a gap of 2 would move 0.046 and is clamped to the
        // cap.
        double step = (target - journey) * (1 - Math.exp(-dt * 1.4));
        journey += Math.max(-dt * 1.6, Math.min(dt * 1.6, step));
        // The 0.001 floor on dt avoids division by zero when two frames share a timestamp.
        speed += ((journey - lastJourney) / Math.max(dt, 0.001) - speed) * (1 - Math.exp(-dt * 6.0));
        lastJourney = journey;
        return dt;
    }

    // ── The camera ──────────────────────────────────────────────────────
    // A real pinhole. Overlays place world points through at(); the same
    // camera parameters are handed to the shader, so the two agree.

    private static BlackFlashFx.Camera cam;
    /**
     * at() subtracts this point before projecting, so the camera orbits and frames it rather than
     * the world origin.
     */
    private static double tx, ty, tz;       // the target, which is what frames the view
    /**
     * Duration in seconds of the plunge dive that plungeProgress() measures.
     */
    public static final double PLUNGE = 1.25;

    /**
     * Projects a world point with the camera built by the current render() call, so it is only
     * meaningful after that call has set cam. Callers treat element [2] below about 0.5 as not
     * drawable and use element [3] to scale sizes with distance.
     */
    private static double[] at(double x, double y, double z) {
        return cam.project(x - tx, y - ty, z - tz);
    }

    /**
     * One frame of the scene. The order matters: advance() updates the journey, the camera is
     * rebuilt from it, the shader draws the world, and sounds, emission and stepping run before
     * the overlays project through the same cam. Every part reads t = last, so they all agree on
     * the frame time.
     */
    public static void render(GuiGraphics g, Font font, int w, int h, double fade) {
        double dt = advance();
        double t = last;
        double j = journey;
        double plunge = plungeProgress();
        // Failure eases in over 0.6 s; failT keeps the raw seconds since failure for the shader.
        double fail = failAt < 0 ? 0 : DefenseFx.ease((t - failAt) / 0.6);
        double failT = failAt < 0 ? 0 : t - failAt;
        // Two shake sources add up. Failure starts at 7 px and decays at rate 3, so 0.5 s after
        // failure it is 7 × e⁻¹·⁵ ≈ 1.6 px. Each stage change adds a 1.5 px kick decaying at rate
        // 6, but not while shownStage is 0.
        double shake = (failAt >= 0 ? Math.exp(-failT * 3) * 7.0 : 0)
                + Math.exp(-(t - stageSince) * 6) * 1.5 * (shownStage > 0 ? 1 : 0);
        // The shake offsets the projection centre, which goes into both the camera and iCenter, so
        // the world and the overlays shake together.
        double cx = w / 2.0 + Math.sin(t * 61) * shake;
        double cy = h / 2.0 + Math.cos(t * 47) * shake;
        double pitch = key(P, j);
        double dist = key(D, j);
        ty = key(TY, j);
        tx = 0;
        tz = 0;
        // Blends pitch, distance and target height toward a steep close view (1.38, 34, 8) as the
        // eased plunge goes from 0 to 1.
        if (plunge > 0) {
            // The plunge pulls the camera in close and steep.
            double k = DefenseFx.ease(plunge);
            pitch += (1.38 - pitch) * k;
            dist += (34 - dist) * k;
            ty += (8 - ty) * k;
        }
        // Yaw drifts slowly with time and turns a further 0.5 per journey unit, so progress
        // through the route rotates the view.
        double yaw = 0.6 + t * 0.025 + j * 0.5;
        // Focal length is tied to screen height, so the framing looks the same at any resolution.
        cam = new BlackFlashFx.Camera(yaw, pitch, dist, h * 1.1, cx, cy);

        // The phase weights are MissionUi.smooth windows over journey. They go to the shader as
        // uniforms and also gate emit() and the overlay passes; scan fades back out over 3.6–4.3.
        double rift = MissionUi.smooth(0.35, 1.2, j);
        double part = MissionUi.smooth(1.15, 1.9, j);
        double scan = MissionUi.smooth(1.7, 2.2, j) * (1 - MissionUi.smooth(3.6, 4.3, j));
        double veil = MissionUi.smooth(2.6, 3.6, j);
        double beacon = MissionUi.smooth(3.6, 4.4, j);

        // Fallback briefing when begin() has not supplied one, so the frame still renders.
        Info in = info != null ? info : new Info("DISPATCH", "", "", "", 0xFF9EC3F0, 0, "");
        // The accent is lightened 25 % toward white, then split into components for iAccent.
        float[] ac = MissionUi.rgb(lighten(in.accent()));

        // The background world.
        if (deployShader == null) {
            g.m_280509_(0, 0, w, h, 0xFF03050B); // shader unavailable; plain background
        } else {
            // These uniforms carry exactly the cam values and target that at() uses, which is what
            // keeps the shader's ground and the projected overlays aligned.
            MissionUi.shaderQuad(g, deployShader, w, h, false, s -> {
                s.m_173356_("iTime").m_5985_((float) t);
                s.m_173356_("iPanel").m_7971_(w, h);
                s.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
                s.m_173356_("iYaw").m_5985_((float) cam.yaw());
                s.m_173356_("iPitch").m_5985_((float) cam.pitch());
                s.m_173356_("iDist").m_5985_((float) cam.dist());
                s.m_173356_("iFocal").m_5985_((float) cam.focal());
                s.m_173356_("iTarget").m_5889_((float) tx, (float) ty, (float) tz);
                s.m_173356_("iRift").m_5985_((float) rift);
                s.m_173356_("iPart").m_5985_((float) part);
                s.m_173356_("iScan").m_5985_((float) scan);
                s.m_173356_("iVeil").m_5985_((float) veil);
                s.m_173356_("iBeacon").m_5985_((float) beacon);
                s.m_173356_("iPlunge").m_5985_((float) plunge);
                s.m_173356_("iFail").m_5985_((float) fail);
                s.m_173356_("iFailT").m_5985_((float) failT);
                s.m_173356_("iFade").m_5985_((float) fade);
                s.m_173356_("iTerrain").m_5985_(in.terrain());
                s.m_173356_("iAccent").m_5889_(ac[0], ac[1], ac[2]);
            });
        }

        // Particles emitted this frame are stepped once before they are drawn.
        sounds(t, j);
        emit(t, dt, j, veil, beacon, fail, in.terrain());
        step(dt);

        // Overlays ride the world: they fade on failure and as the plunge
        // completes.
        double alive = (1 - fail) * (1 - MissionUi.smooth(0.5, 1.0, plunge)) * fade;
        // alive falls to zero on failure and as the plunge completes, and multiplies into every
        // ground overlay. Motes and speed lines use only fade, so they keep running through
        // failure and the dive.
        survey(g, font, t, j, alive);
        veilMarks(g, font, t, j, veil, alive);
        beacons(g, font, t, beacon, alive);
        drawMotes(g, fade);
        speedLines(g, w, h, t, fade);
    }

    /**
     * Mixes the color a quarter of the way toward opaque white.
     */
    private static int lighten(int color) {
        return DefenseFx.mix(color, 0xFFFFFFFF, 0.25);
    }

    /**
     * Plays a cue once per deployment: the bit is set before running, and only begin() clears the
     * mask.
     */
    private static void once(int bit, Runnable play) {
        if ((fired & (1 << bit)) == 0) {
            fired |= 1 << bit;
            play.run();
        }
    }

    // ── Sound, keyed to the journey ──────────────────────────────────────

    private static double nextPing = 0;

    /**
     * Opening cues are keyed to wall time (0.3 s and 0.45 s) so they play even before the journey
     * moves. Later cues are keyed to journey thresholds, and failure and plunge cues to their
     * event flags, each guarded by its own once() bit, 0 to 10.
     */
    private static void sounds(double t, double j) {
        if (t > 0.3) once(0, () -> MissionUi.sound(SoundEvents.f_11736_, 0.6F, 0.45F));
        if (t > 0.45) once(1, () -> {
            MissionUi.sound(SoundEvents.f_11668_, 0.5F, 0.18F);
            MissionUi.sound(SoundEvents.f_144243_, 0.6F, 0.6F);
        });
        if (j > 0.45) once(2, () -> {
            MissionUi.sound(SoundEvents.f_276532_, 0.55F, 0.9F);
            MissionUi.sound(SoundEvents.f_12288_, 1.4F, 0.14F);
        });
        if (j > 1.2) once(3, () -> MissionUi.sound(SoundEvents.f_11893_, 0.55F, 0.45F));
        // A periodic ping while the survey runs.
        if (j > 1.75 && j < 3.9 && t > nextPing) {
            // The period is about 6.15 s. A ping fires when t falls in the first 0.2 s of a
            // period, and nextPing then jumps to 0.05 s before the next period starts, so each
            // period pings at most once. Example: t = 12.40 gives phase ≈ 0.09, so it pings and
            // nextPing ≈ 18.41, just before the next boundary at about 18.46.
            double period = 8.0 / 1.3;
            double phase = t % period;
            if (phase < 0.2) {
                MissionUi.sound(SoundEvents.f_144243_, 1.7F, 0.55F);
                nextPing = t + period - phase - 0.05;
            }
        }
        if (j > 2.65) once(4, () -> {
            MissionUi.sound(SoundEvents.f_11738_, 0.5F, 0.7F);
            MissionUi.sound(SoundEvents.f_12404_, 0.6F, 0.9F);
        });
        // The same cue plays three times at rising journey thresholds as the beacons come up, with
        // its first argument rising from 0.6 to 0.9.
        if (j > 3.65) once(5, () -> MissionUi.sound(SoundEvents.f_11739_, 0.6F, 0.55F));
        if (j > 3.85) once(6, () -> MissionUi.sound(SoundEvents.f_11739_, 0.75F, 0.45F));
        if (j > 4.05) once(7, () -> MissionUi.sound(SoundEvents.f_11739_, 0.9F, 0.45F));
        if (plungeAt >= 0) once(8, () -> {
            MissionUi.sound(SoundEvents.f_12519_, 1.1F, 0.55F);
            MissionUi.sound(SoundEvents.f_11699_, 0.7F, 0.35F);
        });
        if (failAt >= 0) once(9, () -> {
            MissionUi.sound(SoundEvents.f_11983_, 0.55F, 0.8F);
            MissionUi.sound(SoundEvents.f_11738_, 0.45F, 0.8F);
        });
        // A second failure cue follows 0.55 s after the first.
        if (failAt >= 0 && t - failAt > 0.55) once(10, () -> MissionUi.sound(SoundEvents.f_11668_, 0.45F, 0.35F));
    }

    /**
     * Clears the ping timer, which begin() leaves untouched, so the survey ping can fire again on
     * a clock that restarts near 0.
     */
    public static void resetPings() {
        nextPing = 0;
    }

    // ── Particles, emitted in world space ────────────────────────────────

    private static void add(double x, double y, double z, double vx, double vy, double vz,
                            double life, double size, int kind, int color, double gravity) {
        // Caps live particles at about 500; further requests are dropped until old ones expire.
        if (motes.size() > 500) return;
        // The last slot is a random starting angle in [0, 6.28), which step() advances and shards
        // use as their spin.
        motes.add(new double[]{x, y, z, vx, vy, vz, 0, life, size, kind, color, gravity,
                random.nextDouble() * 6.28});
    }

    private static double rnd(double lo, double hi) {
        return lo + random.nextDouble() * (hi - lo);
    }

    /**
     * Emission chances scale with dt, so rates hold per second rather than per frame: dt × 26 is
     * about 26 ambient motes a second while that product stays below 1. Veil ash, beacon streaks
     * and failure shards each spawn only inside their own phase window.
     */
    private static void emit(double t, double dt, double j, double veil, double beacon, double fail, int terrain) {
        int accent = info != null ? lighten(info.accent()) : 0xFFA8C8F0;
        // Ambient terrain weather across the field.
        if (j > 1.5 && random.nextDouble() < dt * 26) {
            double x = rnd(-90, 90), z = rnd(-90, 90);
            // Terrain indices 2 to 5 get their own weather. Index 0, index 1 and any other value
            // fall to the default drifting motes. The ember case uses slight negative gravity, so
            // its upward drift slows.
            switch (terrain) {
                case 2 -> add(x, rnd(6, 16), z, rnd(-1, 1), rnd(-0.5, 0.5), rnd(-1, 1), rnd(2, 4), rnd(0.9, 1.5), 0, 0xFFC8FF8A, 0);
                case 3 -> add(x, rnd(0, 20), z, rnd(-1, 1), rnd(4, 9), rnd(-1, 1), rnd(3, 5), rnd(1, 1.8), 0,
                        random.nextBoolean() ? 0xFFFF6A2A : 0xFFFFB050, -0.3);
                case 4 -> add(x, rnd(40, 90), z, rnd(-2, 2), rnd(-7, -4), rnd(-2, 2), rnd(5, 8), rnd(0.8, 1.4), 0, 0xFFE8F0FF, 0);
                case 5 -> add(x, rnd(4, 30), z, rnd(-0.5, 0.5), rnd(0.5, 2), rnd(-0.5, 0.5), rnd(3, 5), rnd(0.9, 1.5), 0, 0xFFC09CFF, 0);
                default -> add(x, rnd(10, 40), z, rnd(-1, 1), rnd(-0.5, 0.5), rnd(-1, 1), rnd(3, 5), rnd(0.7, 1.2), 0, 0xFFB8C8E0, 0);
            }
        }
        // Ash falling from the rising veil's edge.
        if (veil > 0 && veil < 0.99 && fail == 0) {
            // The veil is modelled as a sphere of radius 74 centred at LZ, and cut is the height
            // of its edge, falling from LZ + 74 as veil grows. rr is the sphere's horizontal
            // radius at that height. Example: veil 0.5 puts cut ≈ LZ + 36.3 and rr ≈ √(5476 −
            // 1315) ≈ 64.5. The max(0, …) keeps the square root defined.
            double cut = LZ + 74 * (1 - veil * 1.02);
            double rr = Math.sqrt(Math.max(0, 74 * 74 - (cut - LZ) * (cut - LZ)));
            for (int i = 0; i < 3; i++) {
                if (random.nextDouble() < dt * 30) {
                    double a = rnd(0, Math.PI * 2);
                    // Ash is kind 1, with gravity −40, so it accelerates downward from the ring.
                    add(Math.cos(a) * rr, cut, Math.sin(a) * rr, 0, rnd(-4, 0), 0, rnd(0.9, 1.6), rnd(0.5, 0.9), 1, 0xFF020306, -40);
                }
            }
        }
        // Beacon signal rising from the sites.
        if (beacon > 0.2 && fail == 0) {
            // Each of the three sites spawns about 14 upward streaks (kind 3) a second near its
            // base.
            for (double[] s : SITES) {
                if (random.nextDouble() < dt * 14) {
                    add(s[0] + rnd(-0.8, 0.8), LZ + rnd(0, 6), s[1] + rnd(-0.8, 0.8), rnd(-0.6, 0.6), rnd(14, 30), rnd(-0.6, 0.6),
                            rnd(1.0, 2.2), rnd(1.0, 1.8), 3, accent, 0);
                }
            }
        }
        // Failure: the veil breaks into shards and sparks.
        if (fail > 0 && fail < 1 && veil > 0.2) {
            // Shards start on the veil sphere: e picks a height fraction, and sqrt(1 − e²) gives
            // the matching horizontal radius, so x² + (y − LZ)² + z² = 74². Their outward velocity
            // is proportional to position, and 40 % also spawn a red spark.
            for (int i = 0; i < 6; i++) {
                if (random.nextDouble() < dt * 40) {
                    double a = rnd(0, Math.PI * 2), e = rnd(0.1, 1.0);
                    double r = 74;
                    double x = Math.cos(a) * Math.sqrt(1 - e * e) * r;
                    double y = LZ + e * r;
                    double z = Math.sin(a) * Math.sqrt(1 - e * e) * r;
                    add(x, y, z, x * 0.08, rnd(-2, 4), z * 0.08, rnd(1.6, 2.6), rnd(1.5, 3.2), 2, 0xFF06070C, -28);
                    if (random.nextDouble() < 0.4) {
                        add(x, y, z, rnd(-6, 6), rnd(0, 8), rnd(-6, 6), rnd(0.5, 1.0), rnd(1.2, 2.0), 3, 0xFFFF4A3A, -12);
                    }
                }
            }
        }
    }

    /**
     * Iterates backward so remove(i) does not skip the next element. Particles past their lifetime
     * are dropped before moving. Gravity updates vertical velocity before position is integrated,
     * and the spin angle advances 3 per second.
     */
    private static void step(double dt) {
        for (int i = motes.size() - 1; i >= 0; i--) {
            double[] p = motes.get(i);
            p[6] += dt;
            if (p[6] >= p[7]) {
                motes.remove(i);
                continue;
            }
            p[4] += p[11] * dt;      // gravity
            p[0] += p[3] * dt;
            p[1] += p[4] * dt;
            p[2] += p[5] * dt;
            p[12] += dt * 3.0;
        }
    }

    /**
     * Two passes. Ash and shards draw as solid shapes first; then, inside one glow block, motes,
     * streaks and a glint on each shard are added. Shards therefore appear in both passes.
     */
    private static void drawMotes(GuiGraphics g, double fade) {
        // Ash and shard: solid, no glow.
        for (double[] p : motes) {
            int kind = (int) p[9];
            if (kind != 1 && kind != 2) continue;
            double[] s = at(p[0], p[1], p[2]);
            // Points failing the camera's depth test are skipped in both passes.
            if (s[2] < 0.5) continue;
            double f = p[6] / p[7];
            // Alpha stays full for the first two thirds of life, then falls linearly; for example
            // at f = 0.8 it is (1 − 0.8) × 3 = 0.6.
            double alphaMul = Math.min(1, (1 - f) * 3) * fade;
            if (kind == 1) {
                // ash: a short dark streak easing down
                double len = Math.max(2, -p[4] * s[3] * 0.03);
                TechniqueSigilArt.stroke(g, s[0], s[1] - len, s[0], s[1],
                        Math.max(1.2, p[8] * s[3] * 0.5), DefenseFx.alpha(0xFF020306, 0.9 * alphaMul));
            } else {
                // Shards are a four-point diamond rotated by the spin angle, 0.6 as wide as it is
                // long, with a 1.5 px minimum size.
                double r = Math.max(1.5, p[8] * s[3]);
                double c = Math.cos(p[12]), sn = Math.sin(p[12]);
                DefenseFx.poly(g, DefenseFx.alpha((int) (long) p[10], 0.95 * alphaMul),
                        s[0] + c * r, s[1] + sn * r, s[0] - sn * r * 0.6, s[1] + c * r * 0.6,
                        s[0] - c * r, s[1] - sn * r, s[0] + sn * r * 0.6, s[1] - c * r * 0.6);
            }
        }
        // Motes, sparks and shard glints: glow layer.
        DefenseFx.beginGlow(g);
        for (double[] p : motes) {
            int kind = (int) p[9];
            double[] s = at(p[0], p[1], p[2]);
            if (s[2] < 0.5) continue;
            double f = p[6] / p[7];
            // A sine bell fades motes in and out, peaking at mid-life.
            double life = Math.sin(Math.PI * Math.min(1, f)) * fade;
            int color = (int) (long) p[10];
            if (kind == 0) {
                // Projected size is capped at 1.6× the stored size, with a 1 px floor, so near
                // motes do not balloon.
                double r = Math.max(1.0, p[8] * Math.min(1.6, s[3] * 0.08));
                DefenseFx.dot(s[0], s[1], r * 3, DefenseFx.alpha(color, 0.2 * life));
                DefenseFx.dot(s[0], s[1], r, DefenseFx.alpha(color, 0.85 * life));
            } else if (kind == 3) {
                // A streak runs from where the particle was 0.05 s ago along its velocity to where
                // it is now.
                double[] b = at(p[0] - p[3] * 0.05, p[1] - p[4] * 0.05, p[2] - p[5] * 0.05);
                DefenseFx.line(b[0], b[1], s[0], s[1], p[8] * 1.3, DefenseFx.alpha(color, 0.9 * (1 - f) * fade));
            } else if (kind == 2) {
                DefenseFx.dot(s[0], s[1], 3, DefenseFx.alpha(0xFFFF3A2A, 0.4 * (1 - f) * fade));
            }
        }
        DefenseFx.endGlow();
    }

    /** Radial streaks scaled by the journey's speed, centered on the screen. */
    private static void speedLines(GuiGraphics g, int w, int h, double t, double fade) {
        // Strength follows the smoothed journey speed, for example speed 0.3 gives 0.48, and fade.
        // Below 0.04 nothing is drawn.
        double k = Math.min(1, Math.abs(speed) * 1.6) * fade;
        if (k < 0.04) return;
        DefenseFx.beginGlow(g);
        // The fixed seed gives the 70 lines the same angles and rates every frame; only t moves
        // them, so they stream outward instead of flickering.
        Random r = new Random(7);
        double cx = w / 2.0, cy = h / 2.0, reach = Math.hypot(w, h) * 0.55;
        for (int i = 0; i < 70; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Each line's phase cycles from 0 to 1: it starts a quarter of reach from the centre,
            // moves outward, and grows longer and brighter as the phase rises.
            double ph = (t * (1.4 + r.nextDouble()) + r.nextDouble()) % 1.0;
            double r0 = reach * (0.25 + ph * 0.8);
            double len = reach * (0.06 + 0.12 * ph) * k;
            DefenseFx.line(cx + Math.cos(a) * r0, cy + Math.sin(a) * r0,
                    cx + Math.cos(a) * (r0 + len), cy + Math.sin(a) * (r0 + len),
                    1.2 + ph, DefenseFx.alpha(0xFFDCE8FF, 0.35 * k * ph));
        }
        DefenseFx.endGlow();
    }

    // ── Projected overlay helpers ────────────────────────────────────────

    /** A circle at world (x,y,z) sampled as a polygon through the camera. */
    private static void ring3(double x, double y, double z, double r, int segs, double width, int color) {
        // Walks segs + 1 points so the last segment closes the loop. Any segment with an endpoint
        // failing the 0.3 depth test is skipped rather than drawn distorted.
        double[] prev = null;
        for (int i = 0; i <= segs; i++) {
            double a = i * Math.PI * 2 / segs;
            double[] p = at(x + Math.cos(a) * r, y, z + Math.sin(a) * r);
            if (prev != null && p[2] > 0.3 && prev[2] > 0.3) {
                DefenseFx.line(prev[0], prev[1], p[0], p[1], width, color);
            }
            prev = p;
        }
    }

    /** A targeting reticle: four corner brackets around a projected point. */
    private static void reticle(double x, double y, double s, double width, int c) {
        // Draws four corner brackets at ±s, each with two 6 px arms pointing inward.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                DefenseFx.line(x + sx * s, y + sy * s, x + sx * (s - 6), y + sy * s, width, c);
                DefenseFx.line(x + sx * s, y + sy * s, x + sx * s, y + sy * (s - 6), width, c);
            }
        }
    }

    // ── The survey: readings first, rejection after ──────────────────────

    private static final String[] REJECT = {
            "UNSTABLE GROUND", "OBSTRUCTED", "WATER INTRUSION", "STEEP GRADIENT"};

    /**
     * Candidate sites around the landing zone take readings and are rejected,
     * then the landing zone locks. Labels are collected and drawn after the
     * glow pass.
     */
    private static void survey(GuiGraphics g, Font font, double t, double j, double alive) {
        // show covers the survey readings, journey 1.75 to 3.5. lock turns on over 2.3–2.6 and
        // then stays at 1, so the landing-zone rings remain until alive falls.
        double show = MissionUi.smooth(1.75, 2.05, j) * (1 - MissionUi.smooth(3.0, 3.5, j)) * alive;
        double lock = MissionUi.smooth(2.3, 2.6, j);
        int accent = info != null ? lighten(info.accent()) : 0xFFA8C8F0;
        // Nothing to draw outside both windows.
        if (show <= 0.01 && lock <= 0.01) return;

        // The fixed seed gives the same four candidate positions every frame; candidate i is
        // paired with REJECT[i].
        Random r = new Random(41);
        List<Runnable> labels = new ArrayList<>();
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 4; i++) {
            // Candidates away from the landing zone.
            double a = r.nextDouble() * Math.PI * 2;
            // Candidates sit 50 to 110 units from the origin at height 14, well outside the
            // 12-unit landing ring.
            double d = 50 + r.nextDouble() * 60;
            double[] p = at(Math.cos(a) * d, 14, Math.sin(a) * d);
            // Each candidate appears and is rejected 0.1 journey units after the one before, so
            // the rejections read in sequence before all of them fade over 2.4–2.8.
            double appear = MissionUi.smooth(1.85 + i * 0.1, 1.95 + i * 0.1, j);
            double rejected = MissionUi.smooth(2.05 + i * 0.1, 2.15 + i * 0.1, j);
            double fadeOut = 1 - MissionUi.smooth(2.4, 2.8, j);
            double av = appear * fadeOut * show;
            if (av < 0.02 || p[2] < 0.5) continue;
            int c = rejected > 0.5 ? 0xFFFF5A4A : accent;
            reticle(p[0], p[1], 12 - 3 * appear, 1.3, DefenseFx.alpha(c, 0.8 * av));
            if (rejected > 0.5) {
                DefenseFx.line(p[0] - 6, p[1] - 6, p[0] + 6, p[1] + 6, 1.4, DefenseFx.alpha(c, 0.8 * av));
                DefenseFx.line(p[0] - 6, p[1] + 6, p[0] + 6, p[1] - 6, 1.4, DefenseFx.alpha(c, 0.8 * av));
            }
            // Copies captured by the deferred label lambda.
            final int ii = i;
            final double fa = av, fr = rejected;
            // Text is queued and drawn after endGlow(), so labels are not rendered as glow.
            labels.add(() -> g.m_280056_(font, fr > 0.5 ? REJECT[ii] : "READING",
                    (int) p[0] + 14, (int) p[1] - 4, DefenseFx.alpha(
                    fr > 0.5 ? 0xFFFF8A7A : 0xFFCFE0F5, fa), false));
        }

        // The landing zone, locked, drawn on the ground.
        double sa = lock * alive;
        // The lock marker draws two ground rings, two counter-rotating triangles, a tick ring, a
        // pulse and a label. All of them are projected at LZ + 0.05, just above the ground height.
        if (sa > 0.01) {
            double spin = t * 0.4;
            ring3(0, LZ + 0.05, 0, 12, 64, 2.0, DefenseFx.alpha(accent, 0.8 * sa));
            ring3(0, LZ + 0.05, 0, 8.5, 48, 1.2, DefenseFx.alpha(accent, 0.55 * sa));
            for (int k = 0; k < 2; k++) {
                double[][] tri = new double[3][];
                for (int v = 0; v < 3; v++) {
                    // The second triangle is offset by a third of π and spins the other way, so
                    // the pair forms a turning six-pointed star inside the 8.5 ring.
                    double ang = spin * (k == 0 ? 1 : -1) + k * Math.PI / 3 + v * Math.PI * 2 / 3;
                    tri[v] = at(Math.cos(ang) * 8.5, LZ + 0.05, Math.sin(ang) * 8.5);
                }
                for (int v = 0; v < 3; v++) {
                    DefenseFx.line(tri[v][0], tri[v][1], tri[(v + 1) % 3][0], tri[(v + 1) % 3][1],
                            1.2, DefenseFx.alpha(accent, 0.5 * sa));
                }
            }
            // Tick ring spinning against the triangles.
            for (int k = 0; k < 24; k++) {
                // There are 24 ticks, spaced π/12 apart, turning slowly against the triangles;
                // every third tick reaches 15 instead of 13.6.
                double ang = k * Math.PI / 12 - spin * 0.3;
                double[] a0 = at(Math.cos(ang) * 12.6, LZ + 0.05, Math.sin(ang) * 12.6);
                double[] a1 = at(Math.cos(ang) * (k % 3 == 0 ? 15.0 : 13.6), LZ + 0.05,
                        Math.sin(ang) * (k % 3 == 0 ? 15.0 : 13.6));
                DefenseFx.line(a0[0], a0[1], a1[0], a1[1], 1.2, DefenseFx.alpha(accent, 0.6 * sa));
            }
            // Pulse ring and the lock label with its leader.
            double[] c = at(0, LZ, 0);
            // Every 1.25 s a ring grows from radius 12 to 42 while fading out.
            double pulse = (t * 0.8) % 1.0;
            ring3(0, LZ + 0.05, 0, 12 + pulse * 30, 64, 1.5,
                    DefenseFx.alpha(accent, 0.4 * (1 - pulse) * sa));
            // The lock label and its leader fade over journey 3.2–3.6, while the rings stay.
            double la = sa * (1 - MissionUi.smooth(3.2, 3.6, j));
            if (la > 0.02) {
                DefenseFx.line(c[0], c[1], c[0] + 40, c[1] - 34, 1.0, DefenseFx.alpha(accent, 0.7 * la));
                DefenseFx.line(c[0] + 40, c[1] - 34, c[0] + 150, c[1] - 34, 1.0, DefenseFx.alpha(accent, 0.7 * la));
                labels.add(() -> {
                    MissionUi.spaced(g, font, "LANDING ZONE", c[0] + 44, c[1] - 46,
                            DefenseFx.alpha(0xFFF0F6FF, la), 1.5, 1.0, la);
                    g.m_280056_(font, "SAFE GROUND  /  LOCKED", (int) c[0] + 44, (int) c[1] - 30,
                            DefenseFx.alpha(accent, 0.85 * la), false);
                });
            }
        }
        DefenseFx.endGlow();
        // Queued labels draw last, after the glow pass has ended.
        labels.forEach(Runnable::run);
    }

    /** The label at the veil's apex as it rises. */
    private static void veilMarks(GuiGraphics g, Font font, double t, double j, double veil, double alive) {
        // The apex marker shows over journey 2.75–4.0 while the veil rises.
        double a = MissionUi.smooth(2.75, 3.1, j) * (1 - MissionUi.smooth(3.7, 4.0, j)) * alive;
        if (a > 0.02) {
            int accent = info != null ? lighten(info.accent()) : 0xFFA8C8F0;
            double[] apex = at(0, 82, 0);   // the veil's apex
            DefenseFx.beginGlow(g);
            DefenseFx.dot(apex[0], apex[1], 5.0, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
            DefenseFx.line(apex[0], apex[1], apex[0] - 46, apex[1] - 30, 1.0, DefenseFx.alpha(accent, 0.7 * a));
            DefenseFx.line(apex[0] - 46, apex[1] - 30, apex[0] - 170, apex[1] - 30, 1.0, DefenseFx.alpha(accent, 0.7 * a));
            DefenseFx.endGlow();
            // The label's left edge is held at 10 px or more, so it stays on screen when the apex
            // projects near the left edge.
            double lx = Math.max(10, apex[0] - 170);
            MissionUi.spaced(g, font, "VEIL  /  \u5E33", lx, apex[1] - 42, DefenseFx.alpha(0xFFF0F6FF, a), 1.5, 1.0, a);
            // Percentage of veil, padded to three characters.
            g.m_280056_(font, "BARRIER RISING  /  " + String.format(Locale.ROOT, "%3d%%", (int) (veil * 100)),
                    (int) lx, (int) apex[1] - 26, DefenseFx.alpha(accent, 0.85 * a), false);
        }
    }

    /** Objective sites, named, with beacon flares. */
    private static void beacons(GuiGraphics g, Font font, double t, double beacon, double alive) {
        // Markers fade in over the 0.45–1.0 part of the beacon weight, and each later site starts
        // 0.15 later.
        double a = MissionUi.smooth(0.45, 1.0, beacon) * alive;
        if (a < 0.02) return;
        int accent = info != null ? lighten(info.accent()) : 0xFFA8C8F0;
        // Label scheme comes from the summary text. Containing "relic" wins, since relic is tested
        // first, and gives RELIC plus two PURSUIT ROUTE. Starting with "3 sites" gives SITE 01–03.
        // Otherwise the labels are DESIGNATED TARGET, SIGNATURE 01 and SIGNATURE 02.
        boolean field = info != null && info.summary().startsWith("3 sites");
        boolean relic = info != null && info.summary().contains("relic");
        for (int i = 0; i < 3; i++) {
            // Markers float 26 units above the ground at each site.
            double[] b = at(SITES[i][0], LZ + 26, SITES[i][1]);
            if (b[2] < 0.5) continue;
            double la = a * MissionUi.smooth(0.45 + i * 0.15, 0.7 + i * 0.15, beacon);
            if (la < 0.02) continue;
            String name = relic ? (i == 0 ? "RELIC" : "PURSUIT ROUTE")
                    : field ? "SITE " + String.format(Locale.ROOT, "%02d", i + 1)
                    : (i == 0 ? "DESIGNATED TARGET" : "SIGNATURE " + String.format(Locale.ROOT, "%02d", i));
            DefenseFx.beginGlow(g);
            DefenseFx.dot(b[0], b[1], 3.2, DefenseFx.alpha(0xFFFFFFFF, 0.8 * la));
            DefenseFx.line(b[0], b[1], b[0] + 16, b[1] - 12, 1.0, DefenseFx.alpha(accent, 0.7 * la));
            DefenseFx.endGlow();
            MissionUi.spaced(g, font, name, b[0] + 19, b[1] - 20, DefenseFx.alpha(0xFFF0F6FF, la), 1.2, 1.0, la);
        }
    }

    // ── Briefing card and stage ledger ───────────────────────────────────

    public static final String[] STAGES = {
            "CONFIRMING DISPATCH", "OPENING MISSION WORLD", "SURVEYING SAFE GROUND",
            "RAISING THE VEIL", "SEEDING OBJECTIVES"};

    /**
     * The briefing card, anchored 34 px from the left and 66 px above the bar, builds up on a
     * timeline from t: the title resolves from 0.7 s, the rule grows to 260 px between 0.6 s and
     * 1.1 s, the glint sweeps from 1.6 s, the grade line appears at 1.1 s and the terrain line at
     * 1.5 s.
     */
    public static void card(GuiGraphics g, Font font, int w, int h, int bar, double t, double alpha) {
        if (info == null || alpha < 0.02) return;
        int accent = lighten(info.accent());
        int x = 34;
        int base = h - bar - 66;

        MissionUi.softBand(g, -w * 0.4, w * 0.62, base - 34, h - bar + 18, 0.6 * alpha);

        // Title resolves character by character.
        String name = MissionUi.resolve(info.title().toUpperCase(Locale.ROOT), t - 0.7, 0.045);
        g.m_280509_(x, base - 8, x + (int) (Math.min(1, (t - 0.6) / 0.5) * 260), base - 7,
                DefenseFx.alpha(accent, 0.6 * alpha));
        // Width budget is 55 % of the screen or w − 240, whichever is smaller, but at least 120.
        // sc shrinks a long title to fit, capped at 2, and the drawn scale never goes below 1.
        // Example: w = 800 gives maxW 440.
        int maxW = Math.max(120, Math.min((int) (w * 0.55), w - 240));
        double sc = Math.min(2.0, maxW / Math.max(1.0, MissionUi.spacedWidth(font,
                info.title().toUpperCase(Locale.ROOT), 2.0, 1.0)));
        int nameW = MissionUi.spaced(g, font, name, x, base, DefenseFx.alpha(0xFFF1F5FA, alpha), 2.0, Math.max(1, sc), 1.0);
        MissionUi.glint(g, x, base, nameW, 9.0 * Math.max(1, sc), (t - 1.6) / 0.7);

        double sub = DefenseFx.ease((t - 1.1) / 0.5) * alpha;
        String line = info.grade().toUpperCase(Locale.ROOT) + (info.type().isEmpty() ? ""
                : "   /   " + info.type().toUpperCase(Locale.ROOT));
        if (sub > 0.03) {
            MissionUi.spaced(g, font, line, x + 1, base + 24, DefenseFx.alpha(accent, 0.95 * sub), 2.0, 1, sub);
        }
        double more = DefenseFx.ease((t - 1.5) / 0.5) * alpha;
        if (more > 0.03) {
            String[] names = {"HIGHLANDS", "WOODLAND", "MARSH", "ASHLAND", "FROST", "CAVERN"};
            // Terrain index is clamped to 0–5, so any value names a terrain.
            String terrain = names[Math.max(0, Math.min(5, info.terrain()))];
            // Terrain and summary are joined on one line, passed with a width of max(120, w −
            // 250).
            g.m_280056_(font, font.m_92834_(
                            "TERRAIN  " + terrain + "   /   " + info.summary().toUpperCase(Locale.ROOT), Math.max(120, w - 250)),
                    x + 1, base + 38, DefenseFx.alpha(0xFFB5C0CF, more), false);
        }
    }

    /** Completed / active / pending marks plus inline spinner for the current stage. */
    public static void ledger(GuiGraphics g, Font font, int w, int h, int bar, double t, int current, boolean ready, double alpha) {
        // Rows stack upward from above the bar and slide in from 30 px right, each 0.08 s after
        // the previous one. A row is done when its index is below current or ready is set, and
        // active only when it equals current and ready is false.
        if (alpha < 0.02) return;
        int accent = info != null ? lighten(info.accent()) : 0xFFA8C8F0;
        int right = w - 30;
        int rowH = 13;
        // Example: h = 480 and bar = 40 put the first row at 480 − 40 − 14 − 65 = 361.
        int y0 = h - bar - 14 - STAGES.length * rowH;
        for (int i = 0; i < STAGES.length; i++) {
            double in = DefenseFx.ease((t - 0.9 - i * 0.08) / 0.4) * alpha;
            if (in < 0.02) continue;
            int y = y0 + i * rowH;
            boolean done = i < current || ready;
            boolean now = i == current && !ready;
            String label = String.format(Locale.ROOT, "%02d  ", i + 1) + STAGES[i];
            int lw = MissionUi.spacedWidth(font, label, 1.0, 1);
            int x = right - lw - (int) ((1 - in) * 30);
            int color = done ? DefenseFx.alpha(DefenseFx.mix(accent, 0xFF8090A0, 0.35), 0.8 * in)
                    : now ? DefenseFx.alpha(0xFFF4F7FF, in) : DefenseFx.alpha(0xFF5A6474, 0.8 * in);
            MissionUi.spaced(g, font, label, x, y, color, 1.0, 1, 1);

            DefenseFx.beginGlow(g);
            // Status marks sit 9 px right of the text: a check when done, a spinning arc over a
            // dot with an underline when active, and a grey dot when pending.
            double mx = right + 9, my = y + 3.5;
            if (done) {
                DefenseFx.line(mx - 3, my, mx - 1, my + 2.5, 1.4, DefenseFx.alpha(accent, in));
                DefenseFx.line(mx - 1, my + 2.5, mx + 3.5, my - 3, 1.4, DefenseFx.alpha(accent, in));
            } else if (now) {
                // The arc spans 4.2 and rotates at 5 per second.
                DefenseFx.arc(mx, my, 3.0, 4.2, t * 5.0, t * 5.0 + 4.2,
                        DefenseFx.alpha(accent, in), DefenseFx.alpha(accent, in));
                DefenseFx.dot(mx, my, 1.6, DefenseFx.alpha(0xFFFFFFFF, in));
                DefenseFx.line(x - 8, y + 10, right + 14, y + 10, 1.0, DefenseFx.alpha(accent, 0.25 * in));
            } else {
                DefenseFx.dot(mx, my, 1.2, DefenseFx.alpha(0xFF6A7484, in));
            }
            DefenseFx.endGlow();
        }
    }

    /** The dispatch seal at scene open; it slides away as the journey starts and splits on failure. */
    public static void dispatchSeal(GuiGraphics g, Font font, int w, int h, double t, boolean failed) {
        // The seal fades and rises 60 px as journey goes from 0.3 to 1.0, and stops drawing once
        // gone. On failure it returns at full alpha and splits apart. It first appears 0.45 s
        // after begin().
        double leave = MissionUi.smooth(0.3, 1.0, journey);
        if (leave >= 1 && !failed) return;
        double u = t - 0.45;
        if (u < 0) return;
        double a = 1 - leave;
        if (failed) a = 1;
        g.m_280168_().m_85836_();
        // The offset applied around the seal is undone before the caption, which subtracts the
        // same leave × 60 itself.
        g.m_280168_().m_85837_(0, -leave * 60, 0);
        int color = failed ? 0xFFE0303E : 0xFFCF2F3C;
        // Splitting begins 0.1 s after failure and eases in over 0.5 s. It stays 0 when failed is
        // passed without fail() having been called.
        double split = failed && failAt >= 0 ? DefenseFx.ease((t - failAt - 0.1) / 0.5) : 0;
        if (a > 0.02) {
            MissionUi.seal(g, font, w / 2.0, h / 2.0 - 8, u, "\u6D3E",
                    DefenseFx.alpha(color, a), -0.13, 3, split, 1.2);
        }
        g.m_280168_().m_85849_();
        // The caption shows only on a normal dispatch, from 0.2 s after the seal appears.
        if (u > 0.2 && a > 0.05 && !failed) {
            MissionUi.spacedCentered(g, font, "DISPATCH  /  ISSUED", w / 2.0, h / 2.0 + 26 - leave * 60,
                    DefenseFx.alpha(0xFFE9D8D6, 0.8 * a * DefenseFx.ease((u - 0.2) / 0.4)), 2.0, 1, 1);
        }
    }

    public static double journey() {
        return journey;
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private DeploymentScene() {
    }
}
