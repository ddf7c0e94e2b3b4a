/*
 * Network message for Pure Love cannon effects whose handler acts only on the client. It carries
 * an event kind, two entity ids, a world position, a direction and a scale. The handler passes the
 * whole message to PureLoveFx.receive on the client thread. encode and the buffer constructor must
 * read and write the same fields in the same order.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.purelove.PureLoveFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pure Love cannon effects (START, RELEASE, EXPLODE), handed to PureLoveFx
 * on the client.
 */
public class PacketPureLove {
    /**
     * The three values stored in kind, each written as a single byte.
     */
    public static final byte START = 0, RELEASE = 1, EXPLODE = 2;

    public final byte kind;
    public final int cannonId;
    public final int rikaId;
    public final Vec3 pos;
    public final Vec3 dir;
    public final float scale;

    public PacketPureLove(byte kind, int cannonId, int rikaId, Vec3 pos, Vec3 dir, float scale) {
        this.kind = kind;
        this.cannonId = cannonId;
        this.rikaId = rikaId;
        this.pos = pos;
        this.dir = dir;
        this.scale = scale;
    }

    /**
     * Read order must match encode exactly: a byte, two varints, three doubles, then four floats.
     */
    public PacketPureLove(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.cannonId = buf.m_130242_();
        this.rikaId = buf.m_130242_();
        this.pos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // The direction travels as three floats and is widened back to doubles, while the position
        // keeps full double precision.
        this.dir = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
        this.scale = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(cannonId);
        buf.m_130130_(rikaId);
        buf.writeDouble(pos.f_82479_);
        buf.writeDouble(pos.f_82480_);
        buf.writeDouble(pos.f_82481_);
        buf.writeFloat((float) dir.f_82479_);
        buf.writeFloat((float) dir.f_82480_);
        buf.writeFloat((float) dir.f_82481_);
        buf.writeFloat(scale);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The nested supplier is only evaluated on the client, so PureLoveFx is never touched on a
        // dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PureLoveFx.receive(this)));
        c.setPacketHandled(true);
    }
}
