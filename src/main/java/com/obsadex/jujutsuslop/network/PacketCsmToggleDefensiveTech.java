package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Turns Guard/Decoy on or off for the player.
 * The persistent-data unlock flags ({@code jslop_csm_*_unlocked}) are set through
 * {@link PacketCsmUnlockDefensiveTech}; this packet only flips the enable bits,
 * and only once the matching unlock flag is set.
 */
public final class PacketCsmToggleDefensiveTech {
    /**
     * True selects Guard and false selects Decoy; the flag picks both the unlock key and the
     * enable key.
     */
    private final boolean isGuard;

    public PacketCsmToggleDefensiveTech(boolean isGuard) {
        this.isGuard = isGuard;
    }

    public PacketCsmToggleDefensiveTech(FriendlyByteBuf buf) {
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
            // A technique that is not unlocked cannot be enabled, and the request is dropped
            // without a message.
            if (!player.getPersistentData().m_128471_(unlockKey)) {
                return;
            }

            String enableKey = this.isGuard ? "jslop_csm_guard_enabled" : "jslop_csm_decoy_enabled";
            // The bit is flipped rather than set, so two identical packets cancel out. An absent
            // key reads as false, so the first toggle enables it.
            boolean current = player.getPersistentData().m_128471_(enableKey);
            player.getPersistentData().m_128379_(enableKey, !current);

            // Runs after the write so the client gets the new enable bit.
            AdvTechPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
