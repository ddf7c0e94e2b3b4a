/*
 * Wraps one CompoundTag, written with m_130079_ and read with m_130260_. The handler passes the
 * tag to DodgeClient.receive on the main thread, and only on a client dist.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.defense.DodgeClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketDodgeState(CompoundTag data) {
    public PacketDodgeState(FriendlyByteBuf buf) {
        this(buf.m_130260_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(data);
    }

    public static void handle(PacketDodgeState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // On any other dist the packet is still marked handled and its tag is dropped.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DodgeClient.receive(msg.data)));
        ctx.setPacketHandled(true);
    }
}
