/*
 * Draws each Cursed Remnant item stack in two layers: first the remnant's registered sprite model,
 * then a glow layer. The glow is an aura quad run through a custom shader when that shader has
 * loaded and the draw is either in the GUI or no shader pack is active. Otherwise the glow is a
 * textured halo on both faces, brightened by a time-based pulse. The two client event handlers
 * register the sprite models and the shader before rendering needs them. The shader they store is
 * static state that every draw reads.
 */
package com.obsadex.jujutsuslop.client.remnant;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.item.CursedRemnantItem;
import com.obsadex.jujutsuslop.remnant.Remnant;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

// Draws a Cursed Remnant item: its baked sprite model, plus either a shader-driven
// aura quad or, as a fallback, a pulsing emissive halo on both faces.
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RemnantRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Created lazily by instance(); the constructor takes both of its arguments from the running
     * client instance.
     */
    private static RemnantRenderer INSTANCE;

    /**
     * Set by the shader registration callback and left null when loading throws. A null value
     * selects the halo fallback on every draw, and the aura render type reads this field through a
     * supplier, so it sees the current value.
     */
    private static ShaderInstance shader;

    private static final float MARGIN = 0.25F;

    private RemnantRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static RemnantRenderer instance() {
        if (INSTANCE == null) INSTANCE = new RemnantRenderer();
        return INSTANCE;
    }

    /**
     * The same location is registered in models() and looked up again at draw time, so both must
     * build the same path from the remnant id.
     */
    static ResourceLocation sprite(Remnant r) {
        return new ResourceLocation("jujutsuslop", "item/remnant/" + r.id);
    }

    /**
     * The aura uses an empty suffix and the halo uses "_glow".
     */
    private static ResourceLocation texture(Remnant r, String suffix) {
        return new ResourceLocation("jujutsuslop", "textures/item/remnant/" + r.id + suffix + ".png");
    }

    /**
     * Registers one extra model per remnant so the model manager can return it for sprite(r) when
     * a stack is drawn.
     */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        for (Remnant r : Remnant.values()) event.register(sprite(r));
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        // On success the callback stores the compiled shader. An IOException leaves it null, so
        // draws fall back to the halo instead of failing.
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "cursed_remnant"),
                            DefaultVertexFormat.f_85820_),
                    instance -> shader = instance);
        } catch (IOException e) {
            shader = null;
            JujutsuSlop.LOGGER.error("Cursed Remnant aura shader unavailable; remnants keep their emissive halo", e);
        }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Stacks of any other item draw nothing. The matched item supplies the remnant whose
        // model, textures and colours are used.
        if (!(stack.m_41720_() instanceof CursedRemnantItem item)) return;
        Remnant remnant = item.remnant;
        Minecraft mc = Minecraft.m_91087_();

        // The sprite model is drawn in every context, including the shadow pass, before any glow
        // layer.
        mc.m_91291_().m_115189_(
                mc.m_91304_().getModel(sprite(remnant)), stack, light, overlay, pose,
                ItemRenderer.m_115222_(buffers, Sheets.m_110791_(), true, stack.m_41790_()));

        // Neither aura nor halo is drawn in the shadow pass.
        if (OculusCompat.isRenderingShadowPass()) return;

        // GUI renders always get the aura, slightly dampened.
        boolean flat = context == ItemDisplayContext.GUI;
        // Example: in the GUI the aura alpha becomes (int) (255 * 0.95) = 242; elsewhere it is
        // 255.
        float strength = flat ? 0.95F : 1F;
        // The quad spans x/y [-0.25, 1.25], just in front of the sprite plane.
        float z = 0.53525F;

        // Wrapping wall-clock milliseconds to one hour keeps the float small enough to hold
        // fractions of a second. For example, 7,205,500 ms wraps to 5,500 and gives 5.5 s. Only
        // the halo pulse uses this time.
        float time = (Util.m_137550_() % 3_600_000L) / 1000F;

        // The aura needs a loaded shader. In world contexts it is skipped while a shader pack is
        // active and the halo is drawn instead; the GUI takes the aura whenever the shader exists.
        if (shader != null && (flat || !OculusCompat.isShadersActive())) {
            VertexConsumer aura = buffers.m_6299_(Types.AURA.apply(texture(remnant, "")));
            // The deep colour is packed into the two lightmap ints. The top seven bits of red fill
            // bits 0-6 and the top seven bits of green fill bits 7-13 of the first int, and blue
            // goes whole into the second. Example: deep 0xFF8040 gives 0x7F | 0x40 << 7 = 0x207F
            // and 0x40.
            quad(aura, pose.m_85850_().m_252922_(), z, remnant.glow, strength,
                    remnant.deep >> 17 & 0x7F | (remnant.deep >> 9 & 0x7F) << 7, remnant.deep & 0xFF);
            // Returning here keeps the halo from also being drawn over the aura.
            return;
        }

        // Fallback: emissive halo on the front and back faces, pulsed by two sines.
        VertexConsumer halo = buffers.m_6299_(RenderType.m_110488_(texture(remnant, "_glow")));
        // The product of the two sines lies in [-1, 1], so faint ranges from 0.44 to 1.0 and the
        // halo grey level from (int) (255 * 0.44) = 112 to 255.
        float faint = 0.72F + 0.28F * (float) (Math.sin(time * 3.1F) * Math.sin(time * 1.3F + 1.0F));
        halo(halo, pose.m_85850_(), z, false, faint);
        // The back face at 0.46475 mirrors the front at 0.53525 about z = 0.5; each lies 0.03525
        // from that centre.
        halo(halo, pose.m_85850_(), 0.46475F, true, faint);
    }

    // Aura quad for the shader; the deep colour travels in the lightmap UV slots.
    private static void quad(VertexConsumer out, Matrix4f m, float z, int glow, float strength,
                             int deepRG, int deepB) {
        float lo = -0.25F;
        float hi = 1.25F;
        // glow is read as 0xRRGGBB, and any bits above the low 24 are ignored.
        int r = glow >> 16 & 0xFF;
        int g = glow >> 8 & 0xFF;
        int b = glow & 0xFF;
        int a = (int) (255 * strength);

        // Positions and UVs share the same [-0.25, 1.25] range, with V inverted so the top edge (y
        // = 1.25) samples V = -0.25.
        out.m_252986_(m, lo, lo, z).m_6122_(r, g, b, a).m_7421_(lo, hi).m_7120_(deepRG, deepB).m_5752_();
        out.m_252986_(m, hi, lo, z).m_6122_(r, g, b, a).m_7421_(hi, hi).m_7120_(deepRG, deepB).m_5752_();
        out.m_252986_(m, hi, hi, z).m_6122_(r, g, b, a).m_7421_(hi, lo).m_7120_(deepRG, deepB).m_5752_();
        out.m_252986_(m, lo, hi, z).m_6122_(r, g, b, a).m_7421_(lo, lo).m_7120_(deepRG, deepB).m_5752_();
    }

    private static void halo(VertexConsumer out, PoseStack.Pose pose, float z, boolean mirrored, float faint) {
        float lo = -0.25F;
        float hi = 1.25F;
        float nz = mirrored ? -1F : 1F;
        // One grey level drives all three colour channels; for example, faint 0.8 gives 204.
        int v = (int) (255 * faint);
        // The back face is wound the other way round so it faces outward.
        float[][] corners = mirrored
                ? new float[][]{{lo, lo, 0F, 1F}, {lo, hi, 0F, 0F}, {hi, hi, 1F, 0F}, {hi, lo, 1F, 1F}}
                : new float[][]{{lo, lo, 0F, 1F}, {hi, lo, 1F, 1F}, {hi, hi, 1F, 0F}, {lo, hi, 0F, 0F}};
        // The 0..1 glow texture is stretched over the whole 1.5-unit quad, with V = 1 along the
        // bottom edge. Each vertex uses no overlay and lightmap 0xF000F0, so it is drawn at full
        // brightness whatever the world light. The normal points +z on the front face and -z on
        // the back.
        for (float[] c : corners) {
            out.m_252986_(pose.m_252922_(), c[0], c[1], z).m_6122_(v, v, v, 255).m_7421_(c[2], c[3]).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0F, 0F, nz).m_5752_();
        }
    }

    /**
     * Subclassing RenderType gives access to its protected factory and state constants. The
     * constructor exists only to satisfy the superclass and is not called here.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) { super(name, format, mode, size, crumbling, sort, setup, clear); }

        /**
         * Memoized per texture location, so each remnant texture gets one render type that is
         * reused across frames. The shader shard reads the static field through a supplier, so a
         * shader registered after this render type was created is still picked up.
         */
        static final Function<ResourceLocation, RenderType> AURA = Util.m_143827_(texture -> {
            return m_173215_("jujutsuslop_remnant_aura",
                    DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(new ShaderStateShard(() -> RemnantRenderer.shader))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(Types.f_110139_)
                            .m_110661_(Types.f_110110_)
                            .m_110687_(Types.f_110115_)
                            .m_110671_(Types.f_110153_)
                            .m_110677_(Types.f_110155_)
                            .m_110691_(false));
        });
    }
}
