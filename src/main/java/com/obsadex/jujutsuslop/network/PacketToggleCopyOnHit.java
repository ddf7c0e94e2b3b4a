/*
 * Empty client-to-server request that flips jslop_disable_copy in the sender's persistent data. It
 * sends the new value straight back in a PacketSyncCopyToggle so the client's copy stays in step.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketToggleCopyOnHit {

    public PacketToggleCopyOnHit() {}
    public PacketToggleCopyOnHit(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketToggleCopyOnHit msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            CompoundTag data = player.getPersistentData();
            // Negating the stored value makes each request flip the flag, so false becomes true,
            // and that same value is what the client receives.
            boolean disabled = !data.m_128471_("jslop_disable_copy");
            data.m_128379_("jslop_disable_copy", disabled);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PacketSyncCopyToggle(disabled));
        });
        ctx.get().setPacketHandled(true);
    }
}
