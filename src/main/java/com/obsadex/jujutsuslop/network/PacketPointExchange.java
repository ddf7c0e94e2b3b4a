/*
 * Handles a client request to move points between two pools. The server runs the exchange for the
 * sending player and then always replies to that player alone with a PacketPointLedger. The reply
 * holds four balances, the amount received, and the request's nonce.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.PointExchange;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketPointExchange {
	private final int from, to, amount, nonce;
	public PacketPointExchange(int from, int to, int amount, int nonce) { this.from=from; this.to=to; this.amount=amount; this.nonce=nonce; }
	public PacketPointExchange(FriendlyByteBuf b) { this(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_()); }
	public void encode(FriendlyByteBuf b) { b.m_130130_(from); b.m_130130_(to); b.m_130130_(amount); b.m_130130_(nonce); }
	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer p = ctx.get().getSender(); if (p == null) return;
			// An amount of zero or less skips the exchange and acts as a plain balance query.
			int received = amount > 0 ? PointExchange.exchange(p, from, to, amount) : 0;
			// The balances of pools 0 to 3 are read after the exchange, so they already show its
			// result.
			long[] balances = new long[4]; for (int i = 0; i < balances.length; i++) balances[i] = PointExchange.balance(p, i);
			// A received value of -1 marks a query reply. The nonce is echoed so the client can
			// match the reply to its request.
			ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new PacketPointLedger(balances, amount > 0 ? received : -1, nonce));
		});
		ctx.get().setPacketHandled(true);
	}
}
