package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.WorldCutEffect;
import com.obsadex.jujutsuslop.wcs.WorldCutPlane;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a world-cut (WCS) plane. The packet carries the full plane parameters and the
 * client starts the matching {@link WorldCutEffect}. The handler body touches client-only code, so
 * it is {@code @OnlyIn(Dist.CLIENT)}.
 */
public record PacketWorldCut(WorldCutPlane plane) {

    /**
     * Field order must mirror encode exactly: origin, forward, normal, then range and width as
     * var-ints, then spread. Reordering either side desyncs the stream.
     */
    public PacketWorldCut(FriendlyByteBuf b) {
        this(new WorldCutPlane(read(b), read(b), read(b), b.m_130242_(), b.m_130242_(), b.readDouble()));
    }

    private static Vec3 read(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Writes x, y, z in the order read() consumes them; each vector is 24 bytes.
     */
    private static void write(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_);
    }

    public void encode(FriendlyByteBuf b) {
        write(b, plane.origin()); write(b, plane.forward()); write(b, plane.normal());
        b.m_130130_(plane.range()); b.m_130130_(plane.width()); b.writeDouble(plane.spread());
    }

    public void handle(Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        // The effect is started on the main thread, not the network thread; client() is only
        // referenced here so the client-only body is never loaded on a dedicated server.
        ctx.enqueueWork(this::client);
        ctx.setPacketHandled(true);
    }

    /** Client-only; run via enqueueWork. */
    @OnlyIn(Dist.CLIENT)
    private void client() {
        WorldCutEffect.start(plane);
    }
}
