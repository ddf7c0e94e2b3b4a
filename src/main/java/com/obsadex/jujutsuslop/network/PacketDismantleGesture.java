/*
 * Carries a Dismantle gesture (a dimension, a player id, a variant and two tick values) to
 * DismantleGestureAnimation.receive on the main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.DismantleGestureAnimation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record PacketDismantleGesture(ResourceLocation dimension, UUID player, int variant,
        long start, long shot) {
    public PacketDismantleGesture {
        // The compact constructor checks both direct construction and decoding: variant must be
        // 0..4, and shot must be at or after start and less than 60 later. With start 100, a shot
        // of 159 passes and a shot of 160 throws.
        if (variant < 0 || variant >= 5 || shot < start || shot - start >= 60)
            throw new IllegalArgumentException("Invalid Dismantle gesture");
    }

    public PacketDismantleGesture(FriendlyByteBuf buf) {
        this(buf.m_130281_(), buf.m_130259_(), buf.readUnsignedByte(),
                buf.readLong(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.m_130077_(player);
        buf.writeByte(variant);
        buf.writeLong(start);
        buf.writeLong(shot);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DismantleGestureAnimation.receive(this));
        ctx.setPacketHandled(true);
    }
}
