// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_, f_114478_ = 1.0F;
    protected EntityRenderer(EntityRendererProvider.Context ctx) { this.f_114476_ = ctx.m_174022_(); this.font = ctx.m_174028_(); }
    /**
     * Always true here, while Minecraft checks distance and the frustum.
     */
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) { return true; }
    public Vec3 m_7860_(T entity, float partialTick) { return new Vec3(0, 0, 0); }
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }
    public abstract ResourceLocation m_5478_(T entity);
    protected boolean m_6512_(T entity) { return false; }
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) { }
    public Font m_114481_() { return font; }
    /**
     * Always 15 here, while Minecraft reads the block light at the position.
     */
    protected int m_6086_(T entity, net.minecraft.core.BlockPos pos) { return 15; }
}
