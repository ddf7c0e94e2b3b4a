/*
 * Snapshot of one player's suite state (bit flags, tier, momentum and four counters) sent to
 * SuiteClient.receive on the client thread. encode and the buffer constructor use the same field
 * order and widths.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.projection.SuiteClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketSuiteState(UUID player, int flags, int frameTier, float momentum,
                               int grace, int remaining, int idle, int seizeAge) {
    /**
     * Bits OR-ed into flags; for example, MAX|USABLE gives 9.
     */
    public static final int MAX = 1, SPEED = 2, HOLOGRAM = 4, USABLE = 8;

    public PacketSuiteState(FriendlyByteBuf buf) {
        // The bytes and shorts are read back signed, so a counter above 32767 arrives negative,
        // and a flag or tier above 127 does too.
        this(buf.m_130259_(), buf.readByte(), buf.readByte(), buf.readFloat(),
                buf.readShort(), buf.readShort(), buf.readShort(), buf.readShort());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.writeByte(flags);
        buf.writeByte(frameTier);
        buf.writeFloat(momentum);
        buf.writeShort(grace);
        buf.writeShort(remaining);
        buf.writeShort(idle);
        buf.writeShort(seizeAge);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuiteClient.receive(this)));
        ctx.setPacketHandled(true);
    }
}
