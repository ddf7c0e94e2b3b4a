/*
 * Selects which ability the player's active Unique spirit will use, then resends the roster.
 * Technique holders are checked against the live controlled spirit and store the choice in
 * CsmControlSession. Other players are checked against their CsmMeta record and store the choice
 * through CsmMeta.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: select the ability to use for the currently active
 * Unique spirit, then resend the roster.
 */
public final class PacketCsmSetAbilityIdx {
    private final int idx;

    public PacketCsmSetAbilityIdx(int idx) {
        this.idx = idx;
    }

    public PacketCsmSetAbilityIdx(FriendlyByteBuf buf) {
        this.idx = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(idx);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Negative indices are rejected here; each branch checks the upper bound itself.
            if (player == null || idx < 0) return;
            String activeUuid = CsmMeta.getActiveUnique(player);
            // The CsmMeta active-unique id gates both branches, so an empty id ends the handler
            // even for technique holders.
            if (activeUuid.isEmpty()) return;
            if (CsmTechnique.hasTechnique(player)) {
                // The technique branch then replaces that id with the control session's active
                // record.
                activeUuid = CsmControlSession.activeRecord(player);
                Entity spirit = CsmControlSession.activeSpirit(player);
                // Only a spirit tagged CSM_DEPLOYED accepts a selection.
                if (spirit == null || !spirit.getPersistentData().m_128471_("CSM_DEPLOYED")) return;
                // The count comes from the live entity's CSM_DISCOVERED_SKILLS list, not from
                // stored metadata; with 3 skills, indices 0..2 are accepted.
                int count = spirit.getPersistentData().m_128437_("CSM_DISCOVERED_SKILLS", 3).size();
                if (idx >= count) return;
                CsmControlSession.setSelectedAbility(player, activeUuid, idx);
                CsmSync.sendRoster(player);
                return;
            }
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, activeUuid);
            // For the CsmMeta path, the bound is the size of the record's discoveredSkills.
            if (rec == null || idx >= rec.discoveredSkills.size()) return;
            CsmMeta.setSelectedAbility(player, idx);
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
