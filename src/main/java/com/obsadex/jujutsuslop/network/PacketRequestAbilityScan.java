/*
 * Empty client-to-server request that makes the server rescan the sender's abilities and send them
 * back, then send the stored wheel config. Unlike most packets here, it decodes through a static
 * decode method rather than a buffer constructor.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AbilityScanHandler;
import com.obsadex.jujutsuslop.WheelPersistence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketRequestAbilityScan {

    public PacketRequestAbilityScan() {}

    /**
     * Nothing is read because encode writes nothing.
     */
    public static PacketRequestAbilityScan decode(FriendlyByteBuf buf) { return new PacketRequestAbilityScan(); }

    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketRequestAbilityScan msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            AbilityScanHandler.scanAndSync(player);
            // The wheel screens only save once the client holds the server's wheel config.
            WheelPersistence.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
