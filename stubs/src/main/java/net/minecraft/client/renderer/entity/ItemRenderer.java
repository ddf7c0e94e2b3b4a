// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer consumer) { }
    public void m_115143_(ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model) { }
    public void m_269128_(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) { }
    public void renderStatic(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) { }
    public void m_269491_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) { }
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity e, int seed) { return BakedModel.EMPTY; }
    /**
     * The foil flag is ignored, so no glint consumer is added as Minecraft does.
     */
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean solid, boolean foil) { return buffers.m_6299_(type); }
    public static VertexConsumer m_115211_(MultiBufferSource buffers, RenderType type, boolean solid, boolean foil) { return buffers.m_6299_(type); }
}
