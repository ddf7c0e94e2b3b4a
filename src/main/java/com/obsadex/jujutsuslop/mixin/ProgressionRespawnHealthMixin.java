/*
 * After a player respawns, rebuilds progression on the new player entity and sets its health.
 * Health is read from the old entity first, then progression is initialized and applied to the new
 * one before health is set. Attribute and health packets follow so the client sees the new maximum
 * and current health, and progression is synced last.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class ProgressionRespawnHealthMixin
{
    @Inject(method = "respawn", at = @At("RETURN"))
    private void jslop$restoreInvestedBody(ServerPlayer previous, boolean keepEverything, CallbackInfoReturnable<ServerPlayer> ci)
    {
        ServerPlayer player = ci.getReturnValue();
        if (!PlayerProgression.enabled(player))
            return;

        // Read from the previous entity, since that is the health keepEverything should carry
        // over.
        float health = previous.m_21223_();
        PlayerProgression.initialize(player);
        PlayerProgression.apply(player);
        // Example: old health 30 with a new maximum of 24 gives 24 under keepEverything; otherwise
        // the player gets the full 24 either way.
        player.m_21153_(keepEverything ? Math.min(health, player.m_21233_()) : player.m_21233_());
        // Sent after apply so the client receives the attribute values progression just set.
        player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(player.m_19879_(), player.m_21204_().m_22170_()));
        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_()));
        PlayerProgression.sync(player);
    }
}
