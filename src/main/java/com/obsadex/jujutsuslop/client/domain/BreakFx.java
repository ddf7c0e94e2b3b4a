package com.obsadex.jujutsuslop.client.domain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BreakFx {
    private BreakFx() {}

    // ── shared ──────────────────────────────────────────────────────────────────

    @FunctionalInterface private interface Proj { double[] at(double x, double y, double z); }

    /** Projects a world point relative to the camera target. */
    public static double[] project(BlackFlashFx.Camera cam, double[] target, double x, double y, double z) {
        return cam.project(x - target[0], y - target[1], z - target[2]);
    }

    /** Per-seal accent colours, indexed like {@link #POS}. */
    public static final int[] COLORS = {0xFFB48CFF, 0xFF6FE6D2, 0xFFFFE9B0, 0xFF6AB8FF, 0xFFFF9CC6};
    public static final int NEGATIVE = 0xFFB0304C;   // unmastered tone of the reverse seal
    public static final int LOCKED = 0xFF4A4A58;
    public static final int VIOLET = 0xFFBBA2FF;

    /** World positions of the five seals. */
    public static final double[][] POS = {
            { 4.05, 0.85, 6.2 }, { -4.05, 0.85, 6.2 }, { 2.03, 0.85, 6.8 }, { 0.0, 0.85, 7.0 }, { -2.03, 0.85, 6.8 }
    };
    /** Focus point when no seal is selected. */
    public static final double[] OVERVIEW = { 0.0, 0.9, 7.0 };

    /**
     * Where the camera looks for seal {@code i}: its position for most seals, but lower for
     * Domain (0) and Amplification (3) so their figures fill the frame.
     */
    public static double[] focus(int i) {
        // Only seals 0 and 3 get a lowered focus. Each call returns a fresh array, but other seals
        // return the shared POS row itself, which must not be mutated.
        if (i == 0) return new double[] { POS[0][0], 0.30, POS[0][2] };      // torso
        if (i == 3) return new double[] { POS[3][0], 0.48, POS[3][2] };      // face
        return POS[i];
    }

    public static int RCT_STAGE;

    // ── sorcery-domain background shader ────────────────────────────────────────
    // The backdrop of every scene is drawn by the sorcery_domain shader as one full-panel
    // quad; each scene only changes its uniforms.

    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "sorcery_domain"),
                            DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register sorcery_domain shader: {}", e.getMessage());
        }
    }

    /**
     * Draw the shader backdrop over the whole panel, before anything else is drawn on it.
     */
    public static void background(GuiGraphics g, int w, int h, double time, BlackFlashFx.Camera cam,
                           double[] target, int focus, int scene, double mix, boolean[] known,
                           double study, double flash, boolean rctDeplete,
                           double dim, double ready) {
        // With no shader the panel is filled flat and returns, so callers need no null check of
        // their own.
        if (shader == null) {
            // Not compiled yet (or failed) — flat-fill so the break still looks right.
            g.m_280509_(0, 0, w, h, 0xFF020206); return;
        }
        // Buffered GUI geometry is flushed first so it cannot end up drawn after, and under, the
        // opaque backdrop.
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // A negative focus means no selection, so the overview point is used.
        double[] fp = focus >= 0 ? POS[focus] : OVERVIEW;
        // time is wrapped at 3600 s before the float cast. Past that, float steps grow coarse
        // enough to make the animated pattern stutter.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));   // wraps to keep float precision
        shader.m_173356_("iPanel").m_7971_(w, h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iTarget").m_5889_((float) target[0], (float) target[1], (float) target[2]);
        shader.m_173356_("iFocusPos").m_5889_((float) fp[0], (float) fp[1], (float) fp[2]);
        shader.m_173356_("iScene").m_5985_(scene);
        shader.m_173356_("iMix").m_5985_((float) mix);
        // Booleans travel to the shader as 0/1 floats; the fifth seal flag shares iKnownB with
        // study, flash and depletion to fill one vec4.
        shader.m_173356_("iKnownA").m_5805_(known[0] ? 1 : 0, known[1] ? 1 : 0, known[2] ? 1 : 0, known[3] ? 1 : 0);
        shader.m_173356_("iKnownB").m_5805_(known[4] ? 1 : 0, (float) study, (float) flash, rctDeplete ? 1 : 0);
        shader.m_173356_("iDim").m_5985_((float) dim);
        shader.m_173356_("iReady").m_5985_((float) ready);

        RenderSystem.setShader(() -> shader);
        // Depth test is off so the quad always covers the whole panel. Blend and depth are turned
        // back on afterwards, because later GUI drawing relies on both.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();          // opaque: the pattern IS the backdrop
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The four corners go in counter-clockwise screen order with UVs 0..1, so the shader sees
        // normalised panel coordinates.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Ground ring under seal {@code i}: lit clockwise up to {@code progress} with a dot at its
     * head; a known seal's ring is fully lit with a soft pool of colour in its middle.
     */
    public static void ring(GuiGraphics g, BlackFlashFx.Camera cam, double[] target, int i, double progress,
                            boolean known, double t, double a) {
        double[] c = POS[i];
        // The locked colour is already halfway to the accent at progress 0 and reaches it at
        // progress 1.
        int col = known ? COLORS[i] : DefenseFx.mix(LOCKED, COLORS[i], 0.5 + 0.5 * progress);
        DefenseFx.beginGlow(g);
        double[] prev = null;
        int n = 64;
        // k runs to n inclusive so the last segment closes the ring. Angles start at -pi/2, so
        // progress fills from one fixed point: 0.25 lights the first quarter.
        for (int k = 0; k <= n; k++) {
            double u = k / (double) n;
            double an = -Math.PI / 2 + u * Math.PI * 2;
            // z uses -sin to keep the lit arc running clockwise in the camera view.
            double[] p = project(cam, target, c[0] + Math.cos(an) * 0.55, 0.01, c[2] - Math.sin(an) * 0.55);
            if (prev != null) {
                boolean lit = known || u <= progress;
                DefenseFx.line(prev[0], prev[1], p[0], p[1], lit ? 2.0 : 1.0,
                        DefenseFx.alpha(lit ? col : 0xFF3A3A48, (lit ? 0.85 : 0.35) * a));
            }
            prev = p;
        }
        // The head dot is skipped near zero progress, so an unstarted ring shows none.
        if (!known && progress > 0.005) {
            double an = -Math.PI / 2 + progress * Math.PI * 2;
            double[] h = project(cam, target, c[0] + Math.cos(an) * 0.55, 0.01, c[2] - Math.sin(an) * 0.55);
            DefenseFx.dot(h[0], h[1], 5, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
        }
        if (known) {
            double[] m = project(cam, target, c[0], 0.01, c[2]);
            DefenseFx.dot(m[0], m[1], 30 + 4 * Math.sin(t * 2 + i), DefenseFx.alpha(COLORS[i], 0.12 * a));
        }
        DefenseFx.endGlow();
    }

    /** Height of the seal drawn last; reverse() lays its ground rings relative to it. */
    private static double SEAL_HEIGHT;

    /**
     * A corner of a model box. {@code b} is min x,y,z, max x,y,z, pivot x,y,z, then a roll
     * about Z and a pitch about X, in model pixels.
     */
    private static double[] boxPoint(double[] b, double x, double y, double z,
                                     double grow, double scale, double yaw) {
        // push the corner outward by grow on every axis
        x = x < (b[0] + b[3]) / 2 ? x - grow : x + grow;
        y = y < (b[1] + b[4]) / 2 ? y - grow : y + grow;
        z = z < (b[2] + b[5]) / 2 ? z - grow : z + grow;
        // roll about Z, then pitch about X
        double c = Math.cos(b[9]); double s = Math.sin(b[9]);
        double x1 = x * c - y * s; double y1 = x * s + y * c;
        c = Math.cos(b[10]); s = Math.sin(b[10]); double y2 = y1 * c - z * s; double z2 = y1 * s + z * c;
        // The pivot is added after rotation, so each limb turns about its own origin. Then
        // everything is scaled into world units and turned by yaw about the vertical axis.
        double wx = (x1 + b[6]) * scale; double wy = (y2 + b[7]) * scale; double wz = (z2 + b[8]) * scale;
        double cy = Math.cos(yaw); double sy = Math.sin(yaw);
        return new double[] { wx * cy + wz * sy, wy, -wx * sy + wz * cy };
    }

    // ── the seal ────────────────────────────────────────────────────────────────
    // One emblem per technique. A locked seal is faint and its colour climbs with the
    // study it is being given; a known one is fully lit.

    public static void seal(GuiGraphics g, BlackFlashFx.Camera cam, double[] target, int i, double t,
                              double progress, boolean known, boolean hover, boolean studying, double a,
                              boolean reflection) {
        // Near-transparent seals are skipped outright, saving all projection work.
        if (a < 0.02) return;
        double[] c = POS[i];
        double lit = known ? 1.0 : 0.25 + 0.6 * progress;
        double s = 0.42 * (hover ? 1.12 : 1.0) * (studying ? 1.0 + 0.05 * Math.sin(t * 6) : 1.0);
        double bob = Math.sin(t * 0.8 + i * 1.3) * 0.06;
        double cy = c[1] + bob, sc = s;
        // SEAL_HEIGHT is shared state: reverse() reads it to place its ripples on the ground, so
        // it must be set before the switch below.
        SEAL_HEIGHT = cy;
        int col = known ? COLORS[i] : DefenseFx.mix(LOCKED, COLORS[i], 0.3 + 0.7 * progress);
        double ma = reflection ? 0.28 : 1.0;
        // Reflections mirror the height through y = 0 and draw at 0.28 strength.
        double sign = reflection ? -1 : 1;
        double spin = t * (0.35 + 0.1 * i) + i;
        Proj P = (x, y, z) -> project(cam, target,
                c[0] + x, sign * (cy + y), c[2] + z);

        double[] centre = P.at(0, 0, 0);
        // centre[3] comes from the projection and serves as a distance scale; it is capped at 80
        // for the halo so near seals do not balloon.
        double k = centre[3];
        // soft halo behind the seal
        if (!reflection && i != 0 && i != 3) {   // Domain and Amplification carry their own
            DefenseFx.beginGlow(g);
            DefenseFx.dot(centre[0], centre[1], s * Math.min(k, 80) * (known ? 3.4 : 2.2),
                    DefenseFx.alpha(col, (known ? 0.22 : 0.08 + 0.1 * progress) * a));
            if (hover) DefenseFx.dot(centre[0], centre[1], s * k * 2.6, DefenseFx.alpha(0xFFFFFFFF, 0.08 * a));
            DefenseFx.endGlow();
        }

        switch (i) {
            case 0 -> domainShell(g, P, t, cy, col, lit, a * ma, reflection);
            case 1 -> { // two rings
                DefenseFx.beginGlow(g);
                for (int r = 0; r < 2; r++) {
                    double rr = sc * (r == 0 ? 1.15 : 0.55);
                    double[] prev = null;
                    for (int q = 0; q <= 64; q++) {
                        double an = q * Math.PI * 2 / 64;
                        double[] p = P.at(Math.cos(an) * rr, -0.22, Math.sin(an) * rr);
                        if (prev != null)
                            DefenseFx.line(prev[0], prev[1], p[0], p[1], r == 0 ? 1.6 : 1.1,
                                    DefenseFx.alpha(col, (r == 0 ? 0.85 : 0.55) * lit * a * ma));
                        prev = p;
                    }
                }
                // twelve spinning spokes, a dot at the tip of every third
                for (int q = 0; q < 12; q++) {
                    double an = q * Math.PI / 6 + spin;
                    double[] p0 = P.at(Math.cos(an) * sc * 0.6, -0.22, Math.sin(an) * sc * 0.6);
                    double[] p1 = P.at(Math.cos(an) * sc * 1.1, -0.22, Math.sin(an) * sc * 1.1);
                    DefenseFx.line(p0[0], p0[1], p1[0], p1[1], 1.2, DefenseFx.alpha(col, 0.6 * lit * a * ma));
                    if (q % 3 == 0) DefenseFx.dot(p1[0], p1[1], 2.5, DefenseFx.alpha(0xFFFFFFFF, 0.6 * lit * a * ma));
                }
                // a stem rising from the centre
                double[] b0 = P.at(0, -0.22, 0);
                double[] b1 = P.at(0, 0.35 + 0.05 * Math.sin(t * 3), 0);
                DefenseFx.line(b0[0], b0[1], b1[0], b1[1], 2.0, DefenseFx.alpha(col, 0.7 * lit * a * ma));
                DefenseFx.dot(b1[0], b1[1], 4, DefenseFx.alpha(0xFFFFFFFF, 0.7 * lit * a * ma));
                DefenseFx.endGlow();
            }
            case 2 -> reverse(g, P, centre, t, sc, progress, known, lit, a * ma, reflection);
            // Amplification is given a unmultiplied by ma; it applies its own reflection factor
            // internally and skips filled faces when reflected.
            case 3 -> amplification(g, P, t, cy, spin, col, lit, a, reflection);
            default -> { // the five-petal flower, filled and outlined
                double tilt = Math.sin(t * 0.4) * 0.6;
                int fill = DefenseFx.alpha(col, (reflection ? 0.12 : 0.5) * (0.3 + 0.7 * lit) * a);
                java.util.List<double[][]> petals = new java.util.ArrayList<>();
                for (int pI = 0; pI < 5; pI++) {
                    double th = pI * Math.PI * 2 / 5 + spin * 0.5;
                    int n = 12;
                    double[][] pts = new double[n * 2 + 1][];
                    for (int q = 0; q <= n; q++) {
                        double u = q / (double) n;
                        double along = u * sc * 1.1;
                        // a lens stopped short of its tip: it reads as a petal, not a leaf
                        double wdt = Math.pow(Math.sin(Math.PI * Math.min(u, 0.92) / 0.92 * 0.999), 0.8) * sc * 0.36;
                        // outward along the centreline, across it offset
                        for (int side = -1; side <= 1; side += 2) {
                            double lx = Math.cos(th) * along - Math.sin(th) * wdt * side;
                            double ly = Math.sin(th) * along + Math.cos(th) * wdt * side;
                            // Past u = 0.9 the points are pulled back toward the centre, cutting
                            // the notch at the tip.
                            if (u > 0.9) { double notch = (u - 0.9) * 4 * sc;
                                lx -= Math.cos(th) * notch * (1 - Math.abs(side) * 0.5);
                                ly -= Math.sin(th) * notch * (1 - Math.abs(side) * 0.5);
                            }
                            double z = lx * Math.sin(tilt), x = lx * Math.cos(tilt);
                            // One side fills indices 0..n forward, the other n..2n backward, so
                            // the array walks around the outline. Index n is written by both; the
                            // second write wins.
                            pts[side < 0 ? q : n * 2 - q] = P.at(x, ly, z);
                        }
                    }
                    // Slot 2n is always filled by the loop at q = 0, so this only guards against a
                    // gap.
                    pts[n * 2] = pts[n * 2] == null ? pts[n] : pts[n * 2];
                    petals.add(pts);
                }
                // Petals are filled as fans from the seal centre. Reflections skip the fill and
                // keep only the outlines.
                for (double[][] pts : petals) for (int q = 0; q < pts.length - 1; q++)
                    if (pts[q] != null && pts[q + 1] != null && !reflection)
                        DefenseFx.poly(g, fill, centre[0], centre[1], pts[q][0], pts[q][1], pts[q + 1][0], pts[q + 1][1]);
                DefenseFx.beginGlow(g);
                for (double[][] pts : petals) for (int q = 0; q < pts.length - 1; q++)
                    if (pts[q] != null && pts[q + 1] != null)
                        DefenseFx.line(pts[q][0], pts[q][1], pts[q + 1][0], pts[q + 1][1], 1.2,
                                DefenseFx.alpha(col, 0.8 * lit * a * ma));
                // the core
                DefenseFx.dot(centre[0], centre[1], s * k * 0.25, DefenseFx.alpha(0xFFFFE070, 0.8 * lit * a * ma));
                DefenseFx.endGlow();
            }
        }
    }

    /** A dome of latitude rings and meridians with flecks rising along it and rings orbiting its heart. */
    private static void domainShell(GuiGraphics g, Proj P, double t, double cy,
                                     int col, double lit, double a, boolean reflection) {
        // base = -cy puts the dome on the ground, whatever the seal's bob height.
        double r = 0.55, base = -cy;
        DefenseFx.beginGlow(g);
        double[] heart = P.at(0, base + r * 0.5, 0);
        if (!reflection) DefenseFx.dot(heart[0], heart[1], r * heart[3] * 1.8, DefenseFx.alpha(col, 0.10 * lit * a));
        // latitude rings, slowly turning
        for (int lat = 0; lat <= 5; lat++) {
            // Latitudes step by pi/12 from 0 to 5pi/12, so the dome stops short of its pole.
            double phi = lat * Math.PI / 12;
            double rr = Math.cos(phi) * r, yy = Math.sin(phi) * r;
            double[] prev = null;
            for (int i = 0; i <= 48; i++) {
                double an = i * Math.PI / 24 + t * 0.05;
                double[] q = P.at(Math.cos(an) * rr, base + yy, Math.sin(an) * rr);
                if (prev != null) DefenseFx.line(prev[0], prev[1], q[0], q[1],
                        lat == 0 ? 1.4 : 1.0, DefenseFx.alpha(col, (lat == 0 ? 0.75 : 0.4) * lit * a));
                prev = q;
            }
        }
        // meridians, each with a fleck climbing it
        for (int m = 0; m < 16; m++) {
            double an = m * Math.PI / 8 + t * 0.05;
            double[] prev = null;
            for (int i = 0; i <= 12; i++) {
                double phi = i * Math.PI / 24;
                double[] q = P.at(Math.cos(an) * Math.cos(phi) * r, base + Math.sin(phi) * r,
                        Math.sin(an) * Math.cos(phi) * r);
                if (prev != null) DefenseFx.line(prev[0], prev[1], q[0], q[1], 1.0, DefenseFx.alpha(col, 0.30 * lit * a));
                prev = q;
            }
            // fleck: slides up its meridian and fades
            double rise = (t * 0.18 + m * 0.37) % 1.0;
            double phi = rise * Math.PI / 2;
            double[] q = P.at(Math.cos(an) * Math.cos(phi) * r * 0.99, base + Math.sin(phi) * r * 0.99,
                    Math.sin(an) * Math.cos(phi) * r * 0.99);
            DefenseFx.dot(q[0], q[1], 2.4, DefenseFx.alpha(0xFFF1ECFF, 0.5 * Math.sin(Math.PI * rise) * lit * a));
        }
        // three tilted rings orbiting the heart, alternating direction
        for (int ring = 0; ring < 3; ring++) {
            double tilt = 0.5 + ring * 0.55, sp = t * (ring % 2 == 0 ? 0.35 : -0.28);
            double rr = r * (0.45 + ring * 0.12);
            double[] prev = null;
            for (int i = 0; i <= 48; i++) {
                double an = i * Math.PI / 24 + sp;
                double px = Math.cos(an) * rr, pz = Math.sin(an) * rr;
                double py = pz * Math.sin(tilt);
                double[] q = P.at(px, base + r * 0.5 + py, pz * Math.cos(tilt));
                if (prev != null) DefenseFx.line(prev[0], prev[1], q[0], q[1], 1.1,
                        DefenseFx.alpha(ring == 1 ? 0xFFF1ECFF : col, 0.55 * lit * a));
                prev = q;
            }
        }
        DefenseFx.dot(heart[0], heart[1], 12, DefenseFx.alpha(col, 0.35 * lit * a));
        DefenseFx.dot(heart[0], heart[1], 2.5, DefenseFx.alpha(0xFFFFFFFF, 0.9 * lit * a));
        DefenseFx.endGlow();
    }

    /**
     * Two spiral arms that warm toward gold as the seal is learnt, two interlocked tetrahedra
     * whose corners tear open and heal in turn, and a beating core. {@code RCT_STAGE} 2 and
     * up adds a ring of flaring rays around a known seal.
     */
    private static void reverse(GuiGraphics g, Proj P, double[] centre, double t, double s,
                                 double progress, boolean known, double lit, double a,
                                 boolean reflection) {
        // Unknown seals reach at most 0.8 warmth, so full gold is kept for known ones.
        double pos = known ? 1.0 : progress * 0.8;   // how warm the charge reads
        int gold = COLORS[2];
        double k = Math.min(centre[3], 80);

        DefenseFx.beginGlow(g);
        // two spiral arms winding into the centre, warming toward gold at the inner end
        for (int arm = 0; arm < 2; arm++) {
            double[] prev = null;
            for (int q = 0; q <= 40; q++) {
                double u = q / 40.0;
                double rr = s * 1.5 * (1.0 - u);
                double an = arm * Math.PI + u * 5.5 - t * 1.6;
                double[] p = P.at(Math.cos(an) * rr, Math.sin(an * 0.5) * rr * 0.25, Math.sin(an) * rr);
                // Colour rises with u cubed, so only the inner end of each arm turns gold.
                int c = DefenseFx.mix(NEGATIVE, gold, Math.pow(u, 3) * pos);
                if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.3 + u,
                        DefenseFx.alpha(c, (0.15 + 0.6 * u) * a));
                prev = p;
            }
            double head = (t * 0.7 + arm * 0.5) % 1.0;
            double rr = s * 1.5 * (1.0 - head);
            double an = arm * Math.PI + head * 5.5 - t * 1.6;
            double[] h = P.at(Math.cos(an) * rr, Math.sin(an * 0.5) * rr * 0.25, Math.sin(an) * rr);
            DefenseFx.dot(h[0], h[1], 3, DefenseFx.alpha(DefenseFx.mix(NEGATIVE, 0xFFFFFFFF, head * pos), 0.8 * a));
        }

        // Two counter-rotating tetrahedra. Each cycle one of their eight corners tears outward
        // and, on a known seal, heals with a flash.
        double[][] base = { {1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1} };
        double cycle = t * (known ? 0.45 : 0.45);
        double phase = cycle % 1.0;
        // torn counts cycles mod 8, picking corners 0..3 of the first tetrahedron, then 0..3 of
        // the second.
        int torn = (int) Math.floor(cycle) % 8;               // which corner opens this cycle
        // Only a known seal tears: the corner opens along half a sine over the first 70% of the
        // cycle and the heal flash fades over the last 30%.
        double tear = known ? Math.max(0, Math.sin(Math.PI * Math.min(1, phase / 0.7))) : 0;  // open 70%, closed by 100%
        double healFlash = known && phase > 0.7 ? 1.0 - (phase - 0.7) / 0.3 : 0.0;
        double spin = t * 0.5;
        double[][][] tets = new double[2][4][];
        for (int tet = 0; tet < 2; tet++) {
            for (int q = 0; q < 4; q++) {
                double sg = tet == 0 ? 1 : -1;
                double grow = (tet * 4 + q) == torn ? 1.0 + 0.9 * tear : 1.0;  // the tear widens
                double x = base[q][0] * sg * s * 0.62 * grow;
                double y = base[q][1] * sg * s * 0.62 * grow;
                double z = base[q][2] * sg * s * 0.62 * grow;
                double a1 = spin * (tet == 0 ? 1 : -0.7);
                double x1 = x * Math.cos(a1) + z * Math.sin(a1), z1 = -x * Math.sin(a1) + z * Math.cos(a1);
                double y2 = y * Math.cos(0.5) - z1 * Math.sin(0.5), z2 = y * Math.sin(0.5) + z1 * Math.cos(0.5);
                tets[tet][q] = P.at(x1, y2, z2);
            }
        }
        for (int tet = 0; tet < 2; tet++) {
            int ec = DefenseFx.mix(NEGATIVE, gold, pos);
            // the edges; those meeting the torn corner fade toward negative
            for (int e0 = 0; e0 < 4; e0++) for (int e1 = e0 + 1; e1 < 4; e1++) {
                boolean broken = tet * 4 + e0 == torn || tet * 4 + e1 == torn;
                int c = broken ? DefenseFx.mix(ec, NEGATIVE, tear) : ec;
                double w = broken ? 1.6 * (1.0 - 0.6 * tear) : 1.6;   // the torn edge thins as it opens
                DefenseFx.line(tets[tet][e0][0], tets[tet][e0][1], tets[tet][e1][0], tets[tet][e1][1], w,
                        DefenseFx.alpha(c, 0.85 * (0.4 + 0.6 * lit) * a));
            }
            for (int q = 0; q < 4; q++) {
                boolean broken = tet * 4 + q == torn;
                double[] v = tets[tet][q];
                // the torn corner swells and turns negative
                DefenseFx.dot(v[0], v[1], broken ? 3.0 + 3.0 * tear : 2.4,
                        DefenseFx.alpha(broken && tear > 0.1 ? NEGATIVE : ec, 0.85 * a));
                if (broken && healFlash > 0) { // known: the corner heals with a flash
                    DefenseFx.dot(v[0], v[1], 14 * healFlash, DefenseFx.alpha(gold, 0.6 * healFlash * a));
                    DefenseFx.dot(v[0], v[1], 4, DefenseFx.alpha(0xFFFFFFFF, healFlash * a));
                }
            }
        }

        // the core: a soft gold glow with a beating point inside it, white once known
        double core = known ? 1.0 : 0.25 + 0.5 * progress;
        double beat = 0.8 + 0.2 * Math.sin(t * 3);
        DefenseFx.dot(centre[0], centre[1], s * k * 0.9 * core * beat, DefenseFx.alpha(known ? 0xFFFFFFFF : gold, (known ? 0.7 : 0.35) * a));
        DefenseFx.dot(centre[0], centre[1], s * k * 2.2 * core, DefenseFx.alpha(gold, 0.15 * core * a));
        if (known) { // a white cross through the core
            double fl = s * k * 1.6 * beat;
            DefenseFx.line(centre[0] - fl, centre[1], centre[0] + fl, centre[1], 1.4, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
            DefenseFx.line(centre[0], centre[1] - fl, centre[0], centre[1] + fl, 1.4, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
        }
        // Known: gold rings ripple out along the ground, plus flaring rays from stage 2 on.
        if (!reflection && known) {
            for (int ring = 0; ring < 2; ring++) {
                double u = (t * 0.6 + ring * 0.5) % 1.0;
                double rr = 0.15 + u * 1.2;
                double[] prev = null;
                for (int q = 0; q <= 48; q++) {
                    double an = q * Math.PI * 2 / 48;
                    // The ripples sit at -SEAL_HEIGHT from the seal, so they stay on the ground as
                    // it bobs.
                    double[] p = P.at(Math.cos(an) * rr, -SEAL_HEIGHT, Math.sin(an) * rr);
                    if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.4,
                            DefenseFx.alpha(gold, 0.45 * (1 - u) * a));
                    prev = p;
                }
            }
            // Rays are measured in screen pixels from the projected centre, so they track the core
            // size.
            if (RCT_STAGE >= 2) for (int q = 0; q < 12; q++) {
                double an = q * Math.PI / 6 + t * 0.4;
                double r0 = s * k * 1.9, r1 = s * k * (2.4 + 0.2 * Math.sin(t * 3 + q));
                DefenseFx.line(centre[0] + Math.cos(an) * r0, centre[1] + Math.sin(an) * r0,
                        centre[0] + Math.cos(an) * r1, centre[1] + Math.sin(an) * r1, 1.6,
                        DefenseFx.alpha(gold, 0.6 * a));
            }
        }
        DefenseFx.endGlow();
    }

    /**
     * A small box-model figure (head, body, raised arms, legs), flat-shaded and wireframed,
     * with a glowing point in front of the chest and a shimmering skin of light around it.
     */
    private static void amplification(GuiGraphics g, Proj P, double t, double cy,
                                       double spin, int col, double lit, double a, boolean reflection) {
        // [min x,y,z, max x,y,z, pivot x,y,z, roll, pitch]  (model pixels)
        final double scale = 1 / 34.0;
        double base = -cy, yaw = Math.sin(t * 0.35) * 0.6, breath = Math.sin(t * 1.3) * 0.03;
        double[][] boxes = {
                { -4, 0, -4, 4, 8, 4,     0, 24, 0, 0, Math.sin(t * 0.6) * 0.05 },  // head
                { -4, 0, -2, 4, 12, 2,    0, 12, 0, 0, 0 },                         // body
                { -2, -10, -2, 2, 2, 2,   -6, 22, 0, 0.42, 1.15 + breath },         // right arm
                {  -2, -10, -2, 2, 2, 2,  6, 22, 0, -0.42, 1.15 + breath },         // left arm
                { -2, -12, -2, 2, 0, 2,   -2, 12, 0, 0, 0 },                        // right leg
                { -2, -12, -2, 2, 0, 2,    2, 12, 0, 0, 0 },                        // left leg
        };
        // Each face lists four corner indices; index bits 1, 2 and 4 choose max x, y and z.
        int[][] faces = { {0,2,6,4},{1,5,7,3},{0,4,5,1},{2,3,7,6},{0,1,3,2},{4,6,7,5} };
        double[] light = { -0.45, 0.7, -0.55 };
        java.util.List<double[][]> screens = new java.util.ArrayList<>();
        java.util.List<double[]> faceList = new java.util.ArrayList<>();
        for (int bi = 0; bi < boxes.length; bi++) {
            double[][] w = new double[8][], sp = new double[8][];
            for (int i = 0; i < 8; i++) {
                w[i] = boxPoint(boxes[bi], (i & 1) == 0 ? boxes[bi][0] : boxes[bi][3],
                        (i & 2) == 0 ? boxes[bi][1] : boxes[bi][4],
                        (i & 4) == 0 ? boxes[bi][2] : boxes[bi][5], 0, scale, yaw);
                sp[i] = P.at(w[i][0], base + w[i][1], w[i][2]);
            }
            screens.add(sp);
            if (reflection) continue;
            // filled faces, flat-shaded so the figure reads with depth
            double mx = 0, my = 0, mz = 0;
            for (double[] q : w) { mx += q[0] / 8; my += q[1] / 8; mz += q[2] / 8; }
            for (int[] f : faces) {
                double[] p0 = w[f[0]], p1 = w[f[1]], p2 = w[f[2]];
                double ux = p1[0] - p0[0], uy = p1[1] - p0[1], uz = p1[2] - p0[2];
                double vx = p2[0] - p0[0], vy = p2[1] - p0[1], vz = p2[2] - p0[2];
                double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                nx /= nl; ny /= nl; nz /= nl;
                // geometry-centred, not eye-centred: outward must mean outward
                double fx = (p0[0] + p2[0]) / 2 - mx, fy = (p0[1] + p2[1]) / 2 - my, fz = (p0[2] + p2[2]) / 2 - mz;
                // Normals are flipped to point away from the box centre, so lighting does not
                // depend on face winding.
                if (nx * fx + ny * fy + nz * fz < 0) { nx = -nx; ny = -ny; nz = -nz; }
                double shade = Math.max(0, nx * light[0] + ny * light[1] + nz * light[2]);
                // Faces sort on their summed projected depth, farthest first, a painter's order.
                faceList.add(new double[] { sp[f[0]][2] + sp[f[1]][2] + sp[f[2]][2] + sp[f[3]][2],
                        bi, f[0], f[1], f[2], f[3], shade });
            }
        }
        if (!reflection) { // far faces first, so the near ones drape over them
            faceList.sort((x, y) -> Double.compare(y[0], x[0]));
            for (double[] f : faceList) {
                double[][] sp = screens.get((int) f[1]);
                DefenseFx.poly(g, DefenseFx.alpha(DefenseFx.mix(0xFF0D0A1C, col, 0.12 + 0.35 * f[6]), 0.92 * a),
                        sp[(int) f[2]][0], sp[(int) f[2]][1], sp[(int) f[3]][0], sp[(int) f[3]][1],
                        sp[(int) f[4]][0], sp[(int) f[4]][1], sp[(int) f[5]][0], sp[(int) f[5]][1]);
            }
        }
        double ma = reflection ? 0.28 : 1.0;
        DefenseFx.beginGlow(g);
        // box edges, thin and pale
        for (double[][] sp : screens) for (int i = 0; i < 8; i++) for (int bit = 1; bit < 8; bit <<= 1) {
            // Pairs are formed by setting one more bit, so each of the twelve edges is drawn once.
            int j = i | bit; if (j != i)
                // the accent colour washed toward white
                DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 1.0, DefenseFx.alpha(DefenseFx.mix(col, 0xFFFFFFFF, 0.4), 0.5 * a * ma));
        }
        // a pulsing point of light in front of the chest
        double[] hand = P.at(0, base + 21 * scale, -9 * scale);
        DefenseFx.dot(hand[0], hand[1], 7 + 2 * Math.sin(t * 4), DefenseFx.alpha(col, 0.45 * a * ma));
        DefenseFx.dot(hand[0], hand[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * a * ma));
        // skin light: the rig grows luminous as the seal is learnt
        double skin = 0.25 + 0.75 * lit;   // faint when locked, brilliant when known
        for (int bi = 0; bi < boxes.length; bi++) {
            double[][] sp = new double[8][];
            for (int i = 0; i < 8; i++) {
                double[] w = boxPoint(boxes[bi], (i & 1) == 0 ? boxes[bi][0] : boxes[bi][3],
                        (i & 2) == 0 ? boxes[bi][1] : boxes[bi][4],
                        (i & 4) == 0 ? boxes[bi][2] : boxes[bi][5],
                        1.1 + 0.2 * Math.sin(t * 3 + bi), scale, yaw); // a hair proud of the body
                sp[i] = P.at(w[0], base + w[1], w[2]);
            }
            for (int i = 0; i < 8; i++) for (int bit = 1; bit < 8; bit <<= 1) {
                int j = i | bit;
                if (j != i) {
                    // flowing light: a bright wave travelling down the wireframe,
                    // so the energy reads as MOVING, not glowing
                    double shimmer = 0.5 + 0.5 * Math.sin(t * 5 - (sp[i][1] + sp[j][1]) * 0.08);
                    // a soft wide halo, then the bright line over it
                    DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 3.5,
                            DefenseFx.alpha(col, 0.12 * skin * a * ma));
                    DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 1.2,
                            DefenseFx.alpha(DefenseFx.mix(col, 0xFFFFFFFF, 0.3), (0.35 + 0.5 * shimmer) * skin * a * ma));
                }
            }
        }
        // faint body-light inside the rig's neighbourhood
        double[] c = P.at(0, base + 0.5, 0);
        // c[3] scales the glow radius with distance; 100 is its reference scale.
        DefenseFx.dot(c[0], c[1], 40 * c[3] / 100, DefenseFx.alpha(col, 0.10 * skin * a * ma));
        DefenseFx.endGlow();
    }

    // ── particles ───────────────────────────────────────────────────────────────

    public static final class Motes {
        private final java.util.List<double[]> live = new java.util.ArrayList<>();
        private final java.util.Random random = new java.util.Random();
        private double last = -1, carryDust, carryPetal, carryStream;

        /** Screen-space sparks flying out from (x, y) and slowing down. */
        public void burst(double x, double y, int n) {
            for (int i = 0; i < n; i++) {
                double an = random.nextDouble() * Math.PI * 2, v = 60 + random.nextDouble() * 220;
                // Mote layout: [0] kind (0 dust, 1 petal, 2 study, 3 spark), [1..3] position,
                // [4..5] velocity or, for study motes, [4] the seal index, [6] age, [7] lifetime,
                // [8] a random phase, [9] a start rotation. Sparks keep screen coordinates in
                // [1],[2], not world ones.
                live.add(new double[] {
                        3, x, y, 0, Math.cos(an) * v, Math.sin(an) * v, 0, 1.0 + random.nextDouble(), random.nextDouble(), 0 });
            }
        }

        /**
         * @param petals density of petals falling over seal 4 this frame; above 0.6 they spread wide
         * @param study  index of the seal being studied, or -1
         */
        public void render(GuiGraphics g, BlackFlashFx.Camera cam, double[] target, double t, double petals,
                           int study, int accent, double a) {
            // dt is 0 on the first frame (last < 0) and capped at 0.1 s, so a stalled or resumed
            // screen never spawns a flood of motes or teleports existing ones in one step.
            double dt = last < 0 ? 0 : Math.min(0.1, t - last); last = t;
            // Spawn rates are fractional: the carry accumulates dt times the rate and emits one
            // mote per whole unit, keeping the remainder. At 18 per second and a 1/60 s frame,
            // carry grows by 0.3, so a dust mote appears about every fourth frame.
            carryDust += dt * 18; while (carryDust >= 1) { carryDust -= 1; // rising dust
                live.add(new double[] { 0, -6 + random.nextDouble() * 12, 0.1 + random.nextDouble() * 2.5,
                        3 + random.nextDouble() * 8, 0, 0.05 + random.nextDouble() * 0.12, 0,
                        3 + random.nextDouble() * 4, random.nextDouble(), 0 }); }
            carryPetal += dt * 26 * petals; while (carryPetal >= 1) { carryPetal -= 1; // petal fall
                double[] c = POS[4];
                double spread = petals > 0.6 ? 7 : 1.4;
                live.add(new double[] { 1, c[0] + (random.nextDouble() - 0.5) * spread, 3 + random.nextDouble() * 1.5,
                        c[2] + (random.nextDouble() - 0.5) * spread * 0.6, 0, -(0.35 + random.nextDouble() * 0.3), 0,
                        5 + random.nextDouble() * 3, random.nextDouble(), random.nextDouble() * 6 }); }
            // The stream carry only advances while a seal is studied, so a leftover fraction waits
            // for the next study instead of bursting out.
            if (study >= 0) { carryStream += dt * 40; while (carryStream >= 1) { carryStream -= 1; // study stream
                live.add(new double[] { 2, (random.nextDouble() - 0.5) * 3, 0.1, 3 + random.nextDouble(), study, 0, 0,
                        1.1 + random.nextDouble() * 0.5, random.nextDouble(), 0 }); } }
            DefenseFx.beginGlow(g);
            for (java.util.Iterator<double[]> it = live.iterator(); it.hasNext();) {
                double[] m = it.next(); m[6] += dt;
                // Removal goes through the iterator so the list can shrink during the walk without
                // a ConcurrentModificationException.
                if (m[6] > m[7]) { it.remove(); continue; }
                // fade is sin(pi * life): 0 at birth and death, 1 at mid-life. A mote with
                // lifetime 4 s is fully bright at age 2 s.
                double life = m[6] / m[7], fade = Math.sin(Math.PI * life);
                if (m[0] == 0) { // dust: drifts slowly upward, swaying
                    m[2] += m[5] * dt;
                    double[] p = project(cam, target, m[1] + Math.sin(t * 0.3 + m[8] * 20) * 0.2, m[2], m[3]);
                    DefenseFx.dot(p[0], p[1], Math.max(0.8, p[3] * 0.02), DefenseFx.alpha(0xFFC8C0FF, 0.35 * fade * a));
                } else if (m[0] == 1) { // a tumbling petal: drift sideways, turn, fall
                    // Petals are dropped early once they fall below the ground plane, even if
                    // their lifetime has not run out.
                    m[2] += m[5] * dt; if (m[2] < 0) { it.remove(); continue; }
                    double sway = Math.sin(t * 1.3 + m[8] * 30) * 0.35;
                    double[] p = project(cam, target, m[1] + sway, m[2], m[3] + Math.cos(t + m[8] * 9) * 0.2);
                    double sz = Math.max(1.4, p[3] * 0.045), rot = m[9] + t * 2;
                    // The petal body is filled outside the glow pass and the pass is reopened
                    // afterwards for its halo; the pair must stay balanced or later motes draw in
                    // the wrong mode.
                    DefenseFx.endGlow();
                    DefenseFx.poly(g, DefenseFx.alpha(0xFFFFB0D0, 0.75 * fade * a),
                            p[0] + Math.cos(rot) * sz, p[1] + Math.sin(rot) * sz * 0.6,
                            p[0] + Math.cos(rot + 1.9) * sz * 0.5, p[1] + Math.sin(rot + 1.9) * sz * 0.5,
                            p[0] + Math.cos(rot + Math.PI) * sz, p[1] + Math.sin(rot + Math.PI) * sz * 0.6,
                            p[0] + Math.cos(rot + 4.4) * sz * 0.5, p[1] + Math.sin(rot + 4.4) * sz * 0.5);
                    DefenseFx.beginGlow(g);
                    DefenseFx.dot(p[0], p[1], sz * 1.6, DefenseFx.alpha(0xFFFF9CC6, 0.18 * fade * a));
                } else if (m[0] == 2) { // study mote, drawn into the studied seal
                    // u = life squared makes the mote start slow and accelerate into the seal; the
                    // sin(pi*u) term lifts it by up to 0.8 mid-flight, at u = 0.5.
                    double[] c = POS[(int) m[4]]; double u = life * life;
                    double x = m[1] * (1 - u) + c[0] * u, y = m[2] + (c[1] - m[2]) * u + Math.sin(Math.PI * u) * 0.8, z = m[3] * (1 - u) + c[2] * u;
                    double[] p = project(cam, target, x, y, z);
                    DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(COLORS[(int) m[4]], 0.8 * fade * a));
                    DefenseFx.dot(p[0], p[1], 1, DefenseFx.alpha(0xFFFFFFFF, fade * a));
                } else { // burst spark: flies out in screen space and slows
                    // Velocity decays by 1.8 per second of dt; with dt capped at 0.1 the factor
                    // stays at least 0.82, so it never flips sign.
                    m[1] += m[4] * dt; m[2] += m[5] * dt; m[4] *= 1 - dt * 1.8; m[5] *= 1 - dt * 1.8;
                    DefenseFx.dot(m[1], m[2], 2.5 + m[8] * 3, DefenseFx.alpha(accent, 0.9 * fade * a));
                    DefenseFx.dot(m[1], m[2], 1.1, DefenseFx.alpha(0xFFFFFFFF, fade * a));
                }
            }
            DefenseFx.endGlow();
        }
    }
}
