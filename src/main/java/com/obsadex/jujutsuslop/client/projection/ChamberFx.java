package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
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

/**
 * Screen-space shader for the chamber drawn behind the HUD stack.
 *
 * Draws a single quad over the given rectangle; all inputs are 2D screen
 * coordinates.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChamberFx {

    /**
     * Set only by the shader registration callback; stays null if loading failed, which turns draw
     * into a no-op.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(final RegisterShadersEvent event) {
        try {
            // The vertex format here must match the one the quad is built with in draw, or the
            // shader's inputs will not line up with the buffer.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "max_speed_chamber"),
                    DefaultVertexFormat.f_85817_),
                    shaderInstance -> ChamberFx.shader = shaderInstance);
        } catch (final IOException e) {
            // Failure is logged and swallowed, so the game still loads and the chamber is simply
            // not drawn.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register max_speed_chamber shader: {}", e.getMessage());
        }
    }

    /**
     * Everything the shader needs, packed, in screen pixels. axisX/axisY is a
     * unit vector along the tube. charge is the fill fraction; max is the hot
     * state; active is the firing state; impulse is the slam-driven pulse
     * decaying toward 0; fade scales the whole effect.
     */
    public record State(double frontX, double frontY, double axisX, double axisY,
                        double length, double charge, double max, double active,
                        double impulse, double mono, double fade, double base) {
        /** Same state with base 1.0. */
        public State(final double frontX, final double frontY, final double axisX,
                     final double axisY, final double length, final double charge,
                     final double max, final double active, final double impulse,
                     final double mono, final double fade) {
            // The shorter constructor lets callers skip base; base 1.0 is the value used then.
            this(frontX, frontY, axisX, axisY, length, charge, max, active, impulse, mono, fade, 1.0);
        }
    }

    /** Draws the chamber into (x,y,w,h). No-op while the shader is unavailable. */
    public static void draw(final GuiGraphics graphics, final int x, final int y,
                            final int w, final int h, final double time, final State s) {
        if (shader == null) {
            return;
        }
        // Flushes whatever GuiGraphics has batched so far, so earlier HUD draws land before this
        // quad and are not drawn over it later.
        graphics.m_280262_();

        // Wrap time to keep float precision stable over long sessions.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iSize").m_7971_((float) w, (float) h);
        // The shader works in the rectangle's own space, so the front point is made relative to
        // (x,y); a front at screen (150,80) in a box at (100,50) becomes (50,30).
        shader.m_173356_("iFront").m_7971_((float) (s.frontX() - x), (float) (s.frontY() - y));
        shader.m_173356_("iAxis").m_7971_((float) s.axisX(), (float) s.axisY());
        shader.m_173356_("iLength").m_5985_((float) s.length());
        shader.m_173356_("iCharge").m_5985_((float) s.charge());
        shader.m_173356_("iMax").m_5985_((float) s.max());
        shader.m_173356_("iActive").m_5985_((float) s.active());
        shader.m_173356_("iImpulse").m_5985_((float) s.impulse());
        shader.m_173356_("iMono").m_5985_((float) s.mono());
        shader.m_173356_("iFade").m_5985_((float) s.fade());
        shader.m_173356_("iBase").m_5985_((float) s.base());

        // Uniforms are set on the instance before it is bound; all of them must be set before the
        // flush below, which is when the draw reads them.
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Uses the current pose matrix, so any translate or scale pushed on the GuiGraphics stack
        // also moves the quad.
        final Matrix4f mat = graphics.m_280168_().m_85850_().m_252922_();
        final BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // UVs run 0..1 across the rectangle, top-left (0,0) to bottom-right (1,1); vertex order
        // must stay a consistent winding for QUADS.
        bufferBuilder.m_252986_(mat, x, y, 0f).m_7421_(0f, 0f).m_5752_();
        bufferBuilder.m_252986_(mat, x, y + h, 0f).m_7421_(0f, 1f).m_5752_();
        bufferBuilder.m_252986_(mat, x + w, y + h, 0f).m_7421_(1f, 1f).m_5752_();
        bufferBuilder.m_252986_(mat, x + w, y, 0f).m_7421_(1f, 0f).m_5752_();
        // Ends the buffer and draws it immediately with the shader bound above.
        Tesselator.m_85913_().m_85914_();

        // Restores depth testing for later GUI draws; blend is left on with the default function.
        RenderSystem.enableDepthTest();
    }

    private ChamberFx() {
    }
}
