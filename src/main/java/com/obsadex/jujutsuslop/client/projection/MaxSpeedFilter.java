/*
 * Draws a full-screen "max_speed" shader pass over the rendered frame, using a blended effect
 * strength plus short flash and glitch pulses. The shader is registered on the mod bus, and its
 * callback fills a static field. At AFTER_SKY each frame the easing state advances and the
 * per-frame flags reset. Callers may then wrap drawing in beginMask/endMask to fill a mask target.
 * apply then runs once, either from the GUI pre event or at AFTER_LEVEL under the condition tested
 * in stage. It copies the main colour into scene and draws a quad that samples scene and mask.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.OculusCompat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class MaxSpeedFilter {
    private MaxSpeedFilter() { }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            try {
                // The callback stores the loaded instance in the static field; until it runs,
                // shader is null and active() stays false.
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                new ResourceLocation("jujutsuslop", "max_speed"),
                                DefaultVertexFormat.f_85817_),
                        s -> MaxSpeedFilter.shader = s);
            } catch (IOException e) {
                // Only logs, so shader stays null and the whole effect stays inactive rather than
                // crashing.
                JujutsuSlop.LOGGER.error("[JSlop] Failed to register max_speed shader: {}", e.getMessage());
            }
        }
    }

    private static ShaderInstance shader;
    private static TextureTarget scene, mask;

    /**
     * flash and glitch decay per second in step, while nextGlitch counts down once per tick()
     * call.
     */
    private static double strength, flash, glitch, speed, nextGlitch;
    private static long last = System.nanoTime();
    private static boolean applied, masked;

    /** Override: force a 0..1 strength, or -1 to follow the speed state. */
    public static double forced = -1.0;

    public static void flash() { flash = 1.0; glitch = 1.0; }
    public static void glitch(double amount) { glitch = Math.max(glitch, amount); }
    /**
     * The 0.01 floor skips the pass while strength is still easing toward zero.
     */
    public static boolean active() { return strength > 0.01 && shader != null; }

    public static void tick() {
        // With SuiteClient.speedActive() false and no forced value, the countdown pauses and no
        // random glitches fire.
        if (!SuiteClient.speedActive() && forced < 0) return;
        nextGlitch -= 1;
        if (nextGlitch <= 0) {
            // Adds a random pulse between 0.35 and 0.85, never lowering a stronger pulse already
            // running, then waits 25 to 85 calls before the next one.
            glitch = Math.max(glitch, 0.35 + Math.random() * 0.5);
            nextGlitch = 25 + Math.random() * 60;
        }
    }

    private static void step() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall or pause does not jump the easing; even then a rising
        // step moves at most 1-exp(-0.7), about half the gap.
        double dt = Math.min(0.1, (now - last) / 1_000_000_000.0);
        last = now;
        double target = forced >= 0 ? forced : (SuiteClient.speedActive() ? 1.0 : 0.0);
        // Exponential easing, faster rising than falling: at 60 fps (dt about 0.0167) the first
        // frame from 0 toward 1 reaches about 0.110, while falling from 1 drops only about 0.057.
        strength += (target - strength) * (1 - Math.exp(-dt * (target > strength ? 7.0 : 3.5)));
        // Snaps to the target once within 0.002, so strength can reach exactly 0 and active()
        // turns false.
        if (Math.abs(target - strength) < 0.002) strength = target;
        // From 1.0, flash fades out in about 0.45 s and glitch (decaying at 3.0) in about 0.33 s.
        flash = Math.max(0, flash - dt * 2.2);
        glitch = Math.max(0, glitch - dt * 3.0);
        double moving = forced >= 0 ? 1.0 : (SuiteClient.phasing() ? 1.0 : 0.12);
        speed += (moving - speed) * (1 - Math.exp(-dt * 5.0));
    }

    private static void ensure(int w, int h) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Both targets are rebuilt together whenever the requested size differs from scene's
        // f_83915_/f_83916_, and the old pair is passed to m_83930_ first.
        if (scene == null || scene.f_83915_ != w || scene.f_83916_ != h) {
            if (scene != null) { scene.m_83930_(); mask.m_83930_(); }
            scene = new TextureTarget(w, h, false, Minecraft.f_91002_);
            // mask gets the depth flag, unlike scene, because beginMask copies the main depth into
            // it.
            mask = new TextureTarget(w, h, true, Minecraft.f_91002_);
            if (main.isStencilEnabled()) mask.enableStencil();
            scene.m_83936_(GL11.GL_LINEAR);
        }
    }

    /**
     * Redirects subsequent rendering into the mask target. On the first call of a frame
     * the mask is cleared and seeded with the main target's depth. Call endMask afterwards
     * to return to the main target. Returns whether the mask was bound.
     */
    public static boolean beginMask() {
        if (!active() || OculusCompat.isShadersActive()) return false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (!masked) {
            ensure(main.f_83915_, main.f_83916_);
            mask.m_83931_(0, 0, 0, 0);
            mask.m_83954_(Minecraft.f_91002_);
            // The current read and draw bindings are saved and restored around the blit, so the
            // caller's framebuffer state is unchanged.
            int readPrev = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int drawPrev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mask.f_83920_);
            // Copying the world depth lets geometry drawn into the mask be depth-tested against
            // the scene.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                    GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readPrev);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawPrev);
        }
        mask.m_83947_(false);
        // masked keeps later calls in the same frame from clearing the mask again; stage resets it
        // at AFTER_SKY.
        masked = true;
        return true;
    }

    public static void endMask() {
        // Switches back to the main target unconditionally, so it should only follow a beginMask
        // that returned true.
        Minecraft.m_91087_().m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // applied resets here so apply runs at most once per frame, whichever event reaches it
            // first.
            applied = false;
            step();
            // masked is only reset when beginMask could run this frame.
            if (active() && !OculusCompat.isShadersActive()) masked = false;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With the GUI hidden the GUI event does not fire, so apply at the end of the level instead.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                && mc.f_91066_.f_92062_ && mc.f_91080_ == null) apply();
    }

    /**
     * Highest priority lets the filter draw before lower-priority GUI handlers, so later HUD
     * layers land on top of it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void gui(RenderGuiEvent.Pre e) { apply(); }

    private static void apply() {
        // Also guards the AFTER_LEVEL path, so the GUI event cannot apply the pass a second time
        // in the same frame.
        if (applied || !active()) return;
        applied = true;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        ensure(w, h);
        if (!masked && !OculusCompat.isShadersActive()) {
            // No beginMask captured a layer this frame: start from an empty mask.
            mask.m_83931_(0, 0, 0, 0);
            mask.m_83954_(Minecraft.f_91002_);
        }

        int readPrev = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int drawPrev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        // The shader cannot sample the target it writes to, so the frame is first copied into
        // scene and read back from there.
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readPrev);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawPrev);
        main.m_83947_(true);

        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 3000f), VertexSorting.f_276633_);
        PoseStack mv = RenderSystem.getModelViewStack();
        // The change to the model-view stack here is undone by the call on mv at the end of apply.
        mv.m_85836_();
        mv.m_166856_();
        mv.m_252880_(0f, 0f, -2000f);
        RenderSystem.applyModelViewMatrix();

        double t = SuiteClient.now(mc.m_91296_()) / 20.0;
        // The modulo keeps the float small to preserve precision, e.g. 3700.5 s becomes 100.5.
        shader.m_173356_("iTime").m_5985_((float) (t % 3600.0));
        shader.m_173356_("iStrength").m_5985_((float) strength);
        shader.m_173356_("iSpeed").m_5985_((float) speed);
        shader.m_173356_("iGlitch").m_5985_((float) glitch);
        shader.m_173356_("iFlash").m_5985_((float) flash);
        // iMaskMode is 1 exactly when OculusCompat reports no shaders, the only case in which
        // beginMask can fill the mask.
        shader.m_173356_("iMaskMode").m_5985_(OculusCompat.isShadersActive() ? 0.0f : 1.0f);
        shader.m_173356_("iResolution").m_7971_((float) w, (float) h);
        RenderSystem.setShaderTexture(0, scene.m_83975_());
        RenderSystem.setShaderTexture(1, mask.m_83975_());
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // The full-screen pass replaces the frame, so it is drawn without blending.
        RenderSystem.disableBlend();

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The v coordinate is flipped (top edge v=1) because texture rows start at the bottom
        // while this projection puts y=0 at the top.
        b.m_5483_(0, 0, 0).m_7421_(0, 1).m_5752_();
        b.m_5483_(0, h, 0).m_7421_(0, 0).m_5752_();
        b.m_5483_(w, h, 0).m_7421_(1, 0).m_5752_();
        b.m_5483_(w, 0, 0).m_7421_(1, 1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());

        // Restores the depth, blend and matrix state changed above so later rendering is
        // unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        mv.m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
    }
}
