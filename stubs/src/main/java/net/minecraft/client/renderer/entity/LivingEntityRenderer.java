// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();
    public LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadow) { super(ctx); this.f_115290_ = model; this.f_114477_ = shadow; }
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }
    public final boolean addLayer(RenderLayer<T, M> layer) { return m_115326_(layer); }
    @Override public M m_7200_() { return f_115290_; }
    public M getModel() { return f_115290_; }
    /**
     * Empty here, so the model and added layers are never drawn; Minecraft's renderer draws the
     * model, then each layer.
     */
    @Override public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }
    public static int m_115338_(LivingEntity entity, float u) { return OverlayTexture.m_118093_(OverlayTexture.m_118088_(u), OverlayTexture.m_118093_(0, entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10) >> 16); }
    protected void m_7546_(T entity, PoseStack pose, float partialTick) { }
    protected float m_6441_(T entity) { return 90.0F; }
    protected float m_6930_(T entity, float partialTick) { return entity.f_19797_ + partialTick; }
    protected boolean m_5933_(T entity) { return !entity.m_20145_(); }
    protected void m_7523_(T entity, PoseStack pose, float bob, float yaw, float partialTick) { }
}
