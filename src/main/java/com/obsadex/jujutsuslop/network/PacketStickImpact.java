/*
 * Carries one position, written and read as three doubles, and plays the impact particles there
 * through StickImpactParticleHandler.start. PacketStickLanded calls the same start method but uses
 * the local player's own position.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.StickImpactParticleHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Server to client: the impact scatter at a crater centre, for players other than the one who fell.
public class PacketStickImpact {

    private final double x, y, z;

    public PacketStickImpact(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PacketStickImpact(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static void handle(PacketStickImpact msg, Supplier<NetworkEvent.Context> ctx) {
        // The call runs on the client's main thread, and on a dedicated server the body is
        // skipped.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                StickImpactParticleHandler.start(msg.x, msg.y, msg.z)));
        ctx.get().setPacketHandled(true);
    }
}
