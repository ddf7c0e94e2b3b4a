/*
 * Server-to-client message that sets the barrier cooldown end time in ClientCsmCache. The long is
 * passed through unchanged, unlike PacketSyncCsmCooldown, which sends time left and adds the
 * client clock.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class PacketSyncBarrierCooldown {

    private final long expiresAtMs;

    public PacketSyncBarrierCooldown(long expiresAtMs) {
        this.expiresAtMs = expiresAtMs;
    }

    public PacketSyncBarrierCooldown(FriendlyByteBuf buf) {
        this(buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(expiresAtMs);
    }

    public static void handle(PacketSyncBarrierCooldown msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientCsmCache.setBarrierCooldownExpiresAt(msg.expiresAtMs));
        ctx.get().setPacketHandled(true);
    }
}
