/*
 * Stateless static helpers that mission screens call each frame, turning a progress or
 * elapsed-time value into GUI-space positions and alphas. The easing helpers feed the text, stamp,
 * glint and band effects; spacedCentered builds on spacedWidth and spaced, and torn layers up to
 * three spaced passes. Colors are ARGB ints whose top byte scales every derived alpha. Random
 * effects reseed from their inputs on each call, so the same inputs draw the same pattern.
 */
package com.obsadex.jujutsuslop.client.mission;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

import org.joml.Matrix4f;

/**
 * Shared drawing/timing helpers for missions. Everything is GUI-space pixel
 * math.
 */
public final class MissionUi {
    private MissionUi() {}

    /**
     * Hermite smoothstep: x is mapped linearly onto [a, b], clamped to 0..1, then shaped as
     * 3v²−2v³. For example, a=0, b=2, x=0.5 gives v=0.25 and a result of 0.15625.
     */
    public static double smooth(double a, double b, double x) {
        double v = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return v * v * (3 - 2 * v);
    }

    public static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    public static void sound(SoundEvent s, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(s, pitch, volume));
    }

    /** A quad of the given size drawn with a custom shader. */
    public static void shaderQuad(GuiGraphics g, ShaderInstance shader, int w, int h, boolean blend,
                                  Consumer<ShaderInstance> uniforms) {
        g.m_280262_();
        // Vertices are transformed by the current pose matrix, so callers position and scale the
        // quad by translating the pose before calling.
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Uniforms are set before the shader is bound and the quad is drawn, so the callback sees
        // the shader instance it will render with.
        uniforms.accept(shader);
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        if (blend) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85817_);
        // UV (0,0) sits at the origin corner and (1,1) at (w, h), so the shader receives
        // coordinates normalized across the whole quad whatever its pixel size.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Blending and depth testing are always switched back on afterwards, so blend=false only
        // affects this quad.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * The alpha byte is ignored; for example, 0x80FF8000 gives [1.0, 0.502, 0.0].
     */
    public static float[] rgb(int color) {
        return new float[]{ ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f };
    }

    /** Scaled width of text drawn with per-glyph spacing. */
    public static int spacedWidth(Font font, String s, double spacing, double scale) {
        // Adds spacing after every glyph, then subtracts the one trailing gap. For example, glyph
        // widths 5 and 6 with spacing 1 and scale 2 give (5+1+6+1−1)×2 = 24. An empty string
        // yields 0.
        double w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.m_92895_(s.substring(i, i + 1)) + spacing;
        }
        return (int) ((w - (s.isEmpty() ? 0 : spacing)) * scale);
    }

    /** Draws text with per-glyph spacing and a staggered per-glyph reveal (0..1); returns the drawn width. */
    public static int spaced(GuiGraphics g, Font font, String s, double x, double y, int color,
                             double spacing, double scale, double reveal) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0.0);
        g.m_280168_().m_85841_((float) scale, (float) scale, 1.0f);
        double cx = 0.0;
        // Unsigned shift, so a top byte of 0xFF gives 1.0 instead of a negative value.
        double base = (color >>> 24) / 255.0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            String ch = s.substring(i, i + 1);
            // Glyph i starts appearing once reveal·n·1.15 passes i and is fully opaque one unit
            // later. The 1.15 factor lets the last glyph finish early: with n=4 it is full at
            // reveal ≈ 0.87.
            double t = Math.max(0.0, Math.min(1.0, reveal * n * 1.15 - i));
            // Nearly invisible glyphs are skipped, but the pen still advances below so later
            // glyphs never shift.
            if (t * base > 0.03) {
                g.m_280056_(font, ch, (int) Math.round(cx), 0, DefenseFx.alpha(color, t * base), false);
            }
            cx += font.m_92895_(ch) + spacing;
        }
        g.m_280168_().m_85849_();
        // Unlike spacedWidth, the returned width still includes the trailing spacing.
        return (int) (cx * scale);
    }

    public static int spacedCentered(GuiGraphics g, Font font, String s, double cx, double y, int color,
                                     double spacing, double scale, double reveal) {
        // spacedWidth is already scaled, so half of it is subtracted directly in GUI pixels.
        return spaced(g, font, s, cx - spacedWidth(font, s, spacing, scale) / 2.0, y, color, spacing, scale, reveal);
    }

    private static final String NOISE = "ABCDEFGHJKMNPRSTVWXYZ0123456789#/<>";

    /**
     * Scramble-settle text: each char cycles noise glyphs until its settle
     * time (staggered), then holds the real char. {@code t} is elapsed time.
     */
    public static String resolve(String s, double t, double perChar) {
        // Each returned string has the same length as s, so positions stay stable while characters
        // settle.
        if (t <= 0) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character i settles at 0.30 + perChar·i. For example, perChar=0.05 and i=10 give
            // 0.80: blank until 0.35, noise from 0.35 to 0.80, then the real character.
            double settle = 0.30 + perChar * i;
            // Spaces are never scrambled, so word gaps hold still during the effect.
            if (c == ' ' || t > settle) {
                out.append(c);
            } else if (t > settle - 0.45) {
                // The index advances 30 steps per unit of t and is offset by 7 per position, so
                // neighbouring characters show different noise.
                out.append(NOISE.charAt((int) ((t * 30 + i * 7) % NOISE.length())));
            } else {
                out.append(' ');
            }
        }
        return out.toString();
    }

    /** Word-wrap to a pixel width. */
    public static List<String> wrap(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces; repeated spaces produce empty words, which are kept as extra
        // gaps.
        for (String word : text.split(" ")) {
            // A word wider than width on its own still goes onto its own line unbroken. Empty text
            // yields an empty list.
            if (line.length() > 0 && font.m_92895_(line + " " + word) > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Specular glint sweeping a bar, positioned by phase {@code u} in (0, 1). */
    public static void glint(GuiGraphics g, double x, double y, double w, double h, double u) {
        if (u <= 0 || u >= 1) return;
        DefenseFx.beginGlow(g);
        // The sweep runs from 20 px left of the bar to 20 px past its right end, so the glint
        // enters and leaves off the bar.
        double sx = x - 20 + u * (w + 40);
        // Slanted stroke whose alpha follows sin(πu), peaking at 0.22 at mid-sweep.
        DefenseFx.line(sx - h * 0.4, y + h, sx + h * 0.4, y - 2, h * 0.9,
                DefenseFx.alpha(0xFFFFFFFF, 0.22 * Math.sin(u * Math.PI)));
        DefenseFx.endGlow();
    }

    /**
     * A stamped seal: starts oversized, slams down with a glow flash,
     * settles with a subtle wobble, holds. Drawn with {@code split > 0} as
     * two split halves.
     */
    public static void seal(GuiGraphics g, Font font, double x, double y, double u, String glyph,
                            int color, double rotation, int seed, double split, double size) {
        if (u < 0) return;
        // For the first 0.16 of u, the scale drops from 2.4 toward 1.0 via DefenseFx.ease. After
        // that comes a damped wobble of amplitude 0.05 that starts at exactly 1.0 and decays with
        // exp(−12·Δu).
        double stamp = u < 0.16 ? 2.4 - 1.4 * DefenseFx.ease(u / 0.16)
                : 1.0 + 0.05 * Math.exp(-(u - 0.16) * 12) * Math.sin((u - 0.16) * 45);
        double s = stamp * size;
        // Fades in over the first 0.08 of u, scaled by the color's own alpha.
        double a = Math.min(1.0, u / 0.08) * ((color >>> 24) / 255.0);
        // Half-extent of the seal in unscaled units; the square spans −19..19.
        int R = 19;
        // Two halves when splitting, one full pass otherwise. Split seams
        // are crisp pixel steps, never a rotated hairline.
        int passes = split > 0 ? 2 : 1;
        for (int half = 0; half < passes; half++) {
            // The halves move apart in opposite directions, by 4·split horizontally and 2.4·split
            // vertically, and counter-rotate by 0.12·split.
            double off = split * 4.0 * (half == 0 ? -1 : 1);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x + off, y + off * 0.6, 0.0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (rotation + (split > 0 ? (half == 0 ? -1 : 1) * split * 0.12 : 0))));
            g.m_280168_().m_85841_((float) s, (float) s, 1.0f);
            if (split > 0) {
                // Crisp pixel split along a zigzag seam.
                for (int yy = -R; yy < R; yy++) {
                    // Seam column for this row: a slanted line with a sine wobble, giving the
                    // zigzag.
                    double cy = -yy * 0.55 + Math.sin(yy * 1.7) * 2.0;
                    for (int xx = -R; xx < R; xx += 2) {
                        // Cells left of the seam belong to the first half and the rest to the
                        // second, so the two passes tile the square without overlap.
                        boolean upper = xx < cy;
                        if (upper == (half == 0)) {
                            // Rim cells roughly trace the outer and inner borders of the unsplit
                            // seal; all other cells get dark fill.
                            boolean rim = Math.abs(xx) >= R - 3 || Math.abs(yy) >= R - 3
                                    || (Math.abs(xx) >= R - 7 && Math.abs(xx) <= R - 6)
                                    || (Math.abs(yy) >= R - 7 && Math.abs(yy) <= R - 6);
                            g.m_280509_(xx, yy, xx + 2, yy + 1,
                                    rim ? DefenseFx.alpha(color, a) : DefenseFx.alpha(0xFF080406, 0.85 * a));
                        }
                    }
                }
            } else {
                // The seal itself: filled square, thick outer edge, thin inner edge.
                g.m_280509_(-R, -R, R, R, DefenseFx.alpha(color, 0.16 * a));
                g.m_280509_(-R, -R, R, -R + 3, DefenseFx.alpha(color, 0.95 * a));
                g.m_280509_(-R, R - 3, R, R, DefenseFx.alpha(color, 0.95 * a));
                g.m_280509_(-R, -R, -R + 3, R, DefenseFx.alpha(color, 0.95 * a));
                g.m_280509_(R - 3, -R, R, R, DefenseFx.alpha(color, 0.95 * a));
                g.m_280509_(-R + 5, -R + 5, R - 5, -R + 6, DefenseFx.alpha(color, 0.80 * a));
                g.m_280509_(-R + 5, R - 6, R - 5, R - 5, DefenseFx.alpha(color, 0.80 * a));
                g.m_280509_(-R + 5, -R + 5, -R + 6, R - 5, DefenseFx.alpha(color, 0.80 * a));
                g.m_280509_(R - 6, -R + 5, R - 5, R - 5, DefenseFx.alpha(color, 0.80 * a));
                // Inner diamond runes.
                TechniqueSigilArt.stroke(g, 0, -13, 13, 0, 1.4, DefenseFx.alpha(color, 0.60 * a));
                TechniqueSigilArt.stroke(g, 13, 0, 0, 13, 1.4, DefenseFx.alpha(color, 0.60 * a));
                TechniqueSigilArt.stroke(g, 0, 13, -13, 0, 1.4, DefenseFx.alpha(color, 0.60 * a));
                TechniqueSigilArt.stroke(g, -13, 0, 0, -13, 1.4, DefenseFx.alpha(color, 0.60 * a));
                g.m_280168_().m_85836_();
                g.m_280168_().m_85841_(1.7f, 1.7f, 1.0f);
                g.m_280056_(font, glyph, -font.m_92895_(glyph) / 2, -4, DefenseFx.alpha(0xFFFFEDE6, a), false);
                g.m_280168_().m_85849_();
                // Ink wear: sparse gouges so it looks stamped, not vectored.
                Random r = new Random(seed * 17L + 5L);
                for (int i = 0; i < 26; i++) {
                    int px = r.nextInt(2 * R) - R;
                    int py = r.nextInt(2 * R) - R;
                    g.m_280509_(px, py, px + 1 + r.nextInt(2), py + 1, 0xC0050608);
                }
            }
            g.m_280168_().m_85849_();
        }
        // Expanding, fading impact glow.
        if (u < 0.50) {
            DefenseFx.beginGlow(g);
            double ring = 52 * size * (1 + u * 2.0);
            DefenseFx.dot(x, y, ring, DefenseFx.alpha(color, 0.38 * (1 - u / 0.5) * ((color >>> 24) / 255.0)));
            DefenseFx.endGlow();
        }
    }

    /**
     * Torn title text: a decaying chromatic split (red right, blue left)
     * with random jitter and slice bars, settling as {@code u} grows.
     */
    public static void torn(GuiGraphics g, Font font, String s, double x, double y, double u,
                            int color, double spacing, double scale) {
        if (u <= 0) return;
        // tear falls linearly from 1 at u=0 to 0 at u=0.8, and every offset and slice below is
        // scaled by it.
        double tear = Math.max(0.0, 1.0 - u / 0.8);
        // The seed changes only 24 times per unit of u, so the jitter steps instead of changing
        // every frame. The string hash gives different titles different patterns.
        Random r = new Random((long) (u * 24) + s.hashCode());
        if (tear > 0) {
            // The red ghost sits right and the cyan ghost left, each fully revealed and faded by
            // tear.
            spaced(g, font, s, x + 6 * tear + r.nextGaussian() * 3 * tear, y,
                    DefenseFx.alpha(0xFFFF2030, 0.8 * tear * ((color >>> 24) / 255.0)), spacing, scale, 1.0);
            spaced(g, font, s, x - 6 * tear + r.nextGaussian() * 3 * tear, y,
                    DefenseFx.alpha(0xFF30E0FF, 0.6 * tear * ((color >>> 24) / 255.0)), spacing, scale, 1.0);
        }
        // Stable-ish body with a touch of the same drift.
        g.m_280168_().m_85836_();
        // Draws from the same Random in a fixed order; adding or removing a draw earlier shifts
        // every later jitter and slice.
        g.m_280168_().m_85837_(r.nextGaussian() * 4 * tear, 0, 0);
        // The body fades in over the first 0.12 of u.
        spaced(g, font, s, x, y, DefenseFx.alpha(color, Math.min(1.0, u / 0.12) * ((color >>> 24) / 255.0)),
                spacing, scale, 1.0);
        g.m_280168_().m_85849_();
        // Tear slices across the title band.
        if (tear > 0.2) {
            int tw = spacedWidth(font, s, spacing, scale);
            for (int i = 0; i < 4; i++) {
                // Four slices at random heights within a 9·scale band, extending 16 px past each
                // end of the text.
                int sy = (int) (y + r.nextDouble() * 9 * scale);
                int sh = 1 + r.nextInt(3);
                g.m_280509_((int) x - 16, sy, (int) (x + tw + 16), sy + sh,
                        DefenseFx.alpha(r.nextBoolean() ? 0xFFFF2030 : 0xFF000000, 0.45 * tear));
            }
        }
    }

    /**
     * Soft darkening over a horizontal band: pixel columns whose darkness
     * peaks in the middle and falls off to the sides, each with faded top
     * and bottom edges.
     */
    public static void softBand(GuiGraphics g, double x0, double x1, double y0, double y1, double strength) {
        // Uses at least 40 columns, otherwise one per 2 px of width.
        int cols = Math.max(40, (int) ((x1 - x0) / 2));
        int fade = 18;
        double w = (x1 - x0) / cols;
        for (int i = 0; i < cols; i++) {
            double u = ((i + 0.5) / cols) * 2 - 1;
            // Weight (1−u²)^1.5 is 1 at the center and 0 at the edges; for example, u=0.5 gives
            // about 0.65.
            double k = Math.pow(1 - u * u, 1.5);
            int a = (int) (255 * strength * k);
            // Columns with an alpha of 2 or less are skipped.
            if (a <= 2) continue;
            // Both edges are floored from the same formula, so adjacent columns share borders with
            // no gaps or overlaps.
            int xa = (int) Math.floor(x0 + i * w);
            int xb = (int) Math.floor(x0 + (i + 1) * w);
            // Black at alpha a, with 18 px gradients from transparent at the top and back to
            // transparent at the bottom.
            g.m_280024_(xa, (int) y0, xb, (int) y0 + fade, 0x00000000, a << 24);
            g.m_280509_(xa, (int) y0 + fade, xb, (int) y1 - fade, a << 24);
            g.m_280024_(xa, (int) y1 - fade, xb, (int) y1, a << 24, 0x00000000);
        }
    }

    /** Animated letterbox bars (top and bottom), height eased by {@code amount}. */
    public static int letterbox(GuiGraphics g, int w, int h, double amount, int bar) {
        // The returned height lets callers shift their content clear of the bars.
        int b = (int) Math.round(bar * DefenseFx.ease(amount));
        if (b > 0) {
            g.m_280509_(0, 0, w, b, 0xFF000000);
            g.m_280509_(0, h - b, w, h, 0xFF000000);
        }
        return b;
    }
}
