/*
 * Carries a point ledger from server to client. Handle publishes the ledger in the static client
 * field, stamped with System.nanoTime.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketPointLedger {
	/**
	 * Written on the game thread and marked volatile so other threads see the newest ledger. It
	 * stays null until the first packet arrives.
	 */
	public static volatile Ledger client;
	private final long[] balances;
	private final int received, nonce;
	/**
	 * at is a System.nanoTime stamp, useful only for comparing against other nanoTime readings.
	 */
	public record Ledger(long[] balances, int received, int nonce, long at) {}

	public PacketPointLedger(long[] balances, int received, int nonce) {this.balances = balances; this.received = received; this.nonce = nonce;}
	public PacketPointLedger(FriendlyByteBuf b) {balances = new long[4];
		// At most 16 entries are read, and only the first four are kept. For example, a count of 6
		// reads six values and drops the last two, while a count of 2 leaves pools 2 and 3 at 0.
		int n = Math.min(b.m_130242_(), 16); for (int i = 0; i < n; i++) { long v = b.m_130258_(); if (i < balances.length) balances[i] = v; }
		received = b.m_130242_(); nonce = b.m_130242_();
	}
	public void encode(FriendlyByteBuf b) { b.m_130130_(balances.length); for (long v : balances) b.m_130103_(v); b.m_130130_(received); b.m_130130_(nonce); }
	public void handle(Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> client = new Ledger(balances, received, nonce, System.nanoTime())); ctx.get().setPacketHandled(true); }
}
