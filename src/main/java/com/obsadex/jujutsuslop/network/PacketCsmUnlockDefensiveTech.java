/*
 * Handles a client request to unlock Guard or Decoy, chosen by a single boolean. On the server
 * thread it returns early if the matching unlock flag is already set, so points are not spent
 * twice. Otherwise it lets AdvTechPoints.tryUnlock charge the player and record the unlock.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Spends Advanced Technique Points to unlock the Guard or Decoy mechanic,
 * unless it is already unlocked.
 */
public final class PacketCsmUnlockDefensiveTech {
    /**
     * True selects Guard and false selects Decoy, and the same choice picks the persistent-data
     * key.
     */
    private final boolean isGuard;

    public PacketCsmUnlockDefensiveTech(boolean isGuard) {
        this.isGuard = isGuard;
    }

    public PacketCsmUnlockDefensiveTech(FriendlyByteBuf buf) {
        this.isGuard = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.isGuard);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }

            String unlockKey = this.isGuard ? "jslop_csm_guard_unlocked" : "jslop_csm_decoy_unlocked";
            if (player.getPersistentData().m_128471_(unlockKey)) {
                return;
            }

            if (!AdvTechPoints.tryUnlock(player, unlockKey)) {
                // Only failure is reported here; a successful unlock sends no message from this
                // handler.
                player.m_213846_(Component.m_237113_("§cInsufficient Advanced Technique Points. (Need 1)"));
            }
        });
        ctx.get().setPacketHandled(true);
    }

}
