/*
 * Registers the "mba_bg" shader when the mod bus fires the shader registration event and keeps the
 * loaded instance in a static field through the registration callback. render then draws one quad
 * over a caller-given rectangle with that shader, feeding it a time and a resolution uniform.
 * Until registration has succeeded, render does nothing.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Loads the "mba_bg" background shader and draws it as a textured quad.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MbaShaderBg {
    /**
     * Stays null until the registration callback runs, and also when loading fails; render treats
     * null as "draw nothing".
     */
    private static ShaderInstance shader = null;

    private MbaShaderBg() {}

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "mba_bg"),
                    DefaultVertexFormat.f_85817_),
                s -> shader = s
            );
        } catch (IOException e) {
            // Only the message is logged; shader stays null, so every later render call returns at
            // once.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register mba_bg shader: {}", e.getMessage());
        }
    }

    /** Render the shader background over the given screen rect. */
    public static void render(PoseStack pose, int px, int py, int pw, int ph) {
        if (shader == null) return;

        // Taking the remainder keeps t in [0, 100) seconds, so the float conversion keeps fine
        // resolution; the animation time jumps back to 0 every 100 seconds.
        long ns = System.nanoTime() % 100_000_000_000L;
        float t  = (float)(ns / 1_000_000_000.0);
        shader.m_173356_("iTime").m_5985_(t);
        // The resolution is the rectangle's size in GUI units, not the window's, so the shader
        // scales to the panel it fills.
        shader.m_173356_("iResolution").m_7971_(pw, ph);

        RenderSystem.setShader(() -> shader);
        // Depth testing is turned off so the quad is never hidden by earlier GUI depth; it and
        // blending are put back after the draw.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        var mat = pose.m_85850_().m_252922_();
        var bb  = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners go top-left, bottom-left, bottom-right, top-right with UVs 0..1, so the shader
        // sees coordinates normalised to the rectangle with (0,0) at its top-left.
        bb.m_252986_(mat, px,    py,    0).m_7421_(0,0).m_5752_();
        bb.m_252986_(mat, px,    py+ph, 0).m_7421_(0,1).m_5752_();
        bb.m_252986_(mat, px+pw, py+ph, 0).m_7421_(1,1).m_5752_();
        bb.m_252986_(mat, px+pw, py,    0).m_7421_(1,0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

}
