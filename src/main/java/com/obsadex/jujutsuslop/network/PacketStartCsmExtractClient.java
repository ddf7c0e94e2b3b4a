/*
 * Server-to-client message that starts the client-side extraction handler with a skill id and a
 * tick count. Both ints go on the wire in skillId, ticks order, which the buffer constructor
 * mirrors.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.CsmExtractClientHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PacketStartCsmExtractClient {

    private final int skillId;
    private final int ticks;

    public PacketStartCsmExtractClient(int skillId, int ticks) {
        this.skillId = skillId;
        this.ticks = ticks;
    }

    public PacketStartCsmExtractClient(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(skillId);
        buf.writeInt(ticks);
    }

    public static void handle(PacketStartCsmExtractClient msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued so CsmExtractClientHandler.start runs on the client's main thread,
        // and only on a client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                CsmExtractClientHandler.start(msg.skillId, msg.ticks)));
        ctx.get().setPacketHandled(true);
    }
}
