package com.obsadex.jujutsuslop.client.council;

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
 * Drawing helpers for the council chamber scene.
 *
 * Layers provided here:
 *   1. background shader: the chamber and its seven seats, driven by per-seat state.
 *   2. floor seal: the ring of grade marks laid into the floor.
 *   3. crest: the faceted mark floating above the floor, with its probe rings.
 *   4. motes: ambient dust above the floor and screen-space bursts.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CouncilFx {

    // ── stage layout ────────────────────────────────────────────────────────────────
    /** Radius of the seat ring. */
    public static final double R = 6.5;
    public static final double BASE = 0.45;
    public static final double TOP = 3.05;
    /** Half-width of a seat's back. */
    public static final double HALFW = 0.95;
    /** Spread of the fan: seats run from -SPAN to +SPAN. */
    public static final double SPAN = 1.15;
    /** World point the scene is centred on. */
    public static final double[] TARGET = {0.0, 1.5, 2.0};

    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "council_chamber"), DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            // On failure shader stays null and background falls back to the flat fill.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register council_chamber shader: {}", e.getMessage());
        }
    }

    // ── colours ─────────────────────────────────────────────────────────────────────

    /** Paper colour for a faction. */
    public static int paper(int faction) {
        // Any faction other than 1 or 2 gets the last colour.
        return faction == 2 ? 0xFFFF4450 : faction == 1 ? 0xFF94C2FF : 0xFFFFC27A;
    }

    /** Trim colour for a faction. */
    public static int trim(int faction) {
        return faction == 2 ? 0xFFDCC8A8 : faction == 1 ? 0xFFC8AE80 : 0xFFF0C060;
    }

    /** Stamp colour for a faction. */
    public static int stamp(int faction) {
        // Any faction other than 0 or 1 shares faction 2's stamp colour.
        return faction == 0 ? 0xFFD8321E : faction == 1 ? 0xFFA01830 : 0xFFE02838;
    }

    // ── geometry ────────────────────────────────────────────────────────────────────

    public static double seatAngle(int i) {
        // Seven seats spread evenly from -SPAN to +SPAN in six steps of 2.3 / 6 ≈ 0.383 rad, so
        // seat 0 is at -1.15, seat 3 at 0 and seat 6 at +1.15.
        return -SPAN + i * (2.0 * SPAN / 6.0);
    }

    /** Project a world point, taken relative to {@link #TARGET}. */
    public static double[] project(BlackFlashFx.Camera cam, double x, double y, double z) {
        return cam.project(x - TARGET[0], y - TARGET[1], z - TARGET[2]);
    }

    /**
     * A point on a seat's surface. {@code u} runs across the width of the back,
     * {@code v} runs it bottom to top.
     */
    public static double[] onScreen(BlackFlashFx.Camera cam, int i, double u, double v) {
        // Seat i runs from 0 to 6; any other index still yields a point, just outside the fan. u =
        // -1 and u = +1 reach the two edges of the back, and v = 0 and v = 1 map to heights BASE
        // (0.45) and TOP (3.05).
        double a = seatAngle(i);
        // This rotates the seat's centre (sin a · R, cos a · R) about the vertical axis, and the
        // offset across the back is perpendicular to the radius.
        double x = Math.sin(a) * R + Math.cos(a) * u * HALFW;
        double z = Math.cos(a) * R - Math.sin(a) * u * HALFW;
        return project(cam, x, BASE + v * (TOP - BASE), z);
    }

    // ── background ──────────────────────────────────────────────────────────────────

    /**
     * The chamber. Drawn before everything else; falls back to a flat fill when the
     * shader is not loaded.
     *
     * @param seats one state value per seat, seven in all
     * @param cur   the current seat
     * @param next  the next seat
     */
    public static void background(GuiGraphics g, int w, int h, double time, BlackFlashFx.Camera cam,
                                  float[] seats, int cur, int next, double focus, int faction,
                                  double ceremony, double dim, double ready) {
        // The shader stays null if registration failed or has not happened yet, so this branch
        // keeps the scene drawable either way.
        if (shader == null) {
            g.m_280509_(0, 0, w, h, 0xFF050403);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();

        // Wrapping at an hour keeps the float time small enough to retain sub-frame precision in
        // the shader.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iPanel").m_7971_(w, h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iTarget").m_5889_((float) TARGET[0], (float) TARGET[1], (float) TARGET[2]);

        // seats must hold at least seven values. Seats 0–3 go in one vec4 and 4–6 in a second,
        // whose unused fourth slot is sent as 0.
        shader.m_173356_("iStateA").m_5805_(seats[0], seats[1], seats[2], seats[3]);
        shader.m_173356_("iStateB").m_5805_(seats[4], seats[5], seats[6], 0f);
        shader.m_173356_("iCur").m_5985_(cur);
        shader.m_173356_("iNext").m_5985_(next);
        shader.m_173356_("iFocus").m_5985_((float) focus);
        shader.m_173356_("iFaction").m_5985_(faction);
        shader.m_173356_("iCeremony").m_5985_((float) ceremony);
        shader.m_173356_("iDim").m_5985_((float) dim);
        shader.m_173356_("iReady").m_5985_((float) ready);

        RenderSystem.setShader(() -> shader);
        // The full-screen quad must overwrite whatever is below it, so depth testing and blending
        // are off only while it is drawn. Both are switched back on afterwards whatever their
        // earlier state was.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners carry UVs 0..1 so the shader can work in panel-relative coordinates
        // alongside iPanel.
        bb.m_252986_(mat, 0.0F, 0.0F, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
        bb.m_252986_(mat, 0.0F, h, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, w, h, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, w, 0.0F, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
        Tesselator.m_85913_().m_85914_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ── floor: the seal ring ────────────────────────────────────────────────────────

    /**
     * The ring of grade marks laid into the floor. Held marks burn, the rest stay cold,
     * and the next mark to be earned pulses while it waits.
     */
    public static void floorSeal(GuiGraphics g, BlackFlashFx.Camera cam, double t, int grade,
                                 int faction, double a, double ceremony) {
        int tr = trim(faction);
        DefenseFx.beginGlow(g);

        double r = 1.45;
        double y = 0.0;
        double rot = t * 0.05;

        // The rim itself.
        double[] prev = null;
        // The loop takes 97 points so the last one closes the loop. Segments ending on every
        // fourth point are skipped, which leaves 24 gaps and gives a dashed rim.
        for (int i = 0; i <= 96; i++) {
            double an = i * Math.PI * 2 / 96 + rot;
            double[] s = project(cam, Math.cos(an) * r, y, Math.sin(an) * r);
            if (prev != null && i % 4 != 0) {
                DefenseFx.line(prev[0], prev[1], s[0], s[1], 1.0, DefenseFx.alpha(tr, 0.35 * a));
            }
            prev = s;
        }

        for (int i = 0; i < 7; i++) {
            // The half-step offset puts each mark between two spokes of the seven-way division.
            // The marks turn against the rim's own rotation.
            double an = Math.PI / 2 + (i + 0.5) * Math.PI * 2 / 7 - t * 0.02;
            double cx = Math.cos(an) * 1.58, cz = -Math.sin(an) * 1.58;
            // Marks below grade are held. Only the mark equal to grade pulses, and never once
            // grade reaches 7, when all seven are held.
            boolean held = i < grade;
            boolean petition = i == grade && grade < 7;

            // The mark: a small four-cornered diamond, one per seat, laid flat.
            double s = 0.065 + (held ? 0.012 : 0.0);
            double[] n = project(cam, cx + Math.cos(an) * s * 1.6, y, cz - Math.sin(an) * s * 1.6);
            double[] f = project(cam, cx - Math.cos(an) * s * 1.6, y, cz + Math.sin(an) * s * 1.6);
            double[] l = project(cam, cx - Math.sin(an) * s, y, cz - Math.cos(an) * s);
            double[] rn = project(cam, cx + Math.sin(an) * s, y, cz + Math.cos(an) * s);

            // The pulse swings between 0 and 0.9, so a waiting mark's brightness runs from 0.18 to
            // 1.08 before a.
            double pulse = petition ? 0.45 + 0.45 * Math.sin(t * 2.4) : 0.0;
            double lit = (held ? 0.9 : 0.18 + pulse) * a;

            int col = held || petition ? tr : 0xFF6A7080;
            // Gradient fill, brighter at the long-axis tips.
            DefenseFx.gquad(n[0], n[1], l[0], l[1], f[0], f[1], rn[0], rn[1],
                    DefenseFx.alpha(col, lit * 0.50), DefenseFx.alpha(col, lit * 0.30),
                    DefenseFx.alpha(col, lit * 0.50), DefenseFx.alpha(col, lit * 0.30));
            DefenseFx.line(n[0], n[1], l[0], l[1], 1.2, DefenseFx.alpha(col, lit));
            DefenseFx.line(l[0], l[1], f[0], f[1], 1.2, DefenseFx.alpha(col, lit));
            DefenseFx.line(f[0], f[1], rn[0], rn[1], 1.2, DefenseFx.alpha(col, lit));
            DefenseFx.line(rn[0], rn[1], n[0], n[1], 1.2, DefenseFx.alpha(col, lit));

            if (held) {
                // And a dot in the middle of each earned mark, as if stamped.
                double[] m = project(cam, cx, y, cz);
                DefenseFx.dot(m[0], m[1], 9.0, DefenseFx.alpha(tr, 0.25 * a));
            }
        }

        // Three rings march outward from the centre during the ceremony.
        if (ceremony > 0) {
            for (int k = 0; k < 3; k++) {
                // Each ring's phase runs 0..1 and is offset by a third per ring, so radii sweep
                // from 1.2 to 3.6 and the rings stay evenly spaced. Fade falls to 0 as a ring
                // reaches the outer edge, which hides the jump back to the centre.
                double rr = 1.2 + ((t * 0.8 + k / 3.0) % 1.0) * 2.4;
                double fade = ceremony * (1.0 - ((t * 0.8 + k / 3.0) % 1.0));
                prev = null;
                for (int i = 0; i <= 72; i++) {
                    double an = i * Math.PI * 2 / 72;
                    double[] s = project(cam, Math.cos(an) * rr, y, Math.sin(an) * rr);
                    if (prev != null) DefenseFx.line(prev[0], prev[1], s[0], s[1], 2.0, DefenseFx.alpha(tr, 0.5 * fade));
                    prev = s;
                }
            }
        }
        DefenseFx.endGlow();
    }

    // ── the verdict mark ────────────────────────────────────────────────────────────

    /**
     * The grading mark hanging above the floor: a faceted octahedron shaded as lit planes,
     * wireframe probe rings, and a point-light bloom.
     *
     * The mark grows with {@code grade} and {@code ceremony}; at grade 7 it carries three
     * rings and a halo arc beneath it.
     */
    public static void crest(GuiGraphics g, BlackFlashFx.Camera cam, double t, int grade,
                             int faction, double a, double ceremony) {
        // Below this alpha nothing visible would be drawn, so all projection work is skipped.
        if (a < 0.02) return;

        // The mark floats: slow vertical bob, slow turn.
        double bob = Math.sin(t * 0.9) * 0.05;
        double cy = 1.08 + bob;
        double size = 0.28 + grade * 0.025 + ceremony * 0.08;
        int tr = trim(faction);

        // Halo + probe rings. Back arcs are drawn dim first, front arcs bright after the
        // faces, so the mark threads through the rings rather than floating on top.
        int rings = grade >= 7 ? 3 : (grade >= 4 ? 2 : 1);
        double[] c = project(cam, 0, cy, 0);
        // The depth of the projected centre splits each ring into back and front halves. This pass
        // draws the back arcs before the body.
        rings(g, cam, t, cy, size, rings, tr, a, c[2], true);

        // The body.
        double spin = t * 0.55;
        double[][] v = new double[6][];
        // The top apex sits 1.55·size above the equator and the bottom one 1.25·size below, so the
        // body is an elongated, asymmetric octahedron.
        v[0] = new double[]{0, cy + size * 1.55, 0};
        v[1] = new double[]{0, cy - size * 1.25, 0};
        for (int k = 0; k < 4; k++) {
            double an = spin + k * Math.PI / 2;
            v[2 + k] = new double[]{Math.cos(an) * size, cy, Math.sin(an) * size};
        }
        // Faces fan from the top apex (0) and bottom apex (1) around the four equator vertices.
        // Winding is not relied on; normals are reoriented below.
        int[][] faces = {
                {0, 2, 3}, {0, 3, 4}, {0, 4, 5}, {0, 5, 2},
                {1, 3, 2}, {1, 4, 3}, {1, 5, 4}, {1, 2, 5}
        };

        double[] eye = eye(cam);
        double[][] p = new double[6][];
        for (int k = 0; k < 6; k++) p[k] = project(cam, v[k][0], v[k][1], v[k][2]);

        {
            // Cull back faces, then paint the rest far to near.
            java.util.List<double[]> order = new java.util.ArrayList<>();
            for (int i = 0; i < faces.length; i++) {
                int[] fc = faces[i];
                double[] ab = sub(v[fc[1]], v[fc[0]]);
                double[] ac = sub(v[fc[2]], v[fc[0]]);
                double nx = ab[1] * ac[2] - ab[2] * ac[1];
                double ny = ab[2] * ac[0] - ab[0] * ac[2];
                double nz = ab[0] * ac[1] - ab[1] * ac[0];
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                double fx = (v[fc[0]][0] + v[fc[1]][0] + v[fc[2]][0]) / 3;
                double fy = (v[fc[0]][1] + v[fc[1]][1] + v[fc[2]][1]) / 3;
                double fz = (v[fc[0]][2] + v[fc[1]][2] + v[fc[2]][2]) / 3;
                // The normal is flipped to point away from the body centre (0, cy, 0), so the
                // back-face test does not depend on vertex order.
                if (nx * fx + ny * (fy - cy) + nz * fz < 0) { nx = -nx; ny = -ny; nz = -nz; } // outward
                // A face whose outward normal points along the view ray from the eye faces away
                // and is culled.
                if (nx * (fx - eye[0]) + ny * (fy - eye[1]) + nz * (fz - eye[2]) >= 0) continue; // backface
                // The normal is divided by nl so the light is a cosine against a fixed direction
                // that is mostly from above. Negative values clamp to 0, leaving the darkest
                // colour.
                double light = Math.max(0, (nx * 0.25 + ny * 0.85 - nz * 0.45) / nl);
                double dep = (p[fc[0]][2] + p[fc[1]][2] + p[fc[2]][2]) / 3;
                // The face index is stored as a double only so that index, depth and light fit in
                // one array.
                order.add(new double[]{i, dep, light});
            }
            // This sorts by descending projected depth, so farther faces are painted first and
            // nearer ones cover them.
            order.sort((x, y) -> Double.compare(y[1], x[1]));

            int dark = faction == 0 ? 0xFF3A2208 : faction == 1 ? 0xFF0A0C12 : 0xFF0C0206;
            int bright = faction == 0 ? 0xFFFFE6A8 : faction == 1 ? 0xFF6A7890 : 0xFF6A1020;
            // Grade 0 overrides the faction palette with neutral greys.
            if (grade == 0) { dark = 0xFF14161C; bright = 0xFF4A505C; }

            for (double[] o : order) {
                int[] fc = faces[(int) o[0]];
                // Raising the light to the power 1.4 pushes mid-lit faces toward dark, so only
                // faces turned well toward the light read as bright.
                int col = DefenseFx.mix(dark, bright, Math.pow(o[2], 1.4));
                DefenseFx.poly(g, DefenseFx.alpha(col, 0.96 * a), p[fc[0]][0], p[fc[0]][1], p[fc[1]][0], p[fc[1]][1], p[fc[2]][0], p[fc[2]][1]);
            }

            // Edges, additive, on top.
            DefenseFx.beginGlow(g);
            for (double[] o : order) {
                int[] fc = faces[(int) o[0]];
                int col = faction == 2 ? stamp(2) : tr;
                for (int e = 0; e < 3; e++) {
                    DefenseFx.line(p[fc[e]][0], p[fc[e]][1], p[fc[(e + 1) % 3]][0], p[fc[(e + 1) % 3]][1], 1.2,
                            DefenseFx.alpha(col, (0.35 + o[2] * 0.40) * a));
                }
            }

            // Faction 2 adds six spikes radiating from the body.
            if (faction == 2) {
                for (int k = 0; k < 6; k++) {
                    double an = spin * 0.7 + k * Math.PI / 3;
                    double len = size * (1.5 + 0.25 * Math.sin(t * 3 + k * 2));
                    double[] s0 = project(cam, Math.cos(an) * size * 0.7, cy + size * 0.1, Math.sin(an) * size * 0.7);
                    double[] s1 = project(cam, Math.cos(an) * len, cy + size * (0.35 + 0.2 * Math.sin(k)), Math.sin(an) * len);
                    DefenseFx.line(s0[0], s0[1], s1[0], s1[1], 1.4, DefenseFx.alpha(stamp(2), 0.7 * a));
                }
            }

            // Bloom: the point light, sized by the projected scale at the top vertex.
            double k = p[0][3];
            DefenseFx.dot(p[0][0], p[0][1], 5.0 + 3.0 * Math.sin(t * 2), DefenseFx.alpha(0xFFFFFFFF, 0.6 * a));
            DefenseFx.dot(c[0], c[1], size * k * 2.2, DefenseFx.alpha(tr, (0.12 + 0.25 * ceremony) * a));

            // At full grade, a halo arc under the mark.
            if (grade >= 7) {
                DefenseFx.arc(c[0], c[1] - size * k * 0.3, size * k * 2.1, size * k * 2.35, 0, Math.PI * 2,
                        DefenseFx.alpha(tr, 0.25 * a), DefenseFx.alpha(tr, 0.0));
            }
            DefenseFx.endGlow();
        }
        // The front arcs are drawn last so they cross over the body.
        rings(g, cam, t, cy, size, rings, tr, a, c[2], false);
    }

    /** Probe rings around the crest, each with its own tilt and spin. Draws only the
     *  back or only the front half, depending on {@code back}. */
    private static void rings(GuiGraphics g, BlackFlashFx.Camera cam, double t, double cy,
                              double size, int n, int tr, double a, double depth, boolean back) {
        DefenseFx.beginGlow(g);
        for (int k = 0; k < n; k++) {
            double rr = size * (2.0 + k * 0.45);
            double tilt = 1.15 + k * 0.50 + Math.sin(t * 0.2 + k) * 0.1;
            double spin = t * (0.35 - k * 0.22);
            double[] prev = null;
            for (int i = 0; i <= 80; i++) {
                double an = i * Math.PI * 2 / 80;
                double x = Math.cos(an) * rr, z = Math.sin(an) * rr;
                double y = z * Math.cos(tilt), z1 = z * Math.sin(tilt);
                double x2 = x * Math.cos(spin) - z1 * Math.sin(spin);
                double z2 = x * Math.sin(spin) + z1 * Math.cos(spin);
                double[] s = project(cam, x2, cy + y, z2);
                // The comparison matches the painter's sort above, where a larger depth is farther
                // away.
                boolean isBack = s[2] > depth;
                if (prev != null && isBack == back) {
                    DefenseFx.line(prev[0], prev[1], s[0], s[1], 1.2, DefenseFx.alpha(tr, (back ? 0.22 : 0.6) * a));
                    if (i % 10 == 0) DefenseFx.dot(s[0], s[1], back ? 2 : 3, DefenseFx.alpha(tr, (back ? 0.3 : 0.85) * a));
                }
                prev = s;
            }
        }
        DefenseFx.endGlow();
    }

    /** Camera position in world space, derived from the camera's orbit parameters. */
    public static double[] eye(BlackFlashFx.Camera cam) {
        // The eye sits dist from TARGET on an orbit: pitch lifts it, and yaw turns it about the
        // vertical axis starting from -z.
        double y = cam.dist() * Math.sin(cam.pitch());
        double z = -cam.dist() * Math.cos(cam.pitch());
        double x = z * Math.sin(cam.yaw());
        z = z * Math.cos(cam.yaw());
        return new double[]{x + TARGET[0], y + TARGET[1], z + TARGET[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    // ── dust ────────────────────────────────────────────────────────────────────────

    /**
     * Motes. Ambient ones drift upward above the floor and are kept topped up to 70;
     * burst ones are screen-space sparks that fly out and fall.
     */
    public static final class Motes {
        /**
         * Each record holds: [0] kind (0 ambient, 1 burst); [1..3] position; [4..5] velocity x and
         * y; [6] age; [7] lifetime; [8] a per-mote random value in 0..1.
         */
        private final List<double[]> live = new ArrayList<>();
        private final Random random = new Random();
        /**
         * A value of -1 marks that no frame has been rendered yet, so the first frame advances
         * nothing.
         */
        private double last = -1;

        /** Spawns {@code n} screen-space sparks at (x, y). */
        public void burst(double x, double y, int n) {
            for (int i = 0; i < n; i++) {
                double an = random.nextDouble() * Math.PI * 2;
                double v = 40 + random.nextDouble() * 160;
                // Burst sparks live in screen pixels. The extra -40 gives every spark an upward
                // kick before gravity pulls it down.
                live.add(new double[]{1, x, y, 0, Math.cos(an) * v, Math.sin(an) * v - 40, 0,
                        1.4 + random.nextDouble() * 1.4, random.nextDouble()});
            }
        }

        public void render(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                           int faction, double a) {
            // dt is capped at 0.1 s so that a stall or pause cannot fling motes or age them all
            // out at once.
            double dt = last < 0 ? 0 : Math.min(0.1, t - last);
            last = t;
            int ambient = 0;
            // Only ambient motes count toward the 70; bursts come on top of them and never
            // suppress respawns.
            for (double[] m : live) if (m[0] == 0) ambient++;
            while (ambient < 70) {
                double an = random.nextDouble() * Math.PI * 2;
                // The square root spreads spawns evenly over the area of a disc of radius 1.6,
                // rather than clustering them at its centre.
                double rr = Math.sqrt(random.nextDouble()) * 1.6;
                live.add(new double[]{0, Math.cos(an) * rr, random.nextDouble() * 4.5,
                        Math.sin(an) * rr, 0, 0.05 + random.nextDouble() * 0.12, 0,
                        6 + random.nextDouble() * 8, random.nextDouble()});
                ambient++;
            }

            int dust = DefenseFx.mix(trim(faction), 0xFFFFFFFF, 0.5);
            int ember = faction == 2 ? stamp(2) : paper(faction);
            DefenseFx.beginGlow(g);
            for (Iterator<double[]> it = live.iterator(); it.hasNext(); ) {
                double[] m = it.next();
                m[6] += dt;
                // Removal goes through the iterator because the list is modified while it is being
                // walked.
                if (m[6] > m[7]) { it.remove(); continue; }
                double life = m[6] / m[7];
                // The fade is 0 at birth and at death and peaks at mid-life, so motes neither pop
                // in nor pop out.
                double fade = Math.sin(Math.PI * life);

                if (m[0] == 0) {
                    m[2] += m[5] * dt;
                    double sw = Math.sin(t * 0.4 + m[8] * 20) * 0.25;
                    double[] s = project(cam, m[1] + sw, m[2], m[3] + Math.cos(t * 0.3 + m[8] * 9) * 0.2);
                    double size = Math.max(0.6, s[3] * 0.012);
                    // Roughly the top 15% of the random values become larger embers in the
                    // faction's ember colour.
                    boolean hot = m[8] > 0.85;
                    DefenseFx.dot(s[0], s[1], size * (hot ? 2.2 : 1.3),
                            DefenseFx.alpha(hot ? ember : dust, (hot ? 0.55 : 0.35) * fade * a));
                } else {
                    m[1] += m[4] * dt;
                    m[2] += m[5] * dt;
                    // Screen y grows downward, so adding to the y velocity pulls the spark down.
                    // The x velocity is damped separately.
                    m[5] += 60 * dt;        // gravity
                    m[4] *= (1 - dt * 0.8);
                    DefenseFx.dot(m[1], m[2], 2.5 + m[8] * 2, DefenseFx.alpha(trim(faction), 0.9 * fade * a));
                    DefenseFx.dot(m[1], m[2], 1.0, DefenseFx.alpha(0xFFFFFFFF, fade * a));
                }
            }
            DefenseFx.endGlow();
        }
    }

    /**
     * This class only holds static helpers plus Motes and is never instantiated.
     */
    private CouncilFx() {}
}
