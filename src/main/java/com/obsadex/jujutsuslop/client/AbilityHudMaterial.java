/*
 * Loads the ability HUD shader when the client registers shaders, and draws one textured quad with
 * it. The quad is drawn in the caller's current pose, with time, kind, impulse, opacity and
 * cooldown passed as uniforms. If loading fails, the shader stays null and draw() does nothing, so
 * callers can fall back to other rendering. draw() sets its own blend, depth and shader state, and
 * restores the defaults when it finishes.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbilityHudMaterial {
    /**
     * Assigned by the registration callback; null until then or after a load failure, which makes
     * draw() a no-op.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) {
        try {
            // The callback stores the built instance, so a shader reload replaces the field with
            // the new instance.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "ability_hud"),
                    DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException ex) {
            shader = null;
            JujutsuSlop.LOGGER.error(
                    "Ability HUD material unavailable; retaining geometric seals", ex);
        }
    }

    /**
     * Callers wrap this in their own pose transform; the quad is in local units, not screen
     * pixels.
     */
    public static void draw(GuiGraphics g, double t, int kind, double impulse,
            boolean cooldown) {
        if (shader == null) return;
        // Flushes batched GUI draws first so they land before this immediate quad and keep their
        // order.
        g.m_280262_();
        // Wrapping at 4096 seconds keeps the float uniform small enough to stay precise over long
        // sessions.
        shader.m_173356_("iTime").m_5985_((float) (t % 4096.0));
        shader.m_173356_("iKind").m_5985_(kind);
        shader.m_173356_("iImpulse").m_5985_((float) impulse);
        // Opacity comes from the current shader colour alpha, so the caller's
        // RenderSystem.setShaderColor controls fading.
        shader.m_173356_("iOpacity").m_5985_(RenderSystem.getShaderColor()[3]);
        shader.m_173356_("iCooldown").m_5985_(cooldown ? 1f : 0f);
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The current pose matrix is applied to every vertex, so the caller's translate and scale
        // place the quad.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // A 220 by 68 quad with texture coordinates running 0 to 1 across it.
        b.m_252986_(m, 0f, 0f, 0f).m_7421_(0f, 0f).m_5752_();
        b.m_252986_(m, 0f, 68f, 0f).m_7421_(0f, 1f).m_5752_();
        b.m_252986_(m, 220f, 68f, 0f).m_7421_(1f, 1f).m_5752_();
        b.m_252986_(m, 220f, 0f, 0f).m_7421_(1f, 0f).m_5752_();
        // Draws immediately rather than through the GUI batch, then unbinds buffers so later draws
        // start from a clean state.
        BufferUploader.m_231202_(b.m_231175_());
        VertexBuffer.m_85931_();
        BufferUploader.m_231208_();
        // Puts back a stock shader plus depth test and blend defaults so later GUI rendering is
        // unaffected.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
    }

    private AbilityHudMaterial() {}
}
