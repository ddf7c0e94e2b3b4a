/*
 * Draws the Copy effects on a GUI panel: a shader-filled background, swords standing on a ground
 * plane, and drifting ember particles. World points are shifted by the shared static target (TX,
 * TY, TZ) and projected through a BlackFlashFx.Camera, so callers must set the target before
 * calling background, sword or P for a frame. The shader arrives through the shader-registration
 * event; background falls back to a flat fill until it exists. Embers is a separate per-instance
 * particle list that expects step before each draw.
 */
package com.obsadex.jujutsuslop.client.copy;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.CelestialUi;
import com.obsadex.jujutsuslop.gui.TechniqueSelectionArt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client visuals for Copy: a screen-space shader background, projected swords
 * and drifting embers.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CopyFx {

    public static final int LILAC   = 0xffcbb9ff;
    public static final int VIOLET  = 0xff9e7bff;
    public static final int ROSE    = 0xffff5c85;
    public static final int GOLD    = 0xfff0d29a;
    public static final int PEARL   = 0xfff3eeff;
    public static final int STEEL   = 0xffb9c2d6;
    public static final int DIM     = 0xff8c85a8;
    public static final int WHITE   = 0xffffffff;

    /**
     * Set only by the registration callback; stays null if registration threw or has not yet run.
     */
    private static ShaderInstance shader;

    /** target point subtracted from world coordinates before projection. */
    public static double TX, TY = 0.8, TZ;
    /**
     * Ground offset in sword-art units, paired with SPAN, the art length that maps onto the
     * blade's projected screen length.
     */
    private static final double GROUND_Y = -15.8;
    private static final double SPAN = 81.8;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent e) {
        try {
            // The callback stores the finished instance; on IOException the error is logged and
            // the field stays null.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "copy_field"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        } catch (IOException ex) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register copy_field shader: {}", ex.getMessage());
        }
    }

    /** world point relative to the target, projected by the camera. */
    public static double[] P(BlackFlashFx.Camera cam, double x, double y, double z) {
        return cam.project(x - TX, y - TY, z - TZ);
    }

    /** golden-angle spiral plot: index -> a point on the field. */
    public static double[] plot(int i) {
        // Radius grows with the square root of the index, so points spread evenly in area; e.g.
        // plot(0) gives r ≈ 1.199, angle 0.6, point ≈ (0.990, 0.142). The y axis is squashed by
        // 0.8 and shifted down 0.4.
        double r = 0.75 + 5.8 * Math.sqrt((i + 0.6) / 100.0);
        double a = i * 2.39996 + 0.6;
        return new double[]{ Math.cos(a) * r, Math.sin(a) * r * 0.8 - 0.4 };
    }

    /** hue per technique (skill / 100), converted from HSV to ARGB. */
    public static int hue(double skill) {
        // Skills in the same hundred share one colour: 250 and 299 both give group 2.
        int g = (int) Math.floor(skill / 100.0);
        // Each group advances the hue by the golden-ratio fraction, so neighbouring groups land
        // far apart on the wheel. Example: group 2 gives h ≈ 0.946.
        double h = (g * 0.6180339887 + 0.71) % 1.0, sat = 0.55, val = 1.0;
        // Standard HSV sextant split; for h ≈ 0.946, i = 5 and f ≈ 0.676, which selects the
        // default branch.
        int i = (int) (h * 6);
        double f = h * 6 - i, p = val * (1 - sat), q = val * (1 - f * sat), t = val * (1 - (1 - f) * sat);
        double r, gg, b;
        switch (i % 6) {
            case 0 -> { r = val; gg = t;  b = p; }
            case 1 -> { r = q;  gg = val; b = p; }
            case 2 -> { r = p;  gg = val; b = t; }
            case 3 -> { r = p;  gg = q;  b = val; }
            case 4 -> { r = t;  gg = p;  b = val; }
            default -> { r = val; gg = p; b = q; }
        }
        // Continuing the example: r = 1, g = 0.45, b ≈ 0.628 pack to 0xffff72a0.
        return 0xff000000 | ((int) (r * 255) << 16) | ((int) (gg * 255) << 8) | (int) (b * 255);
    }

    /** full-panel shader background; a solid fill when the shader failed to load. */
    public static void background(GuiGraphics g, int px, int py, int pw, int ph, double realTime,
            BlackFlashFx.Camera cam, double mx, double my, double[] self, double[] star,
            double eyes, double spin, double hi) {
        if (shader == null) { g.m_280509_(px, py, px + pw, py + ph, 0xff07050f); return; }
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Time wraps every hour to keep float precision in the shader.
        shader.m_173356_("iTime").m_5985_((float) (realTime % 3600));
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw()); shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist()); shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iPanel").m_7971_(pw, ph);
        shader.m_173356_("iCenter").m_7971_((float) (cam.cx() - px), (float) (cam.cy() - py));
        // Mouse is normalised to 0..1 across the panel, so it falls outside that range when the
        // pointer leaves the panel.
        shader.m_173356_("iMouse").m_7971_((float) ((mx - px) / pw), (float) ((my - py) / ph));
        shader.m_173356_("iTarget").m_5889_((float) TX, (float) TY, (float) TZ);
        shader.m_173356_("iSel").m_5889_((float) self[0], (float) self[1], (float) self[2]);
        shader.m_173356_("iSure").m_5889_((float) star[0], (float) star[1], (float) star[2]);
        shader.m_173356_("iEyes").m_5985_((float) eyes); shader.m_173356_("iPulse").m_5985_((float) spin);
        shader.m_173356_("iGate").m_5985_((float) hi);
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        // Blending is off so the quad replaces what is behind it. Blend and depth are restored
        // after the draw so later GUI drawing is unaffected.
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners carry 0..1 texture coordinates, giving the shader a panel-relative position.
        bb.m_252986_(m, px, py, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(m, px, py + ph, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(m, px + pw, py + ph, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(m, px + pw, py, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** draws one sword rising from the ground at (wx, wz); returns screen points {foot, tip, guard}. */
    public static double[][] sword(GuiGraphics g, BlackFlashFx.Camera cam, double wx, double wz,
            long seed, double a, double phase, int color, boolean conscious, boolean linked, boolean rare,
            double pulse, double alpha) {
        Random rng = new Random(seed);
        // Seeding with the sword's seed keeps its lean and length the same every frame; only the
        // small sine stir varies over time.
        double angle = (rng.nextDouble() - 0.5) * 0.34;
        double tilt = (rng.nextDouble() - 0.5) * 0.34;
        double len = 1.3 + rng.nextDouble() * 0.20;
        double stir = Math.sin(pulse * 0.9 + seed) * 0.012;
        double dx = angle + stir, dy = 1.0, dz = tilt;
        // Normalised so len is the true world length of the blade.
        double nl = Math.sqrt(dx * dx + dy * dy + dz * dz); dx /= nl; dy /= nl; dz /= nl;
        // With phase 0, a = 1 gives collapse 0 (blade fully up) and a = 0 gives -len (fully sunk).
        double collapse = -len * (1 - a) + phase;
        double[] tail = P(cam, wx, 0, wz);
        double[] nose = P(cam, wx + dx * len, dy * len, wz + dz * len);
        double sx = nose[0] - tail[0], sy = nose[1] - tail[1];
        double screenLen = Math.max(0.001, Math.hypot(sx, sy));
        // Art units to pixels: a projected blade 163.6 px long gives scale 2.
        double scale = screenLen / SPAN;
        // Angle measured from screen-up, since screen y grows downward.
        double theta = Math.atan2(sx, -sy);
        double inset = collapse / len * SPAN;
        // The ember point slides from tail (collapse = -len) to nose (collapse = 0).
        double[] ember = { tail[0] + sx * (1 + collapse / len), tail[1] + sy * (1 + collapse / len) };
        // With inset 0 the star sits about 0.548 of the way from foot to nose, and it moves down
        // with the blade as it sinks.
        double fracStar = (44.8 + inset) / SPAN;
        double[] star = { tail[0] + sx * fracStar, tail[1] + sy * fracStar };
        // Blade layers are drawn only when the risen tip is more than one pixel above the foot,
        // which skips fully sunk swords.
        if (ember[1] < tail[1] - 1) {
            DefenseFx.beginGlow(g);
            // Glow strength ranks conscious over rare over linked over plain (1.0, 0.9, 0.8, 0.4).
            double col = conscious ? 1.0 : linked ? 0.8 : rare ? 0.9 : 0.4;
            DefenseFx.line(tail[0], tail[1], star[0], star[1], 8 * Math.max(0.6, scale * 2.2), DefenseFx.alpha(color, 0.26 * col * alpha));
            if (conscious || linked) DefenseFx.dot(star[0], star[1], 18 * Math.max(0.7, scale * 2.2), DefenseFx.alpha(color, (conscious ? 0.24 : 0.15) * alpha));
            DefenseFx.endGlow();

            // blade is clipped at the ground line so it appears to rise out of it
            g.m_280262_(); CelestialUi.clip(g, -2000, -2000, 4000, (int) Math.ceil(tail[1]));
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(tail[0], tail[1], 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) theta));
            // The negative scale flips both axes so the art's axis lines up with the projected
            // blade; the following translation moves it down by the inset.
            g.m_280168_().m_85841_((float) -scale, (float) -scale, 1);
            g.m_280168_().m_85837_(2, -GROUND_Y + inset, 0);
            TechniqueSelectionArt.katanaBody(g, pulse + (seed % 13));
            g.m_280168_().m_85849_(); g.m_280262_(); g.m_280618_();
            DefenseFx.beginGlow(g);
            // The line stops 4% short of the star so the star dots cap it.
            DefenseFx.line(tail[0], tail[1], star[0] + (tail[0] - star[0]) * 0.04, star[1] + (tail[1] - star[1]) * 0.04, 1.3, DefenseFx.alpha(color, 0.9 * alpha));
            DefenseFx.dot(star[0], star[1], 7 * Math.max(0.7, scale * 2.2), DefenseFx.alpha(color, 0.45 * alpha));
            DefenseFx.dot(star[0], star[1], 2.2, DefenseFx.alpha(WHITE, 0.7 * alpha));
            DefenseFx.endGlow();
        }
        // The gold ring appears only on rare swords more than half risen.
        if (rare && a > 0.5) {
            DefenseFx.beginGlow(g);
            // The ring rides at 80% of the blade's length, moving with the collapse.
            double r = collapse + len * 0.8;
            double[] cc = P(cam, wx + dx * r, dy * r, wz + dz * r);
            double[] prev = null; int segs = 40;
            for (int i = 0; i <= segs; i++) {
                // 41 samples over one full turn close the ring; its vertical extent is flattened
                // to 0.35 of the radius.
                double t = (i * Math.PI) / (segs / 2.0) + pulse * 1.2; double rad = 0.16;
                double[] pp = P(cam, wx + dx * r + Math.cos(t) * rad, dy * r + Math.sin(t) * rad * 0.35, wz + dz * r + Math.sin(t) * rad);
                if (prev != null) DefenseFx.line(prev[0], prev[1], pp[0], pp[1], 1.4, DefenseFx.alpha(GOLD, (0.5 + 0.45 * Math.sin(t * 2 + pulse)) * alpha));
                prev = pp;
            }
            DefenseFx.dot(cc[0], cc[1], 22 * Math.max(0.7, scale * 2.2), DefenseFx.alpha(ROSE, 0.13 * alpha));
            DefenseFx.endGlow();
        }
        // Order is foot, ember point, star point.
        return new double[][]{ tail, ember, star };
    }

    /**
     * Point at distance s along the blade direction, pushed sideways px units along the horizontal
     * vector (rx, rz).
     */
    private static double[] pt(BlackFlashFx.Camera cam, double wx, double wz, double dx, double dy, double dz, double s, double px, double rx, double rz) {
        return P(cam, wx + dx * s + rx * px, dy * s, wz + dz * s + rz * px);
    }

    /**
     * Each particle is {x, y, vx, vy, age, ttl, tint}, in panel pixels and seconds.
     */
    public static final class Embers {
        private final List<double[]> live = new ArrayList<>();
        private final Random rng = new Random();
        private double last = -1, carry;

        public void burst(double sx, double sy, int count, int tint) {
            for (int i = 0; i < count; i++) {
                // Speeds 20–100 px/s in a random direction, biased 30 px/s upward; life 0.5–1.1 s.
                double a = rng.nextDouble() * Math.PI * 2, sp = 20 + rng.nextDouble() * 80;
                add(sx, sy, Math.cos(a) * sp, Math.sin(a) * sp - 30, 0.5 + rng.nextDouble() * 0.6, tint);
            }
        }

        private void add(double x, double y, double vx, double vy, double ttl, int tint) {
            // Hard cap of 260; extra spawns are dropped, not queued.
            if (live.size() >= 260) return;
            live.add(new double[]{x, y, vx, vy, 0, ttl, tint});
        }

        public void step(double now, double w, double h, double rate) {
            // First call yields dt 0; gaps are clamped to 50 ms, so a one-second stall advances
            // only 0.05 s.
            double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, now - last));
            // Fractional spawns accumulate: at rate 20 per second and dt 0.05 the carry reaches 1
            // and one ember spawns.
            last = now; carry += dt * rate;
            while (carry >= 1) {
                carry -= 1; boolean dark = rng.nextDouble() < 0.45;
                // Ambient embers start in the lower 45% of the panel and rise 8–24 px/s for 3–6 s.
                add(rng.nextDouble() * w, h * (0.55 + rng.nextDouble() * 0.45), (rng.nextDouble() - 0.5) * 6, -8 - rng.nextDouble() * 16,
                    3 + rng.nextDouble() * 3, dark ? DIM : (rng.nextDouble() < 0.5 ? ROSE : VIOLET));
            }
            // Iterating backwards keeps indices valid while removing expired particles.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] p = live.get(i); p[4] += dt;
                if (p[4] >= p[5]) { live.remove(i); continue; }
                // Horizontal speed halves each second; vertical speed decays to 70% per second and
                // gains 4 px/s² upward.
                p[2] *= Math.pow(0.5, dt); p[3] = p[3] * Math.pow(0.7, dt) - 4 * dt;
                p[0] += (p[2] + Math.sin(now * 1.3 + p[5] * 9) * 6) * dt; p[1] += p[3] * dt;
            }
        }

        public void draw() {
            for (double[] p : live) {
                // Opacity follows a sine of life fraction, 0 at birth and death and 0.8 at
                // mid-life.
                double t = p[4] / p[5], a = Math.sin(Math.PI * Math.min(1, t)) * 0.8; int c = (int) p[6];
                DefenseFx.dot(p[0], p[1], 2.4, DefenseFx.alpha(c, a));
                // The tail points against the velocity, 0.04 s back.
                DefenseFx.line(p[0], p[1], p[0] - p[2] * 0.04, p[1] - p[3] * 0.04, 1.0, DefenseFx.alpha(c, a * 0.6));
            }
        }
    }

    private CopyFx() {}
}
