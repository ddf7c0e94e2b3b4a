/*
 * Draws a GUI panel's background as a full-panel shader field, and paints a flat colour when that
 * shader is missing. The shader is loaded once during shader registration and kept in a static
 * field. Each call to background then sets every uniform from the camera and the exchange state,
 * draws one quad with its own depth and blend settings, and restores them afterward.
 */
package com.obsadex.jujutsuslop.client;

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

// Point exchange: the point fields are drawn in a dedicated full-panel shader (point_exchange)
// driven by the camera and colour uniforms.
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ExchangeFx {
    /**
     * Stays null until the registration callback runs, and stays null if loading failed, which is
     * what selects the fallback in background.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The callback assigns the field only when registration succeeds; on an IOException
            // the error is logged and the field keeps its null value.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "point_exchange"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register point_exchange shader: {}", e.getMessage());
        }
    }

    /**
     * Unpacks a 0xRRGGBB int into three floats from 0 to 1 and ignores the top byte, so 0xFF8000
     * sets 1.0, about 0.502 and 0.0.
     */
    private static void rgb(String name, int c) {
        shader.m_173356_(name).m_5889_((c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F, (c & 0xFF) / 255.0F);
    }

    /** Draws the whole panel background as the point-exchange field. */
    public static void background(GuiGraphics g, int w, int h, double t, BlackFlashFx.Camera cam,
                                  int from, int to, double flow, double flash, double ready,
                                  int fromIdx, int toIdx) {
        if (shader == null) {
            // Without a shader the panel gets one opaque colour, so callers need no null check of
            // their own.
            g.m_280509_(0, 0, w, h, 0xFF05060C);
            return;
        }
        g.m_280262_();

        // Wrapping t keeps the float small enough to stay precise, but the pattern jumps each time
        // t passes a multiple of 3600.
        shader.m_173356_("iTime").m_5985_((float) (t % 3600.0));
        shader.m_173356_("iPanel").m_7971_(w, h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        rgb("iFromCol", from);
        rgb("iToCol", to);
        shader.m_173356_("iFlow").m_5985_((float) flow);
        shader.m_173356_("iFlash").m_5985_((float) flash);
        shader.m_173356_("iReady").m_5985_((float) ready);
        shader.m_173356_("iFromIdx").m_5985_(fromIdx);
        shader.m_173356_("iToIdx").m_5985_(toIdx);

        RenderSystem.setShader(() -> shader);
        // With depth testing and blending off, the quad overwrites whatever the panel already
        // shows.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        // The current pose matrix is used, so the quad follows any GUI transform already applied.
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners span 0..w by 0..h, with texture coordinates 0..1, which give the shader
        // normalised panel coordinates.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();

        // Blending and depth testing are switched back on with the default blend function,
        // whatever their state was before the call.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private ExchangeFx() {}
}
