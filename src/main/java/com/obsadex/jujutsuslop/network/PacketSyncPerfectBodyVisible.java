/*
 * Sends one player's perfect-body flag, keyed by that player's UUID, and records it in
 * PerfectBodySync.MAP on the receiving side's main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.PerfectBodySync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncPerfectBodyVisible {
    private final UUID playerUuid;
    private final boolean perfectBody;

    public PacketSyncPerfectBodyVisible(UUID playerUuid, boolean perfectBody) {
        this.playerUuid = playerUuid;
        this.perfectBody = perfectBody;
    }

    public static PacketSyncPerfectBodyVisible decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the UUID is read before the boolean, matching
        // encode.
        return new PacketSyncPerfectBodyVisible(buf.m_130259_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        buf.writeBoolean(perfectBody);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // There is no side check, so the put runs on whichever side receives the packet, and a
        // later packet for the same UUID goes to the same key.
        ctx.get().enqueueWork(() -> PerfectBodySync.MAP.put(playerUuid, perfectBody));
        ctx.get().setPacketHandled(true);
    }
}
