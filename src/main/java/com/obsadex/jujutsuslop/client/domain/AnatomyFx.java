/*
 * Draws a cutaway diagram of a domain on the client. Sphere-local points go through P, which
 * lowers them by FOCUS_Y and projects them with the shared camera. The result becomes DefenseFx
 * beams, dots and quads, mostly between beginGlow and endGlow. A vertical cut plane comes from the
 * camera yaw and is passed to the backdrop shader as iCutN, so the shader and the CPU-drawn
 * lattice hide the same side of the sphere. The backdrop, barrier, rival, defense and sorcerer
 * methods are stateless per-frame calls. Strikes keeps live projectiles and impact flashes between
 * frames and expects step to advance them before draw renders them.
 */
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
import java.util.ArrayList;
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
 * Domain anatomy: the shader backdrop, the domain sphere cut by a vertical
 * plane with its rim band and refinement links, the rival domain, the
 * defensive techniques, a box-model sorcerer and the incoming strikes.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AnatomyFx {
    /**
     * Radius of the domain sphere, in the same units as every sphere-local point here; lattice,
     * rim, strike origins and the rival distance all scale from it.
     */
    public static final double R = 4.0;
    /** Offset of the cut plane from the sphere's centre. */
    public static final double CUT = 0.25;
    /**
     * Opaque ARGB colours (top byte 0xFF) shared by the domain, the rival and the strike flashes.
     */
    public static final int VIOLET = 0xFFA885FF, PEARL = 0xFFF1ECFF, CRIMSON = 0xFFFF4A62, WHITE = 0xFFFFFFFF;
    /** Height subtracted from sphere-local y before projecting. */
    public static double FOCUS_Y = 1.4;

    /**
     * Stays null until the shader registration callback runs, and stays null if loading failed;
     * background checks it before every use.
     */
    private static ShaderInstance shader;

    /**
     * Radius and vertical stretch of the simple-domain dome; stop() tests the WALL answer against
     * this same ellipsoid so strikes halt on the drawn surface.
     */
    public static final double SD_R = 1.9;
    public static final double SD_SQ = 1.2;
    /**
     * Radius and height of the woven basket; stop() uses them as the semi-axes of the CATCH
     * ellipsoid.
     */
    public static final double HWB_R = 1.7;
    public static final double HWB_H = 1.8;
    /**
     * Radius and centre height of the blossom; stop() treats DEFLECT as a sphere of radius FBE_R
     * centred FBE_Y above the ground.
     */
    public static final double FBE_R = 0.8;
    public static final double FBE_Y = 0.85;

    /**
     * Runs on the mod event bus on the client only. The callback stores the loaded instance in
     * shader. If the IOException branch is taken, shader stays null and background draws a flat
     * fill instead.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "domain_anatomy"),
                            DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            // Only the message is logged; rendering continues without the shader.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register domain_anatomy shader: {}", e.getMessage());
        }
    }

    /** Projects a sphere-local point, shifted down by FOCUS_Y. */
    public static double[] P(BlackFlashFx.Camera cam, double x, double y, double z) {
        // Lowering y by FOCUS_Y centres the view on a point FOCUS_Y above the sphere's ground;
        // background sends the same value to the shader as iFocusY so both line up.
        return cam.project(x, y - FOCUS_Y, z);
    }

    /** Horizontal normal of the cut plane: the camera's forward direction
     *  turned by CUT_TURN. */
    public static double[] cutNormal(BlackFlashFx.Camera cam) {
        // Horizontal camera forward (sin yaw, 0, cos yaw), rotated about the vertical axis by
        // CUT_TURN; the result stays unit length. Example: yaw 0 gives roughly (0.682, 0, 0.732).
        double fx = Math.sin(cam.yaw()), fz = Math.cos(cam.yaw());
        double c = Math.cos(CUT_TURN), s = Math.sin(CUT_TURN);
        return new double[] { fx * c + fz * s, 0, -fx * s + fz * c };
    }

    /**
     * About 43 degrees, so the cut shows the sphere at a slant instead of facing the camera
     * head-on.
     */
    public static final double CUT_TURN = 0.75; // radians

    /** True when a sphere-local point lies behind the cut plane. */
    static boolean cut(BlackFlashFx.Camera cam, double x, double y, double z) {
        // The plane is x·n + z·n = -CUT. Points more than CUT behind it are hidden, and y never
        // matters because the normal is horizontal. With CUT 0.25, a point whose dot with n is
        // -0.3 is hidden and one at -0.2 is kept.
        double[] n = cutNormal(cam);
        return x * n[0] + z * n[2] < -CUT;
    }

    /** Camera right in the horizontal plane. */
    static double[] right(BlackFlashFx.Camera cam) {
        // Perpendicular to the horizontal forward used by cutNormal, and unit length.
        return new double[] { Math.cos(cam.yaw()), 0, -Math.sin(cam.yaw()) };
    }

    static double[] forward(BlackFlashFx.Camera cam) {
        // Unit view direction including pitch: the horizontal part shrinks by cos(pitch) and y is
        // -sin(pitch).
        double cp = Math.cos(cam.pitch()), sp = Math.sin(cam.pitch());
        return new double[] { cp * Math.sin(cam.yaw()), -sp, cp * Math.cos(cam.yaw()) };
    }

    /** Projected beam between two sphere-local points; skipped when nearly
     *  transparent. */
    private static void seg(BlackFlashFx.Camera cam, double[] a, double[] b, double width, int color, double al) {
        // Alpha at or below 0.004 would not show, so the two projections and the beam call are
        // skipped.
        if (al <= 0.004) return;
        double[] p = P(cam, a[0], a[1], a[2]), q = P(cam, b[0], b[1], b[2]);
        DefenseFx.beam(p[0], p[1], q[0], q[1], width, color, al);
    }

    /** Full-panel shader backdrop; a flat fill when the shader is unavailable. */
    public static void background(GuiGraphics g, int x, int y, int w, int h, double time, double pulse,
                                  BlackFlashFx.Camera cam, double mouseX, double mouseY, int accent,
                                  double selectR, double refine, double clash, double seam) {
        // Without the shader the panel still gets a solid fill of a fixed colour so the lines
        // drawn later have a backdrop.
        if (shader == null) {
            g.m_280509_(x, y, x + w, y + h, 0xFF07060F);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();
        // Wrapping time at one hour keeps the float small, so fractional seconds keep their
        // precision on the GPU.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        // Pulse is clamped to [0, 1] before upload; the other factors are passed through
        // unclamped.
        shader.m_173356_("iPulse").m_5985_((float) Math.max(0.0, Math.min(1.0, pulse)));
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iPanel").m_7971_(w, h);
        // Camera centre converted to panel-local pixels.
        shader.m_173356_("iCenter").m_7971_((float) (cam.cx() - x), (float) (cam.cy() - y));
        // Panel size in actual pixels: the GUI size times the pose matrix's x and y scale and the
        // gui factor read just above.
        shader.m_173356_("iResolution").m_7971_((float) (w * mat.m00() * gui), (float) (h * mat.m11() * gui));
        // Mouse position normalised to the panel, 0 to 1 inside it and outside that range when the
        // pointer is outside the panel.
        shader.m_173356_("iMouse").m_7971_((float) ((mouseX - x) / w), (float) ((mouseY - y) / h));
        shader.m_173356_("iFocusY").m_5985_((float) FOCUS_Y);
        // Accent is ARGB; only the red, green and blue bytes go to the shader, each divided by
        // 255.
        shader.m_173356_("iAccent")
                .m_5889_((accent >> 16 & 0xff) / 255.0F, (accent >> 8 & 0xff) / 255.0F, (accent & 0xff) / 255.0F);
        shader.m_173356_("iSelectR").m_5985_((float) selectR);
        shader.m_173356_("iRefine").m_5985_((float) refine);
        shader.m_173356_("iClash").m_5985_((float) clash);
        shader.m_173356_("iSeam").m_5985_((float) seam);
        shader.m_173356_("iCut").m_5985_((float) CUT);
        double[] cn = cutNormal(cam);
        double[] rv = rivalDir(cam);
        // Same direction rival() uses to place the rival sphere, so the shader's clash shading
        // matches the drawn lattice.
        shader.m_173356_("iRivalDir").m_5889_((float) rv[0], 0.0F, (float) rv[2]);
        shader.m_173356_("iCutN").m_5889_((float) cn[0], (float) cn[1], (float) cn[2]);
        RenderSystem.setShader(() -> shader);
        // Depth test and blending are off so the quad overwrites the panel completely. They are
        // restored afterwards with the default blend function, because the glow drawing that
        // follows relies on blending.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // One quad covering the panel, with texture coordinates from (0,0) at the top-left to
        // (1,1) at the bottom-right for the fragment shader.
        bb.m_252986_(mat, x, y, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
        bb.m_252986_(mat, x, y + h, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, x + w, y + h, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, x + w, y, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** Point at angle a on the circle where a sphere of radius r meets the
     *  cut plane. */
    static double[] rim(BlackFlashFx.Camera cam, double a, double r) {
        // The plane meets a sphere of radius r in a circle centred at -CUT·n with radius sqrt(r² −
        // CUT²). For r = 4 that is sqrt(15.9375), about 3.992. Angle a sweeps that circle using a
        // horizontal tangent u and the vertical axis.
        double[] n = cutNormal(cam);
        double[] right = right(cam);
        // u: horizontal tangent of the cut, flipped to point along camera right.
        double ux = n[2], uz = -n[0];
        // Flipping u keeps angle 0 on the camera's right-hand end, so angles 0 to π always run
        // right, up over the top, then left, whatever the yaw.
        if (ux * right[0] + uz * right[2] < 0) { ux = -ux; uz = -uz; }
        // Clamped at zero so a sphere smaller than CUT yields a single point instead of NaN.
        double rr = Math.sqrt(Math.max(0, r * r - CUT * CUT));
        return new double[] { -CUT * n[0] + ux * Math.cos(a) * rr, Math.sin(a) * rr,
                -CUT * n[2] + uz * Math.cos(a) * rr };
    }

    /**
     * Rim of the full-size domain sphere.
     */
    public static double[] rimPoint(BlackFlashFx.Camera cam, double a) {
        return rim(cam, a, R);
    }

    /**
     * Angles 0 to π give sin(a) ≥ 0 in rim, which is the upper half of the cut circle, above the
     * ground.
     */
    private static double[] rimSpan(BlackFlashFx.Camera cam, double r) {
        return new double[] { 0, Math.PI };
    }

    // ============================================================
    // Construction.
    // ============================================================

    /** Rim band thickness for a refinement fraction in [0, 1]. */
    public static double thickness(double refine) {
        // Linear from 0.10 at no refinement to 0.42 at full; for example 2 of 4 levels gives 0.10
        // + 0.32·0.5 = 0.26.
        return 0.10 + 0.32 * refine;
    }

    /** The domain sphere: latitude rings, meridians and rising glints above
     *  the cut, the rim band along the cut and one link per refinement level. */
    public static void barrier(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                        int color, double emph, int refinement, int maxRefinement, double appear) {
        DefenseFx.beginGlow(g);
        // Appear controls the progressive build-in, and emph scales only the lattice brightness;
        // the rim band and links use appear alone.
        double a = appear * emph;
        // Latitude rings.
        for (int lat = 1; lat <= 5; lat++) {
            // Five rings at 15° to 75° latitude. The 0.995 factor keeps them just inside the rim
            // band.
            double phi = lat * Math.PI / 12;
            double rr = R * Math.cos(phi) * 0.995, yy = R * Math.sin(phi) * 0.995;
            double[] prev = null;
            for (int i = 0; i <= 72; i++) {
                // 73 points at 5° steps close each ring. The slow t·0.03 term turns the lattice.
                double th = i * Math.PI / 36 + t * 0.03;
                double[] p = { rr * Math.cos(th), yy, rr * Math.sin(th) };
                // Points past the appear fraction are hidden, so appear 0.5 draws only the first
                // 36 of 72 steps. Setting prev to null at a hidden point breaks the polyline
                // rather than bridging the gap.
                boolean hidden = cut(cam, p[0], p[1], p[2]) || i > 72.0 * appear;
                if (prev != null && !hidden) seg(cam, prev, p, 1.0, color, 0.22 * a);
                prev = hidden ? null : p;
            }
        }
        // Meridians.
        for (int m = 0; m < 24; m++) {
            double th = m * Math.PI / 12 + t * 0.03;
            double[] prev = null;
            for (int i = 0; i <= 18; i++) {
                double phi = i * Math.PI / 36;
                double[] p = { R * Math.cos(th) * Math.cos(phi) * 0.995, R * Math.sin(phi) * 0.995,
                        R * Math.sin(th) * Math.cos(phi) * 0.995 };
                boolean hidden = cut(cam, p[0], p[1], p[2]) || i > 18.0 * appear;
                // Every third meridian is brighter, so eight of the 24 stand out.
                if (prev != null && !hidden) seg(cam, prev, p, 1.0, color, (m % 3 == 0 ? 0.30 : 0.14) * a);
                prev = hidden ? null : p;
            }
            // A glint rising along each meridian.
            double rise = frac(t * 0.18 + m * 0.37);
            double phi = rise * Math.PI / 2;
            double[] p = { Math.cos(th) * Math.cos(phi) * R * 0.99, Math.sin(phi) * R * 0.99,
                    Math.sin(th) * Math.cos(phi) * R * 0.99 };
            if (!cut(cam, p[0], p[1], p[2])) {
                double[] s = P(cam, p[0], p[1], p[2]);
                DefenseFx.dot(s[0], s[1], 2.6,
                        DefenseFx.alpha(PEARL, 0.5 * a * Math.sin(Math.PI * rise)));
            }
        }
        // Rim band: outer and inner edge along the cut.
        double th = thickness(maxRefinement == 0 ? 0
                : (double) refinement / maxRefinement);
        double[] span = rimSpan(cam, R);
        for (int face = 0; face < 2; face++) {
            // Face 0 is the outer edge on the sphere itself, face 1 the inner edge th closer to
            // the centre. Both come from rim, so they lie in the same cut plane.
            double r = face == 0 ? R : R - th;
            double[] sp = rimSpan(cam, r);
            double[] prev = null;
            for (int i = 0; i <= 96; i++) {
                double ang = sp[0] + (sp[1] - sp[0]) * i / 96;
                // As with the lattice, the rim is traced from angle 0 only as far as appear
                // allows.
                if (i > 96.0 * appear) break;
                double[] p = rim(cam, ang, r);
                if (prev != null) {
                    seg(cam, prev, p, face == 0 ? 2.2 : 1.4,
                            face == 0 ? DefenseFx.mix(color, WHITE, 0.35) : color,
                            (face == 0 ? 0.95 : 0.6) * appear);
                }
                prev = p;
            }
        }
        // Refinement links along the rim: filled once reached, a single tick
        // otherwise.
        int n = Math.max(1, maxRefinement);
        for (int i = 0; i < n; i++) {
            double a0 = span[0] + (span[1] - span[0]) * (i + 0.12) / n;
            double a1 = span[0] + (span[1] - span[0]) * (i + 0.88) / n;
            // Link i appears only once appear reaches (i+1)/n, so the links pop in one by one from
            // the right-hand end.
            if (((double) (i + 1) / n) > appear) break;
            // The first refinement links are lit; the rest show only a faint radial tick between
            // the two edges.
            boolean lit = i < refinement;
            double[] o0 = P(cam, rim(cam, a0, R)), o1 = P(cam, rim(cam, a1, R));
            double[] i0 = P(cam, rim(cam, a0, R - th)), i1 = P(cam, rim(cam, a1, R - th));
            if (lit) {
                // The flicker ranges from 0.5 to 1.0, phase-shifted per link so lit links don't
                // pulse in unison.
                double flick = 0.75 + 0.25 * Math.sin(t * 3 + i * 0.6);
                quad(o0[0], o0[1], o1[0], o1[1], i1[0], i1[1], i0[0], i0[1],
                        DefenseFx.alpha(DefenseFx.mix(color, 0xFFFFD894, 0.5), 0.55 * flick * appear));
            } else {
                DefenseFx.line(o0[0], o0[1], i0[0], i0[1], 1.0,
                        DefenseFx.alpha(color, 0.22 * appear));
            }
        }
        DefenseFx.endGlow();
    }

    /**
     * Array form of P, for the rim points built above.
     */
    private static double[] P(BlackFlashFx.Camera cam, double[] p) {
        return P(cam, p[0], p[1], p[2]);
    }

    /** Distance from this domain's centre to the rival's; it closes as the
     *  clash grows. */
    public static double rivalX(double clash) {
        // Clash 0 puts the rival centre 10.5 away and clash 1 puts it 5.6 away. Both exceed R, so
        // the spheres overlap but never share a centre.
        return 10.5 - 4.9 * clash;
    }

    /** The rival's horizontal direction as seen by this camera. */
    public static double[] rivalDir(BlackFlashFx.Camera cam) {
        // Camera right turned 0.45 rad toward the horizontal forward; unit length and horizontal.
        // At yaw 0 this is about (0.900, 0, 0.435).
        double[] r = right(cam);
        double fx = Math.sin(cam.yaw()), fz = Math.cos(cam.yaw());
        double c = Math.cos(0.45), s = Math.sin(0.45);
        return new double[] { r[0] * c + fx * s, 0, r[2] * c + fz * s };
    }

    /** The rival's domain: a crimson sphere at rivalX along rivalDir, hidden
     *  where it falls inside ours, with jittering bolts along the seam where
     *  the two meet. */
    public static void rival(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                      double clash, double seam, int page) {
        // A negligible clash draws nothing, which also skips the glow state.
        if (clash <= 0.01) return;
        // Two equal spheres a distance d apart meet in the plane x = d/2. Seam shifts that plane
        // toward one side. At clash 1 with seam 0, sx is 2.8.
        double d = rivalX(clash), sx = d / 2 + seam;
        // The rival is built in its own frame: x along e, z along side, y up. segR maps it into
        // sphere-local coordinates.
        double[] e = rivalDir(cam);            // toward the rival
        double[] side = { -e[2], 0, e[0] };    // perpendicular, horizontal
        DefenseFx.beginGlow(g);
        // The rival's lattice.
        for (int lat = 0; lat <= 4; lat++) {
            double phi = lat * Math.PI / 10;
            double rr = R * Math.cos(phi), yy = R * Math.sin(phi);
            double[] prev = null;
            for (int i = 0; i <= 64; i++) {
                double th = i * Math.PI / 32 - t * 0.05;
                double[] p = { d + rr * Math.cos(th), yy, rr * Math.sin(th) };
                // The distance is measured from our own centre, so rival lines inside our domain
                // are hidden and the overlap reads as our sphere winning.
                boolean hidden = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) < R;
                if (prev != null && !hidden) {
                    segR(cam, e, side, prev, p, lat == 0 ? 1.6 : 1.0, CRIMSON,
                            (lat == 0 ? 0.7 : 0.35) * clash);
                }
                prev = hidden ? null : p;
            }
        }
        for (int m = 0; m < 16; m++) {
            double th = m * Math.PI / 8 - t * 0.05;
            double[] prev = null;
            for (int i = 0; i <= 16; i++) {
                double phi = i * Math.PI / 32;
                double[] p = { d + Math.cos(th) * Math.cos(phi) * R, Math.sin(phi) * R,
                        Math.sin(th) * Math.cos(phi) * R };
                boolean hidden = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) < R;
                if (prev != null && !hidden) segR(cam, e, side, prev, p, 1.0, CRIMSON, 0.22 * clash);
                prev = hidden ? null : p;
            }
        }
        // Jittering bolts along the seam circle.
        double sr = Math.sqrt(Math.max(0, R * R - sx * sx));
        // Seeding from t·14 keeps the jitter identical within each 1/14 time unit and gives a new
        // pattern after it, so bolts flicker at a steady rate instead of every frame.
        java.util.Random rnd = new java.util.Random((long) (t * 14));
        for (int bolt = 0; bolt < 3; bolt++) {
            double[] prev = null;
            for (int i = 0; i <= 40; i++) {
                double a = i * Math.PI / 40;
                double jr = (rnd.nextDouble() - 0.5) * 0.22, jx = (rnd.nextDouble() - 0.5) * 0.18;
                // The bolt runs over the upper half of the seam circle in the plane x ≈ sx. The
                // radial jitter jr and sideways jitter jx are drawn fresh for each point.
                double[] p = { sx + jx, Math.sin(a) * (sr + jr), Math.cos(a) * (sr + jr) };
                if (prev != null) {
                    // A wide faint crimson pass under a thin bright core gives each bolt a halo;
                    // the first bolt's core is white.
                    segR(cam, e, side, prev, p, 5.0, CRIMSON, 0.12 * clash);
                    segR(cam, e, side, prev, p, 1.3, bolt == 0 ? WHITE : 0xFFFFB0C0, 0.8 * clash);
                }
                prev = p;
            }
        }
        // From page 2: chevrons pushing across the seam.
        if (page >= 2) {
            for (int k = 0; k < 5; k++) {
                // Five chevrons spread from z −1.6 to 1.6 at ground level. Each slides 0.7 toward
                // the rival, starting 0.9 short of the seam, then wraps; the tips point along +x.
                double z = -1.6 + k * 0.8;
                double x = sx - 0.9 + frac(t * 0.7 + k * 0.2) * 0.7;
                double[] tip = { x + 0.25, 0.02, z }, l = { x, 0.02, z - 0.2 }, r = { x, 0.02, z + 0.2 };
                segR(cam, e, side, l, tip, 1.6, 0xFFFFD894, 0.75 * clash);
                segR(cam, e, side, r, tip, 1.6, 0xFFFFD894, 0.75 * clash);
            }
        }
        // Pages 3 and 5: fixed-seed cracks over the rival's sphere.
        if (page == 3 || page == 5) {
            // A fixed seed 77 gives the same seven cracks every frame, so they stay put while
            // their alpha pulses.
            java.util.Random cr = new java.util.Random(77);
            for (int k = 0; k < 7; k++) {
                double th = Math.PI * (0.55 + cr.nextDouble() * 0.9), phi = 0.2 + cr.nextDouble() * 0.9;
                double[] prev = { d + Math.cos(th) * Math.cos(phi) * R, Math.sin(phi) * R,
                        Math.sin(th) * Math.cos(phi) * R };
                for (int s = 0; s < 5; s++) {
                    th += (cr.nextDouble() - 0.5) * 0.25;
                    // The −0.3 bias makes each crack drift upward on average as it grows.
                    phi += (cr.nextDouble() - 0.3) * 0.18;
                    double[] p = { d + Math.cos(th) * Math.cos(phi) * R, Math.sin(phi) * R,
                            Math.sin(th) * Math.cos(phi) * R };
                    segR(cam, e, side, prev, p, 1.4, WHITE, 0.6 * clash * (0.6 + 0.4 * Math.sin(t * 6 + k)));
                    prev = p;
                }
            }
        }
        DefenseFx.endGlow();
    }

    /** Rival-frame coordinate -> camera-relative seg (x = along rivalDir,
     *  z = perpendicular horizontal, y = up). */
    private static void segR(BlackFlashFx.Camera cam, double[] e, double[] side, double[] a, double[] b,
                                      double width, int color, double al) {
        // Rival-frame x scales e and rival-frame z scales side, which is e turned 90°
        // horizontally. Y passes through. Only the two horizontal axes are rotated.
        seg(cam, new double[] { e[0] * a[0] + side[0] * a[2], a[1], e[2] * a[0] + side[2] * a[2] },
                new double[] { e[0] * b[0] + side[0] * b[2], b[1], e[2] * b[0] + side[2] * b[2] },
                width, color, al);
    }

    // ============================================================
    // Techniques.
    // ============================================================

    /** Simple domain: two ground rings, slanted ticks, a low dome and an
     *  optional scan band. */
    public static void simpleDomain(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                             int color, double emph, double scan, double appear) {
        // Emph and appear both scale every alpha here; below 0.01 nothing is drawn.
        double a = emph * appear;
        if (a <= 0.01) return;
        DefenseFx.beginGlow(g);
        for (int ring = 0; ring < 2; ring++) {
            double r = SD_R * (ring == 0 ? 1 : 0.9);
            double[] prev = null;
            for (int i = 0; i <= 72; i++) {
                // The outer ring turns one way at 0.2 and the inner ring the other way at 0.3, by
                // the sign of t.
                double th = i * Math.PI / 36 + t * (ring == 0 ? 0.2 : -0.3);
                // The y of 0.01 lifts the ground rings just above the ground plane.
                double[] p = { r * Math.cos(th), 0.01, r * Math.sin(th) };
                if (prev != null) seg(cam, prev, p, ring == 0 ? 1.8 : 1.0, color, (ring == 0 ? 0.85 : 0.5) * a);
                prev = p;
            }
        }
        // Slanted ticks between the rings.
        for (int k = 0; k < 24; k++) {
            double th = k * Math.PI / 12 + t * 0.2;
            // These radii are 0.91·SD_R and 0.99·SD_R, placing the ticks between the inner ring at
            // 0.9·SD_R and the outer ring at SD_R.
            double r0 = 1.7289999999999999, r1 = 1.881;
            double[] p = { r0 * Math.cos(th), 0.01, r0 * Math.sin(th) };
            // The 0.06 rad offset at the outer end is what slants each tick.
            double[] q = { r1 * Math.cos(th + 0.06), 0.01, r1 * Math.sin(th + 0.06) };
            seg(cam, p, q, 1.2, color, 0.6 * a);
        }
        // Dome meridians.
        for (int m = 0; m < 12; m++) {
            double th = m * Math.PI / 6 - t * 0.1;
            double[] prev = null;
            for (int i = 0; i <= 12; i++) {
                double phi = i * Math.PI / 24;
                // Meridians of the dome run from ground to pole in 7.5° steps, with height
                // stretched by SD_SQ to match the WALL shape in stop().
                double[] p = { Math.cos(th) * Math.cos(phi) * SD_R,
                        Math.sin(phi) * SD_R * SD_SQ, Math.sin(th) * Math.cos(phi) * SD_R };
                if (prev != null) seg(cam, prev, p, 1.0, color, 0.2 * a);
                prev = p;
            }
        }
        // The band is drawn only for a scan strictly between 0 and 1, so 0 and 1 both mean no
        // scan.
        if (scan > 0 && scan < 1) {
            band(cam, SD_R, SD_SQ, scan, color, a);
        }
        DefenseFx.endGlow();
    }

    /** Horizontal ring at scan fraction s up a sphere of radius r whose
     *  height is scaled by sq. */
    private static void band(BlackFlashFx.Camera cam, double r, double sq, double s, int color, double a) {
        // The scan fraction maps to latitude: s = 0.5 gives 45°, a ring of radius 0.707·r at
        // height 0.707·r·sq.
        double phi = s * Math.PI / 2;
        double rr = r * Math.cos(phi), yy = r * Math.sin(phi) * sq;
        double[] prev = null;
        for (int i = 0; i <= 64; i++) {
            double th = i * Math.PI / 32;
            double[] p = { rr * Math.cos(th), yy, rr * Math.sin(th) };
            if (prev != null) {
                // A wide dim pass in the layer colour under a thin white pass, as with the seam
                // bolts.
                seg(cam, prev, p, 4.0, color, 0.25 * a);
                seg(cam, prev, p, 1.4, WHITE, 0.7 * a);
            }
            prev = p;
        }
    }

    /** Woven basket: two counter-twisting families of ribbons over a ground
     *  ring, with an optional scan band. */
    public static void basket(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                       int color, double emph, double scan, double appear) {
        double a = emph * appear;
        if (a <= 0.01) return;
        DefenseFx.beginGlow(g);
        // A 2% swell, applied to both radius and height.
        double breathe = 1 + 0.02 * Math.sin(t * 1.4);
        // Two counter-twisting families of 18 ribbons.
        for (int fam = -1; fam <= 1; fam += 2) {
            for (int k = 0; k < 18; k++) {
                double[] prev = null;
                // Eighteen ribbons per family, evenly spaced; the two families rotate in opposite
                // directions by the sign of fam.
                double base = k * Math.PI * 2 / 18 + t * 0.12 * fam;
                for (int i = 0; i <= 26; i++) {
                    double s = i / 26.0;
                    // Latitude stops at 98.5% of the pole, so the ribbons end just short of
                    // meeting at one point.
                    double phi = s * Math.PI / 2 * 0.985;
                    // Each ribbon twists 2.2 rad between ground and top, one family clockwise and
                    // the other counter-clockwise, which crosses them into a weave.
                    double th = base + fam * s * 2.2;
                    double r = HWB_R * breathe;
                    double[] p = { Math.cos(th) * Math.cos(phi) * r, Math.sin(phi) * HWB_H * breathe,
                            Math.sin(th) * Math.cos(phi) * r };
                    // Width and alpha swell and fade along each ribbon. The π phase shift between
                    // families makes one look on top where the other looks underneath.
                    double over = 0.5 + 0.5 * Math.sin(s * 26 + k * 1.7 + (fam > 0 ? 0 : Math.PI));
                    if (prev != null)
                        seg(cam, prev, p, 1.1 + over, color, (0.22 + 0.5 * over) * a);
                    prev = p;
                }
            }
        }
        // Ground ring.
        double[] prev = null;
        for (int i = 0; i <= 64; i++) {
            double th = i * Math.PI / 32;
            double[] p = { Math.cos(th) * HWB_R, 0.02, Math.sin(th) * HWB_R };
            if (prev != null) seg(cam, prev, p, 1.6, color, 0.7 * a);
            prev = p;
        }
        if (scan > 0 && scan < 1) {
            // The vertical scale HWB_H/HWB_R makes the band reach the basket's full height HWB_H
            // at scan 1.
            band(cam, HWB_R, HWB_H / HWB_R, scan, color, a);
        }
        DefenseFx.endGlow();
    }

    /** Rising spiral of spinning petals, each with a trailing stroke. */
    public static void blossom(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                        int color, double emph, double flare, double appear) {
        double a = emph * appear;
        if (a <= 0.01) return;
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 70; i++) {
            // The frac(sin·large) step turns each index into a fixed value in [0, 1) that sets
            // each petal's height offset, phase, spin and tint.
            double seed = i * 12.9898;
            double h = frac(Math.sin(seed) * 43758.5);
            // Height cycles from 0.05 to 1.6 and wraps, taking 1/0.07 ≈ 14.3 time units per rise.
            double y = 0.05 + 1.55 * frac(h + t * 0.07);
            double th = h * Math.PI * 2 + t * (1.1 + h * 0.8);
            // Radius wobbles between 0.45 and 1.05 times FBE_R with height, widened by up to 25%
            // by flare.
            double r = FBE_R * (0.75 + 0.3 * Math.sin(y * 3 + h * 9)) * (1 + 0.25 * flare);
            double[] c = P(cam, Math.cos(th) * r, y, Math.sin(th) * r);
            // Size scales with the fourth projected component, relative to 90, so petal size
            // tracks the same factor the flash rings use.
            double size = 7.5 * c[3] / 90.0 * (0.7 + 0.5 * h);
            double spin = t * 3 + h * 10;
            // Sin of the wrapped height fraction fades each petal in at the bottom and out at the
            // top, hiding the wrap.
            double fade = Math.sin(Math.PI * frac(h + t * 0.07)) * a;
            // Spinning petal.
            double cx = Math.cos(spin) * size, cy = Math.sin(spin) * size * 0.5;
            // The four corners form a rotating diamond, long along the spin direction and squashed
            // to half across it.
            quad(c[0] - cx, c[1] - cy, c[0] - cy * 0.4, c[1] + cx * 0.4,
                    c[0] + cx, c[1] + cy, c[0] + cy * 0.4, c[1] - cx * 0.4,
                    DefenseFx.alpha(DefenseFx.mix(color, WHITE, 0.2 * h), 0.75 * fade));
            DefenseFx.dot(c[0], c[1], size * 2.2, DefenseFx.alpha(color, 0.12 * fade));
            // Trailing stroke.
            double[] w = P(cam, Math.cos(th - 0.35) * r, y - 0.03, Math.sin(th - 0.35) * r);
            DefenseFx.line(w[0], w[1], c[0], c[1], 1.2, DefenseFx.alpha(color, 0.35 * fade));
        }
        DefenseFx.endGlow();
    }

    // ============================================================
    // The sorcerer: a box model in Minecraft's humanoid proportions.
    // ============================================================

    private record Box(double x0, double y0, double z0, double x1, double y1, double z1,
                        double px, double py, double pz, double rz, double rx) {
    }

    /**
     * Corner index bits select x1 (bit 1), y1 (bit 2) and z1 (bit 4). Each row is one face: the
     * two x faces, the two y faces, then the two z faces.
     */
    private static final int[][] FACES = { { 0, 2, 6, 4 }, { 1, 5, 7, 3 }, { 0, 4, 5, 1 },
            { 2, 3, 7, 6 }, { 0, 1, 3, 2 }, { 4, 6, 7, 5 } };

    /** Humanoid boxes in model pixels: head, torso, raised arms and legs. */
    private static List<Box> body(double t) {
        // A small sway added to the arms' raise angle.
        double breath = Math.sin(t * 1.3) * 0.03;
        List<Box> b = new ArrayList<>();
        // Pivot y 24 with the box spanning 0 to 8 puts the head at 1.2 to 1.6 after the division
        // by 20. The small rx term nods it slowly.
        b.add(new Box(-4, 0, -4, 4, 8, 4, 0, 24, 0, 0, Math.sin(t * 0.6) * 0.05));      // head
        b.add(new Box(-4, 0, -2, 4, 12, 2, 0, 12, 0, 0, 0));                             // torso
        // Arms hang from shoulder pivots at x ±6, y 22. They are tilted outward by rz ±0.42 and
        // raised forward about 66° by rx 1.15.
        b.add(new Box(-2, -10, -2, 2, 2, 2, -6, 22, 0, 0.42, 1.15 + breath));            // left arm
        b.add(new Box(-2, -10, -2, 2, 2, 2, 6, 22, 0, -0.42, 1.15 + breath));            // right arm
        // Legs extend 12 pixels down from hip pivots at y 12, reaching the ground at y 0.
        b.add(new Box(-2, -12, -2, 2, 0, 2, -2, 12, 0, 0, 0));                           // left leg
        b.add(new Box(-2, -12, -2, 2, 0, 2, 2, 12, 0, 0, 0));                            // right leg
        return b;
    }

    /** A box corner pushed outward from the box centre by grow, rotated by
     *  rz then rx, moved to the pivot and scaled from pixels to blocks. */
    private static double[] bodyPoint(Box b, double x, double y, double z, double grow) {
        // Grow moves each coordinate away from the box centre on its own axis, so a positive grow
        // inflates the box by grow on every side before rotation.
        x = x < (b.x0 + b.x1) / 2 ? x - grow : x + grow;
        y = y < (b.y0 + b.y1) / 2 ? y - grow : y + grow;
        z = z < (b.z0 + b.z1) / 2 ? z - grow : z + grow;
        double c = Math.cos(b.rz), s = Math.sin(b.rz);
        double x1 = x * c - y * s, y1 = x * s + y * c;
        c = Math.cos(b.rx);
        s = Math.sin(b.rx);
        double y2 = y1 * c - z * s, z2 = y1 * s + z * c;
        // The division by 20 turns pixels into diagram units: the 32-pixel-tall figure stands 1.6
        // high.
        return new double[] { (x1 + b.px) / 20, (y2 + b.py) / 20, (z2 + b.pz) / 20 };
    }

    /**
     * Box-model sorcerer: depth-sorted faces shaded against a fixed light,
     * glowing edges, eyes, a glow at the hands and, when skin is up, a grown
     * outer shell with shimmering edges.
     */
    public static void sorcerer(GuiGraphics g, BlackFlashFx.Camera cam, double t,
                                         int accent, double skin, int skinColor, double hurt, double appear) {
        List<Box> boxes = body(t);
        // Not normalised, but its length is about 0.998, so shade stays close to a true cosine in
        // [0, 1].
        double[] light = { -0.45, 0.7, -0.55 };
        List<double[]> faces = new ArrayList<>();
        List<double[][]> screens = new ArrayList<>();
        List<double[][]> worlds = new ArrayList<>();
        for (int bi = 0; bi < boxes.size(); bi++) {
            Box b = boxes.get(bi);
            double[][] w = new double[8][], sp = new double[8][];
            for (int i = 0; i < 8; i++) {
                // Corner i takes x1, y1 or z1 when bits 1, 2 and 4 of i are set, matching the
                // FACES table.
                w[i] = bodyPoint(b, (i & 1) == 0 ? b.x0 : b.x1, (i & 2) == 0 ? b.y0 : b.y1,
                        (i & 4) == 0 ? b.z0 : b.z1, 0.0);
                sp[i] = P(cam, w[i][0], w[i][1], w[i][2]);
            }
            screens.add(sp);
            worlds.add(w);
            // Face normals are turned to point away from this box's centre.
            double mx = 0, my = 0, mz = 0;
            for (double[] q : w) {
                mx += q[0] / 8;
                my += q[1] / 8;
                mz += q[2] / 8;
            }
            for (int[] f : FACES) {
                double[] a = w[f[0]], bb = w[f[1]], c = w[f[2]];
                double ux = bb[0] - a[0], uy = bb[1] - a[1], uz = bb[2] - a[2];
                double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
                // A cross product of two edges gives the face normal, but its sign depends on the
                // corner order in FACES. The mean-point check below orients it. The 1e-9 keeps the
                // division defined.
                double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                nx /= nl;
                ny /= nl;
                nz /= nl;
                // Midpoint of the face diagonal a–c, taken relative to the box mean. A negative
                // dot product means the normal points inward.
                double fx = (a[0] + c[0]) / 2 - mx, fy = (a[1] + c[1]) / 2 - my, fz = (a[2] + c[2]) / 2 - mz;
                if (nx * fx + ny * fy + nz * fz < 0) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                double shade = Math.max(0, nx * light[0] + ny * light[1] + nz * light[2]);
                // Summing the third projected component of the four corners gives a depth key.
                // Faces are sorted largest first and painted in that order, so later faces
                // overdraw earlier ones.
                double depth = sp[f[0]][2] + sp[f[1]][2] + sp[f[2]][2] + sp[f[3]][2];
                // Stores the depth key, box index, four corner indices and shade; the indices are
                // cast back to int when drawn.
                faces.add(new double[] { depth, bi, f[0], f[1], f[2], f[3], shade });
            }
        }
        faces.sort((a, b) -> Double.compare(b[0], a[0]));
        // The base tint shifts toward crimson with hurt.
        int base = DefenseFx.mix(0xFF0D0A1C, CRIMSON, Math.min(1, hurt) * 0.35);
        for (double[] f : faces) {
            double[][] sp = screens.get((int) f[1]);
            // Lit faces take more of the accent: from 12% at shade 0 to 47% at full shade.
            int color = DefenseFx.alpha(DefenseFx.mix(base, accent, 0.12 + 0.35 * f[6]), 0.92 * appear);
            DefenseFx.poly(g, color, sp[(int) f[2]][0], sp[(int) f[2]][1], sp[(int) f[3]][0],
                    sp[(int) f[3]][1], sp[(int) f[4]][0], sp[(int) f[4]][1], sp[(int) f[5]][0], sp[(int) f[5]][1]);
        }
        // Edges and eyes over the faces.
        DefenseFx.beginGlow(g);
        // Box edges.
        for (double[][] sp : screens) {
            for (int i = 0; i < 8; i++) {
                // Each corner links only to corners with one more bit set, so each box's 12 edges
                // are drawn once; j equals i when the bit is already set.
                for (int bit = 1; bit < 8; bit <<= 1) {
                    int j = i | bit;
                    if (j != i) DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 1,
                            DefenseFx.alpha(DefenseFx.mix(accent, WHITE, 0.4), 0.55 * appear));
                }
            }
        }
        // Eyes, drawn only when their view depth is below that of the body centre.
        Box head = boxes.get(0);
        for (int side = -1; side <= 1; side += 2) {
            // Head-pixel positions x ±2, y 3.5, with z 0.1 beyond the head's −4 face so the eyes
            // sit just off its surface.
            double[] e = bodyPoint(head, side * 2, 3.5, -4.1, 0.0);
            if (cam.view(e[0], e[1] - FOCUS_Y, e[2])[2] < cam.view(0, 1.4 - FOCUS_Y, 0)[2])
                DefenseFx.dot(P(cam, e[0], e[1], e[2])[0], P(cam, e[0], e[1], e[2])[1], 2.6,
                        DefenseFx.alpha(WHITE, 0.8 * appear));
        }
        // Glow at the hands.
        double[] hand = P(cam, 0, 1.05, -0.45);
        DefenseFx.dot(hand[0], hand[1], 9 + 3 * Math.sin(t * 4), DefenseFx.alpha(accent, 0.45 * appear));
        DefenseFx.dot(hand[0], hand[1], 2.5, DefenseFx.alpha(WHITE, 0.9 * appear));

        // Skin layer: a grown shell with shimmering edges.
        if (skin > 0.01) {
            for (int bi = 0; bi < boxes.size(); bi++) {
                Box b = boxes.get(bi);
                double[][] sp = new double[8][];
                for (int i = 0; i < 8; i++) {
                    // Each box grows by 1.1 ± 0.2 pixels, phase-shifted by box index so the parts
                    // of the shell breathe out of step.
                    double[] w = bodyPoint(b, (i & 1) == 0 ? b.x0 : b.x1, (i & 2) == 0 ? b.y0 : b.y1,
                            (i & 4) == 0 ? b.z0 : b.z1, 1.1 + 0.2 * Math.sin(t * 3 + bi));
                    sp[i] = P(cam, w[0], w[1], w[2]);
                }
                for (int i = 0; i < 8; i++) {
                    for (int bit = 1; bit < 8; bit <<= 1) {
                        int j = i | bit;
                        if (j != i) {
                            // The phase depends on the edge's screen height, so the shimmer
                            // travels as a wave over the figure.
                            double shimmer = 0.5 + 0.5 * Math.sin(t * 5 - (sp[i][1] + sp[j][1]) * 0.08);
                            DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 3.5, DefenseFx.alpha(skinColor, 0.12 * skin));
                            DefenseFx.line(sp[i][0], sp[i][1], sp[j][0], sp[j][1], 1.2, DefenseFx.alpha(DefenseFx.mix(skinColor, WHITE, 0.3), (0.35 + 0.5 * shimmer) * skin));
                        }
                    }
                }
            }
            // Faint glow around the body.
            double[] c = P(cam, 0, 0.8, 0);
            // Radius scales with the projected fourth component, like the other size-scaled
            // elements.
            DefenseFx.dot(c[0], c[1], 60 * c[3] / 100.0, DefenseFx.alpha(skinColor, 0.08 * skin));
        }

        DefenseFx.endGlow();
    }

    // ============================================================
    // Strikes.
    // ============================================================

    /** How the active defense answers an incoming strike. */
    public enum Answer { LAND, WALL, CATCH, DEFLECT, DISSOLVE }

    /**
     * Holds the strikes in flight and the short-lived impact flashes. Step spawns, moves and
     * resolves them and sets hurt; draw only reads them. Both take the same time base.
     */
    public static final class Strikes {
        /**
         * Stop is the path fraction at which the strike resolves. Answer is an Answer ordinal.
         * Returned is 1 for a deflected strike heading back.
         */
        private final List<double[]> live = new ArrayList<>(); // ox,oy,oz, tx,ty,tz, born, life, stop, answer, returned
        /**
         * Kind is 0 for a hit, 1 for a deflection, 2 for a returned strike arriving and 3 for a
         * dissolve. The colour is an int stored as a double.
         */
        private final List<double[]> flashes = new ArrayList<>(); // x,y,z, born, color, kind
        private final java.util.Random random = new java.util.Random();
        /**
         * Time of the next automatic spawn. It starts at 0, so the first step call with positive
         * time spawns immediately.
         */
        private double next;
        /**
         * Set to 1 when a strike lands and decayed by step; sorcerer takes a hurt value for its
         * crimson tint.
         */
        public double hurt;

        /** A random point on the upper sphere that is not cut away. */
        private double[] origin(BlackFlashFx.Camera cam) {
            // Up to 30 random points between about 14° and 74° latitude, just inside the shell.
            // The fallback is near the pole, where the horizontal dot with the cut normal is 0, so
            // it is never cut away.
            for (int tries = 0; tries < 30; tries++) {
                double th = random.nextDouble() * Math.PI * 2;
                double phi = 0.25 + random.nextDouble() * 1.05;
                double[] p = { Math.cos(th) * Math.cos(phi) * R * 0.97,
                        Math.sin(phi) * R * 0.97, Math.sin(th) * Math.cos(phi) * R * 0.97 };
                if (!cut(cam, p[0], p[1], p[2])) return p;
            }
            return new double[] { 0, R * 0.95, 0 };
        }

        /** Fraction of the path from o to tg at which the answer's shape is
         *  entered, found by bisection; LAND runs the whole way. */
        private static double stop(double[] o, double[] tg, Answer ans) {
            // Thirty halvings narrow the boundary to about 1e-9 of the path. The search assumes
            // the origin is outside the shape and the target inside; a path that never enters
            // leaves hi at 1.
            double lo = 0, hi = 1;
            for (int i = 0; i < 30; i++) {
                double m = (lo + hi) / 2;
                double x = o[0] + (tg[0] - o[0]) * m, y = o[1] + (tg[1] - o[1]) * m,
                        z = o[2] + (tg[2] - o[2]) * m;
                boolean inside = switch (ans) {
                    // WALL is an ellipsoid of radius SD_R stretched vertically by SD_SQ, 1.9
                    // across and 2.28 high.
                    case WALL -> x * x + (y / SD_SQ) * (y / SD_SQ) + z * z < SD_R * SD_R;
                    case CATCH -> (x * x + z * z) / (HWB_R * HWB_R) + y * y / (HWB_H * HWB_H) < 1;
                    case DEFLECT -> x * x + (y - FBE_Y) * (y - FBE_Y) + z * z < FBE_R * FBE_R;
                    // DISSOLVE is a vertical cylinder of radius 0.3 (0.09 is 0.3²) up to height
                    // 1.75.
                    case DISSOLVE -> x * x + z * z < 0.09 && y < 1.75;
                    default -> false;
                };
                if (inside) hi = m; else lo = m;
            }
            return ans == Answer.LAND ? 1 : hi;
        }

        public void volley(BlackFlashFx.Camera cam, double time, int count, Answer ans) {
            // Spawn times are 0.09 apart and may lie in the future. Draw skips a strike until its
            // birth time passes, so a volley arrives as a rapid burst.
            for (int i = 0; i < count; i++) spawn(cam, time + i * 0.09, ans);
        }
        private void spawn(BlackFlashFx.Camera cam, double time, Answer ans) {
            double[] o = origin(cam);
            // Targets lie within 0.15 of the axis at heights 0.6 to 1.4, inside every answer
            // shape, so stop finds a real boundary.
            double[] tg = { (random.nextDouble() - 0.5) * 0.3, 0.6 + random.nextDouble() * 0.8,
                    (random.nextDouble() - 0.5) * 0.3 };
            // At 40 live strikes further spawns are dropped. The life is 0.55 to 0.75, and the
            // stop fraction is fixed by the answer active at spawn time.
            if (live.size() < 40) live.add(new double[] { o[0], o[1], o[2], tg[0], tg[1], tg[2],
                    time, 0.55 + random.nextDouble() * 0.2, stop(o, tg, ans), ans.ordinal(), 0 });
        }

        public void step(BlackFlashFx.Camera cam, double time, Answer ans, int layerColor, DomainFx.Motes motes) {
            // Automatic spawns come every 0.38 to 0.68 time units, using the answer passed to this
            // call.
            if (time > next) {
                spawn(cam, time, ans);
                next = time + 0.38 + random.nextDouble() * 0.3;
            }
            // Hurt falls by 0.08 per call, so a full hit fades after 13 calls.
            hurt = Math.max(0, hurt - 0.08);
            // Iterating backwards lets strikes be removed or replaced in place without skipping
            // entries.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] s = live.get(i);
                // Progress u is the fraction of the path covered. A strike still short of its stop
                // fraction keeps flying.
                double u = (time - s[6]) / s[7];
                if (u < s[8]) continue;
                double x = s[0] + (s[3] - s[0]) * s[8], y = s[1] + (s[4] - s[1]) * s[8],
                        z = s[2] + (s[5] - s[2]) * s[8];
                Answer a = Answer.values()[(int) s[9]];
                // A first-time DEFLECT becomes a new strike from the impact point back to its
                // origin, with 80% of the life, resolving at the end of the path. It is marked
                // returned so it is not deflected again.
                if (a == Answer.DEFLECT && s[10] == 0) {
                    // Deflected: send it back toward its origin.
                    live.set(i, new double[] { x, y, z, s[0], s[1], s[2], time, s[7] * 0.8, 1, Answer.LAND.ordinal(), 1 });
                    flashes.add(new double[] { x, y, z, time, layerColor, 1 });
                    continue;
                }
                live.remove(i);
                // A returned strike vanishes with a kind-2 flash. Its colour −1 is 0xFFFFFFFF,
                // which is white. It never reaches the hurt line, so it does no damage though its
                // answer is LAND.
                if (s[10] == 1) { flashes.add(new double[] { x, y, z, time, -1, 2 }); continue; }
                flashes.add(new double[] { x, y, z, time, a == Answer.LAND ? CRIMSON : layerColor, a == Answer.DISSOLVE ? 3 : 0 });
                if (a == Answer.LAND) hurt = 1;
                double[] sp = P(cam, x, y, z);
                // Motes may be null. Otherwise it bursts at the impact's screen position, in
                // crimson for a hit and in the layer colour for any other answer.
                if (motes != null) motes.burst(sp[0], sp[1], a == Answer.LAND ? CRIMSON : layerColor);
            }
            // Flashes older than 0.6 are dropped, matching the 0.6 fade length in draw.
            flashes.removeIf(f -> time - f[3] > 0.6);
        }

        public void draw(BlackFlashFx.Camera cam, double time, double appear) {
            for (double[] s : live) {
                // Progress is capped at the stop fraction, so between reaching the shape and the
                // next step the head rests on the surface rather than passing through.
                double u = Math.min((time - s[6]) / s[7], s[8]);
                if (u <= 0) continue;
                // The tail trails 0.22 of the path behind the head, so a new strike grows from its
                // origin until it has that length.
                double tail = Math.max(0, u - 0.22);
                double[] a = P(cam, s[0] + (s[3] - s[0]) * tail, s[1] + (s[4] - s[1]) * tail,
                        s[2] + (s[5] - s[2]) * tail);
                double[] b = P(cam, s[0] + (s[3] - s[0]) * u, s[1] + (s[4] - s[1]) * u,
                        s[2] + (s[5] - s[2]) * u);
                // Returned strikes are drawn in a separate pinkish colour so they read as bounced
                // back.
                int c = s[10] == 1 ? 0xFFFFC6E0 : 0xFFD9CCFF;
                DefenseFx.line(a[0], a[1], b[0], b[1], 4, DefenseFx.alpha(c, 0.18 * appear));
                DefenseFx.line(a[0], a[1], b[0], b[1], 1.4, DefenseFx.alpha(WHITE, 0.85 * appear));
                DefenseFx.dot(b[0], b[1], 5, DefenseFx.alpha(c, 0.6 * appear));
            }
            for (double[] f : flashes) {
                // Age as a fraction of the 0.6 lifetime, from 0 to 1. Every part of the flash
                // fades with 1 − k.
                double k = (time - f[3]) / 0.6;
                double[] p = P(cam, f[0], f[1], f[2]);
                // Going through long brings the stored colour back as the same int, including
                // negative ARGB values such as CRIMSON.
                int c = (int) (long) f[4];
                // The ring expands from 4 to 26 times the size factor over 90; with a factor of
                // 90, k = 0.5 gives a radius of 15.
                double r = (4 + 22 * k) * p[3] / 90.0;
                DefenseFx.arc(p[0], p[1], r * 0.8, r, 0, Math.PI * 2,
                        DefenseFx.alpha(c, 0.7 * (1 - k) * appear),
                        DefenseFx.alpha(c, 0.2 * (1 - k) * appear));
                DefenseFx.dot(p[0], p[1], 10 * (1 - k), DefenseFx.alpha(WHITE, 0.7 * (1 - k) * appear));
                if (f[5] == 3) { // dissolve: drifting grains
                    for (int j = 0; j < 5; j++) {
                        // Grain angles are offset by the flash's birth time, so simultaneous
                        // dissolves don't scatter identically.
                        double ang = j * 1.3 + f[3] * 7;
                        double d = 10 * k * p[3] / 90.0;
                        DefenseFx.dot(p[0] + Math.cos(ang) * d, p[1] - 8 * k - Math.sin(ang) * d * 0.4,
                                2.0, DefenseFx.alpha(c, 0.6 * (1 - k)));
                    }
                }
            }
        }
    }

    // ============================================================
    // Helpers.
    // ============================================================

    private static void quad(double x0, double y0, double x1, double y1, double x2, double y2,
                                      double x3, double y3, int c) {
        // All four corners get the same colour, so the quad is flat-filled.
        DefenseFx.gquad(x0, y0, x1, y1, x2, y2, x3, y3, c, c, c, c);
    }

    /**
     * Fractional part that is always in [0, 1), also for negatives: frac(2.25) is 0.25 and
     * frac(−0.3) is 0.7.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private AnatomyFx() {
    }
}
