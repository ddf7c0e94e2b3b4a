/*
 * Empty client-to-server request to spend one of the sender's refinement points through
 * RefinementPoints.trySpendPoint.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RefinementPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketSpendRefinementPoint {

    public PacketSpendRefinementPoint() {}
    public PacketSpendRefinementPoint(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketSpendRefinementPoint msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // When the DOMAIN_REFINEMENT gamerule is off for this player the request is dropped,
            // so no point can be spent. This handler sends no reply either way.
            if (player == null || !JslopGamerules.isEnabled(player, JslopGamerules.DOMAIN_REFINEMENT)) return;
            RefinementPoints.trySpendPoint(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
