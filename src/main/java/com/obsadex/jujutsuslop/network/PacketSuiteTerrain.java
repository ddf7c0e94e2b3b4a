/*
 * Sends a batch of block positions and state ids along a segment from one point to another, plus a
 * heave flag, to TerrainFx.receive on the client thread. Both arrays are capped at CAP entries and
 * kept the same length on the wire.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.projection.TerrainFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketSuiteTerrain(Vec3 from, Vec3 to, long[] positions, int[] states, boolean heave) {
    /**
     * Per-packet entry limit, enforced both when writing and when reading.
     */
    public static final int CAP = 192;

    /**
     * Shorthand constructor for the common case with heave set to true.
     */
    public PacketSuiteTerrain(Vec3 from, Vec3 to, long[] positions, int[] states) {
        this(from, to, positions, states, true);
    }

    public PacketSuiteTerrain(FriendlyByteBuf buf) {
        this(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                readLongs(buf), readInts(buf), buf.readBoolean());
    }

    private static long[] readLongs(FriendlyByteBuf buf) {
        // The clamp matches encode, which never writes more than CAP entries.
        int n = Math.min(CAP, buf.m_130242_());
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = buf.readLong();
        return out;
    }

    private static int[] readInts(FriendlyByteBuf buf) {
        int n = Math.min(CAP, buf.m_130242_());
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = buf.m_130242_();
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(from.f_82479_); buf.writeDouble(from.f_82480_); buf.writeDouble(from.f_82481_);
        buf.writeDouble(to.f_82479_); buf.writeDouble(to.f_82480_); buf.writeDouble(to.f_82481_);
        // The shorter array decides the count, for example 200 positions and 150 states send 150
        // of each, so index i of both arrays still belongs together after decoding.
        int n = Math.min(CAP, Math.min(positions.length, states.length));
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.writeLong(positions[i]);
        // The count is written again because readInts reads its own count separately from
        // readLongs.
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130130_(states[i]);
        buf.writeBoolean(heave);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TerrainFx.receive(this)));
        ctx.setPacketHandled(true);
    }
}
