package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Filled quads and strokes, optionally routed through a projector. */
public final class TechniqueSigilArt {
    /**
     * When non-null, every fill is mapped through this corner by corner. Returns false when a
     * point cannot be mapped.
     */
    @FunctionalInterface
    public interface Projector {
        /**
         * Writes the clip-space result into outClip; the first two entries are read back as x and
         * y.
         */
        boolean map(double u, double v, double[] outClip);
    }

    /**
     * Static shared state: whoever sets it affects every later fill until cleared, so it is not
     * safe across threads.
     */
    public static Projector projector;
    public static Matrix4f projectorView;

    private TechniqueSigilArt() {
    }

    /** A stroke with thickness, built from the quad primitive. */
    public static void stroke(GuiGraphics g, double x1, double y1,
                              double x2, double y2, double width, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        // Degenerate strokes shorter than 0.0001 are skipped to avoid dividing by a near-zero
        // length.
        if (length < 0.0001) {
            return;
        }
        // The offset is perpendicular to the stroke with half the width on each side; a horizontal
        // stroke of width 4 shifts corners 2 units up and down.
        double ox = -dy * width / (2.0 * length);
        double oy = dx * width / (2.0 * length);
        fill(g, color, x1 + ox, y1 + oy, x2 + ox, y2 + oy, x2 - ox, y2 - oy, x1 - ox, y1 - oy);
    }

    /** Multiplies the alpha of projected fills. */
    public static double projectorAlpha = 1.0;

    /**
     * Shared scratch buffers make this method non-reentrant; a projector that calls back into fill
     * would overwrite them.
     */
    private static final double[] PROJECTED = new double[8];
    private static final double[] MAPPED = new double[3];

    /** The pose-applied corner, reused across calls and corners to avoid allocating. */
    private static final Vector3f POSED = new Vector3f();

    /** Pushes one quad through the projector. False only when no projector is set. */
    static boolean projected(GuiGraphics g, int color,
                             double x1, double y1, double x2, double y2,
                             double x3, double y3, double x4, double y4) {
        if (projector == null) {
            return false;
        }

        // Apply the current pose, then map each corner through the projector.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        double[] xy = {x1, y1, x2, y2, x3, y3, x4, y4};
        for (int i = 0; i < 4; i++) {
            pose.transformPosition((float) xy[i * 2], (float) xy[i * 2 + 1], 0.0f, POSED);
            // Returning true also tells fill the quad was handled, so an unmappable quad is never
            // drawn flat.
            if (!projector.map(POSED.x, POSED.y, MAPPED)) {
                // A corner could not be mapped: drop the quad instead of drawing it flat.
                return true;
            }
            PROJECTED[i * 2] = MAPPED[0];
            PROJECTED[i * 2 + 1] = MAPPED[1];
        }

        // Swap corners 1 and 3 when the winding is positive so quads keep one winding order.
        double ring = PROJECTED[0] * PROJECTED[3] - PROJECTED[1] * PROJECTED[2]
                + PROJECTED[2] * PROJECTED[5] - PROJECTED[3] * PROJECTED[4]
                + PROJECTED[4] * PROJECTED[7] - PROJECTED[5] * PROJECTED[6]
                + PROJECTED[6] * PROJECTED[1] - PROJECTED[7] * PROJECTED[0];
        if (ring > 0.0) {
            double swap = PROJECTED[2];
            PROJECTED[2] = PROJECTED[6];
            PROJECTED[6] = swap;
            swap = PROJECTED[3];
            PROJECTED[3] = PROJECTED[7];
            PROJECTED[7] = swap;
        }

        // Scale the colour's alpha by projectorAlpha.
        int fillAlpha = (int) Math.round((color >>> 24)
                * Math.max(0.0, Math.min(1.0, projectorAlpha)));
        // A zero alpha after scaling skips the draw but still reports the quad as handled.
        if (fillAlpha <= 0) {
            return true;
        }
        VertexConsumer v = g.m_280091_().m_6299_(RenderType.m_285907_());
        // The projected corners are placed with projectorView, not the pose, because the pose was
        // already applied before mapping.
        Matrix4f matrix = projectorView;
        int cr = color >> 16 & 0xff;
        int cg = color >> 8 & 0xff;
        int cb = color & 0xff;
        for (int i = 0; i < 4; i++) {
            v.m_252986_(matrix, (float) PROJECTED[i * 2], (float) PROJECTED[i * 2 + 1], 0.0f)
                    .m_6122_(cr, cg, cb, fillAlpha).m_5752_();
        }
        return true;
    }

    public static void fill(GuiGraphics g, int color,
                            double x1, double y1, double x2, double y2,
                            double x3, double y3, double x4, double y4) {
        // A projected quad, even one dropped, never falls through to the plain draw.
        if (projected(g, color, x1, y1, x2, y2, x3, y3, x4, y4)) {
            return;
        }

        VertexConsumer v = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int gr = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Swap corners 2 and 4 when the shoelace sum is positive so quads keep one winding order.
        double cross = x1 * y2 - y1 * x2 + x2 * y3 - y2 * x3
                + x3 * y4 - y3 * x4 + x4 * y1 - y4 * x1;
        if (cross > 0.0) {
            double swap;
            swap = x2; x2 = x4; x4 = swap;
            swap = y2; y2 = y4; y4 = swap;
        }
        v.m_252986_(m, (float) x1, (float) y1, 0.0F).m_6122_(r, gr, b, a).m_5752_();
        v.m_252986_(m, (float) x2, (float) y2, 0.0F).m_6122_(r, gr, b, a).m_5752_();
        v.m_252986_(m, (float) x3, (float) y3, 0.0F).m_6122_(r, gr, b, a).m_5752_();
        v.m_252986_(m, (float) x4, (float) y4, 0.0F).m_6122_(r, gr, b, a).m_5752_();
    }

    /** A technique's sigil centred on the origin: petals, rings and a rune per petal, about 70 units across. */
    public static void draw(GuiGraphics g, int seal, int technique, double t, int primary, int secondary) {
        int petals = Math.max(3, TechniqueSelectionArt.flowerPetals(seal, technique));
        double spin = t * .02;
        for (int i = 0; i < petals; i++) {
            double a = spin + i * Math.PI * 2 / petals, b = spin + (i + .5) * Math.PI * 2 / petals;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            fill(g, ArchiveVisuals.alpha(primary, .22 * (primary >>> 24) / 255.0), ca * 18, sa * 18, ca * 40 - sa * 8, sa * 40 + ca * 8, ca * 62, sa * 62, ca * 40 + sa * 8, sa * 40 - ca * 8);
            stroke(g, ca * 18, sa * 18, ca * 62, sa * 62, 1.1, primary);
            stroke(g, cb * 46, sb * 46, cb * 56, sb * 56, .6, secondary);
            smallRune(g, ca * 50, sa * 50, 4, seal + technique + i, primary, secondary, t);
        }
        for (int i = 0; i < 48; i++) {
            double a = -spin + i * Math.PI / 24, b = -spin + (i + 1) * Math.PI / 24;
            stroke(g, Math.cos(a) * 66, Math.sin(a) * 66, Math.cos(b) * 66, Math.sin(b) * 66, .8, secondary);
            if (i % 2 == 0) stroke(g, Math.cos(a) * 16, Math.sin(a) * 16, Math.cos(b) * 16, Math.sin(b) * 16, .7, primary);
        }
        fill(g, secondary, 0, -7, 7, 0, 0, 7, -7, 0);
    }

    /** A small rune at (x, y) whose strokes follow the bits of seed. */
    public static void smallRune(GuiGraphics g, double x, double y, double size, int seed, int color, int accent, double t) {
        double w = size * .6, pulse = .75 + .25 * Math.sin(t * .1 + seed);
        stroke(g, x, y - size, x, y + size, size * .18, color);
        for (int j = 0; j < 3; j++) {
            double yy = y - size + j * size;
            int s = ((seed >> j) & 1) == 0 ? -1 : 1;
            stroke(g, x, yy, x + s * w, yy + size * .45, size * .14, color);
            if (((seed >> (j + 3)) & 1) != 0) stroke(g, x + s * w, yy + size * .45, x + s * w, yy + size, size * .12, accent);
        }
        fill(g, ArchiveVisuals.alpha(accent, pulse * (accent >>> 24) / 255.0), x, y - size * 1.5, x + size * .2, y - size * 1.3, x, y - size * 1.1, x - size * .2, y - size * 1.3);
    }
}
