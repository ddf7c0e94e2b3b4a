/*
 * Sends a whole progression tag to the client. Handle replaces the static client tag with what it
 * received, which gives the client screens the latest server snapshot.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketProgressionSnapshot(CompoundTag data) {
	/**
	 * Starts as an empty tag, so readers never see null before the first packet.
	 */
	public static CompoundTag client = new CompoundTag();
	public PacketProgressionSnapshot(FriendlyByteBuf buf){this(buf.m_130260_());}
	public void encode(FriendlyByteBuf buf){buf.m_130079_(data);}
	/**
	 * A null payload becomes an empty tag instead of a null field.
	 */
	public void handle(Supplier<NetworkEvent.Context> supplier){var ctx=supplier.get();ctx.enqueueWork(()->client=data==null?new CompoundTag():data.m_6426_());ctx.setPacketHandled(true);}
}
