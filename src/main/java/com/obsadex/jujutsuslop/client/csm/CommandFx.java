/*
 * Draws the command menu's client-side visuals: a full-screen radial seal and HUD plates through
 * one custom shader, plus paper talismans, a spinning octahedral crystal, a severed marker, entity
 * portraits and an ember particle pool built from DefenseFx polygons, lines and dots. The shader
 * is built during RegisterShadersEvent and kept in a static field. Until that succeeds, or if
 * building it throws IOException, the field stays null and seal and plate draw flat fallback
 * geometry instead. Both shader paths go through quad, which sets every uniform and then draws one
 * quad. Entity lookups keep small static caches shared across calls, and each Embers instance owns
 * a particle list that callers advance with step and then draw.
 */
package com.obsadex.jujutsuslop.client.csm;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Command-menu rendering: the shader-drawn seal and plates (with flat
 * geometry fallbacks when the csm_command shader fails to load), paper
 * talismans on their strands, the rotating kill-sigil crystal, the severed
 * marker, live entity portraits and a small ember particle pool.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CommandFx {

    /** Radial modes (shader iMode). */
    public static final int SPIRITS = 0;
    public static final int ABILITIES = 1;
    public static final int EXTRACTS = 2;
    public static final int VAULT = 3;
    /** Plate modes. */
    public static final int HUD_GUARD = 4;
    public static final int HUD_SPIRIT = 5;
    public static final int HUD_EXTRACT = 6;

    /**
     * Packed ARGB with full alpha; the drawing code below scales them through DefenseFx.alpha
     * before use.
     */
    public static final int PAPER = 0xFFE9DFC6;
    public static final int INK = 0xFF0A0306;
    public static final int VERMILION = 0xFFD8322A;
    public static final int GOLD = 0xFFF0C46A;
    public static final int BONE = 0xFFE8DCC4;
    public static final int ASH = 0xFF8A7F7F;
    public static final int DIM = 0xFF6E6060;
    public static final int CRIMSON = 0xFFFF3A48;
    public static final int VIOLET = 0xFFA77BFF;
    public static final int SILVER = 0xFFD8DCE8;

    /**
     * Null until the registration callback assigns it; seal and plate check it on every call and
     * draw geometry while it is null.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // The callback is the only place shader is assigned; an IOException while building it is
        // logged and leaves shader null, so the fallbacks stay in use.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "csm_command"),
                            DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] csm_command material unavailable; seals keep their geometry: {}",
                    e.getMessage());
        }
    }

    /**
     * Reports whether seal and plate will take their shader path.
     */
    public static boolean ready() {
        return shader != null;
    }

    /** Lifts a tone 28% toward a pale warm yellow. */
    public static int mixBright(int tone) {
        return DefenseFx.mix(tone, 0xFFFFE8E0, 0.28);
    }

    /**
     * The full-screen radial seal drawn by the shader. Arguments carry the
     * rite's progress, the cursor aim and the page turn. Without the shader
     * a dimmed backdrop, an opening arc and a core dot are drawn instead.
     */
    public static void seal(GuiGraphics g, int w, int h, double cx, double cy, double rad,
                            int mode, double t, double open, double aim, double aimOn,
                            double pulse, double page, int color) {
        if (shader == null) {
            // Fallback: the backdrop alpha scales with open (0.62 at full open), and the arc
            // sweeps 1.86π·open radians from −π/2, so open 0.5 covers 0.93π; the band runs from
            // rad−3 to rad+3.
            g.m_280509_(0, 0, w, h, DefenseFx.alpha(0xFF050206, 0.62 * open));
            DefenseFx.beginGlow(g);
            DefenseFx.arc(cx, cy, rad - 3, rad + 3, -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 1.86 * open, DefenseFx.alpha(color, 0.7),
                    DefenseFx.alpha(color, 0.1));
            DefenseFx.dot(cx, cy, rad * 0.3, DefenseFx.alpha(color, 0.4));
            DefenseFx.endGlow();
            return;
        }
        // The seal quad covers the whole screen, passes the screen size as the panel size, and
        // fixes level and state at 0 and opacity at 1.
        quad(g, 0, 0, w, h, mode, t, w, h, cx, cy, rad, open, aim, aimOn, pulse,
                page, 0, 0, 1, color);
    }

    /**
     * A persistent plate (HUD / guard card) of size (w,h), faded by the
     * current shader colour's alpha. Without the shader it is drawn as a
     * dark panel with clipped corners.
     */
    public static void plate(GuiGraphics g, int mode, double w, double h, double coreX, double coreY,
                             double t, double level, int state, double pulse, int color) {
        // Read from the current shader colour, so a caller fades a plate by setting that colour's
        // alpha before calling.
        float opacity = RenderSystem.getShaderColor()[3];
        if (shader == null) {
            // Fallback panel is three polygons: a top band whose corners are chamfered by 7 px, a
            // full-width middle and a matching bottom band.
            DefenseFx.poly(g, DefenseFx.alpha(0xFF0A0408, 0.86 * opacity), 7, 0, w - 7, 0, w, 7, 0, 7);
            DefenseFx.poly(g, DefenseFx.alpha(0xFF0A0408, 0.86 * opacity), 0, 7, w, 7, w, h - 7, 0, h - 7);
            DefenseFx.poly(g, DefenseFx.alpha(0xFF0A0408, 0.86 * opacity), 0, h - 7, w, h - 7, w - 7, h, 7, h);
            return;
        }
        // The plate sits at the local origin with size w×h; rad, open, aim and aimOn are fixed at
        // 1, 1, 0, 0, so level, state, pulse and the core point carry the variation.
        quad(g, 0, 0, w, h, mode, t, w, h, coreX, coreY, 1, 1, 0, 0, pulse, 0, level, state,
                opacity, color);
    }

    private static void quad(GuiGraphics g, double x0, double y0, double x1, double y1,
                             int mode, double t, double pw, double ph, double cx, double cy,
                             double rad, double open, double aim, double aimOn, double pulse,
                             double page, double level, int state, double opacity, int color) {
        // Sets every uniform by name on each call, clamping rad to at least 1 and open, aimOn,
        // pulse, page and level to 0..1, then draws one quad from (x0,y0) to (x1,y1) in the
        // current GUI pose.
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // t is wrapped at 4096 before the float cast, so long sessions keep enough fractional
        // precision; the shader sees time jump back to 0 at each wrap.
        shader.m_173356_("iTime").m_5985_((float) (t % 4096));
        shader.m_173356_("iMode").m_5985_(mode);
        shader.m_173356_("iPanel").m_7971_((float) pw, (float) ph);
        shader.m_173356_("iCore").m_7971_((float) cx, (float) cy);
        shader.m_173356_("iRad").m_5985_((float) Math.max(1, rad));
        shader.m_173356_("iOpen").m_5985_((float) Math.max(0, Math.min(1, open)));
        shader.m_173356_("iAim").m_5985_((float) aim);
        shader.m_173356_("iAimOn").m_5985_((float) Math.max(0, Math.min(1, aimOn)));
        shader.m_173356_("iPulse").m_5985_((float) Math.max(0, Math.min(1, pulse)));
        shader.m_173356_("iPage").m_5985_((float) Math.max(0, Math.min(1, page)));
        shader.m_173356_("iLevel").m_5985_((float) Math.max(0, Math.min(1, level)));
        shader.m_173356_("iState").m_5985_(state);
        shader.m_173356_("iOpacity").m_5985_((float) opacity);
        // Only RGB is unpacked and the alpha byte is ignored; transparency reaches the shader
        // through iOpacity. Example: VERMILION gives 216/255, 50/255, 42/255.
        shader.m_173356_("iColor").m_5889_(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f);
        RenderSystem.setShader(() -> shader);
        // Blending on and depth test off, so the quad composites over earlier GUI drawing whatever
        // its depth.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners go top-left, bottom-left, bottom-right, top-right, each carrying a 0..1 pair
        // that matches its place on the quad.
        b.m_252986_(m, (float) x0, (float) y0, 0).m_7421_(0, 0).m_5752_();
        b.m_252986_(m, (float) x0, (float) y1, 0).m_7421_(0, 1).m_5752_();
        b.m_252986_(m, (float) x1, (float) y1, 0).m_7421_(1, 1).m_5752_();
        b.m_252986_(m, (float) x1, (float) y0, 0).m_7421_(1, 0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Restores the default shader and depth testing so later GUI draws are not left on this
        // material.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableDepthTest();
    }

    /* ====================================================================
                     shapes (radial labels / carved glyphs)
       ==================================================================== */

    public static void fan(GuiGraphics g, int color, double... p) {
        // Reads p as x,y pairs and fills triangles (p0, pi, pi+1) fanning from the first point;
        // fewer than three points draw nothing, a trailing odd value is ignored, and only convex
        // outlines fill correctly.
        for (int i = 2; i + 3 < p.length; i += 2) {
            DefenseFx.poly(g, color, p[0], p[1], p[i], p[i + 1], p[i + 2], p[i + 3]);
        }
    }

    public static void disc(GuiGraphics g, double x, double y, double r, int color) {
        // Segment count grows with radius, with a floor of 10: r = 4 gives 10, r = 10 gives 16, r
        // = 25 gives 40.
        int n = Math.max(10, (int) (r * 1.6));
        double[] pts = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            pts[i * 2] = x + Math.cos(a) * r;
            pts[i * 2 + 1] = y + Math.sin(a) * r;
        }
        fan(g, color, pts);
    }

    /** A dark ink smear over a strip, with feathered side wings. */
    public static void smear(GuiGraphics g, double x, double y, double w, double h, double a) {
        // Non-positive width draws nothing. The skewed core quad uses 0.72·a and the wings reach
        // about 6 px past each end at 0.4·a.
        if (w <= 0) return;
        int c = DefenseFx.alpha(0xFF050103, 0.72 * a);
        DefenseFx.poly(g, c, x + 3, y, x + w + 1, y + 0.5, x + w - 2, y + h, x - 1, y + h - 0.5);
        DefenseFx.poly(g, DefenseFx.alpha(0xFF050103, 0.4 * a), x - 4, y + 1.5, x + 3, y,
                x - 1, y + h - 0.5, x - 6, y + h - 2);
        DefenseFx.poly(g, DefenseFx.alpha(0xFF050103, 0.4 * a), x + w + 1, y + 0.5, x + w + 6, y + 2,
                x + w + 3, y + h - 1, x + w - 2, y + h);
    }

    /** Plain text scaled in GUI space (HUD plates, radial). */
    public static void text(GuiGraphics g, String s, double x, double y, int color, double scale) {
        g.m_280168_().m_85836_();
        // The pose is moved to (x, y) before scaling, so the text's top-left stays at (x, y) at
        // any scale.
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) scale, (float) scale, 1f);
        g.m_280056_(Minecraft.m_91087_().f_91062_, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /** Scaled text over a black drop shadow that follows the text's alpha. */
    public static void stext(GuiGraphics g, String s, double x, double y, int color, double scale) {
        // Shadow offset is 0.8·scale and its alpha is 0.85 times the text's own alpha: alpha 0x80
        // gives about 0.43, so fading text fades its shadow with it.
        text(g, s, x + scale * 0.8, y + scale * 0.8,
                DefenseFx.alpha(0xFF000000, 0.85 * ((color >>> 24) / 255.0)), scale);
        text(g, s, x, y, color, scale);
    }

    /** Fit a string to a pixel width at the given scale (ellipsis on cut). */
    public static String fit(Font font, String s, double width, double scale) {
        // Returns s unchanged when it fits; otherwise trims one character at a time until the text
        // plus ellipsis fits. Width 30 at scale 0.5 allows 60 font units. Trimming stops at one
        // character, so the result may still exceed width.
        if (font.m_92895_(s) * scale <= width) return s;
        String out = s;
        while (out.length() > 1 && font.m_92895_(out + "…") * scale > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "…";
    }

    /* ====================================================================
                        talismen and the strand
       ==================================================================== */

    /**
     * One paper talisman hanging from a vermilion strand, turning on yaw
     * so its back shows when it faces away. current = gold edge;
     * hot = crimson edge.
     */
    public static void talisman(GuiGraphics g, double x, double y, double h, double yaw,
                                int seed, String numeral, boolean current, boolean hot, double a) {
        // Talismans at a ≤ 0.02 are skipped entirely.
        if (a <= 0.02) return;
        // Width is 0.44·h, foreshortened by |cos yaw|; at yaw = π/2 the card collapses to a line.
        // Example: h = 40 gives w = 17.6 and a half-width of 8.8 face-on.
        double w = h * 0.44;
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        boolean front = c >= 0;
        double hw = w / 2 * Math.abs(c);
        double lean = s * w * 0.14;
        // Side heights differ by ±8% with sin yaw and lean tilts the top and bottom edges: at yaw
        // = π/2 the left half-height is 0.54·h and the right 0.46·h.
        double tl = h / 2 * (1 + s * 0.08);
        double tr = h / 2 * (1 - s * 0.08);
        double[] q0 = {x - hw, y - tl + lean * 0.2};
        double[] q1 = {x + hw, y - tr - lean * 0.2};
        double[] q2 = {x + hw, y + tr - lean * 0.2};
        double[] q3 = {x - hw, y + tl + lean * 0.2};
        // paper (light when facing us, darker when seen from behind)
        int paper = front
                ? DefenseFx.mix(0xFF8A7A5A, PAPER, 0.45 + 0.55 * Math.abs(c))
                : DefenseFx.mix(0xFF4A3A2A, 0xFF8A7458, 0.3 + 0.5 * Math.abs(c));
        // The shadow copy, offset 2 px at 0.45·a, is drawn first so the paper covers it.
        DefenseFx.poly(g, DefenseFx.alpha(0xFF000000, 0.45 * a), q0[0] + 2, q0[1] + 2, q1[0] + 2,
                q1[1] + 2, q2[0] + 2, q2[1] + 2, q3[0] + 2, q3[1] + 2);
        DefenseFx.poly(g, DefenseFx.alpha(paper, a), q0[0], q0[1], q1[0], q1[1], q2[0], q2[1], q3[0], q3[1]);
        // Ink, strokes and the numeral appear only on the front with |cos yaw| above 0.2; ink
        // alpha reaches full at |cos yaw| ≈ 0.71.
        if (front && Math.abs(c) > 0.2) {
            int ink = DefenseFx.alpha(VERMILION, a * Math.min(1, Math.abs(c) * 1.4));
            // bands use parametric lerps so they bend with the twist
            double[][] q = {q0, q1, q2, q3};
            band(g, q, 0.1, 0.08, 0.9, 0.10, ink);
            band(g, q, 0.1, 0.90, 0.9, 0.92, ink);
            // a few seeded strokes, each either horizontal or vertical
            Random r = new Random(seed * 31L + 7);
            double v = 0.20;
            // Each stroke starts 0.03 below where the previous ended and spans 0.07–0.13, so the
            // four strokes stay between v = 0.20 and at most 0.81, above the bottom band at 0.90.
            for (int i = 0; i < 4; i++) {
                double v1 = v + 0.07 + r.nextDouble() * 0.06;
                double u0 = 0.3 + r.nextDouble() * 0.1;
                double u1 = 0.6 + r.nextDouble() * 0.1;
                if (r.nextBoolean()) {
                    band(g, q, u0, v, u1, v + 0.035, ink);
                } else {
                    // a vertical stroke variant
                    band(g, q, 0.47, v, 0.53, v1, ink);
                }
                v = v1 + 0.03;
            }
            // the numeral below the strokes, squashed with the turn
            double[] mid = at(q, 0.5, 0.73);
            int nc = DefenseFx.alpha(0xFF1A0608, a * Math.min(1, Math.abs(c) * 1.6));
            Font font = Minecraft.m_91087_().f_91062_;
            // Vertical scale follows height up to 0.9 (reached at h ≈ 23.4), horizontal scale also
            // shrinks by |cos yaw|; below 0.15 the numeral is skipped.
            double sy = Math.min(0.9, h / 26.0);
            double sc = sy * Math.abs(c);
            if (sc > 0.15) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(mid[0], mid[1] - 4 * sy, 0);
                g.m_280168_().m_85841_((float) sc, (float) sy, 1f);
                // Centred by shifting left half its width; after the 4·sy lift it sits around the
                // bilinear point at v = 0.73.
                g.m_280056_(font, numeral, -font.m_92895_(numeral) / 2, 0, nc, false);
                g.m_280168_().m_85849_();
            }
        }
        DefenseFx.beginGlow(g);
        // the strand above the talisman
        DefenseFx.line(x, y - Math.max(tl, tr) - 7, x, y - Math.max(tl, tr), 1,
                DefenseFx.alpha(VERMILION, 0.8 * a));
        DefenseFx.dot(x, y - Math.max(tl, tr) - 7, 2.2, DefenseFx.alpha(VERMILION, 0.7 * a));
        // current outranks hot for the edge colour; either also adds a soft halo of radius 1.1·h.
        if (current || hot) {
            int edge = current ? GOLD : CRIMSON;
            double al = (current ? 0.9 : 0.7) * a;
            DefenseFx.line(q0[0], q0[1], q1[0], q1[1], 1.3, DefenseFx.alpha(edge, al));
            DefenseFx.line(q1[0], q1[1], q2[0], q2[1], 1.3, DefenseFx.alpha(edge, al));
            DefenseFx.line(q2[0], q2[1], q3[0], q3[1], 1.3, DefenseFx.alpha(edge, al));
            DefenseFx.line(q3[0], q3[1], q0[0], q0[1], 1.3, DefenseFx.alpha(edge, al));
            DefenseFx.dot(x, y, h * 1.1, DefenseFx.alpha(edge, (current ? 0.2 : 0.14) * a));
        }
        DefenseFx.endGlow();
    }

    /** Bilinear point on the talisman at u,v in [0,1]. */
    private static double[] at(double[][] q, double u, double v) {
        // Interpolates along the top edge q0→q1 and bottom edge q3→q2 by u, then between the two
        // by v; (0.5, 0.5) on a flat rectangle is its centre, and on a twisted quad the point
        // follows the skew.
        double tx = q[0][0] + (q[1][0] - q[0][0]) * u, ty = q[0][1] + (q[1][1] - q[0][1]) * u;
        double bx = q[3][0] + (q[2][0] - q[3][0]) * u, by = q[3][1] + (q[2][1] - q[3][1]) * u;
        return new double[]{tx + (bx - tx) * v, ty + (by - ty) * v};
    }

    private static void band(GuiGraphics g, double[][] q, double u0, double v0, double u1,
                             double v1, int color) {
        // Corners are sampled through at, so a band bends with the twisted card instead of staying
        // axis-aligned.
        double[] a = at(q, u0, v0);
        double[] b = at(q, u1, v0);
        double[] c = at(q, u1, v1);
        double[] d = at(q, u0, v1);
        DefenseFx.poly(g, color, a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1]);
    }

    /* ====================================================================
                          the kill-sigil crystal
       ==================================================================== */

    private static final double[][] OCT = {
            {0, 1.35, 0}, {0, -1.35, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * Eight triangles, four sharing the top apex (vertex 0) and four the bottom (vertex 1), over
     * an octahedron stretched to ±1.35 on y.
     */
    private static final int[][] OCT_F = {{0, 2, 4}, {0, 4, 3}, {0, 3, 5}, {0, 5, 2},
            {1, 4, 2}, {1, 3, 4}, {1, 5, 3}, {1, 2, 5}};

    /**
     * The kill-sigil as a small faceted crystal: a flat-shaded octahedron
     * filled with the tone, rotating on its axis, with a bright pip at the
     * apex. current = gold edges; hot = faster spin and larger halo;
     * doomed = crimson.
     */
    public static void crystal(GuiGraphics g, double x, double y, double r, double t,
                               int tone, boolean current, boolean hot, boolean doomed, double a) {
        if (a <= 0.02) return;
        // Spin rate doubles when hot; pitch bobs between 0.25 and 0.45 rad.
        double yaw = t * (hot ? 1.6 : 0.8);
        double pitch = 0.35 + 0.1 * Math.sin(t * 0.7);
        // project the six vertices
        double[][] p = new double[6][];
        for (int i = 0; i < 6; i++) {
            double[] v = OCT[i];
            double cy = Math.cos(yaw), sy = Math.sin(yaw);
            // Rotates about y by yaw, then about x by pitch; each entry keeps screen x, y and
            // depth at 0–2 and the rotated 3D point at 3–5 for lighting.
            double x1 = v[0] * cy + v[2] * sy, z1 = -v[0] * sy + v[2] * cy;
            double cp = Math.cos(pitch), sp = Math.sin(pitch);
            double y1 = v[1] * cp - z1 * sp, z2 = v[1] * sp + z1 * cp;
            // |z2| never exceeds 1.35, so the denominator stays positive: z2 = 1 shrinks a point
            // to about 0.76·r, z2 = −1 grows it to about 1.45·r, so positive depth reads as far.
            double k = 3.2 / (3.2 + z2); // mild perspective
            p[i] = new double[]{x + x1 * r * k, y - y1 * r * k, z2, x1, y1, z2};
        }
        // painter's order: far faces first; lit by a fixed key light
        Integer[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        // Faces are ordered by summed vertex depth, largest first, so nearer faces overdraw
        // farther ones without a depth buffer.
        java.util.Arrays.sort(order, (i, j) -> Double.compare(
                depth(p, OCT_F[j]), depth(p, OCT_F[i]))); // descending = far first
        int body = doomed ? DefenseFx.mix(tone, CRIMSON, 0.6) : tone;
        for (int fi : order) {
            int[] f = OCT_F[fi];
            double[] A = p[f[0]], B = p[f[1]], C = p[f[2]];
            // shade by face normal · key light
            double nx = (B[4] - A[4]) * (C[5] - A[5]) - (B[5] - A[5]) * (C[4] - A[4]);
            double ny = (B[5] - A[5]) * (C[3] - A[3]) - (B[3] - A[3]) * (C[5] - A[5]);
            double nz = (B[3] - A[3]) * (C[4] - A[4]) - (B[4] - A[4]) * (C[3] - A[3]);
            // The 1e-6 keeps the division finite for a degenerate face.
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6;
            double lit = Math.max(0, (-nx * 0.4 + ny * 0.7 - nz * 0.6) / len);
            int shade = DefenseFx.mix(0xFF07030A, body, 0.18 + 0.62 * lit);
            DefenseFx.poly(g, DefenseFx.alpha(shade, 0.92 * a),
                    A[0], A[1], B[0], B[1], C[0], C[1]);
        }
        DefenseFx.beginGlow(g);
        // rim edges, dimmer on the back half
        int edge = current ? GOLD : doomed ? CRIMSON : DefenseFx.mix(tone, 0xFFFFFFFF, 0.35);
        // All twelve edges; an edge whose midpoint depth is positive lies on the back half and is
        // drawn at 0.25 instead of 0.8.
        int[][] e = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
                {2, 4}, {4, 3}, {3, 5}, {5, 2}};
        for (int[] s : e) {
            double z = (p[s[0]][2] + p[s[1]][2]) / 2;
            DefenseFx.line(p[s[0]][0], p[s[0]][1], p[s[1]][0], p[s[1]][1], 1,
                    DefenseFx.alpha(edge, (z > 0 ? 0.25 : 0.8) * a));
        }
        // a halo around the crystal and a bright pip at the apex
        DefenseFx.dot(x, y, r * (hot || current ? 2.4 : 1.6),
                DefenseFx.alpha(edge, (hot || current ? 0.22 : 0.1) * a));
        // p[0] is the projected top apex, so the pip follows spin and tilt.
        DefenseFx.dot(p[0][0], p[0][1], 2.2, DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
        DefenseFx.endGlow();
    }

    /**
     * A sum rather than an average; only the ordering matters.
     */
    private static double depth(double[][] p, int[] f) {
        return p[f[0]][2] + p[f[1]][2] + p[f[2]][2];
    }

    /**
     * A severed marker: a dark disc, an orbiting broken ring and a slash
     * across it. current = gold; hot = crimson with a white slash.
     */
    public static void severed(GuiGraphics g, double x, double y, double r, double t,
                               boolean current, boolean hot, double a) {
        disc(g, x, y, r, DefenseFx.alpha(0xFF050103, 0.85 * a));
        DefenseFx.beginGlow(g);
        // current outranks hot for the ring colour; the slash turns white only when hot.
        int c = current ? GOLD : hot ? CRIMSON : ASH;
        // the broken ring: a short gap orbiting
        double s = t * 0.4;
        // The arc spans 1.55π + 0.2 rad, leaving a gap of about 1.21 rad, and turns at 0.4 rad per
        // unit of t.
        DefenseFx.arc(x, y, r * 0.7, r * 0.95, s - 0.2, s + Math.PI * 1.55,
                DefenseFx.alpha(c, 0.85 * a), DefenseFx.alpha(c, 0.3 * a));
        // and the slash across it
        DefenseFx.line(x - r * 0.8, y + r * 0.8, x + r * 0.8, y - r * 0.8, 1.4,
                DefenseFx.alpha(hot ? 0xFFFFFFFF : c, 0.9 * a));
        if (current || hot) DefenseFx.dot(x, y, r * 2, DefenseFx.alpha(c, 0.16 * a));
        DefenseFx.endGlow();
    }

    /* ====================================================================
                       live entity portraits (no texture)
       ==================================================================== */

    private static final Map<String, LivingEntity> SAMPLES = new HashMap<>();
    /**
     * Together with foundId and foundAt, a one-entry cache for live: the last UUID looked up, its
     * result (null included) and when it was scanned.
     */
    private static LivingEntity found;
    private static String foundId = "";
    private static long foundAt;

    /** The live world entity behind a UUID, cached briefly. */
    public static LivingEntity live(String uuid) {
        Minecraft mc = Minecraft.m_91087_();
        // No world, or a null or empty UUID, returns null without touching the cache.
        if (mc.f_91073_ == null || uuid == null || uuid.isEmpty()) return null;
        long now = System.currentTimeMillis();
        // Rescans only when the UUID changes, the entry is over 500 ms old, or the cached entity
        // reports true from m_213877_. Misses are cached too, so an absent UUID is searched at
        // most about twice a second.
        if (!uuid.equals(foundId) || now - foundAt > 500 || (found != null && found.m_213877_())) {
            foundId = uuid;
            foundAt = now;
            found = null;
            // Linear scan comparing each entity's m_20149_ string with the UUID; non-living
            // entities are skipped.
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof LivingEntity le && uuid.equals(e.m_20149_())) {
                    found = le;
                    break;
                }
            }
        }
        return found;
    }

    /** A sample living instance of the first jujutsucraft id that creates one, cached per id list. */
    public static LivingEntity sample(String... ids) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        // The joined id list is the key; a cached sample is reused only while it belongs to the
        // current world, so a new world gets a new instance.
        String key = String.join(",", ids);
        LivingEntity cached = SAMPLES.get(key);
        if (cached != null && cached.m_9236_() == mc.f_91073_) return cached;
        for (String id : ids) {
            // Ids are tried in order; an unregistered id, a thrown exception or a non-living
            // result moves on to the next.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", id));
            if (type == null) continue;
            try {
                Entity e = type.m_20615_(mc.f_91073_);
                if (e instanceof LivingEntity le) {
                    SAMPLES.put(key, le);
                    return le;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Draw a live entity at (x, y), scaled so its larger bound fits size,
     * facing yaw with a level head. Tinted and faded by (r,g,b,a).
     * Returns false if the entity renderer throws.
     */
    public static boolean portrait(GuiGraphics g, LivingEntity e, double x, double y,
                                   double size, float yaw, float pt,
                                   float r, float gr, float b, float a) {
        if (e == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        // Fit bound is the larger of m_20206_ and 1.15·m_20205_, never below 0.3 so scale stays
        // finite; size 40 over a bound of 2 gives scale 20.
        float h = Math.max(0.3f, Math.max(e.m_20206_(), e.m_20205_() * 1.15f));
        float scale = (float) (size / h);
        g.m_280262_();
        // carry the GUI transform into the model-view stack
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        // Multiplying in the GUI pose makes the portrait follow transforms already applied to g;
        // it is then placed at (x, y) with z offset 1050 and depth flipped by the negative z
        // scale.
        mv.m_85850_().m_252922_().mul(g.m_280168_().m_85850_().m_252922_());
        mv.m_85837_(x, y, 1050.0);
        mv.m_85841_(1.0F, 1.0F, -1.0F);
        RenderSystem.applyModelViewMatrix();
        PoseStack ps = new PoseStack();
        ps.m_85837_(0, 0, 1000.0);
        ps.m_85841_(scale, scale, scale);
        ps.m_252781_(new Quaternionf().rotateZ((float) Math.PI)); // y-down GUI over y-up world
        // freeze the pose for the draw, restored afterwards
        float body = e.f_20883_, bodyO = e.f_20884_;
        float head = e.f_20885_, headO = e.f_20886_;
        float ry = e.m_146908_(), ryO = e.f_19859_;
        float rx = e.m_146909_(), rxO = e.f_19860_;
        // Current and previous values are both set (yaw, and pitch 0) so interpolation with pt
        // lands exactly on them instead of blending toward the live pose.
        e.f_20883_ = yaw;
        e.f_20884_ = yaw;
        e.f_20885_ = yaw;
        e.f_20886_ = yaw;
        e.m_146922_(yaw);
        e.f_19859_ = yaw;
        e.m_146926_(0);
        e.f_19860_ = 0;
        boolean ok = true;
        // Any exception from rendering yields false instead of propagating; the finally block runs
        // either way.
        try {
            Lighting.m_166384_();
            RenderSystem.setShaderColor(r, gr, b, a);
            EntityRenderDispatcher erd = mc.m_91290_();
            erd.m_114468_(false);
            MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
            RenderSystem.runAsFancy(() -> erd.m_114384_(e, 0.0, 0.0, 0.0, 0.0F,
                    pt, ps, buf, 0xF000F0));
            buf.m_109911_();
            erd.m_114468_(true);
        } catch (Exception ex) {
            ok = false;
        } finally {
            // Puts back the saved rotations so the live entity's state is unchanged by the draw,
            // then undoes the model-view change and resets lighting and shader colour, leaving
            // alpha at a.
            e.f_20883_ = body;
            e.f_20884_ = bodyO;
            e.f_20885_ = head;
            e.f_20886_ = headO;
            e.m_146922_(ry);
            e.f_19859_ = ryO;
            e.m_146926_(rx);
            e.f_19860_ = rxO;
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            Lighting.m_84931_();
            RenderSystem.setShaderColor(1, 1, 1, a);
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        return ok;
    }

    /* ====================================================================
                            small vector art
       ==================================================================== */

    public static void ellipse(double cx, double cy, double rx, double ry,
                               double a0, double a1, double width, int color) {
        // About 9 chords per radian with at least 6: a full 2π sweep uses 56, a 0.5 rad arc uses
        // 6. No beginGlow or endGlow is called here.
        int n = Math.max(6, (int) (Math.abs(a1 - a0) * 9));
        double px = cx + Math.cos(a0) * rx, py = cy + Math.sin(a0) * ry;
        for (int i = 1; i <= n; i++) {
            double a = a0 + (a1 - a0) * i / n;
            double x = cx + Math.cos(a) * rx, y = cy + Math.sin(a) * ry;
            DefenseFx.line(px, py, x, y, width, color);
            px = x;
            py = y;
        }
    }

    /* ====================================================================
                                 embers
       ==================================================================== */

    /**
     * A manually ticked particle pool: free embers that drift and slow,
     * and inward embers that spiral into a core.
     */
    public static final class Embers {
        // x, y, vx, vy, age, life, color, rise, pull, inCx, inCy
        private final List<double[]> live = new ArrayList<>();
        /**
         * One generator shared by burst, ring and trickle and exposed through random().
         */
        private final Random random = new Random();
        /**
         * last < 0 marks that step has not run yet; carry keeps trickle's fractional ember count
         * between calls.
         */
        private double last = -1;
        private double carry;

        public double step(double t) {
            // dt is 0 on the first call or when t goes backwards, and capped at 0.05, so a pause
            // or reset never throws embers far in one step. last 1.00 and t 1.02 give 0.02; t 1.30
            // gives 0.05.
            double dt = last < 0 || t < last ? 0 : Math.min(0.05, t - last);
            last = t;
            // Walking backwards lets remove(i) drop an expired ember without skipping the next
            // one.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] p = live.get(i);
                p[4] += dt;
                if (p[4] >= p[5]) {
                    live.remove(i);
                } else if (p[8] > 0) { // inward spiral (vortex)
                    double dx = p[0] - p[9], dy = p[1] - p[10];
                    double r = Math.hypot(dx, dy);
                    double an = Math.atan2(dy, dx);
                    // spiral in: the radius closes faster with age and pull
                    r = Math.max(0, r - dt * (20 + 140 * p[4] / p[5]) * p[8]);
                    an += dt * (1.2 + 60 / Math.max(8, r)); // accelerates as it nears
                    p[0] = p[9] + Math.cos(an) * r;
                    p[1] = p[10] + Math.sin(an) * r;
                    // expires on reaching the core
                    if (r < 3) p[4] = p[5];
                } else {
                    // free ember: drifts, slows, and moves by its rise
                    p[2] *= Math.pow(0.2, dt);
                    p[3] *= Math.pow(0.2, dt);
                    p[0] += p[2] * dt;
                    p[1] += p[3] * dt + p[7] * dt;
                }
            }
            // Returns the clamped interval so callers can reuse the same dt.
            return dt;
        }

        public void emit(double x, double y, double vx, double vy, double life, int color, double rise) {
            // Capped at 260 live embers; further emits are dropped silently.
            if (live.size() < 260) {
                // pull 0 marks a free ember in step.
                live.add(new double[]{x, y, vx, vy, 0, life, color, rise, 0, 0, 0});
            }
        }

        /** An ember drawn into the vortex core. */
        public void inward(double x, double y, double cx, double cy, double life, int color, double pull) {
            if (live.size() < 260) {
                // A pull of 0 or less would make step treat this as a motionless free ember;
                // indices 9–10 hold the core it closes on.
                live.add(new double[]{x, y, 0, 0, 0, life, color, 0, pull, cx, cy});
            }
        }

        /** A radial burst of free embers. */
        public void burst(double x, double y, int n, double speed, int color) {
            for (int i = 0; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Speed varies from 0.25 to 1.25 times speed, life from 0.35 to 0.85, and rise is
                // fixed at 12.
                double v = speed * (0.25 + random.nextDouble());
                emit(x, y, Math.cos(a) * v, Math.sin(a) * v,
                        0.35 + random.nextDouble() * 0.5, color, 12);
            }
        }

        /** A ring of embers collapsing inward (vortex pull). */
        public void ring(double cx, double cy, double r, int n, int color, double pull) {
            for (int i = 0; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Start radius 0.9–1.3·r at a random angle, life 1–2.
                double rr = r * (0.9 + random.nextDouble() * 0.4);
                inward(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr, cx, cy,
                        1 + random.nextDouble(), color, pull);
            }
        }

        public void draw(double a) {
            for (double[] p : live) {
                // fade = sin(π·age/life) is 0 at birth, 1 at half life and 0 at the end; each
                // ember is a coloured 2.2 dot under a white 0.9 core, with no beginGlow or endGlow
                // here.
                double f = p[4] / p[5];
                int c = (int) p[6];
                double fade = Math.sin(Math.PI * Math.min(1, f));
                DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(c, 0.5 * fade * a));
                DefenseFx.dot(p[0], p[1], 0.9, DefenseFx.alpha(0xFFFFFFFF, 0.6 * fade * a));
            }
        }

        /** A steady inward trickle onto a vortex mouth. */
        public void trickle(double dt, double rate, double cx, double cy, double r, int color, double pull) {
            // Fractions carry across frames: rate 30 with dt 0.016 adds 0.48 per call, so an ember
            // leaves roughly every other frame and none are lost to rounding.
            carry += dt * rate;
            while (carry >= 1) {
                carry -= 1;
                double a = random.nextDouble() * Math.PI * 2;
                inward(cx + Math.cos(a) * r, cy + Math.sin(a) * r, cx, cy,
                        0.9 + random.nextDouble() * 0.6, color, pull);
            }
        }

        /**
         * Gives callers the pool's own generator so their random draws share its sequence.
         */
        public Random random() {
            return random;
        }
    }

    /**
     * CommandFx is never instantiated; Embers is the only type here that callers create.
     */
    private CommandFx() {
    }
}
