/*
 * Renders an extra pair of arms on players whose Perfect Body flag is set. The render method
 * returns early when either of the first player checks is true, and again when hasPerfectBody is
 * false. Otherwise it gives PerfectBodyArms a callback that draws four model parts with the
 * player's skin. hasPerfectBody resolves the flag from the synced map, and only the local player
 * can fall back to its own persistent data.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.PerfectBodySync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

// Perfect Body: draws a second pair of arms (with sleeves) for players flagged in the synced map.
public class FourArmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public FourArmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_()) return;
        if (!hasPerfectBody(player)) return;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        int overlay = LivingEntityRenderer.m_115338_(player, 0f);
        // The callback runs inside renderExtraPair, which also receives the model, so the skin and
        // buffers are fetched only when that method invokes it.
        PerfectBodyArms.renderExtraPair(model, () -> {
            ResourceLocation skin = m_117347_(player);
            // The first two parts go into a buffer for one render type, and the other two into a
            // second buffer built from the same skin.
            VertexConsumer base = buffers.m_6299_(RenderType.m_110458_(skin));
            model.f_102812_.m_104301_(pose, base, packedLight, overlay);
            model.f_102811_.m_104301_(pose, base, packedLight, overlay);
            VertexConsumer overlayBuf = buffers.m_6299_(RenderType.m_110473_(skin));
            model.f_103374_.m_104301_(pose, overlayBuf, packedLight, overlay);
            model.f_103375_.m_104301_(pose, overlayBuf, packedLight, overlay);
        });
    }

    /** Me: the synced flag, else my own flag respecting the opt-out. Others: trust the synced flag in the map. */
    public static boolean hasPerfectBody(AbstractClientPlayer player) {
        // The map is keyed by the player's id, and get gives null when the server has sent nothing
        // for that player.
        Boolean synced = PerfectBodySync.MAP.get(player.m_20148_());
        if (Minecraft.m_91087_().f_91074_ == player) {
            // Any synced value wins for the local player, including false.
            if (synced != null) return synced;
            // Missing tags read as false, so the arms show only when perfect_body is set and the
            // hide tag is not.
            return player.getPersistentData().m_128471_("perfect_body")
                && !player.getPersistentData().m_128471_("jslop_hide_four_arms");
        }
        // For other players, a missing entry counts as false.
        return Boolean.TRUE.equals(synced);
    }
}
