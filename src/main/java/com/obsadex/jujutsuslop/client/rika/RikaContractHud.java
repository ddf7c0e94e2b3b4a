/*
 * Draws a countdown panel of rings, an eye, a spinning torus with a gem, minute pips, a heart
 * monitor and digits from the timing values a caller passes to draw. draw derives the fill level,
 * the urgency (critical), the intro progress (reveal) and the heart rate. It then advances the
 * particle system and the ECG buffer, and paints backdrop, halo, eye, torus, pips, monitor,
 * particles and text in that order, so later layers cover earlier ones. Static fields (litSeen,
 * pipsSeen, shatteredFor, the ECG buffer and cursor, the digit history, MOTES) carry state between
 * calls, so t is expected to rise from call to call. When t drops, both step functions treat the
 * frame delta as zero. The shader is filled in by the registration event; while it is null, the
 * backdrop is drawn as flat polygons.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The Rika contract timer HUD: a ring of remaining-time marks, an eye, a shaded torus with a gem,
 * minute pips, an ECG monitor and a digital readout, drawn on a shader-backed panel.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RikaContractHud {

    /**
     * Every member is static and shared between calls, so the class is never instantiated.
     */
    private RikaContractHud() {}

    // Palette.
    static final int ROSE    = 0xFFFF5C85;
    static final int PEARL   = 0xFFF3EEFF;
    static final int LILAC   = 0xFFCBB9FF;
    static final int VIOLET  = 0xFF9E7BFF;
    static final int BLOOD   = 0xFFFF2448;
    static final int AMBER   = 0xFFFFA27A;
    static final int ASH     = 0xFF8A8798;
    static final int DIM     = 0xFF8F88A6;
    static final int PLATINUM = 0xFFE9E6F2;
    static final int SHADOW  = 0xFF17121F;
    static final int WHITE   = 0xFFFFFFFF;

    // Panel-local geometry.
    static final double W = 236, H = 88;
    /**
     * Ring center in panel units; the halo, eye, torus projection, flash and ambient particles are
     * all placed around this point.
     */
    private static final double CX = 44, CY = 44;          // ring center
    private static final double RING = 16.5;                // torus screen radius
    /**
     * Left edge of the header and digits; the unit labels and group centers are measured from the
     * x positions the digits reach.
     */
    private static final double TEXT_X = 86, DIGITS_Y = 23; // digits row
    /**
     * The trace runs from x 84 to 84 + ECG_N = 226 with its baseline at y 55; the collapse pivots
     * on the middle of this span.
     */
    private static final double ECG_X0 = 84, ECG_Y = 55;
    /**
     * Pip i is centered at PIPS_X + i * 11.5, so the five pips end near x 224.
     */
    private static final double PIPS_X = 178, PIPS_Y = 31;

    /**
     * The collapse takes GONE_AT - COLLAPSE_AT = 1.0 s, and draw returns at once when sinceSever
     * reaches GONE_AT.
     */
    static final double COLLAPSE_AT = 2.7;  // seconds after severance when the panel collapses
    static final double GONE_AT = 3.7;      // seconds after severance when it is gone
    /**
     * reveal is sinceStart / INTRO clamped to [0, 1], so it reaches 1 after 1.2 s; each element
     * fades in over its own sub-range of reveal.
     */
    static final double INTRO = 1.2;        // seconds of the intro

    /**
     * Assigned by the registration callback. plate tests it for null on every call and draws the
     * flat fallback until it is set, or for good if loading failed.
     */
    private static ShaderInstance material;

    /**
     * Registers the panel shader with vertex format f_85817_; plate begins its quad buffer with
     * the same format, and the two must match.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // On an IOException only a log line is written and material stays null.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "rika_contract"),
                    DefaultVertexFormat.f_85817_), s -> material = s);
        } catch (IOException e) {
            // Without the shader the plate falls back to flat polygons.
            JujutsuSlop.LOGGER.error("[JSlop] Rika contract material unavailable; the timer keeps its geometry: {}",
                    e.getMessage());
        }
    }

    /**
     * remaining and duration are in ticks (20 per second); a negative sinceSever means not yet
     * severed; fade scales the settings opacity; t is the animation clock in seconds that every
     * time-based effect reads.
     */
    public static void draw(GuiGraphics g, int sw, int sh, RikaContractHudSettings settings,
                            double remaining, double duration, double sinceStart, double sinceSever,
                            int recovery, double fade, double t) {
        double alpha = settings.opacity() * fade;
        // A panel this faint is skipped entirely, and nothing is drawn once the collapse has
        // finished.
        if (alpha <= 0.003 || sinceSever >= GONE_AT) return;

        RikaContractHudSettings.Bounds b = settings.bounds(sw, sh);
        // fs is -1 while not severed, so tests such as fs >= COLLAPSE_AT or fs < 0.35 only pass
        // after severance.
        boolean severed = sinceSever >= 0.0;
        double fs = severed ? sinceSever : -1.0;
        double rem = severed ? 0.0 : Math.max(0.0, remaining);
        // A non-positive duration gives level 0 instead of dividing by zero. Example: 600 of 1200
        // ticks left gives 0.5.
        double level = duration > 0.0 ? Math.max(0.0, Math.min(1.0, rem / duration)) : 0.0;
        // Urgency ramps across the final minute and peaks in the last 10s (rem is in ticks).
        double seconds = rem / 20.0;
        // At 35 s left the value is (25/50)*0.45 = 0.225. It rises to 0.45 just above 10 s, then
        // jumps to 1.0, so the checks critical >= 1.0 elsewhere hold only in the last ten seconds.
        double critical = severed ? 0.0
                : seconds < 10.0 ? 1.0
                : seconds < 60.0 ? ((60.0 - seconds) / 50.0) * 0.45 : 0.0;
        // Clamped so that elements reading reveal stay fully shown after the intro.
        double reveal = Math.max(0.0, Math.min(1.0, sinceStart / INTRO));
        // The shader's flatten input eases in over 0.8 s after severance.
        double flat = severed ? DefenseFx.ease(fs / 0.8) : 0.0;

        // Heart rate in beats-per-minute; one full PQRST cycle per beat.
        double bpm = severed ? 0.0
                : sinceStart < INTRO ? 48.0
                : seconds > 60.0 ? 62.0
                : seconds > 10.0 ? 62.0 + ((60.0 - seconds) / 50.0) * 48.0
                : 110.0 + ((10.0 - seconds) / 10.0) * 60.0;

        // MOTES.step returns its own frame delta, capped at 0.05 s, and ambient uses it to meter
        // emission; ecgStep keeps a separate clock capped at 0.1 s.
        double dt = MOTES.step(t);
        // Must run before beat is computed, because crossing an R peak in here sets beatAt to this
        // t and makes beat exactly 1 this frame.
        ecgStep(t, bpm, severed);
        // Example: 0.2 s after a peak, exp(-1.1) ≈ 0.33. The initial beatAt of -9 makes beat
        // negligible before the first peak.
        double beat = severed ? 0.0 : Math.exp(-(t - beatAt) * 5.5); // decays from the last R peak

        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The panel alpha travels in the shader color; plate reads it back to feed the shader's
        // iOpacity, and every draw in between is tinted by it.
        RenderSystem.setShaderColor(1f, 1f, 1f, (float) alpha);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(b.x(), b.y(), 0);
        g.m_280168_().m_85841_((float) b.scale(), (float) b.scale(), 1f);

        // The offset is multiplied by beat, so the jolt is strongest at each R peak and dies away
        // between beats.
        if (seconds < 5.0 && !severed) { // shake with each beat in the last five seconds
            g.m_280168_().m_85837_(Math.sin(t * 97.0) * beat * 0.9, Math.cos(t * 83.0) * beat * 0.5, 0);
        }
        // Collapse: squash vertically to a line, then shrink it horizontally, around the monitor's center.
        double whiten = 0.0;
        // k runs 0..1 over the collapse second. Example: at fs = 3.2, k = 0.5, sx stays 1 and sy =
        // 1 - ease(0.909). The floor of 0.012 keeps a thin line until the horizontal shrink in the
        // last 45% takes it away.
        if (fs >= COLLAPSE_AT) {
            double k = (fs - COLLAPSE_AT) / (GONE_AT - COLLAPSE_AT);
            double sy = Math.max(0.012, 1.0 - DefenseFx.ease(k / 0.55));
            double sx = k < 0.55 ? 1.0 : Math.max(0.0, 1.0 - DefenseFx.ease((k - 0.55) / 0.45));
            // The pivot is x 84 + 71 = 155, the middle of the trace, so the whole panel folds into
            // the monitor line.
            double px = ECG_X0 + ECG_N / 2.0;
            g.m_280168_().m_85837_(px, ECG_Y, 0);
            g.m_280168_().m_85841_((float) sx, (float) sy, 1f);
            g.m_280168_().m_85837_(-px, -ECG_Y, 0);
            // whiten saturates at k = 0.625 and drives the white line and red dot drawn over the
            // monitor in the glow pass.
            whiten = Math.min(1.0, k * 1.6);
        }

        // Order is the paint order: the backdrop first, then every layer on top of it.
        plate(g, t, level, beat, critical, flat, reveal);
        halo(g, t, level, critical, severed, fs, reveal);
        eye(g, t, beat, critical, severed, fs, reveal);
        ring(g, t, beat, critical, severed, fs, reveal);
        pips(g, t, rem, critical, severed, reveal);
        monitor(g, t, critical, severed, fs, reveal);

        // Glow pass: particles, the severance flash and the collapse whiteout.
        DefenseFx.beginGlow(g);
        // Emission happens inside the glow pass, just before MOTES.draw, so particles spawned this
        // frame are drawn straight away at their spawn point.
        ambient(dt, t, level, critical, severed, reveal);
        MOTES.draw();
        // A large white flash at the ring center fades out over the first 0.35 s after severance.
        if (severed && fs < 0.35)
            DefenseFx.dot(CX, CY, 70, DefenseFx.alpha(WHITE, 0.45 * (1.0 - fs / 0.35)));
        if (whiten > 0) {
            DefenseFx.line(72, ECG_Y, 232, ECG_Y, 6, DefenseFx.alpha(WHITE, 0.7 * whiten));
            DefenseFx.dot(ECG_X0 + ECG_N / 2.0, ECG_Y, 30, DefenseFx.alpha(BLOOD, 0.5 * whiten));
        }
        DefenseFx.endGlow();

        // Text comes after the glow pass, so the digits sit above particles and flashes.
        text(g, t, rem, seconds, critical, severed, fs, recovery, duration, reveal);

        g.m_280262_();
        g.m_280168_().m_85849_();
        // Resets the tint and blend to their defaults so the panel alpha does not leak into
        // whatever draws next.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ---- panel backdrop --------------------------------------------------------------

    private static void plate(GuiGraphics g, double t, double level, double beat, double critical, double flat, double reveal) {
        // Fallback panel: a dark trapezoid behind the text area plus a disc of radius 41 around
        // the ring, made of 24 wedges of π/12 each that together close the full circle.
        if (material == null) {
            // Fallback without the shader: a flat panel and a disc behind the ring.
            DefenseFx.poly(g, 0xE0080510, 62, 18, 232, 18, 220, 66, 62, 66);
            for (int i = 0; i < 24; i++) {
                double a0 = i * Math.PI / 12.0, a1 = (i + 1) * Math.PI / 12.0;
                DefenseFx.poly(g, 0xE0080510, CX, CY, CX + Math.cos(a0) * 41, CY + Math.sin(a0) * 41,
                        CX + Math.cos(a1) * 41, CY + Math.sin(a1) * 41);
            }
            return;
        }
        // The shader draws the whole panel on one quad.
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The time is wrapped at 4096 s so the float handed to the shader keeps its fractional
        // precision in long sessions.
        material.m_173356_("iTime").m_5985_((float) (t % 4096.0));
        // This is the alpha set in draw, settings opacity times fade.
        material.m_173356_("iOpacity").m_5985_(RenderSystem.getShaderColor()[3]);
        material.m_173356_("iLevel").m_5985_((float) level);
        material.m_173356_("iBeat").m_5985_((float) beat);
        material.m_173356_("iCritical").m_5985_((float) critical);
        material.m_173356_("iFlat").m_5985_((float) flat);
        material.m_173356_("iReveal").m_5985_((float) reveal);
        // Panel size and ring center in panel units; with UVs spanning 0..1 across the quad, the
        // shader can place the core at (44/236, 44/88) of the quad.
        material.m_173356_("iSize").m_7971_((float) W, (float) H);
        material.m_173356_("iCore").m_7971_((float) CX, (float) CY);
        // The panel shader is bound only for this quad; afterwards the default shader is put back
        // and the depth test turned on again, so later flat drawing is unaffected.
        RenderSystem.setShader(() -> material);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The four corners of the W by H quad are written with the current pose matrix m and
        // matching UVs, so the shader surface follows the panel transform and the collapse
        // scaling.
        bb.m_252986_(m, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(m, 0, (float) H, 0).m_7421_(0, 1f).m_5752_();
        bb.m_252986_(m, (float) W, (float) H, 0).m_7421_(1f, 1f).m_5752_();
        bb.m_252986_(m, (float) W, 0, 0).m_7421_(1f, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableDepthTest();
    }

    // ---- outer ring: 60 marks of remaining time ----------------------------------------

    private static int litSeen = -1; // last lit mark count; a drop emits a burst

    private static void halo(GuiGraphics g, double t, double level, double critical, boolean severed, double fs, double reveal) {
        // During the intro the lit share grows up to the real level and stays capped by it.
        double shown = Math.min(level, DefenseFx.ease(reveal / 0.9)); // the ring traces in
        double marks = shown * 60.0;
        // The small epsilon keeps an exact count from lighting the next mark: marks 30.0 gives 30
        // lit, marks 30.2 gives 31.
        int lit = (int) Math.ceil(marks - 1e-6);
        // A drop in the lit count bursts particles at the mark that just went dark, but only while
        // live and after the intro. Angles start at the top and increase clockwise because screen
        // y points down.
        if (litSeen >= 0 && lit < litSeen && lit >= 0 && !severed && reveal >= 1.0) {
            double a = -Math.PI / 2 + (lit + 0.5) * Math.PI * 2 / 60.0;
            MOTES.burst(CX + Math.cos(a) * 36, CY + Math.sin(a) * 36,
                    critical >= 1.0 ? 9 : 4, critical >= 1.0 ? 45 : 25,
                    critical >= 1.0 ? BLOOD : ROSE, 0);
        }
        // Severance clears the reference so a later restart does not burst on its first frame.
        litSeen = severed ? -1 : lit;

        // The lit color leans toward BLOOD as critical rises and is fully BLOOD in the last ten
        // seconds.
        int on = DefenseFx.mix(DefenseFx.mix(ROSE, PEARL, 0.2), BLOOD, critical);
        DefenseFx.beginGlow(g);
        // Slowly rotating dashed outer rim.
        for (int i = 0; i < 48; i++) {
            // Odd slots are skipped, so the rim shows 24 dashes, each π/24 wide, turning at 0.07
            // rad/s.
            if (i % 2 == 1) continue;
            double a0 = i * Math.PI / 24.0 + t * 0.07;
            double a1 = a0 + Math.PI / 24.0;
            DefenseFx.arc(CX, CY, 40.4, 41.0, a0, a1,
                    DefenseFx.alpha(LILAC, 0.14 * reveal), DefenseFx.alpha(LILAC, 0.06 * reveal));
        }
        // Three pearls orbiting on the rim.
        if (!severed) for (int k = 0; k < 3; k++) {
            // Three pearls 120° apart orbit at 0.45 rad/s.
            double a = t * 0.45 + k * Math.PI * 2 / 3;
            DefenseFx.dot(CX + Math.cos(a) * 40.7, CY + Math.sin(a) * 40.7, 3,
                    DefenseFx.alpha(PEARL, 0.55 * reveal));
        }
        for (int i = 0; i < 60; i++) {
            double a = -Math.PI / 2 + (i + 0.5) * Math.PI * 2 / 60.0;
            // Example with marks = 30.4: mark 29 has fill 1, mark 30 has fill 0.4, mark 31 has
            // fill 0 and is drawn as an unlit tick.
            double fill = Math.max(0.0, Math.min(1.0, marks - i)); // partial fill of the boundary mark
            boolean major = (i % 5 == 0);
            // Every fifth mark reaches out to radius 38.6 instead of 36.4.
            double r0 = 32.5, r1 = major ? 38.6 : 36.4;
            double c = Math.cos(a), s = Math.sin(a);
            if (fill <= 0.0) {
                DefenseFx.line(CX + c * r0, CY + s * r0, CX + c * r1, CY + s * r1, 1.0,
                        DefenseFx.alpha(severed ? ASH : 0xFF6A6480, (major ? 0.26 : 0.16) * reveal));
            } else {
                // The per-mark phase offset makes the marks flicker out of step, and only in the
                // last ten seconds.
                double flick = critical >= 1.0 ? 0.65 + 0.35 * Math.sin(t * 22.0 + i * 1.7) : 1.0;
                DefenseFx.line(CX + c * r0, CY + s * r0, CX + c * r1, CY + s * r1,
                        major ? 1.6 : 1.2, DefenseFx.alpha(on, (0.55 + 0.4 * fill) * flick));
                if (major) DefenseFx.line(CX + c * r0, CY + s * r0, CX + c * r1, CY + s * r1, 4.0,
                        DefenseFx.alpha(on, 0.12 * fill)); // wide halo on every fifth mark
            }
        }
        // Inner arc of the remaining share, a shimmer running along it, and dots at its tip.
        double a0 = -Math.PI / 2, a1 = a0 + Math.PI * 2 * shown;
        // A tiny share draws nothing, avoiding a degenerate arc and tip dots sitting at the top.
        if (shown > 0.002) {
            DefenseFx.arc(CX, CY, 29.4, 30.8, a0, a1, DefenseFx.alpha(on, 0.75), DefenseFx.alpha(on, 0.35));
            // The shimmer sweeps from the top to the tip once every 4 s, trailing a 0.35 rad tail.
            double run = a0 + (a1 - a0) * frac(t * 0.25);
            DefenseFx.arc(CX, CY, 29.2, 31.0, run - 0.35, run,
                    DefenseFx.alpha(WHITE, 0.0), DefenseFx.alpha(WHITE, 0.45));
            // Both tip dots sit at a1, the end of the remaining-share arc.
            DefenseFx.dot(CX + Math.cos(a1) * 30.1, CY + Math.sin(a1) * 30.1,
                    5.0, DefenseFx.alpha(WHITE, 0.9));
            DefenseFx.dot(CX + Math.cos(a1) * 34.5, CY + Math.sin(a1) * 34.5,
                    9.0, DefenseFx.alpha(on, 0.35));
        }
        // Fading red ring after severance.
        if (severed) DefenseFx.arc(CX, CY, 29.4, 30.8, 0, Math.PI * 2,
                DefenseFx.alpha(BLOOD, 0.35 * Math.max(0, 1.0 - fs / 1.4)),
                DefenseFx.alpha(BLOOD, 0.1 * Math.max(0, 1.0 - fs / 1.4)));
        DefenseFx.endGlow();
    }

    // ---- the eye: opens with the intro, blinks, closes on severance --------------------

    private static void eye(GuiGraphics g, double t, double beat, double critical, boolean severed, double fs, double reveal) {
        // The eye stays shut until reveal passes 0.55 and is fully open at reveal 1.
        double open = DefenseFx.ease((reveal - 0.55) / 0.45);
        double cycle = t % 5.3; // blink every 5.3 seconds
        // A 0.2 s blink: the factor goes 1 → 0 at cycle 0.1 → 1 again. Example: cycle 0.05 gives
        // 0.5.
        if (cycle < 0.2) open *= Math.abs(cycle - 0.1) / 0.1;
        // After severance the eye shuts over 0.5 s.
        if (severed) open *= Math.max(0, 1.0 - fs / 0.5);
        // In the last ten seconds the eye is held wide, at least 0.9, which overrides blinks and
        // the intro.
        if (critical >= 1.0) open = Math.max(open, 0.9 + 0.1 * beat);
        if (open <= 0.01) {
            // When closed, the line is only drawn after severance with the intro complete;
            // otherwise nothing is shown.
            if (severed && reveal >= 1.0) { // closed-eye line
                DefenseFx.beginGlow(g);
                DefenseFx.line(CX - 8, CY, CX + 8, CY, 1.0, DefenseFx.alpha(ASH, 0.45));
                DefenseFx.endGlow();
            }
            return;
        }
        // Each lid is a parabola h*(1 - u²) over u in [-1, 1]: the upper one reaches 4.4 and the
        // lower one 3.4, both scaled by open.
        double hw = 8.5, hu = 4.4 * open, hd = 3.4 * open;
        int lid = DefenseFx.mix(DefenseFx.mix(PEARL, ROSE, 0.35), BLOOD, critical);
        int iris = DefenseFx.mix(ROSE, BLOOD, critical);
        // Dark fill between the lids.
        for (int i = 0; i < 12; i++) {
            // Twelve strips of width 1/6 in u cover -1..1 exactly.
            double u0 = -1 + i / 6.0, u1 = -1 + (i + 1) / 6.0;
            DefenseFx.poly(g, 0xD00C0610, CX + u0 * hw, CY - hu * (1 - u0 * u0),
                    CX + u1 * hw, CY - hu * (1 - u1 * u1), CX + u1 * hw, CY + hd * (1 - u1 * u1),
                    CX + u0 * hw, CY + hd * (1 - u0 * u0));
        }
        double look = Math.sin(t * 0.37) * 2.2; // slow side-to-side gaze
        DefenseFx.beginGlow(g);
        // The iris swells by up to 1.5 units on each beat.
        DefenseFx.dot(CX + look, CY, 4.2 * open + 1.5 * beat, DefenseFx.alpha(iris, 0.75));
        DefenseFx.dot(CX + look, CY, 8.0, DefenseFx.alpha(iris, 0.18 * open));
        // Lid outlines; the upper one is brighter.
        double[] prevU = null, prevD = null;
        // 17 sample points give 16 segments per lid; the first point only seeds prevU and prevD.
        for (int i = 0; i <= 16; i++) {
            double u = -1 + i / 8.0, x = CX + u * hw;
            double[] up = {x, CY - hu * (1 - u * u)}, dn = {x, CY + hd * (1 - u * u)};
            if (prevU != null) {
                DefenseFx.line(prevU[0], prevU[1], up[0], up[1], 1.1, DefenseFx.alpha(lid, 0.85));
                DefenseFx.line(prevD[0], prevD[1], dn[0], dn[1], 1.0, DefenseFx.alpha(lid, 0.55));
            }
            prevU = up; prevD = dn;
        }
        DefenseFx.endGlow();
        // Pupil: a vertical slit.
        double slit = 0.7 + 0.5 * beat + 0.6 * critical;
        DefenseFx.poly(g, 0xF0050208, CX + look - slit, CY, CX + look, CY - Math.min(hu, 3.4) * 0.95,
                CX + look + slit, CY, CX + look, CY + Math.min(hd, 3.0) * 0.95);
    }

    // ---- the ring: a shaded torus with a faceted gem on top ---------------------------

    private static double shatteredFor = Double.NaN;

    /**
     * depth is the mean view z, used to paint far faces first; pts holds four screen x,y pairs,
     * and triangles repeat a corner.
     */
    private record Face(double depth, int color, double[] pts) {}

    /**
     * Turns by yaw about the y axis, then by pitch about the x axis, and returns a new array.
     */
    private static double[] turn(double x, double y, double z, double yaw, double pitch) {
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        return new double[] { x1, y * cp - z1 * sp, y * sp + z1 * cp };
    }

    /**
     * Perspective with the camera 4.2 units in front: larger z is farther and smaller. Example: z
     * = 0.5 gives f ≈ 0.894. y is negated because screen y points down, and z is kept for sorting.
     */
    private static double[] screen(double[] v) {
        double f = 4.2 / (4.2 + v[2]);
        return new double[] { CX + v[0] * f * RING, CY - v[1] * f * RING, v[2] };
    }

    /**
     * A zero-length input would give NaN components.
     */
    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[] { x / l, y / l, z / l };
    }

    /** Blinn-Phong shading with a fresnel rim for one facet. */
    private static int shade(double[] n, int base, int hi, int rim, double gloss, double light) {
        double[] lite = unit(-0.45, 0.75, -0.65), eye = unit(lite[0], lite[1], lite[2] - 1);
        double diff = Math.max(0, n[0] * lite[0] + n[1] * lite[1] + n[2] * lite[2]);
        double spec = Math.pow(Math.max(0, n[0] * eye[0] + n[1] * eye[1] + n[2] * eye[2]), gloss);
        double fres = Math.pow(1.0 - Math.min(1.0, Math.abs(n[2])), 2.2);
        int c = DefenseFx.mix(base, hi, Math.min(1.0, (0.10 + 0.62 * diff) * light));
        c = DefenseFx.mix(c, rim, fres * 0.55 * light);
        return DefenseFx.mix(c, WHITE, Math.min(1.0, spec * 1.1 * light));
    }

    // Torus tessellation and tube radii (in ring radii).
    private static final int SEG_U = 44, SEG_V = 10;
    /**
     * The tube cross-section is an ellipse: 0.075 ring radii in the ring plane and 0.25 along z,
     * toward the viewer.
     */
    private static final double TUBE_R = 0.075, TUBE_Z = 0.25;

    private static void ring(GuiGraphics g, double t, double beat, double critical, boolean severed, double fs, double reveal) {
        // Spins steadily; after severance the spin eases to a stop and the light dims.
        double sT = t - Math.max(0.0, fs);
        double yaw = severed ? sT * 0.62 + (1.0 - Math.exp(-fs * 2.2)) * 0.35 : t * 0.62;
        double pitch = -0.42 - Math.sin(t * 0.4) * 0.08;
        // After severance the light dims by 0.6 per second down to a floor of 0.25.
        double light = severed ? Math.max(0.25, 1.0 - fs * 0.6) : 1.0;
        int rim = severed ? ASH : DefenseFx.mix(ROSE, BLOOD, critical);
        int hi = severed ? 0xFF9A98A6 : PLATINUM;

        // The intro traces the torus segment by segment.
        double traced = DefenseFx.ease(reveal / 0.8);
        // Only the first drawnU ring segments get faces, so the torus is drawn progressively from
        // the top while traced < 1.
        int drawnU = (int) Math.ceil(SEG_U * traced);

        List<Face> faces = new ArrayList<>(480);
        // One extra row and column repeat the seam, so the i+1 and j+1 corners used below always
        // exist.
        double[][][] grid = new double[SEG_U + 1][SEG_V + 1][];
        double[][][] norm = new double[SEG_U + 1][SEG_V + 1][];
        for (int i = 0; i <= SEG_U; i++) {
            // u starts at -π/2, so the tracing begins at the top of the ring, where the gem sits.
            double u = -Math.PI / 2 + i * Math.PI * 2 / SEG_U;
            double cu = Math.cos(u), su = Math.sin(u);
            for (int j = 0; j <= SEG_V; j++) {
                double v = j * Math.PI * 2 / SEG_V;
                double cv = Math.cos(v), sv = Math.sin(v);
                grid[i][j] = turn(cu * (1 + TUBE_R * cv), su * (1 + TUBE_R * cv),
                        TUBE_Z * sv, yaw, pitch);
                // The normal of an elliptical tube point: the cross-section gradient (cos v /
                // TUBE_R, sin v / TUBE_Z) laid along the ring direction.
                double[] n = unit(cu * cv / TUBE_R, su * cv / TUBE_R, sv / TUBE_Z);
                norm[i][j] = turn(n[0], n[1], n[2], yaw, pitch);
            }
        }
        for (int i = 0; i < drawnU; i++) for (int j = 0; j < SEG_V; j++) {
            double[] a = grid[i][j], b = grid[i + 1][j], c = grid[i + 1][j + 1], d = grid[i][j + 1];
            // The facet normal averages the normals at two opposite corners.
            double[] n = unit(norm[i][j][0] + norm[i + 1][j + 1][0],
                    norm[i][j][1] + norm[i + 1][j + 1][1], norm[i][j][2] + norm[i + 1][j + 1][2]);
            // The view looks along +z. Faces whose normal z is between 0 and 0.25 are still kept,
            // so quads on the silhouette are not dropped too early.
            if (n[2] > 0.25) continue; // back-facing
            double[] sa = screen(a), sb = screen(b), sc = screen(c), sd = screen(d);
            faces.add(new Face((a[2] + b[2] + c[2] + d[2]) / 4.0,
                    shade(n, SHADOW, hi, rim, 28, light),
                    new double[] { sa[0], sa[1], sb[0], sb[1], sc[0], sc[1], sd[0], sd[1] }));
        }
        // The gem appears late in the intro and vanishes right after severance.
        boolean stone = reveal >= 0.8 && (!severed || fs <= 0.02);
        // The seat is near the top of the ring at radius 0.945, just inside the ring's centerline
        // radius of 1.
        double[] seat = { 0, 0.945, 0 };
        if (stone) gem(faces, seat, yaw, pitch, beat, critical, t);

        // Faces are sorted from largest z (farthest) to nearest, so nearer facets paint over
        // farther ones.
        faces.sort((p, q) -> Double.compare(q.depth, p.depth));
        for (Face f : faces) DefenseFx.poly(g, f.color, f.pts);

        // Glow: specular glints, the tracing spark, prongs and the gem light.
        DefenseFx.beginGlow(g);
        // Glints are tested on every other segment along tube row j = 2 (72° around the tube),
        // only on faces turned toward the viewer. The exponent of 60 and threshold of 0.25 keep
        // them to small hot spots.
        for (int i = 0; i < drawnU; i += 2) {
            double[] n = norm[i][2];
            if (n[2] > 0) continue;
            double[] lite = unit(-0.45, 0.75, -0.65), eye = unit(lite[0], lite[1], lite[2] - 1);
            double spec = Math.pow(Math.max(0, n[0] * eye[0] + n[1] * eye[1] + n[2] * eye[2]), 60);
            if (spec > 0.25) {
                double[] p = screen(grid[i][2]);
                DefenseFx.dot(p[0], p[1], 3.2, DefenseFx.alpha(WHITE, 0.6 * spec * light));
            }
        }
        if (traced < 1.0) {
            // drawnU never exceeds SEG_U, so this grid index is valid; the spark marks the leading
            // edge of the tracing.
            double[] p = screen(grid[drawnU][0]);
            DefenseFx.dot(p[0], p[1], 9, DefenseFx.alpha(ROSE, 0.8)); // reveal spark
            DefenseFx.dot(p[0], p[1], 2.5, DefenseFx.alpha(WHITE, 1.0));
        }
        // The gem light point sits 0.30 above the seat, near the gem's top.
        double[] gp = screen(turn(seat[0], seat[1] + 0.30, seat[2], yaw, pitch));
        if (stone) { // prongs holding the gem
            for (int k = 0; k < 4; k++) {
                double a = k * Math.PI / 2 + Math.PI / 4;
                // Each of four prongs runs from radius 0.12 at height 1.045 to radius 0.25 at seat
                // + 0.24, rotated at 45° steps.
                double[] foot = screen(turn(Math.cos(a) * 0.12, 1.045, Math.sin(a) * 0.12, yaw, pitch));
                double[] tip = screen(turn(Math.cos(a) * 0.25, seat[1] + 0.24, Math.sin(a) * 0.25, yaw, pitch));
                DefenseFx.line(foot[0], foot[1], tip[0], tip[1], 1.1, DefenseFx.alpha(hi, 0.55 * light));
            }
        }
        if (stone) { // gem light pulsing with the beat
            int glow = DefenseFx.mix(ROSE, BLOOD, critical);
            DefenseFx.dot(gp[0], gp[1], 9 + 9 * beat, DefenseFx.alpha(glow, 0.28 + 0.45 * beat));
            DefenseFx.dot(gp[0], gp[1], 2 + 1.5 * beat, DefenseFx.alpha(WHITE, 0.7 + 0.3 * beat));
            // The four rays only appear while beat > 0.2, that is, shortly after each peak.
            if (beat > 0.2) for (int k = 0; k < 4; k++) {
                double a = k * Math.PI / 2 + Math.PI / 4, len = 4 + 10 * beat;
                DefenseFx.line(gp[0], gp[1], gp[0] + Math.cos(a) * len, gp[1] + Math.sin(a) * len,
                        1.0, DefenseFx.alpha(WHITE, 0.5 * beat));
            }
        }
        // sT stays constant through one severance, so the guard lets the two shard bursts fire
        // once, within the first 0.2 s.
        if (severed && fs < 0.2 && !(Math.abs(sT - shatteredFor) < 0.05)) { // burst once per severance
            shatteredFor = sT;
            MOTES.burst(gp[0], gp[1], 26, 85, PEARL, 1);
            MOTES.burst(gp[0], gp[1], 14, 55, BLOOD, 1);
        }
        // Sparks at the gem while it forms.
        if (reveal >= 0.8 && reveal < 0.95 && !severed) {
            // Two sparks are emitted each frame while reveal is between 0.8 and 0.95, so their
            // count depends on frame rate.
            MOTES.burst(gp[0], gp[1], 2, 40, PEARL, 0);
        }
        DefenseFx.endGlow();
    }

    /** An eight-sided cut gem seated on top of the torus. */
    private static void gem(List<Face> faces, double[] seat, double yaw, double pitch,
                            double beat, double critical, double t) {
        // Eight sides, angles offset by π/8. The table has radius 0.15 at seat + 0.33, the girdle
        // radius 0.26 at seat + 0.20, and the culet point sits at the seat.
        int n = 8;
        double girdle = 0.26, table = 0.15, crown = 0.13, pavilion = 0.20;
        double[][] top = new double[n][], mid = new double[n][];
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + Math.PI / n;
            top[i] = new double[] { Math.cos(a) * table, seat[1] + pavilion + crown, Math.sin(a) * table };
            mid[i] = new double[] { Math.cos(a) * girdle, seat[1] + pavilion, Math.sin(a) * girdle };
        }
        double[] culet = { 0, seat[1], 0 };
        // The gem's center at girdle height, turned into view space; addFacet uses it to orient
        // each facet normal outward.
        double[] center = turn(0, seat[1] + pavilion, 0, yaw, pitch);
        int base = DefenseFx.mix(0xFF3A1F33, BLOOD, critical * 0.6);
        int hi = DefenseFx.mix(0xFFFFF0F6, 0xFFFFB8C6, critical);
        // Passed to shade as its light factor, so a beat strengthens diffuse, rim and specular.
        double glowUp = 1.0 + beat * 0.6; // the beat brightens the shading

        // Table.
        double[][] tw = new double[n][];
        for (int i = 0; i < n; i++) tw[i] = turn(top[i][0], top[i][1], top[i][2], yaw, pitch);
        // The table faces local +y and is drawn only when its turned normal has z below 0.2.
        double[] tn = turn(0, 1, 0, yaw, pitch);
        if (tn[2] < 0.2) {
            double depth = 0;
            for (double[] v : tw) depth += v[2];
            int c = shade(tn, base, hi, ROSE, 14, glowUp);
            // The octagon is split as a fan from corner 0 into n - 2 = 6 triangles, each stored as
            // a quad with its last point repeated.
            for (int i = 1; i < n - 1; i++) {
                double[] a = screen(tw[0]), b = screen(tw[i]), cc = screen(tw[i + 1]);
                // The -0.02 depth bias sorts gem parts just in front of torus faces at the same
                // depth.
                faces.add(new Face(depth / n - 0.02, c, new double[] { a[0], a[1], b[0], b[1], cc[0], cc[1], cc[0], cc[1] }));
            }
        }
        // Crown + pavilion facets.
        for (int i = 0; i < n; i++) {
            // j wraps, so the last facet joins corner 7 back to corner 0.
            int j = (i + 1) % n;
            double[][] q = { top[i], top[j], mid[j], mid[i] };
            addFacet(faces, q, center, yaw, pitch, base, hi, glowUp, t, i);
            double[][] p = { mid[i], mid[j], culet, culet }; // degenerate quad → triangle
            // Pavilion facets get seeds offset by 9 so they sparkle out of phase with the crown
            // facets.
            addFacet(faces, p, center, yaw, pitch, base, hi, glowUp * 0.8, t, i + 9);
        }
    }

    private static void addFacet(List<Face> faces, double[][] q, double[] center,
                                 double yaw, double pitch, int base, int hi, double light,
                                 double t, int seed) {
        double[][] w = new double[4][];
        for (int k = 0; k < 4; k++) w[k] = turn(q[k][0], q[k][1], q[k][2], yaw, pitch);
        // Triangular facets repeat their last corner; use the other edge for the normal then.
        double[] e1 = { w[1][0] - w[0][0], w[1][1] - w[0][1], w[1][2] - w[0][2] };
        double[] e2 = { w[3][0] - w[0][0], w[3][1] - w[0][1], w[3][2] - w[0][2] };
        if (Math.abs(e2[0]) + Math.abs(e2[1]) + Math.abs(e2[2]) < 1e-6) {
            e2 = new double[] { w[2][0] - w[0][0], w[2][1] - w[0][1], w[2][2] - w[0][2] };
        }
        // The cross product of two edges gives the facet normal; its sign depends on winding,
        // which the next step corrects.
        double[] n = unit(e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2],
                e1[0] * e2[1] - e1[1] * e2[0]);
        // Orient outward from the center.
        double cx = (w[0][0] + w[1][0] + w[2][0]) / 3 - center[0], cy = (w[0][1] + w[1][1] + w[2][1]) / 3 - center[1],
                cz = (w[0][2] + w[1][2] + w[2][2]) / 3 - center[2];
        // The normal is flipped when it points toward the gem center, judged from the centroid of
        // the first three corners.
        if (n[0] * cx + n[1] * cy + n[2] * cz < 0) n = new double[] { -n[0], -n[1], -n[2] };
        // Facets whose normal z exceeds 0.3 face away and are not drawn.
        if (n[2] > 0.3) return; // facing away
        // Each facet sparkles on its own phase.
        double sparkle = Math.pow(0.5 + 0.5 * Math.sin(t * 3.1 + seed * 2.4), 18);
        int c = DefenseFx.mix(shade(n, base, hi, ROSE, 10, light), WHITE, sparkle * 0.7);
        double[] a = screen(w[0]), b = screen(w[1]), cc = screen(w[2]), d = screen(w[3]);
        faces.add(new Face((w[0][2] + w[1][2] + w[2][2] + w[3][2]) / 4.0 - 0.02, c,
                new double[] { a[0], a[1], b[0], b[1], cc[0], cc[1], d[0], d[1] }));
    }

    // ---- minute pips: spinning octahedra ----------------------------------------------

    private static int pipsSeen = -1; // last whole-minute count; a drop emits a burst

    private static void pips(GuiGraphics g, double t, double rem, double critical, boolean severed, double reveal) {
        // Example: 3000 ticks is 2.5 minutes, so whole is 3.
        double minutes = rem / (60.0 * 20.0); // rem is in ticks
        int whole = (int) Math.ceil(minutes - 1e-6);
        // The burst goes to the pip whose minute just ran out: index whole after the drop.
        if (pipsSeen >= 0 && whole < pipsSeen && !severed)
            MOTES.burst(PIPS_X + whole * 11.5, PIPS_Y, 14, 55, ROSE, 1); // a minute ran out
        pipsSeen = severed ? -1 : whole;
        // Octahedron; it spins faster while its minute is filled.
        double[][] base = { {0,1.35,0},{0,-1.35,0},{1,0,0},{-1,0,0},{0,0,1},{0,0,-1} };
        // Eight triangles: four share the top pole (vertex 0) and four the bottom pole (vertex 1).
        int[][] tri = { {0,2,4},{0,4,3},{0,3,5},{0,5,2},{1,2,4},{1,4,3},{1,3,5},{1,5,2} };
        int[][] edges = { {0,2},{0,3},{0,4},{0,5},{1,2},{1,3},{1,4},{1,5},{2,4},{4,3},{3,5},{5,2} };
        double[][][] all = new double[5][][];
        for (int i = 0; i < 5; i++) {
            // Minute fill times a staggered fade-in: pip i appears over reveal 0.2+0.1i to
            // 0.5+0.1i. Example at 2.5 minutes: fills 1, 1, 0.5, 0, 0. Any time beyond five
            // minutes shows all five full.
            double fill = Math.max(0.0, Math.min(1.0, minutes - i)) * Math.min(1.0, Math.max(0.0, (reveal - 0.2 - i * 0.1) / 0.3));
            double cx = PIPS_X + i * 11.5, cy = PIPS_Y;
            // Only the partly filled pip pulses in size.
            double r = 3.4 + (fill > 0 && fill < 1 ? 0.5 * Math.sin(t * 6.0) : 0);
            double yaw = t * (fill > 0 ? 1.4 : 0.2) + i * 0.9, pitch = 0.4;
            double[][] v = new double[6][];
            for (int k = 0; k < 6; k++) {
                double[] p = turn(base[k][0] * 0.8, base[k][1], base[k][2] * 0.8, yaw, pitch);
                // The same perspective as screen, with the camera at 4.0.
                double f = 4.0 / (4.0 + p[2]);
                v[k] = new double[] { cx + p[0] * r * f, cy - p[1] * r * f, p[2] };
            }
            all[i] = v;
            if (fill > 0) {
                for (int[] f : tri) {
                    // A triangle whose corner z values sum above zero faces away and is skipped.
                    if (v[f[0]][2] + v[f[1]][2] + v[f[2]][2] > 0) continue;
                    DefenseFx.poly(g, DefenseFx.alpha(DefenseFx.mix(0xFF2A1020, DefenseFx.mix(ROSE, BLOOD, critical), 0.3 + 0.35 * fill), 0.75),
                            v[f[0]][0], v[f[0]][1], v[f[1]][0], v[f[1]][1], v[f[2]][0], v[f[2]][1]);
                }
            }
        }
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 5; i++) {
            // Same fill formula as the first loop; the two must stay identical or the outlines and
            // faces will disagree.
            double fill = Math.max(0.0, Math.min(1.0, minutes - i)) * Math.min(1.0, Math.max(0.0, (reveal - 0.2 - i * 0.1) / 0.3));
            int c = fill > 0 ? DefenseFx.mix(DefenseFx.mix(ROSE, PEARL, 0.25), BLOOD, critical)
                    : severed ? ASH : 0xFF5C5672;
            double a = fill > 0 ? 0.5 + 0.45 * fill : 0.3;
            for (int[] e : edges) {
                double[] p = all[i][e[0]], q = all[i][e[1]];
                DefenseFx.line(p[0], p[1], q[0], q[1], 1.0, DefenseFx.alpha(c,
                        a * ((p[2] + q[2]) > 0 ? 0.45 : 1.0) * Math.max(0.2, reveal)));
            }
            if (fill > 0) DefenseFx.dot(PIPS_X + i * 11.5, PIPS_Y, 7, DefenseFx.alpha(c, 0.22 * fill));
        }
        DefenseFx.endGlow();
    }

    // ---- the ECG monitor --------------------------------------------------------------

    private static final int ECG_N = 142;
    /**
     * At 58 cells per second a full sweep of 142 cells takes about 2.45 s.
     */
    private static final double ECG_SPEED = 58.0; // cells per second
    private static final double ECG_GAP = 9.0;    // dark cells ahead of the beam
    /**
     * Ring buffer of samples, indexed by absolute cell number mod ECG_N.
     */
    private static final double[] ECG = new double[ECG_N];
    /**
     * ecgCursor is a fractional cell position, beatClock the seconds into the current beat, and
     * beatAt the t of the last R peak.
     */
    private static double ecgCursor, beatClock, beatAt = -9.0;
    private static double ecgLast = -1.0;
    private static final Random NOISE = new Random();

    /**
     * An unnormalized Gaussian whose peak is 1 at m.
     */
    private static double gauss(double x, double m, double s) {
        double d = (x - m) / s;
        return Math.exp(-0.5 * d * d);
    }

    /** One PQRST cycle as a function of the seconds since the cycle started. */
    private static double wave(double s, double rr) {
        // Peaks: P at 0.07 s, Q at 0.165, R at 0.190 (height 1), S at 0.214, T at min(0.40,
        // 0.6*rr). At 62 bpm, rr ≈ 0.968 and T sits at the 0.40 cap; at 170 bpm, rr ≈ 0.353 and T
        // moves to about 0.212 s.
        return 0.11 * gauss(s, 0.07, 0.022)
                - 0.14 * gauss(s, 0.165, 0.009)
                + 1.00 * gauss(s, 0.190, 0.011)
                - 0.30 * gauss(s, 0.214, 0.010)
                + 0.24 * gauss(s, Math.min(0.40, rr * 0.6), 0.045);
    }

    private static void ecgStep(double t, double bpm, boolean flat) {
        // Frame time, capped at 0.1s; the cursor advances ECG_SPEED cells per second.
        double dt = (ecgLast < 0 || t < ecgLast) ? 0 : Math.min(0.1, t - ecgLast);
        ecgLast = t;
        double from = ecgCursor;
        ecgCursor += dt * ECG_SPEED;
        double period = bpm > 0 ? 60.0 / bpm : 1e9;
        // One sample is written for each cell boundary crossed. At 60 frames per second that is
        // about one cell per frame, and the 0.1 s cap limits a frame to about 6 cells.
        for (long c = (long) Math.floor(from) + 1; c <= (long) Math.floor(ecgCursor); c++) {
            // Four sub-samples per cell; the cell keeps the largest excursion.
            double best = 0;
            for (int k = 0; k < 4; k++) {
                double before = beatClock;
                // Four substeps of 1/232 s add up to one cell's 1/58 s, so the beat clock runs on
                // trace time rather than on t.
                beatClock += 1.0 / ECG_SPEED / 4.0;
                // Crossing 0.19 s, the R peak, stamps beatAt with this frame's t, which drives the
                // shake, iris, gem pulse and shader beat.
                if (!flat && before < 0.19 && beatClock >= 0.19) beatAt = t;
                // The clock wraps by one period; while severed the period is huge, but the flat
                // flag already forces the value to 0.
                if (beatClock >= period) beatClock -= period;
                double v = flat ? 0 : wave(beatClock, period);
                // Keeping the largest excursion stops the narrow R peak (σ 0.011 s, under one
                // cell) from falling between samples.
                if (Math.abs(v) > Math.abs(best)) best = v;
            }
            // Noise of ±0.025, or ±0.0175 when flat, keeps the trace alive even on a flatline.
            ECG[(int) (c % ECG_N)] = best + (NOISE.nextDouble() - 0.5) * (flat ? 0.035 : 0.05);
        }
        // Reducing by ECG_N keeps cell indices mod ECG_N unchanged, so the buffer position and the
        // next frame's floor(from) stay consistent.
        if (ecgCursor > 1e6) ecgCursor %= ECG_N;
    }

    private static void monitor(GuiGraphics g, double t, double critical, boolean severed, double fs, double reveal) {
        // head is the most recently written cell, where the beam sits.
        int head = (int) (Math.floor(ecgCursor) % ECG_N);
        int c = severed ? BLOOD : DefenseFx.mix(DefenseFx.mix(ROSE, PEARL, 0.35), BLOOD, critical);
        double show = Math.min(1.0, Math.max(0.0, (reveal - 0.3) / 0.5));
        DefenseFx.beginGlow(g);
        double px = 0, py = 0;
        boolean have = false;
        // k from ECG_N - 1 down to 0 walks from the cell just after the head, the oldest, to the
        // head itself.
        for (int k = ECG_N - 1; k >= 0; k--) { // oldest first; older samples are dimmer
            int i = Math.floorMod(head - k, ECG_N);
            // The nine cells just ahead of the head are skipped and break the line (have = false),
            // which gives the sweeping dark gap.
            double ahead = Math.floorMod(i - head, ECG_N); // a gap stays dark just ahead of the beam
            if (ahead > 0 && ahead <= ECG_GAP) { have = false; continue; }
            // Samples are scaled by 9.5, so an R peak of 1 rises 9.5 units above the baseline at y
            // 55.
            double x = ECG_X0 + i, y = ECG_Y - ECG[i] * 9.5;
            double age = k / (double) ECG_N;
            // Alpha runs from 1 at the head down to 0.28 for the oldest sample.
            double a = (1.0 - age * 0.72) * show;
            if (have) {
                // When the walk wraps from cell 141 back to cell 0, x falls; skipping that segment
                // avoids a line drawn across the whole panel.
                if (x > px) {
                    DefenseFx.line(px, py, x, y, 4.2, DefenseFx.alpha(c, 0.16 * a)); // cheap bloom
                    DefenseFx.line(px, py, x, y, 1.15, DefenseFx.alpha(DefenseFx.mix(c, WHITE, 0.2), 0.9 * a));
                }
            }
            px = x; py = y; have = true;
        }
        double hx = ECG_X0 + head, hy = ECG_Y - ECG[head] * 9.5;
        DefenseFx.dot(hx, hy, 7.0, DefenseFx.alpha(c, 0.55 * show)); // the live beam
        DefenseFx.dot(hx, hy, 2.2, DefenseFx.alpha(WHITE, show));
        if (severed) { // flatline glow after severance
            // The flatline glow breathes with a sine and fades in over the first 0.5 s after
            // severance.
            double tone = 0.5 + 0.5 * Math.sin(t * 5.0);
            DefenseFx.line(ECG_X0, ECG_Y, ECG_X0 + ECG_N, ECG_Y, 6.0,
                    DefenseFx.alpha(BLOOD, (0.12 + 0.08 * tone) * Math.min(1.0, fs * 2.0)));
        }
        DefenseFx.endGlow();
    }

    // ---- the readout ------------------------------------------------------------------

    private static final char[] SHOWN = new char[8], PREV = new char[8];
    /**
     * SHOWN, PREV and CHANGED hold, per character slot, the current character, the one before it
     * and the t of the change. Slots start as char 0, so the first change has no previous glyph to
     * roll away.
     */
    private static final double[] CHANGED = new double[8];

    private static void text(GuiGraphics g, double t, double rem, double seconds, double critical,
                             boolean severed, double fs, int recovery, double duration, double reveal) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Labels and digits fade in between reveal 0.25 and 0.75.
        double ui = Math.min(1.0, Math.max(0.0, (reveal - 0.25) / 0.5)); // labels surface after the forming

        // Name and state in the header.
        spaced(g, "RIKA", TEXT_X, 5, 1.0, 1.6, DefenseFx.alpha(PEARL, ui));
        // The header state switches to lapsing in the last ten seconds, in step with critical
        // reaching 1.
        String what = severed ? "MANIFESTATION SEVERED" : seconds < 10.0 ? "LAPSING" : "FULL MANIFESTATION";
        int whatColor = severed ? ASH
                : seconds < 10.0 ? DefenseFx.mix(BLOOD, WHITE, 0.5 + 0.5 * Math.sin(t * 10.0))
                : DIM;
        say(g, what, 126, 7, 0.5, DefenseFx.alpha(whatColor, ui));
        // Status tag; it flickers in the last ten seconds.
        String status = reveal < 1.0 ? "FORMING"
                : severed ? "SEVERED"
                : seconds < 10.0 ? "SEVERING" : seconds < 60.0 ? "UNSTABLE" : "";
        int sc = severed ? BLOOD : seconds < 10 ? BLOOD : seconds < 60 ? AMBER : LILAC;
        // Width of the tag at scale 0.55 plus 10 units of padding; the tag is right-aligned to x
        // 230.
        double sw = font.m_92895_(status) * 0.55 + 10;
        // In the last ten seconds the tag is hidden whenever sin(12t) < -0.6, about 30% of each
        // 0.52 s cycle.
        if (!status.isEmpty() && !(seconds < 10.0 && !severed && Math.sin(t * 12.0) < -0.6)) {
            DefenseFx.slant(g, 230 - sw, 3, sw, 10, 3, DefenseFx.alpha(sc, 0.20 * ui));
            say(g, status, 230 - sw + 5, 5.5, 0.55, DefenseFx.alpha(sc, ui));
        }
        DefenseFx.beginGlow(g);
        DefenseFx.line(TEXT_X, 15, 228, 15, 1.0, DefenseFx.alpha(DefenseFx.mix(ROSE, PEARL, 0.3), 0.25 * ui));
        DefenseFx.endGlow();

        // Digits: minutes, seconds and hundredths; zero once severed.
        long cs = severed ? 0 : (long) Math.floor(rem * 5.0); // 1 tick = 0.05s
        long mm = cs / 6000, ss = (cs / 100) % 60, hh = cs % 100;
        // Capping minutes at 99 keeps the string at exactly eight characters, which the slot
        // arrays and loops rely on.
        String code = String.format(Locale.ROOT, "%02d:%02d:%02d", Math.min(99, mm), ss, hh);

        // Slot i stops scrambling once reveal reaches 0.35 + 0.07i, so the last slot settles at
        // 0.84. hash returns [0, 1), and the scramble changes 28 times a second.
        if (reveal < 1.0) { // while forming, digits cycle randomly and settle left to right
            char[] spin = code.toCharArray();
            for (int i = 0; i < spin.length; i++) {
                if (spin[i] == ':') continue;
                if (reveal < 0.35 + i * 0.07)
                    spin[i] = (char) ('0' + (int) (hash(Math.floor(t * 28.0) + i * 7.3)
                            * (i == 3 ? 6 : 10))); // tens digits cannot exceed 5
            }
            code = new String(spin);
        }
        // Once severed the digits stay red for 1.6 s, then fade to ash over 0.8 s. In the last
        // minute before that they warm from pearl toward amber, and they flash pale red in the
        // final ten seconds.
        int dc = severed ? (fs < 1.6 ? BLOOD : DefenseFx.mix(BLOOD, ASH, Math.min(1, (fs - 1.6) / 0.8)))
                : seconds < 10.0 ? DefenseFx.mix(BLOOD, 0xFFFFD0D8, 0.3 + 0.3 * Math.sin(t * 8.0)) // flash-pale
                : seconds < 60.0 ? DefenseFx.mix(PEARL, AMBER, (60.0 - seconds) / 50.0)
                : PEARL;
        // Minutes and seconds are drawn at scale 2.1, hundredths at 1.3, and each colon gets 0.5
        // extra width.
        double big = 2.1, small = 1.3, gapOut = 0.5;
        // Each character advances by its own font width; colons get a little extra room.
        double glitch = severed ? (fs < 0.5 ? 1 : 0)
                : seconds < 10.0 && hash(Math.floor(t * 18.0)) > 0.82 ? 1 : 0;
        // Glyphs are placed at baseline - 7*scale, which bottom-aligns the large and small digits
        // on y 37.7.
        double x = TEXT_X, baseline = DIGITS_Y + big * 7.0;
        // Slots 0, 3 and 6 start the three groups and slots 1, 4 and 7 end them; these bounds
        // center the unit labels.
        double[] groupAt = new double[3], groupEnd = new double[3];
        // Changed digits roll in, except the hundredths and during the intro.
        for (int i = 0; i < 8; i++) {
            if (i % 3 == 0) groupAt[i / 3] = x;
            char ch = code.charAt(i);
            boolean hundredths = i >= 5;
            double s = hundredths ? small : big;
            double y = baseline - 7.0 * s;
            // A change records the outgoing character and the time, which starts a roll for that
            // slot.
            if (ch != SHOWN[i]) { PREV[i] = SHOWN[i]; SHOWN[i] = ch; CHANGED[i] = t; }
            // The roll lasts 0.16 s. Hundredths and intro digits change too often for it and are
            // drawn in place.
            double roll = (hundredths || reveal < 1.0) ? 1.0
                    : Math.min(1.0, (t - CHANGED[i]) / 0.16);
            // While glitching, two tinted copies offset to either side sit under the main glyph.
            if (glitch > 0) { // chromatic split while glitching
                glyph(g, ch, x - 1.4, y + 0.5, s, DefenseFx.alpha(0xFF6FE9FF, 0.4 * ui));
                glyph(g, ch, x + 1.4, y - 0.4, s, DefenseFx.alpha(ROSE, 0.45 * ui));
            }
            // The old glyph slides up half of 6*scale and fades out while the new one rises from
            // below and fades in.
            if (roll < 1.0 && PREV[i] != 0) {
                double k = DefenseFx.ease(roll);
                glyph(g, PREV[i], x, y - k * 6.0 * s / 2.0, s, DefenseFx.alpha(dc, (1 - k) * ui));
                glyph(g, ch, x, y + (1 - k) * 6.0 * s / 2.0, s, DefenseFx.alpha(dc, k * ui));
            } else {
                glyph(g, ch, x, y, s, DefenseFx.alpha(dc, ui));
            }
            // Advances by this glyph's font width (plus the colon gap) times its scale, so
            // proportional widths never overlap.
            x += (font.m_92895_(String.valueOf(ch)) + (ch == ':' ? gapOut : 0)) * s;
            // Subtracting one scale unit trims the trailing pixel so the group's center is not
            // pulled right.
            if (i % 3 == 1) groupEnd[i / 3] = x - s;
        }
        // Unit labels centered under each pair.
        String[] units = { "MIN", "SEC", "MS" };
        for (int k = 0; k < 3; k++) {
            // The label width at scale 0.5 is halved to center it under the group.
            double mid = (groupAt[k] + groupEnd[k]) / 2.0;
            say(g, units[k], mid - font.m_92895_(units[k]) * 0.5 / 2.0, 40.5, 0.5, DefenseFx.alpha(DIM, 0.8 * ui));
        }

        // Footer: recovery time and the rule.
        int elapsed = (int) Math.max(0, duration - rem);
        String lW, vW; int vC;
        if (severed) {
            lW = recovery > 0 ? "RECOVERY" : "NO RECOVERY";
            vW = recovery > 0 ? clock(recovery) : "";
            // The value color fades from blood to lilac over 1.2 s after severance.
            vC = DefenseFx.mix(BLOOD, LILAC, Math.min(1.0, fs / 1.2));
        } else {
            // The preview doubles the elapsed ticks, matching the "2× TIME OUT" rule printed in
            // the footer.
            lW = "RECOVERY IF RELEASED"; vW = clock(elapsed * 2); vC = LILAC;
        }
        say(g, lW, 80, 72.5, 0.5, DefenseFx.alpha(DIM, ui));
        // The value starts 5 units after the label, whose width is measured at the label's 0.5
        // scale.
        if (!vW.isEmpty()) say(g, vW, 80 + font.m_92895_(lW) * 0.5 + 5, 72, 0.62, DefenseFx.alpha(vC, ui));
        String rule = "2\u00D7 TIME OUT";
        // Right-aligned so the rule text ends at x 220.
        say(g, rule, 220 - font.m_92895_(rule) * 0.5, 72.5, 0.5, DefenseFx.alpha(0xFF6F6888, ui));
    }

    private static String clock(int ticks) {
        // Ticks round up to whole seconds: 21 ticks give 2 s and 0 gives "00:00". Minutes are not
        // capped, so 6000 s prints "100:00".
        int s = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** One character at a fractional scale. */
    private static void glyph(GuiGraphics g, char ch, double x, double y, double scale, int color) {
        // An alpha byte below 6 skips the draw; faded glyphs cost nothing.
        if ((color >>> 24) < 6) return;
        say(g, String.valueOf(ch), x, y, scale, color);
    }

    private static void say(GuiGraphics g, String s, double x, double y, double scale, int color) {
        // Same cutoff as glyph, for whole strings.
        if ((color >>> 24) < 6) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) scale, (float) scale, 1f);
        g.m_280056_(Minecraft.m_91087_().f_91062_, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static void spaced(GuiGraphics g, String s, double x, double y, double scale, double gap, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            say(g, ch, x, y, scale, color);
            // The next letter starts after this letter's width plus the gap, both multiplied by
            // the scale.
            x += (font.m_92895_(ch) + gap) * scale;
        }
    }

    // ---- ambient particles ------------------------------------------------------------

    private static final Motes MOTES = new Motes();

    private static void ambient(double dt, double t, double level, double critical, boolean severed, double reveal) {
        if (severed) return; // no ambient particles after severance
        // carry collects fractional particles: the rate is 5 + 10*level + 14*critical per second.
        // Example: with full level in the last ten seconds, 29 per second.
        MOTES.carry += dt * (5.0 + 10.0 * level + 14.0 * critical);
        while (MOTES.carry >= 1.0) { // emit from the ring, drift toward the eye
            MOTES.carry -= 1.0;
            // Spawns at radius 42 to 48, moving inward at 22 plus 12 sideways, so each mote
            // spirals toward the eye over its 1.1 s life.
            double a = MOTES.random.nextDouble() * Math.PI * 2, r = 42.0 + MOTES.random.nextDouble() * 6.0;
            double x = CX + Math.cos(a) * r, y = CY + Math.sin(a) * r, tang = a + Math.PI / 2;
            MOTES.emit(x, y, -Math.cos(a) * 22 + Math.cos(tang) * 12, -Math.sin(a) * 22 + Math.sin(tang) * 12,
                    1.1, critical > 0.5 ? BLOOD : DefenseFx.mix(ROSE, VIOLET, MOTES.random.nextDouble()), 0, 0);
        }
        // Three streaks per frame during the first 80% of the intro, starting at radius 46 and
        // moving inward at 70 for 0.45 s; the count follows the frame rate.
        if (reveal < 0.8) for (int i = 0; i < 3; i++) { // inward streaks during the intro
            double a = MOTES.random.nextDouble() * Math.PI * 2;
            MOTES.emit(CX + Math.cos(a) * 46, CY + Math.sin(a) * 46, -Math.cos(a) * 70, -Math.sin(a) * 70,
                    0.45, PEARL, 0, 0);
        }
    }

    /** A small particle system: drifting motes (kind 0) and falling shards (kind 1). */
    private static final class Motes {
        /**
         * grav adds a per-particle acceleration; every emit call here passes 0. kind 1 marks a
         * shard.
         */
        static final class P { double x, y, vx, vy, age, life; int color; double grav; int kind; }
        final List<P> live = new ArrayList<>();
        final Random random = new Random();
        double last = -1, carry;

        /**
         * The frame delta is capped at 0.05 s and is 0 on the first call or when t goes backwards.
         * Expired particles are removed in reverse index order so removal does not skip entries.
         */
        double step(double t) {
            double dt = (last < 0 || t < last) ? 0 : Math.min(0.05, t - last);
            last = t;
            for (int i = live.size() - 1; i >= 0; i--) {
                P p = live.get(i);
                p.age += dt;
                if (p.age >= p.life) { live.remove(i); continue; }
                double drag = p.kind > 0 ? 0.50 : 0.35;
                // Velocity decays exponentially: motes keep 35% of it per second, shards 50%. This
                // is independent of frame rate because the factor is raised to dt.
                p.vx *= Math.pow(drag, dt);
                p.vy *= Math.pow(drag, dt);
                // Shards also gain 60 units/s² downward, since screen y grows downward.
                p.vy += p.grav * dt + (p.kind > 0 ? 60.0 * dt : 0.0); // shards fall
                p.x += p.vx * dt;
                p.y += p.vy * dt;
            }
            return dt;
        }

        void emit(double x, double y, double vx, double vy, double life, int color, double grav, int kind) {
            // At 160 live particles further emissions are silently dropped.
            if (live.size() < 160) {
                P p = new P(); p.x = x; p.y = y; p.vx = vx; p.vy = vy; p.life = life; p.color = color; p.grav = grav; p.kind = kind; p.age = 0;
                live.add(p);
            }
        }

        void burst(double x, double y, int n, double speed, int color, int kind) {
            for (int i = 0; i < n; i++) {
                // Speed varies from 0.3 to 1.3 times the given speed. Shards start with a 20-unit
                // upward kick, and lifetimes fall between 0.45 and 0.95 s.
                double a = random.nextDouble() * Math.PI * 2, v = speed * (0.3 + random.nextDouble());
                emit(x, y, Math.cos(a) * v, Math.sin(a) * v - (kind > 0 ? 20 : 0), 0.45 + random.nextDouble() * 0.5, color, 0, kind);
            }
        }

        void draw() {
            for (P p : live) {
                // Life fraction from 0 at spawn toward 1 at expiry.
                double f = p.age / p.life;
                int c = (int) (long) p.color;
                if (p.kind > 0) { // a shard: a streak along its velocity
                    double sp = Math.hypot(p.vx, p.vy) + 1e-6;
                    // Streak length grows with speed: at speed 50 it is 2 + 2 = 4, capped at 6.
                    double len = 2.0 + Math.min(4.0, sp * 0.04);
                    DefenseFx.line(p.x - p.vx / sp * len, p.y - p.vy / sp * len, p.x, p.y, 1.2,
                            DefenseFx.alpha(c, 0.95 * (1 - f)));
                    DefenseFx.dot(p.x, p.y, 2.2, DefenseFx.alpha(WHITE, 0.5 * (1 - f)));
                } else {
                    DefenseFx.line(p.x - p.vx * 0.04, p.y - p.vy * 0.04, p.x, p.y, 1.2,
                            DefenseFx.alpha(c, 0.7 * Math.sin(Math.PI * f)));
                    DefenseFx.dot(p.x, p.y, 2.0, DefenseFx.alpha(c, 0.35 * Math.sin(Math.PI * f)));
                }
            }
        }
    }

    // ---- shared math ------------------------------------------------------------------

    private static double frac(double v) { return v - Math.floor(v); }
    /**
     * Returns a value in [0, 1) that is the same for the same input, so a given time step gives
     * the same scramble or glitch decision on every call.
     */
    private static double hash(double v) { return frac(Math.sin(v * 12.9898) * 43758.5453); }
}
