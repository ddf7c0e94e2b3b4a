/*
 * Sends a guard input sequence number and a held flag. On the server both go to
 * GuardSystem.request for the sending player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.defense.GuardSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketGuardInput(int sequence, boolean held) {
    public PacketGuardInput(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(sequence);
        buf.writeBoolean(held);
    }

    public static void handle(PacketGuardInput msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            // A packet with no sender is ignored; the sequence number is passed through unchanged
            // for GuardSystem to use.
            if (ctx.getSender() != null) GuardSystem.request(ctx.getSender(), msg.sequence, msg.held);
        });
        ctx.setPacketHandled(true);
    }
}
