/*
 * Drives the end of a mission each server tick: a timed debrief after completion, and a
 * hold-to-return input that ends the debrief early or abandons an active mission. State lives in
 * the player's progression tag under debriefTicks, returnHold and returnPulse. input only stamps
 * key pulses and tick counts them, so tick must run every tick for the hold timing to work.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class MissionDebrief {
	/**
	 * 600 ticks, 30 seconds at the normal 20 ticks per second.
	 */
	public static final int DURATION = 600;
	/**
	 * Return must stay held for 40 consecutive ticks, two seconds.
	 */
	public static final int HOLD = 40;

	public static boolean active(ServerPlayer player) {
		return RankProgression.data(player).m_128451_("debriefTicks") > 0;
	}

	public static void begin(ServerPlayer player) {
		// A dead player, a missing return point or a position outside a mission instance leaves at
		// once instead.
		if (!player.m_6084_() || !MissionInstances.hasReturn(player)
			|| !MissionInstances.isInstance(player.m_9236_().m_46472_())) {
			MissionInstances.leave(player);
			return;
		}
		clear(player);
		RankProgression.data(player).m_128405_("debriefTicks", DURATION);
	}

	public static void clear(ServerPlayer player) {
		var data = RankProgression.data(player);
		data.m_128473_("debriefTicks");
		data.m_128473_("returnHold");
		data.m_128473_("returnPulse");
	}

	public static boolean canReturn(ServerPlayer player) {
		return (active(player) || RankProgression.active(player) || PartyMissions.companion(player)) && player.m_6084_()
			&& MissionInstances.hasReturn(player)
			&& MissionInstances.isInstance(player.m_9236_().m_46472_());
	}

	public static void input(ServerPlayer player, boolean held) {
		if (!canReturn(player)) return;
		var data = RankProgression.data(player);
		// Held input only records the game time; tick decides whether that stamp is recent enough.
		if (held) data.m_128356_("returnPulse", player.f_8924_.m_129783_().m_46467_());
		else {
			// Releasing resets progress, so a new hold starts from zero.
			data.m_128473_("returnPulse");
			data.m_128405_("returnHold", 0);
		}
	}

	public static void tick(ServerPlayer player) {
		if (MissionInstances.preparing(player)) return;
		boolean companion = PartyMissions.companion(player);
		if (!(active(player) || RankProgression.active(player) || companion))
			return;
		if (!player.m_6084_() || !PlayerProgression.enabled(player) || !MissionInstances.isInstance(player.m_9236_().m_46472_())) {
			if (companion) RankProgression.depart(player, "Withdrew from the party operation.");
			else MissionInstances.leave(player);
			return;
		}
		if (active(player) || companion) MissionInstances.tick(player);
		CompoundTag data = RankProgression.data(player);
		boolean debrief = active(player);
		if (debrief)
			data.m_128405_("debriefTicks", data.m_128451_("debriefTicks") - 1);
		// The return key counts as held while its last pulse is at most 7 ticks old
		boolean held = data.m_128441_("returnPulse")
			&& player.f_8924_.m_129783_().m_46467_()
			- data.m_128454_("returnPulse") <= 7L;
		// A tick without a recent pulse resets the count; pulses at most 7 ticks apart reach 40
		// after two seconds.
		data.m_128405_("returnHold", held
			? data.m_128451_("returnHold") + 1 : 0);
		// Outside a debrief a full hold abandons the mission; during one it ends the debrief
		// early, as does the countdown reaching zero.
		if (!debrief && data.m_128451_("returnHold") >= HOLD) {
			RankProgression.depart(player, "Mission abandoned. Returned home.");
			return;
		}
		if (debrief && (data.m_128451_("debriefTicks") <= 0
			|| data.m_128451_("returnHold") >= HOLD)) {
			MissionInstances.leave(player);
			PlayerProgression.sync(player);
		}
	}
}
