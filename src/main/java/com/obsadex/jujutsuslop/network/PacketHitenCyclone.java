/*
 * Server-to-client message that starts a cyclone effect at a world position on the receiving
 * client, with a flag to skip its opening lightning. encode writes three doubles then a boolean,
 * and the buffer constructor reads them in that same order, so the two must change together.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.HitenCycloneManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketHitenCyclone {

    private final double x, y, z;
    private final boolean skipInitialLightning;

    public PacketHitenCyclone(double x, double y, double z, boolean skipInitialLightning) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.skipInitialLightning = skipInitialLightning;
    }

    public PacketHitenCyclone(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(skipInitialLightning);
    }

    public static void handle(PacketHitenCyclone msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued so HitenCycloneManager.startEffect runs on the client's main thread
        // rather than the network thread, and it is reached only on a client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                HitenCycloneManager.startEffect(msg.x, msg.y, msg.z, msg.skipInitialLightning)));
        ctx.get().setPacketHandled(true);
    }
}
