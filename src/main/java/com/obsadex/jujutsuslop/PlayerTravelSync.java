/*
 * Resends a server player's state right after a dimension change, so the client doesn't wait for
 * periodic syncs. It sends each active mob effect and the dirty attributes as vanilla packets,
 * then calls each feature's sync helper and sends one copy-toggle packet built here. The method is
 * stateless and holds nothing between calls.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncCopyToggle;
import com.obsadex.jujutsuslop.network.PacketSyncYutaTechniques;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Replays JSlop player state immediately after crossing dimensions, so the
 * client does not wait for the next periodic sync to show current values.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PlayerTravelSync {

    private PlayerTravelSync() {}

    /**
     * LOWEST priority runs this after other dimension-change listeners, so the packets carry
     * whatever state they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The connection field used below belongs to ServerPlayer, so any other player type is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Resend every active mob effect.
        for (MobEffectInstance effect : player.m_21220_()) {
            // Each effect goes in its own packet, keyed by the player's entity id.
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(player.m_19879_(), effect));
        }

        // Resend the dirty attributes.
        player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(
                player.m_19879_(), player.m_21204_().m_22170_()));

        // Point totals and domain status.
        RefinementPoints.sync(player);
        AdvTechPoints.sync(player);
        OpenDomain.sync(player);

        // Remaining feature syncs.
        RctPoints.sync(player);
        BlackFlashPoints.sync(player);
        PacketSyncYutaTechniques.sync(player);
        // The copy toggle has no sync helper, so the packet is built here; a missing key reads as
        // false.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncCopyToggle(
                        player.getPersistentData().m_128471_("jslop_disable_copy")));
        PlayerProgression.sync(player);
    }
}
