/*
 * Carries three open-domain flags from the server to the client and stores them in the local
 * player's persistent data. The sender uses the three-argument constructor and encode, the
 * receiver rebuilds the packet through the buffer constructor, and handle defers the store to the
 * client's main thread.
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

public class PacketSyncOpenDomainData {
    private final boolean unlocked;
    private final boolean toggled;
    private final boolean witnessed;

    public PacketSyncOpenDomainData(boolean unlocked, boolean toggled, boolean witnessed) {
        this.unlocked = unlocked;
        this.toggled = toggled;
        this.witnessed = witnessed;
    }

    /**
     * Reads in the same order encode writes: unlocked, toggled, witnessed, one byte each, three
     * bytes in all.
     */
    public PacketSyncOpenDomainData(FriendlyByteBuf buf) {
        this.unlocked = buf.readBoolean();
        this.toggled = buf.readBoolean();
        this.witnessed = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(unlocked);
        buf.writeBoolean(toggled);
        buf.writeBoolean(witnessed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // enqueueWork moves the store off the network thread, and DistExecutor runs handleClient
        // only on the client, so a dedicated server never touches client classes here.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::handleClient));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a local player the flags are dropped and not retried.
        if (player != null) {
            player.getPersistentData().m_128379_("open_domain_unlocked", unlocked);
            player.getPersistentData().m_128379_("open_domain_toggled", toggled);
            // toggled is written under both this key and open_domain_toggled, so code reading
            // either key sees the same value.
            player.getPersistentData().m_128379_("open_domain", toggled);
            player.getPersistentData().m_128379_("witnessed_open_domain", witnessed);
        }
    }
}
