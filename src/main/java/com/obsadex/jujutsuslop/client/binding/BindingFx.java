package com.obsadex.jujutsuslop.client.binding;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.WheelConfig;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.JslopButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The two GPU surfaces of the binding UI, each drawn as one full-panel quad.
 *
 *  • The backdrop is the {@code binding_chamber} shader, driven by a
 *    {@link BlackFlashFx.Camera}.
 *  • The wheel disc is the {@code ability_wheel} shader, faded by the
 *    GUI's open animation.
 *
 * Segment fills, glow, motes and labels are flat paint on top, using the
 * {@link DefenseFx} primitives. When either shader is missing the UI falls
 * back to plain paint.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BindingFx {

    public static final float INNER_R = 38.0F;
    public static final float OUTER_R = 116.0F;
    public static final float TEXT_R = 79.0F;

    private static net.minecraft.client.renderer.ShaderInstance chamber;
    private static net.minecraft.client.renderer.ShaderInstance disc;

    @SubscribeEvent
    public static void onRegisterShaders(
            net.minecraftforge.client.event.RegisterShadersEvent event) {
        try {
            // Both shaders use the POSITION_TEX-style format with one UV per vertex, matching the
            // vertices written in quad.
            event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                            event.getResourceProvider(),
                            new net.minecraft.resources.ResourceLocation("jujutsuslop", "binding_chamber"),
                            com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_),
                    instance -> chamber = instance);
            event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                            event.getResourceProvider(),
                            new net.minecraft.resources.ResourceLocation("jujutsuslop", "ability_wheel"),
                            com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_),
                    instance -> disc = instance);
        } catch (java.io.IOException e) {
            // If either constructor throws, the remaining shader stays null and its caller paints
            // the flat fallback.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register binding shaders: {}", e.getMessage());
        }
    }

    /** One textured quadrilateral across the given panel rectangle. */
    private static void quad(GuiGraphics g, float w, float h) {
        org.joml.Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        com.mojang.blaze3d.vertex.BufferBuilder bb =
                com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        bb.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        // Vertices run counter-clockwise in screen space starting top-left, with UV (0,0) at the
        // top-left corner.
        bb.m_252986_(mat, 0.0F, 0.0F, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
        bb.m_252986_(mat, 0.0F, h, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, w, h, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, w, 0.0F, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
        com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85914_();
    }

    /** The backdrop behind the wheel. {@code cam} positions the shader's
     *  camera; {@code accent} tints it. */
    public static void chamber(GuiGraphics g, int w, int h, double t,
                                BlackFlashFx.Camera cam, int accent, int points, double pulse, double ready) {
        if (chamber == null) {
            // Shader missing: a flat fill instead.
            g.m_280509_(0, 0, w, h, 0xFF05060C);
            return;
        }
        // Flushes any pending GUI geometry so it is drawn before the shader quad, keeping the draw
        // order.
        g.m_280262_();
        // Time wraps every hour so the float uniform keeps precision in long sessions.
        chamber.m_173356_("iTime").m_5985_((float) (t % 3600.0));
        chamber.m_173356_("iPanel").m_7971_(w, h);
        chamber.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        chamber.m_173356_("iYaw").m_5985_((float) cam.yaw());
        chamber.m_173356_("iPitch").m_5985_((float) cam.pitch());
        chamber.m_173356_("iDist").m_5985_((float) cam.dist());
        chamber.m_173356_("iFocal").m_5985_((float) cam.focal());
        // Only the RGB bytes of the ARGB accent are passed; alpha is ignored.
        chamber.m_173356_("iAccent").m_5889_(
                ((accent >> 16) & 0xFF) / 255.0f,
                ((accent >> 8) & 0xFF) / 255.0f,
                (accent & 0xFF) / 255.0f);
        chamber.m_173356_("iPoints").m_5985_(points);
        chamber.m_173356_("iPulse").m_5985_((float) pulse);
        chamber.m_173356_("iReady").m_5985_((float) ready);
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> chamber);
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        // The backdrop is opaque: blending is off while the quad is drawn.
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        quad(g, w, h);
        // Restores blend, default blend function and depth test, so later GUI drawing runs with
        // the same state as before this call.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    // ---------------- the wheel disc + the motes ----------------

    /** Maps a mouse position to a slice index, or -1 in the hub, beyond
     *  {@code maxR}, or when there are no slices. */
    public static int pick(double mx, double my, double cx, double cy,
                            double scale, int n, double maxR) {
        double dx = (mx - cx) / scale;
        double dy = (my - cy) / scale;
        double dist = Math.hypot(dx, dy);
        // The hub cutoff is 55% of the inner radius in unscaled units: 38 × 0.55 = 20.9. maxR is
        // compared in the same unscaled units, not in pixels.
        if (dist < INNER_R * 0.55 || dist > maxR) return -1;
        if (n <= 0) return -1;
        // Slice 0 starts straight up, indices turning clockwise.
        double a = Math.atan2(dy, dx) + Math.PI / 2.0;
        // Adding 4π before the modulo keeps the value positive, since Java's % keeps the sign of
        // the dividend; atan2 plus π/2 lies in (-π/2, 3π/2].
        a = (a + Math.PI * 4.0) % (Math.PI * 2.0);
        // The min guards the one case where rounding puts a at exactly 2π and the division would
        // give n. With n = 8 each slice spans π/4, so a = 1.0 rad picks slice 1.
        return Math.min(n - 1, (int) (a / (Math.PI * 2.0 / n)));
    }

    /** Per-slice eased lift (hovered and selected slices) and hover glow,
     *  advanced each frame. */
    private static final float[] lift = new float[12];
    private static final float[] aura = new float[12];
    private static long lastFrame = 0;
    /**
     * Starts at -2, a value hover never takes, so the first frame always counts as a change and
     * records the current hover without playing a tick when nothing is hovered.
     */
    private static int lastHover = -2;

    /** Motes: small dots drifting around the ring, expiring with age or when
     *  they reach the hub. */
    private static final java.util.List<double[]> motes = new java.util.ArrayList<>();
    private static final java.util.Random random = new java.util.Random();

    /**
     * The disc plus the flat paint layer: segment fills, rim glow, the
     * pointer, the motes, the slot labels and the hub text. {@code spin}
     * rotates the whole wheel; {@code pointer} is the pointer angle (NaN
     * hides it); {@code vignette} toggles the shader's vignette;
     * {@code sounds} enables the tick played when a slice is entered.
     */
    public static void wheel(GuiGraphics g, net.minecraft.client.gui.Font font, int canvasW, int canvasH, float cx, float cy,
                              float scale, com.obsadex.jujutsuslop.WheelConfig.Page page, int n, int hover,
                              int selected, double t, float open, double spin, double pointer,
                              boolean vignette, boolean sounds) {
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.05 s, so a long stall between frames cannot
        // make the easing or the motes jump; a 0.2 s gap still advances them by only 0.05 s.
        double dt = lastFrame == 0 ? 0.0 : Math.min(0.05, (now - lastFrame) / 1e9);
        lastFrame = now;
        // The hovered slice eases to 1.0, the selected one to 0.6, the rest
        // to 0; the glow follows the hovered slice only.
        for (int i = 0; i < lift.length; i++) {
            float target = (i == hover) ? 1.0f : (i == selected) ? 0.6f : 0.0f;
            // Exponential easing at rate 18 per second: at 60 fps dt is about 0.0167, so each
            // frame closes about 26% of the gap to the target, independent of frame rate. Indices
            // at or beyond 12 have no lift or aura slot.
            lift[i] += (target - lift[i]) * (float) (1.0 - Math.exp(-dt * 18.0));
            aura[i] += ((i == hover ? 1.0f : 0.0f) - aura[i]) * (float) (1.0 - Math.exp(-dt * 18.0));
        }
        // Entering a slice: a soft tick (if enabled) and a burst of motes
        // through that sector.
        if (hover != lastHover) {
            if (hover >= 0 && sounds)
                net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(
                        net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(
                                net.minecraft.sounds.SoundEvents.f_12215_.m_203334_(), 2.0f, 0.07f));
            if (hover >= 0) burst(hover, n, page);
            lastHover = hover;
        }
        // With n equal to 0 this is infinity; the slice loops then draw nothing, but the disc's
        // iHover and the hub text still use it only when hover is non-negative.
        double full = Math.PI * 2.0 / n;
        int hoverCol = hover >= 0 ? accent(page.getSlot(hover)) : 0xFF5A8CD6;

        float R = OUTER_R * scale;
        float Ri = INNER_R * scale;
        if (disc != null) {
            g.m_280262_();
            disc.m_173356_("iPanel").m_7971_(canvasW, canvasH);
            disc.m_173356_("iCenter").m_7971_(cx, cy);
            disc.m_173356_("iRadius").m_5985_(R);
            disc.m_173356_("iInner").m_5985_(Ri);
            disc.m_173356_("iTime").m_5985_((float) (t % 3600.0));
            disc.m_173356_("iOpen").m_5985_(open);
            disc.m_173356_("iVignette").m_5985_(vignette ? 1.0f : 0.0f);
            // iHover is the hovered slice's centre angle (spin included);
            // -9 means nothing is hovered.
            disc.m_173356_("iHover").m_5985_(
                    hover >= 0 ? (float) (-Math.PI / 2.0 + full * (hover + 0.5) + spin) : -9.0f);
            disc.m_173356_("iHoverCol").m_5889_(
                    ((hoverCol >> 16) & 0xFF) / 255.0f,
                    ((hoverCol >> 8) & 0xFF) / 255.0f,
                    (hoverCol & 0xFF) / 255.0f);
            disc.m_173356_("iSlices").m_5985_(n);
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> disc);
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            // Blend on: fragments outside the disc are transparent.
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            quad(g, canvasW, canvasH);
            // Blend stays enabled after the disc because the flat paint layer drawn next relies on
            // it.
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        } else {
            // No shader: a plain dark disc.
            DefenseFx.solidArc(g, cx, cy, 0, R + 8, 0, Math.PI * 2.0, DefenseFx.alpha(0xFF05101D, 0.75 * open));
        }

        // ------------ the flat paint layer drawn OVER the disc ------------
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // The gap is trimmed from both ends of each slice, so neighbouring slices are separated by
        // 3.2 degrees.
        final double gap = Math.toRadians(1.6);
        // The dark segment fills, then one additive glow pass.
        for (int i = 0; i < n; i++) {
            com.obsadex.jujutsuslop.WheelConfig.Slot slot = page.getSlot(i);
            int acc = accent(slot);
            double a0 = -Math.PI / 2.0 + full * i + gap + spin;
            double a1 = a0 + full - gap * 2.0;
            float l = lift[i];
            double r0 = INNER_R + 3.0f + l * 3.0f;
            // A fully lifted slice reaches OUTER_R + 9, and its outer glow crest can extend a
            // further 14 units.
            double r1 = OUTER_R - 2.0f + l * 11.0f;
            int base = slot.isEmpty() ? DefenseFx.alpha(0xFF0B111B, 0.62 * open)
                    : (slot.colorIndex() == 0
                            ? DefenseFx.alpha(DefenseFx.mix(0xFF0A0F18, acc, 0.14 + 0.16 * aura[i]), 0.88 * open)
                            : DefenseFx.alpha(DefenseFx.mix(0xFF0A0F18, acc, 0.60 + 0.15 * aura[i]), 0.92 * open));
            DefenseFx.solidArc(g, 0, 0, r0, r1, a0, a1, base);
        }
        // Every arc, line, beam and dot between beginGlow and endGlow is drawn in the additive
        // glow pass.
        DefenseFx.beginGlow(g);
        for (int i = 0; i < n; i++) {
            com.obsadex.jujutsuslop.WheelConfig.Slot slot = page.getSlot(i);
            int acc = slot.isEmpty() ? 0xFF3A4A60 : accent(slot);
            double a0 = -Math.PI / 2.0 + full * i + gap + spin;
            double a1 = a0 + full - gap * 2.0;
            float l = lift[i];
            double r0 = INNER_R + 3.0f + l * 3.0f;
            double r1 = OUTER_R - 2.0f + l * 11.0f;
            float au = aura[i];
            // Accent rim along the outer edge of the slice.
            DefenseFx.arc(0, 0, r1 - 2.2, r1, a0, a1,
                    DefenseFx.alpha(acc, (slot.isEmpty() ? 0.30 : 0.50 + 0.50 * au) * open),
                    DefenseFx.alpha(acc, (0.35 + 0.65 * au) * open));
            // Hover glow: a wash inside the slice and a crest fading out past the rim.
            if (au > 0.02) {
                DefenseFx.arc(0, 0, r0, r1, a0, a1,
                        DefenseFx.alpha(acc, 0.0), DefenseFx.alpha(acc, 0.32 * au * open));
                DefenseFx.arc(0, 0, r1, r1 + 14 * au, a0, a1,
                        DefenseFx.alpha(acc, 0.35 * au * open), DefenseFx.alpha(acc, 0.0));
            }
            // The slice's two divider edges.
            DefenseFx.line(Math.cos(a0) * r0, Math.sin(a0) * r0, Math.cos(a0) * r1, Math.sin(a0) * r1, 1, DefenseFx.alpha(acc, (0.20 + 0.60 * au) * open));
            DefenseFx.line(Math.cos(a1) * r0, Math.sin(a1) * r0, Math.cos(a1) * r1, Math.sin(a1) * r1, 1, DefenseFx.alpha(acc, (0.20 + 0.60 * au) * open));
            // The selected slice gets a white arc just outside its rim.
            if (i == selected) {
                DefenseFx.arc(0, 0, r1 + 4, r1 + 6, a0, a1,
                        DefenseFx.alpha(0xFFFFFFFF, 0.9 * open), DefenseFx.alpha(0xFFFFFFFF, 0.3 * open));
            }
        }
        // The pointer: a beam out from the hub ending in a tip dot.
        if (!Double.isNaN(pointer)) {
            double ca = Math.cos(pointer), sa = Math.sin(pointer);
            DefenseFx.beam(ca * 10, sa * 10, ca * 35, sa * 35, 1.6, hoverCol, 0.9 * open);
            DefenseFx.dot(ca * 39, sa * 39, 5, DefenseFx.alpha(hoverCol, 0.8 * open));
        }
        // Motes fade in and out over their life: a coloured halo and a white core.
        stepMotes(dt, n, spin);
        for (double[] m : motes) {
            double age = m[4], life = m[5];
            double frac = age / life;
            // Alpha follows sin(π × age/life), rising from 0 to 1 at mid-life and back to 0; the
            // min stops a mote that has overrun its life from going negative.
            double a = Math.sin(Math.PI * Math.min(1.0, frac)) * open;
            double mx = Math.cos(m[0]) * m[1];
            double my = Math.sin(m[0]) * m[1];
            // The colour is stored as a double; the cast through long first keeps the full ARGB
            // bits, because a direct cast of a value above the int range would clamp to
            // Integer.MAX_VALUE.
            DefenseFx.dot(mx, my, m[3] * 2.4, DefenseFx.alpha((int) (long) m[6], 0.30 * a));
            DefenseFx.dot(mx, my, m[3] * 0.8, DefenseFx.alpha(0xFFFFFFFF, 0.70 * a));
        }
        DefenseFx.endGlow();

        // Slot labels and numbers, rotating with the wheel, sized to the sector.
        for (int i = 0; i < n; i++) {
            com.obsadex.jujutsuslop.WheelConfig.Slot slot = page.getSlot(i);
            double mid = -Math.PI / 2.0 + full * (i + 0.5) + spin;
            float l = lift[i]; // a lifted slice pushes its label and number outward
            double tr = TEXT_R + l * 6.0f;
            // Label width bounded by the arc length of one sector at the text radius.
            int maxW = (int) Math.max(18, Math.min(92, (Math.PI * 2.0 * TEXT_R) / n - 8));
            String label = slot.isEmpty() ? "-" : JslopButton.truncate(font, (slot.ability()).displayName(), maxW);
            int col = slot.isEmpty() ? 0xFF55667C : DefenseFx.mix(0xFFE6EEF6, 0xFFFFFFFF, l);
            int x = (int) (Math.cos(mid) * tr), y = (int) (Math.sin(mid) * tr);
            g.m_280137_(font, label, x, y - 4, DefenseFx.alpha(col, open));
            String num = String.valueOf(i + 1);
            double nr = (OUTER_R - 9.0f) + l * 11.0f;
            g.m_280137_(font, num,
                    (int) (Math.cos(mid) * nr), (int) (Math.sin(mid) * nr) - 4,
                    DefenseFx.alpha(slot.isEmpty() ? 0xFF3E4E62 : 0xFFFFFFFF, (slot.isEmpty() ? 0.75 : 0.55) * open));
        }

        // The hub text: the hovered ability's name, EMPTY, or SELECT.
        String centre = (hover >= 0 && !page.getSlot(hover).isEmpty())
                ? JslopButton.truncate(font, page.getSlot(hover).ability().displayName(), 66)
                : (hover >= 0 ? "EMPTY" : "SELECT");
        g.m_280137_(font, centre, 0, -4,
                DefenseFx.alpha(hover >= 0 && !page.getSlot(hover).isEmpty() ? 0xFFF2F6FB : 0xFF8FA6BC, open));
        g.m_280168_().m_85849_();
    }

    /** A slice's accent colour: its resolved colour, or a fixed default for colour index 0. */
    private static int accent(com.obsadex.jujutsuslop.WheelConfig.Slot slot) {
        int c = com.obsadex.jujutsuslop.WheelConfig.resolvedColor(slot.colorIndex());
        // The resolved colour is still looked up for index 0 but replaced by the fixed default.
        return slot.colorIndex() == 0 ? 0xFF7FA8D8 : c;
    }

    /** Emits a burst of motes moving inward through the hovered sector. */
    private static void burst(int hover, int n, com.obsadex.jujutsuslop.WheelConfig.Page page) {
        int col = page.getSlot(hover).isEmpty() ? 0xFF6A7C93 : accent(page.getSlot(hover));
        double full = Math.PI * 2 / n;
        for (int k = 0; k < 8; k++) {
            // The angle omits spin, so burst motes cross the unspun sector position while the
            // slices themselves are drawn rotated by spin.
            double a = -Math.PI / 2 + full * (hover + random.nextDouble());
            // Bursts stop adding once 160 motes exist, so rapid hovering cannot grow the list
            // without bound. Layout: [0] angle, [1] radius, [2] radial velocity, [3] size, [4]
            // age, [5] life, [6] colour, [7] angular drift.
            if (motes.size() < 160) motes.add(new double[]{
                    a, 122, -(60 + random.nextDouble() * 60),   // angle, r, inward velocity
                    1.2 + random.nextDouble(), 0, 0.45 + random.nextDouble() * 0.3, col, 0
            });
        }
    }

    /** Advances the motes and trickles small ambient ones in beyond the rim. */
    private static void stepMotes(double dt, int n, double spin) {
        // Ambient motes appear with probability dt × 20 per frame, about 20 per second at normal
        // rates, and only while fewer than 40 motes exist in total.
        if (motes.size() < 40 && random.nextDouble() < dt * 20) {
            motes.add(new double[]{
                    random.nextDouble() * Math.PI * 2, OUTER_R + 10 + random.nextDouble() * 8,
                    0, 0.8 + random.nextDouble() * 0.6, 0, 2.0 + random.nextDouble() * 2.0, 0xFF8FB8E8,
                    0.15 + random.nextDouble() * 0.2   // angular drift
            });
        }
        // Iterates backwards so removing index i does not shift the entries still to be visited.
        for (int i = motes.size() - 1; i >= 0; i--) {
            double[] m = motes.get(i);
            m[4] += dt;
            // Age is advanced before the check, so a mote is removed on the frame its age reaches
            // its life; inward motes also die once they pass 4 units inside the inner radius.
            if (m[4] >= m[5] || m[1] < INNER_R - 4) {
                motes.remove(i);
                continue;
            }
            m[1] += m[2] * dt;
            m[0] += m[7] * dt;
        }
    }

    private BindingFx() {
    }
}
