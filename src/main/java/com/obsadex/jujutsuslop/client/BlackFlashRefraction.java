/*
 * Draws a short-lived refraction effect on the GUI layer: it copies the pixels of the main render
 * target under a circle into a small texture and draws a quad over that spot with a custom shader
 * that samples the copy. The shader is created when RegisterShadersEvent fires; until that
 * succeeds, draw does nothing. draw maps the GUI-space centre and radius into framebuffer pixels
 * through the projection, model-view stack and current pose, widens the rectangle by 12 pixels and
 * clamps it to the target, then reuses or reallocates the patch before copying and drawing.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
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
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Copies the screen patch under an impact and draws the refraction shader over it. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackFlashRefraction {
    /**
     * Null until registration succeeds or after a load failure; draw checks it first.
     */
    private static ShaderInstance shader;
    /**
     * Reused across calls while its size matches the needed rectangle; release frees it.
     */
    private static TextureTarget patch;
    private static final float RADIUS = 48.0F;
    /**
     * Negative ages and ages at or past this value draw nothing; it is also sent to the shader as
     * iDuration.
     */
    public static final float DURATION = 0.82f;
    /**
     * Frees any existing patch first; on IOException shader is set to null so draw stays disabled.
     */
    @SubscribeEvent public static void register(RegisterShadersEvent event) {
        release();
        try { event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "black_flash_refraction"), DefaultVertexFormat.f_85817_), s -> shader = s); }
        catch (IOException ex) { shader = null; JujutsuSlop.LOGGER.error("Black Flash refraction unavailable; retaining geometric sparks", ex); }
    }
    public static void release() { if (patch != null) { patch.m_83930_(); patch = null; } }
    /**
     * Defaults to radius 48 and tint (1, 0.055, 0.11).
     */
    public static void draw(GuiGraphics g, double x, double y, double age, int seed) { draw(g, x, y, RADIUS, age, seed, 1f, 0.055f, 0.11f); }
    public static void draw(GuiGraphics g, double x, double y, float radius, double age, int seed, float tr, float tg, float tb) {
        // Shadows the class constant so the rest of the method uses the caller's radius.
        final float RADIUS = radius;
        if (shader == null || age < 0.0 || age >= DURATION) return;
        g.m_280262_();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        // Takes GUI coordinates to clip space; dividing by w and mapping -1..1 to 0..1, then
        // scaling by the target size, gives pixel coordinates with the origin at bottom-left, as
        // glCopyTexSubImage2D expects.
        Matrix4f transform = new Matrix4f(RenderSystem.getProjectionMatrix())
            .mul(RenderSystem.getModelViewStack().m_85850_().m_252922_())
            .mul(matrix);
        Vector4f center = new Vector4f((float) x, (float) y, 0f, 1f).mul(transform);
        Vector4f extent = new Vector4f((float) x + RADIUS, (float) y + RADIUS, 0f, 1f).mul(transform);
        // Example: clip x 0 on a 1920-pixel-wide target gives cx = 960.
        float cx = (center.x / center.w * 0.5f + 0.5f) * main.f_83915_;
        float cy = (center.y / center.w * 0.5f + 0.5f) * main.f_83916_;
        // Radius in pixels per axis from the offset corner; abs keeps it positive when an axis is
        // flipped by the transform.
        float rx = Math.abs((extent.x / extent.w - center.x / center.w) * 0.5f * main.f_83915_);
        float ry = Math.abs((extent.y / extent.w - center.y / center.w) * 0.5f * main.f_83916_);
        // Effects smaller than a pixel on screen are skipped.
        if (rx < 1f || ry < 1f) return;
        // Adds a 12-pixel margin and clamps to the target; cx 960 with rx 100 gives left 848 and
        // right 1072.
        int left = Math.max(0, (int) Math.floor(cx - rx - 12f));
        int bottom = Math.max(0, (int) Math.floor(cy - ry - 12f));
        int right = Math.min(main.f_83915_, (int) Math.ceil(cx + rx + 12f));
        int top = Math.min(main.f_83916_, (int) Math.ceil(cy + ry + 12f));
        int width = right - left, height = top - bottom;
        if (width <= 0 || height <= 0) return;
        // Reallocated only when the rectangle's size changes, freeing the old target first.
        if (patch == null || patch.f_83915_ != width || patch.f_83916_ != height) {
            release();
            patch = new TextureTarget(width, height, false, Minecraft.f_91002_);
            main.m_83947_(true);
        }
        // glCopyTexSubImage2D reads from the bound framebuffer, so main must be bound here.
        main.m_83947_(false);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(patch.m_83975_());
        // Copies width by height pixels from (left, bottom) into texel (0, 0) of the patch.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, left, bottom, width, height);
        RenderSystem.setShaderTexture(0, patch.m_83975_());
        shader.m_173350_("Sampler0", patch.m_83975_());
        shader.m_173356_("iPatchOrigin").m_7971_(left, bottom);
        shader.m_173356_("iPatchSize").m_7971_(width, height);
        shader.m_173356_("iCenter").m_7971_(cx, cy);
        shader.m_173356_("iRadius").m_7971_(rx, ry);
        shader.m_173356_("iAge").m_5985_((float) age);
        shader.m_173356_("iDuration").m_5985_(DURATION);
        shader.m_173356_("iSeed").m_5985_(seed);
        shader.m_173356_("iTint").m_5889_(tr, tg, tb);
        RenderSystem.setShader(() -> shader);
        // Depth test and writes are turned off so the quad draws over the scene; the last line
        // turns both back on and enables blending with the default function.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Quad corners in GUI space, transformed by the current pose, with UVs spanning 0 to 1.
        b.m_252986_(matrix, (float) x - RADIUS, (float) y - RADIUS, 0f).m_7421_(0,0).m_5752_();
        b.m_252986_(matrix, (float) x - RADIUS, (float) y + RADIUS, 0f).m_7421_(0,1).m_5752_();
        b.m_252986_(matrix, (float) x + RADIUS, (float) y + RADIUS, 0f).m_7421_(1,1).m_5752_();
        b.m_252986_(matrix, (float) x + RADIUS, (float) y - RADIUS, 0f).m_7421_(1,0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_()); VertexBuffer.m_85931_(); BufferUploader.m_231208_();
        // Switches back to a stock shader so later GUI drawing does not use the refraction shader.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
    }
    private BlackFlashRefraction() {}
}
