/*
 * Renames one ability of a Unique spirit and tells the client with a targeted label update rather
 * than a full roster resend. The name is stripped before it is compared and stored, and an
 * unchanged name ends the handler without any write. Technique holders edit the CsmSpiritStorage
 * metadata, padding the name list when needed. Other players edit their CsmMeta record through
 * withAbilityName.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: rename an ability within a spirit's inner window.
 * The name is capped at 64 chars on the wire.
 */
public final class PacketCsmRenameAbility {
    private final String entityUuid;
    private final int    abilityIdx;
    private final String newName;

    public PacketCsmRenameAbility(String entityUuid, int abilityIdx, String newName) {
        this.entityUuid = entityUuid == null ? "" : entityUuid;
        this.abilityIdx = abilityIdx;
        this.newName    = newName;
    }

    public PacketCsmRenameAbility(FriendlyByteBuf buf) {
        this.entityUuid = buf.m_130136_(36);
        this.abilityIdx = buf.readInt();
        // The read uses the same 64 limit that encode enforces by truncating.
        this.newName    = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(entityUuid);
        buf.writeInt(abilityIdx);
        // Truncating to 64 keeps the string within the limit the receiving read accepts.
        buf.m_130070_(newName.length() > 64 ? newName.substring(0, 64) : newName);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || entityUuid.isEmpty()) return;
            // Indices outside 0..15 are dropped before any lookup.
            if (abilityIdx < 0 || abilityIdx >= 16) return;
            if (CsmTechnique.hasTechnique(player)) {
                CompoundTag record = CsmSpiritStorage.getMetadata(player, entityUuid);
                if (record == null || !record.m_128471_("unique")) return;
                List<String> names = new ArrayList<>(CsmSpiritStorage.abilityNames(record));
                while (names.size() <= abilityIdx) names.add("");
                // A name that is unchanged after stripping ends the handler, so it makes no
                // storage write and sends no label packet.
                if (names.get(abilityIdx).equals(newName.strip())) return;
                names.set(abilityIdx, newName.strip());
                // The skills are passed back unchanged, so putAbilities rewrites only the names.
                List<Integer> skills = CsmSpiritStorage.discoveredSkills(record);
                CsmSpiritStorage.mutate(player, entityUuid, tag -> CsmSpiritStorage.putAbilities(tag, names, skills));
                // Label update kind 1 carries the spirit id, the ability index, an empty old text
                // and the stripped new name.
                new PacketCsmLabelUpdate(
                        1,
                        entityUuid,
                        abilityIdx,
                        "",
                        newName.strip()
                ).send(player);
                return;
            }
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, entityUuid);
            if (rec == null) return;
            // Performs the same no-op check for the CsmMeta record before it is replaced.
            if (rec.abilityNames.get(abilityIdx).equals(newName.strip())) return;
            CsmMeta.setRecord(player, entityUuid, rec.withAbilityName(abilityIdx, newName.strip()));
            new PacketCsmLabelUpdate(
                    1,
                    entityUuid,
                    abilityIdx,
                    "",
                    newName.strip()
            ).send(player);
        });
        ctx.setPacketHandled(true);
    }
}
