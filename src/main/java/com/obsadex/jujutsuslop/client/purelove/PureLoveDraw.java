/*
 * Builds camera-facing strips, tapered strokes, billboard sprites and polygon rings into one
 * shared buffer source, using two render types built on photon textures. Callers set the static
 * camera, right, up and matrix fields before drawing, because every corner is offset by camera and
 * transformed by matrix. Each shape routine drops near-invisible or degenerate input, then passes
 * its corners to quad or vertex. Setting only limits drawing to a single render type.
 */
package com.obsadex.jujutsuslop.client.purelove;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.client.dabura.DaburaPhotonShaders;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class PureLoveDraw extends RenderType {
    /**
     * These are RGB triples from 0 to 1, passed as the color argument, and vertex reads indices 0,
     * 1 and 2.
     */
    static final float[] HOT = {1f, .93f, .97f};
    static final float[] PINK = {1f, .34f, .76f};
    static final float[] MAGENTA = {.86f, .1f, .68f};
    static final float[] VIOLET = {.5f, .2f, 1f};
    static final float[] VEIN = {.88f, .7f, 1f};
    static final float[] BLACK = {.02f, 0f, .03f};
    static final RenderType INK_STRAND =
            ink("strand", DaburaPhotonShaders.RIBBON);
    static final RenderType INK_SPRITE =
            ink("sprite", DaburaPhotonShaders.GLOW);
    /**
     * Every shape method writes into this buffer source, which wraps a builder of 1 << 18 = 262144
     * bytes.
     */
    static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));
    /**
     * Subtracted from every corner. Ribbon and taper also turn their width toward this point.
     */
    static Vec3 camera = Vec3.f_82478_;
    /**
     * These screen-aligned axes are read only by sprite, to build its square.
     */
    static Vec3 right = new Vec3(1, 0, 0);
    static Vec3 up = new Vec3(0, 1, 0);
    /**
     * Must be set before any shape is drawn, because vertex dereferences it for each corner.
     */
    static PoseStack.Pose matrix;
    /**
     * When this is non-null, skip drops each draw whose render type is a different object. When it
     * is null, every type is drawn.
     */
    static RenderType only;

    private static boolean skip(RenderType type) {
        return only != null && type != only;
    }

    private PureLoveDraw(String name, VertexFormat format,
                         VertexFormat.Mode mode, int size, boolean crumble, boolean sort,
                         Runnable begin, Runnable end) {
        super(name, format, mode, size, crumble, sort, begin, end);
    }

    private static RenderType ink(String name,
                                  net.minecraft.resources.ResourceLocation
                                          texture) {
        return m_173215_("jujutsuslop:pure_love_ink_" + name,
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384,
                false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(
                                texture, true, false))
                        .m_110685_(f_110139_).m_110663_(f_110113_)
                        .m_110661_(f_110110_).m_110671_(f_110152_)
                        .m_110677_(f_110154_).m_110687_(f_110115_)
                        .m_110691_(false));
    }

    /**
     * Returns a unit vector perpendicular to dir. It crosses dir with world up, or with the x axis
     * when |y| >= .9; for dir (0,1,0) the result is (0,0,-1).
     */
    static Vec3 axis(Vec3 dir) {
        return dir.m_82537_(Math.abs(dir.f_82480_) < .9
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
    }

    static void ribbon(RenderType type, Vec3 a, Vec3 b,
                               double radius, float[] color, float alpha,
                               double scroll) {
        // An alpha at or below .002 counts as invisible, so nothing is emitted.
        if (alpha <= .002F || skip(type)) return;
        Vec3 d = b.m_82546_(a);
        // A segment shorter than 1e-4 (squared length under 1e-8) has no usable direction and is
        // dropped.
        if (d.m_82556_() < 1.0E-8) return;
        // The width runs across both the segment and the line from its midpoint to the camera, so
        // the strip faces the viewer.
        Vec3 side = d.m_82541_().m_82537_(
                camera.m_82546_(a.m_82549_(b).m_82490_(.5)));
        // When the camera lies along the segment, the cross product vanishes, so any perpendicular
        // from axis is used instead.
        if (side.m_82556_() < 1.0E-6) side = axis(d.m_82541_());
        side = side.m_82541_().m_82490_(radius);
        // The strip is 2 * radius wide, and u runs from scroll to scroll + length / 3; a 6-unit
        // segment with scroll 0.5 spans u 0.5 to 2.5.
        quad(BUFFERS.m_6299_(type), a.m_82546_(side),
                a.m_82549_(side), b.m_82549_(side), b.m_82546_(side),
                color, alpha, scroll, scroll + d.m_82553_() / 3.0);
    }

    /**
     * Works like ribbon, but with half-width ra and alphaA at a, and rb and alphaB at b. Here u is
     * 0 at a and 1 at b, and the stroke is skipped only when both alphas are at or below .002.
     */
    static void taper(RenderType type, Vec3 a, Vec3 b,
                              double ra, double rb, float[] color,
                              float alphaA, float alphaB) {
        Vec3 d = b.m_82546_(a);
        if (d.m_82556_() < 1.0E-8
                || Math.max(alphaA, alphaB) <= .002F
                || skip(type)) return;
        Vec3 side = d.m_82541_().m_82537_(
                camera.m_82546_(a.m_82549_(b).m_82490_(.5)));
        if (side.m_82556_() < 1.0E-6) side = axis(d.m_82541_());
        side = side.m_82541_();
        var out = BUFFERS.m_6299_(type);
        vertex(out, a.m_82546_(side.m_82490_(ra)), 0, 0, color, alphaA);
        vertex(out, a.m_82549_(side.m_82490_(ra)), 0, 1, color, alphaA);
        vertex(out, b.m_82549_(side.m_82490_(rb)), 1, 1, color, alphaB);
        vertex(out, b.m_82546_(side.m_82490_(rb)), 1, 0, color, alphaB);
    }

    static void sprite(RenderType type, Vec3 p, double radius,
                               float[] color, float alpha) {
        // Emits a square of side 2 * radius centred on p, in the plane of right and up.
        if (alpha <= .002F || radius <= 0 || skip(type)) return;
        var r = right.m_82490_(radius);
        var u = up.m_82490_(radius);
        quad(BUFFERS.m_6299_(type),
                p.m_82546_(r).m_82546_(u), p.m_82549_(r).m_82546_(u),
                p.m_82549_(r).m_82549_(u), p.m_82546_(r).m_82549_(u),
                color, alpha, 0, 1);
    }

    /**
     * Draws sides quads around p in the plane of u and v, each reaching from radius - thickness to
     * radius + thickness. The result is circular when u and v are unit-length and perpendicular,
     * and sides <= 0 draws nothing.
     */
    static void ring(RenderType type, Vec3 p, Vec3 u, Vec3 v,
                             double radius, double thickness, float[] color,
                             float alpha, int sides, double phase) {
        if (alpha <= .002F || radius <= 0 || skip(type)) return;
        var out = BUFFERS.m_6299_(type);
        for (int i = 0; i < sides; i++) {
            // Phase rotates the start point; with sides 4 and phase 0, the edges fall at 0, pi/2,
            // pi and 3pi/2.
            double a = phase + i * Math.PI * 2 / sides;
            double b = phase + (i + 1) * Math.PI * 2 / sides;
            var aa = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            var bb = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
            quad(out, p.m_82549_(aa.m_82490_(radius - thickness)),
                    p.m_82549_(aa.m_82490_(radius + thickness)),
                    p.m_82549_(bb.m_82490_(radius + thickness)),
                    p.m_82549_(bb.m_82490_(radius - thickness)),
                    color, alpha, 0, 1);
        }
    }

    /**
     * Corners a and b take u0, c and d take u1, and v goes 0, 1, 1, 0, so corners must be given in
     * order around the quad.
     */
    static void quad(VertexConsumer out, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, float[] color,
                             float alpha, double u0, double u1) {
        vertex(out, a, u0, 0, color, alpha);
        vertex(out, b, u0, 1, color, alpha);
        vertex(out, c, u1, 1, color, alpha);
        vertex(out, d, u1, 0, color, alpha);
    }

    static void vertex(VertexConsumer out, Vec3 point,
                               double u, double v, float[] color,
                               float alpha) {
        var p = point.m_82546_(camera);
        out.m_252986_(matrix.m_252922_(), (float) p.f_82479_,
                (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(color[0], color[1], color[2],
                        Mth.m_14036_(alpha, 0, 1))
                .m_7421_((float) u, (float) v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(matrix.m_252943_(), 0, 1, 0).m_5752_();
    }

}
