/*
 * Runs on the server when a client asks to move an entry from one position to another, in the
 * extract list or, with rikaMode set, the Rika list. CsmMeta.moveEntry performs the move, and only
 * a true result makes the server resend the roster.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PacketCsmMoveExtract {
    private final int from;
    private final int to;
    /**
     * Selects which of the two lists the positions refer to.
     */
    private final boolean rikaMode;

    public PacketCsmMoveExtract(int from, int to, boolean rikaMode) {
        this.from = from; this.to = to; this.rikaMode = rikaMode;
    }

    public PacketCsmMoveExtract(FriendlyByteBuf buf) {
        // Must read the fields in the same order encode writes them: two variable-length ints,
        // then a boolean.
        this.from = buf.m_130242_();
        this.to = buf.m_130242_();
        this.rikaMode = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(from);
        buf.m_130130_(to);
        buf.writeBoolean(rikaMode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The positions are not checked here. Invalid ones are left to moveEntry, and a false
            // result sends nothing.
            if (CsmMeta.moveEntry(player, rikaMode, from, to)) {
                CsmSync.sendRoster(player);
            }
        });
        ctx.setPacketHandled(true);
    }
}
