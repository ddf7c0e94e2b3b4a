/*
 * Describes one Dismantle effect and hands it to DismantleRenderer.receive on the main thread of
 * the receiving side. The record holds a dimension, an id, start and end points, a direction,
 * width, roll, style, phase and a target entity id. The buffer constructor reads fields in exactly
 * the order encode writes them.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.DismantleRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketDismantle(ResourceLocation dimension, UUID id, Vec3 from, Vec3 to,
        Vec3 direction, float width, float roll, int style, int phase, int targetId) {
    public PacketDismantle(ResourceLocation dimension, UUID id, Vec3 from, Vec3 to,
            Vec3 direction, float width, float roll, int style, int phase) {
        // The overload without a target fills targetId with -1.
        this(dimension, id, from, to, direction, width, roll, style, phase, -1);
    }

    public PacketDismantle(FriendlyByteBuf buf) {
        // The points are read as doubles but the direction as three floats, so the direction loses
        // precision in transit.
        this(buf.m_130281_(), buf.m_130259_(), read(buf), read(buf),
                new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat(),
                buf.readFloat(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readInt());
    }

    private static Vec3 read(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.m_130077_(id);
        write(buf, from);
        write(buf, to);
        buf.writeFloat((float) direction.f_82479_);
        buf.writeFloat((float) direction.f_82480_);
        buf.writeFloat((float) direction.f_82481_);
        buf.writeFloat(width);
        buf.writeFloat(roll);
        // writeByte keeps only the low 8 bits, e.g. a style of 300 arrives as 44.
        buf.writeByte(style);
        buf.writeByte(phase);
        buf.writeInt(targetId);
    }

    private static void write(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DismantleRenderer.receive(this));
        ctx.setPacketHandled(true);
    }
}
