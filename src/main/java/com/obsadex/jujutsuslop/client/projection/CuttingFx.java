/*
 * Renders a full-screen shader pass for the cutting effect. A client-side mod-bus handler loads
 * the projection_cutting shader when shaders are registered. theatre then feeds it the time,
 * camera, target, accent and flash/freeze values and draws one quad over the w by h area. The
 * static shader field is the only shared state: it stays null until the registration callback
 * runs, and until then theatre draws a flat plate instead.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Screen-space shader for the cutting action.
 *
 * iYaw/iPitch/iDist/iFocal/iCenter are taken from the given camera rig;
 * iTarget is the 3D point the strike aims at.
 *
 * The technique's accent is passed as one rgb colour to the shader.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CuttingFx {

    /**
     * Null until the registration callback assigns it, and still null if loading threw; both ready
     * and theatre treat null as shader unavailable.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(final RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "projection_cutting"),
                    DefaultVertexFormat.f_85817_),
                    shaderInstance -> CuttingFx.shader = shaderInstance);
        } catch (final IOException e) {
            // Only the message is logged and the field is left as it was, so with no earlier load
            // theatre keeps drawing the fallback plate.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register projection_cutting shader: {}", e.getMessage());
        }
    }

    /**
     * Lets callers know before drawing whether theatre will use the shader or the flat plate.
     */
    public static boolean ready() {
        return shader != null;
    }

    /**
     * Draws the whole theatre as one pass: a full-screen quad with blend off.
     * Without the shader it falls back to a flat plate, so the overlay never
     * goes blank.
     */
    public static void theatre(final GuiGraphics graphics, final int w, final int h,
                               final double time, final BlackFlashFx.Camera cam,
                               final double tx, final double ty, final double tz,
                               final int accent, final double flash, final double freeze) {
        if (shader == null) {
            // Opaque fill over the same 0,0 to w,h area the shader quad would cover.
            graphics.m_280509_(0, 0, w, h, 0xFF030A17);
            return;
        }
        graphics.m_280262_();
        final var mat = graphics.m_280168_().m_85850_().m_252922_();

        // Time wraps every hour so the float keeps fine precision; for example 3700.5 seconds is
        // sent as 100.5.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iPanel").m_7971_((float) w, (float) h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iTarget").m_5889_((float) tx, (float) ty, (float) tz);
        // Unpacks the low 24 bits of accent into 0..1 channels and ignores the alpha byte;
        // 0x3FA9FF gives 63/255, 169/255 and 255/255, about 0.25, 0.66 and 1.0.
        shader.m_173356_("iColor").m_5889_(
                ((accent >> 16) & 0xFF) / 255f, ((accent >> 8) & 0xFF) / 255f,
                (accent & 0xFF) / 255f);
        shader.m_173356_("iFlash").m_5985_((float) flash);
        shader.m_173356_("iFreeze").m_5985_((float) freeze);

        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        // With blend off the quad replaces what is beneath it instead of mixing with it.
        RenderSystem.disableBlend();

        final var bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners go top-left, bottom-left, bottom-right, top-right, each with a 0..1 pair
        // that matches its corner of the panel.
        bufferBuilder.m_252986_(mat, 0, 0, 0f).m_7421_(0f, 0f).m_5752_();
        bufferBuilder.m_252986_(mat, 0, h, 0f).m_7421_(0f, 1f).m_5752_();
        bufferBuilder.m_252986_(mat, w, h, 0f).m_7421_(1f, 1f).m_5752_();
        bufferBuilder.m_252986_(mat, w, 0, 0f).m_7421_(1f, 0f).m_5752_();
        Tesselator.m_85913_().m_85914_();

        // Blend, with the default function, and the depth test are switched back on so the
        // disables above do not carry into later drawing.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private CuttingFx() {
    }
}
