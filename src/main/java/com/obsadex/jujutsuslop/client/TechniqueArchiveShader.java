/*
 * Registers the "technique_archive" shader and draws it in two passes. First draw writes the
 * caller's animation values and two packed RGB tints into uniforms, then renders a full quad into
 * a fixed 900x520 offscreen target using its own orthographic projection and a reset model-view.
 * Next it restores the saved matrices, rebinds the main target, and draws the offscreen texture as
 * a 900x520 quad in the GUI pose. The shader and the offscreen target are shared statics: the
 * target is built lazily on the first draw and dropped whenever shaders are registered again.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TechniqueArchiveShader {
    /**
     * Set only by the registration callback; while null, draw returns before touching any render
     * state.
     */
    private static ShaderInstance shader;
    private static TextureTarget sky;

    private TechniqueArchiveShader() {}

    @SubscribeEvent public static void register(RegisterShadersEvent event) {
        // A new registration means the old target is released and cleared, so the next draw builds
        // a fresh one.
        if (sky != null) { sky.m_83930_(); sky = null; }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("jujutsuslop", "technique_archive"),
                DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (IOException ex) {
            // Leaving the shader null makes draw a no-op, which lets callers fall back to their
            // geometric background.
            shader = null;
            JujutsuSlop.LOGGER.error("Technique archive shader unavailable; geometric background remains active", ex);
        }
    }

    public static void draw(GuiGraphics g, double t,double reveal,double commit,double pointerX,
                             double pointerY,int petals,int color,int secondary,
                             Quaternionf rotation,double travel) {
        if (shader == null) return;
        g.m_280262_();
        shader.m_173356_("iTime").m_5985_((float)t); shader.m_173356_("iReveal").m_5985_((float)reveal);
        shader.m_173356_("iCommit").m_5985_((float)commit);
        shader.m_173356_("iPointer").m_7971_((float)pointerX,(float)pointerY);
        shader.m_173356_("iPetals").m_5985_(petals);
        // The rotation quaternion is passed as four floats in x, y, z, w order.
        shader.m_173356_("iAtlas").m_5805_(rotation.x,rotation.y,rotation.z,rotation.w);
        shader.m_173356_("iTravel").m_5985_((float)travel);
        // Each tint is unpacked from 0xRRGGBB into 0..1 channels, ignoring the top byte; for
        // example 0xFF8000 gives (1.0, 0.502, 0.0).
        shader.m_173356_("iTintA").m_5889_(((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f);
        shader.m_173356_("iTintB").m_5889_(((secondary>>16)&255)/255f,((secondary>>8)&255)/255f,(secondary&255)/255f);
        // The target size is fixed, so the shader always renders at 900x520 whatever the window
        // size.
        if (sky == null) sky = new TextureTarget(900,520,false,Minecraft.f_91002_);
        // The projection is copied and the vertex sorting kept so both can be restored once the
        // offscreen pass is done.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view is saved and reset here, then restored after the offscreen quad, so the
        // GUI's transforms do not move the quad inside the target.
        modelView.m_85836_(); modelView.m_166856_(); RenderSystem.applyModelViewMatrix();
        // Render the shader into the fixed-size offscreen target first
        sky.m_83947_(true);
        // Top 0 and bottom 520 make y grow downward, so the quad's corners map exactly onto the
        // target's pixels.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,900,520,0,-1,1), VertexSorting.f_276633_);
        // Depth testing and depth writes stay off for both passes and are switched back on at the
        // end.
        RenderSystem.setShader(() -> shader); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false);
        // An identity matrix is used because the orthographic projection alone places the quad.
        Matrix4f m = new Matrix4f();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_252986_(m,0,0,0).m_7421_(0,0).m_5752_(); b.m_252986_(m,0,520,0).m_7421_(0,1).m_5752_();
        b.m_252986_(m,900,520,0).m_7421_(1,1).m_5752_(); b.m_252986_(m,900,0,0).m_7421_(1,0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        modelView.m_85849_(); RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, sorting);
        // Blit the offscreen target back into the GUI with V flipped
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        RenderSystem.setShader(GameRenderer::m_172817_); RenderSystem.setShaderTexture(0,sky.m_83975_());
        RenderSystem.setShaderColor(1,1,1,1); m = g.m_280168_().m_85850_().m_252922_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // OpenGL textures have their origin at the bottom-left, so the top vertices sample v=1;
        // without the flip the image would appear upside down.
        b.m_252986_(m,0,0,0).m_7421_(0,1).m_5752_(); b.m_252986_(m,0,520,0).m_7421_(0,0).m_5752_();
        b.m_252986_(m,900,520,0).m_7421_(1,0).m_5752_(); b.m_252986_(m,900,0,0).m_7421_(1,1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_()); VertexBuffer.m_85931_(); BufferUploader.m_231208_();
        // The end state is reset unconditionally: depth on, blending on with the default function,
        // whatever state the caller had before.
        RenderSystem.setShader(GameRenderer::m_172811_); RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
    }
}
