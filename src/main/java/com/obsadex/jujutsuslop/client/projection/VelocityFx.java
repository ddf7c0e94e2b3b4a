/*
 * Draws a full-panel GUI background with a custom shader, or a flat dark fill when that shader is
 * not loaded. The shader-registration handler stores the loaded shader in a static field through
 * its callback, and background reads that field on each call. Before drawing, background copies
 * camera values and the State record into named uniforms, then draws one quad over the panel.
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

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VelocityFx {
    /**
     * Stays null until registration succeeds, and background checks it to choose the fallback
     * path.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("jujutsuslop", "projection_velocity"), DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException e) {
            // The field is left null here, so each later background call takes the plain fill
            // instead of drawing with the shader.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register projection_velocity shader: {}", e.getMessage());
        }
    }

    /**
     * These values go to the shader unchanged as floats, with three exceptions: travel is wrapped,
     * holo becomes 1 or 0, and the mouse coordinates are divided by the panel size.
     */
    public record State(double travel, double momentum, double max, double mono, double tear, double intro,
                        boolean holo, double mouseX, double mouseY) {}

    public static void background(GuiGraphics g, int w, int h, double t, BlackFlashFx.Camera cam, State s) {
        if (shader == null) {
            // Plain dark fill when the shader failed to load
            g.m_280509_(0, 0, w, h, 0xFF02060D);
            return;
        }
        g.m_280262_();
        // Time is wrapped at 3600 so the float keeps its fractional precision; t = 3700.25 is sent
        // as 100.25.
        shader.m_173356_("iTime").m_5985_((float) (t % 3600));
        shader.m_173356_("iPanel").m_7971_((float) w, (float) h);
        shader.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iTravel").m_5985_((float) (s.travel() % 9600));
        shader.m_173356_("iMomentum").m_5985_((float) s.momentum());
        shader.m_173356_("iMax").m_5985_((float) s.max());
        shader.m_173356_("iMono").m_5985_((float) s.mono());
        shader.m_173356_("iTear").m_5985_((float) s.tear());
        shader.m_173356_("iIntro").m_5985_((float) s.intro());
        shader.m_173356_("iHolo").m_5985_(s.holo() ? 1f : 0f);
        // The mouse position is sent as a fraction of the panel, so a pointer at x 200 on a
        // 400-wide panel gives 0.5.
        shader.m_173356_("iMouse").m_7971_((float) (s.mouseX() / w), (float) (s.mouseY() / h));
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners run (0,0), (0,h), (w,h), (w,0), and each is followed by its position divided
        // by w and h.
        bb.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Blending and depth testing are switched back on afterwards, so later drawing does not
        // inherit the state this pass turned off.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private VelocityFx() {}
}
