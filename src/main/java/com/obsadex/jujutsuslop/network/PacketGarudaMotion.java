/*
 * Sends one entity's Garuda motion state to the client as an entity id, a UUID, a coil value and a
 * managed flag. Handle passes the rebuilt record to GarudaMotionClient.receive on the game thread,
 * and only on the client.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.yuki.GarudaMotionClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketGarudaMotion(int entityId, UUID uuid, float coil, boolean managed) {
	/**
	 * The read order must mirror encode: entity id, UUID, coil, then managed.
	 */
	public PacketGarudaMotion(FriendlyByteBuf buf) {
		this(buf.m_130242_(), buf.m_130259_(), buf.readFloat(), buf.readBoolean());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(entityId);
		buf.m_130077_(uuid);
		buf.writeFloat(coil);
		buf.writeBoolean(managed);
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		// The nested supplier keeps GarudaMotionClient from loading unless the packet is being
		// handled on the client.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> GarudaMotionClient.receive(this)));
		context.setPacketHandled(true);
	}
}
