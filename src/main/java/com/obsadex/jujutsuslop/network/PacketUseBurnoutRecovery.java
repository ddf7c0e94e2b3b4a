package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.BurnoutRecovery;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/*
 * C2S: start channeling recovery from technique burnout (JCM "unstable" effect).
 * The sixth use within one window gives brain damage instead of recovery.
 */
public class PacketUseBurnoutRecovery {

    public static PacketUseBurnoutRecovery decode(FriendlyByteBuf buf) {
        return new PacketUseBurnoutRecovery();
    }

    public void encode(FriendlyByteBuf buf) { /* no data */ }

    /**
     * The sender is read before the work is queued. A null sender still marks the packet handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> BurnoutRecovery.start(player));
        ctx.get().setPacketHandled(true);
    }
}
