/*
 * Settles a pending Perfect Body pact once the player confirms or declines it. The server reads
 * the target mob's UUID from the player's persistent data, looks up that mob in the player's
 * level, and applies any health the mob offered. It then checks every pact condition. If all of
 * them pass, the player gains the perfect_body flag, one binding vow is used up, and the points
 * and rank progression are updated.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.ModItems;
import com.obsadex.jujutsuslop.item.BindingVowItem;
import com.obsadex.jujutsuslop.progression.RankProgression;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketPactResponse {
	private final boolean confirmed;

	public PacketPactResponse(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public PacketPactResponse(FriendlyByteBuf buf) {
		this.confirmed = buf.readBoolean();
	}

	public void encode(FriendlyByteBuf buf) {
		buf.writeBoolean(confirmed);
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context ctx = contextSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			// Only packets sent by a player reach respond.
			if (player != null) respond(player, confirmed);
		});
		ctx.setPacketHandled(true);
	}

	public static void respond(ServerPlayer player, boolean confirmed) {
		CompoundTag data = player.getPersistentData();
		// Without a pending target there is nothing to answer.
		if (!data.m_128403_("pact_target_uuid")) return;
		UUID id = data.m_128342_("pact_target_uuid");
		// The pending UUID is removed before any check. Each offer is therefore answered once,
		// whether or not it succeeds, and a second response finds nothing.
		data.m_128473_("pact_target_uuid");
		Entity target = player.m_284548_().m_8791_(id);
		// Returns quietly if the mob is gone from this level or is not recognised by
		// BindingVowItem.isMahito.
		if (!(target instanceof Mob mahito) || !BindingVowItem.isMahito(mahito)) return;
		CompoundTag held = mahito.getPersistentData();
		// The offered health is used up whatever the answer. It only lowers health: a mob at 80
		// that offered 40 drops to 40, while an offer of 90 changes nothing.
		if (held.m_128441_("jslop_pact_health")) {
			float offered = held.m_128457_("jslop_pact_health");
			held.m_128473_("jslop_pact_health");
			if (mahito.m_6084_() && offered > 0F && mahito.m_21223_()>offered) mahito.m_21153_(offered);
		}
		// The main hand is used when it holds the vow; otherwise the offhand is taken unchecked,
		// and the vow test below rejects it if it is not a vow.
		ItemStack vow = player.m_21205_().m_150930_(ModItems.BINDING_VOW.get())
				? player.m_21205_() : player.m_21206_();
		// A mob carrying a promotion contract must also match the player's rank mission through
		// RankProgression.matches.
		boolean mission = mahito.getPersistentData().m_128403_("jslop_promotion_contract");
		// The health ceiling of 49 is checked after the offered health was applied, so an offer
		// can bring the mob into range.
		boolean valid = confirmed
				&& player.m_6084_() && mahito.m_6084_()
				&& mahito.m_21223_() <= 49.0F
				&& player.m_20280_(mahito) <= 14400.0
				&& !data.m_128471_("perfect_body")
				&& vow.m_150930_(ModItems.BINDING_VOW.get())
				&& !mahito.getPersistentData().m_128471_("jslop_contract_observer")
				&& (!mission || RankProgression.matches(player, mahito))
				&& JslopGamerules.isEnabled(player, JslopGamerules.PERFECT_BODY);
		// On failure the mob gets false and the player passed back in, which is the reverse of the
		// success branch.
		if (!valid) {
			mahito.m_21557_(false);
			mahito.m_6710_(player);
			return;
		}
		mahito.m_21557_(true);
		mahito.m_20331_(true);
		mahito.m_6710_(null);
		// Setting perfect_body makes the check above fail for this player from now on, so the pact
		// can complete only once per player.
		data.m_128379_("perfect_body", true);
		vow.m_41774_(1);
		AdvTechPoints.sync(player);
		RankProgression.captured(player, mahito);
		JujutsuSlop.LOGGER.debug("{} completed the Perfect Body pact.",
				player.m_7755_().getString());
	}
}
