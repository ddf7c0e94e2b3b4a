/*
 * Plays a short client-side intro cinematic for each mission grade: a shader backdrop, 3D
 * particles and line art projected through a per-grade camera, timed sound cues, a letterbox and a
 * grade title card. A mod-bus hook registers the backdrop shader once and stores it in a static
 * field. Two per-frame entry points, backdrop and render, share one set of static episode fields:
 * the grade playing, the previous clock, the fired-cue bitmask, the mote and glyph lists, the
 * spawn accumulator and a seeded random. Each frame follows the same order: reset if needed, build
 * the camera, draw the backdrop, spawn, integrate, then draw. All of this state is plain static
 * fields with no locking.
 */
package com.obsadex.jujutsuslop.client.mission;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The mission intro cinematic: one animated shot per mission grade, a shader backdrop, projected
 * particles and line work through a per-shot camera, sound cues, and the grade card on top.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MissionIntroFx {

    /** Seconds per episode for the regular grades. */
    public static final double LENGTH = 7.0;
    /** The calamity episode runs longer. */
    public static final double CALAMITY_LENGTH = 12.0;
    /**
     * Grade 7 is the only grade with a 12 s episode; every other value, including out-of-range
     * grades, gets the 7 s length.
     */
    public static double length(int missionGrade) {
        return missionGrade == 7 ? CALAMITY_LENGTH : LENGTH;
    }

    /** Last gaze position, passed to the backdrop shader. */
    private static double gazeX, gazeY;
    /**
     * Stores the gaze point unchanged; background later sends it to the shader as the iGaze
     * uniform each frame. Nothing here clamps or scales it.
     */
    public static void gaze(double x, double y) {
        gazeX = x;
        gazeY = y;
    }

    // Per-grade typography.
    private static final String[] ARCHIVES = {
            "Residual Survey", "Night Watch", "Boundary Control", "Incident Response",
            "Priority Intervention", "Executive Operations", "Special Designations"
    };
    /**
     * Indexed by the mission grade in card, which render calls for every grade except 7, so the
     * seven entries line up with grades 0 to 6, the same indices used for ARCHIVES.
     */
    private static final String[] EPIGRAPHS = {
            "Where people gather, their fear settles. Follow what it leaves behind.",
            "Emerge from the darkness, blacker than black. Cleanse what is impure.",
            "A barrier is a promise drawn in the air. Keep it, and it holds.",
            "It was carried to term inside a womb of curses. It will not stay unborn.",
            "When a blow and cursed energy meet within a millionth of a second, space itself bends black.",
            "When fear takes a shape this large, one sorcerer is sent. One is enough.",
            "Some curses are not exorcised. They are designated."
    };
    // Glyphs for the designation shower.
    private static final String GLYPHS = "0123456789ABCDEF<>/\\|+=*#%&$@";

    // ------------------------------------------------------------------
    // Shared backdrop shader.
    // ------------------------------------------------------------------

    private static ShaderInstance shader;

    /**
     * Runs on the mod event bus, client side only. The shader is built from the resource provider
     * under the mission_intro name, with the same vertex format background later uses for its
     * quad. The callback fills the static field only when the event finishes registering it, so
     * until then background takes the flat-fill path.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "mission_intro"), DefaultVertexFormat.f_85817_),
                    shaderInstance -> shader = shaderInstance);
        } catch (IOException e) {
            // A failed shader means a flat backdrop, not a crash - the cinematic still plays.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register mission_intro shader: {}", e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Per-episode state: memos + the flying motes + the glyph rain.
    // ------------------------------------------------------------------

    private static int playing = -1;
    /**
     * A negative value marks "no previous frame", so the first frame after a reset gets a dt of 0
     * instead of a jump measured from an unrelated clock.
     */
    private static double last = -1;
    /**
     * Bitmask of cues already handled this episode: bit i belongs to entry i of the grade's cue
     * array. A long has 64 bits, and the largest cue list has 18 entries.
     */
    private static long fired;
    /** {x,y,z, vx,vy,vz, age,life, size, kind, color, gravity, spin} */
    private static final List<double[]> motes = new ArrayList<>();
    /** {angle, radius, z, glyph, speed} */
    private static final List<double[]> glyphs = new ArrayList<>();
    /**
     * One generator shared by every spawn rule and by add's spin phase; reset reseeds it, so each
     * play of a grade gets a fresh particle layout.
     */
    private static final java.util.Random random = new java.util.Random();
    /**
     * Unspent emission time, in seconds. A rate-based rule spawns one particle each time carry
     * times rate reaches 1. For example, with rate 22 and dt 0.05, carry becomes 0.05, 0.05 × 22 =
     * 1.1 triggers one spawn, and 1/22 is subtracted, leaving about 0.0045 s for the next frame.
     */
    private static double carry;
    /** This frame's camera. */
    private static BlackFlashFx.Camera cam;
    /** Orbit anchor of the current shot; world points are offset by it before projection. */
    private static double tx, ty, tz;

    /**
     * Kind codes stored in slot 9 of each mote array; step and drawMotes compare against these
     * values after a cast from double.
     */
    private static final int MOTE = 0, INK = 1, SHARD = 2, SPARK = 3, STREAK = 4;

    /** Render-cost counters: total nanoseconds spent in render() and the number of frames. */
    public static long cpuNanos, cpuFrames;

    // Calamity timeline beats (seconds).
    private static final double C_METEOR = 3.2;
    /**
     * The meteor flies between C_METEOR and C_IMPACT (see meteorAt), and the impact burst, shake
     * kick and sound all key on this time.
     */
    private static final double C_IMPACT = 4.3;
    /**
     * The tide beat sits between the meteor launch and its impact; the tide spray in emitCalamity
     * uses it as the start of the wave's rise curve.
     */
    private static final double C_TIDE = 3.9;
    private static final double C_BLIGHT = 4.6;
    private static final double C_QUAKE = 5.3;
    /**
     * Start of the convergence: streaks fly into the eye, ripples contract, and the disaster
     * labels begin fading.
     */
    private static final double C_CONVERGE = 6.5;
    private static final double C_CRACK = 7.2;
    /**
     * The eye opens here; the camera's rise, the biggest shake kick, the outward rings and the
     * final caption phase all start from this value.
     */
    private static final double C_EYE = 8.4;
    private static final double C_TITLE = 9.3;
    private static final double C_SEAL = 9.75;

    /**
     * Clears everything one episode accumulates. Zeroing fired lets every cue play again, and
     * emptying the lists drops particles from the previous grade.
     */
    private static void reset(int grade) {
        playing = grade;
        last = -1;
        fired = 0;
        carry = 0;
        motes.clear();
        glyphs.clear();
        // The seed mixes the grade with the nanosecond clock, so two plays of the same grade
        // differ. The seeded random in drawing code is separate and stays repeatable.
        random.setSeed(grade * 7919L + System.nanoTime());
    }

    // ------------------------------------------------------------------
    // Backdrop pass.
    // ------------------------------------------------------------------

    /** Backdrop pass: grade terrain plus this frame's motes, with a parallax nudge on the camera. */
    public static void backdrop(GuiGraphics graphics, int width, int height, int missionGrade,
                                double time, double parallaxX, double parallaxY) {
        // The backdrop clock runs ahead of the episode clock by hold(grade), so its camera, shake
        // and spawn rules are evaluated past the episode's scripted beats.
        double t = hold(missionGrade) + time;
        // A new grade, or a clock that moved back by more than 0.25 s (a replay or seek), restarts
        // the episode. Smaller backward steps keep the state and just yield dt 0.
        if (missionGrade != playing || t < last - 0.25) {
            reset(missionGrade);
        }
        // dt is clamped to the range 0 to 0.05 s. A 0.3 s hitch advances particles by only 0.05 s,
        // and a backward step gives 0. The first frame after a reset always gets 0, because last
        // is negative.
        double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, t - last));
        last = t;

        // The camera is built first because background, emit and drawMotes all project through the
        // static cam and anchor it sets.
        camera(missionGrade, t, width, height);
        double cx = cam.cx(), cy = cam.cy();
        // Rebuilds the camera with a parallax nudge: parallaxX of 2 adds 0.1 to yaw, and parallaxY
        // of 2 adds 0.06 to pitch. Distance, focal length and the already shaken screen centre are
        // kept.
        cam = new BlackFlashFx.Camera(cam.yaw() + parallaxX * 0.05, cam.pitch() + parallaxY * 0.03,
                cam.dist(), cam.focal(), cx, cy);
        // The backdrop is drawn with the nudged camera, so the shader terrain and the motes drawn
        // afterwards share the same view.
        background(graphics, width, height, t, missionGrade);
        // Spawning happens before step, so particles born this frame are integrated by dt once
        // before they are drawn. The backdrop pass draws no shot art and plays no sounds.
        emit(missionGrade, t, dt);
        step(dt, missionGrade);
        drawMotes(graphics);
    }

    /** Clock offset of the backdrop pass per grade. */
    private static double hold(int missionGrade) {
        // Every offset lies beyond that grade's episode length: 12.5 > 12 for grade 7, and 8.5 and
        // 7.5 are both past 7 for the rest.
        return switch (missionGrade) {
            case 7 -> 12.5;
            case 5 -> 8.5;
            default -> 7.5;
        };
    }

    /** Overlay pass: the shot, its motes, the letterbox and the card. */
    public static void render(GuiGraphics graphics, Font font, int width, int height, int missionGrade,
                              double time, int color) {
        // The timing wraps renderTimed in try/finally, so a frame that throws is still counted.
        // cpuNanos divided by cpuFrames gives the mean cost per overlay frame.
        long started = System.nanoTime();
        try {
            renderTimed(graphics, font, width, height, missionGrade, time, color);
        } finally {
            cpuNanos += System.nanoTime() - started;
            cpuFrames++;
        }
    }

    private static void renderTimed(GuiGraphics graphics, Font font, int width, int height, int missionGrade,
                                    double time, int color) {
        // The overlay pass uses the raw episode clock, with no hold offset, so its cue times and
        // shot beats line up with the times written in the code.
        double t = time;
        // Uses the same reset rule as backdrop: a different grade, or a clock more than 0.25 s
        // behind the previous frame.
        if (missionGrade != playing || t < last - 0.25) {
            reset(missionGrade);
        }
        double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, t - last));
        last = t;

        camera(missionGrade, t, width, height);
        background(graphics, width, height, t, missionGrade);
        // Cues fire only from this pass; backdrop never calls sounds, so the fired mask advances
        // only on overlay frames.
        sounds(missionGrade, t);
        emit(missionGrade, t, dt);
        step(dt, missionGrade);
        // Any grade other than 0 to 6, including 7, takes the default branch and gets the calamity
        // shot.
        switch (missionGrade) {
            case 0 -> survey(graphics, font, t);
            case 1 -> watch(graphics, font, width, t);
            case 2 -> boundary(graphics, t);
            case 3 -> incident(graphics, font, width, height, t);
            case 4 -> intervention(graphics, t);
            case 5 -> executive(graphics, font, width, height, t);
            case 6 -> designation(graphics, font, width, height, t);
            default -> calamity(graphics, font, width, height, t);
        }
        // Motes are drawn after the shot art, so particles sit on top of the shot, and before the
        // bars, so the bars cover any that stray into them.
        drawMotes(graphics);
        // Letterbox bars.
        graphics.m_280509_(0, 0, width, 36, 0xFF000000);
        graphics.m_280509_(0, height - 36, width, height, 0xFF000000);
        // Grade 7 gets its own card with a different timeline; every other grade uses card with
        // the caller's accent colour.
        if (missionGrade == 7) {
            calamityCard(graphics, font, width, height, t);
        } else {
            card(graphics, font, width, height, missionGrade, t, color);
        }
    }

    // ------------------------------------------------------------------
    // Camera: per-grade framing, animated by the episode clock.
    // ------------------------------------------------------------------

    /** Screen shake amplitude: decaying kicks at each shot's hits. */
    private static double shake(int missionGrade, double t) {
        // Applies to every grade: a kick of 3 px at the stamp slam, decaying at rate 16. For
        // example, 0.1 s after 3.55 s it is 3 × e^-1.6 ≈ 0.61. Grade 7 discards this term below.
        double s = t > stampAt(missionGrade) ? Math.exp(-((t - stampAt(missionGrade)) * 16)) * 3.0 : 0;
        // Grade 4's discharge at 2.0 s is the largest single kick among grades 0 to 6 (11 px),
        // with a slower decay of rate 5.
        if (missionGrade == 4 && t > 2.0) s += Math.exp(-((t - 2.0) * 5)) * 11.0;
        if (missionGrade == 5 && t > G1_CUT) s += Math.exp(-((t - G1_CUT) * 6)) * 8.0;
        if (missionGrade == 2 && t > 3.25) s += Math.exp(-((t - 3.25) * 8)) * 3.0;
        // The heartbeat envelope peaks near 1, so cubing it keeps only the beat peaks, giving
        // about 1.4 px at each spike and almost nothing between beats.
        if (missionGrade == 3) s += Math.pow(beat(t), 3) * 1.4; // every beat kicks the frame
        // For grade 7, s is reset to 0, so the stamp kick from the first line never applies. Only
        // the listed hits, plus the quake rumble, shake this shot.
        if (missionGrade == 7) {
            // {time, amplitude, decay} per calamity hit.
            s = 0;
            for (double[] punch : new double[][]{
                    {C_IMPACT, 3.0, 6.0}, {C_QUAKE, 10.0, 3.5}, {C_CRACK, 4.0, 6.0}, {C_EYE, 13.0, 3.0},
                    {C_TITLE, 6.0, 8.0}, {C_SEAL, 3.0, 14.0}}) {
                // Each punch adds amplitude × e^-(elapsed × decay) after its time. For example,
                // 0.5 s after the eye opens, the eye term alone is 13 × e^-1.5 ≈ 2.9 px; the other
                // punches add on top.
                if (t > punch[0]) s += Math.exp(-((t - punch[0]) * punch[2])) * punch[1];
            }
            // A constant 1.5 px is added from 5.3 s to 6.7 s, on top of the decaying quake kick.
            if (t > C_QUAKE && t < C_QUAKE + 1.4) s += 1.5; // steady rumble during the quake
        }
        return s;
    }

    /**
     * Sets both the static cam and the orbit anchor tx, ty, tz, which at() subtracts from every
     * world point. The two must be updated together, or projected points and the shader's terrain
     * would use different origins.
     */
    private static void camera(int missionGrade, double t, int width, int height) {
        double s = shake(missionGrade, t);
        // n is a fast phase, 37 radians per second; sin and cos of multiples of it turn the shake
        // amplitude into a jittering offset of the screen centre.
        double n = t * 37;
        double cx = width / 2.0 + Math.sin(n * 1.7) * s;
        // The view centre sits 6 px above the screen middle, before shake is applied.
        double cy = height / 2.0 - 6 + Math.cos(n * 2.3) * s;
        // k runs over the 7 s regular length for every grade; the calamity branch uses its own k2
        // over C_EYE, because its episode is 12 s long.
        double k = DefenseFx.ease(t / LENGTH); // ease-out over the episode
        switch (missionGrade) {
            case 0 -> { // I. SURVEY
                tx = 0; ty = 1.2; tz = 14;
                // Grade 0 dollies in from 17 to 11 units over the episode with a slow yaw sway.
                // The focal value 520 is the same in every branch.
                cam = new BlackFlashFx.Camera(0.05 * Math.sin(t * 0.3), 0.10, 17.0 - 6.0 * k, 520, cx, cy);
            }
            case 1 -> { // II. WATCH
                tx = 0; ty = 20; tz = 100;
                // Grade 1 looks from about 98 units at an anchor 20 up and 100 deep, framing the
                // dome centred at z 135. The pitch is negative, unlike most shots.
                cam = new BlackFlashFx.Camera(-0.06 + 0.02 * Math.sin(t * 0.25), -0.07 + 0.012 * k,
                        98.0 - 5.0 * k, 520, cx, cy);
            }
            case 2 -> { // III. BOUNDARY
                tx = 0; ty = 2.2; tz = 0;
                // Grade 2 orbits steadily: yaw grows by 0.1 per second around the pillar square
                // centred on the origin.
                cam = new BlackFlashFx.Camera(0.5 + t * 0.1, 0.2, 24.0 - 2.0 * k, 520, cx, cy);
            }
            case 3 -> { // IV. INCIDENT
                tx = 0; ty = 6.5; tz = 16;
                cam = new BlackFlashFx.Camera(0.03 * Math.sin(t * 0.5), -0.05, 19.0 - 3.0 * k, 520, cx, cy);
            }
            case 4 -> { // V. INTERVENTION
                tx = 0; ty = 0; tz = 0;
                // The distance closes from 14 to 12.8 by the 2.0 s discharge, then backs off by
                // 0.1 per second (13.3 at 7 s). It is clamped to the range 11.5 to 15.
                double dist = 14.0 - (t < 2.0 ? t * 0.6 : 1.2 - (t - 2.0) * 0.1);
                cam = new BlackFlashFx.Camera(t * 0.05, 0.38, Math.max(11.5, Math.min(15.0, dist)), 520, cx, cy);
            }
            case 5 -> { // VI. EXECUTIVE - pushes in around the cut
                tx = 0; ty = 60; tz = 140;
                // close rises from 0 at the hush (2.15 s) to 1 at the cut (2.6 s), then falls back
                // to 0 by 4.1 s. At its peak it takes 10 units off the distance.
                double close = smooth(G1_HUSH, G1_CUT, t) * (1.0 - smooth(G1_CUT, 4.1, t));
                cam = new BlackFlashFx.Camera(0.02 * Math.sin(t * 0.3), -0.24 + 0.015 * k,
                        220.0 - 12.0 * k - 10.0 * close, 520, cx, cy);
            }
            case 6 -> { // VII. DESIGNATION
                tx = 0; ty = 0; tz = 0;
                cam = new BlackFlashFx.Camera(0.3 + t * 0.06, 0.16, 17.0 - 1.5 * k, 520, cx, cy);
            }
            default -> { // VIII. CALAMITY - the view rises toward the eye
                // rise starts at C_EYE minus 0.2 (8.2 s) and runs for 2.4 s. It lifts the anchor
                // by up to 40 units, tilts the pitch down by 0.12 and pulls the camera 20 units
                // closer.
                double rise = DefenseFx.ease((t - C_EYE + 0.2) / 2.4);
                double k2 = DefenseFx.ease(t / C_EYE);
                tx = 0; ty = 12 + rise * 40; tz = 200;
                cam = new BlackFlashFx.Camera(0.02 * Math.sin(t * 0.21), -0.04 - 0.03 * k2 - 0.12 * rise,
                        200.0 - 6.0 * k2 - 20.0 * rise, 520, cx, cy);
            }
        }
    }

    /** Local world point to screen space position, with this shot's orbit anchor applied. */
    private static double[] at(double x, double y, double z) {
        // Callers pass coordinates in the shot's own space; subtracting the anchor gives the
        // camera-relative point that project expects. The calamity bolts do the same subtraction
        // by hand.
        return cam.project(x - tx, y - ty, z - tz);
    }

    // ------------------------------------------------------------------
    // Backdrop shader.
    // ------------------------------------------------------------------

    private static void background(GuiGraphics graphics, int width, int height, double t, int missionGrade) {
        // With no registered shader, the frame gets a single dark opaque fill and skips the
        // uniforms and quad.
        if (shader == null) {
            graphics.m_280509_(0, 0, width, height, 0xFF02050C); // flat fallback
            return;
        }
        graphics.m_280262_();
        Matrix4f mat = graphics.m_280168_().m_85850_().m_252922_();
        // The uniforms carry the same camera parameters and anchor that at() uses, so the shader
        // can line up its terrain with the projected particles drawn on top of it.
        shader.m_173356_("iTime").m_5985_((float) t);
        shader.m_173356_("iPanel").m_7971_(width, height);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iTarget").m_5889_((float) tx, (float) ty, (float) tz);
        // The grade is sent as a float uniform, and the shader picks the terrain per grade. The
        // gaze point from gaze() follows.
        shader.m_173356_("iGrade").m_5985_(missionGrade);
        shader.m_173356_("iGaze").m_7971_((float) gazeX, (float) gazeY);

        RenderSystem.setShader(() -> shader);
        // Depth test and blending are off for the full-screen quad, so it overwrites the panel as
        // an opaque layer.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Four corners cover the whole panel, with texture coordinates from 0 to 1 across it, one
        // corner per vertex in the order the quad mode expects.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, height, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, width, height, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, width, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Blending and depth test are restored afterwards; the later glow and fill drawing relies
        // on the default blend function being active again.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ------------------------------------------------------------------
    // Sounds: timed cues, each fired once per episode.
    // ------------------------------------------------------------------

    private record Cue(double at, SoundEvent sound, float pitch, float volume) {}

    /**
     * Cue times are in episode seconds. The array index is the cue's bit in fired, so the order of
     * entries must stay fixed within a play. Grade 4 has two cues at 2.0 s, which fire on the same
     * frame.
     */
    private static Cue[] cues(int missionGrade) {
        return switch (missionGrade) {
            case 0 -> new Cue[]{
                    new Cue(0.0, SoundEvents.f_12541_, 1.0F, 0.55F),
                    new Cue(0.6, SoundEvents.f_144243_, 0.7F, 0.5F),
                    new Cue(2.2, SoundEvents.f_12541_, 0.9F, 0.4F),
                    new Cue(4.4, SoundEvents.f_11699_, 0.5F, 0.45F)
            };
            case 1 -> new Cue[]{
                    new Cue(0.3, SoundEvents.f_11738_, 0.6F, 0.6F),
                    new Cue(1.0, SoundEvents.f_276532_, 0.6F, 0.8F),
                    new Cue(2.2, SoundEvents.f_276532_, 0.5F, 0.7F),
                    new Cue(3.6, SoundEvents.f_11739_, 0.5F, 0.6F)
            };
            case 2 -> new Cue[]{
                    new Cue(0.4, SoundEvents.f_144243_, 1.2F, 0.7F),
                    new Cue(1.3, SoundEvents.f_144243_, 1.5F, 0.6F),
                    new Cue(2.2, SoundEvents.f_144243_, 1.8F, 0.6F),
                    new Cue(3.25, SoundEvents.f_11736_, 1.4F, 0.7F),
                    new Cue(3.27, SoundEvents.f_144050_, 0.8F, 0.6F)
            };
            case 3 -> new Cue[]{
                    new Cue(0.0, SoundEvents.f_12541_, 0.8F, 0.5F),
                    new Cue(0.05, SoundEvents.f_215762_, 1.0F, 0.9F),
                    new Cue(1.2, SoundEvents.f_215762_, 1.0F, 0.9F),
                    new Cue(2.35, SoundEvents.f_215762_, 1.0F, 1.0F),
                    new Cue(3.5, SoundEvents.f_215762_, 1.05F, 1.0F),
                    new Cue(3.7, SoundEvents.f_11755_, 0.5F, 0.6F),
                    new Cue(4.65, SoundEvents.f_215762_, 1.1F, 1.0F)
            };
            case 4 -> new Cue[]{
                    new Cue(0.2, SoundEvents.f_11739_, 0.5F, 0.6F),
                    new Cue(1.2, SoundEvents.f_11737_, 2.0F, 0.8F),
                    new Cue(2.0, SoundEvents.f_12089_, 0.9F, 0.8F),
                    new Cue(2.0, SoundEvents.f_11913_, 0.55F, 0.55F)
            };
            // Grade 5's cues are tied to its hush, cut and dust beats through the G1 constants, so
            // moving a beat also moves its sound.
            case 5 -> new Cue[]{
                    new Cue(0.0, SoundEvents.f_12541_, 1.0F, 0.6F),
                    new Cue(0.6, SoundEvents.f_215776_, 0.5F, 0.7F),
                    new Cue(1.6, SoundEvents.f_215776_, 0.45F, 0.6F),
                    new Cue(G1_HUSH, SoundEvents.f_276532_, 1.6F, 0.6F),
                    new Cue(G1_CUT, SoundEvents.f_12317_, 0.6F, 1.0F),
                    new Cue(2.62, SoundEvents.f_12313_, 0.7F, 0.8F),
                    new Cue(G1_DUST, SoundEvents.f_12404_, 0.6F, 1.0F),
                    new Cue(3.15, SoundEvents.f_11920_, 0.5F, 0.25F),
                    new Cue(4.6, SoundEvents.f_12541_, 1.0F, 0.5F),
                    new Cue(5.1, SoundEvents.f_11699_, 0.7F, 0.4F)
            };
            case 6 -> new Cue[]{
                    new Cue(0.0, SoundEvents.f_11736_, 0.5F, 0.6F),
                    new Cue(1.8, SoundEvents.f_11860_, 1.3F, 0.25F),
                    new Cue(2.0, SoundEvents.f_276532_, 0.5F, 0.9F)
            };
            // The calamity list has 18 entries, well within the 64 bits of fired. Its beat cues
            // reference the C_ constants, and the rest use literal times near them.
            default -> new Cue[]{
                    new Cue(0.0, SoundEvents.f_11689_.m_203334_(), 0.6F, 0.8F),
                    new Cue(1.0, SoundEvents.f_215762_, 0.7F, 0.8F),
                    new Cue(C_METEOR, SoundEvents.f_11874_, 0.5F, 0.7F),
                    new Cue(C_TIDE, SoundEvents.f_12537_, 0.6F, 0.9F),
                    new Cue(C_IMPACT, SoundEvents.f_11913_, 0.5F, 0.7F),
                    new Cue(4.35, SoundEvents.f_12090_, 0.6F, 0.35F),
                    new Cue(C_BLIGHT, SoundEvents.f_215753_, 0.5F, 1.0F),
                    new Cue(C_QUAKE, SoundEvents.f_215780_, 0.6F, 0.9F),
                    new Cue(5.35, SoundEvents.f_11913_, 0.4F, 0.5F),
                    new Cue(C_CONVERGE, SoundEvents.f_11739_, 0.5F, 0.8F),
                    new Cue(C_CRACK, SoundEvents.f_11983_, 0.5F, 0.8F),
                    new Cue(7.25, SoundEvents.f_144050_, 0.5F, 0.7F),
                    new Cue(C_EYE, SoundEvents.f_215771_, 0.7F, 0.4F),
                    new Cue(C_EYE + 0.05, SoundEvents.f_11860_, 0.6F, 0.25F),
                    new Cue(C_TITLE, SoundEvents.f_12563_, 0.8F, 0.16F),
                    new Cue(C_SEAL, SoundEvents.f_11668_, 0.5F, 0.45F),
                    new Cue(10.3, SoundEvents.f_215762_, 0.8F, 0.9F),
                    new Cue(11.45, SoundEvents.f_215762_, 0.8F, 0.9F)
            };
        };
    }

    /**
     * Every cue whose time has passed and whose bit is clear gets handled once. After a reset,
     * cues from time 0 fire on the first frame.
     */
    private static void sounds(int missionGrade, double t) {
        Cue[] list = cues(missionGrade);
        for (int i = 0; i < list.length; i++) {
            if ((fired & (1L << i)) != 0 || t < list[i].at()) continue;
            // The bit is set before the lateness check, so a cue skipped for being stale is never
            // retried.
            fired |= 1L << i;
            // For example, if a cue is due at 3.25 s and the first frame past it arrives at 3.9 s,
            // it is 0.65 s late: it is marked as fired but not played.
            if (t - list[i].at() < 0.5) { // a long hitch skips stale cues instead of playing them late
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(list[i].sound(), list[i].pitch(), list[i].volume()));
            }
        }
    }

    // ------------------------------------------------------------------
    // Motes: free-flying particles in WORLD space, projected through this file's camera.
    // ------------------------------------------------------------------

    private static void add(double x, double y, double z, double vx, double vy, double vz,
                            double life, double size, int kind, int color, double gravity) {
        // At more than 600 live motes, new spawns are dropped rather than replacing old ones, so
        // the pool tops out at 601 entries. Burst loops keep calling and simply lose their tail.
        if (motes.size() > 600) return; // cap the pool
        // Age starts at 0. The last slot gets a random spin phase between 0 and 6.28 radians,
        // which step advances and shard drawing uses.
        motes.add(new double[]{x, y, z, vx, vy, vz, 0, life, size, kind, color, gravity,
                random.nextDouble() * 6.28});
    }

    private static double rnd(double a, double b) {
        // Uniform value in the range a (inclusive) to b (exclusive); all spawn jitter goes through
        // the shared, reseeded random.
        return a + random.nextDouble() * (b - a);
    }

    /** Spawn rules per grade. Kinds: 0 mote, 1 ink droplet, 2 shard, 3 spark, 4 streak. */
    private static void emit(int missionGrade, double t, double dt) {
        // Every frame adds dt, but only the rate-driven branches spend carry. Grade 7 spawns by
        // per-frame probability instead and never drains it.
        carry += dt;
        if (missionGrade == 7) {
            emitCalamity(t, dt);
            return;
        }
        switch (missionGrade) {
            case 0 -> { // motes rising off the lit part of the trail
                double rate = 22;
                while (carry * rate >= 1) {
                    carry -= 1.0 / rate;
                    // Trail step i lights at 0.7 + 0.085 × i s, the same schedule survey uses for
                    // its rings. Before 0.7 s, lit is negative: the loop still spends carry but
                    // spawns nothing.
                    int lit = (int) Math.floor((t - 0.7) / 0.085);
                    if (lit < 0) continue;
                    // Picks a lit step from 0 up to min(42, lit), so motes only rise from the part
                    // of the trail already drawn.
                    int i = random.nextInt(Math.min(42, lit) + 1);
                    double z = 3.0 + i * 0.9;
                    double side = i % 2 == 0 ? 1 : -1;
                    // Each mote starts 0.2 units to one side of the wavy trail line. Its slightly
                    // negative gravity slowly slows the upward drift.
                    add(trailX(z) + side * 0.2 + rnd(-0.15, 0.15), 0.05, z + rnd(-0.2, 0.2),
                            rnd(-0.05, 0.05), rnd(0.35, 0.8), rnd(-0.05, 0.05),
                            rnd(1.4, 2.6), rnd(1.2, 2.2), MOTE, 0xFF73F2B8, -0.08);
                }
            }
            case 1 -> { // ink drips off the descending curtain edge, ambient motes otherwise
                // Curtain progress: this is the same formula watch uses to draw the edge, so the
                // drips leave from where the line is drawn.
                double e = DefenseFx.ease((t - 0.9) / 2.9);
                // Drips come at 26 per second while the curtain is moving (0 < e < 0.97);
                // otherwise ambient motes spawn at 5 per second.
                double rate = e > 0 && e < 0.97 ? 26 : 5;
                while (carry * rate >= 1) {
                    carry -= 1.0 / rate;
                    if (e > 0 && e < 0.97) {
                        // yb is the edge height, dropping from 40 to 0. rr = sqrt(1600 − yb²) is
                        // the dome's horizontal radius at that height, since 1600 = VEIL_R². For
                        // example, at e = 0.5: yb = 20 and rr ≈ 34.6.
                        double yb = VEIL_R * (1 - e);
                        double rr = Math.sqrt(Math.max(0, 1600 - yb * yb));
                        // Angles between 0.05π and 0.95π keep the drips on the half circle that
                        // watch draws, away from its two ends.
                        double a = rnd(Math.PI * 0.05, Math.PI * 0.95);
                        add(Math.cos(a) * rr, yb, VEIL_Z - Math.sin(a) * rr,
                                0, rnd(-2.0, 0.0), 0, rnd(1.2, 2.0), rnd(0.25, 0.5),
                                INK, 0xFF020306, -26.0);
                    } else {
                        add(rnd(-30, 30), rnd(8, 30), rnd(20, 60), rnd(-0.4, 0.4),
                                rnd(-0.20, 0.30), rnd(-0.4, 0.4), rnd(2.0, 4.0), rnd(1.0, 2.0),
                                MOTE, 0xFF7BE3EE, 0);
                    }
                }
            }
            case 2 -> { // sparks off the dome shell; a burst when it closes at 3.25
                // Sparks come at 34 per second while the dome is forming (0.5 to 3.25 s), and at 6
                // per second before and after.
                double rate = t > 0.5 && t < 3.25 ? 34 : 6;
                while (carry * rate >= 1) {
                    carry -= 1.0 / rate;
                    double a = rnd(0, Math.PI * 2);
                    double b = rnd(0.1, 1.0);
                    double r = 8.0;
                    // b is the vertical cosine on a sphere of radius 8 centred 1 unit below the
                    // ground, and sqrt(1 − b²) is the horizontal radius at that height.
                    double x = Math.cos(a) * Math.sqrt(1 - b * b) * r;
                    double y = -1.0 + b * r;
                    double z = Math.sin(a) * Math.sqrt(1 - b * b) * r;
                    // y = −1 + 8b is negative only when b < 0.125. Those picks are discarded after
                    // carry has been spent, which slightly thins the rate.
                    if (y < 0) continue; // only the shell above the ground
                    add(x, y, z, x * 0.05, rnd(0.10, 0.50), z * 0.05,
                            rnd(0.6, 1.2), rnd(1.0, 1.8), SPARK, 0xFF9CC4FF, 0.0);
                }
                // This holds only on the frame whose step, from t − dt to t, contains 3.25. The
                // burst therefore fires once per episode, and never on the zero-dt first frame.
                if (t > 3.25 && t - dt <= 3.25) {
                    for (int i = 0; i < 110; i++) {
                        double a = rnd(0, Math.PI * 2), b = rnd(0.15, 1.0), v = rnd(4, 11);
                        add(Math.cos(a) * 8 * Math.sqrt(1 - b * b), -1 + b * 8,
                                Math.sin(a) * 8 * Math.sqrt(1 - b * b),
                                Math.cos(a) * v, rnd(1.0, 5.0), Math.sin(a) * v,
                                rnd(0.8, 1.6), rnd(1.4, 2.6), SPARK, i % 3 == 0 ? 0xFFFFFFFF : 0xFF7EADF6, -3.0);
                    }
                }
            }
            case 3 -> { // motes off the womb's surface, thicker after 3.6
                // The rate doubles from 16 to 34 per second at 3.6 s, and 40% of the later motes
                // take the paler colour.
                double rate = t > 3.6 ? 34 : 16;
                while (carry * rate >= 1) {
                    carry -= 1.0 / rate;
                    // Points on a stretched sphere centred at (0, 7.5, 16), with radius 3.3 across
                    // and 4.4 up: the same centre the incident callout points to.
                    double a = rnd(0, Math.PI * 2), b = rnd(-1, 1);
                    double x = Math.cos(a) * 3.3 * Math.sqrt(1 - b * b);
                    double y = 7.5 + b * 4.4;
                    double z = 16 + Math.sin(a) * 3.3 * Math.sqrt(1 - b * b);
                    add(x, y, z, x * 0.04, rnd(0.30, 1.10), rnd(-0.10, 0.10),
                            rnd(1.6, 3.0), rnd(1.0, 2.0), MOTE,
                            t > 3.6 && random.nextDouble() < 0.4 ? 0xFFF4E4FF : 0xFFB08CFF, -0.05);
                }
            }
            case 4 -> { // sparks swirl inward until 2.0, then embers rise and a burst erupts
                if (t < 2.0) {
                    // The rate ramps from 30 per second at 0 s to 110 per second at the 2.0 s
                    // discharge.
                    double rate = 30 + t * 40;
                    while (carry * rate >= 1) {
                        carry -= 1.0 / rate;
                        // The lifetime r / v × 0.95 ends each spark before it reaches the centre.
                        // For example, r = 10 and v = 5 give 1.9 s, after moving 9.5 units inward,
                        // ignoring the sideways swirl component.
                        double a = rnd(0, Math.PI * 2), r = rnd(7, 12), v = rnd(5, 9);
                        // inward with a swirl; the lifetime ends just short of the center
                        add(Math.cos(a) * r, rnd(0.0, 2.5), Math.sin(a) * r,
                                -Math.cos(a) * v - Math.sin(a) * 2.0, rnd(-0.4, 0.2), -Math.sin(a) * v + Math.cos(a) * 2.0,
                                r / v * 0.95, rnd(1.2, 2.0), SPARK, random.nextDouble() < 0.8 ? 0xFFF0B070 : 0xFF9CC0FF, 0);
                    }
                } else {
                    double rate = 10;
                    while (carry * rate >= 1) {
                        carry -= 1.0 / rate;
                        add(rnd(-3, 3), rnd(0.0, 1.0), rnd(-3, 3), rnd(-0.3, 0.3),
                                rnd(0.5, 1.4), rnd(-0.3, 0.3), rnd(1.5, 3.0), rnd(1.0, 1.8), MOTE, 0xFFFF3040, -0.1);
                    }
                }
                // Uses the same single-frame crossing test as grade 2's burst. b starts at −0.2,
                // so a few of the 170 sparks leave slightly downward before gravity −8 pulls them
                // all down.
                if (t > 2.0 && t - dt <= 2.0) {
                    for (int i = 0; i < 170; i++) {
                        double a = rnd(0, Math.PI * 2), b = rnd(-0.2, 1.0), v = rnd(8, 26);
                        add(0, 0.6, 0, Math.cos(a) * Math.sqrt(1 - b * b) * v, b * v,
                                Math.sin(a) * Math.sqrt(1 - b * b) * v, rnd(0.5, 1.3), rnd(1.4, 2.8),
                                SPARK, i % 4 == 0 ? 0xFFFFE0C0 : 0xFFFF2A3C, -8.0);
                    }
                }
            }
            case 5 -> { // charge around the sorcerer, sparks along the cut, then falling debris
                double[] so = sorcerer();
                // This is a probability, not a rate: at 60 fps, dt × 30 is about 0.5, which
                // averages roughly 30 motes per second between 1.1 s and the cut.
                if (t > 1.1 && t < G1_CUT && random.nextDouble() < dt * 30) {
                    add(so[0] + rnd(-0.6, 0.6), so[1] + rnd(0.0, 1.5), so[2] + rnd(-0.6, 0.6),
                            rnd(-0.4, 0.4), rnd(1.0, 3.0), rnd(-0.4, 0.4), rnd(0.6, 1.2),
                            rnd(1.2, 2.0), MOTE, 0xFFBFE4FF, 0.0);
                }
                // 110 sparks at the cut, spread along the slash line by u between −40 and 40, and
                // set 8 to 12 units nearer than CUT_AT on the z axis.
                if (t > G1_CUT && t - dt <= G1_CUT) {
                    for (int i = 0; i < 110; i++) {
                        double u = rnd(-40, 40);
                        add(CUT_AT[0] + CUT_D[0] * u, CUT_AT[1] + CUT_D[1] * u, CUT_AT[2] - rnd(8, 12),
                                rnd(-10, 10), rnd(-6, 12), rnd(-10, 2), rnd(0.5, 1.2),
                                rnd(2.0, 4.0), SPARK, i % 3 == 0 ? 0xFFFFFFFF : 0xFFFFE0A0, -8.0);
                    }
                }
                // Debris falls for 3.4 s from the dust beat. The rate starts at 110 per second and
                // fades to 0 between 5.25 s and 6.45 s.
                if (t > G1_DUST && t < G1_DUST + 3.4) {
                    double rate = 110 * (1.0 - smooth(5.25, G1_DUST + 3.4, t));
                    while (carry * rate >= 1) {
                        carry -= 1.0 / rate;
                        double a = rnd(0, Math.PI * 2), b = rnd(-1, 1), r = Math.sqrt(1 - b * b);
                        // An ellipsoid centred at (0, 60, 146), with half-widths of 18 across, 48
                        // up and 15 deep. Above y = 90, half the points are spread 1.9 times
                        // wider.
                        double x = Math.cos(a) * r * 18, y = 60 + b * 48, z = 146 + Math.sin(a) * r * 15;
                        if (y > 90 && random.nextBoolean()) x *= 1.9;
                        add(x, y, z, rnd(-3, 5), rnd(3, 9), rnd(-3, 1), rnd(2.5, 4.5), rnd(0.5, 1.1),
                                SHARD, random.nextDouble() < 0.85 ? 0xFF0B0709 : 0xFF2A1418, 1.2);
                        if (random.nextDouble() < 0.15) {
                            add(x, y, z, rnd(-2, 2), rnd(2, 5), 0, rnd(0.6, 1.2), rnd(1.4, 2.4), SPARK, 0xFFFF8A40, 0);
                        }
                    }
                } else {
                    // Outside the dust window the accumulator is cleared. Otherwise, at 3.05 s,
                    // carry would hold about 3 s, and at rate 110 that would try to spawn over 300
                    // shards in one frame.
                    carry = 0;
                }
            }
            case 6 -> { // the glyph shower, thinning as the warp ends
                // warp is 1 until 1.5 s and 0 from 2.1 s; the rate falls from 170 to 30 per second
                // across that window.
                double warp = 1.0 - smooth(1.5, 2.1, t);
                double rate = 30 + 140 * warp;
                while (carry * rate >= 1) {
                    carry -= 1.0 / rate;
                    // Glyph entry layout: angle, radial offset 0.4 to 3.5, depth 18 to 30, the
                    // character code stored as a double, and a speed factor 0 to 1 that also picks
                    // the colour.
                    glyphs.add(new double[]{rnd(0, Math.PI * 2), rnd(0.4, 3.5), rnd(18, 30),
                            GLYPHS.charAt(random.nextInt(GLYPHS.length())), rnd(0, 1)});
                    // Past 260 glyphs, the oldest entry (index 0) is dropped, so the list stays at
                    // 260.
                    if (glyphs.size() > 260) glyphs.remove(0);
                }
            }
            // Grade 7 returned earlier, and any other unlisted grade spawns nothing here.
            default -> { }
        }
    }

    // ------------------------------------------------------------------
    // Shot VIII - CALAMITY: four disasters manifest and converge on the eye.
    // ------------------------------------------------------------------

    private static final double[] ECL = {0, 215, 640};
    /**
     * The meteor falls from high behind and to the left down to ground level (y 0) at METEOR_TO,
     * which lies beside the flame omen's origin.
     */
    private static final double[] METEOR_FROM = {-440, 430, 780}, METEOR_TO = {-190, 0, 520};
    /** Each disaster's origin (world units). */
    private static final double[][] OMENS = {
            {-190, 40, 520}, {210, 80, 290}, {-285, 190, 560}, {0, 0, 95}
    };
    /**
     * The dome of grade 1 is centred at z = 135 with radius 40; the literal 1600 in the curtain
     * code is this radius squared.
     */
    private static final double VEIL_Z = 135, VEIL_R = 40;
    /**
     * Grade 5 beats in seconds: the hush before the cut, the cut itself, and the start of the
     * falling debris.
     */
    private static final double G1_HUSH = 2.15, G1_CUT = 2.6, G1_DUST = 3.05;
    private static double[] meteorAt(double t) {
        // k is the flight fraction, clamped to 0..1 and raised to the power 1.6, so the meteor
        // speeds up as it falls. Halfway through the flight, at 3.75 s, it has covered only
        // 0.5^1.6 ≈ 0.33 of the path.
        double k = Math.pow(Math.max(0, Math.min(1, (t - C_METEOR) / (C_IMPACT - C_METEOR))), 1.6);
        return new double[]{METEOR_FROM[0] + (METEOR_TO[0] - METEOR_FROM[0]) * k,
                METEOR_FROM[1] + (METEOR_TO[1] - METEOR_FROM[1]) * k,
                METEOR_FROM[2] + (METEOR_TO[2] - METEOR_FROM[2]) * k};
    }

    /**
     * Each rule spawns with probability dt × rate per frame instead of draining carry, so at 60
     * fps the counts only average to the stated rates.
     */
    private static void emitCalamity(double t, double dt) {
        // Embers rising from the ground throughout.
        for (int i = 0; i < 3; i++) if (random.nextDouble() < dt * 40) add(
                rnd(-90, 90), rnd(0, 4), rnd(30, 170), rnd(-1.5, 1.5), rnd(3, 8), rnd(-1, 1),
                rnd(3.0, 5.0), rnd(1.0, 2.2), MOTE, random.nextDouble() < 0.7 ? 0xFFFF6A2A : 0xFFFFB050, -0.2);
        // Ash falls at about 14 per second on average, with no gravity, so its downward velocity
        // stays constant.
        if (random.nextDouble() < dt * 14) add( // drifting ash
                rnd(-60, 60), rnd(20, 50), rnd(30, 120), rnd(-0.5, 0.5), rnd(-3.0, -1.5), 0,
                rnd(4, 7), rnd(0.8, 1.4), MOTE, 0xFF8A7C80, 0);
        // Meteor trail.
        if (t > C_METEOR && t < C_IMPACT) for (int i = 0; i < 4; i++) {
            // Each frame spawns four sparks at points up to 0.08 s back along the path, which
            // stretches the trail behind the meteor.
            double[] m = meteorAt(t - rnd(0, 0.08));
            add(m[0], m[1], m[2], rnd(-12, 12), rnd(-6, 14), rnd(-12, 12),
                    rnd(0.4, 1.0), rnd(3.0, 6.0), SPARK, i % 2 == 0 ? 0xFFFFD090 : 0xFFFF6A20, -10.0);
        }
        // Single-frame crossing test at impact: 120 sparks from the landing point, thrown up at 40
        // to 140 units per second and pulled back by gravity −60.
        if (t > C_IMPACT && t - dt <= C_IMPACT) for (int i = 0; i < 120; i++) { // impact burst
            double a = rnd(0, Math.PI * 2), v = rnd(30, 110);
            add(METEOR_TO[0], 4, METEOR_TO[2], Math.cos(a) * v * 0.6, rnd(40, 140), Math.sin(a) * v * 0.6,
                    rnd(1.0, 2.4), rnd(4.0, 8.0), SPARK, i % 3 == 0 ? 0xFFFFE0B0 : 0xFFFF5020, -60.0);
        }
        // Tide spray along the rising wave.
        if (t > 4.7 && t < 7.5 && random.nextDouble() < dt * 30) {
            // The wave height follows an ease that started at C_TIDE, but spray only begins at 4.7
            // s, once the wave has risen. Drops start at 85% to 100% of the current height.
            double x = rnd(120, 340), rise = DefenseFx.ease((t - C_TIDE) / 1.8) * 95;
            add(x, rise * rnd(0.85, 1.0), 290, rnd(-6, 6), rnd(4, 14), rnd(-10, -2),
                    rnd(1.0, 2.0), rnd(3.0, 6.0), MOTE, 0xFFD8E2EA, -6.0);
        }
        // Blight spores inside the growing mass.
        if (t > C_BLIGHT + 0.6 && random.nextDouble() < dt * 20) {
            // The blight mass grows for 2 s from C_BLIGHT up to 300 units; spores start 0.6 s in,
            // scattered across 80% of the current width.
            double grow = DefenseFx.ease((t - C_BLIGHT) / 2.0) * 300;
            add(-285 + rnd(-grow * 0.4, grow * 0.4), grow * rnd(0.4, 0.9), 560, rnd(-3, 3),
                    rnd(2, 8), 0, rnd(2.0, 4.0), rnd(3, 6), MOTE, 0xFF6CFFC4, 0);
        }
        // Quake: ground shards thrown up at 5.3.
        if (t > C_QUAKE && t - dt <= C_QUAKE) for (int i = 0; i < 70; i++) {
            // 70 shards are thrown from a ground disc of radius 40 around z 95, squashed to 0.6 in
            // depth. The shard kind is drawn opaque.
            double a = rnd(0, Math.PI * 2), r = rnd(0, 40);
            add(Math.cos(a) * r, 0.5, 95 + Math.sin(a) * r * 0.6,
                    Math.cos(a) * rnd(2, 10), rnd(8, 24), Math.sin(a) * rnd(2, 10),
                    rnd(1.5, 3.0), rnd(0.6, 1.6), SHARD, 0xFF140606, -26.0);
        }
        // Quake: sparks from the widening ground crack.
        if (t > C_QUAKE && t < 7.8 && random.nextDouble() < dt * 50) {
            // The crack radius eases out to 80 over the 1.2 s after the quake, so sparks appear
            // ever farther from the centre until 7.8 s.
            double a = rnd(0, Math.PI * 2), r = rnd(0, 80) * DefenseFx.ease((t - C_QUAKE) / 1.2);
            add(Math.cos(a) * r, 0, 95 + Math.sin(a) * r, 0, rnd(4, 12), 0,
                    rnd(0.6, 1.2), rnd(1.5, 3.0), SPARK, 0xFFFF7A30, -4.0);
        }
        // Convergence: streaks from each disaster's origin into the eye, arriving at end of life.
        if (t > C_CONVERGE && t < C_EYE) for (int k = 0; k < 4; k++) if (random.nextDouble() < dt * 32) {
            // Omen index k picks both the origin and the colour below; the four entries are the
            // flame, tide, blight and quake origins, in that order.
            double[] o = OMENS[k];
            double x = o[0] + rnd(-20, 20), y = o[1] + rnd(0, 30), z = o[2] + rnd(-10, 10);
            double dx = ECL[0] - x, dy = ECL[1] - y, dz = ECL[2] - z;
            // The lifetime d / v makes a streak die as it arrives at the eye. For example, from
            // near the quake origin (0, 0, 95), d ≈ 586, and at v = 300 it lives about 1.95 s.
            // Streaks have no gravity and no damping, so the path stays straight.
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz), v = rnd(260, 420);
            // Colour by omen index: the same order as OMENS and the label names in calamity.
            int[] cols = {0xFFFF7A30, 0xFFCDE4F0, 0xFF6CFFC4, 0xFFFF4A2A};
            add(x, y, z, dx / d * v, dy / d * v, dz / d * v, d / v, rnd(3, 5), STREAK, cols[k], 0);
        }
    }

    /** Ages, integrates and retires motes; advances the glyph shower for grade 6. */
    private static void step(double dt, int missionGrade) {
        // Walking backwards lets remove(i) drop retired motes without skipping the element that
        // shifts into the freed index.
        for (int i = motes.size() - 1; i >= 0; i--) {
            double[] p = motes.get(i);
            // The age increment and the life test share one expression: a mote reaching its
            // lifetime on this frame is removed before it moves.
            if ((p[6] += dt) >= p[7]) {
                motes.remove(i);
                continue;
            }
            // Gravity acts on the vertical velocity only, and negative values pull down. Positive
            // values, such as the debris's 1.2, push up.
            p[4] += p[11] * dt; // gravity
            // Sparks lose horizontal speed by a factor of 0.25 per second, independent of frame
            // rate: after 1 s, only a quarter is left. Vertical speed is untouched.
            if (p[9] == 3) { p[3] *= Math.pow(0.25, dt); p[5] *= Math.pow(0.25, dt); } // sparks lose horizontal speed
            p[0] += p[3] * dt;
            p[1] += p[4] * dt;
            p[2] += p[5] * dt;
            // Spin advances 4 radians per second; only shards use it when drawn.
            p[12] += dt * 4;
        }
        if (missionGrade == 6) {
            // Uses last, which the caller set to this frame's clock just before calling step, so
            // the glyph speed follows the same warp curve as the spawn rate.
            double warp = 1.0 - smooth(1.5, 2.1, last);
            double speed = 6 + 70 * warp;
            for (int i = glyphs.size() - 1; i >= 0; i--) {
                double[] q = glyphs.get(i);
                // Depth shrinks at 6 to 76 units per second, times 0.6 to 1.6 per glyph. A glyph
                // is dropped once it is closer than 0.8, before designation would divide by a tiny
                // depth.
                q[2] -= dt * speed * (0.6 + q[4]);
                if (q[2] < 0.8) glyphs.remove(i);
            }
        }
    }

    /**
     * Two passes: the opaque ink and shard shapes first with normal blending, then every glowing
     * shape between beginGlow and endGlow, so glows always layer over the dark shapes.
     */
    private static void drawMotes(GuiGraphics graphics) {
        // Opaque kinds first: ink droplets and shards.
        for (double[] p : motes) {
            int kind = (int) p[9];
            if (kind != INK && kind != SHARD) continue;
            double[] s = at(p[0], p[1], p[2]);
            // Points whose third projected component is below 0.5 are skipped. The fourth
            // component is the per-point size factor used to scale widths and radii.
            if (s[2] < 0.5) continue;
            double f = p[6] / p[7];
            // Alpha stays at 1 for the first two thirds of life, then falls linearly: at f = 0.8
            // it is (1 − 0.8) × 3 = 0.6.
            double a = Math.min(1.0, (1.0 - f) * 3.0);
            if (kind == INK) {
                // The ink streak grows with falling speed and projected size. For example, with vy
                // −20 and size factor 10, it is 20 × 10 × 0.03 = 6 px, never less than 2.
                double len = Math.max(2.0, -p[4] * s[3] * 0.03);
                TechniqueSigilArt.stroke(graphics, s[0], s[1] - len, s[0], s[1],
                        Math.max(1.2, p[8] * s[3] * 0.5), DefenseFx.alpha(0xFF020306, 0.9 * a));
            } else { // a spinning splinter
                // The shard's four points form a diamond rotated by its spin, with the cross axis
                // at 60% of the long axis.
                double r = Math.max(1.5, p[8] * s[3]);
                double c = Math.cos(p[12]), sn = Math.sin(p[12]);
                DefenseFx.poly(graphics, DefenseFx.alpha((int) p[10], 0.95 * a),
                        s[0] + c * r, s[1] + sn * r, s[0] - sn * r * .6, s[1] + c * r * .6,
                        s[0] - c * r, s[1] - sn * r, s[0] + sn * r * .6, s[1] - c * r * .6);
            }
        }
        // Glowing kinds: motes, sparks, ink highlights and streaks.
        DefenseFx.beginGlow(graphics);
        for (double[] p : motes) {
            int kind = (int) p[9];
            double[] s = at(p[0], p[1], p[2]);
            if (s[2] < 0.5) continue;
            // fade is a sine over the life fraction: 0 at birth and death, 1 halfway through.
            double f = p[6] / p[7], fade = Math.sin(Math.PI * Math.min(1.0, f));
            int color = (int) p[10];
            if (kind == MOTE) {
                // The mote's radius grows with its projected size factor, capped at 1.6 times p[8]
                // and never under 1.2 px. A halo three times as wide is drawn at lower alpha.
                double r = Math.max(1.2, p[8] * Math.min(1.6, s[3] * 0.06));
                DefenseFx.dot(s[0], s[1], r * 3.0, DefenseFx.alpha(color, 0.22 * fade));
                DefenseFx.dot(s[0], s[1], r, DefenseFx.alpha(color, 0.85 * fade));
            } else if (kind == SPARK) {
                // The spark tail is the position 0.04 s back along the current velocity, so faster
                // sparks draw longer lines.
                double[] b = at(p[0] - p[3] * 0.04, p[1] - p[4] * 0.04, p[2] - p[5] * 0.04);
                DefenseFx.line(b[0], b[1], s[0], s[1], p[8] * 1.3, DefenseFx.alpha(color, 0.9 * (1 - f)));
                DefenseFx.dot(s[0], s[1], p[8] * 1.6, DefenseFx.alpha(color, 0.5 * (1 - f)));
            } else if (kind == INK) {
                // Ink droplets also get a faint cyan highlight in the glow pass, on top of their
                // dark stroke from the first pass.
                DefenseFx.dot(s[0], s[1], 2.2, DefenseFx.alpha(0xFF7BE3EE, 0.25 * (1 - f)));
            } else if (kind == STREAK) { // tail-to-head trail with a white head
                double[] b = at(p[0] - p[3] * 0.06, p[1] - p[4] * 0.06, p[2] - p[5] * 0.06);
                // Streaks fade in over their first 0.25 s and fade out quadratically toward the
                // end of life, so the white head is dim as it reaches the eye.
                double a = Math.min(1.0, p[6] * 4.0) * (1 - f * f);
                DefenseFx.line(b[0], b[1], s[0], s[1], 3.4, DefenseFx.alpha(color, 0.9 * a));
                DefenseFx.dot(s[0], s[1], 3.0, DefenseFx.alpha(0xFFFFFFFF, 0.5 * a));
            }
        }
        DefenseFx.endGlow();
    }

    // ------------------------------------------------------------------
    // Projected primitives.
    // ------------------------------------------------------------------

    /** The trail's world x at depth z (two summed waves). */
    private static double trailX(double z) {
        // Two summed sines; for example, at z = 0 the trail sits at x = 0. The motes, rings, trail
        // line and lock target all call this, so they stay on one path.
        return 0.9 * Math.sin(z * 0.22) + 0.3 * Math.sin(z * 0.61);
    }

    /** A horizontal (x,z)-plane ring at height y. */
    private static void ring3(double x, double y, double z, double r, int segs, double width, int color) {
        // segs + 1 points close the ring by repeating the angle 2π. A segment is drawn only when
        // both ends have a third projected component above 0.3, so parts near or behind the camera
        // are dropped.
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

    // ------------------------------------------------------------------
    // The shots.
    // ------------------------------------------------------------------

    // SHOT I: posts along the trail, the residue rings, and the target lock.
    private static void survey(GuiGraphics g, Font font, double t) {
        // Alternating posts on both sides of the trail, drawn far to near.
        for (int k = 7; k >= 0; k--) {
            // Posts alternate sides by parity, 6.5 units apart from z 2 to z 47.5. The loop runs
            // from k = 7 down, so nearer posts are drawn over farther ones.
            double side = k % 2 == 0 ? 1 : -1, z = 2 + k * 6.5;
            double[] foot = at(3.7 * side + side * 0.55, 0, z);
            double[] top = at(3.7 * side + side * 0.55, 3.55, z);
            double[] head = at(3.7 * side, 3.5, z);
            if (foot[2] < 0.5) continue;
            // The stroke width scales with the foot's projected size, never under 1 px; the arm
            // and crossbar use fixed fractions of it.
            double w = Math.max(1.0, 0.09 * foot[3]);
            // post, arm, crossbar
            TechniqueSigilArt.stroke(g, foot[0], foot[1], top[0], top[1], w, 0xFF06080B);
            TechniqueSigilArt.stroke(g, top[0], top[1], head[0], head[1], w * 0.8, 0xFF06080B);
            TechniqueSigilArt.stroke(g, head[0] - w * 1.6, head[1], head[0] + w * 1.6, head[1], w * 1.1, 0xFF0B0E12);
        }
        DefenseFx.beginGlow(g);
        // Rings expanding along the trail: age = time - activation of step i.
        for (int i = 0; i <= 42; i++) {
            // Step i's ring lives for 1.3 s from its activation, growing from radius 0.25 to about
            // 1.7 while its alpha fades to 0.
            double age = t - (0.7 + 0.085 * i);
            if (age < 0 || age > 1.3) continue;
            double z = 3 + i * 0.9, side = i % 2 == 0 ? 1 : -1;
            ring3(trailX(z) + side * 0.2, 0.02, z, 0.25 + age * 1.1, 28, 1.4,
                    DefenseFx.alpha(0xFF86D5AE, 0.55 * (1 - age / 1.3)));
        }
        // Trail line growing behind the rings.
        double lit = t - 0.7;
        double[] prev = null;
        // The number of trail points follows the same 0.085 s schedule as the rings. For example,
        // at t = 2.0, lit = 1.3 gives 15, so points 0 to 15 are joined; the count is capped at 42.
        int reached = (int) Math.min(42, Math.max(0, lit / 0.085));
        for (int i = 0; i <= reached; i++) {
            double z = 3 + i * 0.9;
            double[] p = at(trailX(z), 0.03, z);
            if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.0, DefenseFx.alpha(0xFF86D5AE, 0.22));
            prev = p;
        }
        // Lock brackets closing on the source at the trail's end, then the reading.
        double lock = DefenseFx.ease((t - 4.4) / 0.5);
        // The lock target sits at z = 41, just past the last trail step (42 × 0.9 + 3 = 40.8),
        // slightly above the ground.
        double[] e = at(trailX(41), 0.55, 41);
        if (lock > 0) {
            // The bracket half-size shrinks from 46 px at lock 0 to 16 px at lock 1, and each
            // corner has 7 px arms.
            double s = 46 - 30 * lock, a = 0.9 * lock;
            int c = DefenseFx.alpha(0xFF86D5AE, a);
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
                DefenseFx.line(e[0] + sx * s, e[1] + sy * s, e[0] + sx * (s - 7), e[1] + sy * s, 1.5, c);
                DefenseFx.line(e[0] + sx * s, e[1] + sy * s, e[0] + sx * s, e[1] + sy * (s - 7), 1.5, c);
            }
            DefenseFx.line(e[0] + s + 4, e[1], e[0] + s + 38, e[1] - 22, 1.0,
                    DefenseFx.alpha(0xFF86D5AE, 0.6 * lock)); // leader to the label
        }
        DefenseFx.endGlow();
        // The label starts fading in once lock passes 0.6 and is fully opaque at lock 1. Alphas of
        // 8 or less are skipped via the early return.
        if (lock > 0.6) {
            int a = (int) (255 * Math.min(1.0, (lock - 0.6) / 0.4));
            if (a <= 8) return;
            double s = 46 - 30 * lock;
            g.m_280056_(font, "RESIDUAL SOURCE", (int) (e[0] + s + 42), (int) (e[1] - 30), (a << 24) | 0x86D5AE, false);
            // The distance readout counts down from 38.4 at 0.7 per second after 4.4 s; for
            // example, at 6.4 s it shows 37.0.
            g.m_280056_(font, "GRADE 4  /  " + String.format(Locale.ROOT, "%.1f", 38.4 - (t - 4.4) * 0.7) + " M",
                    (int) (e[0] + s + 42), (int) (e[1] - 19), (a << 24) | 0x9FB6AE, false);
        }
    }

    // SHOT II: the curtain descends, and the chant types in.
    private static void watch(GuiGraphics g, Font font, int width, double t) {
        double e = DefenseFx.ease((t - 0.9) / 2.9);
        DefenseFx.beginGlow(g);
        // The edge is drawn only while the curtain moves (e < 0.99), using the same height and
        // radius formula as the ink drips.
        if (e > 0 && e < 0.99) {
            // The curtain's leading edge: a half circle of the dome at the current height.
            double yb = VEIL_R * (1 - e), rr = Math.sqrt(Math.max(0, 1600 - yb * yb));
            double[] prev = null;
            // 97 points give 96 segments over half a circle. Each segment gets a wide faint pass
            // and a thin bright pass.
            for (int i = 0; i <= 96; i++) {
                double a = Math.PI * i / 96.0;
                double[] p = at(Math.cos(a) * rr, yb, VEIL_Z - Math.sin(a) * rr);
                if (prev != null) {
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 5.0, DefenseFx.alpha(0xFF77DCE7, 0.12));
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.4, DefenseFx.alpha(0xFF9CF0F6, 0.8));
                }
                prev = p;
            }
        }
        DefenseFx.endGlow();
        // The chant, two lines revealed in turn, dimming after 4.4.
        String[] chant = {"EMERGE FROM THE DARKNESS, BLACKER THAN BLACK.", "CLEANSE WHAT IS IMPURE."};
        for (int i = 0; i < 2; i++) {
            double start = 1.0 + i * 1.25, u = (t - start) / 1.1;
            if (u <= 0) continue;
            // After 4.4 s both lines dim linearly, bottoming out at 0.35 at about 5.18 s.
            double dim = t > 4.4 ? Math.max(0.35, 1 - (t - 4.4) / 1.2) : 1;
            // The width is measured with the same spacing and scale passed to spaced, so the line
            // is centred on the panel.
            int width2 = spacedWidth(font, chant[i], 2.0, 1.25);
            spaced(g, font, chant[i], width / 2.0 - width2 / 2.0,
                    96 + i * 18, DefenseFx.alpha(0xFFD8F6FA, 0.9 * dim), 2.0, 1.25, u);
        }
    }

    // SHOT III: pillars rise with their papers, threads link them, then the barrier closes.
    /** One talisman in the screen plane: cream body, script stroke, red seal. */
    private static void paper(GuiGraphics g, double x, double y, double z, double lean, double size, double a) {
        // Does nothing when the paper's centre fails the depth test or its alpha is near 0;
        // otherwise the paper is sized by the centre's projected size factor.
        double[] c = at(x, y, z);
        if (c[2] < 0.5 || a <= 0.01) return;
        double hw = 0.22 * size * c[3], hh = 0.55 * size * c[3];
        double cs = Math.cos(lean), sn = Math.sin(lean);
        // The corner offsets are rotated by lean in screen space, so the paper tilts in the screen
        // plane rather than in world space.
        double[][] q = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        double[] p = new double[8];
        for (int i = 0; i < 4; i++) {
            p[i * 2] = c[0] + q[i][0] * cs - q[i][1] * sn;
            p[i * 2 + 1] = c[1] + q[i][0] * sn + q[i][1] * cs;
        }
        DefenseFx.poly(g, DefenseFx.alpha(0xFFE9DFC6, 0.92 * a), p);
        // The script stroke runs along the rotated vertical axis, from 35% above the centre to 80%
        // below, with a width of 30% of the half-width.
        TechniqueSigilArt.stroke(g, c[0] + hh * 0.35 * sn, c[1] - hh * 0.35 * cs, // vertical script
                c[0] - hh * 0.80 * sn, c[1] + hh * 0.80 * cs, Math.max(1, hw * 0.30),
                DefenseFx.alpha(0xFF2A1A18, 0.65 * a));
        // The seal bar crosses the upper part of the paper at 60% of the half-height, spanning 70%
        // of the half-width on each side.
        TechniqueSigilArt.stroke(g, c[0] - hw * .7 * cs + hh * .6 * sn, c[1] - hw * .7 * sn - hh * .6 * cs, // red seal, upper
                c[0] + hw * .7 * cs + hh * .6 * sn, c[1] + hw * .7 * sn - hh * .6 * cs,
                Math.max(1.2, hh * 0.12), DefenseFx.alpha(0xFFB8232E, 0.9 * a));
    }

    private static void boundary(GuiGraphics g, double t) {
        // A Gaussian pulse centred on 3.25 s. At 3.5 s it is e^-1 ≈ 0.37, and about 0.5 s away it
        // is close to 0.
        double flash = Math.exp(-Math.pow((t - 3.25) * 4.0, 2));
        double[][] pillars = {{13, 13}, {-13, 13}, {13, -13}, {-13, -13}};
        double pillarH = 8.5;
        DefenseFx.beginGlow(g);
        for (int k = 0; k < 4; k++) {
            // Pillar k starts rising at 0.2 + 0.15k s and takes 0.8 s to reach its full 8.5
            // height.
            double rise = DefenseFx.ease((t - 0.2 - k * 0.15) / 0.8);
            if (rise <= 0) continue;
            double[] b = at(pillars[k][0], 0, pillars[k][1]);
            double[] top = at(pillars[k][0], pillarH * rise, pillars[k][1]);
            // Fades pillars whose base is near the camera: a third projected component of 16 or
            // below hides them, 22 or above shows them fully, and 19 gives 0.5.
            double clear = Math.min(1.0, Math.max(0, (b[2] - 16) / 6)); // pillars close to the lens fade out
            if (clear <= 0) continue;
            DefenseFx.beam(b[0], b[1], top[0], top[1], 1.6, 0xFF7EADF6, 0.8 * clear);
            // The thread from the pillar top to the crown above the center.
            double thread = DefenseFx.ease((t - 1.6 - k * 0.12) / 0.7);
            // The thread grows from the pillar top toward a crown point above the centre, starting
            // at 1.6 + 0.12k s. The flash thickens and brightens it at the close.
            if (thread > 0) {
                double[] crown = at(0, 7.0, 0);
                double ex = top[0] + (crown[0] - top[0]) * thread;
                double ey = top[1] + (crown[1] - top[1]) * thread;
                DefenseFx.line(top[0], top[1], ex, ey, 1.2 + flash * 2,
                        DefenseFx.alpha(0xFFBFD8FF, (0.45 + flash * 0.5) * clear));
            }
        }
        // Shock ring after the barrier closes.
        if (t > 3.25) ring3(0, 0.05, 0, (t - 3.25) * 10.0, 72, 2.5, DefenseFx.alpha(0xFFCFE2FF, 0.7 * Math.exp(-(t - 3.25) * 0.7)));
        DefenseFx.endGlow();
        // Papers stacked on each pillar.
        for (int k = 0; k < 4; k++) for (int j = 0; j < 5; j++) {
            // The pillar's clearance is recomputed for each paper, so the stacked papers vanish
            // together with their pillar.
            double clear = Math.min(1.0, Math.max(0, (at(pillars[k][0], 0, pillars[k][1])[2] - 16) / 6));
            // Paper j on pillar k appears at 0.5 + 0.15k + 0.12j s, stacking bottom to top 1.6
            // units apart.
            double a = DefenseFx.ease((t - 0.5 - k * 0.15 - j * 0.12) / 0.3) * clear;
            paper(g, pillars[k][0], 1.2 + j * 1.6, pillars[k][1], 0.05 * Math.sin(t * 2 + j + k), .7, a);
        }
        // Papers orbiting in to a ring around the center.
        for (int i = 0; i < 10; i++) {
            double arrive = DefenseFx.ease((t - 0.1 - i * 0.06) / 1.2);
            // Ten papers orbit at 0.35 radians per second. Their radius eases in from 23 to 11,
            // and the flash pulls them 1.5 units further in.
            double ang = i * Math.PI * 2 / 10 + t * 0.35, r = 11 + (1 - arrive) * 12 - flash * 1.5;
            // Papers close to the lens fade out.
            double[] c = at(Math.cos(ang) * r, 3.2 + Math.sin(t * 1.3 + i) * 1.1, Math.sin(ang) * r);
            // Like the pillars, orbiting papers fade when close: a third component of 14 or below
            // hides them and 19 or above shows them fully.
            double near = Math.min(1.0, Math.max(0, (c[2] - 14) / 5));
            paper(g, Math.cos(ang) * r, 3.2 + Math.sin(t * 1.3 + i) * 1.1, Math.sin(ang) * r,
                    0.25 * Math.sin(t * 2.2 + i * 1.7), .65, arrive * near);
        }
        // The flash dots use the final radius of 11, not the easing one; by 3.25 s each paper's
        // arrive has long reached 1, so the two coincide.
        if (flash > 0.02) { // the closing flash on each orbiting paper
            DefenseFx.beginGlow(g);
            for (int i = 0; i < 10; i++) {
                double ang = i * Math.PI * 2 / 10 + t * 0.35, r = 11 - flash * 1.5;
                double[] p = at(Math.cos(ang) * r, 3.2 + Math.sin(t * 1.3 + i) * 1.1, Math.sin(ang) * r);
                DefenseFx.dot(p[0], p[1], 14, DefenseFx.alpha(0xFFFFFFFF, 0.5 * flash));
            }
            DefenseFx.endGlow();
        }
    }

    /** Two-lobe heartbeat envelope with a 1.15 s period. */
    private static double beat(double t) {
        // x is the phase within a 1.15 s period; the second modulo keeps it in the range 0 to 1
        // for negative t. For example, at t = 1.2, x ≈ 0.0435 and the first lobe is about 0.986.
        double x = ((t / 1.15 % 1.0) + 1.0) % 1.0;
        // Two narrow Gaussians: a full lobe at phase 0.05 and a 0.6 lobe at 0.22, with near-zero
        // values between beats.
        return Math.exp(-Math.pow((x - 0.05) * 18, 2)) + 0.6 * Math.exp(-Math.pow((x - 0.22) * 18, 2));
    }

    // SHOT IV: the warning tape, the womb's callout, and the vital sign trace.
    private static void incident(GuiGraphics g, Font font, int width, int height, double t) {
        // The tape: a slanted striped band sliding in at the top right, with scrolling text.
        double in = DefenseFx.ease((t - 0.5) / 0.6);
        // The tape's transform is pushed and later popped; the translate and rotation apply only
        // to the band and its text.
        if (in > 0) {
            g.m_280168_().m_85836_();
            // Slides in from 300 px to the right of its rest position, which is 150 px from the
            // right edge and 58 px down.
            g.m_280168_().m_85837_(width - 150 + (1 - in) * 300, 58, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(0.52F));
            g.m_280509_(-260, -9, 260, 9, 0xFFE3C04A);
            // Dark stripes every 18 px scroll at 20 px per second; the offset wraps at 18, so the
            // pattern repeats seamlessly.
            for (int x = -270; x < 270; x += 18) {
                int o = (int) ((t * 20) % 18);
                TechniqueSigilArt.fill(g, 0xFF151012, x + o, -9, x + o + 8, -9, x + o - 2, 9, x + o - 10, 9);
            }
            g.m_280509_(-160, -6, 160, 6, 0xFFE3C04A);
            // scrolling warning text, one glyph at a time
            String warn = "CURSED WOMB  /  DO NOT APPROACH  /  ";
            // The text start scrolls left at 26 px per second and wraps at the warning's full
            // width, so the repeating text never shows a gap.
            double x = -150 - (t * 26) % font.m_92895_(warn);
            // The index wraps around the warning, so the loop keeps drawing copies until x passes
            // 150, the right end of the inner band.
            for (int i = 0; x < 150; i = (i + 1) % warn.length()) {
                String ch = warn.substring(i, i + 1);
                // Characters left of −152 only advance x, so the run starts just inside the band's
                // left edge.
                if (x > -152) g.m_280056_(font, ch, (int) x, -4, 0xFF151012, false);
                x += font.m_92895_(ch);
            }
            g.m_280168_().m_85849_();
        }
        // The callout anchors on a point at the upper left of the womb (centre near (0, 7.5, 16));
        // the leader then bends left by 160 px.
        double[] top = at(-3.4, 8.8, 16);
        double a = DefenseFx.ease((t - 1.2) / 0.6);
        DefenseFx.beginGlow(g);
        if (a > 0) {
            DefenseFx.line(top[0], top[1], top[0] - 34, top[1] - 26, 1.0, DefenseFx.alpha(0xFFA394EF, 0.7 * a));
            DefenseFx.line(top[0] - 34, top[1] - 26, top[0] - 160, top[1] - 26, 1.0, DefenseFx.alpha(0xFFA394EF, 0.7 * a));
            DefenseFx.dot(top[0], top[1], 4.0 + beat(t) * 4, DefenseFx.alpha(0xFFE9D8FF, 0.8 * a));
        }
        // Vital sign trace: 150 samples back in time, fading toward the tail.
        double x0 = width - 300, base = height - 70.0;
        double[] prev = null;
        // 151 samples, 1.8 px apart, span 270 px and 1.8 s of history (150 × 0.012). Alpha rises
        // toward the newest sample on the right.
        for (int i = 0; i <= 150; i++) {
            double x = x0 + i * 1.8;
            double ph = t - (150 - i) * 0.012;
            // The sine term adds a ripple of at most 0.4 px; the waveform itself comes from spike,
            // 30 px tall.
            double y = base - 30.0 * spike(ph) + 2.0 * Math.sin(ph * 40) * 0.2;
            if (prev != null) DefenseFx.line(prev[0], prev[1], x, y, 1.6,
                    DefenseFx.alpha(0xFFFF6A8A, 0.15 + 0.75 * i / 150.0));
            prev = new double[]{x, y};
        }
        // After the loop, prev holds the newest sample, where the trace's head is marked with a
        // soft dot and a white core.
        if (prev != null) {
            DefenseFx.dot(prev[0], prev[1], 7, DefenseFx.alpha(0xFFFF7A9A, 0.6));
            DefenseFx.dot(prev[0], prev[1], 2.5, 0xFFFFFFFF);
        }
        DefenseFx.endGlow();
        if (a > 0.3) {
            int al = (int) (255 * Math.min(1.0, (a - 0.3) / 0.7));
            // The percentage climbs from 86 at 1.2 s by 5.5 per second, reaching 100 near 3.75 s.
            // From 3.7 s the label switches to the breach text.
            double pct = Math.min(100.0, 86.0 + (t - 1.2) * 5.5);
            String label = t > 3.7 ? "GESTATION  /  BREACH"
                    : "GESTATION  /  " + String.format(Locale.ROOT, "%.1f%%", pct);
            g.m_280056_(font, label, (int) (top[0] - 160), (int) (top[1] - 38),
                    (al << 24) | (t > 3.7 && (int) (t * 6) % 2 == 0 ? 0xFF8AA6 : 0xD9CCFF), false); // BREACH blinks
        }
        g.m_280056_(font, "VITAL SIGN  /  UNBORN", (int) x0, (int) base + 12, 0x90FF8AA6, false);
    }

    /** ECG-like waveform: a main spike and a smaller echo per 1.15 s beat. */
    private static double spike(double t) {
        // Uses the same 1.15 s phase as beat, so the trace's spikes land on the callout's pulses.
        double x = ((t / 1.15 % 1.0) + 1.0) % 1.0;
        double s = 0;
        for (double c : new double[]{0.05, 0.22}) {
            double d = (x - c) * 60;
            // Each peak is a narrow Gaussian minus a smaller, wider dip 1.6 steps later, giving an
            // upstroke with an undershoot. The echo at 0.22 is scaled by 0.6.
            s += (c == 0.05 ? 1.0 : 0.6) * (Math.exp(-d * d) - 0.45 * Math.exp(-Math.pow(d - 1.6, 2) * 1.5));
        }
        return s;
    }

    // SHOT V: the charge builds, then the discharge: bolts, ground cracks and shock rings.
    private static void intervention(GuiGraphics g, double t) {
        // after is negative during the charge and counts seconds since the 2.0 s discharge
        // afterwards; every later branch is keyed on it.
        double after = t - 2.0;
        DefenseFx.beginGlow(g);
        if (after < 0) {
            // Arcs converging on the center while the charge builds.
            double c = smooth(0.0, 2.0, t);
            // All charge art is centred on the projection of (0, 0.6, 0), the same point the bolts
            // start from.
            double[] needleat = at(0, 0.6, 0);
            for (int i = 0; i < 6; i++) {
                // Each arc's radius cycles from 160 px down to 10 px. The cycle speeds up as
                // charge c grows, and i / 6 staggers the six arcs.
                double r = (1 - (t * (0.6 + c) + i / 6.0) % 1.0) * 150 + 10;
                double a0 = i * 1.7 + t * (2 + i * 0.3);
                DefenseFx.arc(needleat[0], needleat[1], r - 1.5, r + 1.5, a0, a0 + 1.4 + c, DefenseFx.alpha(0xFFF0B070, 0.5 * c), DefenseFx.alpha(0xFFF0B070, 0.0));
            }
            DefenseFx.dot(needleat[0], needleat[1], 10 + 40 * c * c, DefenseFx.alpha(0xFFFFD9A8, 0.35 * c));
        } else {
            // A dense volley right after the discharge, then occasional flickers.
            double live = after < 0.9 ? 1 : (Math.floorMod((long) (t * 14), 7) == 0 ? 0.6 : 0.0);
            // The first 0.9 s after the discharge is lit fully. After that, a frame is lit at 0.6
            // only when floor(t × 14) mod 7 is 0, which is one 1/14 s slot in every 0.5 s.
            if (live > 0) {
                // Bolt shapes are reseeded from a 15 Hz frame counter, so they hold still within
                // each 1/15 s and jump to new shapes between.
                long frame = (long) (t * 15);
                List<List<double[][]>> bolts = new ArrayList<>();
                int count = after < 0.9 ? 9 : 2;
                for (int i = 0; i < count; i++) {
                    // Each bolt's direction comes from its own seeded generator. The shared random
                    // is not touched, so drawing does not shift particle spawns.
                    java.util.Random r = new java.util.Random(frame * 31 + i);
                    double a = i * Math.PI * 2 / count + r.nextDouble() * 0.5, b = r.nextDouble() * 0.9 - 0.1;
                    double len = 5 + r.nextDouble() * 4;
                    double[] from = {0, 0.6, 0}, to = {Math.cos(a) * Math.sqrt(1 - b * b) * len, 0.6 + b * len, Math.sin(a) * Math.sqrt(1 - b * b) * len};
                    // bolt takes camera-relative points; here the anchor for grade 4 is at the
                    // origin, so the shot coordinates can be passed directly.
                    bolts.add(BlackFlashFx.bolt(cam, from, to, frame * 131 + i, 0.22, 3));
                }
                // The opening volley fades linearly over 1.1 s of after; the later flickers keep
                // the 0.6 from live.
                double fade = live * (after < 0.9 ? 1 - after / 1.1 : 1);
                for (List<double[][]> b : bolts) BlackFlashFx.boltGlow(b, 0xFFFF1E30, fade, 2.4);
                // Glow is ended before the cores are drawn and restarted after them, so each
                // bolt's halo is additive and its core uses normal blending.
                DefenseFx.endGlow();
                for (List<double[][]> b : bolts) BlackFlashFx.boltCore(g, b, fade, 2.4);
                DefenseFx.beginGlow(g);
            }
            // Ground cracks spreading from the center, cooling over time.
            java.util.Random cr = new java.util.Random(4242);
            // heat cools as e^(−0.9 × after). The hot pale colour below lasts while heat > 0.5,
            // which is until after ≈ 0.77 s.
            double heat = Math.exp(-after * 0.9);
            // The cracks reach full length 0.25 s after the discharge. The fixed seed above keeps
            // their shapes identical from frame to frame.
            double grow = DefenseFx.ease(after / 0.25);
            for (int i = 0; i < 14; i++) {
                // 14 cracks, evenly spaced, each 4 to 10 units long, walk 8 steps, with the angle
                // wobbling at each step.
                double a = i * Math.PI * 2 / 14 + cr.nextDouble() * 0.3, len = (4 + cr.nextDouble() * 6) * grow;
                double x = 0, z = 0;
                double[] prev = at(0, 0.02, 0);
                for (int j = 1; j <= 8; j++) {
                    a += (cr.nextDouble() - 0.5) * 0.5; // seeded wobble: stable from frame to frame
                    x += Math.cos(a) * len / 8;
                    z += Math.sin(a) * len / 8;
                    double[] p = at(x, 0.02, z);
                    double fade = 1 - j / 9.0; // fades toward the tip
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 5.0, DefenseFx.alpha(0xFFFF2A2A, (0.12 + 0.2 * heat) * fade));
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.4, DefenseFx.alpha(heat > 0.5 ? 0xFFFFE0C0 : 0xFFFF5040, (0.5 + 0.5 * heat) * fade));
                    prev = p;
                }
            }
            // Short bursts of small bolts every 1.35 s after 1.2 s.
            double phase = (after - 1.2) % 1.35;
            // Bursts occur in windows 0.16 s long starting at 1.2, 2.55, 3.9 s after the
            // discharge, and so on. The after > 1.2 test also keeps the phase non-negative.
            if (after > 1.2 && phase < 0.16) {
                // Glow is ended before building the small bolts; it is restarted around their glow
                // pass and once more after their cores.
                long frame = (long) (t * 20);
                DefenseFx.endGlow();
                List<List<double[][]>> small = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    // The seed mixes a 20 Hz frame counter with the burst index, so each burst
                    // gets fresh shapes that flicker within its 0.16 s.
                    java.util.Random r = new java.util.Random(frame * 13 + i + (long) ((after - 1.2) / 1.35) * 97);
                    double a = r.nextDouble() * Math.PI * 2, len = 2 + r.nextDouble() * 3;
                    small.add(BlackFlashFx.bolt(cam, new double[]{0, 0.6, 0},
                            new double[]{Math.cos(a) * len, 0.6 + r.nextDouble() * 2.5, Math.sin(a) * len},
                            frame * 7 + i, 0.25, 1));
                }
                DefenseFx.beginGlow(g);
                for (List<double[][]> b : small) BlackFlashFx.boltGlow(b, 0xFFFF1E30, 0.9, 1.6);
                DefenseFx.endGlow();
                for (List<double[][]> b : small) BlackFlashFx.boltCore(g, b, 0.9, 1.6);
                DefenseFx.beginGlow(g);
            }
            // shock rings
            ring3(0, 0.02, 0, after * 16, 80, 3.0, DefenseFx.alpha(0xFFFF3040, 0.7 * Math.exp(-after * 1.2)));
            // A second, slower ring with a different colour; both rings grow linearly with after
            // while their alphas decay.
            ring3(0, 0.02, 0, after * 9, 64, 1.5, DefenseFx.alpha(0xFFFFC0A0, 0.5 * Math.exp(-after * 1.6)));
        }
        DefenseFx.endGlow();
    }

    // SHOT VI: the sorcerer charges, the single cut lands, the curse is exorcised.
    private static final double[] CUT_AT = {0, 72, 150};
    /**
     * A direction of length about 1 (0.835² + 0.55² ≈ 0.9997). The cut is drawn 400 units along it
     * each way, and the sparks spread along it.
     */
    private static final double[] CUT_D = {0.835, 0.55, 0};
    private static final double CURSE_S = 1.5;

    /** Hash of x to [0, 1). */
    private static double h11(double x) {
        // Takes the fractional part of a scaled sine, giving a value in the range 0 to 1 that is
        // fixed for each x.
        double v = Math.sin(x * 127.1 + 3.7) * 43758.5453;
        return v - Math.floor(v);
    }

    /** The sorcerer's standing point. */
    private static double[] sorcerer() {
        // z is fixed at 90, so the cell index floor(90 / 12) = 7 never changes and the point is
        // the same on every call. Its height comes from the hash of cell 7 + 17.
        double z = 90;
        double seg = Math.floor(z / 12.0);
        return new double[]{-23.2, 38 + h11(seg + 17) * 55, z};
    }

    private static void executive(GuiGraphics g, Font font, int width, int height, double t) {
        double[] s = sorcerer();
        double[] foot = at(s[0], s[1], s[2]);
        double k = foot[3];
        // charge eases from 0 at 1.1 s to 1 at the cut; spent then decays at rate 1.2, so the aura
        // fades after the cut.
        double charge = smooth(1.1, G1_CUT, t);
        double spent = t > G1_CUT ? Math.exp(-(t - G1_CUT) * 1.2) : 1;
        if (foot[2] > 0.5) {
            // The sorcerer's silhouette: body, flowing coat and head.
            double hgt = Math.max(1.9 * k, 13);
            double wd = hgt * 0.26;
            double sway = Math.sin(t * 7) * hgt * 0.06;
            int dark = 0xFF050508;
            // Body: a trapezoid from the feet up to 80% of the height.
            TechniqueSigilArt.fill(g, dark, foot[0] - wd * 0.5, foot[1], foot[0] + wd * 0.5, foot[1],
                    foot[0] + wd * 0.45, foot[1] - hgt * 0.8, foot[0] - wd * 0.45, foot[1] - hgt * 0.8);
            // Coat: a quad flaring to the left of the body, with its trailing corner swaying at 7
            // radians per second.
            TechniqueSigilArt.fill(g, dark, foot[0] - wd * 0.45, foot[1] - hgt * 0.8, foot[0] + wd * 0.45,
                    foot[1] - hgt * 0.8, foot[0] + wd * 0.2, foot[1] - hgt * 0.3, foot[0] - wd * 1.3 - sway,
                    foot[1] - hgt * 0.15);
            DefenseFx.solidArc(g, foot[0], foot[1] - hgt * 0.9, 0.0, wd * 0.32, 0.0, Math.PI * 2, dark);
            DefenseFx.beginGlow(g);
            // The aura is drawn only while the charge has built and not yet been spent, above
            // 0.01.
            double aura = charge * spent;
            if (aura > 0.01) {
                DefenseFx.dot(foot[0], foot[1] - hgt * 0.5, hgt * (1.5 + charge * 2.5),
                        DefenseFx.alpha(0xFFA8D8FF, 0.35 * aura));
                DefenseFx.dot(foot[0], foot[1] - hgt * 0.5, hgt * 0.8, DefenseFx.alpha(0xFFFFFFFF, 0.5 * aura));
                for (int i = 0; i < 6; i++) {
                    double a = t * 3 + i * 1.05;
                    double r = hgt * (0.8 + 0.4 * Math.sin(t * 5 + i));
                    DefenseFx.line(foot[0] + Math.cos(a) * r * 0.6, foot[1] - hgt * 0.5 + Math.sin(a) * r,
                            foot[0] + Math.cos(a) * r * 0.2, foot[1] - hgt * (1.2 + 0.3 * Math.sin(t * 9 + i)), 1.4,
                            DefenseFx.alpha(0xFFBFE4FF, 0.6 * aura));
                }
            }
            DefenseFx.endGlow();
        }
        // Anchor for the curse's lock brackets and label, above the cut point.
        double[] head = at(0, 90, 141);
        double lock = DefenseFx.ease((t - 0.8) / 0.5);
        // gone eases in over 0.4 s starting 1.6 s after the dust beat (4.65 s); it drives the
        // exorcised label.
        double gone = DefenseFx.ease((t - G1_DUST - 1.6) / 0.4);
        DefenseFx.beginGlow(g);
        // Lock brackets on the curse until the cut.
        if (lock > 0 && t < G1_CUT) {
            // The bracket half-size shrinks from 90 to 60 as lock eases in. It is scaled by k / 7,
            // but never below 0.4 times.
            double r = (90 - 30 * lock) * Math.max(0.4, k / 7.0);
            double a = 0.85 * lock;
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
                DefenseFx.line(head[0] + sx * r, head[1] + sy * r, head[0] + sx * (r - 14), head[1] + sy * r, 1.6,
                        DefenseFx.alpha(0xFFE1C777, a));
                DefenseFx.line(head[0] + sx * r, head[1] + sy * r, head[0] + sx * r, head[1] + sy * (r - 14), 1.6,
                        DefenseFx.alpha(0xFFE1C777, a));
            }
            DefenseFx.line(head[0] + r + 4, head[1] - r, head[0] + r + 40, head[1] - r - 26, 1.0,
                    DefenseFx.alpha(0xFFE1C777, 0.7 * lock));
        }
        // The cut: a diagonal slash drawn in 0.07 s, then fading.
        if (t > G1_CUT) {
            double u = t - G1_CUT;
            // The slash is drawn from end p0 toward p1 over 0.07 s, then held at full length while
            // fade decays at rate 3.2.
            double draw = Math.min(1.0, u / 0.07);
            double fade = Math.exp(-u * 3.2);
            // The cut line's ends are 400 units either side of CUT_AT along CUT_D; projected, they
            // run well past the panel edges.
            double[] p0 = at(CUT_AT[0] - CUT_D[0] * 400, CUT_AT[1] - CUT_D[1] * 400, CUT_AT[2]);
            double[] p1 = at(CUT_AT[0] + CUT_D[0] * 400, CUT_AT[1] + CUT_D[1] * 400, CUT_AT[2]);
            double ex = p0[0] + (p1[0] - p0[0]) * draw;
            double ey = p0[1] + (p1[1] - p0[1]) * draw;
            DefenseFx.line(p0[0], p0[1], ex, ey, 26, DefenseFx.alpha(0xFFFFE9B8, 0.18 * fade));
            DefenseFx.line(p0[0], p0[1], ex, ey, 5, DefenseFx.alpha(0xFFFFF4DC, 0.9 * fade));
            DefenseFx.line(p0[0], p0[1], ex, ey, 1.4, DefenseFx.alpha(0xFFFFFFFF, Math.min(1.0, fade * 1.5)));
            // A fading link from the sorcerer's midpoint to the cut's centre joins the figure to
            // the slash.
            double[] c = at(CUT_AT[0], CUT_AT[1], CUT_AT[2]);
            DefenseFx.line(foot[0], foot[1] - 1.9 * k * 0.5, c[0], c[1], 3.0,
                    DefenseFx.alpha(0xFFBFE4FF, 0.5 * Math.exp(-u * 6)));
        }
        DefenseFx.endGlow();
        // Before the cut, label alpha follows lock; after it, gone. Between 2.6 s and 4.65 s, gone
        // is 0, so no label is drawn.
        int la = (int) (255 * (t < G1_CUT ? lock : gone));
        if (la > 8) {
            // Places the label with the same bracket geometry, taking whichever of lock or gone is
            // larger.
            double r = (90 - 30 * Math.max(lock, gone)) * Math.max(0.4, k / 7.0);
            double lx = head[0] + r + 44, ly = head[1] - r - 36;
            if (t < G1_CUT) {
                g.m_280056_(font, "CLASSIFICATION  /  GRADE 1 CURSE", (int) lx, (int) ly, (la << 24) | 0xE1C777, false);
                // The eye count climbs 16 per second and stops at 38, reached near 2.38 s.
                g.m_280056_(font, "OPEN EYES  /  " + Math.min(38, (int) (t * 16)), (int) lx, (int) ly + 11,
                        (la << 24) | 0xB8A57A, false);
            } else {
                // spaced uses gone both for alpha and as the reveal, so the word fades in and
                // wipes in together.
                spaced(g, font, "EXORCISED", lx, ly - 2, DefenseFx.alpha(0xFFFFF4DC, gone), 3.0, 1.4, gone);
                g.m_280056_(font, "ONE SORCERER  /  ONE CUT", (int) lx, (int) ly + 14, (la << 24) | 0xB8A57A, false);
            }
        }
        // The sorcerer's callout, shown from 1.3 s until shortly after the cut.
        double sl = DefenseFx.ease((t - 1.3) / 0.5) * (1 - DefenseFx.ease((t - G1_DUST) / 0.6));
        // The callout fades in from 1.3 s and out over 0.6 s from the dust beat. It is skipped
        // when the foot fails the depth test.
        if (sl > 0.05 && foot[2] > 0.5) {
            DefenseFx.beginGlow(g);
            DefenseFx.line(foot[0], foot[1] - 1.9 * k, foot[0] - 30, foot[1] - 1.9 * k - 30, 1.0,
                    DefenseFx.alpha(0xFFBFE4FF, 0.7 * sl));
            DefenseFx.line(foot[0] - 30, foot[1] - 1.9 * k - 30, foot[0] - 130, foot[1] - 1.9 * k - 30, 1.0,
                    DefenseFx.alpha(0xFFBFE4FF, 0.7 * sl));
            DefenseFx.endGlow();
            g.m_280056_(font, "SORCERER  /  GRADE 1", (int) foot[0] - 130, (int) (foot[1] - 1.9 * k - 42),
                    ((int) (255 * sl) << 24) | 0xD6ECFF, false);
        }
    }

    // SHOT VII: the glyph warp, then the rings and orbiting points once it settles.
    private static void designation(GuiGraphics g, Font font, int width, int height, double t) {
        // Uses the same warp curve as emit and step for this grade, so the glyph fade and the ring
        // reveal switch together.
        double warp = 1.0 - smooth(1.5, 2.1, t);
        for (double[] q : glyphs) {
            // Glyphs skip at(): each is placed directly from its angle and radial offset, scaled
            // by focal / depth, and tripled around the current screen centre.
            double sx = cam.cx() + Math.cos(q[0]) * q[1] * cam.focal() / q[2] * 3.0;
            double sy = cam.cy() + Math.sin(q[0]) * q[1] * cam.focal() / q[2] * 3.0;
            // Culled beyond 20 px outside the left and right edges, and within 20 px of the top
            // and bottom edges.
            if (sx < -20 || sx > width + 20 || sy < 20 || sy > height - 20) continue;
            // near is 0 at depth 30 and rises as a glyph approaches; alpha is full once near
            // reaches 0.4, which is depth 18.
            double near = 1.0 - q[2] / 30.0;
            double a = Math.min(1.0, near * 2.5) * (0.55 + 0.45 * warp);
            // Text scale is 14 / depth, clamped to the range 0.8 to 4. For example, depth 7 gives
            // 2, and depths from 17.5 up all give 0.8.
            float scale = (float) Math.max(0.8, Math.min(4.0, 14.0 / q[2]));
            int col = q[4] < 0.5 ? 0xFFE9A6D6 : 0xFFA9C6FF;
            if (a < 0.05) continue;
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(sx, sy, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            // The stored character code is cast back to a char and drawn centred on the glyph's
            // screen position.
            g.m_280056_(font, String.valueOf((char) (int) q[3]), -3, -4, DefenseFx.alpha(col, a), false);
            g.m_280168_().m_85849_();
        }
        // The rings and orbit points appear as warp falls below 1 and are fully shown once it
        // reaches 0 at 2.1 s.
        if (warp < 1.0) {
            DefenseFx.beginGlow(g);
            double show = 1.0 - warp;
            for (int i = 0; i < 3; i++) {
                ring3(0, 0, 0, 11 + i * 3.5, 120, 1.0, DefenseFx.alpha(0xFFE599CE, 0.12 * show));
            }
            for (int i = 0; i < 40; i++) {
                // The step 2.39996 is the golden angle in radians, which spreads 40 points around
                // the circle without bunching.
                double a = i * 2.39996 + t * (0.2 + i % 5 * 0.04);
                double r = 9 + i % 7 * 1.6;
                double[] p = at(Math.cos(a) * r, Math.sin(i * 1.3 + t) * 0.3, Math.sin(a) * r);
                DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(i % 2 == 0 ? 0xFFFFD6F0 : 0xFFC8DAFF, 0.8 * show));
            }
            DefenseFx.endGlow();
        }
    }

    // SHOT VIII: ripples converging on the eye, the break, the bolts and the disaster labels.
    private static void calamity(GuiGraphics g, Font font, int width, int height, double t) {
        // The eye's screen radius is 150 world units times its projected size factor; the ripples
        // and rings are sized from it.
        double[] eye = at(ECL[0], ECL[1], ECL[2]);
        double er = 150.0 * eye[3];
        DefenseFx.beginGlow(g);
        // Ripples contracting toward the eye during the convergence.
        if (t > C_CONVERGE && t < C_EYE + 0.3) {
            double c = smooth(C_CONVERGE, C_EYE, t);
            for (int i = 0; i < 4; i++) {
                // u cycles each ripple from the outside in. Its radius runs from 6.2 to 1.2 times
                // the eye radius, speeding up as convergence c grows.
                double u = ((t - C_CONVERGE) * (0.6 + c) + i / 4.0) % 1.0;
                double r2 = er * (1.2 + (1 - u) * 5), a = 0.5 * u * (1 - c * 0.3);
                DefenseFx.arc(eye[0], eye[1], r2 - 1.5, r2 + 1.5, 0, Math.PI * 2,
                        DefenseFx.alpha(0xFFFF3A2A, a), DefenseFx.alpha(0xFFFF3A2A, 0.0));
            }
        }
        // Two rings racing outward after the eye opens.
        if (t > C_EYE) {
            double u = t - C_EYE;
            for (int i = 0; i < 2; i++) {
                // Two rings leave the eye at 900 and 1400 px per second, fading at rate 1.6.
                double r2 = er + u * (900 + i * 500);
                DefenseFx.arc(eye[0], eye[1], r2 - 3, r2 + 3, 0, Math.PI * 2,
                        DefenseFx.alpha(i == 0 ? 0xFFFFD0C0 : 0xFFFF3A2A, 0.6 * Math.exp(-u * 1.6)), DefenseFx.alpha(0xFFFF3A2A, 0.0));
            }
        }
        DefenseFx.endGlow();
        // Lightning around the eye from 7.2 s: one bolt flashing every 0.55 s.
        if (t > C_CRACK) {
            // Time after C_CRACK is cut into 0.55 s slots; a bolt is shown in the first 0.16 s of
            // each slot.
            long slot = (long) ((t - C_CRACK) / 0.55);
            double phase = (t - C_CRACK) % 0.55;
            if (phase < 0.16) {
                // The slot's seed fixes the bolt's endpoints for the whole flash, while the seed
                // passed to bolt changes at 30 Hz, so its shape jitters between fixed ends.
                java.util.Random r = new java.util.Random(slot * 7919L + 11);
                double a0 = r.nextDouble() * Math.PI * 2, a1 = a0 + (r.nextDouble() - 0.5) * 1.4;
                double r0 = 165 + r.nextDouble() * 60, r1 = 280 + r.nextDouble() * 220;
                double[] from = {ECL[0] + Math.cos(a0) * r0, ECL[1] + Math.sin(a0) * r0 * 0.7, ECL[2]};
                // The bolt ends 40 units nearer than the eye and never below height 40.
                double[] to = {ECL[0] + Math.cos(a1) * r1, Math.max(40, ECL[1] + Math.sin(a1) * r1 * 0.7), ECL[2] - 40};
                // bolt() takes camera-relative points, so the shot anchor is subtracted here
                java.util.List<double[][]> bolt = BlackFlashFx.bolt(cam, new double[]{from[0] - tx, from[1] - ty, from[2] - tz},
                        new double[]{to[0] - tx, to[1] - ty, to[2] - tz}, slot * 31 + (long) (t * 30), 0.18, 3);
                // Full brightness for the first 0.05 s of each flash, then 0.55 for the rest.
                double fl = phase < 0.05 ? 1 : 0.55;
                DefenseFx.beginGlow(g);
                BlackFlashFx.boltGlow(bolt, 0xFFFF2A20, fl, 2.2);
                DefenseFx.endGlow();
                BlackFlashFx.boltCore(g, bolt, fl * 0.85, 2.2);
            }
        }
        // Labels for the four disasters, each appearing at its moment and fading at the convergence.
        String[] names = {"FLAME", "TIDE", "BLIGHT", "QUAKE"};
        // Each label appears shortly before its disaster's main moment: 4.3 s, 4.5 s, 5.4 s and
        // 5.6 s.
        double[] when = {4.6 - 0.3, 4.8 - 0.3, 5.8 - 0.4, 6.0 - 0.4};
        for (int k = 0; k < 4; k++) {
            // All four labels fade out together, from the start of convergence at 6.5 s to 7.3 s.
            double a = DefenseFx.ease((t - when[k]) / 0.4) * (1 - smooth(C_CONVERGE, 7.3, t));
            if (a < 0.03) continue;
            // The label's anchor dot sits 20 units above each origin, except quake, whose origin
            // is on the ground.
            double[] o = at(OMENS[k][0], OMENS[k][1] + (k == 3 ? 0 : 20), OMENS[k][2]);
            // The label position is clamped inside the panel: x between 40 and width − 120, y
            // between 96 and height − 80. This keeps it clear of the letterbox and the card.
            double lx = Math.max(40, Math.min(width - 120, o[0] + (k == 1 ? -60 : 40)));
            double ly = Math.max(96, Math.min(height - 80, k == 3 ? o[1] - 70 : o[1] - 40));
            DefenseFx.beginGlow(g);
            DefenseFx.dot(o[0], o[1], 4, DefenseFx.alpha(0xFFFFB0A0, 0.9 * a));
            DefenseFx.line(o[0], o[1], lx, ly, 1.0, DefenseFx.alpha(0xFFFF6A5A, 0.7 * a));
            DefenseFx.line(lx, ly, lx + 70, ly, 1.0, DefenseFx.alpha(0xFFFF6A5A, 0.7 * a));
            DefenseFx.endGlow();
            spaced(g, font, names[k], lx + 4, ly - 11, DefenseFx.alpha(0xFFFFD6CC, a), 3.0, 1.0, a);
            spaced(g, font, "DISASTER  0" + (k + 1), lx + 4, ly + 4, DefenseFx.alpha(0xFFB07068, 0.8 * a), 1.5, 0.75, a);
        }
    }

    /** Grade-8 card: header and phase caption, the glitching CALAMITY title, the broken seal, the quote, warning and prompt. */
    private static void calamityCard(GuiGraphics g, Font font, int width, int height, double t) {
        // The header fades in from 0.9 s over 0.6 s; below 0.03 the whole header block is skipped.
        double head = DefenseFx.ease((t - 0.9) / 0.6);
        if (head > 0.03) {
            spaced(g, font, "JUJUTSU HEADQUARTERS  /  SEALED RECORD", 36, 46, DefenseFx.alpha(0xFFB9A4AA, 0.55 * head), 1.5, 1.0, head);
            String[] phases = {"CALAMITY ARCHIVE  /  SEALED", "FOUR DISASTERS  /  MANIFESTING",
                    "THREAT MODEL  /  EXCEEDED", "NO UPPER BOUND"};
            double[] starts = {0.9, C_METEOR, C_CONVERGE, C_EYE};
            // The caption phase is chosen from the current time against the eye, convergence and
            // meteor beats, in that order, so the latest beat passed wins.
            int i = t >= C_EYE ? 3 : t >= C_CONVERGE ? 2 : t >= C_METEOR ? 1 : 0;
            // Each caption wipes in over 0.5 s from the start of its own phase.
            double u = DefenseFx.ease((t - starts[i]) / 0.5);
            spaced(g, font, phases[i], 36, 58, DefenseFx.alpha(i == 3 ? 0xFFFF5A4A : 0xFFDC5C76, 0.95 * head), 1.5, 1.0, u);
            // A 1 px rule under the header grows to 220 px wide as the header fades in.
            g.m_280509_(36, 71, 36 + (int) (220 * head), 72, DefenseFx.alpha(0xFFDC5C76, 0.45 * head));
        }
        int base = height - 150;
        // Dark gradient behind the title block.
        double scrim = DefenseFx.ease((t - C_TITLE + 0.6) / 0.8);
        // The dark gradient spans from 70 px above the title block down to the bottom letterbox,
        // starting 0.6 s before the title.
        if (scrim > 0) g.m_280024_(0, base - 70, width, height - 36, 0, DefenseFx.alpha(0xFF000000, 0.75 * scrim));
        double u = t - C_TITLE;
        if (u > 0) {
            // The title: colour-split ghosts, jitter and glitch rows that settle over 0.8 s.
            String title = "CALAMITY";
            float sc = 4.2f;
            int tw = spacedWidth(font, title, 6.0, sc);
            double x = width / 2.0 - tw / 2.0, y = base - 18;
            // split falls from 1 to 0 over the first 0.8 s of the title and drives the colour
            // ghosts, jitter and glitch rows.
            double split = Math.max(0, 1 - u / 0.8);
            // Seeded from a 24 Hz counter, so the glitch offsets hold for 1/24 s and then jump.
            Random glitch = new Random((long) (t * 24));
            if (split > 0) {
                // Red and cyan copies are offset up to 6 px each way plus a random jitter. Both
                // vanish when split reaches 0.
                spaced(g, font, title, x + 6 * split + glitch.nextGaussian() * 3 * split, y, DefenseFx.alpha(0xFFFF2030, 0.8 * split), 6.0, sc, 1.0);
                spaced(g, font, title, x - 6 * split + glitch.nextGaussian() * 3 * split, y, DefenseFx.alpha(0xFF30E0FF, 0.6 * split), 6.0, sc, 1.0);
            }
            double a = Math.min(1.0, u / 0.12);
            g.m_280168_().m_85836_();
            // The main title shakes sideways only while split is above 0; its alpha reaches 1
            // after 0.12 s.
            g.m_280168_().m_85837_(glitch.nextGaussian() * 4 * split, 0, 0);
            spaced(g, font, title, x, y, DefenseFx.alpha(0xFFF4E6EA, a), 6.0, sc, 1.0);
            g.m_280168_().m_85849_();
            // The glitch rows run only while split > 0.2, which is the first 0.64 s. Four random
            // bands, 2 to 5 px tall, cross the title area.
            if (split > 0.2) for (int i = 0; i < 4; i++) {
                int sy = (int) (y + glitch.nextDouble() * 34), sh = 2 + glitch.nextInt(4);
                g.m_280509_((int) x - 20, sy, (int) (x + tw + 20), sy + sh, DefenseFx.alpha(glitch.nextBoolean() ? 0xFFFF2030 : 0xFF000000, 0.5 * split));
            }
            // Gloss sweep + underline.
            DefenseFx.beginGlow(g);
            // The gloss sweep crosses the title between 0.3 s and 1.0 s after it appears.
            double sweep = (u - 0.3) / 0.7;
            if (sweep > 0 && sweep < 1) DefenseFx.line(x - 20 + sweep * (tw + 40) - 12, y + 38, x - 20 + sweep * (tw + 40) + 12, y - 4, 22, DefenseFx.alpha(0xFFFFFFFF, 0.22));
            // The underline grows outward from the centre over 0.6 s to 60 px past each side of
            // the title.
            DefenseFx.line(width / 2.0 - Math.min(1, u / 0.6) * (tw / 2.0 + 60), y + 42, width / 2.0 + Math.min(1, u / 0.6) * (tw / 2.0 + 60), y + 42, 1.2, DefenseFx.alpha(0xFFDC5C76, 0.8));
            DefenseFx.endGlow();
            // The subline wipes in from 0.35 s after the title, over 0.5 s.
            double sub = DefenseFx.ease((u - 0.35) / 0.5);
            if (sub > 0.03) {
                String line = "GRADE  /  MISSION ARCHIVE 08";
                int lw = spacedWidth(font, line, 3.0, 1.0);
                spaced(g, font, line, width / 2.0 - lw / 2.0, y + 50, DefenseFx.alpha(0xFFDC5C76, sub), 3.0, 1.0, sub);
            }
            // The seal sits 50 px right of the title, inside the title block, so it appears only
            // once the title has appeared.
            sealBroken(g, font, x + tw + 50, y + 14, t); // right of the title
        }
        // The quote, typed in and wrapped.
        double type = Math.max(0, (t - 10.1) * 44);
        // Typed at 44 characters per second from 10.1 s and wrapped to 440 px.
        String quote = "When one's sense of self is unbreakable, they ascend beyond sorcery. They become a calamity.";
        if (type > 0) {
            // left is the number of characters still to show; each line takes at most that many.
            int left = (int) type;
            int row = 0;
            for (String line : wrap(font, quote, 440)) {
                if (left <= 0) break;
                String shown = line.substring(0, Math.min(line.length(), left));
                // Each line is centred on its full width, not on its typed part, so the text does
                // not shift as it types.
                g.m_280056_(font, shown, width / 2 - font.m_92895_(line) / 2, base + 52 + row * 11, 0xFFC9B5BB, false);
                // Subtracting one extra character accounts for the space that wrap removed between
                // lines. For example, with 50 typed and a 45-character first line, 4 characters
                // show on the second.
                left -= line.length() + 1;
                row++;
            }
        }
        // Blinking warning.
        double warn = DefenseFx.ease((t - 10.8) / 0.4);
        if (warn > 0.03) {
            String s1 = "SURVIVAL ESTIMATE  /  UNAVAILABLE";
            int sw = spacedWidth(font, s1, 1.5, 1.0);
            // Blinks at 2.2 Hz between full alpha and 0.45.
            double blink = (int) (t * 2.2) % 2 == 0 ? 1.0 : 0.45;
            spaced(g, font, s1, width - 36 - sw, height - 56, DefenseFx.alpha(0xFFFF4A3A, warn * blink), 1.5, 1.0, 1.0);
        }
        // Pulsing prompt.
        double prompt = DefenseFx.ease((t - 11.2) / 0.6);
        if (prompt > 0.03) {
            // The prompt pulses between 0.3 and 1.0 of its faded-in alpha.
            double pulse = 0.65 + 0.35 * Math.sin(t * 3);
            String p = "SPACE  CONTINUE          ESC  CLOSE";
            int pw = spacedWidth(font, p, 2.0, 1.0);
            spaced(g, font, p, width / 2.0 - pw / 2.0, height - 22, DefenseFx.alpha(0xFF9A8890, prompt * pulse), 2.0, 1.0, 1.0);
        }
    }

    /** The broken seal: slams in at 9.75 s, then splits into two halves along a jagged crack. */
    private static void sealBroken(GuiGraphics g, Font font, double x, double y, double t) {
        double u = t - C_SEAL;
        if (u < 0) return;
        // Overshoot slam from 2.4x, then a damped wobble.
        double s = u < 0.16 ? 2.4 - 1.4 * DefenseFx.ease(u / 0.16) : 1.0 + 0.05 * Math.exp(-(u - 0.16) * 12) * Math.sin((u - 0.16) * 45);
        // split eases from 0 to 3 px over 0.6 s, starting 0.5 s after the slam.
        double split = DefenseFx.ease((u - 0.5) / 0.6) * 3.0; // how far the halves move apart
        // R is the seal's half-size in unscaled pixels, so the seal is 44 px across before the
        // slam scale.
        int red = 0xFFE0303E, R = 22;
        // Each half fills only the pixels on its side of the crack.
        for (int half = 0; half < 2; half++) {
            g.m_280168_().m_85836_();
            // The two halves move in opposite directions, with the vertical offset at 60% of the
            // horizontal one, and tilt apart by 0.01 per pixel of split.
            g.m_280168_().m_85837_(x + (half == 0 ? -split : split), y + (half == 0 ? -split * 0.6 : split * 0.6), 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (-0.10 + (half == 0 ? -1 : 1) * split * 0.010)));
            g.m_280168_().m_85841_((float) s, (float) s, 1);
            // The crack is a five-point polyline from the left edge to the right edge; crack()
            // gives its height at each column.
            double[][] crack = {{-R, R * 0.3}, {-R * 0.3, R * 0.1}, {0, -R * 0.2}, {R * 0.35, R * 0.05}, {R, -R * 0.35}};
            // Fills 2 × 1 pixel cells across the square. Each half keeps only the cells on its
            // side of the crack, so the two halves never overlap.
            for (int yy = -R; yy < R; yy++) for (int xx = -R; xx < R; xx += 2) {
                double cy = crack(crack, xx);
                boolean upper = yy < cy;
                if (upper != (half == 0)) continue;
                boolean rim = Math.abs(xx) >= R - 3 || Math.abs(yy) >= R - 3 || Math.abs(xx) >= R - 7 && Math.abs(xx) <= R - 6 || Math.abs(yy) >= R - 7 && Math.abs(yy) <= R - 6;
                g.m_280509_(xx, yy, xx + 2, yy + 1, rim ? red : 0xF0080406);
            }
            g.m_280168_().m_85849_();
        }
        // The number on top.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) (1.7 * s), (float) (1.7 * s), 1);
        g.m_280056_(font, "08", -font.m_92895_("08") / 2, -4, DefenseFx.alpha(0xFFFF6A5A, Math.min(1.0, u / 0.10)), false);
        g.m_280168_().m_85849_();
        DefenseFx.beginGlow(g);
        // Glow along the crack once the halves part.
        if (split > 0) {
            // The glow runs straight between the crack's two end points rather than following its
            // bends.
            double[] p0 = {x - R, y + R * 0.3}, p1 = {x + R, y - R * 0.35};
            DefenseFx.line(p0[0], p0[1], p1[0], p1[1], 6.0, DefenseFx.alpha(red, 0.5 * Math.min(1.0, split)));
        }
        // Landing flash.
        if (u < 0.5) {
            // The landing flash starts at radius 60 and grows while fading to nothing over 0.5 s.
            DefenseFx.dot(x, y, 60 * (1 + u * 2), DefenseFx.alpha(red, 0.4 * (1 - u / 0.5)));
        }
        DefenseFx.endGlow();
    }

    /** Word-wraps text to the given pixel width. */
    private static List<String> wrap(Font font, String text, int width) {
        // Splits on single spaces and fills each line greedily by measured width; a single word
        // wider than the limit still gets a line of its own.
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The line is flushed before it would exceed the width, so the word that does not fit
            // starts the next line.
            if (line.length() > 0 && font.m_92895_(line + " " + word) > width) { out.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // The last partial line is always added; empty input yields one empty string, since split
        // returns the empty text as its only word.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Piecewise-linear vertical coordinate of the crack path at a horizontal coordinate. */
    private static double crack(double[][] pts, double x) {
        // Finds the first segment whose right end is at or past x and interpolates within it. For
        // example, at x = 0 it returns −0.2R.
        for (int i = 1; i < pts.length; i++) if (x <= pts[i][0]) {
            double k = (x - pts[i - 1][0]) / (pts[i][0] - pts[i - 1][0]);
            return pts[i - 1][1] + (pts[i][1] - pts[i - 1][1]) * k;
        }
        // Past the last point, the height is held at the final point's height.
        return pts[pts.length - 1][1];
    }

    // ------------------------------------------------------------------
    // The grade card: header + teletype title + epigraph + grade stamp.
    // Timeline: 0.7 header -> 2.9 title teletype -> 3.55 stamp slam -> 3.8 epigraph type -> 5.2 prompt.
    // ------------------------------------------------------------------

    /** Time of the stamp slam; the same for every grade. */
    private static double stampAt(int missionGrade) {
        // Returns 3.55 for every grade; shake and stamp both read it, so the kick and the slam
        // stay in sync.
        return 3.55;
    }

    private static void card(GuiGraphics graphics, Font font, int width, int height, int missionGrade,
                             double t, int color) {
        // The header fades in from 0.7 s; the archive number is the grade plus 1, as two digits
        // (grade 0 shows 01).
        double head = DefenseFx.ease((t - 0.7) / 0.6);
        if (head > 0.03) {
            spaced(graphics, font, "TOKYO PREFECTURAL JUJUTSU HIGH SCHOOL", 36, 46,
                    DefenseFx.alpha(0xFFB9C6D6, 0.6 * head), 1.5, 1.0, head);
            spaced(graphics, font, "MISSION ARCHIVE " + String.format(Locale.ROOT, "%02d", missionGrade + 1)
                            + "   /   " + ARCHIVES[missionGrade].toUpperCase(Locale.ROOT),
                    36, 58, DefenseFx.alpha(color, 0.9 * head), 1.5, 1.0, head);
            graphics.m_280509_(36, 71, 36 + (int) (220 * head), 72, DefenseFx.alpha(color, 0.45 * head));
        }

        // The codename baseline sits 154 px above the bottom, clear of the 36 px letterbox and the
        // prompt.
        int base = height - 154; // codename baseline
        // A soft scrim behind the lines, fading out to the right.
        double scrim = DefenseFx.ease((t - 2.6) / 0.8);
        // Fourteen strips 36 px wide (504 px in all), each with less alpha than the one before,
        // fade the scrim out to the right.
        if (scrim > 0) for (int i = 0; i < 14; i++) {
            graphics.m_280024_(i * 36, base - 40, i * 36 + 36, height - 36, 0,
                    DefenseFx.alpha(0xFF000000, 0.62 * scrim * (1 - i / 14.0)));
        }

        // The codename teletypes in with a decode flicker.
        String name = MissionCatalog.GRADES[missionGrade].toUpperCase(Locale.ROOT);
        // nt is the time since the codename started at 2.9 s; the rule, letters and gloss all key
        // on it.
        double nt = t - 2.9;
        int nameW = 0;
        if (nt > 0) {
            graphics.m_280509_(36, base - 10, 36 + (int) (Math.min(1.0, nt / 0.5) * 300), base - 9,
                    DefenseFx.alpha(color, 0.6)); // header rule
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Character i settles at 0.35 + 0.08i s (0.35 s for the first, 1.15 s for the
                // eleventh). For the 0.5 s before that it cycles through a fixed 31-character set,
                // and earlier it is blank.
                double settle = 0.35 + i * 0.08;
                // Spaces show at once, so word gaps keep their place while the letters around them
                // are still cycling.
                if (c == ' ' || nt > settle) shown.append(c);
                else shown.append(nt > settle - 0.5
                        ? "ABCDEFGHJKMNPRSTVWXYZ0123456789".charAt((int) ((nt * 30 + i * 7) % 31)) : ' ');
            }
            // The width returned by spaced places the gloss sweep and, through nameW, the stamp.
            nameW = spaced(graphics, font, shown.toString(), 36, base, 0xFFF1F5FA, 2.5, 2.6, 1.0);
            // Gloss sweep passing once across the name.
            double sweep = (nt - 0.4) / 0.6;
            if (sweep > 0 && sweep < 1) {
                DefenseFx.beginGlow(graphics);
                // The sweep crosses from the name's left edge to 40 px past its end between 0.4 s
                // and 1.0 s.
                double x = 36 + sweep * (nameW + 40);
                DefenseFx.line(x - 10, base + 24, x + 10, base - 4, 18, DefenseFx.alpha(0xFFFFFFFF, 0.25));
                DefenseFx.endGlow();
            }
        }

        double sub = DefenseFx.ease((t - 3.4) / 0.5);
        if (sub > 0.03) {
            spaced(graphics, font, ARCHIVES[missionGrade].toUpperCase(Locale.ROOT) + "   /   "
                            + "COMMISSION ARCHIVE", 38, base + 30,
                    DefenseFx.alpha(color, 0.9 * sub), 2.0, 1.0, sub);
        }

        double type = Math.max(0, (t - 3.8) * 48); // 48 chars/s typewriter
        if (type > 0) {
            String line = EPIGRAPHS[missionGrade];
            String typed = line.substring(0, (int) Math.min(line.length(), type));
            // The typed prefix, not the full line, is wrapped to 380 px, so lines break as the
            // text grows.
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(typed), 380);
            for (int i = 0; i < lines.size(); i++) {
                graphics.m_280649_(font, lines.get(i), 38, base + 48 + i * 11, 0xFFB5C0CF, false);
            }
            // The caret blinks at 4 Hz and is drawn only while characters remain to type.
            if (type < line.length() && (int) (t * 8) % 2 == 0) { // typewriter caret
                // The caret follows the end of the last wrapped line; with no lines it falls back
                // to the left margin.
                int lx = lines.isEmpty() ? 38 : 38 + font.m_92724_(lines.get(lines.size() - 1));
                graphics.m_280509_(lx + 1, base + 48 + Math.max(0, lines.size() - 1) * 11,
                        lx + 5, base + 56 + Math.max(0, lines.size() - 1) * 11, DefenseFx.alpha(color, 0.8));
            }
        }

        // The stamp is placed 40 px right of the codename's drawn width. Before the name starts,
        // nameW is 0, but the stamp waits until 3.55 s anyway.
        stamp(graphics, font, 36 + nameW + 40, base, missionGrade, t, color);

        double prompt = DefenseFx.ease((t - 5.2) / 0.6);
        if (prompt > 0.03) {
            double pulse = 0.65 + 0.35 * Math.sin(t * 3);
            String p = "SPACE  CONTINUE          ESC  CLOSE";
            int pw = spacedWidth(font, p, 2.0, 1.0);
            spaced(graphics, font, p, width / 2.0 - pw / 2.0, height - 22,
                    DefenseFx.alpha(0xFF8C98AE, prompt * pulse), 2.0, 1.0, 1.0);
        }
    }

    /** The grade stamp: slams in with an overshoot and a damped wobble, with a short landing flash. */
    private static void stamp(GuiGraphics graphics, Font font, double x, double y, int missionGrade,
                              double t, int color) {
        // Does nothing until the slam time; u then drives the scale, alpha and flash.
        double u = t - stampAt(missionGrade);
        if (u < 0) return;
        // Overshoot slam from 2.4x, then a damped wobble.
        double s = u < 0.16 ? 2.4 - 1.4 * DefenseFx.ease(u / 0.16)
                : 1.0 + 0.05 * Math.exp(-(u - 0.16) * 12) * Math.sin((u - 0.16) * 45);
        // Alpha reaches full 0.08 s after the slam, inside the 0.16 s shrink from 2.4 times.
        double a = Math.min(1.0, u / 0.08);
        int red = 0xFFCF2F3C;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(-0.13F));
        graphics.m_280168_().m_85841_((float) s, (float) s, 1);
        int R = 19;
        // Wash, outer rim, inner rim.
        graphics.m_280509_(-R, -R, R, R, DefenseFx.alpha(red, 0.16 * a));
        graphics.m_280509_(-R, -R, R, -R + 3, DefenseFx.alpha(red, 0.95 * a));
        graphics.m_280509_(-R, R - 3, R, R, DefenseFx.alpha(red, 0.95 * a));
        graphics.m_280509_(-R, -R, -R + 3, R, DefenseFx.alpha(red, 0.95 * a));
        graphics.m_280509_(R - 3, -R, R, R, DefenseFx.alpha(red, 0.95 * a));
        graphics.m_280509_(-R + 5, -R + 5, R - 5, -R + 6, DefenseFx.alpha(red, 0.8 * a));
        graphics.m_280509_(-R + 5, R - 6, R - 5, R - 5, DefenseFx.alpha(red, 0.8 * a));
        graphics.m_280509_(-R + 5, -R + 5, -R + 6, R - 5, DefenseFx.alpha(red, 0.8 * a));
        graphics.m_280509_(R - 6, -R + 5, R - 5, R - 5, DefenseFx.alpha(red, 0.8 * a));
        // Inner diamond.
        TechniqueSigilArt.stroke(graphics, 0, -13, 13, 0, 1.4, DefenseFx.alpha(red, 0.7 * a));
        TechniqueSigilArt.stroke(graphics, 13, 0, 0, 13, 1.4, DefenseFx.alpha(red, 0.7 * a));
        TechniqueSigilArt.stroke(graphics, 0, 13, -13, 0, 1.4, DefenseFx.alpha(red, 0.7 * a));
        TechniqueSigilArt.stroke(graphics, -13, 0, 0, -13, 1.4, DefenseFx.alpha(red, 0.7 * a));
        // The grade numeral.
        String num = String.format(Locale.ROOT, "%02d", missionGrade + 1);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(1.6F, 1.6F, 1F);
        graphics.m_280056_(font, num, -font.m_92895_(num) / 2, -4, DefenseFx.alpha(0xFFFFE6E0, a), false);
        graphics.m_280168_().m_85849_();
        // Grade pips along the bottom rim.
        for (int i = 0; i <= missionGrade; i++) {
            // grade + 1 pips, 4 px apart, along the bottom. For grade 6, the seventh pip spans x
            // 11 to 13, inside the inner rim at 14.
            graphics.m_280509_(-R + 6 + i * 4, R - 9, -R + 8 + i * 4, R - 7, DefenseFx.alpha(red, 0.9 * a));
        }
        // Sparse ink wear (deterministic per grade).
        Random worn = new Random(missionGrade * 17L + 5);
        // The wear generator is seeded from the grade alone, so the 26 specks land in the same
        // spots on every frame and every play.
        for (int i = 0; i < 26; i++) {
            int px = worn.nextInt(2 * R) - R, py = worn.nextInt(2 * R) - R;
            graphics.m_280509_(px, py, px + 1 + worn.nextInt(2), py + 1, 0xC0050608);
        }
        graphics.m_280168_().m_85849_();
        // Landing flash.
        if (u < 0.5) {
            DefenseFx.beginGlow(graphics);
            // The flash fades linearly over 0.5 s while its radius grows from 50 px.
            double k = 1 - u / 0.5;
            DefenseFx.dot(x, y, 50 * (1 + u * 2), DefenseFx.alpha(red, 0.35 * k));
            DefenseFx.endGlow();
        }
    }

    // ------------------------------------------------------------------
    // Text helpers: letterspaced rendering.
    // ------------------------------------------------------------------

    private static int spacedWidth(Font font, String s, double spacing, double scale) {
        // Every character adds its width plus the spacing, trailing one included. For example, two
        // 5 px characters with spacing 2 give 14, times the scale.
        double w = 0;
        for (int i = 0; i < s.length(); i++) w += font.m_92895_(s.substring(i, i + 1)) + spacing;
        return (int) (w * scale);
    }

    /**
     * Draws one character at a time under a pushed translate and scale, and returns the advance
     * times the scale, which is the same figure spacedWidth computes.
     */
    private static int spaced(GuiGraphics graphics, Font font, String s, double x, double y, int color,
                              double spacing, double scale, double reveal) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0);
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1);
        double cx = 0;
        // The colour's own alpha byte becomes the base opacity, so callers fade the text through
        // the colour and the reveal together.
        double base = (color >>> 24) / 255.0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            String ch = s.substring(i, i + 1);
            // left-to-right wipe-in driven by reveal
            double a = Math.max(0, Math.min(1, reveal * n * 1.15 - i));
            // Character i shows with alpha reveal × n × 1.15 − i, clamped to 0..1. For example,
            // with n = 10 and reveal 0.5, characters 0 to 4 are full, character 5 is at 0.75, and
            // the rest are hidden; a reveal near 0.87 shows all.
            if (a * base > 0.03) graphics.m_280056_(font, ch, (int) Math.round(cx), 0, DefenseFx.alpha(color, a * base), false);
            cx += font.m_92895_(ch) + spacing;
        }
        graphics.m_280168_().m_85849_();
        return (int) (cx * scale);
    }

    private static double smooth(double a, double b, double x) {
        // Maps x into 0..1 between a and b, clamping outside the range, then applies the 3v² − 2v³
        // curve, which is flat at both ends.
        double v = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return v * v * (3 - 2 * v);
    }

    /**
     * A private constructor keeps the class from being instantiated; every member is static.
     */
    private MissionIntroFx() {}
}
