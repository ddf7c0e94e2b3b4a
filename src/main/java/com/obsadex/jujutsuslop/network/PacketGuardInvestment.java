/*
 * A client request to the server about guard investment. GuardSystem.invest receives the sending
 * player, the action, track and rank numbers and a revision number.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.defense.GuardSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketGuardInvestment(int action, int track, int rank, int revision) {
	/**
	 * Action, track and rank travel as single signed bytes, so only -128..127 round-trips. For
	 * example, 200 is written as its low 8 bits and read back as -56.
	 */
	public PacketGuardInvestment(FriendlyByteBuf b) { this(b.readByte(), b.readByte(), b.readByte(), b.readInt()); }
	public void encode(FriendlyByteBuf b) { b.writeByte(action); b.writeByte(track); b.writeByte(rank); b.writeInt(revision); }
	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		// The sender is null unless a player sent the packet, and nothing is invested in that
		// case.
		ctx.enqueueWork(() -> { if (ctx.getSender() != null) GuardSystem.invest(ctx.getSender(), action, track, rank, revision); });
		ctx.setPacketHandled(true);
	}
}
