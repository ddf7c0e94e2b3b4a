/*
 * Carries a token UUID, a cancel flag and start and end points. On the server, the sending player
 * and the whole message go to WorldCuttingSlash.draw.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.wcs.WorldCuttingSlash;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketDrawWorldCut(UUID token, boolean cancel, Vec3 start, Vec3 end) {
    public PacketDrawWorldCut(FriendlyByteBuf buf) {
        // Reads in encode's order: token, cancel, then the start and the end as three doubles
        // each.
        this(buf.m_130259_(), buf.readBoolean(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(token);
        buf.writeBoolean(cancel);
        buf.writeDouble(start.f_82479_);
        buf.writeDouble(start.f_82480_);
        buf.writeDouble(start.f_82481_);
        buf.writeDouble(end.f_82479_);
        buf.writeDouble(end.f_82480_);
        buf.writeDouble(end.f_82481_);
    }

    public static void handle(PacketDrawWorldCut msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            // A packet without a sending player is ignored; otherwise the points reach draw
            // exactly as the client sent them.
            if (ctx.getSender() != null) WorldCuttingSlash.draw(ctx.getSender(), msg);
        });
        ctx.setPacketHandled(true);
    }
}
