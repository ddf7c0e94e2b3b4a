/*
 * Runs a lazily built post-processing chain for the launch stroke, feeding it the time and the
 * drawn line in normalized screen coordinates. The chain and its pass list stay alive across calls
 * until close; on a failure the chain is closed and failed is set, so later calls return at once
 * until close is called again.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.wcs.WorldCutStroke;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;

public final class WorldCutLaunchEffect {
    private static PostChain chain; private static List<PostPass> passes = List.of();
    /**
     * width starts at -1 once a chain is built, forcing a resize on the first render.
     */
    private static boolean failed; private static int width, height;
    private WorldCutLaunchEffect() {}

    public static void render(float time, WorldCutStroke.Line line, int guiW, int guiH, float partial) {
        Minecraft mc = Minecraft.m_91087_(); if (failed) return;
        try {
            if (chain == null) {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), new ResourceLocation("jujutsuslop", "shaders/post/wcs_launch.json"));
                // The pass list is private; try the deobfuscated name first, then the SRG name.
                Field field; try { field = PostChain.class.getDeclaredField("passes"); } catch (NoSuchFieldException e) { field = PostChain.class.getDeclaredField("f_110009_"); }
                field.setAccessible(true); passes = (List<PostPass>) field.get(chain); width = -1;
            }
            RenderTarget target = mc.m_91385_();
            // The chain is resized only when the main target's size changes.
            if (width != target.f_83915_ || height != target.f_83916_) { width = target.f_83915_; height = target.f_83916_; chain.m_110025_(width, height); }
            for (PostPass pass : passes) {
                var shader = pass.m_110074_(); shader.m_108960_("Time").m_5985_(time);
                shader.m_108960_("Drawing").m_5985_(line == null ? 0 : 1);
                // Endpoints are divided by the GUI size with y flipped; x 160 of guiW 320 gives
                // 0.5. With no line, a horizontal default from 0.25 to 0.75 at height 0.5 is sent.
                shader.m_108960_("DrawLine").m_5805_(line == null ? .25F : (float) line.start().x() / guiW,
                        line == null ? .5F : 1 - (float) line.start().y() / guiH,
                        line == null ? .75F : (float) line.end().x() / guiW,
                        line == null ? .5F : 1 - (float) line.end().y() / guiH);
            }
            RenderSystem.disableBlend(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); chain.m_110023_(partial);
        } catch (Exception e) {
            // close clears failed, so failed must be set after it.
            close(); failed = true; JujutsuSlop.LOGGER.error("WCS launch shader unavailable; retaining drawing canvas", e);
        } finally {
            // The state is restored even when the chain threw.
            mc.m_91385_().m_83947_(true); RenderSystem.depthMask(true); RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1,1,1,1);
        }
    }

    /**
     * Also clears failed, so the next render tries to build the chain again.
     */
    public static void close() {
        if (chain != null) chain.close(); chain = null; passes = List.of(); failed = false;
    }
}
