package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when the player picks a slot in the Uzumaki list.
 *
 * <p>Server validates the index against the relevant pool:
 * <ul>
 *   <li>Non-Rika: {@link CsmMeta#getExtracts(ServerPlayer)} size</li>
 *   <li>Rika: {@link CsmMeta#getRikaTechniques(ServerPlayer)} size</li>
 * </ul>
 *
 * On success it calls {@link CsmMeta#setSelectedUzumaki(ServerPlayer, int)}
 * and replies with a fresh sync.
 */
public final class PacketCsmSetUzumakiIdx {

    private final int idx;

    public PacketCsmSetUzumakiIdx(int idx) { this.idx = idx; }
    public PacketCsmSetUzumakiIdx(FriendlyByteBuf buf) { this.idx = buf.readInt(); }
    public void encode(FriendlyByteBuf buf) { buf.writeInt(idx); }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Validate against the relevant pool — Rika techniques when Rika is
            // deployed, saved extracts otherwise.
            boolean rika = CsmMeta.isRikaDeployed(player);
            // The pool depends on whether Rika is deployed, so an index valid for one list may be
            // out of range for the other.
            int poolSize = rika
                    ? CsmMeta.getRikaTechniques(player).size()
                    : CsmMeta.getExtracts(player).size();
            if (idx < 0 || idx >= poolSize) return;
            CsmMeta.setSelectedUzumaki(player, idx);
            // Full sync, because the Uzumaki selection is not part of the roster.
            CsmSync.send(player);
        });
        ctx.setPacketHandled(true);
    }
}
