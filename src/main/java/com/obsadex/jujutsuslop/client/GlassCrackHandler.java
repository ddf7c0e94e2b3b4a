/*
 * Plays a short full-screen glass-crack post-processing effect on the client. trigger starts a
 * 40-tick animation with a fresh seed, and client ticks advance it until it ends. After the level
 * is drawn, each frame loads the post chain if needed and matches its size to the window. It then
 * turns the tick into a strength value, writes strength and seed into every pass, and runs the
 * chain. All state is static and shared: stop and logout reset it.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GlassCrackHandler {

    private static final ResourceLocation SHADER_LOCATION =
            new ResourceLocation("jujutsuslop", "shaders/post/glass_crack.json");

    // Timing (ticks)
    private static final int IN_TIME   = 2;
    private static final int STAY_TIME = 5;
    private static final int OUT_TIME  = 33;
    /**
     * 2 + 5 + 33 = 40 ticks of animation.
     */
    private static final int TOTAL     = IN_TIME + STAY_TIME + OUT_TIME;

    /**
     * Created on first use and kept afterwards, and the cached size tracks what it was last
     * resized to.
     */
    private static PostChain chain        = null;
    private static int       cachedWidth  = -1;
    private static int       cachedHeight = -1;

    private static boolean active  = false;
    private static int     tick    = 0;
    /**
     * Fed to the shader's seed uniform, so each trigger gives a different crack pattern; values
     * lie in [0, 1000).
     */
    private static float   currentSeed = 0f;

    private static final Random random = new Random();

    // ── Public API ─────────────────────────────────────────────────────────

    public static void trigger() {
        active      = true;
        tick        = 0;
        // new random crack seed each trigger
        currentSeed = random.nextFloat() * 1000f;
    }

    public static void stop() {
        active = false;
        tick   = 0;
    }

    // ── Tick ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Counting happens only at the start phase, so each client tick adds exactly one.
        if (!active || Minecraft.m_91087_().m_91104_()) return;

        tick++;
        // Once tick reaches 40 the effect switches off, so a render frame never sees a tick past
        // 39.
        if (tick >= TOTAL) {
            active = false;
            tick   = 0;
        }
    }

    // ── Render ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!active) return;

        ensureChainLoaded();
        // If loading failed, chain stays null and ensureChainLoaded retries, and logs again, on
        // every active frame.
        if (chain == null) return;

        Minecraft mc = Minecraft.m_91087_();

        // Resize framebuffers if the window changed size
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (w != cachedWidth || h != cachedHeight) {
            chain.m_110025_(w, h);
            cachedWidth  = w;
            cachedHeight = h;
        }

        // Compute crack strength with fade-in / hold / fade-out
        float t = Math.max(0f, tick - 1 + event.getPartialTick());
        float strength;
        if (t <= IN_TIME) {
            strength = t / IN_TIME;
        } else if (t <= IN_TIME + STAY_TIME) {
            strength = 1.0f;
        } else {
            // Example: t = 22 gives outT = 15 and strength = 1 − 15/33 ≈ 0.55; the clamp keeps it
            // from going negative.
            float outT = t - IN_TIME - STAY_TIME;
            strength = Math.max(0f, 1.0f - outT / OUT_TIME);
        }

        // Update shader uniforms every frame (values may change during animation)
        for (PostPass pass : getPasses(chain)) {
            EffectInstance e = pass.m_110074_();
            e.m_108960_("strength").m_5985_(strength);
            e.m_108960_("seed").m_5985_(currentSeed);
        }

        // Disable blending before running the post chain
        RenderSystem.disableBlend();
        chain.m_110023_(event.getPartialTick());
        mc.m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        tick   = 0;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static void ensureChainLoaded() {
        if (chain != null) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            chain        = new PostChain(mc.m_91097_(), mc.m_91098_(),
                                        mc.m_91385_(), SHADER_LOCATION);
            cachedWidth  = mc.m_91268_().m_85441_();
            // The size used here is stored, so the first render frame doesn't resize the chain
            // again.
            cachedHeight = mc.m_91268_().m_85442_();
            chain.m_110025_(cachedWidth, cachedHeight);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to load glass crack shader: {}", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<PostPass> getPasses(PostChain c) {
        try {
            Field f;
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException e) {
                // The second name is used when the first field is not present on PostChain.
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            f.setAccessible(true);
            return (List<PostPass>) f.get(c);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain.passes", e);
            return Collections.emptyList();
        }
    }
}
