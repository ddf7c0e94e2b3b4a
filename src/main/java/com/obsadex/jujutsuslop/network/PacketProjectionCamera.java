/*
 * Sends a projection camera update from server to client, and the client hands it to
 * ProjectionCamera.update. The wire order is UUID, resource location, boolean, the end position's
 * three doubles, long, boolean, and the buffer constructor reads in exactly that order. Before the
 * UUID reaches client code, sessionId reduces it to an int.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.ProjectionCamera;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketProjectionCamera(UUID session, ResourceLocation dimension, boolean active, Vec3 end,
                                     long gameTime, boolean firstPerson) {
    public PacketProjectionCamera(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.m_130281_(), buf.readBoolean(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readLong(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(session);
        buf.m_130085_(dimension);
        buf.writeBoolean(active);
        buf.writeDouble(end.f_82479_);
        buf.writeDouble(end.f_82480_);
        buf.writeDouble(end.f_82481_);
        buf.writeLong(gameTime);
        buf.writeBoolean(firstPerson);
    }

    // The client keys sessions by a non-negative int; -1 means none.
    public int sessionId() {
        // Masking with Integer.MAX_VALUE clears the sign bit, so the result lies in
        // 0..Integer.MAX_VALUE and is never -1. For example, a hashCode of -5 (0xFFFFFFFB) becomes
        // 2147483643.
        return session.hashCode() & Integer.MAX_VALUE;
    }

    public static void handle(PacketProjectionCamera msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ProjectionCamera.update(
                msg.sessionId(), msg.dimension, msg.active, msg.end, msg.gameTime, msg.firstPerson)));
        ctx.setPacketHandled(true);
    }
}
