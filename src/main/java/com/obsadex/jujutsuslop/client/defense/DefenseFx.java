package com.obsadex.jujutsuslop.client.defense;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-side visual primitives for the defense domain overlay. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DefenseFx {
    private static ShaderInstance field;

    /**
     * Runs on the MOD bus at shader registration. If loading throws, field stays null and field()
     * falls back to a flat quad instead of failing.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "defense_field"), DefaultVertexFormat.f_85817_),
                    shader -> field = shader);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register defense_field shader: {}", e.getMessage());
        }
    }

    // ─── GPU field ───────────────────────────────────────────────────────────

    /** Draws the defense_field shader over the rect, or a flat dim quad as
     * fallback when the shader is unavailable. Uses the caller's current pose. */
    public static void field(GuiGraphics g, int x, int y, int w, int h, double time, boolean guard, int page,
                             double coreX, double coreY, double mouseX, double mouseY,
                             double pulse, int accent, int accent2) {
        // The shader is unavailable until registration succeeds, so the rect gets an opaque dark
        // fill in its place.
        if (field == null) {
            g.m_280509_(x, y, x + w, y + h, 0xFF070A10);
            return;
        }
        // Flushes anything GuiGraphics has batched so far, so it draws before this quad and is not
        // drawn over it later.
        g.m_280262_();
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();
        // Wrapping at one hour keeps the float passed to the shader small, so it keeps enough
        // precision for smooth animation in long sessions.
        field.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        field.m_173356_("iMode").m_5985_(guard ? 1f : 0f);
        field.m_173356_("iPulse").m_5985_((float) Math.max(0, Math.min(1, pulse)));
        field.m_173356_("iPage").m_5985_(page);
        // Gives the size in framebuffer pixels: GUI units times the pose scale times the window's
        // GUI scale. For example, w=200 at pose scale 1 and GUI scale 2 gives 400.
        field.m_173356_("iResolution").m_7971_((float) (w * pose.m00() * gui), (float) (h * pose.m11() * gui));
        // Core and mouse are sent as fractions of the rect, so 0..1 lies inside it. Points outside
        // the rect give values outside that range. This divides by w and h, so a zero-sized rect
        // gives non-finite values.
        field.m_173356_("iCore").m_7971_((float) ((coreX - x) / w), (float) ((coreY - y) / h));
        field.m_173356_("iMouse").m_7971_((float) ((mouseX - x) / w), (float) ((mouseY - y) / h));
        field.m_173356_("iAccent").m_5889_(r(accent), gr(accent), b(accent));
        field.m_173356_("iAccent2").m_5889_(r(accent2), gr(accent2), b(accent2));
        RenderSystem.setShader(() -> field);
        RenderSystem.disableDepthTest();
        // The field is drawn opaque over the rect. Blending and depth are put back to their
        // defaults afterwards, so later GUI draws see the usual state.
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bb.m_252986_(pose, x, y, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(pose, x, y + h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(pose, x + w, y + h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(pose, x + w, y, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Channel extractors for 0xAARRGGBB colours. They return 0..1 floats and ignore alpha.
     */
    private static float r(int c) {
        return ((c >> 16) & 255) / 255f;
    }
    private static float gr(int c) {
        return ((c >> 8) & 255) / 255f;
    }
    private static float b(int c) {
        return (c & 255) / 255f;
    }

    // ─── Glow batch ──────────────────────────────────────────────────────────
    // While active, quads carry per-vertex colours for GPU interpolation and
    // draw with ADDITIVE blending, so every overlapping layer brightens its
    // neighbours.

    private static BufferBuilder glow;
    private static Matrix4f glowMat;

    /**
     * Starts the additive batch. Every glow primitive is a no-op unless it is called between this
     * and endGlow().
     */
    public static void beginGlow(GuiGraphics g) {
        g.m_280262_();
        // The pose is copied so that pushes and pops the caller makes while the batch is open do
        // not move vertices that are already queued.
        glowMat = new Matrix4f(g.m_280168_().m_85850_().m_252922_());
        glow = Tesselator.m_85913_().m_85915_();
        glow.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    }

    /**
     * Calling this without beginGlow does nothing. Clearing glow afterwards makes later primitives
     * no-ops until the next beginGlow.
     */
    public static void endGlow() {
        if (glow == null) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // Additive blending: each fragment adds its colour scaled by its alpha, so overlaps only
        // ever brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        // Culling is off because winding depends on the caller's point order, and mirrored quads
        // would otherwise vanish.
        RenderSystem.disableCull();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        glow = null;
    }

    /**
     * Writes one vertex. The alpha comes from the top byte, and >>> keeps it unsigned.
     */
    private static void v(double x, double y, int c) {
        glow.m_252986_(glowMat, (float) x, (float) y, 0f)
                .m_6122_((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24).m_5752_();
    }

    /** Quad with independent corner colours, in quad order (c0, c1, c2, c3). */
    public static void gquad(double x0, double y0, double x1, double y1, double x2, double y2,
                             double x3, double y3, int c0, int c1, int c2, int c3) {
        if (glow == null) return;
        v(x0, y0, c0);
        v(x1, y1, c1);
        v(x2, y2, c2);
        v(x3, y3, c3);
    }

    /** A thick glowing segment that fades transparent outward from the line. */
    public static void line(double x0, double y0, double x1, double y1, double w, int c) {
        double dx = x1 - x0, dy = y1 - y0, len = Math.hypot(dx, dy);
        if (len < 1e-4 || glow == null) return;
        // This is the perpendicular offset, half the width to each side. For example, w=4 puts the
        // edge 2 units either side of the centre line.
        double nx = -dy / len * w * 0.5, ny = dx / len * w * 0.5;
        // The same RGB with zero alpha. Outer vertices are transparent, so each half of the band
        // fades from the centre line outwards.
        int e = c & 0x00FFFFFF;
        gquad(x0, y0, x1, y1, x1 + nx, y1 + ny, x0 + nx, y0 + ny, c, c, e, e);
        gquad(x0, y0, x1, y1, x1 - nx, y1 - ny, x0 - nx, y0 - ny, c, c, e, e);
    }

    /** Core + faint halo. */
    public static void beam(double x0, double y0, double x1, double y1, double w, int c, double a) {
        // The halo is four times wider at 18% of the core's alpha, and is drawn first so the core
        // is laid over it.
        line(x0, y0, x1, y1, w * 4.0, alpha(c, a * 0.18));
        line(x0, y0, x1, y1, w, alpha(c, a));
    }

    /** Soft round light source, transparent at the rim. */
    public static void dot(double x, double y, double r, int c) {
        if (glow == null) return;
        int e = c & 0x00FFFFFF;
        for (int i = 0; i < 10; i++) {
            // Ten wedges of 36° each. Each wedge is a quad with two vertices at the centre, so it
            // draws as a triangle.
            double a0 = Math.PI * i / 5.0, a1 = Math.PI * (i + 1) / 5.0;
            gquad(x, y, x, y, x + Math.cos(a0) * r, y + Math.sin(a0) * r,
                    x + Math.cos(a1) * r, y + Math.sin(a1) * r, c, c, e, e);
        }
    }

    /** Glowing ring segment, shaded from cIn at radius r0 to cOut at radius r1. */
    public static void arc(double cx, double cy, double r0, double r1, double a0, double a1, int cIn, int cOut) {
        // Each step is at most 0.12 rad, with at least 2. For example, a quarter turn (≈1.571 rad)
        // gives 14 segments.
        int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / 0.12));
        for (int i = 0; i < n; i++) {
            double p0 = a0 + (a1 - a0) * i / n, p1 = a0 + (a1 - a0) * (i + 1) / n;
            gquad(cx + Math.cos(p0) * r0, cy + Math.sin(p0) * r0,
                    cx + Math.cos(p1) * r0, cy + Math.sin(p1) * r0,
                    cx + Math.cos(p1) * r1, cy + Math.sin(p1) * r1,
                    cx + Math.cos(p0) * r1, cy + Math.sin(p0) * r1, cIn, cIn, cOut, cOut);
        }
    }

    // ─── Polygons ────────────────────────────────────────────────────────────

    public static void poly(GuiGraphics g, int color, double... pts) {
        if (pts.length == 6) {
            // A triangle is passed as a quad whose last vertex repeats the third. Any length other
            // than 6 reads the first 8 values as a quad.
            TechniqueSigilArt.fill(g, color, pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[4], pts[5]);
        } else {
            TechniqueSigilArt.fill(g, color, pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
        }
    }

    /** Parallelogram over (x, y, w, h), its top edge shifted right by skew. */
    public static void slant(GuiGraphics g, double x, double y, double w, double h, double skew, int color) {
        // Top-left is moved right by skew and bottom-right left by skew, so the left and right
        // edges lean in parallel.
        poly(g, color, x + skew, y, x + w, y, x + w - skew, y + h, x, y + h);
    }

    /** Filled ring segment (gauge arcs). */
    public static void solidArc(GuiGraphics g, double cx, double cy, double r0, double r1, double a0, double a1, int color) {
        int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / 0.12));
        for (int i = 0; i < n; i++) {
            double p0 = a0 + (a1 - a0) * i / n, p1 = a0 + (a1 - a0) * (i + 1) / n;
            poly(g, color, cx + Math.cos(p0) * r0, cy + Math.sin(p0) * r0,
                    cx + Math.cos(p1) * r0, cy + Math.sin(p1) * r0,
                    cx + Math.cos(p1) * r1, cy + Math.sin(p1) * r1,
                    cx + Math.cos(p0) * r1, cy + Math.sin(p0) * r1);
        }
    }

    // ─── Colour ──────────────────────────────────────────────────────────────

    public static int alpha(int color, double a) {
        // Alpha is clamped to 0..255 and replaces the existing alpha. For example, a=0.5 gives
        // 127.
        return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Linear mix of RGB only. t is clamped to 0..1 and the result is always fully opaque, whatever
     * the inputs' alpha.
     */
    public static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    /**
     * Cubic ease-out, clamped to 0..1. For example, t=0.5 gives 0.875, so motion is fast at first
     * and settles at the end.
     */
    public static double ease(double t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - Math.pow(1 - t, 3);
    }

    // ─── 3-D solids ──────────────────────────────────────────────────────────
    // Every solid rotates in 3-D and is perspective-projected around a screen
    // centre, scaled by a caller-supplied radius.

    // Unit octahedron: 6 vertices, 12 edges.
    private static final double[][] OCTA = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}};
    /**
     * These are index pairs into OCTA. Each vertex connects to the four that are not its opposite.
     */
    private static final int[][] OCTA_EDGES = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
            {2, 4}, {2, 5}, {3, 4}, {3, 5}};

    // Unit icosahedron: 12 vertices, 30 edges, 20 faces sorted by height
    // (lowest first), once at init.

    private static final double[][] ICO;
    private static final int[][] ICO_FACES;
    private static final int[][] ICO_EDGES;

    static {
        // The golden ratio. The twelve points (±1, ±p, 0) taken cyclically are an icosahedron's
        // vertices.
        double p = (1 + Math.sqrt(5)) / 2;
        double[][] raw = {{-1, p, 0}, {1, p, 0}, {-1, -p, 0}, {1, -p, 0},
                {0, -1, p}, {0, 1, p}, {0, -1, -p}, {0, 1, -p},
                {p, 0, -1}, {p, 0, 1}, {-p, 0, -1}, {-p, 0, 1}};
        ICO = new double[12][];
        // Every raw vertex has length sqrt(1 + p²), so dividing by it puts them all on the unit
        // sphere.
        double n = Math.sqrt(1 + p * p);
        for (int i = 0; i < 12; i++) ICO[i] = new double[]{raw[i][0] / n, raw[i][1] / n, raw[i][2] / n};
        List<int[]> edges = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        // Vertices 0 and 1 are adjacent, so their distance is the edge length. Pairs and triples
        // at exactly that length give the 30 edges and 20 faces.
        double edge = dist(ICO[0], ICO[1]);
        for (int i = 0; i < 12; i++)
            for (int j = i + 1; j < 12; j++)
                if (Math.abs(dist(ICO[i], ICO[j]) - edge) < 1e-6) edges.add(new int[]{i, j});
        for (int i = 0; i < 12; i++)
            for (int j = i + 1; j < 12; j++)
                for (int k = j + 1; k < 12; k++)
                    if (Math.abs(dist(ICO[i], ICO[j]) - edge) < 1e-6
                            && Math.abs(dist(ICO[j], ICO[k]) - edge) < 1e-6
                            && Math.abs(dist(ICO[i], ICO[k]) - edge) < 1e-6)
                        faces.add(new int[]{i, j, k});
        // Faces are ordered by the summed y of their vertices, lowest first. guardCore relies on
        // this order to pick which faces are rank-lit.
        faces.sort((a, b) -> Double.compare(ICO[a[0]][1] + ICO[a[1]][1] + ICO[a[2]][1],
                ICO[b[0]][1] + ICO[b[1]][1] + ICO[b[2]][1]));
        ICO_EDGES = edges.toArray(new int[0][]);
        ICO_FACES = faces.toArray(new int[0][]);
    }

    private static double dist(double[] a, double[] b) {
        return Math.sqrt(sq(a[0] - b[0]) + sq(a[1] - b[1]) + sq(a[2] - b[2]));
    }

    private static double sq(double x) { return x * x; }

    /**
     * Rotates about z by roll, then about y by yaw, then about x by pitch. Changing this order
     * changes every solid's orientation.
     */
    private static double[] rot(double[] v, double yaw, double pitch, double roll) {
        double x = v[0], y = v[1], z = v[2], c, s;
        c = Math.cos(roll); s = Math.sin(roll);
        double x0 = x * c - y * s, y0 = x * s + y * c, z0 = z;
        c = Math.cos(yaw); s = Math.sin(yaw);
        double x1 = x0 * c + z0 * s, z1 = -x0 * s + z0 * c;
        c = Math.cos(pitch); s = Math.sin(pitch);
        return new double[]{x1, y0 * c - z1 * s, y0 * s + z1 * c};
    }

    /** Perspective projection around (cx, cy) with radius r; 3.4 is the camera
     * distance. The z coordinate is passed through for depth checks. */
    private static double[] proj(double[] p, double cx, double cy, double r) {
        // Larger z is farther from the viewer. For example, z=-1 gives f≈1.42 and z=+1 gives
        // f≈0.77. z must stay above -3.4. Screen y is flipped so that +y points up.
        double f = 3.4 / (3.4 + p[2]);
        return new double[]{cx + p[0] * r * f, cy - p[1] * r * f, p[2]};
    }

    // ─── Domain cores ────────────────────────────────────────────────────────

    /** Guard core: a rotating, shaded icosahedron shell with glowing edges, an
     * octahedron lattice inside, a pulsing glow at the heart and six hexagon
     * motes orbiting the shell. */
    public static void guardCore(GuiGraphics g, double cx, double cy, double r, double t,
                                 int rank, int accent, int accent2, double pulse, double hover, double appear) {
        // Size grows up to 7% with pulse and 3% with hover. appear scales it from 0, so appear=0
        // collapses the core to a point.
        double s = r * appear * (1 + 0.07 * pulse + 0.03 * hover);
        double yaw = t * 0.38;
        double pitch = 0.42 + Math.sin(t * 0.6) * 0.09;
        double roll = Math.sin(t * 0.23) * 0.12;
        double[][] P = new double[12][];
        double[][] q = new double[12][];
        for (int i = 0; i < 12; i++) {
            P[i] = rot(ICO[i], yaw, pitch, roll);
            q[i] = proj(P[i], cx, cy, s);
        }
        // Faces are drawn back to front; the first rank * 2 faces (by height)
        // take the accent colour.
        double[] light = norm(-0.45, 0.62, -0.64);
        Integer[] order = new Integer[20];
        for (int i = 0; i < 20; i++) order[i] = i;
        // Faces are sorted by descending summed z, so the farthest are painted first and nearer
        // faces cover them.
        Arrays.sort(order, (A, B) -> Double.compare(depth(P, ICO_FACES[B]), depth(P, ICO_FACES[A])));
        // Each rank lights two faces, starting from the lowest. For example, rank 3 lights 6
        // faces, and rank 10 or more lights all 20.
        int lit = Math.min(20, rank * 2);
        for (int fi : order) {
            int[] f = ICO_FACES[fi];
            double[] n = normal(P[f[0]], P[f[1]], P[f[2]]);
            // Faces with a negative z normal face the viewer.
            boolean front = n[2] < 0;
            // Lambert term against the light direction, clamped at 0 so faces turned away get no
            // highlight.
            double lit01 = Math.max(0, -(n[0] * light[0] + n[1] * light[1] + n[2] * light[2]));
            int col;
            // Lit faces blend from dark teal toward the accent as lighting increases. Back faces
            // stay faint so the lattice inside shows through.
            if (fi < lit) col = alpha(mix(0xFF0D2A2A, accent, 0.25 + 0.55 * lit01), front ? 0.55 + 0.30 * lit01 : 0.22);
            else col = alpha(mix(0xFF09121A, 0xFF1B2A36, lit01), front ? 0.62 : 0.30);
            poly(g, col, q[f[0]][0], q[f[0]][1], q[f[1]][0], q[f[1]][1], q[f[2]][0], q[f[2]][1]);
        }
        // The shaded faces above go through GuiGraphics. Everything after this goes through the
        // additive batch, so it glows on top of them.
        beginGlow(g);
        double[][] o = new double[6][];
        for (int i = 0; i < 6; i++) o[i] = proj(rot(OCTA[i], -t * 0.9, 0.6, t * 0.4), cx, cy, s * 0.42);
        for (int[] e : OCTA_EDGES) beam(o[e[0]][0], o[e[0]][1], o[e[1]][0], o[e[1]][1], 1.0, accent2, 0.55);
        // Glow at the heart, breathing with the pulse.
        dot(cx, cy, s * 0.5, alpha(accent, 0.16 + 0.25 * pulse));
        // The shell's edges: back-side edges are thinner and dimmer, in accent2.
        for (int[] e : ICO_EDGES) {
            // An edge counts as back-facing when its endpoints' summed z is positive, meaning its
            // midpoint is behind the centre plane.
            boolean back = P[e[0]][2] + P[e[1]][2] > 0;
            beam(q[e[0]][0], q[e[0]][1], q[e[1]][0], q[e[1]][1], back ? 0.7 : 1.25,
                    back ? accent2 : accent, back ? 0.18 : 0.75);
        }
        // White highlights on the vertices nearest the viewer.
        for (int i = 0; i < 12; i++)
            if (P[i][2] < 0.2) dot(q[i][0], q[i][1], 3.2, alpha(0xFFFFFFFF, 0.55));
        // Hexagon motes orbiting the shell.
        for (int k = 0; k < 6; k++) {
            // Six motes, 60° apart on a ring of radius 1.22, just outside the unit shell.
            double a = t * 0.5 + k * Math.PI / 3;
            double[] v = rot(new double[]{Math.cos(a) * 1.22, 0, Math.sin(a) * 1.22}, 0, 0.42, 0.18);
            double[] m = proj(v, cx, cy, s);
            // Hexagon size uses the same perspective factor as proj, so nearer motes look bigger.
            double sh = 5.5 * (3.4 / (3.4 + v[2]));
            // Motes behind the shell are dimmed to 0.25 so they read as being behind it.
            double aa = v[2] > 0 ? 0.25 : 0.8;
            for (int j = 0; j < 6; j++) {
                double a0 = j * Math.PI / 3 + t, a1 = (j + 1) * Math.PI / 3 + t;
                beam(m[0] + Math.cos(a0) * sh, m[1] + Math.sin(a0) * sh * 0.75,
                        m[0] + Math.cos(a1) * sh, m[1] + Math.sin(a1) * sh * 0.75, 0.9, accent, aa);
            }
            dot(m[0], m[1], sh * 1.6, alpha(accent, 0.12 * aa));
        }
        endGlow();
    }

    /** Dodge core: a rotating trefoil knot drawn with three lagging echoes, the
     * first rank tenths of the newest curve lit in the accent colour, a small
     * octahedron at the centre and two comets on a tilted orbit. */
    public static void dodgeCore(GuiGraphics g, double cx, double cy, double r, double t,
                                 int rank, int accent, int accent2, double pulse, double hover, double appear) {
        double s = r * appear * (1 + 0.07 * pulse + 0.03 * hover);
        int n = 150;
        // The whole dodge core is additive and is drawn inside a single glow batch.
        beginGlow(g);
        // Dim background glow.
        dot(cx, cy, s * 0.9, alpha(accent2, 0.07 + 0.15 * pulse));
        // Drawn oldest echo first, so the newest curve (echo 0) is added last on top. Each echo
        // lags by 0.16 in time.
        for (int echo = 3; echo >= 0; echo--) {
            double lag = echo * 0.16;
            double yaw = (t - lag) * 0.55;
            double pitch = 0.50 + Math.sin((t - lag) * 0.7) * 0.25;
            double roll = (t - lag) * 0.20;
            double[] prev = null, prevIso = null;
            for (int i = 0; i <= n; i++) {
                double u = (double) i / n, a = u * Math.PI * 2;
                // Trefoil knot. Dividing by 3.2 keeps it within roughly unit radius, so it fits
                // the orbit scale.
                double[] v = {(Math.sin(a) + 2 * Math.sin(2 * a)) / 3.2, (Math.cos(a) - 2 * Math.cos(2 * a)) / 3.2, -Math.sin(3 * a) / 3.2};
                double[] iso = rot(v, yaw, pitch, roll);
                double[] m = proj(iso, cx, cy, s);
                if (prev != null) {
                    // rank tenths of the curve are lit. For example, rank 4 lights the first 40%.
                    // The epsilon keeps the last sample of that range from falling out through
                    // rounding.
                    boolean ur = u <= rank / 10.0 + 1e-6;
                    double front = (prevIso[2] + iso[2]) < 0 ? 1.0 : 0.45; // back segments fade
                    // The 10th power narrows the sine into short bright pulses that travel along
                    // the lit part.
                    double energy = Math.pow(0.5 + 0.5 * Math.sin(u * 30 - t * 5), 10);
                    int col = echo == 0 ? (ur ? accent : 0xFF5C6878)
                            : mix(accent2, accent, echo / 3.0);
                    double aa = echo == 0
                            ? (ur ? 0.80 + 0.20 * energy : 0.32) * front
                            : 0.22 / echo * front;
                    beam(prev[0], prev[1], m[0], m[1], echo == 0 ? 2.1 : 1.1, col, aa);
                }
                prev = m;
                prevIso = iso;
            }
        }
        // Small white octahedron at the centre.
        double[][] o = new double[6][];
        for (int i = 0; i < 6; i++) o[i] = proj(rot(OCTA[i], t * 1.1, 0.5, 0), cx, cy, s * 0.22);
        for (int[] e : OCTA_EDGES) beam(o[e[0]][0], o[e[0]][1], o[e[1]][0], o[e[1]][1], 0.9, 0xFFFFFFFF, 0.45);
        // Two comets on opposite sides of a tilted orbit, with trailing dots.
        for (int k = 0; k < 2; k++) {
            // The two comets are half a turn apart, on a ring of radius 1.25.
            double a = t * 1.3 + k * Math.PI;
            double[] iso = rot(new double[]{Math.cos(a) * 1.25, 0, Math.sin(a) * 1.25}, 0, 0.55, -0.25);
            double[] m = proj(iso, cx, cy, s);
            double aa = iso[2] > 0 ? 0.35 : 1.0;
            dot(m[0], m[1], 7.0, alpha(accent, 0.35 * aa));
            dot(m[0], m[1], 2.4, alpha(0xFFFFFFFF, 0.8 * aa));
            // Seven tail dots trail 0.09 rad each behind the head, fading linearly.
            for (int j = 1; j < 8; j++) {
                double b = a - j * 0.09;
                double[] tail = rot(new double[]{Math.cos(b) * 1.25, 0, Math.sin(b) * 1.25}, 0, 0.55, -0.25);
                double[] tm = proj(tail, cx, cy, s);
                dot(tm[0], tm[1], 2.2, alpha(accent2, 0.22 * (1 - j / 8.0) * aa));
            }
        }
        endGlow();
    }

    private static double depth(double[][] P, int[] f) {
        return P[f[0]][2] + P[f[1]][2] + P[f[2]][2];
    }

    private static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }

    /** Unit face normal, flipped to point away from the origin. */
    private static double[] normal(double[] a, double[] b, double[] c) {
        double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double[] v = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        double[] n = norm(u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]);
        // Compares the normal with the face centroid, which points outward on a solid centred at
        // the origin, so winding order does not matter.
        if (n[0] * (a[0] + b[0] + c[0]) + n[1] * (a[1] + b[1] + c[1]) + n[2] * (a[2] + b[2] + c[2]) < 0) {
            n[0] = -n[0]; n[1] = -n[1]; n[2] = -n[2];
        }
        return n;
    }

    private DefenseFx() {}

    // ─── Particles ───────────────────────────────────────────────────────────
    // Each particle is a fixed-layout double[] in the live list. Drawing goes
    // through the glow batch, so draw() belongs between beginGlow and endGlow.

    /** A pool of particles of varied shapes:
     *  0 spark — fast, tailed, decelerating
     *  1 mote  — pulled toward the core, drawn with a short tail
     *  2 shard — small spinning hexagon
     *  3 streak— elongated dash with a white head
     *  4 flow  — travels a quadratic curve between two points */
    public static final class Particles {
        /**
         * The kind is stored as a double in slot [7] and cast back to int when read.
         */
        private static final int SPARK = 0, MOTE = 1, SHARD = 2, STREAK = 3, FLOW = 4;

        // [0]x [1]y [2]vx [3]vy [4]age [5]life [6]size [7]kind [8]color [9]spin
        // FLOW adds [10..15]: start x0,y0, control point, end x1,y1.
        private final List<double[]> live = new ArrayList<>();
        private final Random random = new Random();
        /**
         * A negative last marks the first step, which then advances no time. carry holds
         * fractional emissions left over between frames.
         */
        private double last = -1, carry;

        private void add(double x, double y, double vx, double vy, double life, double size, int kind, int color) {
            // Stops adding once the list holds more than 520, so frame cost stays bounded however
            // much is emitted.
            if (live.size() > 520) return; // hard cap against runaway emitters
            live.add(new double[]{x, y, vx, vy, 0, life, size, kind, color, random.nextDouble() * 6.28,
                    0, 0, 0, 0, 0, 0});
        }

        /** One-shot radial scatter of sparks. */
        public void burst(double x, double y, int count, int color, double maxSpeed) {
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2, v = maxSpeed * (0.35 + random.nextDouble() * 0.9);
                add(x, y, Math.cos(a) * v, Math.sin(a) * v, 0.45 + random.nextDouble() * 0.55, 1.2 + random.nextDouble() * 1.8, SPARK, color);
            }
        }

        /** Implosion: sparks launch from a ring with velocity pointed at the centre. */
        public void implode(double x, double y, double radius, int count, int color) {
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2, life = 0.35 + random.nextDouble() * 0.3;
                double r = radius * (0.8 + random.nextDouble() * 0.4);
                // Speed is radius/life, so undamped travel over the lifetime would cover the whole
                // ring radius. The spark drag in step slows them first.
                add(x + Math.cos(a) * r, y + Math.sin(a) * r, -Math.cos(a) * r / life, -Math.sin(a) * r / life, life, 1.6, SPARK, color);
            }
        }

        /** Staggered stream of flow particles along a quadratic arc between two points. */
        public void flow(double x0, double y0, double x1, double y1, int count, int color, double bend) {
            for (int i = 0; i < count; i++) {
                // A negative starting age delays each flow particle by 0.045 s per index. For
                // example, the tenth waits 0.405 s before it appears.
                double[] p = {x0, y0, 0, 0, -(i) * 0.045, 0.7 + random.nextDouble() * 0.25,
                        1.6 + random.nextDouble(), FLOW, color, 0,
                        x0, y0, (x0 + x1) / 2 + (random.nextDouble() - 0.5) * 40, Math.min(y0, y1) - bend - random.nextDouble() * 25,
                        x1, y1};
                // Flow particles bypass add() and keep slots 10..15, but they respect the same 520
                // cap.
                if (live.size() < 520) live.add(p);
            }
        }

        /** One frame: emits particles at a rate scaled by intensity (16 per
         * second in guard mode, 26 otherwise) and integrates all particles. */
        public void step(double time, boolean guard, double cx, double cy, double ring,
                         int accent, int accent2, int panelW, int panelH, double intensity) {
            // dt is clamped to 0..0.05 s, so a stall or a time reset cannot fling particles.
            double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, time - last));
            last = time;
            // Fractional emission. For example, at 60 fps with intensity 1 in dodge mode,
            // 26/60≈0.43 per frame, so one particle spawns every two or three frames.
            carry += dt * (guard ? 16 : 26) * intensity;
            while (carry >= 1) {
                carry -= 1;
                if (guard) { // shards rising from around the ring
                    double a = random.nextDouble() * Math.PI * 2, r = ring * (0.9 + random.nextDouble() * 0.5);
                    add(cx + Math.cos(a) * r, cy + Math.sin(a) * r, Math.cos(a) * 8, Math.sin(a) * 8 - 10 - random.nextDouble() * 12,
                            2.2 + random.nextDouble() * 1.6, 2.2 + random.nextDouble() * 2.4, SHARD, random.nextDouble() < 0.75 ? accent : accent2);
                } else if (random.nextDouble() < 0.55) { // streaks crossing the panel from the left
                    // Streaks start off-screen left. Life is sized so a particle at about 250/s
                    // crosses the panel width plus margin.
                    add(-10, 50 + random.nextDouble() * (panelH - 110), 180 + random.nextDouble() * 220, 0,
                            (panelW + 40) / 250.0, 0.8 + random.nextDouble() * 0.8, STREAK, random.nextDouble() < 0.6 ? accent : accent2);
                } else { // motes launched tangentially around the ring
                    double a = random.nextDouble() * Math.PI * 2, r = ring * (0.95 + random.nextDouble() * 0.35);
                    add(cx + Math.cos(a) * r, cy + Math.sin(a) * r, -Math.sin(a) * 90, Math.cos(a) * 90,
                            1.1 + random.nextDouble() * 0.8, 1.3, MOTE, accent2);
                }
            }
            // The list is walked backwards so that removing index i does not skip the next
            // particle.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] p = live.get(i);
                p[4] += dt;
                // Particles still waiting to spawn age here too, and count up toward 0.
                if (p[4] >= p[5]) { live.remove(i); continue; }
                int kind = (int) p[7];
                if (kind == FLOW) {
                    if (p[4] < 0) continue; // staggered spawn
                    // Eased progress drives a quadratic Bézier from (x0,y0) through the control
                    // point to (x1,y1). Position is set directly, not integrated.
                    double u = DefenseFx.ease(p[4] / p[5]), a = 1 - u;
                    p[0] = a * a * p[10] + 2 * a * u * p[12] + u * u * p[14];
                    p[1] = a * a * p[11] + 2 * a * u * p[13] + u * u * p[15];
                    continue;
                }
                if (kind == MOTE) { // pull toward the core
                    double dx = cx - p[0], dy = cy - p[1], d = Math.max(8, Math.hypot(dx, dy));
                    // Acceleration toward the core is 8100/d. d is floored at 8, which caps it at
                    // about 1012 per second².
                    p[2] += dx / d * 8100 / d * dt;
                    p[3] += dy / d * 8100 / d * dt;
                }
                // Exponential drag: after one second velocity is 8% of its start, and after 0.5 s
                // about 28%.
                if (kind == SPARK) { p[2] *= Math.pow(0.08, dt); p[3] *= Math.pow(0.08, dt); }
                p[0] += p[2] * dt;
                p[1] += p[3] * dt;
                p[9] += dt * 1.7;
            }
        }

        /** Draws the pool as glowing shapes via the DefenseFx primitives. */
        public void draw() {
            for (double[] p : live) {
                if (p[4] < 0) continue; // staggered flow particles not yet spawned
                // The sine fade is 0 at birth and at death and peaks at mid-life. Sparks use a
                // linear 1-f fade instead.
                double f = p[4] / p[5], fade = Math.sin(Math.PI * Math.min(1, f));
                // The colour was stored from an int, so the double holds it exactly. Casting back
                // restores the ARGB bits, including a negative sign from high alpha.
                int c = (int) (long) p[8];
                switch ((int) p[7]) {
                    case MOTE -> line(p[0] - p[2] * 0.06, p[1] - p[3] * 0.06, p[0], p[1], 1.4, alpha(c, 0.45 * fade));
                    case STREAK -> {
                        double len = Math.hypot(p[2], p[3]) * 0.09;
                        line(p[0] - len, p[1], p[0], p[1], 1.6 * p[6], alpha(c, 0.35 * fade));
                        dot(p[0], p[1], 1.6, alpha(0xFFFFFFFF, 0.45 * fade));
                    }
                    case SHARD -> {
                        double s = p[6];
                        for (int j = 0; j < 6; j++) {
                            double a0 = p[9] + j * Math.PI / 3, a1 = p[9] + (j + 1) * Math.PI / 3;
                            line(p[0] + Math.cos(a0) * s, p[1] + Math.sin(a0) * s,
                                    p[0] + Math.cos(a1) * s, p[1] + Math.sin(a1) * s, 1.4, alpha(c, 0.55 * fade));
                        }
                    }
                    case FLOW -> {
                        dot(p[0], p[1], 4.5, alpha(c, 0.45 * fade));
                        dot(p[0], p[1], 1.5, alpha(0xFFFFFFFF, 0.8 * fade));
                    }
                    default -> { // SPARK: short tail against velocity + bright head
                        line(p[0] - p[2] * 0.035, p[1] - p[3] * 0.035, p[0], p[1], 1.8 * p[6], alpha(c, 0.8 * (1 - f)));
                        dot(p[0], p[1], 2.5, alpha(c, 0.5 * (1 - f)));
                    }
                }
            }
        }
    }
}
