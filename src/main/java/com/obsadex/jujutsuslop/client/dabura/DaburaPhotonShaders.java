/*
 * Defines the render types used to draw photon effects and loads the three GLSL shaders they
 * prefer. Each type chooses its shader when drawn: the loaded shader for its kind, or
 * GameRenderer.m_172700_() while OculusCompat reports shaders active or when that shader is null.
 * register reloads all three shaders on each RegisterShadersEvent, and finishWorldBatch resets
 * blending after a batch when Oculus shaders are off.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.OculusCompat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DaburaPhotonShaders extends RenderType {
    /**
     * These three fields are set by register's callbacks and are null before loading and after a
     * failed load; a null sends its types to the fallback shader.
     */
    private static ShaderInstance shader;
    private static ShaderInstance coreShader;
    private static ShaderInstance flightShader;
    private static final BlendMode OPAQUE_RESET = new BlendMode();

    /**
     * Colour is added as source × source alpha plus destination, while the alpha factors ZERO and
     * ONE keep the destination alpha unchanged. The clear step restores default blending so later
     * draws are unaffected.
     */
    private static final RenderStateShard.TransparencyStateShard SOFT_ADDITIVE =
            new RenderStateShard.TransparencyStateShard("photon_soft_additive", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    public static final ResourceLocation WHITE = texture("white");
    public static final ResourceLocation RIBBON = texture("ribbon");
    public static final ResourceLocation GLOW = texture("glow");
    public static final ResourceLocation STAR = texture("star");
    /**
     * These type fields must stay below the texture fields and SOFT_ADDITIVE, because static
     * initialisers run in order and a type declared earlier would capture null.
     */
    public static final RenderType CORE = type("core", WHITE, true);
    public static final RenderType STRAND = type("strand", RIBBON, false);
    public static final RenderType AURA = type("aura", GLOW, false);
    public static final RenderType TWINKLE = type("twinkle", STAR, false);
    /**
     * FLIGHT uses the ribbon texture and soft additive blending like STRAND, but draws with the
     * flight shader.
     */
    public static final RenderType FLIGHT = type("flight", RIBBON, false, true);

    private DaburaPhotonShaders(String name, VertexFormat format,
                                VertexFormat.Mode mode, int buffer,
                                boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumbling, sorted, setup, clear);
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("jujutsuslop", "textures/effect/dabura_photon/" + name + ".png");
    }

    /**
     * Does nothing while Oculus shaders are active. Otherwise it applies the default-constructed
     * BlendMode in OPAQUE_RESET and restores default blending.
     */
    public static void finishWorldBatch() {
        if (!OculusCompat.isShadersActive()) {
            OPAQUE_RESET.m_85526_();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static RenderType type(String name, ResourceLocation texture, boolean core) {
        return type(name, texture, core, false);
    }

    /**
     * core selects the core shader, the f_110134_ transparency shard and f_110114_ over f_110115_,
     * while flight changes only the shader choice. Every type draws quads in the POSITION-format
     * group DefaultVertexFormat.f_85812_ with buffer size 16384 and sorting on.
     */
    private static RenderType type(String name, ResourceLocation texture, boolean core, boolean flight) {
        return m_173215_("jujutsuslop:photon_" + name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 16384, false, true,
                CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> OculusCompat.isShadersActive() || (flight ? flightShader : core ? coreShader : shader) == null
                                ? GameRenderer.m_172700_() : flight ? flightShader : core ? coreShader : shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
                        .m_110685_(core ? f_110134_ : SOFT_ADDITIVE).m_110663_(f_110113_)
                        .m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_)
                        .m_110687_(core ? f_110114_ : f_110115_).m_110691_(false));
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cleared first, so a failed reload leaves null, and thus the fallback, rather than an
        // instance from an earlier load.
        shader = null;
        coreShader = null;
        flightShader = null;
        // An IOException from one constructor skips the shaders after it in this block; any type
        // whose shader is still null falls back on its own.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "dabura_photon"), DefaultVertexFormat.f_85812_), loaded -> shader = loaded);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "dabura_photon_core"), DefaultVertexFormat.f_85812_), loaded -> coreShader = loaded);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "dabura_flight"), DefaultVertexFormat.f_85812_), loaded -> flightShader = loaded);
        } catch (IOException exception) {
            JujutsuSlop.LOGGER.error("Photon GLSL unavailable; retaining emissive geometry fallback", exception);
        }
    }
}
