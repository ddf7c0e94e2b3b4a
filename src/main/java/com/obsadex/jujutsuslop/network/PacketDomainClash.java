/*
 * Carries one domain clash snapshot from server to client. Encode writes the fields in declaration
 * order, the buffer constructor reads them back in that order, and handle passes the rebuilt
 * record to DomainClashHud.receive on the game thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.DomainClashHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Domain clash state sent to the client HUD. */
public record PacketDomainClash(boolean active, float stability, float opposing, float shell, float pressure,
													 String opponent, int count, float momentum) {
	/**
	 * Callers that do not track momentum get 0.
	 */
	public PacketDomainClash(boolean active, float stability, float opposing, float shell, float pressure, String opponent, int count) {
		this(active, stability, opposing, shell, pressure, opponent, count, 0f);
	}
	public static final PacketDomainClash EMPTY = new PacketDomainClash(false, 0f, 0f, -1f, 0.5f, "", 0);
	/**
	 * The read order must match encode field for field, or every later value is misread.
	 */
	public PacketDomainClash(FriendlyByteBuf b) { this(b.readBoolean(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
			b.m_130136_(128), b.m_130242_(), b.readFloat()); }
	public void encode(FriendlyByteBuf b) {
		b.writeBoolean(active); b.writeFloat(stability); b.writeFloat(opposing); b.writeFloat(shell); b.writeFloat(pressure);
		// Names longer than 128 characters are cut to 128 before writing, which keeps them within
		// the 128 limit the reading constructor passes.
		b.m_130072_(opponent.length() > 128 ? opponent.substring(0, 128) : opponent, 128); b.m_130130_(count); b.writeFloat(momentum);
	}
	public void handle(Supplier<NetworkEvent.Context> context) {
		var ctx = context.get();
		ctx.enqueueWork(() -> DomainClashHud.receive(this));
		ctx.setPacketHandled(true);
	}
}
