/*
 * Static fields hold the wheel's state, shared by the event handlers and the drawing code: open,
 * the hovered slice, the current page and spin timing. open records the open time and calls
 * m_91602_ on f_91067_. close calls m_91601_ only while f_91080_ is null. Each Post GUI render
 * recomputes the hovered slice from the cursor and draws the wheel, a name banner for the hovered
 * ability and page pips. Click and scroll events act on that last computed hover and page. preview
 * and drawSample reuse draw and restore the fields it overwrites.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.WheelConfig;
import com.obsadex.jujutsuslop.client.WheelHudSettings;
import com.obsadex.jujutsuslop.client.binding.BindingFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSelectWheelAbility;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Radial ability wheel drawn as a HUD overlay with the renderer from {@link BindingFx}.
 * Scrolling changes the page; a left click or {@link #confirmHoveredSelection} sends the
 * hovered slot's ability to the server.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AbilityWheelScreen {

    /**
     * Length of the open animation in milliseconds; t in draw reaches 1 once this much time has
     * passed.
     */
    private static final long OPEN_MS = 140;

    private static boolean open = false;
    /**
     * -1 means nothing is hovered. draw rewrites it on every frame.
     */
    private static int hoveredSlice = -1;
    /** Which wheel page is currently shown. */
    private static int currentPage = 0;
    /**
     * spinFrom is the paging kick set by shiftPage and spinAt is when it was set; spin itself is
     * recomputed in draw.
     */
    private static long openStartMs = -1;
    private static double spin, spinFrom;
    private static long spinAt;

    private AbilityWheelScreen() {}

    public static void open() {
        open = true;
        openStartMs = System.currentTimeMillis();
        hoveredSlice = -1;
        // Clamps the remembered page in case the page count shrank. With zero pages, min gives -1
        // and max lifts it to 0.
        currentPage = Math.max(0, Math.min(currentPage, WheelConfig.getPageCount() - 1));
        Minecraft.m_91087_().f_91067_.m_91602_();
    }
    public static void close() {
        open = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) mc.f_91067_.m_91601_();
    }
    public static boolean isOpen() { return open; }

    /** Confirms the currently highlighted slot, if any. */
    public static void confirmHoveredSelection() {
        // Does nothing while closed or when no slice is hovered.
        if (open && hoveredSlice >= 0) activateSlice(hoveredSlice);
    }

    private static void activateSlice(int idx) {
        // Reads the live currentPage, so the selection comes from the page last drawn.
        WheelConfig.Page p = WheelConfig.getPage(currentPage);
        WheelConfig.Slot s = p.getSlot(idx);
        // Empty slots send nothing.
        if (!s.isEmpty()) {
            ModNetwork.CHANNEL.sendToServer(new PacketSelectWheelAbility(
                    s.ability().selectValue(), s.ability().ct(), s.ability().spiritRef()));
        }
    }

    /** Steps the visible page and spins the wheel briefly in the paging direction. */
    private static void shiftPage(int delta) {
        int n = WheelConfig.getPageCount();
        if (n <= 1 || delta == 0) return;
        // Wraps both ways. With 3 pages, page 0 and delta -1 give ((-1 % 3) + 3) % 3 = 2.
        currentPage = ((currentPage + delta) % n + n) % n;
        // Kick of half a unit opposite to delta, decayed in draw by exp(-elapsed/90).
        spinFrom = -delta * 0.5;
        spinAt = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post ev) {
        if (!open) return;
        Minecraft mc = Minecraft.m_91087_();
        // Sets open to false directly instead of calling close, so the mouse handler is not
        // touched here.
        if (mc.f_91074_ == null || mc.f_91080_ != null) { open = false; return; }
        Window win = ev.getWindow();
        int sw = win.m_85445_();
        int sh = win.m_85446_();
        // The cursor is divided by m_85449_ to match the width and height taken from m_85445_ and
        // m_85446_.
        float mx = (float) (mc.f_91067_.m_91589_() / win.m_85449_());
        float my = (float) (mc.f_91067_.m_91594_() / win.m_85449_());
        drawFrame(ev.getGuiGraphics(), sw, sh, mx, my, openStartMs);
    }

    /** Draws the wheel at the given page for a preview, keeping the live page and hover unchanged. */
    public static void preview(GuiGraphics g, int sw, int sh, int mx, int my, int page, long startMs) {
        // draw overwrites hoveredSlice, so both it and the page are restored afterwards, even if
        // drawing throws.
        int savedPage = currentPage;
        int savedHover = hoveredSlice;
        try {
            // floorMod maps any page number, negative ones included, into range. A page count of
            // zero throws ArithmeticException.
            currentPage = Math.floorMod(page, WheelConfig.getPageCount());
            drawFrame(g, sw, sh, mx, my, startMs);
        } finally {
            currentPage = savedPage;
            hoveredSlice = savedHover;
        }
    }

    public static void drawSample(GuiGraphics g, int sw, int sh, WheelHudSettings settings) {
        int savedHover = hoveredSlice;
        WheelHudSettings.Bounds b = settings.bounds(sw, sh);
        try {
            // The cursor sits at (+60, -40) from the wheel centre. openStart 0 makes t equal 1, so
            // the open animation is finished, and sounds are off.
            draw(g, sw, sh, (float) b.cx() + 60f, (float) b.cy() - 40f, 0L, settings, false);
        } finally {
            hoveredSlice = savedHover;
        }
    }

    private static void drawFrame(GuiGraphics g, int sw, int sh, float mx, float my, long openStart) {
        draw(g, sw, sh, mx, my, openStart, WheelHudSettings.load(), true);
    }

    private static void draw(GuiGraphics g, int sw, int sh, float mx, float my, long openStart,
                             WheelHudSettings settings, boolean sounds) {
        Font font = Minecraft.m_91087_().f_91062_;
        WheelHudSettings.Bounds bounds = settings.bounds(sw, sh);
        float cx = (float) bounds.cx(), cy = (float) bounds.cy();
        long now = System.currentTimeMillis();
        float t = Math.min(1.0f, (now - openStart) / (float) OPEN_MS);
        // This local shadows the static open field and serves as the fade factor for every alpha
        // in the frame.
        float open = (float) (DefenseFx.ease(t) * settings.alpha());
        float configuredScale = (float) bounds.scale();
        // backOut goes from 0 to 1 with overshoot, so the drawn scale grows from 0.86 to 1.0 times
        // the configured scale and briefly exceeds 1.0.
        float scale = configuredScale * (float) (0.86 + 0.14 * backOut(t));
        double decay = Math.exp(-(now - spinAt) / 90.0);
        // The opening twist starts at -0.35 and scales with 1 - ease(t). The paging kick fades
        // with a 90 ms time constant.
        spin = (1 - DefenseFx.ease(t)) * -0.35 + spinFrom * decay;

        int n = WheelConfig.getSliceCount();
        WheelConfig.Page pageData = WheelConfig.getPage(currentPage);
        // Hover is tested with the configured scale, not the animated one, so hit testing ignores
        // the open pop-in.
        hoveredSlice = BindingFx.pick(mx, my, cx, cy, configuredScale, n, Double.MAX_VALUE);
        // aim is set only when the cursor is more than 20.9 times the configured scale from the
        // centre; nearer in it is NaN.
        double aim = Math.hypot(mx - cx, my - cy) > 20.900000000000002 * configuredScale
                ? Math.atan2(my - cy, mx - cx) : Double.NaN;

        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BindingFx.wheel(g, font, sw, sh, cx, cy, scale, pageData, n, hoveredSlice, -1,
                now / 1000.0, open, spin, aim, true, sounds);

        // The banner and page pips sit above the wheel at 158 times the animated scale, so they
        // move with the pop-in.
        float accentAnchor = cy - 158 * scale;

        if (hoveredSlice >= 0) {
            WheelConfig.Slot s = pageData.getSlot(hoveredSlice);
            if (!s.isEmpty()) {
                String name = s.ability().displayName().toUpperCase(Locale.ROOT);
                int accent = WheelConfig.resolvedColor(s.colorIndex());
                // Colour index 0 gets a fixed accent instead of the resolved colour.
                if (s.colorIndex() == 0) accent = 0xFF7FA8D8;
                // Width is the name's m_92895_ plus one per character for the letter spacing
                // below, plus 36 of padding, capped at sw - 20.
                int w = Math.min(sw - 20, font.m_92895_(name) + name.length() + 36);
                int x0 = (int) (cx - w / 2f), y0 = (int) accentAnchor - 2;
                DefenseFx.slant(g, x0, y0, w, 16, 6, DefenseFx.alpha(0xFF070B14, 0.88 * open));
                DefenseFx.beginGlow(g);
                DefenseFx.line(x0 + 6, y0, x0 + w, y0, 1.2, DefenseFx.alpha(accent, 0.9 * open));
                DefenseFx.line(x0, y0 + 16, x0 + w - 6, y0 + 16, 1.0, DefenseFx.alpha(accent, 0.45 * open));
                DefenseFx.endGlow();
                // Letters are drawn one at a time, each advanced by its own m_92895_ plus 1. nx
                // starts so that this spaced run is centred on cx.
                double nx = cx - (font.m_92895_(name) + name.length()) / 2.0;
                for (int i = 0; i < name.length(); i++) {
                    String ch = name.substring(i, i + 1);
                    g.m_280056_(font, ch, (int) nx, y0 + 4, DefenseFx.alpha(0xFFF2F6FB, open), false);
                    nx += font.m_92895_(ch) + 1;
                }
            }
        }

        int pageCount = WheelConfig.getPageCount();
        if (pageCount > 1) {
            float ay = accentAnchor - 22;
            // Each pip gets a 14-wide cell, 10 of it drawn. For 3 pages pipW is 42 and the first
            // pip starts at cx - 19.
            float pipW = pageCount * 14f;
            for (int i = 0; i < pageCount; i++) {
                float ix = cx - pipW / 2f + i * 14 + 2;
                boolean cur = i == currentPage;
                DefenseFx.slant(g, ix, ay, 10, 4, 2, cur
                        ? DefenseFx.alpha(0xFFBFD8FF, open) : DefenseFx.alpha(0xFF3A4A60, 0.8 * open));
            }
            WheelConfig.Page p = WheelConfig.getPage(currentPage);
            String label = p.name().toUpperCase(Locale.ROOT) + "   " + (currentPage + 1) + " / " + pageCount + "   SCROLL";
            g.m_280137_(font, label, (int) cx, (int) ay + 8, DefenseFx.alpha(0xFF8FA6BC, open));
        }
        RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton ev) {
        // While open, reacts only to action 1, the GLFW press.
        if (!open || ev.getAction() != 1) return;
        if (ev.getButton() != 0) return; // only the left button selects
        if (hoveredSlice >= 0) {
            activateSlice(hoveredSlice);
            // Cancelled whenever a slice is hovered, even an empty one that sends nothing. Clicks
            // with no hover pass through.
            ev.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent ev) {
        if (!open) return;
        // signum turns any scroll amount into one page step, with a positive delta going back a
        // page. The event is cancelled even when the page does not change.
        shiftPage((int) Math.signum(-ev.getScrollDelta()));
        ev.setCanceled(true);
    }

    /**
     * Back-out easing with overshoot constant 1.7. At x = 0: 1 + 2.7*(-1) + 1.7*1 = 0. At x = 1
     * the result is 1, and at x = 0.7 it is about 1.08.
     */
    private static double backOut(double x) {
        double c = 1.7;
        x -= 1;
        return 1 + (c + 1) * x * x * x + c * x * x;
    }
}
