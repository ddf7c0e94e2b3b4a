// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import java.util.HashMap;
import java.util.Map;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<?>> playerRenderers = new HashMap<>();
    public Camera f_114358_;
    private boolean shadow = true;
    private final EntityRenderer<Entity> fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this, null, null, null, null, new net.minecraft.client.model.geom.EntityModelSet(), null)) {
        @Override public ResourceLocation m_5478_(Entity e) { return new ResourceLocation("textures/misc/white.png"); }
    };
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> r = entity instanceof net.minecraft.client.player.AbstractClientPlayer p ? playerRenderers.get(p.m_108564_()) : renderers.get(entity.m_6095_());
        // With no registered renderer this returns a fallback renderer, while Minecraft returns
        // null for an unregistered entity type.
        return r != null ? (EntityRenderer<? super T>) r : fallback;
    }
    /**
     * Renders nothing here.
     */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }
    public void m_114468_(boolean b) { shadow = b; }
    public double m_114471_(double x, double y, double z) { return f_114358_ == null ? 0 : f_114358_.m_90583_().m_82531_(x, y, z); }
    public Map<String, EntityRenderer<?>> getSkinMap() { return playerRenderers; }
}
