/*
 * Server-to-client message that mirrors the copy-disabled flag into the local player's persistent
 * data under jslop_disable_copy. PacketToggleCopyOnHit sends it right after flipping the same key
 * on the server.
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

public class PacketSyncCopyToggle {

    private final boolean disabled;

    public PacketSyncCopyToggle(boolean disabled) {
        this.disabled = disabled;
    }

    public static PacketSyncCopyToggle decode(FriendlyByteBuf buf) {
        return new PacketSyncCopyToggle(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(disabled);
    }

    public static void handle(PacketSyncCopyToggle msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::handleClient));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        // This uses the same key the server writes. With no local player, nothing is stored.
        if (player != null) player.getPersistentData().m_128379_("jslop_disable_copy", disabled);
    }
}
