/*
 * Draws the vault scene's 2D overlay layers: a shader-filled background quad, a sagging chain of
 * ring links per level, and a pool of paper, dust and ember particles. The shader is built once
 * when shaders are registered on the client mod bus and kept in a static field, and background
 * falls back to a single call on g when it is absent. Chamber points are built in local
 * coordinates from doorY and wall, moved relative to the eye and projected through the camera by
 * project. Motes keeps its own particle list, clock and spawn carries between render calls, so one
 * instance should be rendered once per frame.
 */
package com.obsadex.jujutsuslop.client.vault;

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
 * The Mission Vault's fx: the shader-drawn chamber background, the chains
 * strung between the doors, and the particle systems (drifting paper, dust
 * and embers). Paths via {@link DefenseFx#poly}/{@code line}, additive glow
 * via {@code beginGlow}/{@code endGlow}.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VaultFx {
    /** Chamber radius and level height. */
    public static final double R = 5.0, H = 7.0;

    // Palette.
    public static final int BLOOD = 0xFFD8453A, EMBER = 0xFFFF8A4A,
            PAPER = 0xFFE8DDC0, STEEL = 0xFF8A8C94;

    /**
     * Null until the registration callback runs, and still null if the shader failed to load;
     * background tests it before every use.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The field is only set from this callback, so an IOException from the constructor
            // leaves it null and the error is just logged.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "mission_vault"),
                    DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register mission_vault shader: {}", e.getMessage());
        }
    }

    /** Door centre height for level {@code k}; levels step down. */
    public static double doorY(int k) {
        // Levels are exactly H apart: k = 0 gives -3.4, k = 1 gives -10.4, k = 2 gives -17.4.
        return -k * 7.0 - 3.4;
    }

    /** Point on the chamber wall at angle {@code th} and height {@code y},
     *  pulled in from the wall by {@code inset}. */
    public static double[] wall(double th, double y, double inset) {
        // th = 0 lies on the +z axis: with inset 0.12 the point is (0, y, 4.88); th = PI/2 gives
        // (4.88, y, 0).
        return new double[]{Math.sin(th) * (R - inset), y, Math.cos(th) * (R - inset)};
    }

    /** Project a local scene point for this frame's camera. */
    public static double[] project(BlackFlashFx.Camera cam, double[] eye, double x, double y, double z) {
        // Callers read [0] and [1] as screen position, skip points whose [2] is below 0.3, and
        // scale sizes by [3].
        return cam.project(x - eye[0], y - eye[1], z - eye[2]);
    }

    // --- background -------------------------------------------------------

    public static void background(GuiGraphics g, int w, int h, double time, BlackFlashFx.Camera cam,
                                  double[] eye, int focus, double unseal, double calamity,
                                  double lookX, double lookY, double dim, double ready) {
        // Without the shader no uniforms are set and no render state is changed.
        if (shader == null) {
            g.m_280509_(0, 0, w, h, 0xFF060203);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Wrapping the time at 3600 keeps the float small, so its fractional part stays precise
        // over long sessions.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iPanel").m_7971_(w, h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iCam").m_5889_((float) eye[0], (float) eye[1], (float) eye[2]);
        shader.m_173356_("iFocus").m_5985_(focus);
        shader.m_173356_("iUnseal").m_5985_((float) unseal);
        shader.m_173356_("iCalamity").m_5985_((float) calamity);
        shader.m_173356_("iLook").m_7971_((float) lookX, (float) lookY);
        shader.m_173356_("iDim").m_5985_((float) dim);
        shader.m_173356_("iReady").m_5985_((float) ready);

        // Depth test and blending are off for this one opaque quad and restored right after, with
        // the default blend function, for the layers drawn on top.
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The four corners span the whole w by h panel, with texture coordinates running 0 to 1
        // across it.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // --- Chamber chains ---------------------------------------------------

    /** The chain hung across the chamber at level {@code k}.
     *  {@code snap} (0..1) drops and pulls the links inward and removes the
     *  middle ones; {@code focused} tints the links toward ember. */
    public static void chain(GuiGraphics g, BlackFlashFx.Camera cam, double[] eye, int k, double t,
                             double snap, boolean focused, double a) {
        // Nearly transparent chains are skipped, which also avoids building the link list.
        if (a < 0.02) return;
        // The chain hangs 0.75 above the door centre of its level.
        double y0 = doorY(k) + 0.75;
        double sag = 0.9;
        // Quadratic sag hung between the walls, with a slight sway.
        int n = 34;
        List<double[]> links = new ArrayList<>();
        // 35 points give 34 segments, spread from -0.42 to +0.42 radians around the wall.
        for (int i = 0; i <= n; i++) {
            double u = i / (double) n;
            double th = -0.42 + 0.84 * u;
            // 4u(1-u) is 0 at the ends and 1 at u = 0.5, so the ends stay at y0 and the middle
            // sags 0.9; the sway term is also zero at both anchors.
            double y = y0 - sag * 4 * u * (1 - u)
                    + Math.sin(t * 1.3 + k) * 0.03 * Math.sin(Math.PI * u);
            // The inset grows from 0.12 at the walls to 0.37 at the middle, pulling the centre off
            // the wall.
            double[] w = wall(th, y, 0.12 + 0.25 * Math.sin(Math.PI * u));
            if (snap > 0) {
                // The break: links near the centre drop and fold inward.
                double side = u < 0.5 ? -1 : 1, from = Math.abs(u - 0.5) * 2;
                w[1] -= snap * (1 - from) * 2.2;
                w[0] += side * snap * (1 - from) * 0.4;
            }
            links.add(w);
        }
        int steel = focused ? DefenseFx.mix(STEEL, EMBER, 0.25) : STEEL;
        for (int i = 0; i < n; i++) {
            // n / 2.0 is 17, so segments 16, 17 and 18 are left out once snap passes 0.05, opening
            // the break.
            if (snap > 0.05 && Math.abs(i - n / 2.0) < 1.5) continue;
            double[] p0 = project(cam, eye, links.get(i)[0], links.get(i)[1], links.get(i)[2]);
            double[] p1 = project(cam, eye, links.get(i + 1)[0], links.get(i + 1)[1], links.get(i + 1)[2]);
            double mx = (p0[0] + p1[0]) / 2, my = (p0[1] + p1[1]) / 2;
            double dx = p1[0] - p0[0], dy = p1[1] - p0[1];
            // Even links are three times wider across than odd ones (0.42 against 0.14), and the
            // factor never drops below 3 pixels.
            double len = Math.hypot(dx, dy) * 0.7 + 0.5, wid = (i % 2 == 0 ? 0.42 : 0.14) * Math.max(3, p0[3] * 0.16);
            // The 1e-6 floor stops a division by zero when both ends project to the same pixel.
            double nx = -dy / Math.max(1e-6, Math.hypot(dx, dy)), ny = dx / Math.max(1e-6, Math.hypot(dx, dy));
            double ux = dx / Math.max(1e-6, Math.hypot(dx, dy)), uy = dy / Math.max(1e-6, Math.hypot(dx, dy));
            // Oval ring along the segment; alternate links are wide and narrow.
            double[] ring = new double[32];
            // Sixteen points trace an ellipse with half-length len * 0.6 along the segment and
            // half-width wid across it.
            for (int q = 0; q < 16; q++) {
                double an = q * Math.PI * 2 / 16;
                ring[q * 2] = mx + ux * Math.cos(an) * len * 0.6 + nx * Math.sin(an) * wid;
                ring[q * 2 + 1] = my + uy * Math.cos(an) * len * 0.6 + ny * Math.sin(an) * wid;
            }
            // A fan of 16 triangles from the centre fills the link dark, underneath the glowing
            // outline.
            for (int q = 0; q < 16; q++) {
                int q1 = (q + 1) % 16;
                DefenseFx.poly(g, DefenseFx.alpha(0xFF0C0A0A, 0.95 * a),
                        mx, my, ring[q * 2], ring[q * 2 + 1], ring[q1 * 2], ring[q1 * 2 + 1]);
            }
            DefenseFx.beginGlow(g);
            for (int q = 0; q < 16; q++) {
                int q1 = (q + 1) % 16;
                // lit ranges from 0.35 to 1 and peaks where the ring angle plus 1.2 reaches PI/2,
                // brightening one side of each ring.
                double lit = 0.35 + 0.65 * Math.max(0, Math.sin(q * Math.PI * 2 / 16 + 1.2));
                DefenseFx.line(ring[q * 2], ring[q * 2 + 1], ring[q1 * 2], ring[q1 * 2 + 1], 1,
                        DefenseFx.alpha(steel, 0.45 * lit * a));
            }
            DefenseFx.endGlow();
        }
        DefenseFx.beginGlow(g);
        // Anchor rivets where the chain meets the wall.
        for (int side = 0; side < 2; side++) {
            // Indices 0 and n are the two wall ends, which snap leaves in place.
            double[] w = links.get(side == 0 ? 0 : n);
            double[] p = project(cam, eye, w[0], w[1], w[2]);
            DefenseFx.dot(p[0], p[1], 4, DefenseFx.alpha(STEEL, 0.6 * a));
            DefenseFx.dot(p[0], p[1], 1.5, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
        }
        DefenseFx.endGlow();
    }

    // --- Particle systems -------------------------------------------------

    /** Particle pool: {@code type} 0 = paper sheet, 1 = dust,
     *  2 = ember (screen-space burst). */
    public static final class Motes {
        /**
         * Each entry is [type, x, y, z, vx, vy, age, lifetime, random 0..1, spin phase]; embers
         * use x and y directly as screen coordinates.
         */
        private final List<double[]> m = new ArrayList<>();
        private final Random rng = new Random();
        /**
         * last = -1 marks that no frame has been drawn yet; carryP and carryD hold the fractional
         * spawns left over from earlier frames.
         */
        private double last = -1, carryP, carryD;

        /** Ember burst: {@code count} motes flung out from screen point (x, y). */
        public void burst(double x, double y, int count) {
            for (int i = 0; i < count; i++) {
                // Speed is 50 to 250, lifetime 0.9 to 2.0, and vertical speed starts 30 lower, so
                // bursts lean toward smaller y.
                double an = rng.nextDouble() * Math.PI * 2, v = 50 + rng.nextDouble() * 200;
                m.add(new double[]{2, x, y, 0, Math.cos(an) * v, Math.sin(an) * v - 30,
                        0, 0.9 + rng.nextDouble() * 1.1, rng.nextDouble(), rng.nextDouble() * 6});
            }
        }

        public void render(GuiGraphics g, BlackFlashFx.Camera cam, double[] eye, double t,
                           double vortex, double a) {
            // The first frame advances nothing, and the 0.1 cap keeps a long pause from moving
            // particles far or spawning a large batch.
            double dt = last < 0 ? 0 : Math.min(0.1, t - last);
            last = t;
            // Paper: about 4 sheets per second spawned above the eye.
            carryP += dt * 4;
            while (carryP >= 1) {
                carryP -= 1;
                double th = (rng.nextDouble() - 0.5) * 2.2, r = 1 + rng.nextDouble() * 3;
                // Sheets start 3 to 5 above the eye, fall at 0.5 to 1 per second and live 7 to 11.
                m.add(new double[]{0, Math.sin(th) * r, eye[1] + 3 + rng.nextDouble() * 2,
                        Math.cos(th) * r + 1, 0, -(0.5 + rng.nextDouble() * 0.5),
                        0, 7 + rng.nextDouble() * 4, rng.nextDouble(), rng.nextDouble() * 6});
            }
            // Dust: spawn rate rises with |vortex|, which also drags the motes.
            carryD += dt * (30 + Math.abs(vortex) * 6);
            while (carryD >= 1) {
                carryD -= 1;
                double th = (rng.nextDouble() - 0.5) * 2.6, r = 0.5 + rng.nextDouble() * 4.2;
                m.add(new double[]{1, Math.sin(th) * r, eye[1] - 6 + rng.nextDouble() * 9,
                        Math.cos(th) * r + 0.5, 0, 0.1 + rng.nextDouble() * 0.25,
                        0, 2 + rng.nextDouble() * 3, rng.nextDouble(), 0});
            }

            DefenseFx.beginGlow(g);
            Iterator<double[]> it = m.iterator();
            while (it.hasNext()) {
                double[] p = it.next();
                // Age advances before the lifetime check, so expired particles are removed before
                // any drawing.
                p[6] += dt;
                if (p[6] > p[7]) { it.remove(); continue; }
                double life = p[6] / p[7];
                // sin(PI * life) is 0 at birth and at death and peaks at half life, so every
                // particle fades in and out.
                double fade = Math.sin(Math.PI * life) * a;
                if (p[0] == 0) {
                    // Flipping sheet: swaying fall + tumble
                    p[2] += p[5] * dt;
                    double sway = Math.sin(t * 1.4 + p[8] * 30) * 0.5;
                    double[] q = project(cam, eye, p[1] + sway, p[2], p[3] + Math.cos(t + p[8] * 9) * 0.3);
                    // Points below the 0.3 cutoff are skipped for this frame but stay in the pool.
                    if (q[2] < 0.3) continue;
                    double s = Math.max(1.5, q[3] * 0.09), rot = p[9] + t * (1 + p[8]);
                    double cs = Math.cos(rot), sn = Math.sin(rot), fl = Math.cos(t * 2 + p[8] * 10);
                    // hx follows |fl|, so the sheet narrows to 0.5 as it flips edge-on.
                    double hx = s * 0.35 * Math.abs(fl) + 0.5, hy = s;
                    // The sheet body is drawn with glow off and the red seam with glow on; glow
                    // must be back on before the next particle, because the loop is closed by a
                    // single endGlow.
                    DefenseFx.endGlow();
                    DefenseFx.poly(g, DefenseFx.alpha(PAPER, 0.75 * fade),
                            q[0] - cs * hx - sn * hy, q[1] - sn * hx + cs * hy,
                            q[0] + cs * hx - sn * hy, q[1] + sn * hx + cs * hy,
                            q[0] + cs * hx + sn * hy, q[1] + sn * hx - cs * hy,
                            q[0] - cs * hx + sn * hy, q[1] - sn * hx - cs * hy);
                    DefenseFx.beginGlow(g);
                    DefenseFx.line(q[0] - sn * hy * 0.7, q[1] + cs * hy * 0.7,
                            q[0] + sn * hy * 0.7, q[1] - cs * hy * 0.7, 1, DefenseFx.alpha(BLOOD, 0.8 * fade));
                } else if (p[0] == 1) {
                    // Vortex adds 0.9 times its value to the rise speed, dragging the dust along
                    // y.
                    p[2] += (p[5] + vortex * 0.9) * dt;
                    double[] q = project(cam, eye, p[1], p[2], p[3]);
                    if (q[2] < 0.3) continue;
                    // The second point trails by vortex * 0.08 in y; above 0.6 the mote is drawn
                    // as a streak between the two.
                    double[] q0 = project(cam, eye, p[1], p[2] - vortex * 0.08, p[3]);
                    if (Math.abs(vortex) > 0.6) {
                        DefenseFx.line(q0[0], q0[1], q[0], q[1], 1.2, DefenseFx.alpha(0xFFE0B0A0, 0.35 * fade));
                    } else {
                        DefenseFx.dot(q[0], q[1], Math.max(0.8, q[3] * 0.02),
                                DefenseFx.alpha(0xFFE0B0A0, 0.35 * fade));
                    }
                } else {
                    // Embers skip projection and move in screen space, losing 1.6 of their speed
                    // per second.
                    p[1] += p[4] * dt;
                    p[2] += p[5] * dt;
                    p[4] *= 1 - dt * 1.6;
                    p[5] = p[5] * (1 - dt * 1.6) + 40 * dt; // drag plus a downward pull
                    DefenseFx.dot(p[1], p[2], 2 + p[8] * 3,
                            DefenseFx.alpha(p[8] > 0.5 ? EMBER : BLOOD, 0.9 * fade));
                    DefenseFx.dot(p[1], p[2], 1, DefenseFx.alpha(0xFFFFFFFF, fade));
                }
            }
            DefenseFx.endGlow();
        }
    }

    private VaultFx() {
    }
}
