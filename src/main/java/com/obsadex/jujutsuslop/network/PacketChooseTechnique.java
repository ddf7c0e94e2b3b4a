/*
 * Carries a menu id and an index, written with m_130130_ and read with m_130242_ in the same
 * order. On the server they go to TechniqueSelection.choose for the sending player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.technique.TechniqueSelection;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketChooseTechnique {

    private final int menuId;
    private final int index;

    public PacketChooseTechnique(int menuId, int index) {
        this.menuId = menuId;
        this.index = index;
    }

    public PacketChooseTechnique(FriendlyByteBuf buf) {
        this.menuId = buf.m_130242_();
        this.index = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(menuId);
        buf.m_130130_(index);
    }

    public static void handle(PacketChooseTechnique msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The raw menu id and index are passed on unchanged; a packet with no sender does
            // nothing.
            if (player != null) TechniqueSelection.choose(player, msg.menuId, msg.index);
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
