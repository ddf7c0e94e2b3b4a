/*
 * Generic effect message: a type code, a player UUID, two points, an int argument and a float. On
 * the client thread it is handed to SuiteClient.fx, which interprets the fields. encode writes the
 * fields in the same order the buffer constructor reads them.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.projection.SuiteClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketSuiteFx(int type, UUID player, Vec3 a, Vec3 b, int arg, float value) {
    public PacketSuiteFx(FriendlyByteBuf buf) {
        // type is read as a signed byte and encode keeps only its low 8 bits, so codes above 127
        // come back negative.
        this(buf.readByte(), buf.m_130259_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.m_130242_(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130077_(player);
        buf.writeDouble(a.f_82479_);
        buf.writeDouble(a.f_82480_);
        buf.writeDouble(a.f_82481_);
        buf.writeDouble(b.f_82479_);
        buf.writeDouble(b.f_82480_);
        buf.writeDouble(b.f_82481_);
        buf.m_130130_(arg);
        buf.writeFloat(value);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs fx only on the client dist, so a dedicated server never touches
        // SuiteClient.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuiteClient.fx(this)));
        ctx.setPacketHandled(true);
    }
}
