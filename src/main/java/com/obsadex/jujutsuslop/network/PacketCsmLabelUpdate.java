/*
 * Sent from server to client with a label change for one roster entry, delivered to a single
 * player and applied to the client cache through ClientCsmCache.rename. The kind constant says
 * which sort of entry the label belongs to.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketCsmLabelUpdate(
        int kind,
        String spiritId,
        int index,
        String before,
        String label
) {
    /**
     * Values for kind, written as a variable-length int.
     */
    public static final int SPIRIT = 0;
    public static final int ABILITY = 1;
    public static final int EXTRACT = 2;
    public static final int RIKA = 3;

    public PacketCsmLabelUpdate(FriendlyByteBuf buf) {
        // Reads in the order encode writes: kind, a spirit id of up to 36 characters, a four-byte
        // index, an unbounded before string, and a label of up to 64 characters.
        this(buf.m_130242_(), buf.m_130136_(36), buf.readInt(), buf.m_130277_(), buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.m_130072_(spiritId, 36);
        buf.writeInt(index);
        buf.m_130070_(before);
        buf.m_130072_(label, 64);
    }

    /**
     * Delivers this message to that player's connection only.
     */
    public void send(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        var ctx = supplier.get();
        // rename runs only on the client dist, so a dedicated server never touches the client
        // cache.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientCsmCache.rename(this)));
        ctx.setPacketHandled(true);
    }
}
