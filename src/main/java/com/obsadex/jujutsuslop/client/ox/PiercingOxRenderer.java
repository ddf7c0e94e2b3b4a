/*
 * Renders the Piercing Ox with PiercingOxModel, loading the mesh when the renderer is built and
 * throwing IllegalStateException if that load fails. Around each render call it lends the model
 * the buffer source, so the model can request a buffer for each material. A render layer adds the
 * emissive pass unless the entity's m_20145_ check is true.
 */
package com.obsadex.jujutsuslop.client.ox;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.tenshadows.PiercingOxEntity;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the Piercing Ox with an emissive glow layer. */
public final class PiercingOxRenderer extends MobRenderer<PiercingOxEntity, PiercingOxModel> {
    private static final ResourceLocation BASE = new ResourceLocation("jujutsuslop", "textures/entity/piercing_ox/piercing_ox_fur006.png");

    public PiercingOxRenderer(EntityRendererProvider.Context context) {
        super(context, load(context), 0.9f);
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack p, MultiBufferSource buffers, int light, PiercingOxEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
                if (!entity.m_20145_()) {
                    m_117386_().renderGlow(p, buffers);
                }
            }
        });
    }

    private static PiercingOxModel load(EntityRendererProvider.Context context) {
        try {
            return new PiercingOxModel(context.m_174026_());
        } catch (IOException e) {
            throw new IllegalStateException("Could not load approved Piercing Ox mesh", e);
        }
    }

    @Override
    public ResourceLocation m_5478_(PiercingOxEntity entity) {
        // Returns this one texture for every entity, although the model's draw binds its
        // materials' own textures.
        return BASE;
    }

    @Override
    public void m_7392_(PiercingOxEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // The field is cleared in finally, so the model never keeps the buffer source after this
        // call, even when rendering throws.
        f_115290_.buffers = buffers;
        try {
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
        } finally {
            f_115290_.buffers = null;
        }
    }

    @Override
    public boolean m_5523_(PiercingOxEntity e, Frustum f, double x, double y, double z) {
        // Both checks must pass. The frustum test uses the bounding box passed through
        // m_82377_(2.8, 1.2, 2.8) rather than the raw box.
        return e.m_6000_(x, y, z) && f.m_113029_(e.m_20191_().m_82377_(2.8, 1.2, 2.8));
    }
}
