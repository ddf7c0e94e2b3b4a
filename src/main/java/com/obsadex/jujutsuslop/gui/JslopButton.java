package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Reusable button matching the JJS GUI styling.
 *
 * Default state: near-opaque dark fill with a slate outline. Text is muted grey-blue.
 * Hover: outline and fill brighten, text brightens, and a top accent line plus a
 * moving highlight appear. Optional per-instance color overrides via {@link #jslopBuilder}.
 * Long text auto-scrolls horizontally on hover.
 */
public class JslopButton extends Button {
    // ── Cool slate/blue palette ───────────────────────────────────────────
    private static final int COL_FILL            = 0xE8091424;   // near-opaque dark navy
    private static final int COL_FILL_HOVER      = 0xF0152A40;   // lighter navy hover fill
    private static final int COL_FILL_DISABLED   = 0x44060610;
    private static final int COL_BORDER          = 0xFF34516D;   // slate blue
    private static final int COL_BORDER_HOVER    = 0xFF88CDDF;   // light cyan
    private static final int COL_BORDER_DIM      = 0x2A141420;
    private static final int COL_TOP_ACCENT      = 0xFF9BDEEC;
    private static final int COL_TEXT            = 0xFFB7CCDD;   // muted grey-blue
    private static final int COL_TEXT_HOVER      = 0xFFF1F4FF;   // bright
    private static final int COL_TEXT_DISABLED   = 0xFF6D7A91;

    private static final int TEXT_PAD = 6;

    // ── Per-instance color overrides (null = use defaults) ──────────────────
    private Integer overrideBorder         = null;
    private Integer overrideBorderHover    = null;
    private Integer overrideFill           = null;
    private Integer overrideFillHover      = null;
    private Integer overrideTopAccent      = null;

    /** Apply custom colors to this button instance. */
    void applyColors(int border, int borderHover, int fill, int fillHover, int topAccent) {
        this.overrideBorder      = border;
        this.overrideBorderHover = borderHover;
        this.overrideFill        = fill;
        this.overrideFillHover   = fillHover;
        this.overrideTopAccent   = topAccent;
    }

    // ── Hover tracking (scroll offset for long text) ─────────────────────────
    private int  scrollOffset    = 0;
    private int  scrollPauseTick = 0;
    /**
     * Pause lengths are counted in tick() calls. The pause at the far end lasts SCROLL_PAUSE
     * ticks, and the pause after snapping back lasts half of that.
     */
    private static final int SCROLL_PAUSE = 28;   // ticks to pause at ends
    private static final int SCROLL_SPEED = 1;    // px per tick

    protected JslopButton(int x, int y, int w, int h, Component label, OnPress onPress) {
        super(x, y, w, h, label, onPress, f_252438_);
    }

    public static Builder jslopBuilder(Component label, OnPress onPress) {
        return new Builder(label, onPress);
    }

    // ── Tick: drive the scroll animation ─────────────────────────────────────
    public void tick() {
        Font font = Minecraft.m_91087_().f_91062_;
        String label = m_6035_().getString();
        int availW = m_5711_() - TEXT_PAD * 2;
        int labelW = font.m_92895_(label);
        boolean hovered = m_274382_();

        // Scrolling runs only while the button is hovered and the label is wider than the padded
        // area. For example, w=150 leaves 138px, so a 160px label scrolls by up to 22px.
        if (hovered && labelW > availW) {
            int maxScroll = labelW - availW;
            if (scrollPauseTick > 0) {
                scrollPauseTick--;
                // Snapping back happens only on the tick the end pause runs out. Otherwise the
                // counter would also reset the offset during the restart pause, when the offset is
                // already 0.
                if (scrollPauseTick == 0 && scrollOffset >= maxScroll) {
                    // paused at end, about to snap back to start
                    scrollOffset = 0;
                    scrollPauseTick = SCROLL_PAUSE / 2; // pause before re-starting
                }
            } else {
                scrollOffset += SCROLL_SPEED;
                if (scrollOffset >= maxScroll) {
                    // The offset is clamped so the label's right edge lines up exactly with the
                    // padded right edge before the pause.
                    scrollOffset = maxScroll;
                    scrollPauseTick = SCROLL_PAUSE;
                }
            }
        } else {
            // Leaving hover or shrinking the label resets the animation, so the next hover starts
            // again from the left.
            scrollOffset = 0;
            scrollPauseTick = 0;
        }
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An inactive button never counts as hovered, so it gets no hover colours, accent line or
        // highlight.
        boolean hovered  = m_274382_() && m_142518_();
        boolean disabled = !m_142518_();

        int fill = disabled ? COL_FILL_DISABLED
                : hovered  ? (overrideFillHover != null ? overrideFillHover : COL_FILL_HOVER)
                : (overrideFill != null ? overrideFill : COL_FILL);
        int border = disabled ? COL_BORDER_DIM
                : hovered  ? (overrideBorderHover != null ? overrideBorderHover : COL_BORDER_HOVER)
                : (overrideBorder != null ? overrideBorder : COL_BORDER);
        // The top accent colour has no disabled variant. It is only used while hovered and
        // enabled.
        int topAccent = overrideTopAccent != null ? overrideTopAccent : COL_TOP_ACCENT;
        int textColor = disabled ? COL_TEXT_DISABLED : hovered ? COL_TEXT_HOVER : COL_TEXT;

        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();

        // Fill
        g.m_280509_(x, y, x + w, y + h, fill);

        // 1px border
        g.m_280509_(x,         y,         x + w, y + 1,     border);
        g.m_280509_(x,         y + h - 1, x + w, y + h,     border);
        g.m_280509_(x,         y,         x + 1, y + h,     border);
        g.m_280509_(x + w - 1, y,         x + w, y + h,     border);

        // Top accent line on hover
        if (hovered && !disabled) {
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, topAccent);
        }

        // Short accent along the bottom-left edge, plus a moving highlight on the top edge when hovered
        if (!disabled) {
            double time = CelestialUi.time();
            // The bottom accent and moving highlight follow the border-hover override when one is
            // set, so themed buttons stay in one colour family.
            int accent = overrideBorderHover != null ? overrideBorderHover : 0xFF8ADCEB;
            // The bottom-left accent is at most 10px long, for example from x+2 to x+12 when w=40.
            // The min() keeps it 1px inside the right edge on narrow buttons.
            g.m_280509_(x + 2, y + h - 2, x + Math.min(w - 2, 12 ), y + h - 1,
                    CelestialUi.a(accent, hovered ? 0.80D : 0.25D));
            if (hovered) {
                // The highlight sweeps left to right once per 1/0.24 units of CelestialUi.time(),
                // then jumps back. max(1, w-8) keeps the travel span positive on very small
                // buttons.
                int lead = x + 3 + (int) (((time * 0.24D) % 1.0D) * Math.max(1, w - 8));
                g.m_280509_(lead, y, Math.min(x + w - 2, lead + 6), y + 1, CelestialUi.a(accent, 0.90D));
            }
        }

        // Text — centred if it fits, otherwise drawn from the left at the scroll offset
        Font font = Minecraft.m_91087_().f_91062_;
        String label = m_6035_().getString();
        // Same padded width as tick() uses. Both must agree, or the scroll limit will not match
        // where the text is clipped.
        int availW = w - TEXT_PAD * 2;
        int labelW = font.m_92895_(label);
        int ty = y + h / 2 - font.f_92710_ / 2;

        // Clip to the padded button bounds
        CelestialUi.clip(g, x + TEXT_PAD, y, x + w - TEXT_PAD, y + h);

        if (labelW <= availW) {
            // fits — always centred
            g.m_280056_(font, label, x + w / 2 - labelW / 2, ty, textColor, false);
        } else {
            // too long — draw at scrolled offset
            g.m_280056_(font, label,
                    x + TEXT_PAD - scrollOffset, ty,
                    textColor, false);
        }

        g.m_280618_();
    }

    /** Truncate single-line text to a pixel width, appending an ellipsis. */
    public static String truncate(Font font, String s, int maxPx) {
        // Text that already fits comes back unchanged, with no ellipsis. If even "..." is wider
        // than maxPx, the loop empties the string and "..." is returned anyway, wider than maxPx.
        if (font.m_92895_(s) <= maxPx) return s;
        String ell = "...";
        int ellW = font.m_92895_(ell);
        while (!s.isEmpty() && font.m_92895_(s) + ellW > maxPx) s = s.substring(0, s.length() - 1);
        return s + ell;
    }

    // ── Builder ───────────────────────────────────────────────────────────────
    public static class Builder {
        private final Component label;
        private final OnPress onPress;
        /**
         * Default size is 150x18 when bounds() is never called.
         */
        private int x, y, w = 150, h = 18;
        private Integer border        = null;
        private Integer borderHover   = null;
        private Integer fill          = null;
        private Integer fillHover     = null;
        private Integer topAccent     = null;

        public Builder(Component label, OnPress onPress) {
            this.label = label; this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w = w; this.h = h; return this;
        }

        public Builder colors(int border, int borderHover, int fill, int fillHover, int topAccent) {
            this.border = border; this.borderHover = borderHover;
            this.fill   = fill;   this.fillHover   = fillHover;
            this.topAccent = topAccent;
            return this;
        }

        public JslopButton build() {
            JslopButton btn = new JslopButton(x, y, w, h, label, onPress);
            // Only border is checked because colors() sets all five values together. Without a
            // colors() call, every override stays null and the class defaults apply.
            if (border != null)
                btn.applyColors(border, borderHover, fill, fillHover, topAccent);
            return btn;
        }
    }
}
