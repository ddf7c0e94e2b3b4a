/*
 * Player renderer that draws a JSON mesh in place of the player model's own geometry. The model is
 * swapped for a PlayerModel whose draw method does nothing, so it only supplies bone poses and
 * visibility. A layer added first draws the mesh on those bones, an item-in-hand layer subclass
 * draws the arms during first-person passes, and the first-person hand hooks set the model to a
 * neutral pose before drawing a single arm.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.FourArmLayer;
import com.obsadex.jujutsuslop.client.PerfectBodyArms;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

import java.io.IOException;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class DaburaPlayerRenderer extends PlayerRenderer {
    private final DaburaMesh mesh;

    public DaburaPlayerRenderer(EntityRendererProvider.Context context) throws IOException {
        super(context, false);
        mesh = new DaburaMesh(context.m_174026_());
        // The empty m_7695_ stops the standard body geometry from drawing, while its bones are
        // still posed and read by mesh.render.
        f_115290_ = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false) {
            @Override
            public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                                float red, float green, float blue, float alpha) {}
        };
        // Inserted at index 0 so the mesh draws before the layers the superclass already added.
        f_115291_.add(0, new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                AbstractClientPlayer player, float swing, float amount, float partial,
                                float age, float yaw, float pitch) {
                // Nothing is drawn while m_20145_ is true; for spectators the last argument limits
                // the mesh to head parts.
                if (player.m_20145_()) return;
                mesh.render(m_117386_(), pose, buffers, light,
                        LivingEntityRenderer.m_115338_(player, 0F), null, player.m_5833_());
                // The extra arm pair is drawn only outside spectator mode and first-person passes,
                // for players with the perfect body. The callback names each arm, so it draws even
                // if that bone is hidden.
                if (!player.m_5833_() && !FirstPersonMode.isFirstPersonPass() && FourArmLayer.hasPerfectBody(player))
                    PerfectBodyArms.renderExtraPair(m_117386_(),
                            () -> {
                                mesh.render(m_117386_(), pose, buffers,
                                        light, LivingEntityRenderer.m_115338_(player, 0F), "left_arm", false);
                                mesh.render(m_117386_(), pose, buffers,
                                        light, LivingEntityRenderer.m_115338_(player, 0F), "right_arm", false);
                            });
            }
        });
        // Appended last; its override replaces the inherited item drawing and acts only in the
        // first-person pass, drawing one arm for each visible arm bone with the default overlay.
        f_115291_.add(new PlayerItemInHandLayer<>(this, context.m_234598_()) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                AbstractClientPlayer player, float swing, float amount, float partial,
                                float age, float yaw, float pitch) {
                if (!FirstPersonMode.isFirstPersonPass() || player.m_20145_()) return;
                PlayerModel<AbstractClientPlayer> m = m_117386_();
                if (m.f_102811_.f_104207_)
                    mesh.render(m, pose, buffers, light, OverlayTexture.f_118083_, "right_arm", false);
                if (m.f_102812_.f_104207_)
                    mesh.render(m, pose, buffers, light, OverlayTexture.f_118083_, "left_arm", false);
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) { return DaburaMesh.HEAD; }
    @Override
    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        hand(pose, buffers, light, player, "right_arm");
    }
    @Override
    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        hand(pose, buffers, light, player, "left_arm");
    }

    /**
     * One model instance serves every player this renderer draws, so its fields are set to fixed
     * values before m_6973_ poses it, and both arms' f_104203_ are zeroed afterwards. This makes
     * the arm look the same whatever was rendered last. Naming the bone draws it even when it is
     * hidden.
     */
    private void hand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, String bone) {
        f_115290_.m_8009_(true);
        f_115290_.f_102608_ = 0F;
        f_115290_.f_102817_ = false;
        f_115290_.f_102818_ = 0F;
        f_115290_.f_102609_ = false;
        f_115290_.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        f_115290_.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        f_115290_.m_6973_(player, 0F, 0F, 0F, 0F, 0F);
        f_115290_.f_102811_.f_104203_ = 0F;
        f_115290_.f_102812_.f_104203_ = 0F;
        mesh.render(f_115290_, pose, buffers, light, OverlayTexture.f_118083_, bone, false);
    }
}
