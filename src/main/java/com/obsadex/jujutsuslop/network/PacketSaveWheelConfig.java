/*
 * Client-to-server message carrying a wheel config as one compound tag, which the server stores
 * for the sender through WheelPersistence.save.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.WheelPersistence;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketSaveWheelConfig {

    private final CompoundTag config;

    public PacketSaveWheelConfig(CompoundTag config) {
        this.config = config;
    }

    public PacketSaveWheelConfig(FriendlyByteBuf buf) {
        this.config = buf.m_130260_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(config);
    }

    public static void handle(PacketSaveWheelConfig msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing sender or a null config leaves the stored config untouched and sends no
            // reply.
            if (player == null || msg.config == null) return;
            WheelPersistence.save(player, msg.config);
        });
        ctx.get().setPacketHandled(true);
    }
}
