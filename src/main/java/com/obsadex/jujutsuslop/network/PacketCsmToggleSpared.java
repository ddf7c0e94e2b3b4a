/*
 * Handles a client request to flip the spared flag on one recorded entity, sent as its UUID
 * string. On the server thread it toggles the flag in spirit storage for players with the
 * technique, or in the fallback record store otherwise, then resends the roster so the client view
 * catches up.
 */
package com.obsadex.jujutsuslop.network;

import net.minecraft.network.FriendlyByteBuf;

/** Client -> Server: toggle the "spared" status of one recorded entity by UUID. */
public final class PacketCsmToggleSpared {
    private final String entityUuid;

    public PacketCsmToggleSpared(String entityUuid) {
        this.entityUuid = entityUuid == null ? "" : entityUuid;
    }

    public PacketCsmToggleSpared(FriendlyByteBuf buf) {
        // Reads at most 36 characters, the length of a hyphenated UUID string.
        this.entityUuid = buf.m_130136_(36);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.entityUuid);
    }

    public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = ctx.getSender();
            // A null passed to the constructor becomes empty and is dropped here.
            if (player == null || this.entityUuid.isEmpty()) return;
            if (com.obsadex.jujutsuslop.csm.CsmTechnique.hasTechnique(player)) {
                net.minecraft.nbt.CompoundTag record = com.obsadex.jujutsuslop.csm.CsmSpiritStorage.get(player, this.entityUuid);
                // Only records marked unique can be spared; other records are ignored without a
                // message.
                if (record == null || !record.m_128471_("unique")) return;
                com.obsadex.jujutsuslop.csm.CsmSpiritStorage.mutate(player, this.entityUuid, tag -> tag.m_128379_("spared", !record.m_128471_("spared")));
                com.obsadex.jujutsuslop.network.CsmSync.sendRoster(player);
                return;
            }
            com.obsadex.jujutsuslop.csm.CsmMeta.UniqueRecord rec =
                    com.obsadex.jujutsuslop.csm.CsmMeta.getRecord(player, this.entityUuid);
            if (rec == null) return;
            com.obsadex.jujutsuslop.csm.CsmMeta.setRecord(player, this.entityUuid,
                    rec.withSpared(!rec.spared));
            com.obsadex.jujutsuslop.network.CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
