/*
 * Draws short-lived lightning strikes on the client as a full-screen post-processing chain. start
 * queues a strike and onClientTick ages each strike and drops it once it expires. onRenderLevel
 * runs at AFTER_PARTICLES, where it loads the chain, captures the projection matrix, a
 * rotation-only modelview and the timing, and arms one of two flags. If
 * OculusCompat.isShadersActive() is false, the AFTER_LEVEL stage uses that flag; otherwise
 * RenderGuiEvent.Pre does, and either one then calls renderStrikes with the captured values. All
 * state is static and shared between these handlers, and logout clears the strikes and both flags.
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

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SmsLightningHandler {

    /**
     * Post chain definition; it is read lazily by ensureChainLoaded on the first frame that has a
     * strike.
     */
    private static final ResourceLocation POST_LOCATION =
            new ResourceLocation("jujutsuslop", "shaders/post/sms_lightning.json");

    /**
     * Strikes are kept in spawn order; start adds them, and they leave only through expiry in
     * onClientTick or through onLogout.
     */
    private static final List<ActiveStrike> activeStrikes = new ArrayList<>();

    /**
     * Brightness timeline in ticks: 1 tick fading in, 10 at full strength and 8 fading out, 19 in
     * total.
     */
    private static final class ActiveStrike {
        final Vec3 bottom;
        final Vec3 top;
        final int inTime   = 1;
        final int stayTime = 10;
        final int outTime  = 8;
        final long spawnGameTick;
        /**
         * onClientTick adds 0.05 for each tick it processes, so this gains 1.0 every 20 ticks.
         */
        float shaderTime = 0f;

        ActiveStrike(Vec3 bottom, Vec3 top, long spawnTick) {
            this.bottom = bottom;
            this.top = top;
            this.spawnGameTick = spawnTick;
        }

        int totalTicks() { return inTime + stayTime + outTime; }

        /**
         * Linear ramp up, a hold at 1, then a quadratic fall-off. For example, t = 0.5 gives 0.5,
         * and t = 15 gives p = (15 - 1 - 10) / 8 = 0.5, so 1 - 0.25 = 0.75. From t = 19 on, the
         * result is 0.
         */
        float envelope(int currentTick, float pticks) {
            float t = (float)(currentTick - spawnGameTick) + pticks;
            if (t <= 0f) return 0f;
            if (t < inTime) return t / (float) inTime;
            if (t < inTime + stayTime) return 1f;
            if (t < inTime + stayTime + outTime) {
                float p = (t - inTime - stayTime) / (float) outTime;
                return 1f - p * p;
            }
            return 0f;
        }
    }

    public static void start(double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        // With f_91073_ null the spawn tick is 0, so the strike counts as already expired once a
        // real tick of 19 or more is seen.
        long tick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;

        // Single strike from the given position up to +50 above
        Vec3 bottom = new Vec3(x, y, z);
        Vec3 top    = new Vec3(x, y +50 , z);
        activeStrikes.add(new ActiveStrike(bottom, top, tick));
    }


    /**
     * Built once and reused. cachedWidth and cachedHeight hold the size the chain was last resized
     * to, so onRenderLevel can spot window resizes.
     */
    private static PostChain chain = null;
    private static boolean   loadFailed = false;
    private static int cachedWidth = -1, cachedHeight = -1;

    private static void ensureChainLoaded() {
        // After an IOException, loadFailed stops a reload attempt on every frame. Other exception
        // types are not caught here.
        if (chain != null || loadFailed) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(),
                    mc.m_91385_(), POST_LOCATION);
            cachedWidth  = mc.m_91268_().m_85441_();
            cachedHeight = mc.m_91268_().m_85442_();
            chain.m_110025_(cachedWidth, cachedHeight);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load sms_lightning shader: {}", e.getMessage());
            loadFailed = true;
        }
    }

    // Depth
    private static int copiedDepthTex = -1, copiedDepthFbo = -1;
    private static int copiedDepthW = -1, copiedDepthH = -1;

    /**
     * Allocates a depth-stencil texture and framebuffer of size w by h. It does nothing if both
     * already exist at that size, and it deletes the old pair before rebuilding on a size change.
     */
    private static void ensureDepthResources(int w, int h) {
        if (copiedDepthW == w && copiedDepthH == h && copiedDepthTex != -1) return;
        if (copiedDepthTex != -1) {
            GL11.glDeleteTextures(copiedDepthTex);
            GL30.glDeleteFramebuffers(copiedDepthFbo);
        }
        copiedDepthTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, copiedDepthTex);
        // A null buffer allocates storage without uploading any data.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, w, h, 0,
                GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        copiedDepthFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, copiedDepthFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL11.GL_TEXTURE_2D, copiedDepthTex, 0);
        // With no colour draw or read buffer, the framebuffer holds only the depth-stencil
        // attachment.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        copiedDepthW = w;
        copiedDepthH = h;
    }

    /**
     * Copies the depth buffer of the m_91385_() framebuffer into the copy at window size,
     * reallocating the copy first if the size changed.
     */
    private static void snapshotDepth(Minecraft mc) {
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        ensureDepthResources(w, h);
        // The current read and draw bindings are saved and restored after the blit, so the
        // caller's framebuffer state stays the same.
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copiedDepthFbo);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
    }

    /**
     * Reverse of snapshotDepth: blits the saved depth back into the m_91385_() framebuffer. It
     * returns early if no copy was ever allocated.
     */
    private static void restoreSceneDepth(Minecraft mc) {
        if (copiedDepthFbo == -1) return;
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copiedDepthFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
        mc.m_91385_().m_83947_(false);
    }


    /**
     * Filled in by onRenderLevel and read later by the handler whose flag is armed, which may be a
     * different event in the same frame.
     */
    private static Matrix4f capturedInvProj = null;
    private static Matrix4f capturedInvMV = null;
    private static Matrix4f capturedProjection = null;
    private static Matrix4f capturedModelview  = null;
    private static float capturedPticks        = 0f;
    private static long  capturedNowTick       = 0L;
    /**
     * Each flag is set by onRenderLevel and cleared by its consumer, so one capture is rendered at
     * most once.
     */
    private static boolean vanillaFrameReady = false;
    private static boolean oculusFrameReady  = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so strikes age once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (activeStrikes.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // While f_91073_ is null or m_91104_() is true, strikes neither age nor expire.
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        long now = mc.f_91073_.m_46467_();
        Iterator<ActiveStrike> it = activeStrikes.iterator();
        while (it.hasNext()) {
            ActiveStrike s = it.next();
            // A strike spawned at tick 100 is removed at tick 119 (19 >= 19), having gained
            // shaderTime at each tick it was processed before that.
            if (now - s.spawnGameTick >= s.totalTicks()) it.remove();
            else s.shaderTime += 0.05f;
        }
    }

    // Capture camera/projection state and arm the frame flag for the current render mode.
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (activeStrikes.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ensureChainLoaded();
        if (chain == null) return;

        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        // Resizes the chain whenever the window size differs from the size it was last resized to.
        if (w != cachedWidth || h != cachedHeight) {
            chain.m_110025_(w, h);
            cachedWidth  = w;
            cachedHeight = h;
        }

        float pticks = event.getPartialTick();
        long nowTick = mc.f_91073_.m_46467_();

        // Build modelview from camera axes with the forward axis negated
        Camera camera = mc.f_91063_.m_109153_();
        Vector3f look = camera.m_253058_();
        Vector3f up   = camera.m_253028_();
        Vector3f left = camera.m_252775_();
        // Right is the negated left axis. JOML's constructor takes columns, so the matrix rows are
        // right, up and negated look. There is no translation, because strike positions are sent
        // relative to the camera.
        float rx = -left.x, ry = -left.y, rz = -left.z;
        float ux = up.x,   uy = up.y,   uz = up.z;
        float fx = look.x, fy = look.y, fz = look.z;
        Matrix4f modelview = new Matrix4f(
                rx, ux, -fx, 0,
                ry, uy, -fy, 0,
                rz, uz, -fz, 0,
                0,  0,  0,   1
        );

        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        // Both inverses are computed once per frame and sent as the inverseProjection and
        // inverseModelview uniforms.
        Matrix4f invProj    = projection.invert(new Matrix4f());
        Matrix4f invMV      = modelview.invert(new Matrix4f());

        // Store for deferred render phases
        capturedInvProj    = invProj;
        capturedInvMV      = invMV;
        capturedProjection = projection;
        capturedModelview  = modelview;
        capturedPticks     = pticks;
        capturedNowTick    = nowTick;

        // Arm only the flag for the current render mode
        if (OculusCompat.isShadersActive()) {
            oculusFrameReady = true;
        } else {
            vanillaFrameReady = true;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelComplete(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!vanillaFrameReady) return;
        // The flag is cleared before the remaining checks, so a stale capture is never reused in a
        // later frame.
        vanillaFrameReady = false;
        if (activeStrikes.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (chain == null) return;

        mc.m_91385_().m_83947_(false);
        renderStrikes(mc, capturedNowTick, capturedPticks,
                capturedInvProj, capturedInvMV, capturedProjection, capturedModelview,
                -1);
        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Same flag handling as in onRenderLevelComplete, for the path where shaders are active.
        if (!oculusFrameReady) return;
        oculusFrameReady = false;
        if (activeStrikes.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (chain == null) return;

        mc.m_91385_().m_83947_(false);
        renderStrikes(mc, capturedNowTick, capturedPticks,
                capturedInvProj, capturedInvMV, capturedProjection, capturedModelview,
                -1);
        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        activeStrikes.clear();
        vanillaFrameReady = false;
        oculusFrameReady  = false;
    }


    /**
     * Runs the whole post chain once for each visible strike, so three live strikes mean three
     * chain runs per frame. Each run first sets that strike's uniforms on every pass.
     */
    private static void renderStrikes(Minecraft mc, long nowTick, float pticks,
                                      Matrix4f invProj, Matrix4f invMV,
                                      Matrix4f projection, Matrix4f modelview,
                                      int depthTexId) {
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        List<PostPass> passes = getPasses(chain);

        for (ActiveStrike strike : activeStrikes) {
            // nowTick comes from the captured frame, so the envelope matches the moment the
            // matrices were taken.
            float env = strike.envelope((int) nowTick, pticks);
            // Strikes that are not visible yet or have faded out are skipped, so the chain does
            // not run for them.
            if (env < 0.001f) continue;

            // Endpoints are made relative to the camera so that they match the rotation-only
            // modelview.
            Vector3f bottom = strike.bottom.m_82546_(camPos).m_252839_();
            Vector3f top    = strike.top.m_82546_(camPos).m_252839_();
            // Interpolates between ticks at the same 1/20-per-tick rate, for example 0.25 + 0.5 /
            // 20 = 0.275.
            float shaderTime = strike.shaderTime + pticks / 20f;

            for (PostPass pass : passes) {
                EffectInstance e = pass.m_110074_();
                e.m_108960_("inverseProjection").m_5679_(invProj);
                e.m_108960_("inverseModelview").m_5679_(invMV);
                e.m_108960_("projMatrix").m_5679_(projection);
                e.m_108960_("modelviewMatrix").m_5679_(modelview);
                e.m_108960_("strikeBottom").m_5889_(bottom.x, bottom.y, bottom.z);
                e.m_108960_("strikeTop").m_5889_(top.x, top.y, top.z);
                e.m_108960_("time").m_5985_(shaderTime);
                e.m_108960_("strength").m_5985_(env);
            }

            // Blending is turned off before each chain run.
            RenderSystem.disableBlend();
            chain.m_110023_(pticks);
            mc.m_91385_().m_83947_(false);
        }


        // Puts depth test, depth writes, culling and the default blend state back on for the
        // rendering that follows.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }


    /**
     * Reads the pass list by reflection, trying the field name "passes" first and then
     * "f_110009_". On any failure it logs the error and returns an empty list, so the strikes run
     * the chain without setting any uniforms.
     */
    private static List<PostPass> getPasses(PostChain c) {
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException ex) {
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<PostPass> result = (List<PostPass>) f.get(c);
            return result;
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
