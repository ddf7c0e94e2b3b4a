/*
 * Draws the projection suite's two HUD widgets every frame. One is a momentum meter built on a
 * twenty-four-frame stack. The other is a maximum-speed readout with a countdown, an idle bar and
 * key hints. render reads the local view from SuiteClient, decides whether each widget should
 * show, and eases a per-widget fade toward that choice. It then calls momentum or speed with
 * settings loaded from the config. drawSample reuses both widget methods with preview set, so they
 * run through separate Slot objects and leave the live stacks and their timing untouched.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client HUD for the projection suite: the momentum meter and the
 * maximum-speed readout, each fading in and out on its own.
 */
public final class SuiteHud {

    /* palette */
    public static final int ICE = 0xFFD9FAFF;
    public static final int CYAN = 0xFF65DFFF;
    public static final int BLUE = 0xFF3FA9FF;
    public static final int DIM = 0xFF6495AA;
    public static final int DEEP = 0xFF06131F;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int RED = 0xFFFF5A6E;
    public static final int PAPER = 0xFFD8DDE4;
    /**
     * Current fade of each widget, from 0 to 1; render eases it toward its target and zeroes it
     * whenever it returns early.
     */
    private static double momentumAlpha;
    private static double speedAlpha;

    private SuiteHud() {
    }

    /** {@link System#nanoTime()} of the last frame — drives the fade timing. */
    private static long lastFrame = System.nanoTime();

    public static void render(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        long nowNs = System.nanoTime();
        // Seconds since the previous frame, capped at 0.1 so that after a hitch or pause a fade
        // advances by at most a tenth of a second's worth.
        double dt = Math.min(0.1, (nowNs - lastFrame) / 1.0e9);
        lastFrame = nowNs;
        // If this check trips, both fades drop straight to zero, so the widgets later fade in from
        // nothing instead of reappearing at their old opacity.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            speedAlpha = 0.0;
            momentumAlpha = 0.0;
            return;
        }
        SuiteClient.View v = SuiteClient.local();
        double now = SuiteClient.now(partialTick);
        // The same clock in seconds at twenty ticks per second; it drives the animation phases.
        double t = now / 20.0;

        boolean technique = ProjectionSettings.hasTechnique(mc.f_91074_);
        boolean speed = v != null && v.speed();
        // Interpolates between the shown and current momentum by partialTick, then clamps to
        // 0..100; shown 40, momentum 60 and partialTick 0.5 give 50.
        double momentum = v == null ? 0.0
                : Math.max(0.0, Math.min(100.0, v.shown + (v.momentum - v.shown) * partialTick));
        // Keeps the meter up briefly after a denial (50 ticks), a break (30) or an exit (40), even
        // with no momentum.
        boolean recent = now - SuiteClient.deniedAt < 50.0 || now - SuiteClient.brokenAt < 30.0 || now - SuiteClient.exitAt < 40.0;
        // The meter never shows while maximum speed is active; otherwise it needs the technique
        // plus either the upgrade with momentum above 0.5 or at max, or a recent event.
        boolean showMomentum = technique && !speed
                && ((ProjectionUpgrades.momentum(mc.f_91074_) && (momentum > 0.5 || (v != null && v.max()))) || recent);

        // Framerate-independent exponential ease: at 60 fps with rate 10 each frame closes about
        // 15% of the gap; fading in (10 and 12) is faster than fading out (2.5 and 4).
        momentumAlpha += ((showMomentum ? 1 : 0) - momentumAlpha) * (1.0 - Math.exp(-dt * (showMomentum ? 10.0 : 2.5)));
        speedAlpha += ((speed ? 1 : 0) - speedAlpha) * (1.0 - Math.exp(-dt * (speed ? 12.0 : 4.0)));

        int sw = g.m_280182_();
        int sh = g.m_280206_();
        // Below 0.01 the widget is skipped, so its slot's clock also stops until it shows again;
        // the 0.1 cap keeps the first dt after that sane.
        if (momentumAlpha > 0.01 && v != null) {
            // Grace is extrapolated from the snapshot taken at v.at: grace 120 with 20 ticks
            // elapsed leaves 100, never below zero.
            double grace = v.max() ? Math.max(0.0, v.grace - (now - v.at)) : 0.0;
            momentum(g, sw, sh, SuiteHudSettings.load(0), momentum, v.max(), grace, t, now,
                    SuiteClient.openSky(), momentumAlpha, false);
        }
        if (speedAlpha > 0.01 && v != null) {
            double remaining = speed ? Math.max(0.0, v.remaining - (now - v.at)) : 0.0;
            // Idle time keeps growing between snapshots only when the snapshot already had idle
            // above zero; otherwise it stays at the snapshot value.
            speed(g, sw, sh, SuiteHudSettings.load(1), remaining, speed ? v.idle + (now - v.at) * (v.idle > 0 ? 1 : 0) : 0.0,
                    SuiteClient.seizing(mc.f_91074_), t, now, speedAlpha, false);
        }
    }


    /**
     * The smoothed state of one stack.  Held per widget — the preview draws a
     * second one so opening the editor does not disturb the live HUD.
     */
    private static final class Slot {
        /**
         * Each slot owns its stack and its own frame clock, so the editor's sample can animate
         * without consuming the live widget's frame time.
         */
        final HudStack stack;
        long last = System.nanoTime();
        /** The {@link SuiteClient#brokenAt} this slot has already shattered for. */
        double brokenSeen = -1000.0;
        double deniedSeen = -1000.0;

        Slot(HudStack stack) {
            this.stack = stack;
        }

        /**
         * Advances the clock on every call, so it must be called exactly once per draw of this
         * slot.
         */
        double dt() {
            long n = System.nanoTime();
            double d = Math.min(0.1, (n - last) / 1.0e9);
            last = n;
            return d;
        }
    }

    /**
     * Live and sample slots are built with identical camera values per widget, so a preview
     * matches the live look.
     */
    private static final Slot MOMENTUM = new Slot(new HudStack(new BlackFlashFx.Camera(0.55, 0.2, 7.0, 190.0, 66.0, 30.0)));
    private static final Slot MOMENTUM_SAMPLE = new Slot(new HudStack(new BlackFlashFx.Camera(0.55, 0.2, 7.0, 190.0, 66.0, 30.0)));
    private static final Slot SPEED = new Slot(new HudStack(new BlackFlashFx.Camera(0.55, 0.2, 7.0, 205.0, 70.0, 34.0)));
    private static final Slot SPEED_SAMPLE = new Slot(new HudStack(new BlackFlashFx.Camera(0.55, 0.2, 7.0, 205.0, 70.0, 34.0)));

    /**
     * Draw an italic label: the shear happens on the pose matrix.
     */
    static void italic(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0f);
        // JOML's m10 sets the column-1 row-0 entry, so x shifts by -0.22 times y; applied after
        // the translate, the slant pivots on the label's origin and keeps its ratio at any size.
        g.m_280168_().m_85850_().m_252922_().mul(new Matrix4f().m10(-0.22f));
        g.m_280168_().m_85841_(size, size, 1.0f);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Applies the widget's opacity through the shader colour, then moves the origin to the bounds
     * corner and scales by the bounds' scale, so all widget coordinates are in unscaled layout
     * units.
     */
    private static void begin(GuiGraphics g, SuiteHudSettings.Bounds b, double alpha) {
        g.m_280262_();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, (float) alpha);
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(b.x(), b.y(), 0.0);
        g.m_280168_().m_85841_((float) b.scale(), (float) b.scale(), 1.0f);
    }

    /**
     * Must follow every begin; otherwise later HUD drawing would keep this widget's alpha, blend
     * state and transform.
     */
    private static void end(GuiGraphics g) {
        g.m_280262_();
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.defaultBlendFunc();
    }

    /* ===================================================================== */

    //  THE MOMENTUM CHAMBER
    /* ===================================================================== */

    public static void momentum(GuiGraphics g, int sw, int sh, SuiteHudSettings set,
                                double momentum, boolean max, double graceTicks, double t, double now, boolean sky,
                                double fade, boolean preview) {
        // Zero opacity hides the live widget outright, but the editor preview still runs so it can
        // be positioned.
        if (set.opacity() <= 0.0 && !preview) {
            return;
        }
        Slot slot = preview ? MOMENTUM_SAMPLE : MOMENTUM;
        double dt = slot.dt();
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        double op = set.opacity() * fade;
        begin(g, set.bounds(sw, sh), op);
        HudStack st = slot.stack;

        // The meter is twenty-four frames: each one stacks once its share of
        // the momentum has been reached.
        int target = (int) Math.floor(momentum / 100.0 * 24.0 + 1.0e-6);
        st.update(t, dt, target);

        // Each flash ramps linearly from 1 to 0 over its length in ticks (break 26, denial 50, max
        // 14); broken stays above the 0.30 red threshold for the first 18.2 ticks.
        double broken = Math.max(0.0, 1.0 - (now - SuiteClient.brokenAt) / 26.0);
        double denied = Math.max(0.0, 1.0 - (now - SuiteClient.deniedAt) / 50.0);
        double maxFlash = Math.max(0.0, 1.0 - (now - SuiteClient.maxedAt) / 14.0);

        // A break shatters the stack.  One shatter per event.
        if (!preview && SuiteClient.brokenAt != slot.brokenSeen && broken > 0.9) {
            // broken exceeds 0.9 only in the first 2.6 ticks, and brokenSeen blocks a second
            // shatter inside that window; previews never shatter.
            st.shatter();
            slot.brokenSeen = SuiteClient.brokenAt;
        }

        int color = broken > 0.30 ? RED : CYAN;
        st.chamberFade = op;
        st.draw(g, t, dt, max, false, 0, 0.0, 1.0,
                color, 0, 0, 120, 64);

        // Reaching FULL sends a white shock front through the stack.
        if (maxFlash > 0.0) {
            // Progress runs from 0 at the moment of reaching max to 1 fourteen ticks later.
            st.shockFront(g, 1.0 - maxFlash, 1.0);
        }
        // The latest gain floats up from the front of the stack.
        double g0 = t - st.gainAt;
        // The gain label lasts 0.8 seconds, fading with k and rising 16 units per second from the
        // stack's front point.
        if (g0 < 0.8 && st.gain > 0) {
            double[] f = st.front();
            float k = (float) Math.max(0.0, 1.0 - g0 / 0.8);
            italic(g, font, "+" + st.gain, (float) f[0] + 10.0f,
                    (float) (f[1] - 14.0 - g0 * 16.0), 1.10f, DefenseFx.alpha(max ? WHITE : CYAN, k));
        }

        // --- the readout -----------------------------------------------
        float x = 122.0f;
        text(g, font, "MOMENTUM", x + 1.0f, 4.0f, 0.55f,
                DefenseFx.alpha(broken > 0.30 ? RED : DIM, 1.0));
        // Shows the stack's own stacked count rather than the target computed above.
        String n = String.format(Locale.ROOT, "%02d", st.stacked());
        // Three faint copies offset 9, 6 and 3 units left, with factors 0.067, 0.1 and 0.2, trail
        // behind the number.
        for (int k = 3; k >= 1; k--) {
            italic(g, font, n, x - k * 3, 12.0f, 2.30f, DefenseFx.alpha(CYAN, 0.20 / k));
        }
        italic(g, font, n, x, 12.0f, 2.30f, max ? WHITE : broken > 0.30 ? RED : ICE);
        // Placed after the number's width scaled by 2.30, the scale the number was drawn at.
        text(g, font, "/ 24", x + font.m_92895_(n) * 2.30f + 4.0f, 23.0f, 0.60f, DIM);

        String state = broken > 0.30 ? "FREEZE-FRAMED" : max ? "FULL" : "FRAMES STACKED";
        text(g, font, state, x + 1.0f, 34.0f, 0.58f,
                broken > 0.30 ? RED : max ? WHITE : DIM);

        // At FULL the remaining grace shows as a draining bar and in seconds.
        if (max) {
            // A full bar means 160 ticks of grace: 80 ticks fills half of the 76-unit bar and
            // reads GRACE 4.0s.
            double frac = Math.max(0.0, Math.min(1.0, graceTicks / 160.0));
            DefenseFx.beginGlow(g);
            DefenseFx.line(x + 1.0f, 43.5, x + 77.0f, 43.5,
                    1.6, DefenseFx.alpha(0xFF20384A, 1.0));
            DefenseFx.line(x + 1.0f, 43.5, x + 1.0f + 76.0 * frac, 43.5,
                    1.6, DefenseFx.alpha(WHITE, 0.95));
            DefenseFx.endGlow();
            text(g, font, String.format(Locale.ROOT, "GRACE %.1fs", graceTicks / 20.0),
                    x + 1.0f, 46.5f, 0.50f, ICE);
        }

        // A denial message takes the bottom line; otherwise FULL prompts for
        // maximum speed.
        if (denied > 0.0) {
            // The denial text stays at full strength for the first half of its 50 ticks (denied
            // times 2, capped at 1), then fades.
            text(g, font, SuiteClient.denied, x + 1.0f, 56.0f, 0.48f,
                    DefenseFx.alpha(RED, Math.min(1.0, denied * 2.0)));
        } else if (max) {
            String key = key(SuiteClient.MAX_SPEED);
            // With open sky the prompt pulses between 0.40 and 1.00 strength.
            String prompt = sky ? "[" + key + "]  MAXIMUM SPEED" : "NO OPEN SKY";
            text(g, font, prompt, x + 1.0f, 56.0f, 0.52f,
                    sky ? DefenseFx.alpha(WHITE, 0.70 + 0.30 * Math.sin(t * 6.0)) : DIM);
        }
        end(g);
    }

    /* ===================================================================== */

    //  MAXIMUM SPEED
    /* ===================================================================== */

    public static void speed(GuiGraphics g, int sw, int sh, SuiteHudSettings set,
                             double remaining, double idle, boolean seizing, double t, double now, double fade,
                             boolean preview) {
        if (set.opacity() <= 0.0 && !preview) {
            return;
        }
        Slot slot = preview ? SPEED_SAMPLE : SPEED;
        double dt = slot.dt();
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        double op = set.opacity() * fade;
        begin(g, set.bounds(sw, sh), op);
        HudStack st = slot.stack;
        // After speed ends the live widget can still be fading out; live is then false, so it
        // shows the ENDED state.
        boolean live = preview || SuiteClient.speedActive();

        // While active the stack is full and frames launch as the duration is
        // spent; once ended, the stack holds where it was.
        st.update(t, dt, live ? 24 : st.stacked());
        // The full duration is 600 ticks: 370 remaining gives spent of about 0.383, or 9.2 frames,
        // meaning 9 launched, the tenth 0.2 into flight, and FRAMES LEFT 15.
        double spent = 1.0 - Math.max(0.0, Math.min(1.0, remaining / 600.0));
        int launched = live ? (int) Math.floor(spent * 24.0) : 24;
        double flight = live ? spent * 24.0 - launched : 0.0;

        st.chamberFade = op;
        st.draw(g, t, dt, true, true, launched, flight, 1.0,
                CYAN, 0, 0, 128, 78);
        // Falls from 1 to 0 over 14 ticks after speed starts, driving the same shock front used
        // for reaching max.
        double enter = Math.max(0.0, 1.0 - (now - SuiteClient.enterAt) / 14.0);
        if (enter > 0.0 && !preview) {
            st.shockFront(g, 1.0 - enter, 1.0);
        }

        // --- the readout -----------------------------------------------
        float x = 130.0f;
        for (int k = 3; k >= 1; k--) {
            italic(g, font, "MAXIMUM SPEED", x - k * 3, 3.0f, 1.05f, DefenseFx.alpha(CYAN, 0.20 / k));
        }
        italic(g, font, "MAXIMUM SPEED", x, 3.0f, 1.05f, WHITE);
        text(g, font, "-40 CE/s", x + 1.0f, 14.0f, 0.50f, DIM);

        if (!live) {
            // An empty exit reason reads RELEASED in ICE; any other reason is drawn in red.
            String why = SuiteClient.exitReason.isEmpty() ? "RELEASED" : SuiteClient.exitReason;
            italic(g, font, "ENDED", x, 26.0f, 1.60f, WHITE);
            text(g, font, why, x + 1.0f, 42.0f, 0.60f, why.equals("RELEASED") ? ICE : RED);
        } else {
            // 370 ticks reads 18 and .5 s; below 100 ticks the number turns red and pulses.
            double secs = remaining / 20.0;
            boolean low = secs < 5.0;
            String whole = String.valueOf((int) Math.floor(secs));
            // Takes the tenths digit: 18.5 becomes 185, and 185 % 10 gives 5.
            String tenth = String.format(Locale.ROOT, ".%d", (int) ((secs * 10.0) % 10));
            for (int k = 3; k >= 1; k--) {
                italic(g, font, whole, x - k * 4, 22.0f, 2.80f, DefenseFx.alpha(low ? RED : CYAN, 0.20 / k));
            }
            italic(g, font, whole, x, 22.0f, 2.80f, low ? DefenseFx.alpha(RED, 0.80 + 0.20 * Math.sin(t * 12.0)) : WHITE);
            float wx = x + font.m_92895_(whole) * 2.80f + 2.0f;
            italic(g, font, tenth, wx, 32.0f, 1.20f, low ? RED : ICE);
            text(g, font, "s", wx + font.m_92895_(tenth) * 1.20f + 2.0f, 36.0f, 0.60f, DIM);
            text(g, font, "FRAMES LEFT  " + Math.max(0, 24 - launched), x + 1.0f, 49.0f,
                    0.55f, ICE);

            // Standing still fills this bar; five seconds of it is the limit shown.
            double still = Math.max(0.0, Math.min(1.0, idle / 100.0));
            DefenseFx.beginGlow(g);
            DefenseFx.line(x + 1.0f, 59.0, x + 102.0f, 59.0,
                    1.6, DefenseFx.alpha(0xFF20384A, 1.0));
            if (still > 0.0) {
                DefenseFx.line(x + 1.0f, 59.0, x + 1.0f + 101.0 * still,
                        59.0, 1.6, DefenseFx.alpha(RED, 0.50 + 0.50 * still));
            }
            DefenseFx.endGlow();
            // Idle 46 ticks gives still 0.46, which is drawn red past 0.4 and reads STILL 2.3 /
            // 5.0s; below 0.02 the note says KEEP MOVING.
            String note = still > 0.02
                    ? String.format(Locale.ROOT, "STILL  %.1f / 5.0s", idle / 20.0)
                    : "KEEP MOVING";
            text(g, font, note, x + 1.0f, 62.0f, 0.50f,
                    still > 0.4 ? RED : DIM);
        }

        // --- the keys --------------------------------------------------
        // Four key hints for the actions available while the buff runs; the
        // air-freeze slot also shows its cooldown.
        Options o = mc.f_91066_;
        KeyMapping[] keys = {o.f_92085_, o.f_92095_, o.f_92096_, SuiteClient.AIR_FREEZE};
        String[][] acts = {{"PROJECT", "hold"}, {"STRIKE", "x1.5"}, {"SEIZE", "-3s"}, {"AIR FREEZE", "x1.5  -5s"}};
        // The preview loops every 110 ticks of t: 60 ticks of cooldown, then 50 ready, with airAge
        // counting up from 0 at each loop; live, the cooldown runs 60 ticks from airFreezeAt.
        double airCooldown = preview ? Math.max(0.0, 60.0 - t * 20.0 % 110.0)
                : Math.max(0.0, 60.0 - (now - SuiteClient.airFreezeAt));
        double airAge = preview ? 60.0 - airCooldown
                : now - SuiteClient.airFreezeAt;
        for (int i = 0; i < 4; i++) {
            // Two-by-two grid with columns at x 2 and 120 and rows at y 81 and 94, below the
            // 78-unit-high stack.
            float px = 2 + (i % 2) * 118;
            float py = 81 + (i / 2) * 13;
            boolean air = i == 3;
            boolean waiting = air && airCooldown > 0.0;
            // Seize flares while seizing; air freeze flares for 8 ticks after use, swapping its
            // label for SEIZED or FROZEN and dropping the note.
            boolean flare = (i == 2 && seizing) || (air && airAge >= 0.0 && airAge < 8.0);
            String k = key(keys[i]);
            // Key caps are at least 15 wide, otherwise the label's width at 0.55 scale plus 6;
            // subtracting 0.275 times the width centres the label.
            int cw = Math.max(15, (int) (font.m_92895_(k) * 0.55f) + 6);
            g.m_280509_((int) px, (int) py, (int) px + cw, (int) py + 10, DefenseFx.alpha(DEEP, 0.92));
            if (waiting) {
                // Cooldown progress fills the cap from the left; 30 ticks left fills half.
                double ready = 1.0 - airCooldown / 60.0;
                g.m_280509_((int) px + 1, (int) py + 1, (int) (px + 1.0f + (cw - 2) * ready), (int) py + 9,
                        DefenseFx.alpha(0xFF20384A, 0.95));
            }
            if (flare) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(px + cw / 2.0, py + 5.0f, 14.0, DefenseFx.alpha(WHITE, 0.35 + 0.20 * Math.sin(t * 30.0)));
                DefenseFx.endGlow();
            }
            int edge = flare ? WHITE : waiting ? DIM : i >= 2 ? ICE : CYAN;
            g.m_280637_((int) px, (int) py, cw, 10, edge);
            text(g, font, k, px + cw / 2.0f - font.m_92895_(k) * 0.275f, py + 3.0f, 0.55f,
                    waiting ? DIM : i >= 2 ? ICE : CYAN);
            String name = flare ? (air ? "FROZEN" : "SEIZED") : acts[i][0];
            italic(g, font, name, px + cw + 4.0f, py + 1.5f, 0.75f, flare ? WHITE : waiting ? DIM : ICE);
            if (!flare) {
                String note = waiting
                        ? String.format(Locale.ROOT, "%.1fs", airCooldown / 20.0)
                        : acts[i][1];
                text(g, font, note, px + cw + 6.0f + font.m_92895_(name) * 0.75f, py + 3.0f, 0.52f,
                        waiting ? ICE : i >= 2 ? RED : DIM);
            }
        }
        end(g);
    }

    /**
     * Upper-cases the key's display name, shortens the three mouse buttons to LMB, RMB and MMB,
     * and cuts anything else to six characters to fit the cap.
     */
    private static String key(KeyMapping k) {
        String s = k.m_90863_().getString().toUpperCase(Locale.ROOT);
        return switch (s) {
            case "LEFT BUTTON" -> "LMB";
            case "RIGHT BUTTON" -> "RMB";
            case "MIDDLE BUTTON" -> "MMB";
            default -> s.length() > 6 ? s.substring(0, 6) : s;
        };
    }

    /**
     * Same as italic without the shear.
     */
    static void text(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0f);
        g.m_280168_().m_85841_(size, size, 1.0f);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws a preview of one widget for the editor; {@code kind} picks which
     * sample state is shown.
     */
    public static void drawSample(GuiGraphics g, int sw, int sh, int widget, int kind, double t,
                                  SuiteHudSettings set) {
        // Momentum kind 0 shows 62 (14 frames), kind 1 a full meter whose grace swings between 0
        // and 160 ticks, and any other kind 31 (7 frames). Speed kind 2 shows 82 ticks left (4.1
        // s, red) with 46 idle ticks, while other kinds count down from 370 to 170 every 10
        // seconds of t, and kind 1 also shows seizing.
        double now = SuiteClient.now(0.0f);
        if (widget == 0) {
            double m = kind == 0 ? 62.0 : kind == 1 ? 100.0 : 31.0;
            momentum(g, sw, sh, set, m, kind == 1, 160.0 * (0.5 + 0.5 * Math.sin(t * 0.5)), t, now, true, 1.0, true);
        } else {
            speed(g, sw, sh, set, kind == 2 ? 82.0 : (370.0 - (t * 20.0) % 200.0),
                    kind == 2 ? 46.0 : 0.0, kind == 1, t, now, 1.0, true);
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent e) {
            // Drawn above all other overlays; the width and height arguments are ignored because
            // render takes the screen size from g.
            e.registerAboveAll("projection_suite", (gui, g, partial, w, h) -> render(g, partial));
        }
    }
}
