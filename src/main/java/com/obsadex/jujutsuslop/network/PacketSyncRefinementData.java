/*
 * Sends two refinement point counts to the client, where they are stored in the local player's
 * persistent data. It reads through the buffer constructor, writes through encode, and runs a
 * client-only handler on the main thread, like the open-domain sync.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncRefinementData {
    private final int available;
    private final int refinement;

    public PacketSyncRefinementData(int available, int refinement) {
        this.available = available;
        this.refinement = refinement;
    }

    /**
     * Two ints in encode's order, an 8-byte payload; swapping these reads would swap available and
     * refinement on arrival.
     */
    public PacketSyncRefinementData(FriendlyByteBuf buf) {
        this.available = buf.readInt();
        this.refinement = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(available);
        buf.writeInt(refinement);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::handleClient));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        // Before a client player exists, both values are dropped.
        if (player != null) {
            player.getPersistentData().m_128347_("refinement_points_available", available);
            player.getPersistentData().m_128347_("domain_refinement", refinement);
        }
    }
}
