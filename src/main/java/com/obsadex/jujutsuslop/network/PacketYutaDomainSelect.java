package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S: set Yuta's active domain index. {@code -1} is allowed; otherwise the index must be below
 *  the player's registered technique count. Server-side: validate, write the index, resync. */
public class PacketYutaDomainSelect {

    private final int idx;

    public PacketYutaDomainSelect(int idx) { this.idx = idx; }

    public PacketYutaDomainSelect(FriendlyByteBuf buf) { this.idx = buf.readInt(); }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(idx); }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A null sender means the packet did not come from a player connection; nothing to
            // update.
            if (player == null) return;
            if (!YutaTechniqueRegistry.hasYutaCT(player)) return;
            // Nothing is clamped: any index outside the range is dropped rather than corrected.
            int count = YutaTechniqueRegistry.getCount(player);
            // Accepted range is -1 through count - 1; with count 3 that is -1, 0, 1, 2. With count
            // 0 only -1 passes.
            if (idx < -1 || idx >= count) return; // invalid index from client
            YutaTechniqueRegistry.setDomainIdx(player, idx);
            // Resync so the client sees the stored index even though it chose it.
            PacketSyncYutaTechniques.sync(player);
            JujutsuSlop.LOGGER.debug("[JSlop] {} set Yuta domain idx to {}",
                    player.m_7755_().getString(), idx);
        });
        ctx.setPacketHandled(true);
    }
}
