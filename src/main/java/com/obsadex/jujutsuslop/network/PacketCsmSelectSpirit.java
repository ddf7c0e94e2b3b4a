/*
 * Carries one entity UUID string from client to server, where the handler picks the active spirit
 * by one of two paths: players for whom CsmTechnique.hasTechnique is true go through
 * CsmControlSession, all others through CsmMeta's active-unique field.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Selects a unique as the active spirit.
 * Empty string (or an unknown uuid) clears the selection (no active unique).
 * Server replies with a roster refresh.
 */
public final class PacketCsmSelectSpirit {

    private final String deployedEntityUuid;

    public PacketCsmSelectSpirit(String deployedEntityUuid) {
        this.deployedEntityUuid = deployedEntityUuid;
    }

    public PacketCsmSelectSpirit(FriendlyByteBuf buf) {
        this.deployedEntityUuid = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        // Null is sent as an empty string, which the handler reads as a request to clear the
        // selection.
        buf.m_130070_(deployedEntityUuid == null ? "" : deployedEntityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            String uuid = deployedEntityUuid == null ? "" : deployedEntityUuid;
            if (com.obsadex.jujutsuslop.csm.CsmTechnique.hasTechnique(player)) {
                // A failed select on a non-empty uuid also falls through to clear, so a stale
                // earlier choice is not left in place.
                if (uuid.isEmpty() || !com.obsadex.jujutsuslop.csm.CsmControlSession.select(player, uuid)) {
                    com.obsadex.jujutsuslop.csm.CsmControlSession.clear(player);
                }
                CsmSync.sendRoster(player);
                return;
            }
            if (!uuid.isEmpty() && CsmMeta.getRecord(player, uuid) != null) {
                CsmMeta.setActiveUnique(player, uuid);
            } else {
                CsmMeta.clearActiveUnique(player);
            }
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
