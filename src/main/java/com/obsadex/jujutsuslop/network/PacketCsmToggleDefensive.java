/*
 * Flips the defensive flag of a Unique spirit and resends the roster. Technique holders edit the
 * CsmSpiritStorage record, which must be marked unique. Other players replace their CsmMeta record
 * with the result of withDefensive.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: toggle the {@code defensive} flag on a Unique spirit's metadata,
 * then resend the roster.
 */
public final class PacketCsmToggleDefensive {
    private final String entityUuid;

    public PacketCsmToggleDefensive(String entityUuid) {
        // A null id becomes empty, so the handler's isEmpty check rejects the packet.
        this.entityUuid = entityUuid == null ? "" : entityUuid;
    }

    public PacketCsmToggleDefensive(FriendlyByteBuf buf) {
        this.entityUuid = buf.m_130136_(36);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(entityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || entityUuid.isEmpty()) return;
            if (CsmTechnique.hasTechnique(player)) {
                CompoundTag record = CsmSpiritStorage.get(player, entityUuid);
                if (record == null || !record.m_128471_("unique")) return;
                // The new value is the negation of the flag read from the record fetched above,
                // written through mutate.
                CsmSpiritStorage.mutate(player, entityUuid, tag -> tag.m_128379_("defensive", !record.m_128471_("defensive")));
                CsmSync.sendRoster(player);
                return;
            }
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, entityUuid);
            if (rec == null) return;
            // Stores the record returned by withDefensive with the negated current flag.
            CsmMeta.setRecord(player, entityUuid, rec.withDefensive(!rec.defensive));
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
