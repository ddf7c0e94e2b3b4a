/*
 * Runs a client-side world-cut effect from one WorldCutPlane. start stores the plane and plays a
 * sound, and the tick handler then advances a shared age counter that spawns debris and ends the
 * effect at 160 ticks. The render handler records camera matrices at the particle stage, then at
 * the level stage it runs a post-processing chain and draws the world-space seam and shards. All
 * state is static and shared between handlers; a non-null origin marks an active cut, and reset
 * clears everything, including the launch shader and the sound. Camera sway and ambience gain are
 * derived from the same age.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.ModSounds;
import com.obsadex.jujutsuslop.wcs.WorldCutPlane;
import com.obsadex.jujutsuslop.wcs.WorldCutTimeline;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class WorldCutEffect {
    /**
     * Copied from the plane by start; every handler treats a null origin as idle.
     */
    private static Vec3 origin, forward;
    private static WorldCutPlane plane;
    /**
     * age counts unpaused client ticks since start; level is the level seen at start, and a
     * different current level ends the effect.
     */
    private static ClientLevel level; private static int age, range, width;
    /**
     * passes is the chain's own pass list, read by reflection, and is set back to an empty list
     * whenever the chain is dropped so the uniform loop does nothing.
     */
    private static PostChain chain; private static List<PostPass> passes = List.of();
    /**
     * screenW and screenH hold the size the chain was last resized to; captured marks that the
     * memory snapshot was taken; failed blocks further load attempts until reset.
     */
    private static int screenW, screenH; private static boolean captured, failed;
    private static SimpleSoundInstance sound;
    /**
     * Recorded at AFTER_PARTICLES and consumed at AFTER_LEVEL; frameReady lets the level stage
     * draw only with matrices taken earlier in the same frame.
     */
    private static Matrix4f terrainView, terrainProjection; private static Vec3 terrainCamera; private static boolean frameReady;
    private WorldCutEffect() {}

    /**
     * Calling reset first means a new cut replaces any running one, closing its chain and stopping
     * its sound; with no current level the effect stays idle.
     */
    public static void start(WorldCutPlane cut) {
        reset(); Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return;
        plane = cut; origin = cut.origin(); forward = cut.forward(); range = cut.range(); width = cut.width();
        level = mc.f_91073_; age = 0; refreshSound();
        sound = SimpleSoundInstance.m_119755_(ModSounds.WORLD_CUT.get(), 1.0F, 0.9F);
        mc.m_91106_().m_120367_(sound);
    }

    public static boolean freezeParticles() { return origin != null && age < 8; }
    /**
     * Gain schedule: 1 when idle, 0.015 for ticks 0–7, 0.12 for 8–29, 0.015 for 30–69, then a
     * linear ramp back, e.g. age 95 gives 25/50 = 0.5 and age 120 reaches 1.
     */
    public static float ambienceGain() {
        if (origin == null) return 1.0F;
        if (age < 8) return 0.015F;
        if (age < 30) return 0.12F;
        if (age < 70) return 0.015F;
        return Math.min(1.0F, (age - 70) / 50.0F);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || origin == null) return;
        // A level change while the effect runs resets it instead of spawning into the new level.
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ != level) { reset(); return; }
        // While m_91104_ returns true, age does not advance, so the timeline holds; refreshSound
        // re-applies the AMBIENT volume from the options every tick.
        if (mc.m_91104_()) return; age++; refreshSound();
        // Block debris and dust thrown off both sides of the cut, scaled by the particle setting.
        if (age >= 33 && age < 110 && age % 2 == 0) {
            Vec3 n = plane.normal();
            // 48, 24 or 8 particles per burst, one burst on each even tick from 33 to 108, so 38
            // bursts in all.
            int count = switch (mc.f_91066_.m_231929_().m_231551_()) { case ALL -> 48; case DECREASED -> 24; case MINIMAL -> 8; };
            for (int i = 0; i < count; i++) {
                // d is uniform over the cut length and side is ±(width/2 + 1), e.g. width 4 puts
                // debris 3 blocks either side of the centre.
                double d = level.f_46441_.m_188500_() * range, side = (level.f_46441_.m_188499_() ? 1 : -1) * (width * .5 + 1);
                Vec3 p = origin.m_82549_(forward.m_82490_(d)).m_82549_(n.m_82490_(side));
                // Fanned cuts scatter sideways along across() by up to max(1, (d+2)*spread), so
                // the band widens with distance; spread 0.5 at d 10 gives ±6 blocks.
                if (plane.spread() > 0) p = p.m_82549_(plane.across().m_82490_((level.f_46441_.m_188500_() * 2 - 1) * Math.max(1, (d + 2) * plane.spread())));
                // Positions in unloaded chunks are skipped.
                BlockPos pos = BlockPos.m_274446_(p); if (!level.m_46805_(pos)) continue;
                // Flat cuts take the top block of the MOTION_BLOCKING heightmap so debris rises
                // from the surface; fanned cuts keep the sampled height.
                int y = plane.spread() > 0 ? pos.m_123342_() : level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) - 1;
                pos = new BlockPos(pos.m_123341_(), y, pos.m_123343_()); BlockState state = level.m_8055_(pos);
                // Air yields no block particle; the velocity -n*side points back toward the cut
                // plane, plus a small upward push.
                if (!state.m_60795_()) level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state), p.f_82479_, y + 1.1, p.f_82481_, -n.f_82479_ * side * .18, .08 - n.f_82480_ * side * .18, -n.f_82481_ * side * .18);
                // Every third sample also gets a dust puff 1.4 to 4.4 blocks above the surface.
                if (i % 3 == 0) level.m_7106_(new DustParticleOptions(new Vector3f(.28F, .25F, .26F), .7F), p.f_82479_, y + 1.4 + level.f_46441_.m_188500_() * 3, p.f_82481_, -n.f_82479_ * side * .05, .025, -n.f_82481_ * side * .05);
            }
        }
        // The whole effect lasts 160 ticks.
        if (age >= 160) reset();
    }

    private static void refreshSound() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120358_(SoundSource.AMBIENT, mc.f_91066_.m_92147_(SoundSource.AMBIENT));
    }

    /**
     * Safe to call while idle; the chain is closed before being dropped so its targets are
     * released, and the launch shader is closed too.
     */
    public static void reset() {
        WorldCutLaunchEffect.close();
        origin = null; level = null; captured = false; failed = false; plane = null;
        frameReady = false; terrainView = null; terrainProjection = null; terrainCamera = null;
        if (chain != null) { chain.close(); chain = null; } passes = List.of();
        if (sound != null) { Minecraft.m_91087_().m_91106_().m_120399_(sound); sound = null; }
        refreshSound();
    }

    private static void load() {
        // Built lazily once per cut; after a failure no retry happens until reset clears failed.
        if (chain != null || failed) return; Minecraft mc = Minecraft.m_91087_();
        try {
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(),
                    new ResourceLocation("jujutsuslop", "shaders/post/world_cut.json"));
            // The pass list is private; try the deobfuscated name first, then the SRG name.
            Field field; try { field = PostChain.class.getDeclaredField("passes"); } catch (NoSuchFieldException ignored) { field = PostChain.class.getDeclaredField("f_110009_"); }
            // The chain is resized to the main target right away, and screenW and screenH are
            // stored so render can detect later size changes; on any exception the chain is closed
            // and render falls back to the seam alone.
            field.setAccessible(true); passes = (List<PostPass>) field.get(chain); screenW = mc.m_91385_().f_83915_; screenH = mc.m_91385_().f_83916_; chain.m_110025_(screenW, screenH);
        } catch (Exception ex) { failed = true; if (chain != null) chain.close(); chain = null; JujutsuSlop.LOGGER.error("World-cut post shader unavailable; keeping world-space seam", ex); }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Only the main renderer's camera in the cut's level draws the effect.
        if (origin == null) return; Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ != level) return;
        if (mc.f_91063_.m_109153_() != event.getCamera()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // The matrices are copied so later changes to the pose stack leave the recorded view
            // intact.
            terrainView = new Matrix4f(event.getPoseStack().m_85850_().m_252922_()); terrainProjection = new Matrix4f(event.getProjectionMatrix());
            terrainCamera = event.getCamera().m_90583_(); frameReady = true; return;
        }
        // Clearing frameReady means each AFTER_LEVEL uses one fresh set of matrices, and it skips
        // drawing if AFTER_PARTICLES did not run this frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !frameReady) return; frameReady = false;
        float seconds = WorldCutTimeline.phase(age + event.getPartialTick());
        load();
        if (chain != null) {
            RenderTarget main = mc.m_91385_();
            // After a resize the chain is resized and captured is cleared so memory is snapshotted
            // again at the new size.
            if (main.f_83915_ != screenW || main.f_83916_ != screenH) {
                screenW = main.f_83915_; screenH = main.f_83916_; chain.m_110025_(screenW, screenH); captured = false;
            }
            // Snapshot the frame into the chain's "memory" target once per cut or resize.
            if (!captured) {
                RenderTarget memory = chain.m_110036_("memory");
                // Copies only colour, pixel for pixel at the same size, from the main framebuffer
                // into the chain's memory target; the main target is then rebound before capture
                // is marked done.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, memory.f_83920_);
                GL30.glBlitFramebuffer(0, 0, screenW, screenH, 0, 0, screenW, screenH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                main.m_83947_(false); captured = true;
            }
            // Uniforms are set on every pass each frame; CutOrigin is sent relative to the
            // recorded camera position, matching the camera-relative vertices drawn in worldSeam.
            for (PostPass pass : passes) {
                var shader = pass.m_110074_();
                shader.m_108960_("Age").m_5985_(seconds);
                shader.m_108960_("CutOrigin").m_142276_(origin.m_82546_(terrainCamera).m_252839_());
                shader.m_108960_("CutForward").m_142276_(forward.m_252839_());
                shader.m_108960_("CutNormal").m_142276_(plane.normal().m_252839_());
                shader.m_108960_("CutSpread").m_5985_((float) plane.spread());
                shader.m_108960_("CutSize").m_7971_(range, width);
                shader.m_108960_("InvView").m_5679_(new Matrix4f(terrainView).invert());
                shader.m_108960_("InvProjection").m_5679_(new Matrix4f(terrainProjection).invert());
            }
            // The finally block restores depth, blend and shader colour even if the chain throws.
            try { RenderSystem.disableBlend(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); chain.m_110023_(event.getPartialTick()); }
            finally { main.m_83947_(true); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1,1,1,1); }
        }
        // The seam is drawn after 0.15 s whether or not the chain loaded, so a shader failure
        // still leaves a visible cut.
        if (seconds >= .15F) worldSeam(event, seconds);
    }

    private static void worldSeam(RenderLevelStageEvent event, float seconds) {
        // fade stays 1 until 1.2 s, then falls linearly to 0 at 3.2 s.
        float fade = Math.max(0, Math.min(1, 1 - (seconds - 1.2F) / 2.0F));
        // opening goes from 0 at 0.3 s to 1 at 0.65 s with smoothstep easing; at 0.475 s the raw
        // 0.5 stays 0.5.
        float opening = Math.max(0, Math.min(1, (seconds - .3F) / .35F)); opening = opening * opening * (3 - 2 * opening);
        // The gap's half-width grows from 0.006 to width/2 as the cut opens.
        float half = .006F + (width * .5F - .006F) * opening;
        Vec3 n = plane.normal(), cam = terrainCamera; Matrix4f mat = terrainView;
        // The model-view stack is pushed and set to identity because each vertex is already
        // transformed by terrainView in quad; it is popped at the end.
        PoseStack modelView = RenderSystem.getModelViewStack(); modelView.m_85836_();
        modelView.m_166856_(); RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_); BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Depth testing is off so the seam draws over terrain.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_); RenderSystem.disableDepthTest();
        // One dark face and one lip on each side of the plane, offset by ±half.
        for (int side : new int[] { -1, 1 }) {
            Vec3 start = origin.m_82549_(n.m_82490_(side * half)).m_82546_(cam), end = start.m_82549_(forward.m_82490_(range));
            if (plane.spread() > 0) {
                // Fanned cuts draw the dark face as a trapezoid whose half-width grows from near
                // to far, like the debris spread.
                Vec3 a = plane.across(); Vec3 near = a.m_82490_(Math.max(1, 2 * plane.spread())), far = a.m_82490_(Math.max(1, (range+2) * plane.spread()));
                if (seconds >= .3F) spatialQuad(b, mat, start.m_82546_(near), end.m_82546_(far), end.m_82549_(far), start.m_82549_(near), .002F, .002F, .003F, fade * .65F);
                // A bright sheet 62 blocks along the cut, 64*spread wide either way and 2*lip
                // thick; before 0.3 s it is drawn black and thinner.
                Vec3 center = start.m_82549_(forward.m_82490_(62)), edge = a.m_82490_(64 * plane.spread()),
                        lip = forward.m_82490_(seconds < .3F ? .009 : .025);
                spatialQuad(b, mat, center.m_82546_(edge).m_82546_(lip), center.m_82549_(edge).m_82546_(lip),
                        center.m_82549_(edge).m_82549_(lip), center.m_82546_(edge).m_82549_(lip),
                        seconds < .3F ? 0 : 1, seconds < .3F ? 0 : .96F, seconds < .3F ? 0 : .94F, fade);
            } else {
                // Flat cuts draw a dark wall from the level's minimum to maximum build height, in
                // camera-relative coordinates.
                if (seconds >= .3F) quad(b, mat, start, end, level.m_141937_() - cam.f_82480_, level.m_151558_() - cam.f_82480_, .002F, .002F, .003F, fade * .65F);
                if (seconds >= .3F) {
                    Vec3 lip = start.m_82549_(n.m_82490_(side * .025));
                    // The bright lip is a band ±0.018 around the origin height, pushed 0.025
                    // outward from the face.
                    quad(b, mat, lip, lip.m_82549_(forward.m_82490_(range)), origin.f_82480_ - cam.f_82480_ - .018, origin.f_82480_ - cam.f_82480_ + .018, 1, .96F, .94F, fade);
                }
            }
        }
        // Shards drawn as camera-facing quads that drift in toward the seam.
        int shards = switch (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()) { case ALL -> 320; case DECREASED -> 160; case MINIMAL -> 48; };
        // Shards appear only between 0.3 s and 2.8 s.
        if (seconds > .3F && seconds < 2.8F) for (int i = 0; i < shards; i++) {
            // Each shard starts 0.23 s times i%5 after 0.3 s and lives 1.35 s; shard 7 starts at
            // 0.76 s.
            double local = (seconds - (.3 + i % 5 * .23)) / 1.35; if (local < 0 || local > 1) continue;
            // The stride of 137 spreads shards along the cut; the side offset shrinks with
            // (1-local)², so shards converge on the seam.
            double along = ((i * 137 % shards) + .5) / shards * range, side = (i % 2 == 0 ? 1 : -1) * (3 + i % 13) * Math.pow(1 - local, 2);
            Vec3 p = origin.m_82549_(forward.m_82490_(along)).m_82549_(n.m_82490_(side)).m_82546_(cam);
            if (plane.spread() > 0) p = p.m_82549_(plane.across().m_82490_((i * 17 % 47 / 23.0 - 1) * Math.max(1, (along + 2) * plane.spread())));
            // Flat cuts scatter shard heights from 16 below to 30 above the origin, with a sine
            // wobble that fades out.
            double drop = plane.spread() > 0 ? p.f_82480_ : origin.f_82480_ - cam.f_82480_ + (i * 17 % 47) - 16 + Math.sin(local * 3.14 + i) * Math.pow(1 - local, 2) * 3;
            // Alpha rises and falls over each shard's life; q, 0.05 to 0.125 long per shard, sets
            // the shard's width.
            float a = (float) (Math.sin(local * Math.PI) * fade * .85); Vec3 q = new Vec3(event.getCamera().m_252775_()).m_82490_(-(.05 + i % 4 * .025));
            // Every ninth shard takes a dark red tint, the rest a pale grey.
            quad(b, mat, p.m_82546_(q), p.m_82549_(q), drop, drop + .12 + i % 3 * .08, i % 9 == 0 ? .3F : .85F, i % 9 == 0 ? .015F : .86F, i % 9 == 0 ? .02F : .88F, a);
            // A faint thin sliver extends from each shard along the plane normal.
            quad(b, mat, p, p.m_82549_(n.m_82490_(side * .14)), drop, drop + .012, .55F, .57F, .6F, a * .4F);
        }
        // All seam and shard quads go up in one draw.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.disableBlend();
        modelView.m_85849_(); RenderSystem.applyModelViewMatrix();
    }

    /**
     * Camera sway is zero before 0.3 s, then decaying sines; at 0.5 s past onset the envelope is
     * exp(-1.9) ≈ 0.15.
     */
    @SubscribeEvent public static void pressure(ViewportEvent.ComputeCameraAngles event) {
        if (origin == null || Minecraft.m_91087_().m_91104_()) return;
        float t = WorldCutTimeline.phase(age + (float) event.getPartialTick()), x = Math.max(0, t - .3F);
        float pressure = t < .3F ? 0 : (float) Math.exp(-x * 3.8);
        event.setPitch(event.getPitch() + (float) Math.sin(x * 9F) * pressure * 1.1F);
        event.setRoll(event.getRoll() + (float) Math.sin(x * 6F) * pressure * .65F);
    }

    /**
     * Builds an upright wall: both ends keep their x and z, and the heights come from y0 and y1.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 from, Vec3 to, double y0, double y1, float r, float g, float blue, float a) {
        b.m_252986_(m, (float) from.f_82479_, (float) y0, (float) from.f_82481_).m_85950_(r,g,blue,a).m_5752_();
        b.m_252986_(m, (float) to.f_82479_, (float) y0, (float) to.f_82481_).m_85950_(r,g,blue,a).m_5752_();
        b.m_252986_(m, (float) to.f_82479_, (float) y1, (float) to.f_82481_).m_85950_(r,g,blue,a).m_5752_();
        b.m_252986_(m, (float) from.f_82479_, (float) y1, (float) from.f_82481_).m_85950_(r,g,blue,a).m_5752_();
    }

    /**
     * Takes four free corners, so fanned faces need not be upright.
     */
    private static void spatialQuad(BufferBuilder b, Matrix4f m, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, float r, float g, float blue, float a) {
        for (Vec3 p : new Vec3[] { first, second, third, fourth }) {
            b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r,g,blue,a).m_5752_();
        }
    }

    /**
     * Registered on the mod bus; once a resource reload finishes, reset runs on the foreground
     * executor so the chain is rebuilt from the new resources.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((stage, resources, background, foreground, backgroundExecutor, foregroundExecutor) -> stage.m_6769_(null).thenRunAsync(WorldCutEffect::reset, foregroundExecutor));
        }
    }
}
