/*
 * Carries a one-time Shrine arrival effect: a dimension, a Shrine UUID, a centre and an age.
 * handle passes it to ShrineArrivalVisual.receive on the client work queue only when the values
 * pass its checks.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.ShrineArrivalVisual;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Dimension-scoped one-shot Shrine arrival visual. */
public record PacketShrineArrival(ResourceLocation dimension, UUID shrine, Vec3 center, int age) {
	public PacketShrineArrival(FriendlyByteBuf buffer) {
		// Java evaluates these arguments left to right, so the reads follow the order in which
		// encode writes the fields.
		this(buffer.m_130281_(), buffer.m_130259_(),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.m_130242_());
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130085_(dimension);
		buffer.m_130077_(shrine);
		buffer.writeDouble(center.f_82479_); buffer.writeDouble(center.f_82480_); buffer.writeDouble(center.f_82481_);
		buffer.m_130130_(age);
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		// The age must lie in 0 to 63 and the centre's m_82556_ value must be finite. Age 64, for
		// example, drops the packet, which is still marked handled.
		if (age >= 0 && age < 64 && Double.isFinite(center.m_82556_()))
			context.enqueueWork(() -> ShrineArrivalVisual.receive(this));
		context.setPacketHandled(true);
	}
}
