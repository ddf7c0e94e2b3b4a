package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Permanently removes one extract from the player's roster, by display-order
 *  index. Routes between the two stores:
 *    - {@code rikaMode=false}: flatIdx indexes the one-time extracts and we drop
 *      the WHOLE group via {@link CsmMeta#removeGroup}.
 *    - {@code rikaMode=true}: flatIdx indexes the Rika vault techniques and we
 *      drop just that one technique. */
public final class PacketCsmDeleteExtract {

    private final int flatIdx;
    private final boolean rikaMode;

    public PacketCsmDeleteExtract(int flatIdx, boolean rikaMode) {
        this.flatIdx = flatIdx;
        this.rikaMode = rikaMode;
    }

    public PacketCsmDeleteExtract(FriendlyByteBuf buf) {
        this.flatIdx = buf.readInt();
        this.rikaMode = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(flatIdx);
        buf.writeBoolean(rikaMode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || flatIdx < 0) return;
            if (rikaMode) {
                // The range check for rikaMode is left to removeRikaTechnique; only negative
                // indexes are rejected here.
                CsmMeta.removeRikaTechnique(player, flatIdx);
            } else {
                List<CsmMeta.UzumakiExtract> extracts = CsmMeta.getExtracts(player);
                // A stale index coming from the client is ignored.
                if (flatIdx >= extracts.size()) return;
                CsmMeta.removeGroup(player, extracts.get(flatIdx).groupId);
            }
            // The roster is synced even when the removal changed nothing.
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
