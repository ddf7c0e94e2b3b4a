/*
 * Client-to-server request to delete one of the sender's stored Yuta techniques by list index. It
 * then resyncs the technique list to that client.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketRemoveYutaTechnique {

    private final int index;

    public PacketRemoveYutaTechnique(int index) {
        this.index = index;
    }

    public PacketRemoveYutaTechnique(FriendlyByteBuf buf) {
        this.index = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(index);
    }

    public static void handle(PacketRemoveYutaTechnique msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Players without the Yuta technique get no change and no sync.
            if (player == null || !YutaTechniqueRegistry.hasYutaCT(player)) return;
            // The index must lie in 0..count-1. With 3 techniques, indices 0, 1 and 2 pass, while
            // 3 or -1 are ignored and no sync is sent.
            if (msg.index < 0 || msg.index >= YutaTechniqueRegistry.getCount(player)) return;
            // remove() also repairs bindings, the wheel and the live selection, and rescans.
            YutaTechniqueRegistry.remove(player, msg.index);
            PacketSyncYutaTechniques.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
