/*
 * A client request to buy a projection upgrade by id, with an expected value passed to the
 * purchase check. After each attempt, successful or not, the server sends the sender its full
 * upgrade state.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketProjectionUpgrade(int id, int expected) {
	public PacketProjectionUpgrade(FriendlyByteBuf buf) { this(buf.readInt(), buf.readInt()); }
	public void encode(FriendlyByteBuf buf) { buf.writeInt(id); buf.writeInt(expected); }
	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ctx.enqueueWork(() -> { ServerPlayer p = ctx.getSender(); if (p == null) return;
			// Whether the purchase succeeds is decided inside ProjectionUpgrades.purchase. This
			// handler does not check the outcome.
			ProjectionUpgrades.purchase(p, id, expected);
			// The resync is sent even when the purchase was refused, so the client's view falls
			// back to the server's state.
			ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), PacketSyncProjectionUpgrades.of(p));
			// Upgrade 3 also affects dodging, so the dodge state is pushed again after it.
			if (id == 3) DodgeSystem.sync(p, DodgeSystem.state(p), -1, true);
		});
		ctx.setPacketHandled(true);
	}
}
