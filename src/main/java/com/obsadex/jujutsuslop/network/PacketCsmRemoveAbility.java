/*
 * Carries a spirit id and an ability index from client to server, where the handler deletes that
 * ability from a Unique spirit and then resends the roster. Players with the technique keep their
 * roster in CsmSpiritStorage: the name and skill lists are copied, shortened at the same index and
 * written back in one mutate call. Other players go through CsmMeta, whose record is replaced by
 * the result of withAbilityRemoved. Both paths end with CsmSync.sendRoster, so the client redraws
 * from server state.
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
 * Client → server: delete an ability from a Unique spirit's roster entry,
 * then resend the roster.
 */
public final class PacketCsmRemoveAbility {
    private final String entityUuid;
    private final int    abilityIdx;

    public PacketCsmRemoveAbility(String entityUuid, int abilityIdx) {
        // A null id becomes empty, so encode never writes null and the handler's isEmpty check
        // rejects the packet.
        this.entityUuid = entityUuid == null ? "" : entityUuid;
        this.abilityIdx = abilityIdx;
    }

    public PacketCsmRemoveAbility(FriendlyByteBuf buf) {
        this.entityUuid = buf.m_130136_(36);
        this.abilityIdx = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(entityUuid);
        buf.writeInt(abilityIdx);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || entityUuid.isEmpty()) return;
            // Indices outside 0..15 are dropped before any storage is read.
            if (abilityIdx < 0 || abilityIdx >= 16) return;
            if (CsmTechnique.hasTechnique(player)) {
                CompoundTag record = CsmSpiritStorage.get(player, entityUuid);
                if (record == null || !record.m_128471_("unique")) return;
                // The edits are made on copies, and both lists are then written back together
                // through putAbilities.
                List<String> names = new ArrayList<>(CsmSpiritStorage.abilityNames(record));
                List<Integer> skills = new ArrayList<>(CsmSpiritStorage.discoveredSkills(record));
                // The skill list decides whether the index is valid; the name list may be shorter,
                // e.g. with 3 skills and 2 names, index 2 removes only the skill.
                if (abilityIdx >= skills.size()) return;
                // Because abilityIdx is an int, this removes by position rather than removing a
                // matching Integer value.
                skills.remove(abilityIdx);
                if (abilityIdx < names.size()) names.remove(abilityIdx);
                CsmSpiritStorage.mutate(player, entityUuid, tag -> CsmSpiritStorage.putAbilities(tag, names, skills));
                CsmSync.sendRoster(player);
                return;
            }
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, entityUuid);
            if (rec == null) return;
            CsmMeta.setRecord(player, entityUuid, rec.withAbilityRemoved(abilityIdx));
            CsmSync.sendRoster(player);
        });
        // The packet is marked handled at once; the queued work runs later on the main thread.
        ctx.setPacketHandled(true);
    }
}
