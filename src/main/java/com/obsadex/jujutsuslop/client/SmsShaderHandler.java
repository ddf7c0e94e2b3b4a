/*
 * Keeps at most one distortion sphere on the client and draws it as a full-screen post-processing
 * pass. startEffect replaces any running sphere. The client tick advances the sphere at tick START
 * and drops it once tick() reports the end, and logging out drops it at once. Each AFTER_LEVEL
 * render with a sphere present loads the chain if needed, keeps it sized to the window, writes
 * matrices, radii and strength into every pass, then runs it.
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
 * Client-side manager for the SMS distortion sphere.
 *
 * The post chain is run at the AFTER_LEVEL render stage, with the inverse
 * projection / modelview matrices and the camera-relative sphere position
 * passed to the shader as uniforms.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SmsShaderHandler {

    private static final ResourceLocation SHADER_LOCATION =
            new ResourceLocation("jujutsuslop", "shaders/post/sms_distortion.json");

    /**
     * Built on the first render that needs it and then kept; after a failed load it is set back to
     * null, so each later frame tries the load again.
     */
    private static PostChain distortionChain;
    private static SmsDistortionEffect currentEffect;

    /**
     * These start at -1 so the first size comparison can't match a real window. After a load they
     * hold the size the chain was built with.
     */
    private static int cachedWidth  = -1;
    private static int cachedHeight = -1;

    // ── Public API ────────────────────────────────────────────────────────────

    public static void startEffect(double x, double y, double z) {
        // This restarts from tick 0 even if a sphere is already running; the old one is discarded,
        // not stacked.
        currentEffect = new SmsDistortionEffect(new Vec3(x, y, z));
    }

    // ── Event handlers ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        currentEffect = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (currentEffect == null) return;
        // A tick that returns early here is not counted, so the sphere's growth and fade hold
        // still while this check is true.
        if (Minecraft.m_91087_().m_91104_()) return;
        // tick() clamps the count at DURATION (60) and returns true on reaching it, so the sphere
        // lasts 60 counted ticks. Clearing it here is what stops rendering.
        if (currentEffect.tick()) {
            currentEffect = null;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (currentEffect == null)                                        return;

        ensureChainLoaded();
        if (distortionChain == null) return;

        Minecraft mc = Minecraft.m_91087_();

        // Resize chain when window resizes
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (w != cachedWidth || h != cachedHeight) {
            distortionChain.m_110025_(w, h);
            cachedWidth  = w;
            cachedHeight = h;
        }

        Camera camera  = mc.f_91063_.m_109153_();
        Vec3   camPos  = camera.m_90583_();
        // Sphere centre relative to the camera
        Vector3f relPos = currentEffect.position.m_82546_(camPos).m_252839_();

        Matrix4f modelview  = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f invProj    = projection.invert(new Matrix4f());
        Matrix4f invMV      = modelview.invert(new Matrix4f());

        float pticks   = event.getPartialTick();
        // With currentTime 6 and pticks 0: 6/12 = 0.5, ease-out gives 0.75, so the radius is 16.5
        // and the inner radius 14.0. From tick 12 on, the radius stays at 22.
        float radius   = currentEffect.getSphereRadius(pticks);
        float innerR   = currentEffect.getInnerSphereRadius(pticks);
        // At currentTime 30: percent 0.5, fade 0.375, smoothstep 0.316, so strength is 0.684.
        // Strength stays 1 through tick 12 (20% of 60) and reaches 0 at tick 60.
        float strength = currentEffect.getEffectStrength(pticks);

        float floorOff = -1000.0F;

        // If reflection fails the list is empty, so no uniforms are set this frame but the chain
        // still runs.
        for (PostPass pass : getPasses(distortionChain)) {
            EffectInstance effect = pass.m_110074_();

            effect.m_108960_("inverseProjection")    .m_5679_(invProj);
            effect.m_108960_("inverseModelview")     .m_5679_(invMV);
            effect.m_108960_("sphereRelativePosition").m_142276_(relPos);
            effect.m_108960_("sphereRadius")         .m_5985_(radius);
            effect.m_108960_("innerSphereRadius")    .m_5985_(innerR);
            effect.m_108960_("floorOffset")          .m_5985_(floorOff);
            // The shader receives double the strength, so its value runs from 2 down to 0.
            effect.m_108960_("effectStrength")       .m_5985_(strength * 2.0F);
        }

        RenderSystem.disableBlend();
        distortionChain.m_110023_(pticks);
        mc.m_91385_().m_83947_(false);
    }

    // ── Chain loading ────────────────────────────────────────────────────────

    private static void ensureChainLoaded() {
        if (distortionChain != null) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            distortionChain = new PostChain(
                    mc.m_91097_(), mc.m_91098_(),
                    mc.m_91385_(), SHADER_LOCATION);
            // Sizing the chain right after construction and caching that size stops the next
            // render from resizing it again.
            cachedWidth  = mc.m_91268_().m_85441_();
            cachedHeight = mc.m_91268_().m_85442_();
            distortionChain.m_110025_(cachedWidth, cachedHeight);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load SMS distortion shader: {}", e.getMessage());
            distortionChain = null;
        }
    }

    // ── Reflection helper ────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static List<PostPass> getPasses(PostChain chain) {
        // Looks up the chain's pass list by field name, trying one name and then a second. This
        // runs every frame, so a lasting failure logs an error each frame and yields an empty list
        // rather than an exception.
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");       // mapped name
            } catch (NoSuchFieldException e) {
                f = PostChain.class.getDeclaredField("f_110009_");    // SRG name
            }
            f.setAccessible(true);
            return (List<PostPass>) f.get(chain);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
