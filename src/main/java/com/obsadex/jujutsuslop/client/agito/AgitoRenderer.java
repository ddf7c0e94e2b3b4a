/*
 * Renders the Agito entity with the JSON-driven AgitoModel, scaled by 1.1, and adds a layer for
 * the emissive glow pass. The model picks its own render types, so the render method hands the
 * buffer source to the model for the length of the normal render call and clears it afterwards.
 */
package com.obsadex.jujutsuslop.client.agito;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.tenshadows.AgitoEntity;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class AgitoRenderer extends MobRenderer<AgitoEntity, AgitoModel> {
	private static final ResourceLocation BASE = new ResourceLocation("jujutsuslop",
			"textures/entity/agito/agito_diffuse001.png");

	public AgitoRenderer(EntityRendererProvider.Context context) {
		super(context, load(context), 0.85f);
		// The glow layer is skipped whenever m_20145_() is true for the entity.
		m_115326_(new RenderLayer<>(this) {
			@Override
			public void m_6494_(PoseStack p, MultiBufferSource buffers, int light,
					AgitoEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
				if (!entity.m_20145_()) m_117386_().renderGlow(p, buffers);
			}
		});
	}

	private static AgitoModel load(EntityRendererProvider.Context context) {
		try {
			return new AgitoModel(context.m_174026_());
		} catch (IOException e) {
			// Any mesh validation error stops the renderer from being built, rather than leaving a
			// partly loaded model.
			throw new IllegalStateException("Could not load approved Agito mesh", e);
		}
	}

	@Override
	public ResourceLocation m_5478_(AgitoEntity entity) {
		return BASE;
	}

	@Override
	protected void m_7546_(AgitoEntity entity, PoseStack pose, float partial) {
		pose.m_85841_(1.1f, 1.1f, 1.1f);
	}

	@Override
	protected float m_6441_(AgitoEntity entity) {
		return 0.0f;
	}

	@Override
	public void m_7392_(AgitoEntity entity, float yaw, float partial,
			PoseStack pose, MultiBufferSource buffers, int light) {
		f_115290_.buffers = buffers;
		try {
			super.m_7392_(entity, yaw, partial, pose, buffers, light);
		} finally {
			// Cleared in finally so the model never keeps a buffer source from a finished or
			// failed render.
			f_115290_.buffers = null;
		}
	}

	@Override
	public boolean m_5523_(AgitoEntity entity, Frustum frustum, double x, double y, double z) {
		return entity.m_6000_(x, y, z) && frustum.m_113029_(entity.m_20191_().m_82377_(3.5, 1.2, 3.5));
	}
}
