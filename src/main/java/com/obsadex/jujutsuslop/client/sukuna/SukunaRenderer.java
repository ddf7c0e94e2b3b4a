/*
 * Renders Ryomen Sukuna by letting a vanilla HumanoidModel supply the pose while SukunaMesh draws
 * the geometry. The model's own drawing is suppressed, a custom layer draws the mesh on the posed
 * bones, and an item layer adds held items. The mesh is loaded once per renderer in the
 * constructor from the context's resource manager.
 */
package com.obsadex.jujutsuslop.client.sukuna;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.PerfectBodyArms;
import com.obsadex.jujutsuslop.sukuna.RyomenSukunaEntity;

import java.io.IOException;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Throws if the mesh asset cannot be loaded; no fallback model is used. */
public final class SukunaRenderer extends MobRenderer<RyomenSukunaEntity, HumanoidModel<RyomenSukunaEntity>> {
    public SukunaRenderer(EntityRendererProvider.Context context) {
        // 0.55 is the shadow radius passed to MobRenderer.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)) {
            @Override
            public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green, float blue, float alpha) {
                // The skeleton only supplies poses; the mesh layer does the drawing.
            }
        }, 0.55F);
        SukunaMesh mesh;
        // A load failure is rethrown unchecked, so building the renderer fails outright.
        try {
            mesh = new SukunaMesh(context.m_174026_());
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Ryomen Sukuna asset", failure);
        }
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, RyomenSukunaEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
                // Entities passing m_20145_ get no mesh drawn by this layer.
                if (entity.m_20145_()) {
                    return;
                }
                int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
                // Full pass with no bone filter, then a callback that redraws only the two arm
                // components with the same pose, buffers, light and overlay.
                mesh.render(m_117386_(), pose, buffers, light, overlay, null, false);
                PerfectBodyArms.renderExtraPair(m_117386_(), () -> {
                    mesh.render(m_117386_(), pose, buffers, light, overlay, "left_arm", false);
                    mesh.render(m_117386_(), pose, buffers, light, overlay, "right_arm", false);
                });
            }
        });
        // Added after the mesh layer, so held items are drawn after the body.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    protected void m_7546_(RyomenSukunaEntity entity, PoseStack pose, float partial) {
        // Uniform 5% enlargement of the model and its layers.
        float scale = 1.05F;
        pose.m_85841_(scale, scale, scale);
    }

    /** Mesh parts bind their own textures; this only returns the head texture. */
    @Override
    public ResourceLocation m_5478_(RyomenSukunaEntity entity) {
        return SukunaMesh.HEAD;
    }
}
