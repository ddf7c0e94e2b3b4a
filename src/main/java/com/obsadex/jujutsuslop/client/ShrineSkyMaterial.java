/*
 * Replaces the shrine's sky under an active shader pack in two steps. capture runs at the
 * AFTER_PARTICLES stage and copies the main target's depth into worldDepth. It also stores the
 * projection, an inverted view rotation and the visual weight, then arms frameReady. finishScene
 * must be called once later in the same frame: it copies the finished colour and the late depth
 * into scene and draws a full-screen quad through the sky shader. All state is static and is
 * shared with prepareCut and overlaysSlashes, through which ShrineSmokeMaterial's cut overlay uses
 * this class's depth; release frees the GPU resources when the effect stops or shaders reload.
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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Full-screen sky material for the shrine while a shader pack is active. The opaque world depth is
 * captured after particles, and the finished scene is later copied and redrawn through the sky shader
 * together with that captured depth and the late depth.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineSkyMaterial {
    /**
     * Set by the registration callback; it stays null until loaded or after a failed load, and
     * while null capture only releases.
     */
    private static ShaderInstance shader;
    /**
     * Copy of the finished frame, sized to the main target; finishScene fills its two textures,
     * which are used as the Sampler0 source and as LateDepth.
     */
    private static TextureTarget scene;
    /**
     * GL name of the depth texture captured after particles; -1 means none is allocated, and
     * release relies on that.
     */
    private static int worldDepth = -1;
    /**
     * Level the targets were built for; a different level forces a rebuild in capture and a
     * release in finishScene.
     */
    private static ClientLevel level;
    /**
     * Set by a successful capture and consumed by the next finishScene, so the sky pass runs at
     * most once per capture.
     */
    private static boolean frameReady;
    /**
     * Cleared at the start of every AFTER_PARTICLES stage, so hasDepth never reports a previous
     * frame's depth.
     */
    private static boolean depthReady;
    private static Matrix4f projection;
    private static Matrix4f invView;
    /**
     * Weight recorded by capture and sent as Strength; it is at least 0.001 whenever a pass runs.
     */
    private static float strength;

    /** Whether the sky shader and the smoke overlay shaders are loaded under an active shader pack while the shrine is visible. */
    static boolean overlaysSlashes() {
        // All four conditions must hold. A weight of exactly 0.001 passes capture's check (below
        // 0.001 releases) but fails the strict greater-than test here.
        Minecraft mc = Minecraft.m_91087_();
        return shader != null && OculusCompat.isShadersActive() && ShrineSmokeMaterial.canOverlay()
                && ShrineVisualHandler.weight(mc.m_91296_()) > 0.001f;
    }

    /**
     * True only between a successful capture and the next AFTER_PARTICLES stage or release.
     */
    static boolean hasDepth() {
        return depthReady && scene != null;
    }

    /** Prepares the cut overlay shader against this material's captured world depth. */
    static ShaderInstance prepareCut(Matrix4f quad) {
        // Returns null without depth. Otherwise it passes this class's worldDepth and the scene
        // size, taking the four-argument path that skips ShrineSmokeMaterial's own captured check.
        return hasDepth() ? ShrineSmokeMaterial.prepareCut(quad, worldDepth, scene.f_83915_, scene.f_83916_) : null;
    }

    /**
     * LOWEST priority makes this listener run after the others for the same stage event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Flags are reset before any check, so a skipped or failed capture leaves nothing for
        // finishScene to draw.
        depthReady = false;
        frameReady = false;
        Minecraft mc = Minecraft.m_91087_();
        // Weight at this frame's partial tick; at a value such as 0.0005 the targets are freed
        // rather than kept idle.
        float w = ShrineVisualHandler.weight(event.getPartialTick());
        // Keep the opaque depth only while a sky replacement is actually needed.
        if (shader == null || !OculusCompat.isShadersActive() || w < 0.001f || mc.f_91073_ == null) { release(); return; }

        RenderTarget main = mc.m_91385_();
        int capturedRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int capturedDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int capturedTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Save the caller's framebuffer and texture bindings so they can be restored afterwards.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        // Unit 0 is activated first because GL_TEXTURE_BINDING_2D reports the binding of the
        // active unit only.
        int capturedTextureId = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // Example: a resize from 1920x1080 to 1280x720 changes both dimensions, so both
            // textures are freed and reallocated before the copy, which always covers the main
            // target's full size.
            boolean layoutChanged = scene == null || level != mc.f_91073_
                    || scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_;
            // Rebuild the targets when the level or the window size changes.
            if (layoutChanged) {
                release();
                level = mc.f_91073_;
                // The true argument requests a depth attachment, which finishScene fills with the
                // late depth.
                scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                // Storage is allocated without data, in a 24-bit depth format at the main target's
                // size.
                worldDepth = GL11.glGenTextures();
                RenderSystem.bindTexture(worldDepth);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24,
                        main.f_83915_, main.f_83916_, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
                // Nearest filtering keeps neighbouring depth values from being blended; clamping
                // keeps samples at the edges inside the texture.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            }
            // The copy below reads from the framebuffer bound for reading, so the main target is
            // bound first and the caller's bindings are restored afterwards.
            main.m_83947_(false);
            RenderSystem.bindTexture(worldDepth);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, main.f_83915_, main.f_83916_);
        } finally {
            // Runs even on an exception. It restores both framebuffers, then rebinds the saved
            // texture while unit 0 is still active, and only then reactivates the caller's unit.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, capturedRead);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, capturedDraw);
            RenderSystem.bindTexture(capturedTextureId);
            RenderSystem.activeTexture(capturedTexture);
        }

        // Copied so later changes to the event's matrix do not alter the stored projection.
        projection = new Matrix4f(event.getProjectionMatrix());
        // Build the view rotation from the camera's basis vectors and invert it.
        Vec3 right = new Vec3(event.getCamera().m_252775_()).m_82490_(-1.0);
        Vec3 up = new Vec3(event.getCamera().m_253028_());
        Vec3 forward = new Vec3(event.getCamera().m_253058_());
        // JOML fills this constructor column by column, so right, up and negated forward become
        // the rows: a world-to-view rotation. Its inverse turns view directions into world
        // directions, with no translation.
        invView = new Matrix4f(
                (float) right.f_82479_, (float) up.f_82479_, (float) -forward.f_82479_, 0f,
                (float) right.f_82480_, (float) up.f_82480_, (float) -forward.f_82480_, 0f,
                (float) right.f_82481_, (float) up.f_82481_, (float) -forward.f_82481_, 0f,
                0f, 0f, 0f, 1f).invert();
        // Flags are set last, so an exception above leaves both false and finishScene does
        // nothing.
        strength = w;
        depthReady = true;
        frameReady = true;
    }

    /** Copies the finished scene and redraws it through the sky shader. */
    public static void finishScene() {
        // A call with no preceding capture, or a second call in the same frame, returns here.
        if (!frameReady) return;
        frameReady = false;
        Minecraft mc = Minecraft.m_91087_();
        // A level change since capture, or a weight below 0.001, frees the targets instead of
        // drawing with stale ones.
        if (mc.f_91073_ != level || ShrineVisualHandler.weight(mc.m_91296_()) < 0.001f) {
            release();
            return;
        }

        RenderTarget main = mc.m_91385_();
        // Saved because slot 0 is pointed at the scene copy below.
        int capturedTexture = RenderSystem.getShaderTexture(0);
        try {
            // Both copies read the main target over its full size, which capture checked against
            // scene this frame. The first fills the Sampler0 source and the second fills
            // LateDepth.
            main.m_83947_(false);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(scene.m_83975_());
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, main.f_83915_, main.f_83916_);
            RenderSystem.bindTexture(scene.m_83980_());
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, main.f_83915_, main.f_83916_);
            RenderSystem.setShaderTexture(0, scene.m_83975_());
            shader.m_173350_("WorldDepth", worldDepth);
            shader.m_173350_("LateDepth", scene.m_83980_());
            // Inverted from a copy so the stored projection stays uninverted.
            shader.m_173356_("InvProjection").m_5679_(new Matrix4f(projection).invert());
            shader.m_173356_("InvView").m_5679_(invView);
            shader.m_173356_("Strength").m_5985_(strength);

            // With depth test and writes off, the quad covers every pixel and leaves depth
            // untouched; with blending off, the shader output replaces the scene.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);
            BufferBuilder quad = Tesselator.m_85913_().m_85915_();
            // Corners span -1..1 on both axes, with UVs 0..1 at the matching corners, so UV (0,0)
            // sits at (-1,-1).
            quad.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            quad.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0f, 0.0f).m_5752_();
            quad.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0f, 0.0f).m_5752_();
            quad.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0f, 1.0f).m_5752_();
            quad.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0f, 1.0f).m_5752_();
            BufferUploader.m_231202_(quad.m_231175_());
        } finally {
            // Even after an exception, this restores slot 0 and leaves depth test, depth writes
            // and culling enabled, with the default blend function and blending off.
            RenderSystem.setShaderTexture(0, capturedTexture);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Each free is guarded, so a second call finds nothing to free; shader itself is kept.
     */
    static void release() {
        frameReady = false;
        depthReady = false;
        level = null;
        if (scene != null) { scene.m_83930_(); scene = null; }
        if (worldDepth != -1) { RenderSystem.deleteTexture(worldDepth); worldDepth = -1; }
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // On every shader reload the targets are freed and shader cleared; if the load fails,
            // shader stays null and capture keeps releasing.
            release();
            shader = null;
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                new ResourceLocation("jujutsuslop", "shrine_sky"),
                                DefaultVertexFormat.f_85817_),
                        s -> shader = s);
            } catch (IOException ex) {
                JujutsuSlop.LOGGER.error("Shrine shader-pack sky unavailable", ex);
            }
        }
    }

    private ShrineSkyMaterial() {}
}
