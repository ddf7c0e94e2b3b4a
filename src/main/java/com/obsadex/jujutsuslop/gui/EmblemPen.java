package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The drawing toolkit the technique emblems are written in.
 *
 * Flat shapes bottom out in TechniqueSigilArt.fill quads: a "line" is a rotated quad,
 * a "circle" is a ring of pie slices, and a glyph is whatever those make together.
 * Glows and blooms are queued separately and drawn in one shader pass by end().
 *
 * Coordinates handed to this class are in EMBLEM space (origin at the emblem centre),
 * mapped to the screen through the current local frame, the origin and the scale k.
 */

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EmblemPen {

    static final double TAU = Math.PI * 2.0;

    public static final int WHITE = 0xFFFFFFFF;
    public static final int BONE = 0xFFEDE6D6;
    public static final int VOID = 0xFF06070B;
    public static final int GOLD = 0xFFF0E5C6;
    public static final int STEEL = 0xFFB9C6CF;

    /* The emblem shader, used for the glow pass: position, colour and a uv that tells
       the shader where a vertex sits across a stroke or point. */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "technique_emblem"),
                            DefaultVertexFormat.f_85818_),
                    s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register technique_emblem shader: {}", e.getMessage());
        }
    }

    GuiGraphics g;
    /** Screen origin of the emblem centre. */
    double ox, oy;
    /** Pixels per emblem unit. */
    double k = 1;
    /** Minimum stroke width in screen pixels. */
    double minW;
    /** 0..1 whole-emblem opacity. */
    double fade = 1.0;
    /** Animation time. */
    double t;
    /** Level of detail: 0 low, 1 mid, 2 full. */
    int lod = 2;
    /** Primary and secondary colour, forced opaque; the primary's alpha becomes {@link #fade}. */
    int c = WHITE;
    int d = WHITE;
    /** Full detail (lod 2). */
    boolean hi;
    /** At least mid detail (lod 1). */
    boolean mid;

    /** Glow vertices queued for the shader pass: x, y, z, r, g, b, a, u, v each. */
    private float[] vertices = new float[2304];
    private int vertexCount;

    EmblemPen() {}

    EmblemPen begin(GuiGraphics graphics, double originX, double originY, double scale, double minWidth, int lod, int primary, int secondary, double time) {
        this.g = graphics;
        this.ox = originX;
        this.oy = originY;
        this.k = scale;
        this.minW = minWidth;
        this.lod = lod;
        this.hi = lod >= 2;
        this.mid = lod >= 1;
        this.t = time;
        // Fade comes from the primary's alpha before it is forced opaque below, so this line must
        // run before c is assigned.
        this.fade = (primary >>> 24) / 255.0;
        // Resets the local frame and view every batch, so a frame() or view() left set by the
        // previous emblem does not leak into this one.
        frame0();
        view(0, 0, 260);
        this.c = primary | 0xFF000000;
        this.d = secondary | 0xFF000000;
        // Discards any glow queued by a batch whose end() never ran.
        vertexCount = 0;
        return this;
    }

    /** Closes the batch: one shader flush for every glow queued this frame. */
    void end() {
        // With no shader registered, glow() and bloom() queue nothing, but the count is still
        // cleared so the next batch starts empty.
        if (vertexCount == 0 || shader == null) {
            vertexCount = 0;
            return;
        }
        // Flushes the flat fills already batched in the GUI graphics, so they land underneath the
        // glow quads drawn next.
        g.m_280262_();
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (int i = 0; i < vertexCount; i++) {
            // Each vertex holds nine floats, matching the layout written by push().
            int o = i * 9;
            bb.m_5483_(vertices[o], vertices[o + 1], vertices[o + 2])
                    .m_85950_(vertices[o + 3], vertices[o + 4], vertices[o + 5], vertices[o + 6])
                    .m_7421_(vertices[o + 7], vertices[o + 8]).m_5752_();
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        // Restores the default blend function for later GUI drawing.
        RenderSystem.defaultBlendFunc();
        vertexCount = 0;
    }

    /** With an explicit alpha (0..1), keeping the colour. */
    static int al(int argb, double alpha) {
        // Alpha is clamped to 0..1 and truncated, so 0.5 gives 127, not 128.
        int a = (int) (Math.max(0, Math.min(1, alpha)) * 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear blend of two opaque colours — for gradients. */
    static int mix(int aARGB, int bARGB, double t) {
        t = Math.max(0, Math.min(1, t));
        int ar = (aARGB >> 16) & 0xFF, ag = (aARGB >> 8) & 0xFF, ab = aARGB & 0xFF;
        int br = (bARGB >> 16) & 0xFF, bg = (bARGB >> 8) & 0xFF, bb = bARGB & 0xFF;
        int r = (int) (ar + (br - ar) * t);
        int gc = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (gc << 8) | bl;
    }

    /** Scale brightness (RGB only; alpha kept) for bevels and inner shading. */
    static int shade(int argb, double mul) {
        int r = (int) Math.min(255, ((argb >> 16) & 0xFF) * mul);
        int g = (int) Math.min(255, ((argb >> 8) & 0xFF) * mul);
        int b = (int) Math.min(255, (argb & 0xFF) * mul);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Deterministic 0..1 value from an index — stable across frames, seed-free. */
    static double rnd(int i) {
        // Multiplying by a 64-bit constant spreads neighbouring indices apart; rnd(0) is always 0.
        long h = i * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Keeps the top 53 bits, so the result fits a double mantissa exactly and lies in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Smoothstep easing: 0..1 to 0..1. */
    static double smooth(double u) {
        u = Math.max(0, Math.min(1, u));
        return u * u * (3.0 - 2.0 * u);
    }

    static double clamp01(double u) {
        return Math.max(0, Math.min(1, u));
    }

    /** A half-sine bump 0 -> 1 -> 0 that starts at {@code start} and lasts {@code length},
     *  repeating every {@code period}; 0 outside it. */
    static double pulse(double t, double period, double start, double length) {
        // Double modulo keeps the wrapped time in 0..period even when t is negative; Java's %
        // alone would keep the sign of t, so with t = -1 and period 4 the wrapped value is 3, not
        // -1.
        double u = ((t % period) + period) % period - start; // time since the bump began
        if (u < 0 || u > length) return 0;
        return Math.sin(Math.PI * u / length);                // eased 0->1->0
    }

    /** 0..1 phase of a periodic motion with period {@code period}. */
    static double phase(double time, double period, double offset) {
        double p = (time + offset) / period;
        // Subtracting the floor keeps the phase in [0, 1) for negative times as well; time -0.25
        // with period 1 gives 0.75.
        return p - Math.floor(p);
    }

    /** Tessellation steps for curves, discs and rings: the full count at full detail,
     *  fewer at lower levels. */
    int seg(int full) {
        if (lod >= 2) return full;
        // The floors stop low detail from collapsing curves: seg(28) is 14 at mid detail and 9 at
        // low, while seg(12) at low detail still gives 6.
        if (lod == 1) return Math.max(8, full / 2);
        return Math.max(6, full / 3);
    }

    /** argb with this emblem's opacity folded in. Every flat primitive routes its colour
     *  through here. */
    private int faded(int c) {
        // Multiplies the colour's own alpha by fade, so a colour at alpha 255 with fade 0.5 draws
        // at 128; Math.round keeps 255 at full fade instead of truncating it down.
        return ((int) (Math.round((c >>> 24) * fade)) << 24) | (c & 0x00FFFFFF);
    }

    // ----------------------------------------------------------------------------
    // local frame: a transform for posing whole segments. All primitives draw in
    // this frame; set identity to return to flat emblem space.
    // ----------------------------------------------------------------------------

    private double cosT = 1, sinT = 0, tx = 0, ty = 0, fs = 1;

    /**
     * Sets the local frame: emblem-space offset (tx, ty), rotation (radians) and uniform
     * scale. All primitives draw relative to it until the next frame(). Frames do not
     * nest — set it, draw, reset.
     */
    void frame(double tx, double ty, double rot, double scale) {
        this.tx = tx;
        this.ty = ty;
        this.cosT = Math.cos(rot);
        this.sinT = Math.sin(rot);
        this.fs = scale;
    }

    /** Identity frame. */
    void frame0() {
        frame(0, 0, 0, 1);
    }

    private double sx(double ex, double ey) {
        return ox + (tx + (ex * cosT - ey * sinT) * fs) * k;
    }

    private double sy(double ex, double ey) {
        return oy + (ty + (ex * sinT + ey * cosT) * fs) * k;
    }

    /**
     * Fills a quad given corner by corner, in order. Everything flat below is built
     * from this. Fully transparent colours draw nothing.
     */
    void quad(int argb, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        int a = argb >>> 24;
        // Skips before fade is applied, so an alpha-0 colour never reaches the fill.
        if (a == 0) return;
        TechniqueSigilArt.fill(g, faded(argb),
                sx(x1, y1), sy(x1, y1), sx(x2, y2), sy(x2, y2),
                sx(x3, y3), sy(x3, y3), sx(x4, y4), sy(x4, y4));
    }

    void tri(int argb, double x1, double y1, double x2, double y2, double x3, double y3) {
        // A triangle is a quad with its last corner repeated.
        quad(argb, x1, y1, x2, y2, x3, y3, x3, y3);
    }

    /**
     * Fills a polygon given as ordered x, y pairs by fanning triangles from the first
     * vertex — correct for convex outlines and shapes star-shaped around that vertex.
     * See {@link #poly} for arbitrary simple polygons.
     */
    void fill(int argb, double... xy) {
        // Stops when fewer than two vertices remain after xy[i]; arrays with under three points,
        // or an odd trailing value, draw nothing.
        for (int i = 2; i + 3 < xy.length; i += 2) {
            tri(argb, xy[0], xy[1], xy[i], xy[i + 1], xy[i + 2], xy[i + 3]);
        }
    }

    /** A constant-width segment drawn as a quad along its direction. */
    void line(double x1, double y1, double x2, double y2, double width, int argb) {
        taper(x1, y1, x2, y2, width, width, argb);
    }

    /** A segment whose width tapers from w1 at the start to w2 at the end. */
    void taper(double x1, double y1, double x2, double y2, double w1, double w2, int argb) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.hypot(dx, dy);
        if (len < 1e-6) return;
        // The minimum width is given in screen pixels, so it is divided by both scale factors;
        // with minW 1, k 2 and fs 0.5 it stays 1 emblem unit.
        double minStroke = minW / k / fs;
        w1 = Math.max(w1, minStroke) * 0.5;
        w2 = Math.max(w2, minStroke) * 0.5;
        // Unit left-hand normal of the segment; the corners go out and back along it so the quad
        // winds consistently.
        double nx = -dy / len, ny = dx / len;
        quad(argb, x1 + nx * w1, y1 + ny * w1, x2 + nx * w2, y2 + ny * w2,
                x2 - nx * w2, y2 - ny * w2, x1 - nx * w1, y1 - ny * w1);
    }

    /** Strokes a polyline as separate constant-width segments. */
    void path(double width, int argb, double... xy) {
        for (int i = 2; i + 1 < xy.length; i += 2) {
            line(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], width, argb);
        }
    }

    void closed(double width, int argb, double... xy) {
        path(width, argb, xy);
        // Needs at least one point, or the closing segment indexes out of range.
        line(xy[xy.length - 2], xy[xy.length - 1], xy[0], xy[1], width, argb);
    }

    // ----------------------------------------------------------------------------
    // joined strokes: a polyline with a width per point, its corners joined.
    // ----------------------------------------------------------------------------

    /**
     * Strokes a polyline with a width per point. Each point is offset along the normal
     * of its neighbours' chord, so consecutive quads share their edges.
     */
    void strip(double[] xy, double[] widths, int argb) {
        int n = xy.length / 2;
        if (n < 2) return;
        double minStroke = minW / k / fs;
        double[] nx = new double[n];
        double[] ny = new double[n];
        for (int i = 0; i < n; i++) {
            // End points use the one-sided chord to their only neighbour; inner points use the
            // chord spanning both neighbours, so adjacent quads share an edge.
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            double dx = xy[b * 2] - xy[a * 2];
            double dy = xy[b * 2 + 1] - xy[a * 2 + 1];
            double l = Math.hypot(dx, dy);
            if (l < 1e-9) {
                // degenerate chord: reuse the previous normal
                nx[i] = i > 0 ? nx[i - 1] : 0;
                ny[i] = i > 0 ? ny[i - 1] : 1;
            } else {
                nx[i] = -dy / l;
                ny[i] = dx / l;
            }
        }
        for (int i = 0; i + 1 < n; i++) {
            // Widths must have at least as many entries as there are points.
            double h0 = Math.max(widths[i], minStroke) * 0.5;
            double h1 = Math.max(widths[i + 1], minStroke) * 0.5;
            quad(argb, xy[i * 2] + nx[i] * h0, xy[i * 2 + 1] + ny[i] * h0,
                    xy[i * 2 + 2] + nx[i + 1] * h1, xy[i * 2 + 3] + ny[i + 1] * h1,
                    xy[i * 2 + 2] - nx[i + 1] * h1, xy[i * 2 + 3] - ny[i + 1] * h1,
                    xy[i * 2] - nx[i] * h0, xy[i * 2 + 1] - ny[i] * h0);
        }
    }

    /** Fills a simple (possibly concave) polygon by ear clipping. */
    void poly(int argb, double... xy) {
        int n = xy.length / 2;
        if (n < 3) return;
        double area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1];
        }
        // The sign of the shoelace area gives the winding, so convex corners can be told apart
        // whichever way the outline runs.
        double sign = Math.signum(area);
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < n; i++) v.add(i);
        // Caps the outer loop for degenerate or self-intersecting input.
        int guard = n * n;
        while (v.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            for (int i = 0; i < v.size(); i++) {
                int a = v.get((i + v.size() - 1) % v.size());
                int b = v.get(i);
                int c = v.get((i + 1) % v.size());
                double ax = xy[a * 2], ay = xy[a * 2 + 1];
                double bx = xy[b * 2], by = xy[b * 2 + 1];
                double cx = xy[c * 2], cy = xy[c * 2 + 1];
                double cr = (bx - ax) * (cy - by) - (by - ay) * (cx - bx);
                if (cr * sign <= 0) continue; // reflex corner, not an ear
                boolean inside = false;
                for (int q : v) {
                    if (q != a && q != b && q != c && inTri(xy[q * 2], xy[q * 2 + 1], ax, ay, bx, by, cx, cy)) {
                        inside = true;
                        break;
                    }
                }
                if (inside) continue;
                tri(argb, ax, ay, bx, by, cx, cy);
                v.remove(i);
                clipped = true;
                break;
            }
            // When no ear is found, the remaining vertices are fanned below rather than left
            // unfilled.
            if (!clipped) break;
        }
        for (int i = 1; i + 1 < v.size(); i++) {
            tri(argb, xy[v.get(0) * 2], xy[v.get(0) * 2 + 1], xy[v.get(i) * 2], xy[v.get(i) * 2 + 1],
                    xy[v.get(i + 1) * 2], xy[v.get(i + 1) * 2 + 1]);
        }
    }

    /** Point-in-triangle test; points on an edge count as inside. */
    private static boolean inTri(double px, double py, double ax, double ay, double bx, double by, double cx, double cy) {
        double d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
        double d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
        double d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
        // The point is inside when the three edge tests do not disagree in sign; zeros agree with
        // either sign, which is why edge points count.
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !neg || !pos;
    }

    /** n + 1 points along a cubic bezier, as x, y pairs. */
    static double[] bezPts(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3,
            int n) {
        double[] o = new double[(n + 1) * 2];
        for (int i = 0; i <= n; i++) {
            // n must be at least 1; with n = 0 this divides by zero and the single point becomes
            // NaN.
            double u = (double) i / n;
            o[i * 2] = bz(x0, x1, x2, x3, u);
            o[i * 2 + 1] = bz(y0, y1, y2, y3, u);
        }
        return o;
    }

    /** Concatenates point lists, dropping each later part's first point (shared with
     *  the previous part's last). */
    static double[] join(double[]... parts) {
        int len = 0;
        for (int i = 0; i < parts.length; i++) {
            // Every part after the first must hold at least one point, because its first two
            // values are dropped.
            len += parts[i].length - (i > 0 ? 2 : 0);
        }
        double[] o = new double[len];
        int at = 0;
        for (int i = 0; i < parts.length; i++) {
            int from = i > 0 ? 2 : 0;
            System.arraycopy(parts[i], from, o, at, parts[i].length - from);
            at += parts[i].length - from;
        }
        return o;
    }

    /** A brush stroke along a polyline: the width swells in and tapers out over its length. */
    void brush(double width, int argb, double... xy) {
        int n = xy.length / 2;
        double total = 0;
        for (int i = 1; i < n; i++) {
            total += Math.hypot(xy[i * 2] - xy[i * 2 - 2], xy[i * 2 + 1] - xy[i * 2 - 1]);
        }
        double[] ws = new double[n];
        double s = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) s += Math.hypot(xy[i * 2] - xy[i * 2 - 2], xy[i * 2 + 1] - xy[i * 2 - 1]);
            // A zero-length stroke gives every point the profile at 0.
            ws[i] = width * profile(total > 0 ? s / total : 0);
        }
        strip(xy, ws, argb);
    }

    /** Brush width at 0..1 along the stroke: a rounded swell, slightly heavier at the start. */
    private static double profile(double u) {
        // The input is remapped to 0.04..0.96, so both ends keep some width: profile(0) is about
        // 0.33, and the tail tapers a further 30 percent.
        return Math.pow(Math.sin(Math.PI * Math.min(1, Math.max(0, u * 0.92 + 0.04))), 0.55)
                * (1.0 - u * 0.3);
    }

    /** One coordinate of a cubic bezier at u. */
    static double bz(double a, double b, double c, double d, double u) {
        double v = 1 - u;
        return v * v * v * a + 3 * v * v * u * b + 3 * v * u * u * c + u * u * u * d;
    }

    /** A cubic bezier stroke whose width runs linearly from w0 to w1. */
    void bez(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double w0,
            double w1, int argb) {
        int n = seg(28);
        double[] xy = bezPts(x0, y0, x1, y1, x2, y2, x3, y3, n);
        double[] ws = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            ws[i] = w0 + (w1 - w0) * i / n;
        }
        strip(xy, ws, argb);
    }

    /** A cubic bezier drawn with the brush profile. */
    void bezBrush(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double width,
            int argb) {
        int n = seg(28);
        double[] xy = bezPts(x0, y0, x1, y1, x2, y2, x3, y3, n);
        double[] ws = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            ws[i] = width * profile((double) i / n);
        }
        strip(xy, ws, argb);
    }

    /** An elliptical arc from a0 to a1, the ellipse rotated by rot. */
    void arc(double x, double y, double rx, double ry, double rot, double a0, double a1, double width, int argb) {
        // Point count scales with the sweep, with at least 4 pieces; a half turn at full detail
        // gives 24.
        int n = Math.max(4, (int) Math.ceil(seg(48) * Math.abs(a1 - a0) / TAU));
        double cs = Math.cos(rot), sn = Math.sin(rot);
        double[] xy = new double[(n + 1) * 2];
        double[] ws = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = a0 + (a1 - a0) * i / n;
            double ex = Math.cos(a) * rx, ey = Math.sin(a) * ry;
            xy[i * 2] = x + ex * cs - ey * sn;
            xy[i * 2 + 1] = y + ex * sn + ey * cs;
            ws[i] = width;
        }
        strip(xy, ws, argb);
    }

    void ring(double x, double y, double r, double width, int argb) {
        arc(x, y, r, r, 0, 0, TAU, width, argb);
    }

    void ellipse(double x, double y, double rx, double ry, double rot, double width, int argb) {
        arc(x, y, rx, ry, rot, 0, TAU, width, argb);
    }

    /** A filled ellipse, as pie slices around the centre. */
    void disc(double x, double y, double rx, double ry, double rot, int argb) {
        int n = seg(36);
        double cs = Math.cos(rot), sn = Math.sin(rot);
        for (int i = 0; i < n; i++) {
            double a0 = i * TAU / n;
            double a1 = (i + 1) * TAU / n;
            double ax = Math.cos(a0) * rx, ay = Math.sin(a0) * ry;
            double bx = Math.cos(a1) * rx, by = Math.sin(a1) * ry;
            tri(argb, x, y, x + ax * cs - ay * sn, y + ax * sn + ay * cs, x + bx * cs - by * sn, y + bx * sn + by * cs);
        }
    }

    void disc(double x, double y, double r, int argb) {
        disc(x, y, r, r, 0, argb);
    }

    /** A filled annular sector between radii r0 and r1, from angle a0 to a1. */
    void band(double x, double y, double r0, double r1, double a0, double a1, int argb) {
        // Same scaling as arc, with at least 3 pieces.
        int n = Math.max(3, (int) Math.ceil(seg(48) * Math.abs(a1 - a0) / TAU));
        for (int i = 0; i < n; i++) {
            double s = a0 + (a1 - a0) * i / n;
            double e = a0 + (a1 - a0) * (i + 1) / n;
            quad(argb, x + Math.cos(s) * r0, y + Math.sin(s) * r0, x + Math.cos(e) * r0, y + Math.sin(e) * r0,
                    x + Math.cos(e) * r1, y + Math.sin(e) * r1, x + Math.cos(s) * r1, y + Math.sin(s) * r1);
        }
    }

    /** A teardrop: a round end of radius r at (x, y) with its point {@code length} away along {@code angle}. */
    void drop(double x, double y, double r, double length, double angle, int argb) {
        double tipX = x + Math.cos(angle) * length;
        double tipY = y + Math.sin(angle) * length;
        // angle between the axis and the tangent points on the round end
        double beta = Math.acos(Math.min(1, r / length));
        int n = seg(24);
        double from = angle + beta;
        // Sweeps the far side of the circle, between the two tangent points.
        double to = angle + TAU - beta;
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n;
            double a1 = from + (to - from) * (i + 1) / n;
            tri(argb, tipX, tipY, x + Math.cos(a0) * r, y + Math.sin(a0) * r, x + Math.cos(a1) * r, y + Math.sin(a1) * r);
        }
    }

    // ----------------------------------------------------------------------------
    // glow: soft strokes and points queued for the shader pass in end().
    // ----------------------------------------------------------------------------

    private final Vector3f posed = new Vector3f();
    private final double[] mapped = new double[3];
    private final float[] tmp = new float[8];

    /** Transforms an emblem-space point through the pose (and the projector, if any)
     *  into out[at], out[at + 1]; false when the projector cannot map it. */
    private boolean place(double x, double y, float[] out, int at) {
        // Glow vertices bypass the GUI fill path, so they are put through the current pose matrix
        // here.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        m.transformPosition((float) sx(x, y), (float) sy(x, y), 0, posed);
        if (TechniqueSigilArt.projector != null) {
            // A point the projector rejects makes the caller drop the whole quad.
            if (!TechniqueSigilArt.projector.map(posed.x, posed.y, mapped)) return false;
            TechniqueSigilArt.projectorView.transformPosition((float) mapped[0], (float) mapped[1], 0, posed);
        }
        out[at] = posed.x;
        out[at + 1] = posed.y;
        return true;
    }

    /** Queues one glow vertex, growing the buffer as needed. */
    private void push(float x, float y, int argb, double a, float u, float v) {
        // Doubles the buffer when the next nine floats will not fit; the starting size holds 256
        // vertices.
        if (vertexCount * 9 + 9 > vertices.length) {
            vertices = Arrays.copyOf(vertices, vertices.length * 2);
        }
        int o = vertexCount++ * 9;
        vertices[o] = x;
        vertices[o + 1] = y;
        vertices[o + 2] = 0;
        vertices[o + 3] = ((argb >> 16) & 0xFF) / 255f;
        vertices[o + 4] = ((argb >> 8) & 0xFF) / 255f;
        vertices[o + 5] = (argb & 0xFF) / 255f;
        vertices[o + 6] = (float) a;
        vertices[o + 7] = u;
        vertices[o + 8] = v;
    }

    /** A soft glowing segment, slightly extended past both ends. */
    void glow(double x0, double y0, double x1, double y1, double width, int argb) {
        if (shader == null) return;
        double a = (argb >>> 24) / 255.0 * fade
                * (TechniqueSigilArt.projector != null ? TechniqueSigilArt.projectorAlpha : 1.0);
        // Near-invisible glows, under about 1/255 opacity, are skipped.
        if (a <= 0.004) return;
        double len = Math.hypot(x1 - x0, y1 - y0);
        if (len < 1e-6) return;
        // Glows have a larger minimum than strokes, 2.5 times minW, so a soft edge still shows at
        // small scale.
        width = Math.max(width, minW * 2.5 / k / fs);
        double nx = -(y1 - y0) / len * width * 0.5, ny = (x1 - x0) / len * width * 0.5;
        // Pushes each end out by a quarter of the width so the soft falloff covers the endpoints.
        double ex = (x1 - x0) / len * width * 0.25, ey = (y1 - y0) / len * width * 0.25;
        // Short-circuit order matters: all four corners must map before emit reads tmp.
        if (place(x0 - ex + nx, y0 - ey + ny, tmp, 0) && place(x1 + ex + nx, y1 + ey + ny, tmp, 2)
                && place(x1 + ex - nx, y1 + ey - ny, tmp, 4) && place(x0 - ex - nx, y0 - ey - ny, tmp, 6)) {
            emit(argb, a, false);
        }
    }

    /** A soft round glow of radius r. */
    void bloom(double x, double y, double r, int argb) {
        if (shader == null) return;
        double a = (argb >>> 24) / 255.0 * fade
                * (TechniqueSigilArt.projector != null ? TechniqueSigilArt.projectorAlpha : 1.0);
        if (a <= 0.004) return;
        // Bloom radius floor is twice minW in screen pixels.
        r = Math.max(r, minW * 2.0 / k / fs);
        if (place(x - r, y - r, tmp, 0) && place(x + r, y - r, tmp, 2) && place(x + r, y + r, tmp, 4)
                && place(x - r, y + r, tmp, 6)) {
            emit(argb, a, true);
        }
    }

    /** Strokes carry their position across the width in u; points carry both axes. */
    private static final float[] STROKE_UV = { 1, 0, 1, 0, -1, 0, -1, 0 };
    private static final float[] POINT_UV = { -1, -1, 1, -1, 1, 1, -1, 1 };

    /** Queues the four corners placed in tmp as one glow quad. */
    private void emit(int argb, double a, boolean point) {
        float[] uv = point ? POINT_UV : STROKE_UV;
        for (int i = 0; i < 4; i++) {
            push(tmp[i * 2], tmp[i * 2 + 1], argb, a, uv[i * 2], uv[i * 2 + 1]);
        }
    }

    void glowPath(double width, int argb, double... xy) {
        for (int i = 2; i + 1 < xy.length; i += 2) {
            glow(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], width, argb);
        }
    }

    void glowBez(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double width,
            int argb) {
        int n = seg(16);
        double px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            double u = (double) i / n;
            double x = bz(x0, x1, x2, x3, u);
            double y = bz(y0, y1, y2, y3, u);
            glow(px, py, x, y, width, argb);
            px = x;
            py = y;
        }
    }

    void glowArc(double x, double y, double rx, double ry, double rot, double a0, double a1, double width, int argb) {
        int n = Math.max(3, (int) Math.ceil(seg(32) * Math.abs(a1 - a0) / TAU));
        double cs = Math.cos(rot), sn = Math.sin(rot);
        // The first iteration only seeds the previous point, so n pieces need n + 1 samples.
        double px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            double a = a0 + (a1 - a0) * i / n;
            double ex = Math.cos(a) * rx, ey = Math.sin(a) * ry;
            double xx = x + ex * cs - ey * sn;
            double yy = y + ex * sn + ey * cs;
            if (i > 0) glow(px, py, xx, yy, width, argb);
            px = xx;
            py = yy;
        }
    }

    /** A four-pointed sparkle with a bloom behind it. */
    void spark(double x, double y, double r, int argb) {
        if (r <= 0) return;
        // Two thin diamonds, one vertical and one horizontal, with half-widths of 0.18 r.
        fill(argb, x, y - r, x + r * 0.18, y, x, y + r, x - r * 0.18, y);
        fill(argb, x - r, y, x, y - r * 0.18, x + r, y, x, y + r * 0.18);
        // The bloom reaches 1.3 times the spark radius at 60 percent of its alpha.
        bloom(x, y, r * 1.3, al(argb, (argb >>> 24) / 255.0 * 0.6));
    }

    // ----------------------------------------------------------------------------
    // 3D view: yaw, pitch and a perspective focal length for posed shapes.
    // ----------------------------------------------------------------------------

    private double cosYaw = 1, sinYaw = 0, cosPitch = 1, sinPitch = 0, focal = 260;

    void view(double yaw, double pitch, double focal) {
        this.cosYaw = Math.cos(yaw);
        this.sinYaw = Math.sin(yaw);
        this.cosPitch = Math.cos(pitch);
        this.sinPitch = Math.sin(pitch);
        this.focal = focal;
    }

    /** Rotates by the view and projects: {x, y, depth, perspective scale}. */
    double[] p3(double x, double y, double z) {
        double x1 = x * cosYaw + z * sinYaw;
        double z1 = -x * sinYaw + z * cosYaw;
        // Yaw about the vertical axis is applied first, then pitch about the horizontal one.
        double y2 = y * cosPitch - z1 * sinPitch;
        double z2 = y * sinPitch + z1 * cosPitch;
        // A point at depth 0 keeps scale 1, and larger z2 shrinks it; z2 at or below -focal
        // divides by zero or flips the image.
        double q = focal / (focal + z2);
        return new double[] { x1 * q, y2 * q, z2, q };
    }

    /** Rotates by the view without projecting: {x, y, z}. */
    double[] r3(double x, double y, double z) {
        double x1 = x * cosYaw + z * sinYaw;
        double z1 = -x * sinYaw + z * cosYaw;
        return new double[] { x1, y * cosPitch - z1 * sinPitch, y * sinPitch + z1 * cosPitch };
    }
}
