// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Adds no layers and both hand renderers are empty; Minecraft registers armor, held-item, cape
     * and other layers and draws first-person arms.
     */
    public PlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) { super(ctx, new PlayerModel<>(ctx.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F); }
    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }
    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) { }
    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) { }
    protected void m_7546_(AbstractClientPlayer player, PoseStack pose, float partialTick) { pose.m_85841_(0.9375F, 0.9375F, 0.9375F); }
}
