/*
 * Draws a full-screen distortion pass. The current frame is copied into an offscreen texture, and
 * a registered shader samples that copy while a screen-covering quad is drawn over the main
 * target. register loads the shader whenever shaders reload. render copies the frame, sets
 * ScreenSize, Strength and Time, and draws. The copy texture is kept between frames, rebuilt when
 * the window size changes and freed by release.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShrinePulseMaterial {
    /**
     * Stays null until the registration callback runs, or when loading failed; either way render
     * then draws nothing.
     */
    private static ShaderInstance shader;
    /**
     * Offscreen copy of the main target, sized to match it.
     */
    private static TextureTarget scene;

    private ShrinePulseMaterial() {}

    /**
     * Frees the old copy and clears the shader before reloading, so a failed load leaves no stale
     * instance.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        release();
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("jujutsuslop", "shrine_pulse"),
                DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException ex) {
            JujutsuSlop.LOGGER.error("Shrine pulse distortion unavailable", ex);
        }
    }

    /**
     * A weight below 0.001 frees the copy texture. Otherwise strength is weight times crest
     * squared, e.g. weight 0.5 and crest 0.4 give 0.08, and strengths below 0.005 draw nothing.
     */
    static void render(float weight, float crest, float time) {
        if (weight < 0.001F) {
            release();
            return;
        }
        float amount = weight * crest * crest;
        if (shader == null || amount < 0.005F) return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        int previousTexture = RenderSystem.getShaderTexture(0);
        try {
            // Rebuilt on resize, because the copy must match the main target's pixel size.
            if (scene == null || scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_) {
                release();
                scene = new TextureTarget(main.f_83915_, main.f_83916_, false,
                    Minecraft.f_91002_);
            }
            // Copy the current frame so the shader can sample it while drawing over it.
            main.m_83947_(false);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(scene.m_83975_());
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
                main.f_83915_, main.f_83916_);
            RenderSystem.setShaderTexture(0, scene.m_83975_());
            shader.m_173356_("ScreenSize").m_7971_(main.f_83915_, main.f_83916_);
            shader.m_173356_("Strength").m_5985_(amount);
            shader.m_173356_("Time").m_5985_(time);
            // Depth testing, depth writes, blending and culling are off, so the quad overwrites
            // every covered pixel.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // One quad from -1 to 1 on x and y, with UVs running 0 to 1 across it.
            buffer.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            buffer.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            buffer.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            buffer.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // Restores texture slot 0 and the default depth, cull and blend state even if drawing
            // throws.
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Can be called repeatedly; it does nothing once scene is null.
     */
    static void release() {
        if (scene != null) {
            scene.m_83930_();
            scene = null;
        }
    }
}
