/*
 * Empty message whose server handler takes one of two paths, chosen by CsmTechnique.hasTechnique.
 * Technique holders use CsmControlSession's active record and spirit and keep a selection per
 * record. Other players use CsmMeta's record and a single per-player selection. Both paths finish
 * by sending the roster through CsmSync.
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

// Steps the active spirit's selected ability forward by one, wrapping at its discovered count.
public final class PacketCsmCycleAbility {

    public PacketCsmCycleAbility() {}
    public PacketCsmCycleAbility(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketCsmCycleAbility msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            String activeUuid = CsmMeta.getActiveUnique(player);
            // An empty CsmMeta active id stops both paths, even though the technique path then
            // replaces the id with CsmControlSession.activeRecord.
            if (activeUuid.isEmpty()) return;
            if (CsmTechnique.hasTechnique(player)) {
                activeUuid = CsmControlSession.activeRecord(player);
                Entity spirit = CsmControlSession.activeSpirit(player);
                // The spirit must exist and have CSM_DEPLOYED set; an undeployed spirit keeps its
                // selection.
                if (spirit == null || !spirit.getPersistentData().m_128471_("CSM_DEPLOYED")) return;
                // The count is the size of the CSM_DISCOVERED_SKILLS list, read with NBT type id 3
                // (int tags).
                int count = spirit.getPersistentData().m_128437_("CSM_DISCOVERED_SKILLS", 3).size();
                if (count <= 0) return;
                // With 3 discovered skills and selection 2, next is (2 + 1) % 3 = 0. A stored
                // selection of 5 becomes 6 % 3 = 0, so the result always lands inside the list.
                int next = (CsmControlSession.selectedAbility(player, activeUuid) + 1) % count;
                CsmControlSession.setSelectedAbility(player, activeUuid, next);
                CsmSync.sendRoster(player);
                return;
            }
            CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, activeUuid);
            if (rec == null || rec.discoveredSkills.isEmpty()) return;
            // The same wrap rule applies here, using this record's discovered skill count on
            // CsmMeta's single per-player selection.
            CsmMeta.setSelectedAbility(player, (CsmMeta.getSelectedAbility(player) + 1) % rec.discoveredSkills.size());
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
