/*
 * Draws cylindrical beam effects as a full-screen post-processing pass, driven by a static list of
 * active beams. A client tick ages each beam, drops it once its in, stay and out phases have all
 * elapsed, and advances its shader clock. At the AFTER_PARTICLES stage the handler lazily loads
 * the post chain, builds camera matrices, copies the scene depth into its own texture and marks
 * the frame ready. A later event replays the chain once per visible beam with those captured
 * values and then writes the saved depth back: AFTER_LEVEL normally, or the GUI pre-render when
 * shader packs are reported active. All state is static and shared by these handlers, so the
 * capture has to run before the replay within a frame.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeamCylinderHandler {

    // ── Radius multipliers applied to the ray width ───────────────────────────
    private static final float UNCHARGED_CORE_SCALE  = 8.82f;
    /**
     * In each mode the core scale sits just below the shell scale, so coreRadius is always smaller
     * than radius; with a ray width of 1, an uncharged beam gets 9.00 and 8.82 and a charged one
     * 7.00 and 6.86.
     */
    private static final float UNCHARGED_SHELL_SCALE = 9.00f;
    private static final float CHARGED_CORE_SCALE    = 6.86f;
    private static final float CHARGED_SHELL_SCALE   = 7.00f;

    // ── Resource locations ────────────────────────────────────────────────────
    private static final ResourceLocation POST_LOCATION =
            new ResourceLocation("jujutsuslop", "shaders/post/beam_cylinder.json");
    private static final ResourceLocation NOISE_TEX_RL =
            new ResourceLocation("jujutsuslop", "textures/effect/granite_blast_noise.png");
    private static final ResourceLocation GRADIENT_TEX_RL =
            new ResourceLocation("jujutsuslop", "textures/effect/granite_blast_gradient.png");

    /**
     * One beam's endpoints, radii and timing, plus a mutable shader clock; charged beams run 3 in,
     * 35 stay and 6 out (44 ticks), uncharged ones 3 in, 18 stay and 8 out (29 ticks).
     */
    private static final class ActiveBeam {
        final Vec3   start, end;
        final float  radius, coreRadius;       // world-space radii, precomputed
        final int    inTime, stayTime, outTime;
        final long   spawnGameTick;
        /**
         * Advanced by 0.05 per client tick, so it grows by one unit every 20 ticks; renderBeams
         * adds the partial tick on top.
         */
        float        shaderTime = 0f;

        ActiveBeam(Vec3 start, Vec3 end, float rayWidth, boolean isMaxCharge, long spawnTick) {
            this.start         = start;
            this.end           = end;
            this.radius        = rayWidth * (isMaxCharge ? CHARGED_SHELL_SCALE : UNCHARGED_SHELL_SCALE);
            this.coreRadius    = rayWidth * (isMaxCharge ? CHARGED_CORE_SCALE  : UNCHARGED_CORE_SCALE);
            this.inTime        = 3;
            this.stayTime      = isMaxCharge ? 35 : 18;
            this.outTime       = isMaxCharge ? 6  : 8;
            this.spawnGameTick = spawnTick;
        }

        /**
         * onClientTick removes the beam once the elapsed game ticks reach this sum.
         */
        int totalTicks() { return inTime + stayTime + outTime; }

        // Strength envelope: quadratic ease in, hold, quadratic ease out.
        float envelope(int currentTick, float pticks) {
            // Elapsed ticks including the fractional partial tick, so strength changes smoothly
            // between game ticks; zero or negative elapsed time gives 0.
            float t = (currentTick - spawnGameTick) + pticks;
            if (t <= 0) return 0f;
            // Example: t = 1.5 with inTime 3 gives 0.5 squared, which is 0.25.
            if (t < inTime)
                return (t / inTime) * (t / inTime);
            if (t < inTime + stayTime)
                return 1f;
            // Example for an uncharged beam: t = 25 gives p = (25 - 3 - 18) / 8 = 0.5 and strength
            // 0.75; from t = 29 on the result is 0.
            if (t < inTime + stayTime + outTime) {
                float p = (t - inTime - stayTime) / (float) outTime;
                return 1f - p * p;
            }
            return 0f;
        }
    }

    /**
     * Pruned in onClientTick through its iterator, which is why removal there uses Iterator.remove
     * during the loop.
     */
    private static final List<ActiveBeam> activeBeams = new ArrayList<>();

    public static void addBeam(Vec3 start, Vec3 end, float rayWidth, boolean isMaxCharge) {
    }

    // ── Lazy PostChain — resized whenever the window size changes ─────────────

    private static PostChain chain       = null;
    /**
     * Set after an IOException so ensureChainLoaded does not retry the load every frame; nothing
     * here resets it.
     */
    private static boolean   loadFailed  = false;
    /**
     * Size last passed to the chain's resize call, compared with the window each AFTER_PARTICLES
     * frame.
     */
    private static int       cachedWidth  = -1;
    private static int       cachedHeight = -1;

    /**
     * Builds the chain at most once, records the window size, resizes the chain to it and requests
     * both textures ahead of the first pass. On failure chain stays null, so callers must check it
     * afterwards.
     */
    private static void ensureChainLoaded() {
        if (chain != null || loadFailed) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            chain        = new PostChain(mc.m_91097_(), mc.m_91098_(),
                                         mc.m_91385_(), POST_LOCATION);
            cachedWidth  = mc.m_91268_().m_85441_();
            cachedHeight = mc.m_91268_().m_85442_();
            chain.m_110025_(cachedWidth, cachedHeight);
            // Warm noise + gradient textures.
            mc.m_91097_().m_118506_(NOISE_TEX_RL);
            mc.m_91097_().m_118506_(GRADIENT_TEX_RL);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load beam_cylinder shader: {}", e.getMessage());
            loadFailed = true;
        }
    }

    // ── Scene depth copy ──────────────────────────────────────────────────────
    // The main render target's depth is copied into our own FBO before the post
    // chain runs, and blitted back into the main render target afterwards.

    private static int copiedDepthTex  = -1;
    /**
     * -1 means not yet allocated; restoreSceneDepth and both replay handlers test these before
     * using the copy.
     */
    private static int copiedDepthFbo  = -1;
    private static int copiedDepthW    = -1;
    private static int copiedDepthH    = -1;

    /**
     * Reallocates the texture and framebuffer only when the size changes or nothing exists yet,
     * deleting the old pair first so a resize does not leak GL objects. The texture uses a
     * combined 24-bit depth and 8-bit stencil format attached as depth-stencil, with nearest
     * filtering so depth values are never blended.
     */
    private static void ensureDepthResources(int w, int h) {
        if (copiedDepthW == w && copiedDepthH == h && copiedDepthTex != -1) return;
        if (copiedDepthTex != -1) {
            GL11.glDeleteTextures(copiedDepthTex);
            GL30.glDeleteFramebuffers(copiedDepthFbo);
        }
        copiedDepthTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, copiedDepthTex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8,
                w, h, 0, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8,
                (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Depth-only FBO wrapping copiedDepthTex, used as blit source/target.
        copiedDepthFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, copiedDepthFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL11.GL_TEXTURE_2D, copiedDepthTex, 0);
        // No colour attachment exists, so draw and read buffers are set to none to keep the
        // framebuffer complete.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        copiedDepthW = w;
        copiedDepthH = h;
    }

    // Blit the main render target's depth into copiedDepthTex.
    private static void snapshotDepth(Minecraft mc) {
        // Size is read from the window on each call, so the copy follows resizes.
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        ensureDepthResources(w, h);

        // Saves the current read and draw bindings so the caller's framebuffer state is unchanged
        // after the blit.
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copiedDepthFbo);

        // Blit depth only.
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);

        // Restore FBO bindings.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
    }

    // Write our copied depth back into the main render target's depth attachment.
    private static void restoreSceneDepth(Minecraft mc) {
        // Nothing to restore if no depth copy was ever made.
        if (copiedDepthFbo == -1) return;
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copiedDepthFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
        // Leaves the main render target bound for the drawing that follows.
        mc.m_91385_().m_83947_(false);
    }

    // ── Per-frame state captured at AFTER_PARTICLES, replayed later in the frame ─
    private static Matrix4f capturedInvProj, capturedInvMV, capturedProjection, capturedModelview;
    private static float    capturedPticks;
    private static long     capturedNowTick;
    /**
     * Each flag lets one capture replay at most once: the handler that reads it clears it before
     * any other check, so a frame whose capture was skipped never reuses older matrices.
     */
    private static boolean  vanillaFrameReady = false;  // consumed at AFTER_LEVEL
    private static boolean  oculusFrameReady  = false;  // consumed at RenderGuiEvent.Pre

    // ── Client tick — advance shader time and expire finished beams ───────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts; with no level or while paused, neither aging nor expiry
        // happens.
        if (event.phase != TickEvent.Phase.END) return;
        if (activeBeams.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        Iterator<ActiveBeam> it = activeBeams.iterator();
        while (it.hasNext()) {
            ActiveBeam b = it.next();
            // Example: a charged beam spawned at tick 100 is removed on the first tick where now
            // is 144 or more.
            if (now - b.spawnGameTick >= b.totalTicks()) { it.remove(); continue; }
            b.shaderTime += 0.05f;
        }
    }

    // ── AFTER_PARTICLES: capture per-frame state ──────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (activeBeams.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        ensureChainLoaded();
        // A failed load ends the frame here, before any depth copy or ready flag.
        if (chain == null) return;
        int w = mc.m_91268_().m_85441_(), h = mc.m_91268_().m_85442_();
        // Keeps the chain's size in step with the window before it is replayed this frame.
        if (w != cachedWidth || h != cachedHeight) { chain.m_110025_(w, h); cachedWidth = w; cachedHeight = h; }
        float pticks = event.getPartialTick();
        long  nowTick = mc.f_91073_.m_46467_();
        Camera camera = mc.f_91063_.m_109153_();
        Vector3f look = camera.m_253058_();
        Vector3f up   = camera.m_253028_();
        Vector3f left = camera.m_252775_();
        // Right is the negated left vector and forms the first axis of the view basis.
        Vector3f right = new Vector3f(-left.x, -left.y, -left.z);
        // Rotation-only view matrix built from the camera basis.
        Matrix4f modelview = new Matrix4f(
            right.x, up.x, -look.x, 0f,
            right.y, up.y, -look.y, 0f,
            right.z, up.z, -look.z, 0f,
            0f, 0f,  0f,  1f);
        // Copied so later use of the event's matrix cannot change the captured one; invert also
        // writes into fresh matrices for the same reason.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f invProj    = projection.invert(new Matrix4f());
        Matrix4f invMV      = modelview.invert(new Matrix4f());
        // Snapshot the world depth buffer now; the post chain is replayed later this frame.
        snapshotDepth(mc);
        capturedInvProj   = invProj;
        capturedInvMV     = invMV;
        capturedProjection = projection;
        capturedModelview  = modelview;
        capturedPticks    = pticks;
        capturedNowTick   = nowTick;
        // With shader packs active, replay at RenderGuiEvent.Pre; otherwise at AFTER_LEVEL.
        if (OculusCompat.isShadersActive()) {
            oculusFrameReady = true;
        } else {
            vanillaFrameReady = true;
        }
    }

    // ── Vanilla: replay at AFTER_LEVEL ────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelComplete(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!vanillaFrameReady) return;
        vanillaFrameReady = false;
        if (activeBeams.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Skips when the chain failed to load or no depth copy exists.
        if (chain == null || copiedDepthTex == -1) return;
        // The main target is bound before the chain runs and again afterwards, so drawing later in
        // the frame lands in it.
        mc.m_91385_().m_83947_(false);
        renderBeams(mc, capturedNowTick, capturedPticks,
                    capturedInvProj, capturedInvMV, capturedProjection, capturedModelview,
                    copiedDepthTex);
        mc.m_91385_().m_83947_(false);
    }

    // ── Shader packs: replay at RenderGuiEvent.Pre ────────────────────────────

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Same replay as the AFTER_LEVEL path, used when shader packs were reported active at
        // capture time.
        if (!oculusFrameReady) return;
        oculusFrameReady = false;
        if (activeBeams.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (chain == null || copiedDepthTex == -1) return;
        mc.m_91385_().m_83947_(false);
        renderBeams(mc, capturedNowTick, capturedPticks,
                    capturedInvProj, capturedInvMV, capturedProjection, capturedModelview,
                    copiedDepthTex);
        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops beams and pending replays so nothing from the old world is drawn; the loaded chain
        // and depth texture are kept.
        activeBeams.clear();
        vanillaFrameReady = oculusFrameReady = false;
    }

    // ── Post-processing render ────────────────────────────────────────────────

    private static void renderBeams(Minecraft mc, long nowTick, float pticks,
                                    Matrix4f invProj, Matrix4f invMV,
                                    Matrix4f projection, Matrix4f modelview,
                                    int depthTexId) {
        // Camera position is read at replay time and subtracted from beam endpoints, which matches
        // the rotation-only modelview captured earlier.
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();

        // Fetched by reflection on each call; if access fails the list is empty and the uniform
        // loop below sets nothing.
        List<PostPass> passes = getPasses(chain);

        for (ActiveBeam beam : activeBeams) {
            // Beams with strength below 0.001, such as those not yet started or already faded out,
            // are skipped without running the chain.
            float env = beam.envelope((int) nowTick, pticks);
            if (env < 0.001f) continue;

            // Camera-relative positions.
            Vector3f start = beam.start.m_82546_(camPos).m_252839_();
            Vector3f end   = beam.end.m_82546_(camPos).m_252839_();

            // Interpolate shader time between ticks.
            float t = beam.shaderTime + pticks / 20f;

            // Every pass gets the same samplers and uniforms for this beam, so the whole chain
            // renders one beam per run.
            for (PostPass pass : passes) {
                EffectInstance e = pass.m_110074_();
                e.m_108954_("DepthSampler",    () -> depthTexId);
                e.m_108954_("NoiseSampler",    () -> mc.m_91097_().m_118506_(NOISE_TEX_RL).m_117963_());
                e.m_108954_("GradientSampler", () -> mc.m_91097_().m_118506_(GRADIENT_TEX_RL).m_117963_());

                e.m_108960_("inverseProjection").m_5679_(invProj);
                e.m_108960_("inverseModelview").m_5679_(invMV);
                e.m_108960_("projMatrix").m_5679_(projection);
                e.m_108960_("modelviewMatrix").m_5679_(modelview);

                e.m_108960_("beamStart").m_5889_(start.x, start.y, start.z);
                e.m_108960_("beamEnd").m_5889_(end.x, end.y, end.z);
                e.m_108960_("beamRadius").m_5985_(beam.radius);
                e.m_108960_("coreRadius").m_5985_(beam.coreRadius);
                e.m_108960_("time").m_5985_(t);
                e.m_108960_("strength").m_5985_(env);
            }

            RenderSystem.disableBlend();
            // The chain runs once per visible beam, each time right after that beam's uniforms are
            // written.
            chain.m_110023_(pticks);

            // Rebind the main render target after the post chain.
            mc.m_91385_().m_83947_(false);
        }

        // Restore scene depth to the main render target's depth attachment.
        restoreSceneDepth(mc);

        // Restore GL state.
        RenderSystem.enableDepthTest();
        // Leaves depth test, depth writes and culling on and blending off with the default
        // function, whatever the state was on entry.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // ── Reflection helper — PostChain's passes field is private ──────────────

    @SuppressWarnings("unchecked")
    private static List<PostPass> getPasses(PostChain c) {
        // Tries the readable field name first, then the alternative name, so lookup works under
        // either naming; any failure is logged and yields an empty list.
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException ex) {
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            // Needed because the field is private.
            f.setAccessible(true);
            return (List<PostPass>) f.get(c);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
