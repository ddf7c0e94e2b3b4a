/*
 * Loads three overlay shaders and keeps one captured copy of the main target's depth for them to
 * sample. captureDepth must run first: it sizes a colour target and a depth texture to the main
 * target and sets captured. prepare, the one-argument prepareCut and refract all require captured.
 * prepare and prepareCut only set uniforms and return the shader for the caller to draw with,
 * while refract draws its own full-screen quad. The four-argument prepareCut skips the captured
 * check so ShrineSkyMaterial can supply its own depth texture; release frees the targets and
 * clears captured.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Owns the smoke, refraction and cut overlay shaders together with the captured scene depth they
 * sample.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShrineSmokeMaterial {
    /**
     * Each shader is reset to null on reload and set by its callback; every method that uses one
     * checks for null.
     */
    private static ShaderInstance smoke;
    private static ShaderInstance pressure;
    private static ShaderInstance cut;
    /**
     * Colour-only target (the third argument is false) that refract copies the finished scene
     * into.
     */
    private static TextureTarget scene;
    /**
     * -1 marks that no depth texture is allocated.
     */
    private static int depth = -1;
    /**
     * Size at allocation; copies and ScreenSize use these rather than the current main size.
     */
    private static int width;
    private static int height;
    /**
     * Set by captureDepth and cleared only by release, so once a capture has happened it stays
     * true across frames.
     */
    private static boolean captured;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Freed and nulled first; an IOException in one load skips the registrations after it,
        // leaving those shaders null.
        release();
        smoke = null;
        pressure = null;
        cut = null;
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "shrine_smoke"),
                            DefaultVertexFormat.f_85819_),
                    s -> smoke = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "shrine_refraction"),
                            DefaultVertexFormat.f_85817_),
                    s -> pressure = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "shrine_cut_overlay"),
                            DefaultVertexFormat.f_85819_),
                    s -> cut = s);
        } catch (IOException ex) {
            JujutsuSlop.LOGGER.error("Shrine smoke shaders unavailable", ex);
        }
    }

    /** Captures the current opaque world depth into this material's private texture. */
    static void captureDepth() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        int capturedRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int capturedDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Rebuilds when nothing exists or the size differs, e.g. 1920x1080 to 1280x720, so the
        // copy region always matches the texture.
        if (scene == null || width != main.f_83915_ || height != main.f_83916_) {
            release();
            width = main.f_83915_;
            height = main.f_83916_;
            // No depth attachment; depth goes into the separate texture below.
            scene = new TextureTarget(width, height, false, Minecraft.f_91002_);
            depth = GL11.glGenTextures();
            RenderSystem.bindTexture(depth);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24,
                    width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        // The copy reads from the framebuffer bound for reading, so the main target is bound first
        // and the saved bindings are restored after.
        main.m_83947_(false);
        // Copy the depth through texture unit 0.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(depth);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        // Unbinds so the depth texture is not left bound on unit 0.
        RenderSystem.bindTexture(0);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, capturedRead);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, capturedDraw);
        captured = true;
    }

    /** Sets the smoke shader's uniforms, or returns null when it is missing or no depth was captured. */
    static ShaderInstance prepare(float age, Matrix4f sceneProjection) {
        // Null when the smoke shader is missing or no capture has run since the last release.
        if (smoke == null || !captured) return null;
        smoke.m_173350_("DepthSampler", depth);
        smoke.m_173356_("ScreenSize").m_7971_(width, height);
        // Example for Visibility below: a setting of 12 gives 192 blocks, while 2 gives 32, which
        // is raised to 64.
        smoke.m_173356_("Time").m_5985_(age);
        // Visibility follows the render distance in blocks, at least 64.
        smoke.m_173356_("Visibility").m_5985_(Math.max(64f,
                Minecraft.m_91087_().f_91066_.m_231984_().m_231551_() * 16f));
        smoke.m_173356_("SceneProjection").m_5679_(sceneProjection);
        // Inverted from a copy so the caller's matrix is not changed in place.
        smoke.m_173356_("InvProjection").m_5679_(new Matrix4f(sceneProjection).invert());
        return smoke;
    }

    /**
     * Both smoke and cut must be loaded; ShrineSkyMaterial checks this before overlaying slashes.
     */
    static boolean canOverlay() {
        return smoke != null && cut != null;
    }

    /** Prepares the cut overlay against this material's own captured depth. */
    static ShaderInstance prepareCut(Matrix4f sceneProjection) {
        // Uses this class's own depth and size, so it needs a capture first.
        if (cut == null || !captured) return null;
        return prepareCut(sceneProjection, depth, width, height);
    }

    /** Binds the cut overlay against the given depth texture and screen size. */
    static ShaderInstance prepareCut(Matrix4f sceneProjection, int depthTexture, int screenWidth, int screenHeight) {
        // There is no captured check here; the caller supplies a valid depthTexture, as
        // ShrineSkyMaterial does through hasDepth.
        if (cut == null) return null;
        cut.m_173350_("DepthSampler", depthTexture);
        cut.m_173356_("ScreenSize").m_7971_(screenWidth, screenHeight);
        cut.m_173356_("SceneProjection").m_5679_(sceneProjection);
        return cut;
    }

    /**
     * Runs a full-screen pass that redraws a copy of the finished scene through the refraction shader,
     * driven by up to four waves.
     */
    static void refract(Matrix4f projection, Matrix4f view, float[][] slashes) {
        // Without a capture, scene is null, so this check also guards the copy below.
        if (pressure == null || !captured) return;
        // Only shader-texture slot 0 is restored at the end. Depth test, depth writes, blending
        // and culling are left disabled.
        int capturedSampler = RenderSystem.getShaderTexture(0);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Copy the finished scene so the pass does not sample the target it draws into.
        main.m_83947_(false);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(scene.m_83975_());
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        RenderSystem.setShaderTexture(0, scene.m_83975_());
        // The samplers are also set by name on the shader, besides the shader-texture slot.
        pressure.m_173350_("Sampler0", scene.m_83975_());
        pressure.m_173350_("DepthSampler", depth);
        pressure.m_173356_("ScreenSize").m_7971_(width, height);
        pressure.m_173356_("InvProjection").m_5679_(new Matrix4f(projection).invert());
        pressure.m_173356_("InvView").m_5679_(new Matrix4f(view).invert());
        pressure.m_173356_("View").m_5679_(view);
        // Four Wave uniforms are always written. The first entries come from slashes, missing ones
        // get zeros, entries past the fourth are ignored, and each used entry needs four floats.
        // Example: two slashes fill Wave0 and Wave1, while Wave2 and Wave3 get 0,0,0,0.
        for (int i = 0; i < 4; i++) {
            float[] s = i < slashes.length ? slashes[i] : new float[4];
            pressure.m_173356_("Wave" + i).m_5805_(s[0], s[1], s[2], s[3]);
        }
        // Depth is off, so the quad covers the screen without writing depth; blending is off, so
        // the refracted copy replaces the scene.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> pressure);
        BufferBuilder quad = Tesselator.m_85913_().m_85915_();
        // Same vertex format the refraction shader was registered with; corners -1..1 carry UVs
        // 0..1.
        quad.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        quad.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0f, 0.0f).m_5752_();
        quad.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0f, 0.0f).m_5752_();
        quad.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0f, 1.0f).m_5752_();
        quad.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0f, 1.0f).m_5752_();
        BufferUploader.m_231202_(quad.m_231175_());
        RenderSystem.setShaderTexture(0, capturedSampler);
    }

    /**
     * Shaders are not nulled here, since register does that; a second call finds nothing to free.
     */
    static void release() {
        captured = false;
        if (scene != null) { scene.m_83930_(); scene = null; }
        if (depth != -1) { RenderSystem.deleteTexture(depth); depth = -1; }
    }

    private ShrineSmokeMaterial() {}
}
