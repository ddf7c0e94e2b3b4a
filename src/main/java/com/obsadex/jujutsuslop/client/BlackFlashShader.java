/*
 * Loads the "black_flash" shader when the client registers shaders and uses it to paint a
 * rectangle on a GUI. register runs first and stores the loaded instance in the static field. draw
 * reads that field on each call and feeds time, a clamped mouse offset, the selection, an impulse
 * value and the rectangle size into named uniforms. It then emits one quad covering the rectangle.
 * If loading failed the field stays null and draw returns at once, so only the caller's own impact
 * geometry shows.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackFlashShader {
    /**
     * Set by the registration callback; null before that callback runs and after a load that
     * throws.
     */
    private static ShaderInstance shader;

    private BlackFlashShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "black_flash"),
                    DefaultVertexFormat.f_85817_),
                    instance -> shader = instance);
        } catch (IOException ex) {
            shader = null;
            JujutsuSlop.LOGGER.error("Black Flash material unavailable; using impact geometry", ex);
        }
    }

    public static void draw(GuiGraphics graphics, int x, int y, int width, int height,
                            double time, double mouseX, double mouseY,
                            int selection, double impulse) {
        if (shader == null) {
            return;
        }
        graphics.m_280262_();
        shader.m_173356_("iTime").m_5985_((float) time);
        // Mouse offset is measured from a point 35% across and halfway down the rectangle, divided
        // by its size and clamped to [-1, 1]. With x=0, width=200 and mouseX=170 the x value is
        // (170-70)/200 = 0.5; with y=0, height=100 and mouseY=50 the y value is 0.
        shader.m_173356_("iMouse").m_7971_((float) Math.max(-1.0, Math.min(1.0,
                (mouseX - x - width * 0.35) / width)), (float) Math.max(-1.0, Math.min(1.0,
                (mouseY - y - height * 0.5) / height)));
        shader.m_173356_("iMode").m_5985_(selection);
        shader.m_173356_("iImpulse").m_5985_((float) impulse);
        shader.m_173356_("iSize").m_7971_(width, height);
        // The uniforms above are set on the instance before it becomes the current shader, so the
        // quad below is drawn with this call's values.
        RenderSystem.setShader(() -> shader);
        // Depth testing is off only while this quad is drawn and is turned back on after the
        // upload.
        RenderSystem.disableDepthTest();
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners run top-left, bottom-left, bottom-right, top-right, each paired with the
        // matching 0/1 coordinate.
        buffer.m_252986_(pose, x, y, 0).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(pose, x, y + height, 0).m_7421_(0, 1).m_5752_();
        buffer.m_252986_(pose, x + width, y + height, 0).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(pose, x + width, y, 0).m_7421_(1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableDepthTest();
    }
}
