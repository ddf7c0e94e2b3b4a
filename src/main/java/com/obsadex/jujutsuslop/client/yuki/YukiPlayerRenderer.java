/*
 * Swaps the player renderer's model for one whose own draw does nothing, and adds layers that draw
 * Yuki's mesh on that model's bones instead. The constructor builds the YukiMesh first, so a mesh
 * that fails to load makes construction throw IOException. Outside first person the first layer
 * draws the full mesh (head only when player.m_5833_() is true) and, for a Perfect Body player, an
 * extra arm pair; in the first-person pass a replacement hand layer draws only the visible arms.
 * The two hand methods reset the model pose before drawing one arm each.
 */
package com.obsadex.jujutsuslop.client.yuki;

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

/** Player renderer that draws Yuki's mesh in place of the vanilla body parts. */
public final class YukiPlayerRenderer extends PlayerRenderer {
    private final YukiMesh mesh;

    public YukiPlayerRenderer(final EntityRendererProvider.Context context) throws IOException {
        super(context, false);
        // Built before the layers below, which capture mesh; an IOException here leaves the
        // renderer unconstructed.
        mesh = new YukiMesh(context.m_174026_());
        f_115290_ = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false) {
            @Override
            public void m_7695_(final PoseStack pose, final VertexConsumer buffer,
                    final int packedLight, final int packedOverlay, final float red, final float green, final float blue, final float alpha) {
                // Vanilla body parts are intentionally not rendered behind Yuki's skin.
            }
        };
        // Draws Yuki's mesh on the model's bones, plus the extra arm pair for a Perfect Body player.
        f_115291_.add(0, new RenderLayer<>(this) {
            @Override
            public void m_6494_(final PoseStack pose, final MultiBufferSource buffers, final int light,
                    final AbstractClientPlayer player, final float limbSwing, final float limbSwingAmount,
                    final float partialTick, final float ageInTicks, final float headYaw, final float headPitch) {
                // Nothing is drawn, extra arms included, when m_20145_ is true.
                if (player.m_20145_()) return;
                // When m_5833_ is true the headOnly flag limits the mesh to head parts, and the
                // extra pair below is skipped.
                mesh.render(m_117386_(), pose, buffers, light,
                        LivingEntityRenderer.m_115338_(player, 0.0f), null, player.m_5833_());
                if (!player.m_5833_() && !FirstPersonMode.isFirstPersonPass()
                        && FourArmLayer.hasPerfectBody(player)) {
                    // Both arms are drawn with onlyBone set, which YukiMesh honours even if the
                    // bone is hidden.
                    PerfectBodyArms.renderExtraPair(m_117386_(), () -> {
                        mesh.render(m_117386_(), pose, buffers, light,
                                LivingEntityRenderer.m_115338_(player, 0.0f), "left_arm", false);
                        mesh.render(m_117386_(), pose, buffers, light,
                                LivingEntityRenderer.m_115338_(player, 0.0f), "right_arm", false);
                    });
                }
            }
        });
        // During the first-person pass this layer draws Yuki's visible arms; otherwise it draws nothing.
        f_115291_.add(new PlayerItemInHandLayer<>(
                this, context.m_234598_()) {
            @Override
            public void m_6494_(final PoseStack pose, final MultiBufferSource buffers, final int light,
                    final AbstractClientPlayer player, final float limbSwing, final float limbSwingAmount,
                    final float partialTick, final float ageInTicks, final float headYaw, final float headPitch) {
                if (!FirstPersonMode.isFirstPersonPass() || player.m_20145_()) {
                    return;
                }
                final PlayerModel<AbstractClientPlayer> model = m_117386_();
                // Visibility is checked here because a single-bone render in YukiMesh ignores it;
                // the right arm is drawn before the left.
                if (model.f_102811_.f_104207_) {
                    mesh.render(model, pose, buffers, light, OverlayTexture.f_118083_, "right_arm", false);
                }
                if (model.f_102812_.f_104207_) {
                    mesh.render(model, pose, buffers, light, OverlayTexture.f_118083_, "left_arm", false);
                }
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(final AbstractClientPlayer player) {
        // The same texture location is returned for every player.
        return YukiMesh.HEAD;
    }

    @Override
    public void m_117770_(final PoseStack pose, final MultiBufferSource buffers, final int light,
                          final AbstractClientPlayer player) {
        hand(pose, buffers, light, player, "right_arm");
    }

    @Override
    public void m_117813_(final PoseStack pose, final MultiBufferSource buffers, final int light,
                          final AbstractClientPlayer player) {
        hand(pose, buffers, light, player, "left_arm");
    }

    /** Resets the model to a neutral pose and draws a single arm of Yuki's mesh. */
    private void hand(final PoseStack pose, final MultiBufferSource buffers, final int light,
                      final AbstractClientPlayer player, final String part) {
        // These model fields are set to fixed values so the drawn arm does not depend on values
        // left by earlier rendering.
        f_115290_.m_8009_(true);
        f_115290_.f_102608_ = 0.0f;
        f_115290_.f_102817_ = false;
        f_115290_.f_102818_ = 0.0f;
        f_115290_.f_102609_ = false;
        f_115290_.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        f_115290_.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        f_115290_.m_6973_(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        // Clear any retained arm rotation before drawing.
        f_115290_.f_102811_.f_104203_ = 0.0f;
        f_115290_.f_102812_.f_104203_ = 0.0f;
        // Passing a single bone means YukiMesh draws this arm even if it is hidden.
        mesh.render(f_115290_, pose, buffers, light, OverlayTexture.f_118083_, part, false);
    }
}
