/*
 * Replaces the player body with the Naoya mesh. The inherited model's own draw call is emptied,
 * and a layer inserted first draws the mesh on that model's bones, adding an extra arm pair
 * through PerfectBodyArms for players that FourArmLayer.hasPerfectBody accepts. A layer appended
 * last draws only mesh arms during the first-person pass, and the two hand overrides reset the
 * model before drawing a single arm. Every player is given NaoyaMesh.HEAD as its texture.
 */
package com.obsadex.jujutsuslop.client.naoya;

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

public final class NaoyaPlayerRenderer extends PlayerRenderer {
  private final NaoyaMesh mesh;

  public NaoyaPlayerRenderer(EntityRendererProvider.Context context) throws IOException {
    super(context, false);
    mesh = new NaoyaMesh(context.m_174026_());
    // The vanilla body is never drawn; the mesh layer renders in its place.
    f_115290_ = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false) {
      @Override
      public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
          float red, float green, float blue, float alpha) {
      }
    };
    // Index 0 runs the mesh before every layer the parent constructor added.
    f_115291_.add(0, new RenderLayer<>(this) {
      @Override
      public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
          AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw,
          float pitch) {
        // When player.m_20145_() is true, nothing from the mesh is drawn, including the extra
        // arms.
        if (player.m_20145_()) {
          return;
        }
        // Passing player.m_5833_() as the spectator flag limits the mesh to its head part.
        mesh.render(m_117386_(), pose, buffers, light,
            LivingEntityRenderer.m_115338_(player, 0.0f), null, player.m_5833_());
        if (!player.m_5833_() && !FirstPersonMode.isFirstPersonPass() && FourArmLayer.hasPerfectBody(player)) {
          // The extra arms are requested by name, which makes NaoyaMesh.render ignore the bones'
          // f_104207_ flag; they are skipped for spectators and during the first-person pass.
          PerfectBodyArms.renderExtraPair(m_117386_(), () -> {
            mesh.render(m_117386_(), pose, buffers, light, LivingEntityRenderer.m_115338_(player, 0.0f),
                "left_arm", false);
            mesh.render(m_117386_(), pose, buffers, light, LivingEntityRenderer.m_115338_(player, 0.0f),
                "right_arm", false);
          });
        }
      }
    });
    // Appended at the end, and because it overrides m_6494_ without calling super, this layer
    // draws mesh arms instead of held items.
    f_115291_.add(new PlayerItemInHandLayer<>(this, context.m_234598_()) {
      @Override
      public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
          AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw,
          float pitch) {
        // Only draws the visible mesh arms during the first-person pass.
        if (!FirstPersonMode.isFirstPersonPass() || player.m_20145_()) {
          return;
        }
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Unlike the extra pair above, these arms are drawn only when the model's own arm flag is
        // set.
        if (model.f_102811_.f_104207_) {
          mesh.render(model, pose, buffers, light,
            OverlayTexture.f_118083_, "right_arm", false);
        }
        if (model.f_102812_.f_104207_) {
          mesh.render(model, pose, buffers, light,
            OverlayTexture.f_118083_, "left_arm", false);
        }
      }
    });
  }

  @Override
  public ResourceLocation m_5478_(AbstractClientPlayer player) {
    return NaoyaMesh.HEAD;
  }

  @Override
  public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light,
      AbstractClientPlayer player) {
    // Both hand overrides route to hand with the mesh bone name for that side.
    hand(pose, buffers, light, player, "right_arm");
  }

  @Override
  public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light,
      AbstractClientPlayer player) {
    hand(pose, buffers, light, player, "left_arm");
  }

  private void hand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
      String bone) {
    // Reset the model to a neutral pose before drawing the single mesh arm.
    f_115290_.m_8009_(true);
    f_115290_.f_102608_ = 0.0f;
    f_115290_.f_102817_ = false;
    f_115290_.f_102818_ = 0.0f;
    f_115290_.f_102609_ = false;
    f_115290_.f_102815_ = HumanoidModel.ArmPose.EMPTY;
    f_115290_.f_102816_ = HumanoidModel.ArmPose.EMPTY;
    // The arms' f_104203_ values are zeroed after m_6973_, so anything that call wrote to them is
    // overwritten.
    f_115290_.m_6973_(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    f_115290_.f_102811_.f_104203_ = 0.0f;
    f_115290_.f_102812_.f_104203_ = 0.0f;
    // A named bone bypasses the f_104207_ check in NaoyaMesh.render, so the arm draws regardless
    // of that flag.
    mesh.render(f_115290_, pose, buffers, light, OverlayTexture.f_118083_, bone, false);
  }
}
