/*
 * Empty client-to-server request that flips jslop_hide_four_arms in the sender's persistent data.
 * It then broadcasts the perfect-body state through EventListeners.broadcastPerfectBodyToAll.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.EventListeners;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketToggleFourArms {

    public PacketToggleFourArms() {}
    public PacketToggleFourArms(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketToggleFourArms msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            CompoundTag data = player.getPersistentData();
            // Only players whose perfect_body flag is set can toggle. Others see no change and no
            // broadcast.
            if (!data.m_128471_("perfect_body")) return;
            data.m_128379_("jslop_hide_four_arms", !data.m_128471_("jslop_hide_four_arms"));
            EventListeners.broadcastPerfectBodyToAll(player, true);
        });
        ctx.get().setPacketHandled(true);
    }
}
