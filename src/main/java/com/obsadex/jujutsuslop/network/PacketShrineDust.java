/*
 * Sends Shrine demolition dust data: a dimension, an epicentre, a list of plume points, a seed and
 * a furnace flag. read and write serialise a Vec3 as three doubles and are used both for the
 * epicentre and as the per-element codec for the plume list. handle forwards the packet to
 * ShrineDemolitionDust.receive only when the data passes its bounds.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.ShrineDemolitionDust;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Bounded cosmetic dust data for a Shrine demolition. */
public record PacketShrineDust(ResourceLocation dimension, Vec3 epicenter, List<Vec3> plumes, long seed, boolean furnace) {
	public PacketShrineDust(FriendlyByteBuf buffer) {
		// Left-to-right argument evaluation keeps the read order equal to the encode order.
		this(buffer.m_130281_(), read(buffer), buffer.m_236845_(PacketShrineDust::read),
			buffer.readLong(), buffer.readBoolean());
	}

	private static Vec3 read(FriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void write(FriendlyByteBuf buffer, Vec3 value) {
		buffer.writeDouble(value.f_82479_); buffer.writeDouble(value.f_82480_); buffer.writeDouble(value.f_82481_);
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130085_(dimension); write(buffer, epicenter);
		buffer.m_236828_(plumes, PacketShrineDust::write);
		buffer.writeLong(seed); buffer.writeBoolean(furnace);
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		// More than six plumes, or an epicentre or any plume whose m_82556_ value is not finite,
		// drops the whole packet; seven plumes are not trimmed to six.
		if (plumes.size() <= 6 && Double.isFinite(epicenter.m_82556_())
			&& plumes.stream().allMatch(value -> Double.isFinite(value.m_82556_()))) {
			context.enqueueWork(() -> ShrineDemolitionDust.receive(this));
		}
		context.setPacketHandled(true);
	}
}
