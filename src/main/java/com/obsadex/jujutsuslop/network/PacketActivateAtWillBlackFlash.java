/*
 * Empty client-to-server request that, on the server thread, charges the sender's at-will Black
 * Flash after checking the gamerule, unlock, existing charge and cooldown in that order, with a
 * chat reply for every refusal except the disabled gamerule. BlackFlashPoints owns all the state,
 * and sync runs only after a successful activation.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.BlackFlashPoints;
import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: player clicked the at-will BF slot. */
public class PacketActivateAtWillBlackFlash {

    public static PacketActivateAtWillBlackFlash decode(FriendlyByteBuf buf) {
        return new PacketActivateAtWillBlackFlash();
    }

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A null sender still marks the packet handled before returning.
        if (player == null) { ctx.get().setPacketHandled(true); return; }

        ctx.get().enqueueWork(() -> {
            if (!JslopGamerules.isEnabled(player, JslopGamerules.BLACK_FLASH)) return;
            if (!BlackFlashPoints.isAtWillUnlocked(player)) {
                player.m_213846_(Component.m_237113_("§cAt-will Black Flash not unlocked."));
                return;
            }
            if (BlackFlashPoints.isAtWillCharged(player)) {
                player.m_213846_(Component.m_237113_("§eAt-will is already charged."));
                return;
            }
            if (!BlackFlashPoints.canActivateAtWill(player)) {
                // The gap is in ticks; dividing by 20 truncates to seconds, so 59 ticks shows 2s,
                // and max(0) hides a negative gap.
                long remaining = BlackFlashPoints.getAtWillCooldownEnd(player)
                    - player.m_9236_().m_46467_();
                player.m_213846_(Component.m_237113_(
                    "§cAt-will Black Flash on cooldown. ("
                    + Math.max(0, remaining / 20) + "s remaining)"));
                return;
            }
            BlackFlashPoints.activateAtWill(player);
            player.m_213846_(Component.m_237113_(
                "§6At-will Black Flash \u2014 charged. Your next strike is certain."));
            BlackFlashPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
