/*
 * Queues translucent warp-effect quads into one shared buffer builder for a custom render type.
 * The quads draw with a mod shader when it loaded, or with a vanilla shader and a fixed palette
 * otherwise. Callers set camera, right, up and matrix for the frame before calling billboard, disc
 * or streak. Each of those emits four vertices through put, which makes positions camera-relative
 * and packs stage, heat, mode, alpha and seed into vertex attributes. The shader registration
 * decides the fallback flag, which both the render type's shader choice and put's colour encoding
 * read.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.dabura.DaburaPhotonShaders;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Custom draw plumbing for the warp phenomena: a dedicated {@link RenderType} with our shader,
 *  plus camera-facing quad builders writing progress/heat/mode/alpha/seed attributes into one
 *  {@link MultiBufferSource.BufferSource}. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class RikaWarpDraw extends RenderType {

    // Mode values written into the vertex colour for the shader.
    static final float RIFT_IN = 0.0f, RIFT_OUT = 0.2f, SPARK = 0.4f, SHOCK = 0.6f, STREAK = 0.8f;

    // Vanilla-pipeline fallback palette (mode encoded implicitly in the color recipe).
    private static final float[] CRIMSON = {0.9f, 0.06f, 0.14f};
    /**
     * put picks INK for both rift modes and for cool sparks, and CRIMSON for everything else.
     */
    private static final float[] INK = {0.03f, 0.005f, 0.04f};

    /**
     * Null until the registration callback hands over a loaded instance, and reset to null when
     * each registration starts, so a failed load leaves fallback() true.
     */
    private static ShaderInstance shader;

    /** Turned off while the composite pass is drawing, forwarded otherwise. */
    private static final RenderStateShard.DepthTestStateShard SCENE_DEPTH_TEST =
            new RenderStateShard.DepthTestStateShard("rika_scene_depth", 515) {
                // While RikaEffectComposite reports it is drawing, depth testing is switched off
                // instead of running the parent behaviour, so scene depth cannot hide warp quads
                // in that pass.
                @Override
                public void m_110185_() {
                    if (RikaEffectComposite.drawing()) RenderSystem.disableDepthTest();
                    else super.m_110185_();
                }

                // The parent runs first, then depth testing is turned back on if the composite
                // pass is drawing, undoing the earlier override for later draws.
                @Override
                public void m_110188_() {
                    super.m_110188_();
                    if (RikaEffectComposite.drawing()) RenderSystem.enableDepthTest();
                }
            };

    /** Translucent, sorted quads with our vertex format and the warp shader (or the vanilla
     *  particle shader when the warp shader failed to load). */
    static final RenderType WARP = RenderType.m_173215_(
            "jujutsuslop:rika_warp",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            16384,
            false,
            true,
            CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(() -> fallback()
                            ? GameRenderer.m_234223_()
                            : RikaEffectComposite.prepare(shader)))
                    .m_173290_(new RenderStateShard.TextureStateShard(DaburaPhotonShaders.GLOW, true, false))
                    .m_110685_(f_110139_)
                    .m_110663_(SCENE_DEPTH_TEST)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)
    );

    /** Allocated once: the native memory of a BufferBuilder is never freed. */
    private static final BufferBuilder BUILDER = new BufferBuilder(1 << 16); // 65536-byte initial buffer

    /** Buffer source the warp quads are collected into. */
    static MultiBufferSource.BufferSource BUFFERS = buffers();

    /**
     * Ends and releases anything collected and not yet drawn, then replaces the buffer source
     * around the same builder, so it is dropped.
     */
    static void discard() {
        // Only a builder that is still building is ended, which returns it to idle so the fresh
        // buffer source can start it again.
        if (BUILDER.m_85732_()) BUILDER.m_231175_().m_231201_();
        BUFFERS = buffers();
    }

    private static MultiBufferSource.BufferSource buffers() {
        // No per-type buffers are given, so every render type drawn through this source shares
        // BUILDER.
        return MultiBufferSource.m_109898_(BUILDER);
    }

    /** Per-frame camera position, billboard axes and pose. */
    static Vec3 camera = Vec3.f_82478_;
    static Vec3 right = new Vec3(1, 0, 0);
    static Vec3 up = new Vec3(0, 1, 0);
    /**
     * Null until first assigned; put dereferences it, so drawing before a pose is set throws a
     * NullPointerException.
     */
    static PoseStack.Pose matrix;

    private RikaWarpDraw(String n, VertexFormat f, VertexFormat.Mode m, int bufferSize, boolean crumbling,
                         boolean sort, Runnable setup, Runnable clear) {
        super(n, f, m, bufferSize, crumbling, sort, setup, clear);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cleared first so a reload whose shader fails falls back instead of reusing the previous
        // instance.
        shader = null;
        try {
            // shader is only ever set through this callback; until it runs, fallback() stays true.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "rika_warp"),
                            DefaultVertexFormat.f_85812_),
                    loaded -> shader = loaded);
        } catch (IOException e) {
            // shader stays null here, so WARP picks the vanilla shader and put switches to the
            // fixed palette.
            JujutsuSlop.LOGGER.error("[JSlop] Rika warp GLSL unavailable; falling back to plain glow sprites", e);
        }
    }

    static boolean fallback() {
        return shader == null;
    }

    /**
     * Alpha at or below 0.002 or a non-positive size emits nothing. Corners sit at c plus or minus
     * size along right and up, so the square is 2·size wide: size 0.5 gives a one-block quad with
     * UV (0,0) at c−right−up and (1,1) at c+right+up.
     */
    static void billboard(Vec3 c, double size, float p, float heat, float mode, float alpha, float seed) {
        if (alpha <= 0.002f || size <= 0) return;
        Vec3 x = right.m_82490_(size);
        Vec3 y = up.m_82490_(size);
        VertexConsumer b = BUFFERS.m_6299_(WARP);
        put(b, c.m_82546_(x).m_82546_(y), 0, 0, p, heat, mode, alpha, seed);
        put(b, c.m_82549_(x).m_82546_(y), 1, 0, p, heat, mode, alpha, seed);
        put(b, c.m_82549_(x).m_82549_(y), 1, 1, p, heat, mode, alpha, seed);
        put(b, c.m_82546_(x).m_82549_(y), 0, 1, p, heat, mode, alpha, seed);
    }

    /**
     * Lies flat in the horizontal plane through c, spanning ±size on x and z, and always carries
     * the SHOCK mode, so the fallback dims it as p rises.
     */
    static void disc(Vec3 c, double size, float p, float heat, float alpha, float seed) {
        if (alpha <= 0.002f || size <= 0) return;
        VertexConsumer b = BUFFERS.m_6299_(WARP);
        put(b, c.m_82520_(-size, 0, -size), 0, 0, p, heat, SHOCK, alpha, seed);
        put(b, c.m_82520_(-size, 0, size), 0, 1, p, heat, SHOCK, alpha, seed);
        put(b, c.m_82520_(size, 0, size), 1, 1, p, heat, SHOCK, alpha, seed);
        put(b, c.m_82520_(size, 0, -size), 1, 0, p, heat, SHOCK, alpha, seed);
    }

    static void streak(Vec3 a, Vec3 b, double width, float heat, float alpha, float seed) {
        Vec3 axis = b.m_82546_(a);
        // A squared length under 1e-6 means a segment shorter than 0.001, which is skipped.
        if (axis.m_82556_() < 1.0E-6 || alpha <= 0.002f) return;
        // Crossing the segment direction with the vector from its midpoint to the camera gives a
        // sideways direction perpendicular to both, so the ribbon faces the viewer; with the
        // camera on the segment's line this vanishes and nothing is drawn.
        Vec3 side = axis.m_82541_().m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5)));
        if (side.m_82556_() < 1.0E-6) return;
        // Normalised, then scaled, so the ribbon reaches width on each side, 2·width in total.
        side = side.m_82541_().m_82490_(width);
        VertexConsumer out = BUFFERS.m_6299_(WARP);
        // u runs from 0 at a to 1 at b and v across the ribbon, while stage is fixed at 0.
        put(out, a.m_82546_(side), 0, 0, 0, heat, STREAK, alpha, seed);
        put(out, a.m_82549_(side), 0, 1, 0, heat, STREAK, alpha, seed);
        put(out, b.m_82549_(side), 1, 1, 0, heat, STREAK, alpha, seed);
        put(out, b.m_82546_(side), 1, 0, 0, heat, STREAK, alpha, seed);
    }

    private static void put(VertexConsumer b, Vec3 p, double u, double v,
                            float stage, float heat, float mode, float alpha, float seed) {
        // Positions are stored relative to the camera before the pose transform, keeping the float
        // values small far from the world origin.
        Vec3 r = p.m_82546_(camera);
        b.m_252986_(matrix.m_252922_(), (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_);
        if (fallback()) {
            // && binds tighter than ||, so sparks pick INK only when heat is below 0.5, while both
            // rift modes always pick it. The == tests only match when callers pass these exact
            // constants.
            float[] c = mode == SPARK && heat < 0.5f || mode == RIFT_IN || mode == RIFT_OUT ? INK : CRIMSON;
            // Shocks fade linearly, e.g. stage 0.25 gives 0.525. Other non-rift modes use 0.8, and
            // rifts derive theirs from stage scaled by π.
            float lum = mode != RIFT_IN && mode != RIFT_OUT
                    ? mode == SHOCK ? (1f - stage) * 0.7f : 0.8f
                    : 0.6f * Mth.m_14031_(Mth.m_14036_(stage, 0, 1) * (float) Math.PI);
            // The written alpha comes from alpha·lum, e.g. 0.5·0.8 = 0.4 for a streak.
            b.m_85950_(c[0], c[1], c[2], Mth.m_14036_(alpha * lum, 0, 1));
        } else {
            // With the shader, the colour channels carry data instead of colour: red is stage,
            // green heat, blue the mode constant (0 to 0.8 fits unchanged) and alpha the alpha.
            b.m_85950_(Mth.m_14036_(stage, 0, 1), Mth.m_14036_(heat, 0, 1), mode, Mth.m_14036_(alpha, 0, 1));
        }
        // 0x00F000F0 packs full block and sky light, so world lighting does not darken the effect;
        // the seed rides in the normal's x component.
        b.m_7421_((float) u, (float) v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0)
                .m_5601_(seed, 0, 0)
                .m_5752_();
    }
}
