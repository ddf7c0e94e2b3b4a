/*
 * Drives a fixed-size distortion sphere centred on the local player as a post-processing pass
 * whose strength follows a small phase machine. start() enters FADE_IN; the client tick moves
 * FADE_IN to HOLD after 65 counted ticks and FADE_OUT to INACTIVE after 20. HOLD lasts until
 * beginFadeOut() or kill() is called. Each AFTER_LEVEL render outside INACTIVE loads the chain on
 * demand, matches it to the window and computes strength from the phase and partial tick. It then
 * writes matrices, radii, strength and a running time into every pass before running it.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.lang.reflect.Field;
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
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side manager for the wave distortion effect.
 *
 * Works like SmsShaderHandler's sphere:
 *   - inverse-projection / inverse-modelview and the camera-relative sphere
 *     centre (the local player's mid-body) are passed to the shader.
 *   - the chain is run at the AFTER_LEVEL render stage.
 *
 * Phase lifecycle, started by start() and ended by beginFadeOut() or kill():
 *   FADE_IN  — strength ramps 0→1 (65 ticks)
 *   HOLD     — full strength
 *   FADE_OUT — strength ramps 1→0 (20 ticks)
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaveDistortionHandler {

    private static final ResourceLocation SHADER_LOCATION =
            new ResourceLocation("jujutsuslop", "shaders/post/wave_distortion.json");

    /** Outer radius of the distortion sphere. */
    private static final float SPHERE_RADIUS        = 53.0F;
    /** Inner radius of the distortion sphere. */
    private static final float INNER_SPHERE_RADIUS  = 50.0F;

    private static final int FADE_IN_TICKS  = 65;  // strength ramp-in
    private static final int FADE_OUT_TICKS = 20;  // strength ramp-out

    private enum Phase { INACTIVE, FADE_IN, HOLD, FADE_OUT }

    private static Phase phase = Phase.INACTIVE;
    private static int   tick  = 0;
    /**
     * Counts every advanced tick since start() across all phases. beginFadeOut() does not reset
     * it, so the value sent as time keeps rising through the fade-out.
     */
    private static float time  = 0f;

    private static PostChain chain;
    private static int cachedWidth  = -1;
    private static int cachedHeight = -1;

    public static void start() {
        // Calling start() during any phase, including FADE_OUT, restarts the ramp from strength 0.
        phase = Phase.FADE_IN;
        tick  = 0;
        time  = 0f;
    }

    public static void beginFadeOut() {
        // Does nothing when no effect is running. From FADE_IN it jumps straight to the fade-out,
        // which starts from strength 1 whatever level the fade-in had reached.
        if (phase == Phase.INACTIVE) return;
        phase = Phase.FADE_OUT;
        tick  = 0;
    }

    /**
     * Stops at once with no fade; time is left as it is until the next start() resets it.
     */
    public static void kill() {
        phase = Phase.INACTIVE;
        tick  = 0;
    }

    // ── Tick ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (phase == Phase.INACTIVE) return;
        if (Minecraft.m_91087_().m_91104_()) return;

        time += 1f;
        tick++;

        // tick restarts at 0 on each phase change, so computeStrength measures from the start of
        // the current phase. HOLD has no exit here.
        if (phase == Phase.FADE_IN && tick >= FADE_IN_TICKS) {
            phase = Phase.HOLD;
            tick  = 0;
        } else if (phase == Phase.FADE_OUT && tick >= FADE_OUT_TICKS) {
            phase = Phase.INACTIVE;
            tick  = 0;
        }
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (phase == Phase.INACTIVE)                                      return;

        Minecraft mc = Minecraft.m_91087_();
        // The sphere is centred on this object, so rendering stops while it is null.
        if (mc.f_91074_ == null) return;

        ensureChainLoaded();
        if (chain == null) return;

        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (w != cachedWidth || h != cachedHeight) {
            chain.m_110025_(w, h);
            cachedWidth  = w;
            cachedHeight = h;
        }

        float pticks   = event.getPartialTick();
        float strength = computeStrength(pticks);
        // At the very end of FADE_OUT strength reaches 0, and the chain is not run for that frame.
        if (strength <= 0f) return;

        // Capture matrices in world/camera space before the chain blits.
        Camera  camera    = mc.f_91063_.m_109153_();
        Vec3    camPos    = camera.m_90583_();
        Vec3    sphereCtr = mc.f_91074_.m_20182_().m_82520_(0, mc.f_91074_.m_20206_() * 0.5, 0);
        Vector3f relPos   = sphereCtr.m_82546_(camPos).m_252839_();

        // Unlike the sphere handler, the modelview here comes from the render system's current
        // matrix rather than the event's pose stack.
        Matrix4f modelview  = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f invProj    = projection.invert(new Matrix4f());
        Matrix4f invMV      = modelview .invert(new Matrix4f());

        for (PostPass pass : getPasses(chain)) {
            EffectInstance e = pass.m_110074_();
            e.m_108960_("inverseProjection")    .m_5679_(invProj);
            e.m_108960_("inverseModelview")     .m_5679_(invMV);
            e.m_108960_("sphereRelativePosition").m_142276_(relPos);
            e.m_108960_("sphereRadius")         .m_5985_(SPHERE_RADIUS);
            e.m_108960_("innerSphereRadius")    .m_5985_(INNER_SPHERE_RADIUS);
            e.m_108960_("strength")             .m_5985_(strength);
            // Adding the partial tick gives the shader a time value that moves smoothly between
            // ticks.
            e.m_108960_("time")                 .m_5985_(time + pticks);
        }

        RenderSystem.disableBlend();
        chain.m_110023_(pticks);

        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        phase = Phase.INACTIVE;
        tick  = 0;
        time  = 0f;
    }

    /**
     * FADE_IN squares the linear progress: at tick 32 with pticks 0.5, t = 32.5, p = 0.5 and
     * strength is 0.25. FADE_OUT falls linearly: t = 10 gives 0.5 and t = 20 gives 0. INACTIVE
     * returns 0.
     */
    private static float computeStrength(float pticks) {
        float t = tick + pticks;
        if (phase == Phase.FADE_IN) {
            float p = Math.min(1f, t / FADE_IN_TICKS);
            return p * p;
        } else if (phase == Phase.HOLD) {
            return 1f;
        } else if (phase == Phase.FADE_OUT) {
            return Math.max(0f, 1f - t / FADE_OUT_TICKS);
        }
        return 0f;
    }

    private static void ensureChainLoaded() {
        // The field is assigned only when the constructor returns. After a failed load it stays
        // null, so the render returns early and the load is tried again next frame.
        if (chain != null) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            chain = new PostChain(
                    mc.m_91097_(), mc.m_91098_(),
                    mc.m_91385_(), SHADER_LOCATION);
            cachedWidth  = mc.m_91268_().m_85441_();
            cachedHeight = mc.m_91268_().m_85442_();
            chain.m_110025_(cachedWidth, cachedHeight);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load wave distortion shader: {}", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<PostPass> getPasses(PostChain chain) {
        // Runs on every rendered frame. On failure it logs and returns an empty list, so the loop
        // sets no uniforms but the chain still runs.
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException e) {
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            f.setAccessible(true);
            return (List<PostPass>) f.get(chain);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
