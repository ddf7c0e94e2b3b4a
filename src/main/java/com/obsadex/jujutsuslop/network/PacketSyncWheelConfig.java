/*
 * Sends an NBT compound holding the wheel config to the client. It is written with m_130079_ and
 * read back with m_130260_, then handed to WheelConfig.loadFromNbt on the main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.WheelConfig;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: mirrors the server's wheel config on the client.
 */
public class PacketSyncWheelConfig {

    private final CompoundTag config;

    public PacketSyncWheelConfig(CompoundTag config) {
        this.config = config;
    }

    public static PacketSyncWheelConfig decode(FriendlyByteBuf buf) {
        return new PacketSyncWheelConfig(buf.m_130260_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(config);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The tag is passed on without any checks, so validating its contents is left entirely to
        // WheelConfig.loadFromNbt.
        ctx.get().enqueueWork(() -> WheelConfig.loadFromNbt(config));
        ctx.get().setPacketHandled(true);
    }
}
