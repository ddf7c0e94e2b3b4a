/*
 * Describes one Rika warp effect for the client: a kind byte, the Rika entity id, a tick count, a
 * position, a second height and a yaw. Each field is written for every kind, so the byte layout
 * never depends on kind. The handler passes the decoded packet to RikaWarpFx.receive on the client
 * work queue.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.rika.RikaWarpFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Warp FX S2C. The kind (FORM, BREAK, DESCEND, IMPACT or SCALE) tells the client
 * how to read the Rika id, ticks, position, second height and yaw.
 */
public class PacketRikaStrike {

    public static final byte FORM = 0;
    public static final byte BREAK = 1;
    public static final byte DESCEND = 2;
    public static final byte IMPACT = 3;
    public static final byte SCALE = 4;

    public final byte kind;
    public final int rikaId;
    public final int ticks;
    public final Vec3 pos;
    public final double y2;
    public final float yaw;

    /**
     * Shorter form for kinds that carry no yaw; yaw is sent as 0.
     */
    public PacketRikaStrike(byte kind, int rikaId, int ticks, Vec3 pos, double y2) {
        this(kind, rikaId, ticks, pos, y2, 0f);
    }

    public PacketRikaStrike(byte kind, int rikaId, int ticks, Vec3 pos, double y2, float yaw) {
        this.kind = kind;
        this.rikaId = rikaId;
        this.ticks = ticks;
        this.pos = pos;
        this.y2 = y2;
        this.yaw = yaw;
    }

    /**
     * Reads in exactly the order encode writes: one byte, two ints via m_130242_, three position
     * doubles, y2 as a double and yaw as a float.
     */
    public PacketRikaStrike(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.rikaId = buf.m_130242_();
        this.ticks = buf.m_130242_();
        this.pos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.y2 = buf.readDouble();
        this.yaw = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(rikaId);
        buf.m_130130_(ticks);
        // The three Vec3 components go out in the same order the reading constructor passes them
        // back to new Vec3.
        buf.writeDouble(pos.f_82479_);
        buf.writeDouble(pos.f_82480_);
        buf.writeDouble(pos.f_82481_);
        buf.writeDouble(y2);
        buf.writeFloat(yaw);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The nested supplier inside DistExecutor keeps RikaWarpFx from being referenced outside
        // the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RikaWarpFx.receive(this)));
        c.setPacketHandled(true);
    }
}
