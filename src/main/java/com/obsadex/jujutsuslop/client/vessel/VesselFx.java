/*
 * Draws the Vessel panel's screen effects. A full-panel shader background is fed camera, level,
 * focus and hover uniforms, and falls back to a plain fill until the shader has loaded. A ring
 * gauge, per-region leader lines and a particle system (Motes) then draw on top through
 * DefenseFx's glow begin/end pairs. Every body-local point goes through project, which subtracts
 * the body origin before the shared camera projects it. The shader reference is set once, on the
 * mod bus at shader registration, and is read on every background call.
 */
package com.obsadex.jujutsuslop.client.vessel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Screen effects for the Vessel panel: a full-panel shader background, a projected
 * ring gauge, leader lines and ambient motes, all drawn through the shared camera
 * projection.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VesselFx {

    /**
     * ARGB colors: the CE trio is the normal palette and the EMBER pair is used when hr is true,
     * chosen through accent and hot.
     */
    public static final int CE       = 0xFF6FC8FF;
    public static final int CE_HOT   = 0xFFD8F2FF;
    public static final int CE_DEEP  = 0xFF2A4AB0;
    public static final int EMBER    = 0xFFFF9A50;
    public static final int EMBER_HOT = 0xFFFFE0B0;

    /** Tanden centre in body-local space. */
    public static final double[] TANDEN = {0, 1.03, 0.07};

    /**
     * Set only by the registration callback; it stays null until registration runs, or for good if
     * loading threw, and background checks it on every call.
     */
    private static ShaderInstance shader;

    /**
     * Runs on the mod event bus, client side only, as the class annotation declares.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "ce_vessel"),
                    DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            // The failure is only logged, so the game keeps running and background keeps using its
            // fallback fill.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register ce_vessel shader: {}", e.getMessage());
        }
    }

    /**
     * With hr true this returns EMBER and otherwise CE; hot does the same for the brighter shade.
     */
    public static int accent(boolean hr) { return hr ? EMBER : CE; }
    public static int hot(boolean hr)    { return hr ? EMBER_HOT : CE_HOT; }

    /** Body-local target point for a region. */
    public static double[] anchor(int region, boolean hr) {
        // Each call builds a fresh array, so callers may keep the result. Regions 0 to 4 have
        // their own points, and any other value, negatives included, falls to the default case.
        return switch (region) {
            // With hr set, region 0 returns the same point as region 3.
            case 0 -> hr ? new double[]{-0.05, 1.33, 0.14} : new double[]{0.035, 1.76, 0.10};
            case 1 -> new double[]{-0.19, 1.39, 0.35};
            case 2 -> new double[]{0.0, 1.03, 0.13};
            case 3 -> new double[]{-0.05, 1.33, 0.14};
            case 4 -> hr ? new double[]{0.20, 1.47, 0.04} : new double[]{0.30, 1.14, 0.08};
            default -> hr ? new double[]{0.19, 0.50, 0.0} : new double[]{-0.18, 0.52, 0.18};
        };
    }

    /**
     * Shifts the point into origin-relative coordinates before projecting. Callers read indices 0
     * and 1 as screen x and y, and Motes also reads index 3.
     */
    public static double[] project(BlackFlashFx.Camera cam, double[] origin, double x, double y, double z) {
        return cam.project(x - origin[0], y - origin[1], z - origin[2]);
    }

    /** The full-panel shader background. */
    public static void background(GuiGraphics g, int w, int h, double time, BlackFlashFx.Camera cam,
                                  double[] target, float[] levels, double fill, int focus, int hover,
                                  boolean hr, double surge, double dim, double ready) {
        // Fallback when the shader is missing: it covers the panel and returns before any uniform
        // or render state is touched.
        if (shader == null) {
            g.m_280509_(0, 0, w, h, 0xFF03050A);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Wrapping time at 3600 seconds keeps the float small enough to hold sub-frame precision
        // during long sessions.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iPanel").m_7971_((float) w, (float) h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iTarget").m_5889_((float) target[0], (float) target[1], (float) target[2]);
        // levels must hold at least six entries: four go to iLvA, and the last two share iLvB with
        // the fill value.
        shader.m_173356_("iLvA").m_5805_(levels[0], levels[1], levels[2], levels[3]);
        shader.m_173356_("iLvB").m_5805_(levels[4], levels[5], (float) fill, 0f);
        shader.m_173356_("iFocus").m_5985_((float) focus);
        shader.m_173356_("iHover").m_5985_((float) hover);
        // A negative focus or hover means none, and the position uniform is then sent as the zero
        // vector.
        double[] fp = focus >= 0 ? anchor(focus, hr) : new double[3];
        double[] hp = hover >= 0 ? anchor(hover, hr) : new double[3];
        shader.m_173356_("iFocusPos").m_5889_((float) fp[0], (float) fp[1], (float) fp[2]);
        shader.m_173356_("iHoverPos").m_5889_((float) hp[0], (float) hp[1], (float) hp[2]);
        shader.m_173356_("iHR").m_5985_(hr ? 1f : 0f);
        shader.m_173356_("iSurge").m_5985_((float) surge);
        shader.m_173356_("iDim").m_5985_((float) dim);
        shader.m_173356_("iReady").m_5985_((float) ready);

        RenderSystem.setShader(() -> shader);
        // The quad is drawn opaque with no depth test. Blend and depth are switched back on
        // afterwards, with the default blend function, so later drawing starts from the usual
        // state.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The four corners span the whole w by h panel, with texture coordinates running from 0 to
        // 1 across it.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** Projected ring gauge: fill arc, tick segments, head glow. */
    public static void gauge(GuiGraphics g, BlackFlashFx.Camera cam, double[] origin, double t,
                             double fill, boolean hr, double a) {
        int c = accent(hr);
        int hot = hot(hr);
        DefenseFx.beginGlow(g);
        // The ring lies flat just above y = 0 in body space, with a radius of 0.62.
        double r = 0.62;
        double yWorld = 0.005;
        double[] prev = null;
        int n = 120;
        // i runs to n inclusive, so the 121 points close the circle. At i = 0 the angle is -pi/2,
        // giving x = 0 and z = 0.62, and at u = 0.25 the point is x = 0.62, z = 0.
        for (int i = 0; i <= n; i++) {
            double u = i / (double) n;
            double an = -Math.PI / 2 + u * Math.PI * 2;
            double[] p = project(cam, origin, Math.cos(an) * r, yWorld, -Math.sin(an) * r);
            if (prev != null) {
                // A segment is lit when its end point's u is within fill. With fill 0.5, segments
                // up to u = 0.5, i = 60, are lit.
                boolean lit = u <= fill;
                DefenseFx.line(prev[0], prev[1], p[0], p[1],
                        lit ? 2.2 : 1.0, DefenseFx.alpha(lit ? c : 0xFF40506A, (lit ? 0.85 : 0.30) * a));
            }
            // A tick every sixth point gives 20 ticks, plus one at i = 120 that lands on the tick
            // at i = 0.
            if (i % 6 == 0) {
                double[] q = project(cam, origin, Math.cos(an) * (r + 0.07), yWorld, -Math.sin(an) * (r + 0.07));
                DefenseFx.line(p[0], p[1], q[0], q[1], 1.0,
                        DefenseFx.alpha(u <= fill ? c : 0xFF40506A, (u <= fill ? 0.55 : 0.20) * a));
            }
            prev = p;
        }
        // the filling head
        double an = -Math.PI / 2 + fill * Math.PI * 2;
        double[] head = project(cam, origin, Math.cos(an) * r, yWorld, -Math.sin(an) * r);
        // The head glow is skipped for a near-empty gauge so that no dot sits at the start point.
        if (fill > 0.005) {
            DefenseFx.dot(head[0], head[1], 6.0, DefenseFx.alpha(hot, 0.80 * a));
            DefenseFx.dot(head[0], head[1], 14.0, DefenseFx.alpha(c, 0.30 * a));
        }
        DefenseFx.endGlow();
    }

    /**
     * One region's leader line: target dot -> elbow -> the level slider's meniscus,
     * with a traveler sliding along the line whose speed tracks that channel's heat.
     */
    public static void leader(GuiGraphics g, BlackFlashFx.Camera cam, double[] origin, int region,
                              boolean hr, double x, double y, int dir, double t, double heat, double a) {
        double[] p = anchor(region, hr);
        double[] s = project(cam, origin, p[0], p[1], p[2]);
        int c = accent(hr);
        // The knee sits 18 pixels from the slider, on the side given by dir.
        double kx = x + dir * 18.0; // elbow knee

        DefenseFx.beginGlow(g);
        // line from the slider to the target
        double la = (0.28 + heat * 0.5) * a;
        DefenseFx.line(x, y, kx, y, 1.0, DefenseFx.alpha(c, la));
        DefenseFx.line(kx, y, s[0], s[1], 1.0, DefenseFx.alpha(c, la));
        // a traveler's slow drift up the line
        double u = (t * (0.45 + heat * 0.4) + region * 0.17) % 1.0;
        double bx = kx + (s[0] - kx) * u;
        double by = y + (s[1] - y) * u;
        DefenseFx.dot(bx, by, 3.0 + heat * 2.0, DefenseFx.alpha(hot(hr), (0.35 + heat * 0.5) * a));
        // the target ring + dot
        double pulse = 0.5 + 0.5 * Math.sin(t * 3.0 + region);
        DefenseFx.arc(s[0], s[1], 4.0 + heat * 2.0, 5.2 + heat * 2.0, 0, Math.PI * 2,
                DefenseFx.alpha(c, (0.55 + heat * 0.4) * a), DefenseFx.alpha(c, 0.10 * a));
        DefenseFx.dot(s[0], s[1], 2.5, DefenseFx.alpha(hot(hr), 0.9 * a));
        DefenseFx.dot(s[0], s[1], 10.0 + pulse * 6.0 * heat, DefenseFx.alpha(c, (0.12 + heat * 0.25) * a));
        DefenseFx.endGlow();
    }

    /**
     * Ambient motes: ember sparks rising off the bones, breath motes gathering to
     * the tanden, and expansion bursts. Embers and breath motes live in body-local
     * space and are projected per frame; expansion bursts live in screen space.
     */
    public static final class Motes {
        // [kind, x, y, z, vx, vy, age, life, seed]  kind 0=ember 1=breath 2=expand
        private final List<double[]> live = new ArrayList<>();
        /**
         * Each entry holds the nine values in the layout above. Embers and breath motes store
         * body-local x, y, z, while bursts store screen x and y with z unused.
         */
        private final Random random = new Random();
        /**
         * A value of -1 marks that no frame has been drawn yet, so the first frame gets dt = 0.
         */
        private double last = -1.0;
        /**
         * Fractional emission carried between frames, so low rates still spawn a particle every
         * few frames.
         */
        private double carryEmber, carryBreath;

        /**
         * Each row is one bone segment, start x, y, z then end x, y, z, in body-local space.
         */
        private static final double[][] BONES = {
                {0, 1.37, 0, 0, 0.97, 0},        // spine
                {-0.19, 1.44, 0, 0.19, 1.44, 0}, // shoulders
                {-0.19, 1.44, 0, -0.30, 1.20, 0.12},
                {-0.30, 1.20, 0.12, -0.19, 1.39, 0.33},
                {0.19, 1.44, 0, 0.31, 1.18, -0.03},
                {0.31, 1.18, -0.03, 0.21, 1.11, 0.21},
                {-0.10, 0.93, 0, -0.17, 0.52, 0.13},
                {-0.17, 0.52, 0.13, -0.19, 0.10, 0.20},
                {0.10, 0.93, 0, 0.18, 0.50, -0.06},
                {0.18, 0.50, -0.06, 0.22, 0.10, -0.14},
                {0, 1.50, 0, 0, 1.78, 0},        // head axis
        };

        public void burst(double x, double y, int n) {
            for (int i = 0; i < n; i++) {
                double an = random.nextDouble() * Math.PI * 2;
                // Screen-space speed of 50 to 220 per second in a random direction, with a life of
                // 0.8 to 1.7 seconds.
                double v = 50 + random.nextDouble() * 170;
                live.add(new double[]{2, x, y, 0, Math.cos(an) * v, Math.sin(an) * v, 0,
                        0.8 + random.nextDouble() * 0.9, random.nextDouble()});
            }
        }

        public void render(GuiGraphics g, BlackFlashFx.Camera cam, double[] origin, double t,
                           boolean hr, double output, double recovery, double residual, double a) {
            // dt is capped at 0.1 so that a stall or a reopened panel does not advance particles
            // by a large jump.
            double dt = last < 0 ? 0 : Math.min(0.1, t - last);
            last = t;

            // --- emission ---
            carryEmber += dt * (14 + 40 * output) * (hr ? 0.6 : residual);
            while (carryEmber >= 1) {
                carryEmber -= 1;
                // Embers spawn at a random point along a random bone, pushed 0.06 to 0.16 out in
                // the horizontal plane, and rise at 0.25 to 0.70 per second plus 0.3 times output.
                double[] b = BONES[random.nextInt(BONES.length)];
                double u = random.nextDouble();
                double an = random.nextDouble() * Math.PI * 2;
                double rr = 0.06 + random.nextDouble() * 0.10;
                live.add(new double[]{0,
                        b[0] + (b[3] - b[0]) * u + Math.cos(an) * rr,
                        b[1] + (b[4] - b[1]) * u,
                        b[2] + (b[5] - b[2]) * u + Math.sin(an) * rr,
                        (random.nextDouble() - 0.5) * 0.1, 0.25 + random.nextDouble() * 0.45 + output * 0.3, 0,
                        0.8 + random.nextDouble() * 1.4, random.nextDouble()});
            }
            // Breath motes are only emitted when hr is false.
            if (!hr) {
                carryBreath += dt * (3 + 22 * recovery);
                while (carryBreath >= 1) {
                    carryBreath -= 1;
                    double an = random.nextDouble() * Math.PI * 2;
                    // They spawn on a horizontal circle of radius 1.2 at heights 0.7 to 1.9, and
                    // their velocity fields are unused because their path is computed from age.
                    live.add(new double[]{1, Math.cos(an) * 1.2, 0.7 + random.nextDouble() * 1.2, Math.sin(an) * 1.2,
                            0, 0, 0, 1.4 + random.nextDouble() * 0.8, random.nextDouble()});
                }
            }

            // --- draw ---
            int c = accent(hr);
            int hot = hot(hr);
            DefenseFx.beginGlow(g);
            Iterator<double[]> it = live.iterator();
            while (it.hasNext()) {
                double[] m = it.next();
                m[6] += dt;
                // Entries are removed through the iterator once their age passes their life, which
                // keeps iteration valid while removing.
                if (m[6] > m[7]) { it.remove(); continue; }
                double life = m[6] / m[7];
                // The fade rises from 0 at birth to 1 at half life and back to 0 at death.
                double fade = Math.sin(Math.PI * life);
                if (m[0] == 0) { // ember
                    m[1] += m[4] * dt;
                    m[2] += m[5] * dt;
                    m[3] += Math.sin(t * 2 + m[8] * 30) * 0.05 * dt;
                    double[] p = project(cam, origin, m[1], m[2], m[3]);
                    // Size follows the fourth projected value times 0.008, with a floor of 0.7.
                    // Seeds above 0.8, about one ember in five, draw larger and in the hot color.
                    double s = Math.max(0.7, p[3] * 0.008);
                    DefenseFx.dot(p[0], p[1], s * (m[8] > 0.8 ? 2.4 : 1.4),
                            DefenseFx.alpha(m[8] > 0.8 ? hot : c, 0.60 * fade * a));
                } else if (m[0] == 1) { // breath: freefall to the tanden
                    // With k = life squared, the mote starts slowly and speeds up as it moves from
                    // its spawn point toward x 0, TANDEN's height and z 0.10. At half life it has
                    // covered a quarter of the way.
                    double k = life * life;
                    double x = m[1] * (1 - k), y = m[2] * (1 - k) + TANDEN[1] * k, z = m[3] * (1 - k) + 0.10 * k;
                    double[] p = project(cam, origin, x, y, z);
                    // The trail's tail point is pushed 6% farther out from the target, so the
                    // streak trails behind the fall.
                    double[] q = project(cam, origin, x * 1.06, y + (y - TANDEN[1]) * 0.06, z * 1.06);
                    DefenseFx.line(q[0], q[1], p[0], p[1], 1.2, DefenseFx.alpha(c, 0.50 * fade * a));
                    DefenseFx.dot(p[0], p[1], 1.6, DefenseFx.alpha(hot, 0.50 * fade * a));
                } else { // expansion spark, screen space
                    m[1] += m[4] * dt;
                    m[2] += m[5] * dt;
                    // Velocity is damped each frame by dt × 2.2, so at dt 0.1 the speed keeps 78%
                    // per frame.
                    m[4] *= (1 - dt * 2.2);
                    m[5] *= (1 - dt * 2.2);
                    DefenseFx.dot(m[1], m[2], 2.0 + m[8] * 2.5, DefenseFx.alpha(c, 0.9 * fade * a));
                    DefenseFx.dot(m[1], m[2], 1.0, DefenseFx.alpha(0xFFFFFFFF, fade * a));
                }
            }
            DefenseFx.endGlow();
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private VesselFx() {
    }
}
