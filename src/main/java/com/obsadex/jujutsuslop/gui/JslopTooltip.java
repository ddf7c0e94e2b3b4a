package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import com.obsadex.jujutsuslop.HeavenlyRestrictionScreen;
import com.obsadex.jujutsuslop.client.GuiPreviewCommand;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Shared tooltip drawing for JJS GUI screens.
 *
 * Look:
 *   - near-opaque dark panel with a slate border and a faint inner edge
 *   - opaque backdrop, dark top band and an accent-coloured left rail
 *   - slide/fade-in animation, restarted for a new title or after a short gap
 *   - title line set off by a hairline divider, body in the theme text colour
 *   - corner marks on the outer and inner frame
 *
 * Also offers a small "[?]" indicator, a header hover wash and hover underlines.
 * Body paragraphs are word-wrapped to a fixed width; the panel width is fixed and
 * its height follows the wrapped content.
 */
public final class JslopTooltip {
    private JslopTooltip() {}

    private static final int TIP_W = 220;
    private static final int PAD   = 8;

    // ── Theme palette ───────────────────────────────────────────────────────
    private static final int COL_BG            = 0xFF07111F;   // near-opaque dark fill
    private static final int COL_BORDER        = 0xFF46617C;   // slate outline
    private static final int COL_BORDER_INNER  = 0xFF263E54;   // inner edge just inside the outline
    private static final int COL_TITLE         = 0xFFD0D8F0;   // pale title
    private static final int COL_BODY          = 0xFFB7C6D8;   // theme text
    private static final int COL_SEP           = 0xFF141422;   // title/desc divider
    
    private static final int COL_CORNER        = 0xFF8AC8DB;   // outer corner marks
    private static final int COL_CORNER_DIM    = 0xFF2A2A40;   // inner corner marks

    // ── Animation ───────────────────────────────────────────────────────────
    private static final int FADE_MS = 180;   // slide/fade-in duration

    // ── Appearance tracking (a single slot for the current tooltip) ──
    private static int  lastTooltipId  = 0;
    private static long tooltipShowMs  = 0L;
    private static long lastRenderMs   = 0L;
    /**
     * A gap longer than 80 ms between renders counts as a fresh hover and replays the slide-in,
     * even for the same title.
     */
    private static final long REAPPEAR_THRESHOLD = 80L;

    /**
     * Draw a floating JJS tooltip at an explicit mouse position.
     *
     * The tooltip is placed to the right of the cursor, flipped to the left when it
     * would overflow, and clamped vertically to the screen.
     *
     * @param accentColor  colour of the left rail
     * @param title        title line (e.g. a cell/move name)
     * @param bodyParagraphs one or more word-wrapped body paragraphs
     */
    public static void render(GuiGraphics g, int mx, int my, int screenW, int screenH,
                              int accentColor, String title, String... bodyParagraphs) {
        Screen current = GuiPreviewCommand.displayedScreen(Minecraft.m_91087_().f_91080_);
        // These screens draw under a transformed pose, so the passed bounds are recomputed as
        // (window size - translation) / scale. For example, (480 - 40) / 2 gives 220.
        if (current instanceof AdvancedJujutsuScreen || current instanceof HeavenlyRestrictionScreen
                || current instanceof KeybindScreen || current instanceof AbilityWheelConfigScreen) {
            // Express the screen bounds in the current pose's coordinate space
            Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
            screenW = (int) ((Minecraft.m_91087_().m_91268_().m_85445_() - pose.m30()) / pose.m00());
            screenH = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - pose.m31()) / pose.m11());
        }
        // Flush pending draws, then lift the tooltip above everything else.
        g.m_280091_().m_109911_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);

        // ── Animation: reset slide on a new tooltip id (or a fresh hover after a gap) ──
        int tooltipId = title.hashCode();
        long now = System.currentTimeMillis();
        if (tooltipId != lastTooltipId || (now - lastRenderMs) > REAPPEAR_THRESHOLD) {
            lastTooltipId = tooltipId;
            tooltipShowMs = now;
        }
        lastRenderMs = now;
        // 0 -> 1 over FADE_MS, ease-out for a snappy pop.
        float fadeT = easeOut(Math.min(1f, (now - tooltipShowMs) / (float) FADE_MS));

        Font font = Minecraft.m_91087_().f_91062_;
        // Pre-wrap each body paragraph so the panel height follows the real lines.
        ArrayList<FormattedCharSequence> sizedLines = new ArrayList<>();
        for (int pi = 0; pi < bodyParagraphs.length; pi++) {
            // A null entry marks a paragraph gap. It adds one line height with no extra spacing,
            // and the height loop and the draw loop both rely on this.
            if (pi > 0) sizedLines.add(null); // paragraph gap marker
            sizedLines.addAll(font.m_92923_(Component.m_237113_(bodyParagraphs[pi]), TIP_W));
        }

        // ── Size the panel from the actual wrapped content ──
        int titleH = font.f_92710_;
        int bodyH  = 0;
        for (FormattedCharSequence ln : sizedLines) {
            // Each text line adds font height + 2, and a gap adds font height. With a 9px font,
            // two lines and one gap give 29.
            bodyH += ln == null ? font.f_92710_ : (font.f_92710_ + 2);
        }
        // Worked example with a 9px font and two body lines: 8 + 9 + 6 + 22 + 8 = 53px high. Width
        // is always 236.
        int h = PAD + titleH + 6 + bodyH + PAD;
        int w = TIP_W + PAD * 2;

        // ── Position: right of the cursor, kept on-screen ──
        int x = mx + 14, y = my;
        // If it overflows the right edge, flip to the left of the cursor.
        if (x + w > screenW - 4) x = mx - w - 8;
        // Clamp vertically to the screen.
        if (y + h > screenH - 4) y = screenH - 4 - h;
        // This runs after the bottom clamp, so a card taller than the screen stays pinned to the
        // top and overflows the bottom.
        if (y < 2) y = 2;
        // The card starts 6px low and rises to its resting y as fadeT reaches 1. It can therefore
        // briefly dip below the bottom clamp.
        y += (int) ((1f - fadeT) * 6);   // rise a few px into place

        int ex = x + w, ey = y + h;

        // ── Card layers (all fade with the alpha so the slide reads smoothly) ──
        // Opaque backdrop slightly larger than the card
        g.m_280509_(x - 2, y - 2, ex + 2, ey + 2, 0xFF000000);
        // ── Frame ──
        // faint outer outline
        drawOutline(g, x - 1, y - 1, ex + 1, ey + 1, fade(0x18303050, fadeT));
        // border
        drawOutline(g, x,     y,     ex,       ey,     fade(COL_BORDER, fadeT));
        // faint inner edge
        drawOutline(g, x + 1, y + 1, ex - 1,   ey - 1, fade(COL_BORDER_INNER, fadeT));
        // body fill
        g.m_280509_(x + 1, y + 1, ex - 1, ey - 1, fade(COL_BG, fadeT));

        // ── Dark top band, then the left rail in the accent colour ──
        g.m_280509_(x + 1, y + 1, ex - 1, y + 3, fade(0x22000000, fadeT));
        // The accent's alpha is dropped and replaced with 0x30, giving a faint 2px rail. The
        // full-alpha accent is then drawn as a 1px line on top.
        int acc = accentColor & 0x00FFFFFF;
        g.m_280509_(x, y + 2, x + 2, ey - 2, fade(acc | 0x30000000, fadeT));
        g.m_280509_(x, y + 2, x + 1, ey - 2, fade(accentColor, fadeT));

        // ── Corner marks: bright outer marks + dim inner marks ──
        drawCornerMark(g, x,      y,      false, false, fade(COL_CORNER, fadeT), 8);
        drawCornerMark(g, ex,     y,      true,  false, fade(COL_CORNER, fadeT), 8);
        drawCornerMark(g, x,      ey,     false, true,  fade(COL_CORNER, fadeT), 8);
        drawCornerMark(g, ex,     ey,     true,  true,  fade(COL_CORNER, fadeT), 8);
        drawCornerMark(g, x + 3,  y + 3,  false, false, fade(COL_CORNER_DIM, fadeT), 5);
        drawCornerMark(g, ex - 3, y + 3,  true,  false, fade(COL_CORNER_DIM, fadeT), 5);
        drawCornerMark(g, x + 3,  ey - 3, false, true,  fade(COL_CORNER_DIM, fadeT), 5);
        drawCornerMark(g, ex - 3, ey - 3, true,  true,  fade(COL_CORNER_DIM, fadeT), 5);

        // ── Content ──
        g.m_280091_().m_109911_();   // draw the card before the text

        // Title
        int cy = y + PAD;
        g.m_280056_(font, title, x + PAD, cy, fade(COL_TITLE, fadeT), false);
        cy += titleH + 3;

        // Divider
        g.m_280509_(x + PAD / 2, cy, ex - PAD / 2, cy + 1, fade(COL_SEP, fadeT));
        cy += 5;

        // Body - draw pre-wrapped lines (paragraph gaps surface as null sentinels).
        for (FormattedCharSequence ln : sizedLines) {
            if (ln == null) { cy += font.f_92710_; continue; }
            g.m_280648_(font, ln, x + PAD, cy, fade(COL_BODY, fadeT));
            cy += font.f_92710_ + 2;
        }

        g.m_280091_().m_109911_();
        g.m_280168_().m_85849_();
    }

    /** Draw a small clickable "?" info affordance (bounces softly when hovered). */
    public static void drawIndicator(GuiGraphics g, int x, int y, boolean hovered, int accentColor) {
        int bob = hovered ? (int) (Math.sin(System.currentTimeMillis() * 0.004) * 2.0) : 0;
        g.m_280056_(Minecraft.m_91087_().f_91062_, "[?]", x, y + bob, accentColor, false);
    }

    /** Width of the "[?]" indicator (for placing it after a banner/header). */
    public static int indicatorWidth(Font font) {
        return font.m_92895_("[?]");
    }

    /** Subtle hover wash behind a banner/header. */
    public static void drawHeaderHover(GuiGraphics g, int x, int y, int w, int h, boolean hovered) {
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h, hovered ? 0x0CAAAACC : 0x06AAAACC);
    }

    /** Hover highlight + underline for a centered label. */
    public static void drawCenteredUnderline(GuiGraphics g, Font font, Component label, int centerX, int y, boolean hovered, int col) {
        int tw = font.m_92852_(label) / 2;
        int underline = y + font.f_92710_ + 1;
        // When not hovered, the underline keeps its RGB but uses alpha 0x3C, whatever alpha col
        // had.
        int uCol = hovered ? col : (col & 0x00FFFFFF) | 0x3C000000;
        g.m_280509_(centerX - tw, underline, centerX + tw, underline + 1, uCol);
    }

    /** Hover highlight + underline for a left-aligned label (dropdowns / section headers). */
    public static void drawLeftUnderline(GuiGraphics g, Font font, String label, int x, int y, boolean hovered, int col) {
        int underline = y + font.f_92710_ + 1;
        int uCol = hovered ? col : (col & 0x00FFFFFF) | 0x3C000000;
        g.m_280509_(x, underline, x + font.m_92895_(label), underline + 1, uCol);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** 1px rectangle outline. */
    private static void drawOutline(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        g.m_280509_(x1, y1, x2, y1 + 1, col);
        g.m_280509_(x1, y2 - 1, x2, y2, col);
        g.m_280509_(x1, y1, x1 + 1, y2, col);
        g.m_280509_(x2 - 1, y1, x2, y2, col);
    }

    /**
     * L-shaped corner mark at (x, y). flipX/flipY orient the L toward the card interior.
     */
    private static void drawCornerMark(GuiGraphics g, int x, int y, boolean flipX, boolean flipY, int col, int len) {
        int hx1 = flipX ? x - len + 1 : x;
        int hx2 = flipX ? x + 1 : x + len;
        int hy1 = flipY ? y - 1 : y;
        int hy2 = flipY ? y + 1 : y + 2;
        g.m_280509_(hx1, hy1, hx2, hy2, col);
        int vx1 = flipX ? x - 1 : x;
        int vx2 = flipX ? x + 1 : x + 2;
        int vy1 = flipY ? y - len + 1 : y;
        int vy2 = flipY ? y + 1 : y + len;
        g.m_280509_(vx1, vy1, vx2, vy2, col);
    }

    /** Scale an ARGB colour's alpha channel by t (0..1). */
    private static int fade(int argb, float t) {
        // Only alpha is scaled, so 0xFF at t=0.5 gives 127, while RGB is kept. Colours with low
        // alpha, such as 0x18, stay faint.
        int al = (argb >>> 24) & 0xFF;
        int na = (int) (al * t);
        return (na << 24) | (argb & 0x00FFFFFF);
    }

    private static float easeOut(float t) {
        // Quadratic ease-out: fast at the start, slowing toward 1. The input must be in 0..1,
        // which the caller ensures with min().
        return 1f - (1f - t) * (1f - t);
    }
}
