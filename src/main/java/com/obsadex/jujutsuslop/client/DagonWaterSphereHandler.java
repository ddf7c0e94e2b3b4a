/*
 * Drives a timed, client-only water-sphere screen effect around the local player. start() and
 * stop() only set the shared static phase, tick and time. The tick handler moves these through
 * fade-in, hold and fade-out. Each frame the render handler turns them into a strength, loads and
 * sizes a post-processing chain if needed, writes camera matrices, the sphere position and
 * textures into every pass, then runs the chain. Logging out resets everything, and because all
 * state is static only one sphere exists at a time.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.util.Collections;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
 * Renders the Dagon water sphere using the post-process shader
 * (assets/jujutsuslop/shaders/post/dagon_water_sphere.json).
 *
 * Phases: FADE_IN (≈0.5 s) → HOLD (≈8.75 s) → FADE_OUT (≈0.75 s)
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DagonWaterSphereHandler {

    private static final ResourceLocation SHADER_LOCATION = new ResourceLocation("jujutsuslop", "shaders/post/dagon_water_sphere.json");

    private static final ResourceLocation WATER_TEX_RL = new ResourceLocation("jujutsuslop", "textures/effect/dagon_water.png");
    private static final ResourceLocation REFLECT_TEX_RL = new ResourceLocation("jujutsuslop", "textures/effect/dagon_reflect.png");

    // Sphere tuning
    private static final float SPHERE_RADIUS = 3.5f;
    /**
     * Phase lengths are in client ticks: 10 + 175 + 15 = 200 ticks, which is 10 seconds at the
     * 0.05 s per tick that onClientTick adds to time.
     */
    private static final int FADE_IN_TICKS = 10;
    private static final int HOLD_TICKS = 175;
    private static final int FADE_OUT_TICKS = 15;

    private enum Phase { INACTIVE, FADE_IN, HOLD, FADE_OUT }

    private static Phase phase = Phase.INACTIVE;
    /**
     * Counts ticks in the current phase only; every phase change resets it to 0.
     */
    private static int tick = 0;
    /**
     * Seconds since start(), fed to the shader; stop() leaves it running so the animation
     * continues through fade-out.
     */
    private static float time = 0f;

    /**
     * Created lazily on first render; chainLoadFailed blocks further attempts after an IOException
     * until start() clears it.
     */
    private static PostChain chain = null;
    private static boolean chainLoadFailed = false;
    /**
     * The value -1 forces a size mismatch until the chain is first sized.
     */
    private static int cachedWidth = -1;
    private static int cachedHeight = -1;

    // ---------------- Public API ----------------

    public static void start() {
        chainLoadFailed = false; // allow a retry if assets were missing before
        // Calling start() while already active restarts the fade-in from zero strength.
        phase = Phase.FADE_IN;
        tick = 0;
        time = 0f;
    }

    public static void stop() {
        if (phase == Phase.INACTIVE) return;
        // Fade-out starts at tick 0, which computeStrength maps to full strength whatever the
        // previous phase was.
        phase = Phase.FADE_OUT;
        tick = 0;
    }

    // ---------------- Event handlers ----------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        // Timers stay frozen while inactive or while this Minecraft check returns true.
        if (phase == Phase.INACTIVE || Minecraft.m_91087_().m_91104_()) return;

        time += 0.05f;
        tick++;

        switch (phase) {
            case FADE_IN:
                // A transition fires when tick reaches the phase length; the tenth FADE_IN tick
                // switches to HOLD and resets tick to 0.
                if (tick >= FADE_IN_TICKS) { phase = Phase.HOLD; tick = 0; }
                break;
            case HOLD:
                if (tick >= HOLD_TICKS) { phase = Phase.FADE_OUT; tick = 0; }
                break;
            case FADE_OUT:
                if (tick >= FADE_OUT_TICKS) { phase = Phase.INACTIVE; tick = 0; }
                break;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage is handled, so the chain runs once per level render, after
        // the world is drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (phase == Phase.INACTIVE) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        ensureChainLoaded();
        if (chain == null) return;

        // Keep the post chain size in sync with the game window size
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        if (width != cachedWidth || height != cachedHeight) {
            chain.m_110025_(width, height);
            cachedWidth = width;
            cachedHeight = height;
        }

        float partial = event.getPartialTick();
        float strength = computeStrength(partial);
        // Near the end of fade-out, tick 14 with partial 1.0 gives 1 - 15/15 = 0, so nothing is
        // drawn.
        if (strength <= 0f) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        // The centre is the interpolated player position raised by half of m_20206_(). Subtracting
        // the camera position gives a camera-relative vector, so the modelview below needs no
        // translation.
        Vec3 spherePos = player.m_20318_(partial).m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        Vector3f sphereRel = spherePos.m_82546_(camPos).m_252839_();

        // Build modelview approximating the "view" matrix
        Vector3f look = camera.m_253058_();   // forward
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();

        // Mirror the left vector to get the right vector.
        float tx = -left.x, ty = -left.y, tz = -left.z;
        float ux = up.x, uy = up.y, uz = up.z;
        float fx = look.x, fy = look.y, fz = look.z;

        // JOML fills this constructor column by column, so the matrix rows are the right, up and
        // negated forward vectors, which makes it a rotation-only view matrix.
        Matrix4f modelview = new Matrix4f(
                tx, ux, -fx, 0f,
                ty, uy, -fy, 0f,
                tz, uz, -fz, 0f,
                0f, 0f, 0f, 1f
        );

        // Projection matching RenderLevelStageEvent
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f invProj = projection.invert(new Matrix4f());
        Matrix4f invMV = modelview.invert(new Matrix4f());

        // Interpolates between ticks: time 2.0 with partial 0.5 gives 2.025.
        float effectiveTime = time + partial / 20f;

        // Push uniforms into each pass.
        for (PostPass pass : getPasses(chain)) {
            // The list holds the chain's own passes, read by reflection, so these uniforms reach
            // the shader. If that list is empty, no uniforms are set but the chain still runs.
            EffectInstance ef = pass.m_110074_();

            // Depth comes from the main render target
            ef.m_108954_("DepthSampler", () -> mc.m_91385_().m_83980_());

            ef.m_108954_("WaterSampler", () -> mc.m_91097_().m_118506_(WATER_TEX_RL).m_117963_());
            ef.m_108954_("ReflectSampler", () -> mc.m_91097_().m_118506_(REFLECT_TEX_RL).m_117963_());

            ef.m_108960_("inverseProjection").m_5679_(invProj);
            ef.m_108960_("inverseModelview").m_5679_(invMV);
            ef.m_108960_("projMatrix").m_5679_(projection);
            ef.m_108960_("modelviewMatrix").m_5679_(modelview);

            ef.m_108960_("sphereRelativePosition").m_142276_(sphereRel);
            ef.m_108960_("sphereRadius").m_5985_(SPHERE_RADIUS);

            ef.m_108960_("time").m_5985_(effectiveTime);
            ef.m_108960_("strength").m_5985_(strength);
        }

        // Disable blend before processing
        RenderSystem.disableBlend();
        // Render the post chain over the main framebuffer
        chain.m_110023_(partial);
        // Rebind the main render target for writing
        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Ends the effect at once with no fade, but keeps the loaded chain and its cached size.
        phase = Phase.INACTIVE;
        tick = 0;
        time = 0f;
    }

    // ---------------- Helpers ----------------

    private static float computeStrength(float partialTick) {
        // Adding the partial tick smooths strength between ticks: FADE_IN tick 5 with partial 0.5
        // gives 5.5 / 10 = 0.55.
        float fTick = tick + partialTick;
        return switch (phase) {
            case FADE_IN -> Math.min(1f, fTick / (float) FADE_IN_TICKS);
            case HOLD -> 1f;
            case FADE_OUT -> Math.max(0f, 1f - fTick / (float) FADE_OUT_TICKS);
            default -> 0f;
        };
    }

    private static void ensureChainLoaded() {
        if (chain != null || chainLoadFailed) return;

        Minecraft mc = Minecraft.m_91087_();
        try {
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), SHADER_LOCATION);
            cachedWidth = mc.m_91268_().m_85441_();
            cachedHeight = mc.m_91268_().m_85442_();
            // Caching the size here means onRenderLevel's size check does not resize the chain a
            // second time.
            chain.m_110025_(cachedWidth, cachedHeight);

            // Warm up textures
            mc.m_91097_().m_118506_(WATER_TEX_RL);
            mc.m_91097_().m_118506_(REFLECT_TEX_RL);
        } catch (IOException ex) {
            // Only IOException is caught; any other exception from construction escapes the render
            // handler.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load Dagon water sphere shader: {}", ex.getMessage());
            chainLoadFailed = true; // prevent spamming
        }
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<PostPass> getPasses(PostChain ch) {
        try {
            java.lang.reflect.Field f;
            try {
                // Try deobf field name
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException ignore) {
                // Fallback to SRG name
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            f.setAccessible(true);
            // The cast is unchecked, so the element type is assumed rather than verified.
            return (java.util.List<PostPass>) f.get(ch);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
