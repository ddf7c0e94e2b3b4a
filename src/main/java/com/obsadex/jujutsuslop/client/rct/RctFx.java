package com.obsadex.jujutsuslop.client.rct;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side visuals for the reverse cursed technique screen: a shader-drawn
 * void backdrop, a faceted rotating core, an ECG lifeline and an inflow particle
 * field. Everything except the backdrop is drawn through the shared
 * {@link DefenseFx} primitives.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD,
                    value = Dist.CLIENT)
public final class RctFx {

    /** 0.9s heartbeat period. */
    public static final double PERIOD = 0.9;

    private static ShaderInstance voidField;
    public static final int WHITE = 0xFFF4F6F8;
    public static final int SILVER = 0xFFC9CED6;
    public static final int ASH = 0xFF8A8F99;
    public static final int LIFE = 0xFFCFFFF0;
    public static final int BLOOD = 0xFFFF4A5C;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "rct_void"),
                    DefaultVertexFormat.f_85817_ /* POSITION_TEX */),
                s -> voidField = s);
        } catch (IOException e) {
            // never crash the client for a missing background; field() falls back
            // to a flat wash.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register rct_void shader: {}",
                    e.getMessage());
        }
    }

    // ============ the void backdrop ===========================================
    // The whole field is painted by a single fullscreen quad run through the
    // rct_void shader. DefenseFx is used for the geometry drawn on top of it
    // (the core, the life-line).

    /**
     * Draw the void backdrop. {@code coreX/coreY} and {@code mouseX/mouseY} are
     * sent to the shader as normalised 0..1 positions across the field.
     */
    public static void field(GuiGraphics g, int x, int y, int w, int h, double time,
                             double coreX, double coreY, double mouseX, double mouseY,
                             double beat, double power, double pulse,
                             boolean burnt, boolean alive) {
        if (voidField == null) {                 // shader failed to register: flat wash
            g.m_280509_(x, y, x + w, y + h, 0xFF08080A);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();

        // iResolution must be in window (framebuffer) pixels, while GUI coords are
        // scaled by guiScale. Convert by (GUI size * matrix scale * window scale).
        double gui = Minecraft.m_91087_().m_91268_().m_85449_(); // screen -> fb scale

        // The shader's iTime restarts from 0 every 3600 s.
        voidField.m_173356_("iTime").m_5985_((float) (time % 3600.0));  // bound fp32 precision
        voidField.m_173356_("iBeat").m_5985_((float) beat);
        voidField.m_173356_("iPower").m_5985_((float) power);
        // Pulse is clamped to 0..1 for the shader only; core() uses it unclamped.
        voidField.m_173356_("iPulse").m_5985_((float) Math.max(0.0, Math.min(1.0, pulse)));
        voidField.m_173356_("iBurn").m_5985_(burnt ? 1f : 0f);
        voidField.m_173356_("iAlive").m_5985_(alive ? 1f : 0f);
        // The size is in framebuffer pixels. For example, w = 200 GUI px at matrix scale 1 and gui
        // scale 3 gives 600.
        voidField.m_173356_("iResolution").m_7971_(
                (float) (w * mat.m00() * gui), (float) (h * mat.m11() * gui));
        // The position is taken relative to the field's top-left corner. A core outside the field
        // gives values outside 0..1.
        voidField.m_173356_("iCore").m_7971_(
                (float) ((coreX - x) / w), (float) ((coreY - y) / h));
        voidField.m_173356_("iMouse").m_7971_(
                (float) ((mouseX - x) / w), (float) ((mouseY - y) / h));

        RenderSystem.setShader(() -> voidField);
        RenderSystem.disableDepthTest();        // GUI z; force the background to paint
        RenderSystem.disableBlend();            // opaque backdrop

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners go top-left, bottom-left, bottom-right, top-right, with UV 0..1 covering the
        // whole field.
        bb.m_252986_(mat, x, y, 0f).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(mat, x, y + h, 0f).m_7421_(0f, 1f).m_5752_();
        bb.m_252986_(mat, x + w, y + h, 0f).m_7421_(1f, 1f).m_5752_();
        bb.m_252986_(mat, x + w, y, 0f).m_7421_(1f, 0f).m_5752_();
        Tesselator.m_85913_().m_85914_();

        // This restores blend and depth so later GUI drawing is not left opaque and unsorted.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ============ the core sphere =============================================
    // The shell is an icosahedron, subdivided once with every vertex pushed back
    // onto the unit sphere. There is no depth buffer for this GUI pass, so the
    // faces are painter-sorted back to front each frame and each face's edges are
    // stroked on top. Depth cueing keeps the far hemisphere faint.

    private static final double PHI = (1 + Math.sqrt(5)) / 2;
    private static final double[][][] SPHERE = buildSphere();

    private static double[][][] buildSphere() {
        double[][] v = {
                {-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
                {0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
                {PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}};
        // All 12 vertices share one length, so normalising scales every edge equally and the
        // edge-length test below still holds.
        for (double[] q : v) norm(q);
        // the 20 faces: every vertex triple whose sides all have the edge length
        List<double[][]> base = new ArrayList<>();
        // v[0] and v[1] are neighbours, so their distance is the icosahedron edge.
        double edge = dist(v[0], v[1]);
        // The condition i < j < k tests each of the 220 triples once, and exactly 20 of them are
        // faces.
        for (int i = 0; i < 12; i++)
            for (int j = i + 1; j < 12; j++)
                for (int k = j + 1; k < 12; k++)
                    if (Math.abs(dist(v[i], v[j]) - edge) < 1e-6 &&
                            Math.abs(dist(v[j], v[k]) - edge) < 1e-6 &&
                            Math.abs(dist(v[i], v[k]) - edge) < 1e-6)
                        base.add(new double[][]{v[i], v[j], v[k]});
        // Subdivide once, normalising each new midpoint back onto the unit sphere:
        // 20 * 4 = 80 facets.
        List<double[][]> next = new ArrayList<>();
        for (double[][] f : base) {
            // mid() returns new arrays, so neighbouring facets hold separate copies of a shared
            // midpoint.
            double[] a = mid(f[0], f[1]), b = mid(f[1], f[2]), c = mid(f[2], f[0]);
            next.add(new double[][]{f[0], a, c});
            next.add(new double[][]{a, f[1], b});
            next.add(new double[][]{c, b, f[2]});
            next.add(new double[][]{a, b, c});
        }
        return next.toArray(new double[0][][]);
    }

    private static void norm(double[] p) {
        double l = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        p[0] /= l; p[1] /= l; p[2] /= l;
    }

    private static double[] mid(double[] a, double[] b) {
        double[] m = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2};
        norm(m);
        return m;
    }

    private static double dist(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    /**
     * The result is in [0, 1) for negative t as well; frac(-0.25) = 0.75.
     */
    private static double frac(double t) { return t - Math.floor(t); }

    /** Stable 0..1 pseudo-random value per index and salt. */
    private static double hash(int i, int salt) {
        return frac(Math.sin(i * 12.9898 + salt * 78.233) * 43758.5453);
    }

    /** Rotate by yaw about the Y axis, then by pitch about the X axis. */
    private static double[] rot(double x, double y, double z, double yaw, double pitch) {
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        double x1 = x * c + z * s;
        double z1 = -x * s + z * c;
        c = Math.cos(pitch);
        s = Math.sin(pitch);
        return new double[]{x1, y * c - z1 * s, y * s + z1 * c};
    }

    /** Perspective-project onto the screen around (cx, cy); z is kept for depth. */
    private static double[] proj(double[] p, double cx, double cy, double r) {
        // The viewer sits at z = -3.6. At z = 1, k ≈ 0.78; at z = -1, k ≈ 1.38. Every point drawn
        // here stays within |z| < 1.8, so the divisor stays positive.
        double k = 3.6 / (3.6 + p[2]);
        // Screen y grows downward, so model y is negated.
        return new double[]{cx + p[0] * r * k, cy - p[1] * r * k, p[2]};
    }

    // ============ the core ====================================================

    /**
     * Draw the rotating faceted core.
     *
     * {@code beat} is the heartbeat pulse; {@code power} is 0..1 charge that
     * speeds up the face cycle and shortens the break phase; {@code burnt}
     * lengthens the break phase. {@code appear} scales the core in from 0 to 1,
     * and {@code pulse} briefly swells it.
     */
    public static void core(GuiGraphics g, double cx, double cy, double r, double t,
                            double beat, double power, boolean burnt,
                            double pulse, double appear, boolean alive) {
        // For example, beat 1 and pulse 1 enlarge the core to r * 1.11.
        double radius = r * appear * (1 + 0.05 * beat + 0.06 * pulse);
        double yaw = t * 0.28;
        double pitch = 0.38 + Math.sin(t * 0.4) * 0.08;
        // When dead, faces cycle about 5 to 11 times slower.
        double turn = alive ? (0.05 + 0.06 * power) : 0.010;   // face cycle speed; nearly still when dead
        double limit = 0.8;    // how far a breaking face flies out
        // Each face cycles through breaking (dwell), returning (0.12) and resting (the rest of the
        // cycle). With power 0 alive, turn 0.05 makes a 20 s cycle with a 1.2 s break; full power
        // cuts dwell to 0.035.
        double dwell = burnt ? 0.12 : (0.06 - 0.025 * power);
        double[] sun = {-0.4, 0.6, -0.7};  // light direction for face shading
        int nFaces = SPHERE.length;
        double[][][] proj = new double[nFaces][][];
        double[][] rawScr = new double[nFaces][];   // shell center sans off (anchor for beams)
        double[] depth = new double[nFaces];
        double[] facing = new double[nFaces];
        double[] shade = new double[nFaces];
        double[] facetState = new double[nFaces];

        for (int f = 0; f < nFaces; f++) {
            double[][] tri = SPHERE[f];
            double mx = (tri[0][0] + tri[1][0] + tri[2][0]) / 3;
            double my = (tri[0][1] + tri[1][1] + tri[2][1]) / 3;
            double mz = (tri[0][2] + tri[1][2] + tri[2][2]) / 3;
            // The per-face hash offset staggers the faces so they do not break in unison.
            double ph = frac(t * turn + hash(f, 1));
            double o, p;
            if (ph < dwell) {                      // breaking: fly out
                p = ph / dwell;
                o = DefenseFx.ease(p) * limit;
            } else if (ph < dwell + 0.12) {        // returning: ease back in
                p = (ph - dwell) / 0.12;
                o = (1 - DefenseFx.ease(p)) * limit;
            } else {                               // at rest
                o = 0;
            }

            // -1..0 while breaking, 1..0 while returning, 0 at rest
            double st;
            if (ph < dwell) st = -1 + ph / dwell;
            else if (ph < dwell + 0.12) st = 1 - (ph - dwell) / 0.12;
            else st = 0;
            facetState[f] = st;
            // The face shrinks by up to 25% in proportion to |st|.
            double scaleBurst = 1 - Math.abs(st) * 0.25;

            double[][] s = new double[3][];
            // shell anchor = centroid extruded (used for the depth sort)
            double[] c = rot(mx * (1 + o), my * (1 + o), mz * (1 + o), yaw, pitch);
            for (int k = 0; k < 3; k++) {
                // vertex shrunk toward the centroid, then pushed out with the face
                double vx = mx + (tri[k][0] - mx) * scaleBurst;
                double vy = my + (tri[k][1] - my) * scaleBurst;
                double vz = mz + (tri[k][2] - mz) * scaleBurst;
                s[k] = proj(rot(vx * (1 + o), vy * (1 + o), vz * (1 + o),
                        yaw, pitch), cx, cy, radius);
            }
            proj[f] = s;
            rawScr[f] = proj(rot(mx, my, mz, yaw, pitch), cx, cy, radius);
            // depth-cue by the unextruded facet, so resting faces shade solidly
            double[] n = rot(mx, my, mz, yaw, pitch);
            // Negative z faces the viewer, as in proj(), so front means facing < 0.
            facing[f] = n[2];
            // This is clamped at 0, so faces turned from the light get only the base mix.
            shade[f] = Math.max(0,
                    -(n[0] * sun[0] + n[1] * sun[1] + n[2] * sun[2]));   // dot with the light
            depth[f] = c[2];
        }

        Integer[] order = new Integer[nFaces];
        for (int i = 0; i < nFaces; i++) order[i] = i;
        // The sort is descending by z, so the farthest faces are painted first and the nearer ones
        // cover them.
        Arrays.sort(order, (a, b) -> Double.compare(depth[b], depth[a]));

        // filled faces, back to front, coloured by break state
        for (Integer idx : order) {
            int f = idx;
            double[][] s = proj[f];
            boolean front = facing[f] < 0;
            int c;
            if (facetState[f] < 0) {
                c = DefenseFx.alpha(DefenseFx.mix(0xFF2A0508, BLOOD, 0.35 + 0.40 * shade[f]), 0.70);
            } else if (facetState[f] > 0) {
                c = DefenseFx.alpha(DefenseFx.mix(0xFF5A5E66, WHITE, 0.50 + 0.50 * facetState[f]),
                        0.55 + 0.35 * facetState[f]);
            } else {
                c = DefenseFx.alpha(DefenseFx.mix(0xFF111216, 0xFFAEB3BB, 0.12 + 0.50 * shade[f]),
                        front ? 0.78 : 0.22);
            }
            DefenseFx.poly(g, c, s[0][0], s[0][1], s[1][0], s[1][1], s[2][0], s[2][1]);
        }

        // glow pass: faint halo behind the shell
        DefenseFx.beginGlow(g);
        DefenseFx.dot(cx, cy, radius * 1.6, DefenseFx.alpha(SILVER, 0.06 + 0.12 * beat));

        // face outlines; returning faces trail a beam back to their rest position
        for (Integer idx : order) {
            int f = idx;
            double[][] s = proj[f];
            boolean front = facing[f] < 0;
            int c = facetState[f] < 0 ? BLOOD : facetState[f] > 0 ? WHITE : SILVER;
            double a = facetState[f] != 0 ? 0.85 : (front ? 0.38 : 0.08);
            for (int k = 0; k < 3; k++)
                DefenseFx.line(s[k][0], s[k][1], s[(k + 1) % 3][0],
                        s[(k + 1) % 3][1],
                        facetState[f] > 0 ? 1.6 : 1.1, DefenseFx.alpha(c, a));
            if (facetState[f] > 0) {
                double sx = (s[0][0] + s[1][0] + s[2][0]) / 3.0;
                double sy = (s[0][1] + s[1][1] + s[2][1]) / 3.0;
                DefenseFx.beam(sx, sy, rawScr[f][0], rawScr[f][1], 1.2, LIFE,
                        0.5 * facetState[f]);
            }
        }

        // two counter-rotating rings
        for (int ring = 0; ring < 2; ring++) {
            double spin = t * 1.1 * (ring == 0 ? 1 : -1);
            double tilt = ring == 0 ? 0.9 : -0.9;
            double[] prev = null;
            // The 49 points make 48 segments, and i = 48 lands back on i = 0, closing the ring.
            for (int i = 0; i <= 48; i++) {
                double a = i * Math.PI / 24 + spin;
                double x = Math.cos(a) * 0.55, z = Math.sin(a) * 0.55;
                // tilt the ring plane around x by `tilt`
                double yy = z * Math.sin(tilt), zz = z * Math.cos(tilt);
                double[] p = proj(rot(x, yy, zz, yaw * 0.5, pitch), cx, cy, radius);
                if (prev != null)
                    DefenseFx.beam(prev[0], prev[1], p[0], p[1], 1.1, ring == 0 ? WHITE : ASH,
                            p[2] < 0 ? 0.7 : 0.3);
                prev = p;
            }
        }

        // bright heart, swelling with the beat
        double heart = 0.32 + 0.22 * beat;
        DefenseFx.dot(cx, cy, radius * heart * 1.6,
                DefenseFx.alpha(WHITE, 0.25 + 0.35 * beat));
        DefenseFx.dot(cx, cy, radius * 0.12, DefenseFx.alpha(0xFFFFFFFF, 0.95));

        // a twisted double strand circling the core
        double spin = t * 0.35;
        double lim = pitch + 0.55;   // tilt of the strand relative to the core
        double[] a0 = null, b0 = null;
        // The 121 points take a through 0..2π, closing the loop. With skein = 7a, the two strands
        // twist 7 times per circuit and sit on opposite sides of the circle.
        for (int i = 0; i <= 120; i++) {
            double a = i * Math.PI / 60;
            double ca = Math.cos(a) * 1.5, z0 = Math.sin(a) * 1.5;   // circle x & z
            double skein = a * 7 + t * 1.6;   // twist phase along the strand
            double ux = Math.cos(a), uy = Math.sin(a); // radial direction (x, z)
            double[] pa = proj(rot(ca + ux * Math.cos(skein) * 0.16, Math.sin(skein) * 0.16, z0 + uy * Math.cos(skein) * 0.16,
                    spin, lim), cx, cy, radius);
            double[] pb = proj(rot(ca - ux * Math.cos(skein) * 0.16, -Math.sin(skein) * 0.16, z0 - uy * Math.cos(skein) * 0.16,
                    spin, lim), cx, cy, radius);
            if (a0 != null) {
                double fa = pa[2] < 0 ? 0.75 : 0.22;   // front reads, back dims
                double fb = pb[2] < 0 ? 0.75 : 0.22;
                DefenseFx.beam(a0[0], a0[1], pa[0], pa[1],
                        1.1, SILVER, fa);
                DefenseFx.beam(b0[0], b0[1], pb[0], pb[1],
                        1.1, LIFE, fb);
                // A rung is drawn at every 4th point, giving 30 rungs. Their alpha is 0.33 when
                // both ends are in front and about 0.10 at the back.
                if (i % 4 == 0)
                    DefenseFx.line(pa[0], pa[1], pb[0], pb[1], 1.0,
                            DefenseFx.alpha(WHITE, 0.22 * Math.min(fa, fb) * 2.0));
            }
            a0 = pa; b0 = pb;
        }

        DefenseFx.endGlow();
    }

    /** 0..1 fraction through the current beat. */
    public static double phase(double t) { return frac(t / 0.90); }

    /** 0..1 pulse, sharply peaked at phase 0.30. */
    public static double beat(double t) {
        double p = phase(t) - 0.30;
        // The width term is 2σ² = 0.0025, so σ ≈ 0.035; 0.05 from the peak the pulse is e⁻¹ ≈
        // 0.37. The peak at 0.30 coincides with the ecg() R spike.
        return Math.exp(-p * p / 0.0025);
    }

    private static double g(double x, double mu, double sigma) {
        double d = (x - mu) / sigma;
        return Math.exp(-0.5 * d * d);
    }

    /** Y(p): the heartbeat trace as a sum of Gaussian bumps; p wraps to 0..1 over the period. */
    public static double ecg(double p) {
        p = frac(p);
        // The bumps are P at 0.12, Q dip at 0.27, R spike (~1) at 0.30, S dip at 0.33 and T at
        // 0.52.
        return 0.12*g(p, 0.12, 0.03)
               - 0.12*g(p, 0.27, 0.012)
               + 1.00*g(p, 0.30, 0.012)
               - 0.30*g(p, 0.33, 0.014)
               + 0.22*g(p, 0.52, 0.05);
    }

    // ============ the lifeline ================================================
    // A scanning ECG trace: the head sweeps left to right over 2.16s and the trace
    // fades out behind it. The head runs 60px past the right edge before wrapping.
    // A dead trace collapses to the midline.
    public static void lifeline(double x0, double x1, double y, double amp, double t,
                                boolean alive, int rhythmColor) {
        double span = x1 - x0;
        double window = 2.16;          // sweep period in seconds
        // The head runs from x0 to x1 + 60. While it is past x1 no head dot is drawn, but the tail
        // keeps fading.
        double head = x0 + frac(t / window) * (span + 60);
        double[] prev = null;
        for (double x = x0; x <= x1; x += 1.5) {
            double age = head - x;
            // Points ahead of the head wrap to the oldest age. With span 300 and a point 50 px
            // ahead, age = -50 + 360 = 310, which exceeds 276 (92% of span), so nothing is drawn
            // there and a gap opens in front of the head.
            if (age < 0) age += span + 60;
            double a = Math.max(0, 1.0 - age / (span * 0.92));
            // Each sweep shows 2.4 beats across the span. A dead trace is flat at y.
            double law = alive ? ecg((x - x0) / span * 2.4) : 0.0;
            double[] p = {x, y - law * amp};
            if (prev != null && a > 0.01) {
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 5.0,
                        DefenseFx.alpha(rhythmColor, 0.10 * a));
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.6,
                        DefenseFx.alpha(rhythmColor, 0.75 * a));
            }
            prev = p;
        }
        if (head <= x1) {
            double law = alive ? ecg((head - x0) / span * 2.4) : 0.0;
            double hy = y - law * amp;
            DefenseFx.dot(head, hy, 10.0, DefenseFx.alpha(rhythmColor, 0.35));
            DefenseFx.dot(head, hy, 2.6, DefenseFx.alpha(0xFFFFFFFF, 0.95));
        }
    }

    // ============ particles ===================================================

    /**
     * Particle field: motes drawn in toward the core, spark bursts, expanding
     * rings and rising embers. Capped at 600 live particles.
     */
    public static final class Inflow {
        private static final int MOTE = 0, SPARK = 1, RING = 2, EMBER = 3;
        /**
         * Each particle is {x, y, vx, vy, age, life, size, kind, color}. kind and the ARGB color
         * are stored as doubles and cast back, which is exact for any int.
         */
        private final List<double[]> p = new ArrayList<>();
        private final Random rng = new Random();
        private double last = -1;
        private double carry;

        private void add(double x, double y, double vx, double vy, double life,
                         double size, int kind, int color) {
            // Particles past the 600 cap are silently dropped, so a bloom near the cap may come
            // out partial.
            if (p.size() < 600)
                p.add(new double[]{
                        x, y, vx, vy, 0, life, size, kind, color});
        }

        /** One-shot bloom: a spray of sparks plus two expanding rings. */
        public void bloom(double cx, double cy, int crimson) {
            for (int i = 0; i < 60; i++) {
                double a = rng.nextDouble() * Math.PI * 2,
                        v = 50 + rng.nextDouble() * 170;
                add(cx, cy, Math.cos(a) * v, Math.sin(a) * v,
                        0.5 + rng.nextDouble() * 0.8,
                        1 + rng.nextDouble() * 1.8, SPARK,
                        rng.nextDouble() < 0.4 ? WHITE : crimson);
            }
            for (int i = 0; i < 2; i++)
                add(cx, cy, 0, 0, 0.8 + i * 0.3, 110 + i * 70, RING,
                        i == 0 ? WHITE : crimson);
        }

        public void burst(double x, double y, int color, int n) {
            for (int i = 0; i < n; i++) {
                double a = rng.nextDouble() * Math.PI * 2,
                        v = 30 + rng.nextDouble() * 80;
                add(x, y, Math.cos(a) * v, Math.sin(a) * v,
                        0.4 + rng.nextDouble() * 0.4, 1.2, SPARK, color);
            }
        }

        /** Advance the field: spawn motes at {@code rate} per second and move every particle. */
        public void step(double t, double cx, double cy, double r, double rate,
                         boolean burning) {
            // The first call only records the clock, and dt is clamped to 0..0.05 s, so a stall or
            // a clock running backwards never launches particles across the screen.
            double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, t - last));
            last = t;
            // Fractional spawns carry over between frames. For example, at rate 40 per second and
            // dt 0.05, two motes spawn; at dt 0.01 one spawns every 2.5 frames.
            carry += dt * rate;
            while (carry >= 1) {
                carry -= 1;
                double a = rng.nextDouble() * Math.PI * 2,
                        d = 160 + rng.nextDouble() * 200;
                // The spawn ring is squashed to 0.6 height, and the initial velocity is tangential
                // to it.
                double ox = cx + Math.cos(a) * d, oy = cy + Math.sin(a) * d * 0.6,
                        speed = 30;
                add(ox, oy, -Math.sin(a) * speed, Math.cos(a) * speed * 0.6,
                        6.0, 0.8 + rng.nextDouble() * 1.2, MOTE,
                        rng.nextDouble() < 0.5 ? SILVER
                                : (rng.nextDouble() < 0.5 ? WHITE : LIFE));
                // An ember comes with about 30% of spawned motes and only while burning, so rate 0
                // spawns none.
                if (burning && rng.nextDouble() < 0.30)
                    add(cx + (rng.nextDouble() - 0.5) * r * 2,
                            cy + (rng.nextDouble() - 0.5) * r,
                            (rng.nextDouble() - 0.5) * 40,
                            -20 - rng.nextDouble() * 40, 1.2, 1.4, EMBER, BLOOD);
            }
            // Iterating backwards keeps indices valid when remove(i) shifts the later entries
            // down.
            for (int i = p.size() - 1; i >= 0; i--) {
                double[] a = p.get(i);
                a[4] += dt;
                int k = (int) a[7];
                if (k == MOTE) {
                    double dx = cx - a[0], dy = cy - a[1],
                            d = Math.max(4, Math.hypot(dx, dy));
                    // Pull grows as the mote nears the core. At d = 100 it is 2600/100 + 40 = 66;
                    // below d = 30 it caps at about 126.7.
                    double pull = 2600 / Math.max(30, d) + 40;
                    // The 0.35 cross term adds a sideways push, so motes spiral in rather than
                    // falling straight.
                    a[2] += (dx / d * pull - dy / d * pull * 0.35) * dt;
                    a[3] += (dy / d * pull + dx / d * pull * 0.35) * dt;
                    // Damping scales with dt, so a mote keeps 55% of its velocity per second
                    // whatever the frame rate.
                    a[2] *= Math.pow(0.55, dt);
                    a[3] *= Math.pow(0.55, dt);
                    // A mote is removed once it is inside 70% of the core radius, before its age
                    // is checked.
                    if (d < r * 0.7) {
                        p.remove(i);
                        continue;
                    }
                }
                if (k == SPARK) {
                    // Sparks keep 10% of their velocity per second, so bursts stop quickly.
                    a[2] *= Math.pow(0.10, dt);
                    a[3] *= Math.pow(0.10, dt);
                }
                // Velocity is updated before position, so a particle that dies this step does not
                // move.
                if (a[4] >= a[5]) p.remove(i);
                else {
                    a[0] += a[2] * dt;
                    a[1] += a[3] * dt;
                }
            }
        }

        public void draw() {
            for (double[] a : p) {
                double u = a[4] / a[5];
                int c = (int) a[8];
                switch ((int) a[7]) {
                    case MOTE -> {
                        // Motes fade in over their first 0.67 s.
                        double f = Math.min(1, a[4] * 1.5);
                        DefenseFx.line(a[0] - a[2] * 0.05, a[1] - a[3] * 0.05,
                                a[0], a[1], 1.5 * a[6], DefenseFx.alpha(
                                        c, 0.45 * f));
                    }
                    case SPARK -> {
                        DefenseFx.line(a[0] - a[2] * 0.03, a[1] - a[3] * 0.03,
                                a[0], a[1], 1.6 * a[6], DefenseFx.alpha(
                                        c, 0.85 * (1 - u)));
                        DefenseFx.dot(a[0], a[1], 2.2, DefenseFx.alpha(
                                c, 0.45 * (1 - u)));
                    }
                    case RING -> {
                        // Eased growth makes the ring expand fast and settle at its full radius.
                        double r = a[6] * DefenseFx.ease(u);
                        double[] prev = null;
                        for (int i = 0; i <= 48; i++) {
                            double ang = i * Math.PI / 24,
                                    x = a[0] + Math.cos(ang) * r,
                                    y = a[1] + Math.sin(ang) * r * 0.6;
                            if (prev != null)
                                DefenseFx.line(prev[0], prev[1], x, y, 3.0,
                                        DefenseFx.alpha(c, 0.5 * (1 - u)));
                            prev = new double[]{x, y};
                        }
                    }
                    // Embers fade in and back out, peaking at half their life.
                    default -> DefenseFx.dot(a[0], a[1], 2.4,
                            DefenseFx.alpha(c, 0.5 * Math.sin(Math.PI * u)));
                }
            }
        }
    }

    private RctFx() {
    }
}
