/*
 * Carries no data; on receipt from a client it queues work that looks up the jujutsucraft
 * cursed_technique_starter item and, unless that item is unregistered or a check on the sending
 * player fails, passes a new stack of it to that player.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketGiveCursedTechniqueStarter {

    public PacketGiveCursedTechniqueStarter() {}

    /**
     * Reads nothing, matching encode, which writes nothing; both must change together if fields
     * are added.
     */
    public PacketGiveCursedTechniqueStarter(FriendlyByteBuf buf) {}

    public static void encode(PacketGiveCursedTechniqueStarter msg, FriendlyByteBuf buf) {}

    public static void handle(PacketGiveCursedTechniqueStarter msg, Supplier<NetworkEvent.Context> ctx) {
        // Forge runs queued work on the main game thread, not the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender means no server player sent the packet, so nothing is given.
            if (player == null) return;

            // Look up the item from the registry by id
            net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getValue(new net.minecraft.resources.ResourceLocation("jujutsucraft", "cursed_technique_starter"));
            // A starter is reclaimed only when the player holds none.
            if (item == null || player.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(item))) return;
            player.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(item));
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
