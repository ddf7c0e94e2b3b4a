/*
 * Empty client-to-server request that flips the sender's auto RCT setting through
 * RctPoints.toggleAutoRct and then syncs RctPoints back to that player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RctPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketToggleAutoRct {

    public PacketToggleAutoRct() {}

    public static PacketToggleAutoRct decode(FriendlyByteBuf buf) { return new PacketToggleAutoRct(); }

    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketToggleAutoRct msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // When the REVERSE_CURSED_TECHNIQUE gamerule is off, the request is dropped without a
            // sync, so the client keeps the state it last received.
            if (player == null || !JslopGamerules.isEnabled(player, JslopGamerules.REVERSE_CURSED_TECHNIQUE)) return;
            RctPoints.toggleAutoRct(player);
            RctPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
