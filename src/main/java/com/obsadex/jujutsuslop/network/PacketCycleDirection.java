package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketCycleDirection {

    /**
     * True when the client held Shift at the moment the cycle key was pressed.
     */
    private final boolean backward;

    public PacketCycleDirection(boolean backward) {
        this.backward = backward;
    }

    public PacketCycleDirection(FriendlyByteBuf buf) {
        this.backward = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(backward);
    }

    public static void handle(PacketCycleDirection msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The server-side cycles step backward while the player is shift-down; this makes that
            // state match the client's Shift at the moment the cycle key was pressed.
            if (player != null && player.m_6144_() != msg.backward) player.m_20260_(msg.backward);
        });
        ctx.get().setPacketHandled(true);
    }
}
