/*
 * Empty message that sets the sender's CSM intro flag in persistent data and syncs through
 * AdvTechPoints.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PacketCsmIntroSeen {

    public PacketCsmIntroSeen() {}
    public PacketCsmIntroSeen(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketCsmIntroSeen msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // If the flag is already set, the handler returns early, so repeated packets cause no
            // further sync.
            if (player == null || player.getPersistentData().m_128471_(AdvTechPoints.KEY_CSM_INTRO_SEEN)) return;
            player.getPersistentData().m_128379_(AdvTechPoints.KEY_CSM_INTRO_SEEN, true);
            AdvTechPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
