/*
 * Sends the block layout of a Rika crater to the client: a centre, a radius, parallel arrays of
 * packed positions and state ids, and a trailing thrown count. encode writes at most MAX pairs and
 * the reading constructor clamps the count the same way. RikaWarpFx.crater then receives the
 * decoded packet on the client work queue.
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
 * S2C crater payload: centre, radius and a bounded list of block positions with their states.
 */
public class PacketRikaCrater {

    /** Cap on the number of position/state entries written or read. */
    private static final int MAX = 4096;

    public final Vec3 at;
    public final double radius;
    /** Packed block positions, paired index by index with {@link #states}. */
    public final long[] positions;
    public final int[] states;
    public final int thrown;

    /**
     * The arrays are stored as given, not copied, so a caller that changes them before encoding
     * changes what is sent.
     */
    public PacketRikaCrater(Vec3 at, double radius, long[] positions, int[] states, int thrown) {
        this.at = at;
        this.radius = radius;
        this.positions = positions;
        this.states = states;
        this.thrown = thrown;
    }

    public PacketRikaCrater(FriendlyByteBuf buf) {
        this.at = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.radius = buf.readDouble();
        // The count is clamped to MAX before the arrays are allocated, so a count field above 4096
        // never sizes an array beyond 4096 entries.
        int n = Math.min(MAX, buf.m_130242_());
        this.positions = new long[n];
        this.states = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = buf.readLong();
            states[i] = buf.m_130242_();
        }
        this.thrown = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(at.f_82479_);
        buf.writeDouble(at.f_82480_);
        buf.writeDouble(at.f_82481_);
        buf.writeDouble(radius);
        // Only indices present in both arrays are paired, capped at MAX: positions of length 10
        // with states of length 8 write 8 pairs, while 5000 and 4990 write 4096.
        int n = Math.min(MAX, Math.min(positions.length, states.length));
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(positions[i]);
            buf.m_130130_(states[i]);
        }
        // thrown comes after the pairs, so the reader must consume exactly the written number of
        // pairs before reaching it.
        buf.m_130130_(thrown);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RikaWarpFx.crater(this)));
        c.setPacketHandled(true);
    }
}
