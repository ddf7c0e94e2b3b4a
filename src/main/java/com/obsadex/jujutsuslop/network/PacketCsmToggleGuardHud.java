/*
 * Empty message. Each receipt flips the sender's guard HUD disabled flag in persistent data and
 * then syncs through AdvTechPoints.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PacketCsmToggleGuardHud {

    public PacketCsmToggleGuardHud() {}
    public PacketCsmToggleGuardHud(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketCsmToggleGuardHud msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            CompoundTag data = player.getPersistentData();
            // This is a toggle rather than a set, so two packets in a row restore the original
            // value; the client and server have to agree on how many were sent.
            data.m_128379_(AdvTechPoints.KEY_CSM_GUARD_HUD_DISABLED, !data.m_128471_(AdvTechPoints.KEY_CSM_GUARD_HUD_DISABLED));
            AdvTechPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
