/*
 * Renders the Tiger Funeral entity through a MobRenderer with a shadow radius of 0.65, built
 * around a TigerFuneralModel loaded from resources. An extra layer redraws emissive parts through
 * renderGlow. m_7392_ lends the frame's buffer source to the model only while the base render
 * runs, so the model can pick a render type per material. If the mesh fails to load, an
 * IllegalStateException is thrown during construction.
 */
package com.obsadex.jujutsuslop.client.tiger;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.tenshadows.TigerFuneralEntity;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class TigerFuneralRenderer extends MobRenderer<TigerFuneralEntity, TigerFuneralModel> {
    /**
     * The single texture reported for every entity; the model itself draws with the textures named
     * in the mesh file.
     */
    private static final ResourceLocation BASE = new ResourceLocation("jujutsuslop",
            "textures/entity/tiger_funeral/material_0.png");

    public TigerFuneralRenderer(EntityRendererProvider.Context context) {
        super(context, load(context), 0.65F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                TigerFuneralEntity entity, float limbSwing, float limbSwingAmount,
                                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // m_117386_ returns this renderer's model. The glow is skipped whenever m_20145_
                // holds for the entity.
                if (!entity.m_20145_()) m_117386_().renderGlow(poseStack, bufferSource);
            }
        });
    }

    private static TigerFuneralModel load(EntityRendererProvider.Context context) {
        try {
            return new TigerFuneralModel(context.m_174026_());
        } catch (IOException error) {
            // The checked IOException is rethrown unchecked because this constructor serves as the
            // renderer factory in TigerClient and declares no checked exceptions.
            throw new IllegalStateException("Could not load approved Tiger Funeral mesh", error);
        }
    }

    @Override
    public ResourceLocation m_5478_(TigerFuneralEntity entity) {
        return BASE;
    }

    @Override
    public void m_7392_(TigerFuneralEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // The finally block clears the field even if rendering throws, so no later call reuses a
        // stale buffer source.
        this.f_115290_.buffers = bufferSource;
        try {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        } finally {
            this.f_115290_.buffers = null;
        }
    }

    @Override
    public boolean m_5523_(TigerFuneralEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Rendering requires both the m_6000_ camera check and a frustum test on the box from
        // m_20191_, passed through m_82377_ with 2.2, 0.5 and 2.2.
        return entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(entity.m_20191_().m_82377_(2.2D, 0.5D, 2.2D));
    }
}
