/*
 * Routes a player's interaction with a jujutsucraft Mahito into a check chain that, if passed,
 * records the target on the player and sends them PacketOpenPactDialogue. The Forge listener
 * interactAt passes each specific-entity interaction to intercept. intercept looks for this item
 * in either hand, cancels the event with SUCCESS and calls m_6880_ with the hand it found. m_6880_
 * runs only on the server and returns FAIL for a wrong target, a dead or contract-flagged target,
 * a target above 49, or a player already flagged perfect_body. Using the item on air only shows a
 * hint from the server.
 */
package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketOpenPactDialogue;
import com.obsadex.jujutsuslop.progression.RankProgression;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Binding Vow item for Mahito targeting.
 * Used on a weakened Mahito to open the pact dialogue.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public class BindingVowItem extends Item {
    public static final String PACT_HEALTH = "jslop_pact_health";

    /**
     * Claims the interaction at HIGHEST priority so the Binding Vow handles
     * Mahito before other listeners do.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // The boolean from intercept is dropped here, because intercept has already cancelled the
        // event whenever it returns true.
        intercept(event, event.getTarget());
    }

    /**
     * Shared logic. Intercepts Mahito interactions when a Binding Vow is in either hand.
     */
    public static boolean intercept(PlayerInteractEvent event, Entity target) {
        // Non-Mahito targets return false without touching the event, so other listeners still
        // receive it.
        if (!isMahito(target)) return false;

        Player player = event.getEntity();
        var hand = event.getHand();

        // If the current hand isn't a Vow, check the other hand.
        if (!(player.m_21120_(hand).m_41720_() instanceof BindingVowItem)) {
            hand = hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
        }
        var itemStack = player.m_21120_(hand);
        var item = itemStack.m_41720_();

        if (item instanceof BindingVowItem vow) {
            // The event is cancelled and m_6880_ is called directly with the resolved hand, which
            // can differ from the event's own hand.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The cast holds because isMahito only accepts Mob instances, and Mob extends
            // LivingEntity.
            vow.m_6880_(itemStack, player, (LivingEntity) target, hand);
            return true;
        }
        return false;
    }

    public BindingVowItem() {
        super(new Item.Properties().m_41487_(1));
    }

    public static boolean isMahito(Entity target) {
        // The match uses the entity type's registry key, so any Mob whose type is registered as
        // jujutsucraft:mahito qualifies. A non-Mob is rejected before the registry lookup.
        return target instanceof Mob && new ResourceLocation("jujutsucraft", "mahito")
                .equals(ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.jujutsuslop.binding_vow"));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                     InteractionHand hand) {
        // On the client side this returns SUCCESS with no effects, and every state change below
        // happens on the server.
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        if (!isMahito(target)) {
            serverPlayer.m_5661_(
                Component.m_237115_("message.jujutsuslop.binding_vow_wrong_target"), true);
            return InteractionResult.FAIL;
        }

        // These failures show no message: the target is not alive, is flagged
        // jslop_contract_observer, or has a jslop_promotion_contract UUID that
        // RankProgression.matches rejects for this player. A target without that key skips the
        // matches call.
        if (!target.m_6084_() || target.getPersistentData().m_128471_("jslop_contract_observer")
                || (target.getPersistentData().m_128403_("jslop_promotion_contract")
                    && !RankProgression.matches(serverPlayer, target))) {
            return InteractionResult.FAIL;
        }

        // The bound is strict: 49.0 passes this check, while 49.5 fails.
        if (target.m_21223_() > 49f) {
            serverPlayer.m_5661_(
                Component.m_237115_("message.jujutsuslop.binding_vow_too_healthy"), true);
            return InteractionResult.FAIL;
        }

        // The perfect_body flag on the player blocks any further pact.
        if (serverPlayer.getPersistentData().m_128471_("perfect_body")) {
            serverPlayer.m_5661_(
                Component.m_237115_("message.jujutsuslop.binding_vow_already_bound"), true);
            return InteractionResult.FAIL;
        }

        // Freeze Mahito and record its health for the pact
        var mahito = (Mob) target;
        mahito.m_21557_(true);
        mahito.m_6710_(null);
        target.getPersistentData().m_128350_("jslop_pact_health", target.m_21223_());

        // Save target UUID, then open dialogue
        serverPlayer.getPersistentData().m_128362_("pact_target_uuid", target.m_20148_());
        ModNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> serverPlayer),
            new PacketOpenPactDialogue()
        );
        JujutsuSlop.LOGGER.debug("Opened pact dialogue for {} targeting Mahito {}",
            serverPlayer.m_7755_().getString(), target.m_20148_());

        return InteractionResult.SUCCESS;
    }

    /**
     * When clicking on air, display a message to use on Mahito.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.m_5776_()) {
            player.m_5661_(
                Component.m_237115_("message.jujutsuslop.binding_vow_no_target"), true);
        }
        // Returns a pass result holding the unchanged stack on both sides. Only the server sends
        // the hint message.
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }
}
