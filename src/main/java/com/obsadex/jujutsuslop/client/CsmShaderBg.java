/*
 * Loads the "csm_bg" shader at shader registration and paints it as a blended quad behind CSM
 * panels. render reads the static instance, sets iTime from the system clock and iResolution from
 * the rect size, then emits four corners. It returns early while no shader has loaded.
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

/** Shader background for CSM panels, drawn as a textured quad with the "csm_bg" shader. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CsmShaderBg {
    private CsmShaderBg() {}

    /**
     * Written only by the registration callback; stays null if loading throws.
     */
    private static ShaderInstance shader = null;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "csm_bg"),
                    DefaultVertexFormat.f_85817_),
                s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register csm_bg shader: {}", e.getMessage());
        }
    }

    /** Render the shader into pixel rect (px, py, pw, ph) in GUI space.
     *  UVs span [0,1]x[0,1]; iResolution carries the rect size. */
    public static void render(PoseStack pose, int px, int py, int pw, int ph) {
        if (CsmShaderBg.shader == null) return;
        // Taking nanoTime modulo 100 seconds keeps the float time small, so it loses no precision
        // over a long session. The shader's clock therefore restarts every 100 seconds.
        float t = (float) ((System.nanoTime() % 100_000_000_000L) / 1_000_000_000.0);
        CsmShaderBg.shader.m_173356_("iTime").m_5985_(t);
        CsmShaderBg.shader.m_173356_("iResolution").m_7971_(pw, ph);
        RenderSystem.setShader(() -> CsmShaderBg.shader);
        // Depth is off and blending is on while the quad draws. Afterwards blending is disabled
        // and depth enabled, whatever their state was before.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f mat = pose.m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners run top-left, bottom-left, bottom-right, top-right, each matched to its UV
        // corner.
        bb.m_252986_(mat, px,    py,    0f).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(mat, px,    py+ph, 0f).m_7421_(0f, 1f).m_5752_();
        bb.m_252986_(mat, px+pw, py+ph, 0f).m_7421_(1f, 1f).m_5752_();
        bb.m_252986_(mat, px+pw, py,    0f).m_7421_(1f, 0f).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }
}
