/*
 * Empty client-to-server request that starts the stick lift for the sending player through
 * PlayerStickLiftHandler.startLift on the server thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.PlayerStickLiftHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketStickStart {

    public PacketStickStart() {}
    public PacketStickStart(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketStickStart msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is nobody to lift.
            if (player == null) return;
            PlayerStickLiftHandler.startLift(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
