/*
 * Sends a dodge investment choice from client to server, where DodgeSystem.invest receives it on
 * the main thread, and only when the packet has a sending player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketDodgeInvestment(int action, int track, int rank, int revision) {
    public PacketDodgeInvestment(FriendlyByteBuf buf) {
        // action, track and rank travel as signed bytes, so values outside -128..127 wrap, e.g.
        // 200 arrives as -56; revision is sent as a full int.
        this(buf.readByte(), buf.readByte(), buf.readByte(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeByte(track);
        buf.writeByte(rank);
        buf.writeInt(revision);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            if (ctx.getSender() != null)
                DodgeSystem.invest(ctx.getSender(),
                        action, track, rank, revision);
        });
        ctx.setPacketHandled(true);
    }
}
