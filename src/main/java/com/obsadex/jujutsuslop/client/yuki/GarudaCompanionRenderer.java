/*
 * Draws the companion with the mesh model and a base texture, then adds a layer that redraws the
 * eye parts with an emissive texture at a fixed light value.
 */
package com.obsadex.jujutsuslop.client.yuki;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.yuki.GarudaCompanionEntity;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class GarudaCompanionRenderer
        extends MobRenderer<GarudaCompanionEntity, GarudaCompanionModel> {
    public static final ResourceLocation TEXTURE = texture("garuda_companion");
    private static final RenderType GLOW = RenderType.m_110488_(texture("garuda_companion_emissive"));

    public GarudaCompanionRenderer(EntityRendererProvider.Context context) {
        // The model is built from the resource manager during construction, so a failed load stops
        // the renderer from being created; shadow radius is 0.
        super(context, load(context), 0f);
        m_115326_(new RenderLayer<>(this) {
            @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                    GarudaCompanionEntity entity, float swing, float amount, float partial,
                    float age, float yaw, float pitch) {
                // Skipped when m_20145_ is true; otherwise drawn with the pose the model already
                // holds for this frame.
                if (!entity.m_20145_()) m_117386_().renderEyes(pose,
                        buffers.m_6299_(GLOW), 0xf000f0, OverlayTexture.f_118083_);
            }
        });
    }

    private static GarudaCompanionModel load(EntityRendererProvider.Context context) {
        try {
            return new GarudaCompanionModel(context.m_174026_());
        } catch (IOException exception) {
            // Any read or parse failure surfaces as an unchecked exception carrying the original
            // as cause.
            throw new IllegalStateException("Could not load authored Garuda companion", exception);
        }
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("jujutsuslop", "textures/entity/garuda/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GarudaCompanionEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(GarudaCompanionEntity entity, Frustum frustum, double x, double y, double z) {
        // Culling tests the entity box grown by 4.5 in every direction, so spine parts trailing
        // outside the entity's own box still count toward visibility.
        return entity.m_6000_(x, y, z) && frustum.m_113029_(
                entity.m_20191_().m_82400_(4.5d));
    }
}
