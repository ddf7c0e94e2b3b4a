/*
 * Draws the Pure Love screen effects with a post chain, in two event steps per frame. capture()
 * runs after particles while an effect is active: it builds the chain if needed, stores the camera
 * matrices and partial tick in static fields, copies the main target's depth into its own texture,
 * and sets one ready flag. The draw handler for that flag then clears it and runs draw() once: the
 * chain runs per visible State, then the frame overlay, then the depth copy goes back and render
 * state is reset. screen() reads the same stored matrices, so it returns null until a capture has
 * run.
 */
package com.obsadex.jujutsuslop.client.purelove;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.OculusCompat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Renders the Pure Love effects through a fullscreen {@link PostChain}.
 *
 * <p>Camera matrices and a copy of the depth buffer are captured at
 * {@link RenderLevelStageEvent.Stage#AFTER_PARTICLES}. The chain then runs once per visible
 * {@link State}: without Oculus at {@link RenderLevelStageEvent.Stage#AFTER_LEVEL}, with Oculus
 * shaders active just before the GUI is drawn. Afterwards the captured depth is copied back
 * into the main render target.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PureLovePost {

    /**
     * Chain definition that ensureChain loads once.
     */
    private static final ResourceLocation POST =
            new ResourceLocation("jujutsuslop", "shaders/post/pure_love.json");

    /**
     * Package-visible; loaded up front by ensureChain and bound as NoiseSampler in every pass by
     * draw().
     */
    static final ResourceLocation NOISE =
            new ResourceLocation("jujutsuslop", "textures/effect/pure_love/noise.png");

    /**
     * Built lazily and kept for the session; stays null if loading failed.
     */
    private static PostChain chain;
    /**
     * Once set, ensureChain never retries, so capture() returns early and nothing is drawn.
     */
    private static boolean failed;

    /**
     * Uniform values for one run of the post chain. Built in {@link PureLoveFx}.
     */
    static final class State {
        Vec3 orbPos = Vec3.f_82478_, orbAxis = new Vec3(0, 0, 1);
        float orbRadius = 1f, orbStrength, orbImplode, lens;

        Vec3 beamStart = Vec3.f_82478_, beamEnd = new Vec3(0, 0, 1);
        float beamRadius = 1f, beamStrength, beamTail, beamHead;

        Vec3 blastPos = Vec3.f_82478_;
        float blastRadius, blastStrength, blastAge, columnHeight;

        float time;

        /** Whether any part is strong enough to be drawn. */
        boolean visible() {
            // The 0.002 cutoff means a State whose strengths are all 0.001 or below is skipped by
            // draw(), and its chain run is saved.
            return orbStrength > 0.002f || beamStrength > 0.002f || blastStrength > 0.002f;
        }
    }
    private PureLovePost() {}

    /**
     * Returns false only when no chain exists. On success it also passes the current size to the
     * chain whenever it differs from the size last passed.
     */
    private static boolean ensureChain(Minecraft mc) {
        if (chain == null && !failed) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), POST);
                // load the noise texture up front
                mc.m_91097_().m_118506_(NOISE);
                // A new chain gets its size below even if the stored width and height already
                // match the current ones.
                width = -1; // force a resize below
                height = -1;
            } catch (IOException ex) {
                // Logged once, because failed stops all later attempts.
                JujutsuSlop.LOGGER.error("[JSlop] Pure Love shader unavailable: {}", ex.getMessage());
                failed = true;
            }
        }
        if (chain == null) {
            return false;
        }
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        // Example: going from 1280x720 to 1920x1080 passes the size once, and later frames at
        // 1920x1080 skip this.
        if (w != width || h != height) {
            chain.m_110025_(w, h);
            width = w;
            height = h;
        }
        return true;
    }

    // ===== capture (AFTER_PARTICLES) =====

    private static int width = -1;
    private static int height = -1;
    /**
     * Written by capture() every active frame; invProj and invView are used by draw() and proj and
     * view also by screen().
     */
    private static Matrix4f invProj, invView, proj, view;
    private static float partial;
    /**
     * Each capture sets exactly one flag and each draw clears it, so one capture gives at most one
     * draw.
     */
    private static boolean vanillaReady, oculusReady;

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Neither flag is set this frame, so draw() does not run either.
        if (!PureLoveFx.active() && !PureLoveFrame.active()) {
            return;
        }
        // skip Oculus's shadow passes
        if (OculusCompat.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !ensureChain(mc)) {
            return;
        }

        Camera camera = event.getCamera();
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        // The rows of the matrix below are -left, up and -look, so camera-space x points right and
        // the camera looks down -z. It has no translation, so positions must be camera-relative
        // first, as screen() does.
        Vector3f left = camera.m_252775_();

        // rotation-only view matrix built from the camera axes
        view = new Matrix4f(
                -left.x, up.x, -look.x, 0,
                -left.y, up.y, -look.y, 0,
                -left.z, up.z, -look.z, 0,
                0, 0, 0, 1);
        proj = new Matrix4f(event.getProjectionMatrix());
        // invert(dest) writes into the new matrices, so proj and view themselves stay unchanged.
        invProj = proj.invert(new Matrix4f());
        invView = view.invert(new Matrix4f());
        // Kept for draw(), which runs in a later event that has its own partial tick.
        partial = event.getPartialTick();

        // The post chain never copies the depth buffer, so the shader samples a copy taken now
        snapshotDepth(mc);

        // Which event draws depends on whether Oculus shaders were active at capture time.
        if (OculusCompat.isShadersActive()) {
            oculusReady = true;
        } else {
            vanillaReady = true;
        }
    }

    // ===== draw =====

    @SubscribeEvent
    public static void afterLevel(RenderLevelStageEvent event) {
        // The flag is cleared before drawing, so a failing draw is not repeated at the next
        // AFTER_LEVEL.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && vanillaReady) {
            vanillaReady = false;
            draw();
        }
    }

    /** With Oculus shaders active the effects are drawn just before the GUI. */
    @SubscribeEvent
    public static void beforeGui(RenderGuiEvent.Pre event) {
        // This runs every GUI frame but draws only after an Oculus capture.
        if (!oculusReady) {
            return;
        }
        oculusReady = false;
        draw();
    }

    private static void draw() {
        Minecraft mc = Minecraft.m_91087_();
        // depthTex stays -1 until snapshotDepth has run.
        if (mc.f_91073_ == null || chain == null || depthTex == -1) {
            return;
        }

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // one run of the chain per effect, each with its own uniforms
        List<State> states = PureLoveFx.postStates(partial, cam);
        // the frame is drawn even when there are no world effects
        if (states.isEmpty() && !PureLoveFrame.active()) {
            return;
        }
        int noise = mc.m_91097_().m_118506_(NOISE).m_117963_();
        // This is the chain's own list, so uniforms set on these instances are the ones the chain
        // uses.
        List<PostPass> passes = passes(chain);

        // rebind the main render target before running the chain
        mc.m_91385_().m_83947_(false);

        // The whole chain runs once per visible state, so its cost grows with the number of
        // visible states.
        for (State s : states) {
            if (!s.visible()) {
                continue;
            }
            for (PostPass pass : passes) {
                EffectInstance e = pass.m_110074_();

                // Each pass gets the captured depth copy, not the live depth buffer.
                e.m_108954_("DepthSampler", () -> depthTex);
                e.m_108954_("NoiseSampler", () -> noise);

                e.m_108960_("inverseProjection").m_5679_(invProj);
                e.m_108960_("inverseModelview").m_5679_(invView);
                e.m_108960_("projMatrix").m_5679_(proj);
                e.m_108960_("modelviewMatrix").m_5679_(view);
                e.m_108960_("time").m_5985_(s.time);

                set(e, "orbPos", s.orbPos);
                set(e, "orbAxis", s.orbAxis);
                e.m_108960_("orbRadius").m_5985_(s.orbRadius);
                e.m_108960_("orbStrength").m_5985_(s.orbStrength);
                e.m_108960_("orbImplode").m_5985_(s.orbImplode);
                e.m_108960_("lensStrength").m_5985_(s.lens);
                set(e, "beamStart", s.beamStart);
                set(e, "beamEnd", s.beamEnd);
                e.m_108960_("beamRadius").m_5985_(s.beamRadius);
                e.m_108960_("beamStrength").m_5985_(s.beamStrength);
                e.m_108960_("beamTail").m_5985_(s.beamTail);
                e.m_108960_("beamHead").m_5985_(s.beamHead);
                set(e, "blastPos", s.blastPos);
                e.m_108960_("blastRadius").m_5985_(s.blastRadius);
                e.m_108960_("blastStrength").m_5985_(s.blastStrength);
                e.m_108960_("blastAge").m_5985_(s.blastAge);
                e.m_108960_("columnHeight").m_5985_(s.columnHeight);
            }
            // blending off before running the chain
            RenderSystem.disableBlend();
            chain.m_110023_(partial);
            // Rebinding after every run makes sure the next state's run and the frame draw into
            // the main target.
            mc.m_91385_().m_83947_(false);
        }

        // The first-person frame, drawn into the main render target using the captured depth.
        PureLoveFrame.render(mc, partial, invProj, invView, depthTex);

        // Copies the captured depth back over the main target's depth.
        restoreDepth(mc);

        // restore default render state
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        mc.m_91385_().m_83947_(false);
    }

    private static void set(EffectInstance e, String name, Vec3 v) {
        // Each double component is narrowed to float for the vec3 uniform.
        e.m_108960_(name).m_5889_((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
    }

    /** World point to [0,1] screen uv, in the camera frame captured during the level render. */
    static float[] screen(Vec3 world) {
        // Returns null before the first capture.
        if (proj == null || view == null) {
            return null;
        }
        // Subtracting the camera position makes the point camera-relative, which the
        // translation-free view matrix needs.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Vector4f p = new Vector4f((float) (world.f_82479_ - cam.f_82479_),
                (float) (world.f_82480_ - cam.f_82480_),
                (float) (world.f_82481_ - cam.f_82481_), 1f);
        view.transform(p);
        proj.transform(p);
        // Points behind the camera or very close to it return null instead of giving a mirrored or
        // unstable uv.
        if (p.w < 0.05f) {
            return null;
        }
        // Example: p.x / p.w = 0.2 gives 0.6, while -1.5 gives -0.25, which is clamped to 0 for
        // points off-screen.
        float x = Math.max(0f, Math.min(1f, p.x / p.w * 0.5f + 0.5f));
        float y = Math.max(0f, Math.min(1f, p.y / p.w * 0.5f + 0.5f));
        return new float[] {x, y};
    }

    // ===== depth snapshot =====

    private static int depthTex = -1;
    private static int depthFbo = -1;
    private static int depthW = -1, depthH = -1;

    /**
     * Creates the texture and framebuffer on first use and again whenever the size changes,
     * deleting the old pair first, then copies depth into them.
     */
    private static void snapshotDepth(Minecraft mc) {
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (depthW != w || depthH != h || depthTex == -1) {
            if (depthTex != -1) {
                GL11.glDeleteTextures(depthTex);
                GL30.glDeleteFramebuffers(depthFbo);
            }
            depthTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, w, h, 0,
                    GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, (ByteBuffer) null);
            // Nearest filtering makes each sample return one stored depth rather than a blend of
            // its neighbours.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

            depthFbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTex, 0);
            // There is no colour attachment, so the draw and read buffers are set to none.
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            depthW = w;
            depthH = h;
        }
        // Depth is copied from the framebuffer id in the main target's f_83920_ field.
        blit(mc.m_91385_().f_83920_, depthFbo, w, h);
    }

    private static void restoreDepth(Minecraft mc) {
        // Nothing to restore before the first snapshot.
        if (depthFbo == -1) {
            return;
        }
        blit(depthFbo, mc.m_91385_().f_83920_, mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
    }

    private static void blit(int from, int to, int w, int h) {
        // The current read and draw bindings are saved and rebound afterwards, so callers keep
        // whatever framebuffers they had bound.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to);
        // Only the depth bit is copied, with the nearest filter that depth blits require.
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }


    @SuppressWarnings("unchecked")
    static List<PostPass> passes(PostChain c) {
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException ex) {
                f = PostChain.class.getDeclaredField("f_110009_"); // SRG name in production
            }
            f.setAccessible(true);
            return (List<PostPass>) f.get(c);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            // With an empty list, draw() sets no uniforms, but it still runs the chain.
            return Collections.emptyList();
        }
    }
}
