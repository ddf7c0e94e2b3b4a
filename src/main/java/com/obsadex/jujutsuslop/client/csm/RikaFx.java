/*
 * Draws the animated visuals of a panel themed on Rika: a full-panel shader background,
 * glitch-split text, a perspective wireframe halo, a twisting shockwave, a living entity rendered
 * into the GUI, and ash, debris and drifting words. The static drawing methods keep no state apart
 * from the shader captured when Forge fires the shader-registration event; until that succeeds,
 * background falls back to a flat fill. Effigy keeps one cached entity shared by every caller,
 * while each Motes instance owns its own particle lists and expects one render call per frame with
 * a rising time in seconds. Every DefenseFx line and dot call sits between a beginGlow and an
 * endGlow.
 */
package com.obsadex.jujutsuslop.client.csm;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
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
 * Rika panel effects: the {@code rika_sanctum} shader background, the rendered
 * Rika effigy, the spinning halo ring, the twisting shockwave, and the drifting
 * ash, spiralling debris and whispered words.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RikaFx {

    /** Palette colours. */
    public static final int BLOOD = 0xFFB0101C;
    public static final int VILE = 0xFFFF2A3A;
    public static final int BONE = 0xFFE8DCC4;
    public static final int SILVER = 0xFFD8DCE8;

    /** Core and eye positions, in panel coordinates. */
    public static final double CORE_X = 289.0;
    /**
     * Together with CORE_X, the point debris motes in Motes spiral toward; their vertical offsets
     * are squashed to 0.6 of the horizontal, giving an elliptical path.
     */
    public static final double CORE_Y = 170.0;
    public static final double EYE_X = 289;
    public static final double EYE_Y = 84;

    /**
     * Set only by the registration callback; if loading threw, it stays null and background draws
     * a plain fill instead.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Constructing the ShaderInstance loads the program from resources and can throw
        // IOException; the failure is logged and registration carries on without the shader.
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "rika_sanctum"),
                            DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register rika_sanctum shader: {}", e.getMessage());
        }
    }

    // ---- Shader background ----

    public static void background(GuiGraphics g, int w, int h, double time, double mx, double my, double open,
            double intro, double glitch, double pulse) {
        // Without a shader the panel still gets an opaque near-black fill, so callers need not
        // check whether it loaded.
        if (shader == null) {
            g.m_280509_(0, 0, w, h, 0xFF030002);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Time is wrapped at 3600 seconds so the float uniform stays small and precise; e.g. t =
        // 3725.5 is sent as 125.5.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600));
        shader.m_173356_("iPanel").m_7971_((float) w, (float) h);
        shader.m_173356_("iMouse").m_7971_((float) mx, (float) my);
        shader.m_173356_("iOpen").m_5985_((float) open);
        shader.m_173356_("iIntro").m_5985_((float) intro);
        shader.m_173356_("iGlitch").m_5985_((float) glitch);
        shader.m_173356_("iPulse").m_5985_((float) pulse);
        RenderSystem.setShader(() -> shader);
        // Depth testing and blending are off so the quad simply overwrites what lies beneath; both
        // are turned back on after the draw, blending with the default function.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // One quad spanning 0..w by 0..h with UVs running 0..1 from the corner at the origin, so
        // the shader sees normalised panel coordinates; vertices go through the current pose
        // matrix.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ---- Glitched type ----

    /** Corrupted spellings swapped in for "RIKA" during a glitch burst. */
    private static final String[] CORRUPT = {"\u042fIKA", "R1KA", "RIK4", "RI  A", "RI\u041aA", "\u042fI\u041aA"};

    /**
     * Draws a word with an RGB-split offset. On burst frames, which become more
     * likely as {@code heat} rises, the layers jitter, "RIKA" may be swapped for a
     * corrupted spelling, and a dark slice bar and a displaced red double are drawn.
     */
    public static void glitchName(GuiGraphics g, Font font, String name, double x, double y, float scale, double t,
            double heat, int color, double a) {
        // Bursts are decided per frame (14 per second), more likely as heat rises.
        long frame = (long) Math.floor(t * 14.0);
        // Seeding with the frame number and the text's hash makes every random choice repeat
        // within one 1/14 s frame, so a glitch holds steady across redraws, and different words
        // burst independently.
        Random r = new Random(frame * 31 + name.hashCode());
        // E.g. heat 0 gives an 18% chance per frame, and heat 1.64 or more makes every frame a
        // burst.
        boolean burst = r.nextDouble() < 0.18 + heat * 0.5;
        String s = name;
        // Only the exact uppercase "RIKA" is swapped for a corrupted spelling; other words only
        // jitter.
        if (burst && name.equals("RIKA")) {
            s = CORRUPT[r.nextInt(CORRUPT.length)];
        }
        // Jitter of up to ±2 px times scale, applied in opposite directions to the red and dark
        // layers so they split apart.
        double jx = burst ? ((r.nextDouble() - 0.5) * 4.0 * scale) : 0.0;
        // Layers go back to front: red copy shifted left, dark copy shifted right (and 0.8 px
        // lower on bursts), then the main colour on top.
        drawScaled(g, font, s, x - 1.6 * scale + jx, y, scale, DefenseFx.alpha(0xFFFF0010, 0.55 * a));
        drawScaled(g, font, s, x + 1.4 * scale - jx, y + (burst ? 0.8 : 0.0), scale,
                DefenseFx.alpha(0xFF500008, 0.70 * a));
        drawScaled(g, font, s, x + jx * 0.5, y, scale, DefenseFx.alpha(color, a));
        if (burst) {
            // The bar lands somewhere in the top 7 scaled pixels of the text, 1.5 scaled pixels
            // tall, and spans the scaled string width plus a small margin.
            double sy = y + r.nextDouble() * 7.0 * scale;
            double sh = 1.5 * scale;
            g.m_280509_((int) (x - 2), (int) sy, (int) (x + font.m_92895_(s) * scale + 3), (int) (sy + sh), DefenseFx.alpha(0xFF000000, 0.8 * a));
            drawScaled(g, font, s, x + (r.nextDouble() - 0.5) * 8.0 * scale, y, scale,
                    DefenseFx.alpha(VILE, 0.35 * a));
        }
    }

    /**
     * Offsets to (x, y) before scaling, so the text is scaled about its own corner rather than the
     * panel origin.
     */
    private static void drawScaled(GuiGraphics g, Font font, String s, double x, double y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    // ---- Halo ring ----

    /**
     * A tilted, spinning torus drawn as perspective-projected wireframe lines,
     * shaded by angle around the tube and dimmed on the far side, with a glowing
     * point of light and a periodic glint cross.
     */
    public static void ring(GuiGraphics g, double cx, double cy, double size, double t, double phase, double a) {
        // Tilt swings between 0.6 and 1.3 radians and spin speed between 0.4 and 0.8 rad/s, both
        // offset by phase so rings drawn with different phases stay out of step.
        double tilt = 0.95 + 0.35 * Math.sin(t * 0.4 + phase);
        double spin = t * (0.6 + 0.2 * Math.sin(phase)) + phase;

        // Torus of 40 segments by 6 tube lines, projected with perspective.
        double R = size;
        double tube = size * 0.21;
        // Focal distance for the projection: a point at depth z2 is scaled by f/(f+z2), so depth 0
        // keeps its size, positive depth shrinks; e.g. z2 = 55 gives 220/275 = 0.8.
        double f = 220.0;
        double[][] prevRow = null;
        DefenseFx.beginGlow(g);
        final int segs = 40, tubes = 6;
        // i runs to segs inclusive so the last row repeats angle 2π and closes the loop against
        // the first.
        for (int i = 0; i <= segs; i++) {
            double u = i * Math.PI * 2 / segs; // around the ring
            double[][] row = new double[tubes][];
            for (int k = 0; k < tubes; k++) {
                double v = k * Math.PI * 2 / tubes;
                double x = (R + tube * Math.cos(v)) * Math.cos(u);
                double y = tube * Math.sin(v);
                double z = (R + tube * Math.cos(v)) * Math.sin(u);
                // Rotates about the vertical axis by spin, then about the horizontal axis by tilt.
                double x1 = x * Math.cos(spin) + z * Math.sin(spin);
                double z1 = -x * Math.sin(spin) + z * Math.cos(spin);
                double y2 = y * Math.cos(tilt) - z1 * Math.sin(tilt);
                double z2 = y * Math.sin(tilt) + z1 * Math.cos(tilt);
                double k2 = f / (f + z2);
                // Screen y is negated because GUI y grows downward; depth z2 is kept for the
                // far-side test.
                row[k] = new double[] { cx + x1 * k2, cy - y2 * k2, z2 };
            }
            if (prevRow != null) {
                // Each line joins the same tube angle in consecutive rows, giving six lines that
                // run around the ring; nothing is drawn across the tube.
                for (int k = 0; k < tubes; k++) {
                    double[] p = prevRow[k], q = row[k];
                    // brightness by angle around the tube; far side drawn fainter
                    double lit = 0.3 + 0.7 * Math.max(0, Math.sin(k * Math.PI * 2 / tubes + 1.2));
                    // A positive mean depth puts the segment behind the ring's centre plane, so it
                    // is drawn at 0.18 instead of 0.55 opacity.
                    boolean back = (p[2] + q[2]) / 2 > 0;
                    DefenseFx.line(p[0], p[1], q[0], q[1], 1.1,
                            DefenseFx.alpha(SILVER, (back ? 0.18 : 0.55) * lit * a));
                }
            }
            prevRow = row;
        }

        // The one point of light, riding the ring.
        double sz = R;
        // The light rides the ring's centre circle at a fixed spot that turns with spin, using the
        // same tilt as the torus but raised by 0.3 of size on screen.
        double x1 = sz * Math.sin(spin), z1 = sz * Math.cos(spin);
        double y2 = -z1 * Math.sin(tilt) + size * 0.3, z2 = z1 * Math.cos(tilt);
        double k2 = f / (f + z2);
        double gx = cx + x1 * k2, gy = cy - y2 * k2;
        DefenseFx.dot(gx, gy, size * 0.45, DefenseFx.alpha(0xFFE0E8FF, 0.35 * a));
        DefenseFx.dot(gx, gy, 2.0, DefenseFx.alpha(0xFFFFFFFF, 0.95 * a));
        // Twinkle cross, peaking periodically
        double glint = Math.pow(Math.max(0, Math.sin(t * 1.3 + phase * 3)), 30);
        DefenseFx.line(gx - size * 0.7 * glint, gy, gx + size * 0.7 * glint, gy, 1.0, DefenseFx.alpha(0xFFFFFFFF, glint * a));
        DefenseFx.line(gx, gy - size * 0.7 * glint, gx, gy + size * 0.7 * glint, 1.0, DefenseFx.alpha(0xFFFFFFFF, glint * a));
        DefenseFx.endGlow();
    }

    // ---- Shockwave ----

    /** An expanding, twisting shockwave; draws nothing unless 0 < progress < 1. */
    public static void shockwave(GuiGraphics g, double cx, double cy, double progress) {
        if (progress <= 0 || progress >= 1) {
            return;
        }
        double fade = 1.0 - progress;
        double twist = progress * 2.0;
        // Radius grows linearly to 170 px while opacity falls linearly; e.g. progress 0.5 gives
        // radius 85 at half opacity.
        double maxR = progress * 170.0;
        DefenseFx.beginGlow(g);
        for (int s = 0; s < 24; s++) {
            double base = s * Math.PI * 2 / 24;
            double[] prev = null;
            for (int k = 0; k <= 8; k++) {
                // Each of the 24 arms is an 8-segment curve over the 10 px just inside the front,
                // clamped at 0 while the wave is still smaller than that.
                double r = Math.max(0, maxR - 10 + k * 1.25);
                // The angle offset grows with r/maxR, so every arm's outer end is turned by the
                // full twist, up to 2 radians, bending the arm.
                double th = base + twist * r / maxR;
                double[] p = new double[] { cx + Math.cos(th) * r, cy + Math.sin(th) * r };
                if (prev != null) {
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.2, DefenseFx.alpha(0xFF880000, 0.6 * fade));
                }
                prev = p;
            }
            // A bright dot marks each arm's outer tip at the full twist angle.
            double th = base + twist;
            DefenseFx.dot(cx + Math.cos(th) * maxR, cy + Math.sin(th) * maxR, 2.5, DefenseFx.alpha(0xFFFF2222, fade));
        }
        // a second, tighter counter-swirl
        double r2 = progress * 90.0, tw2 = -progress * 2.6;
        for (int s = 0; s < 16; s++) {
            double base = s * Math.PI * 2 / 16;
            double[] prev = null;
            for (int k = 0; k <= 5; k++) {
                double r = Math.max(0, r2 - 5 + k);
                double th = base + tw2 * r / Math.max(1, r2);
                double[] p = new double[] { cx + Math.cos(th) * r, cy + Math.sin(th) * r };
                if (prev != null) {
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.0, DefenseFx.alpha(0xFF8830CC, 0.5 * fade));
                }
                prev = p;
            }
        }
        // inner rim of twisted red chains, once the wave is past 30%
        if (progress > 0.3) {
            for (int s = 0; s < 12; s++) {
                // 0.2617993877991494 is π/12, half the 30° spacing between the 12 chains, rotating
                // the whole set by that much.
                double base = s * Math.PI * 2 / 12 + 0.2617993877991494;
                // Chains sit at 68% of the front radius, each spanning 4 px in four segments.
                double br = maxR * 0.68;
                double tw = progress * 1.4;
                double[] prev = null;
                for (int k = 0; k <= 4; k++) {
                    double r = Math.max(0, br - 4 + k), th = base + tw * r / Math.max(1, br);
                    double[] p = new double[] { cx + Math.cos(th) * r, cy + Math.sin(th) * r };
                    if (prev != null) {
                        DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.0, DefenseFx.alpha(0xFF660000, 0.45 * fade));
                    }
                    prev = p;
                }
            }
        }
        DefenseFx.endGlow();
    }

    // ---- Effigy ----

    /**
     * The Rika entity rendered through the vanilla entity pipeline. Built once,
     * off-world (never added to a level); ticked by hand so its animations run.
     */
    public static final class Effigy {

        /**
         * Shared by every caller and rebuilt whenever the client level changes, since the entity
         * is created against a specific level.
         */
        private static LivingEntity cached;
        /**
         * Game time at which the entity's counter was last advanced, so it grows once per game
         * tick however many frames are drawn.
         */
        private static long lastTick = -1;

        public static void render(GuiGraphics g, int x, int y, int scale, float yaw, float pt) {
            Minecraft mc = Minecraft.m_91087_();
            // With no client level there is nothing to create the entity against, so nothing is
            // drawn.
            if (mc.f_91073_ == null) {
                return;
            }
            // A successful build is cached while its level is still the current client level; on
            // a failed lookup or creation this returns early and tries again next frame.
            if (cached == null || cached.m_9236_() != mc.f_91073_) {
                // Tries rika_2 from the jujutsucraft namespace first and falls back to rika; if
                // neither is registered the effigy is skipped.
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                        .getValue(new ResourceLocation("jujutsucraft", "rika_2"));
                if (type == null) {
                    type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "rika"));
                }
                if (type == null) {
                    return;
                }
                try {
                    // An exception leaves cached as it was and skips this frame; a result that is
                    // not a LivingEntity clears cached.
                    Entity e = type.m_20615_(mc.f_91073_);
                    cached = e instanceof LivingEntity le ? le : null;
                } catch (Exception ignored) {
                    return;
                }
                if (cached == null) {
                    return;
                }
            }
            // Keying on game time rather than on calls keeps the animation speed independent of
            // frame rate; while game time stands still the counter stops.
            long gt = mc.f_91073_.m_46467_();
            if (gt != lastTick) {
                cached.f_19797_++;
                lastTick = gt;
            }

            g.m_280262_();
            LivingEntity entity = cached;
            // The GUI pose matrices are multiplied into the global model-view stack so the entity
            // follows the caller's transforms; the matrix is reapplied here and again once the
            // stack is restored at the end.
            PoseStack mv = RenderSystem.getModelViewStack();
            mv.m_85836_();
            mv.m_85850_().m_252922_().mul(g.m_280168_().m_85850_().m_252922_());
            mv.m_85850_().m_252943_().mul(g.m_280168_().m_85850_().m_252943_());
            mv.m_85837_(x, y, 1050.0);
            mv.m_85841_(1.0f, 1.0f, -1.0f); // flip Z for GUI depth
            RenderSystem.applyModelViewMatrix();

            PoseStack ps = new PoseStack();
            ps.m_85837_(0, 0, 1000.0);
            ps.m_85841_(scale, scale, scale);
            // 3.1415927f is π, a half-turn about Z.
            ps.m_252781_(new Quaternionf().rotateZ(3.1415927f));
            // All eight orientation values are saved here and written back after drawing, so
            // forcing the requested yaw does not leak into later frames of the shared cached
            // entity.
            float svBody = entity.f_20883_, svBodyO = entity.f_20884_, svHead = entity.f_20885_,
                    svHeadO = entity.f_20886_;
            float svY = entity.m_146908_(), svYO = entity.f_19859_, svX = entity.m_146909_(), svXO = entity.f_19860_;
            entity.f_20883_ = entity.f_20884_ = entity.f_20885_ = entity.f_20886_ = yaw;
            entity.m_146922_(yaw);
            entity.f_19859_ = yaw;
            entity.m_146926_(0.0f);
            entity.f_19860_ = 0.0f;

            Lighting.m_166384_();
            EntityRenderDispatcher erd = mc.m_91290_();
            erd.m_114468_(false);
            MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
            RenderSystem.runAsFancy(() -> erd.m_114384_(entity, 0.0, 0.0, 0.0, 0.0f, pt, ps, buf, 15728880));
            buf.m_109911_();
            erd.m_114468_(true);

            entity.f_20883_ = svBody;
            entity.f_20884_ = svBodyO;
            entity.f_20885_ = svHead;
            entity.f_20886_ = svHeadO;
            entity.m_146922_(svY);
            entity.f_19859_ = svYO;
            entity.m_146926_(svX);
            entity.f_19860_ = svXO;

            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            Lighting.m_84931_();
        }
    }

    // ---- Drifting ash, spiralling debris, whispered words ----

    public static final class Motes {

        /**
         * Each mote is a double[8]: [0] kind (0 ash, 1 debris), [1] and [2] position for ash or
         * start angle and radius for debris, [3] and [4] ash velocity, [5] age, [6] lifetime in
         * seconds, [7] a random 0..1 for size, colour and wobble.
         */
        private final List<double[]> live = new ArrayList<>();
        /**
         * Each whisper is {word, x, y, birth time, float scale}, unboxed by cast when drawn.
         */
        private final List<Object[]> whispers = new ArrayList<>();
        private final java.util.Random random = new java.util.Random();
        /**
         * last is -1 until the first render; the carry fields keep fractional spawns between
         * frames; nextWhisper is the time the next word may appear.
         */
        private double last = -1, carryAsh, carryDebris, nextWhisper;

        private static final String[] WORDS = {"I LOVE YOU", "YUTA", "FOREVER", "MINE", "ALL OF IT",
                "NOTHING WILL REMAIN", "ERASE", "MORE", "HUNGRY"};

        public void render(GuiGraphics g, Font font, double t, double a) {
            // The first frame gets dt 0, and gaps over 0.1 s are clamped so a stall neither spawns
            // a flood of motes nor jumps them forward.
            double dt = last < 0 ? 0 : Math.min(0.1, t - last);
            last = t;
            // 22 ash per second by accumulating fractions: at 60 fps each frame adds about 0.37,
            // so one spawns roughly every third frame.
            carryAsh += dt * 22.0;
            while (carryAsh >= 1) {
                carryAsh -= 1;
                // ash mote: starts near the bottom and drifts upward
                live.add(new double[] { 0, random.nextDouble() * 578, 300 + random.nextDouble() * 20,
                        (random.nextDouble() - 0.5) * 6.0, -(8 + random.nextDouble() * 14), 0,
                        5 + random.nextDouble() * 5, random.nextDouble() });
            }
            carryDebris += dt * 4.5;
            while (carryDebris >= 1) {
                carryDebris -= 1;
                // debris: spirals in toward the core
                double an = random.nextDouble() * Math.PI * 2, r = 260 + random.nextDouble() * 80;
                // Random angle, start radius 260 to 340 px, lifetime 3.5 to 6 s, spawned 4.5 per
                // second.
                live.add(new double[] { 1, an, r, 0, 0, 0, 3.5 + random.nextDouble() * 2.5, random.nextDouble() });
            }
            DefenseFx.beginGlow(g);
            java.util.Iterator<double[]> it = live.iterator();
            while (it.hasNext()) {
                double[] m = it.next();
                m[5] += dt;
                if (m[5] > m[6]) {
                    // Removal goes through the iterator so the loop can continue over the list.
                    it.remove();
                    continue;
                }
                double life = m[5] / m[6];
                // Fades in and out, peaking at half the lifetime; e.g. life 0.25 gives about 0.71.
                double fade = Math.sin(Math.PI * life);
                if (m[0] == 0) {
                    // Ash sways with a sine wobble of up to 4 px/s whose phase differs per mote
                    // through m[7].
                    m[1] += (m[3] + Math.sin(t + m[7] * 20) * 4.0) * dt;
                    m[2] += m[4] * dt;
                    // Roughly 15% of ash (m[7] above 0.85) are larger orange-red embers at higher
                    // opacity; the rest are grey.
                    DefenseFx.dot(m[1], m[2], 1.0 + m[7] * 1.2,
                            DefenseFx.alpha(m[7] > 0.85 ? 0xFFFF4020 : 0xFF9A9098, (m[7] > 0.85 ? 0.5 : 0.28) * fade * a));
                } else {
                    // spiral inward toward the core, drawn as a short trail segment
                    double k = Math.pow(life, 1.6);
                    double r = m[2] * (1 - k), an = m[1] + k * 4.5;
                    double x = CORE_X + Math.cos(an) * r, y = CORE_Y + Math.sin(an) * r * 0.6;
                    // The trail's tail is the same curve taken 0.04 earlier in k, clamped at 0, so
                    // the segment is longest where motion is fastest.
                    double r0 = m[2] * (1 - Math.max(0, k - 0.04)), a0 = m[1] + Math.max(0, k - 0.04) * 4.5;
                    double px = CORE_X + Math.cos(a0) * r0, py = CORE_Y + Math.sin(a0) * r0 * 0.6;
                    int c = DefenseFx.mix(0xFF8090C0, 0xFFFF5030, k);
                    DefenseFx.line(px, py, x, y, 1.0 + k, DefenseFx.alpha(c, 0.4 * fade * a));
                    DefenseFx.dot(x, y, 1.2 + k, DefenseFx.alpha(0xFFFFFFFF, 0.5 * fade * a));
                }
            }
            DefenseFx.endGlow();
            // whispered words appear at random intervals and drift upward
            if (t > nextWhisper) {
                nextWhisper = t + 1.8 + random.nextDouble() * 2.5;
                double x = 190 + random.nextDouble() * 160, y = 40 + random.nextDouble() * 220;
                whispers.add(new Object[] { WORDS[random.nextInt(WORDS.length)], x, y, t,
                        0.45f + random.nextFloat() * 0.3f });
            }
            java.util.Iterator<Object[]> it1 = whispers.iterator();
            while (it1.hasNext()) {
                Object[] w = it1.next();
                // Words live 3.2 s, fading with the same sine curve and rising 3 px per second.
                double age = t - (double) w[3];
                if (age > 3.2) {
                    it1.remove();
                    continue;
                }
                double fade = Math.sin(Math.PI * age / 3.2);
                String s = (String) w[0];
                // x is capped so the scaled word ends by 396; e.g. a 60 px word at scale 0.5
                // starts no later than 366.
                double x = Math.min((double) w[1], 396 - font.m_92895_(s) * (float) w[4]);
                double y = (double) w[2] - age * 3.0;
                // A fixed heat of 0.3 gives each word a 33% burst chance per frame.
                RikaFx.glitchName(g, font, s, x, y, (float) w[4], t, 0.3, 0xFF8A0A14, 0.4 * fade * a);
            }
        }
    }

    private RikaFx() {
    }
}
