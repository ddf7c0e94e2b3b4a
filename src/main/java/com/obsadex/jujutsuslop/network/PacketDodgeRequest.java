/*
 * Sends a dodge request from client to server, where DodgeSystem.request receives it on the main
 * thread, and only when the packet has a sending player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketDodgeRequest(int sequence, int forward, int side, float yaw) {
    public PacketDodgeRequest(FriendlyByteBuf buf) {
        // forward and side are read as signed bytes, so negative values such as -1 survive;
        // sequence is a full int and yaw a float.
        this(buf.readInt(), buf.readByte(), buf.readByte(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(sequence);
        buf.writeByte(forward);
        buf.writeByte(side);
        buf.writeFloat(yaw);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            if (ctx.getSender() != null)
                DodgeSystem.request(ctx.getSender(),
                        sequence, forward, side, yaw);
        });
        ctx.setPacketHandled(true);
    }
}
