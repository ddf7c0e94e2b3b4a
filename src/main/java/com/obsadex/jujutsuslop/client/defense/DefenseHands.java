/*
 * Draws the first-person arm posed by the dodge or guard live animation in place of the default
 * hand. On each hand event it builds both animations from the local player and picks a cached wide
 * or slim player model. It runs the arm's pivot and a zero rotation through firstPersonTransform,
 * copies the result onto the sleeve, then renders arm, sleeve and any held item in a flipped pose.
 * The nested Reload handler shares the static model fields and clears them so the next render
 * rebuilds them.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DefenseHands {
    // Cached models for our custom hand drawing, separate for each arm width.
    private static PlayerModel<AbstractClientPlayer> wide;
    private static PlayerModel<AbstractClientPlayer> slim;

    private DefenseHands() {}

    // Replaces first-person hand rendering only while a dodge or guard
    // animation is active; otherwise the vanilla hand is left alone.
    @SubscribeEvent
    public static void render(RenderHandEvent event) {
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || player.m_5833_()) {
            return;
        }
        // Both animations are rebuilt from the player on every hand event; the class keeps no
        // animation state of its own.
        var dodge = new DodgeLiveAnimation(player);
        var guard = new GuardLiveAnimation(player);
        if (!dodge.isActive() && !guard.isActive()) {
            return;
        }
        // Cancelling here suppresses the default drawing of this event's hand only.
        event.setCanceled(true);

        boolean slimSkin = player.m_108564_().equals("slim");
        // Each model is built once, on the first frame that needs that arm width, and the true
        // flag marks the slim arms.
        if (slimSkin && slim == null) {
            slim = new PlayerModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171166_), true);
        }
        if (!slimSkin && wide == null) {
            wide = new PlayerModel<>(minecraft.m_167973_().m_171103_(ModelLayers.f_171162_), false);
        }
        var model = slimSkin ? slim : wide;
        // right is true when the event's hand sits on the right. For a left-handed player the main
        // hand gives true == false, so the left arm is drawn, while the off hand gives the right
        // arm.
        boolean right = (event.getHand() == InteractionHand.MAIN_HAND)
                == (player.m_5737_() == HumanoidArm.RIGHT);
        String key = right ? "rightArm" : "leftArm";
        var arm = right ? model.f_102811_ : model.f_102812_;
        var sleeve = right ? model.f_103375_ : model.f_103374_;

        // Reset the limb, then let the live animation overwrite it.
        arm.m_233569_();
        var position = new Vec3f(arm.f_104200_, arm.f_104201_, arm.f_104202_);
        var rotation = Vec3f.ZERO;
        float tick = event.getPartialTick();
        // Dodge takes precedence when both animations are active.
        if (dodge.isActive()) {
            position = dodge.firstPersonTransform(key, TransformType.POSITION, tick, position);
            rotation = dodge.firstPersonTransform(key, TransformType.ROTATION, tick, rotation);
        } else {
            position = guard.firstPersonTransform(key, TransformType.POSITION, tick, position);
            rotation = guard.firstPersonTransform(key, TransformType.ROTATION, tick, rotation);
        }
        arm.m_104227_(position.getX(), position.getY(), position.getZ());
        arm.m_171327_(rotation.getX(), rotation.getY(), rotation.getZ());
        // The sleeve is updated only after the arm has its final pose, so both render together.
        sleeve.m_104315_(arm);

        var pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(0, -0.2128, 0);
        // The negative X and Y scale flips the model on those two axes.
        pose.m_85841_(-0.9375f, -0.9375f, 0.9375f);
        // When m_20145_ is true, the arm and sleeve are skipped but a held item is still drawn.
        if (!player.m_20145_()) {
            var consumer = event.getMultiBufferSource()
                    .m_6299_(RenderType.m_110473_(player.m_108560_()));
            arm.m_104301_(pose, consumer, event.getPackedLight(), OverlayTexture.f_118083_);
            if (player.m_36170_(right ? PlayerModelPart.RIGHT_SLEEVE
                    : PlayerModelPart.LEFT_SLEEVE)) {
                sleeve.m_104301_(pose, consumer, event.getPackedLight(), OverlayTexture.f_118083_);
            }
        }

        // A held item follows the posed arm.
        if (!event.getItemStack().m_41619_()) {
            arm.m_104299_(pose);
            pose.m_252781_(Axis.f_252529_.m_252977_(-90));
            pose.m_252781_(Axis.f_252436_.m_252977_(180));
            // After the arm's own transform, two rotations and an offset mirrored by side place
            // the item at the hand, using the third-person display contexts.
            pose.m_85837_((right ? 1 : -1) / 16.0, 0.125, -0.625);
            minecraft.f_91063_.f_109055_.m_269530_(player, event.getItemStack(),
                    right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    !right, pose, event.getMultiBufferSource(), event.getPackedLight());
        }
        // This pop pairs with the push before the offset and runs on every path past the cancel.
        pose.m_85849_();
    }

    /**
     * Listens on the mod event bus, while the outer class listens on the default bus.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        // Drop cached hand models when entity render layers are rebuilt.
        @SubscribeEvent
        public static void models(EntityRenderersEvent.AddLayers event) {
            wide = null;
            slim = null;
        }
    }
}
