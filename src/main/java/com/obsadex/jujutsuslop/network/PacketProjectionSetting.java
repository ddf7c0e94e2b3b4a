/*
 * Client-to-server request that can change the sender's projection settings and always ends with
 * ProjectionSettings.sync. With write true, visual decides whether value goes to the hologram
 * setting or the main setting. All three booleans travel in write, value, visual order.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.projection.ProjectionSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketProjectionSetting {

    private final boolean write;
    private final boolean value;
    private final boolean visual;

    // write == false only asks for the current settings.
    public PacketProjectionSetting(boolean write, boolean value) {
        this(write, value, false);
    }

    public PacketProjectionSetting(boolean write, boolean value, boolean visual) {
        this.write = write;
        this.value = value;
        this.visual = visual;
    }

    public PacketProjectionSetting(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(write);
        buf.writeBoolean(value);
        buf.writeBoolean(visual);
    }

    public static void handle(PacketProjectionSetting msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is nobody to update or answer, so nothing is synced.
            if (player == null) return;
            // Writes from players without the technique are dropped, but the sync below still
            // runs, so the client is sent the server's unchanged values.
            if (msg.write && ProjectionSettings.hasTechnique(player)) {
                if (msg.visual) ProjectionSettings.setHologram(player, msg.value);
                else ProjectionSettings.set(player, msg.value);
            }
            ProjectionSettings.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
