/*
 * Server-to-client message carrying two projection settings, enabled and hologram, which the
 * client writes onto its local player through the same ProjectionSettings setters the server uses.
 * Both booleans are written and read in enabled, hologram order.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.projection.ProjectionSettings;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncProjectionSetting {

    private final boolean enabled;
    private final boolean hologram;

    public PacketSyncProjectionSetting(boolean enabled, boolean hologram) {
        this.enabled = enabled;
        this.hologram = hologram;
    }

    public PacketSyncProjectionSetting(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeBoolean(hologram);
    }

    public static void handle(PacketSyncProjectionSetting msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::handleClient));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // Both values are applied together, so each sync replaces the local copy of both settings.
        // With no local player, neither is set.
        ProjectionSettings.set(player, enabled);
        ProjectionSettings.setHologram(player, hologram);
    }
}
