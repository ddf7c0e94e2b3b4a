package com.obsadex.jujutsuslop.party;

import com.obsadex.jujutsuslop.progression.HeavenlyRestrictionProgression;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pushes per-player party state: dirty players every tick, every member and
 * every player who last had state every ten ticks.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartySync
{
	private PartySync() {}

	// Who needs a push now. Filled by dirty(), drained every tick.
	private static final Set<UUID> DIRTY = new HashSet<>();

	public static void dirty(UUID player)
	{
		DIRTY.add(player);
	}

	public static void dirty(Party party)
	{
		if (party != null) DIRTY.addAll(party.members);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e)
	{
		if (e.phase != TickEvent.Phase.END || Parties.get() == null) return;
		MinecraftServer server = Parties.server();
		// Overworld game time drives the schedule, so the ten- and twenty-tick cadences follow
		// that clock.
		long now = server.m_129783_().m_46467_();

		// Once a second, drop expired invites.
		if (now % 20 == 0) Parties.expireInvites(now);

		// DIRTY is copied then cleared before sending, so dirty() calls made while building state
		// land in the next tick.
		java.util.Set<UUID> targets = new java.util.HashSet<>(DIRTY);
		DIRTY.clear();
		// Every ten ticks: refresh every party member and everyone who last had state.
		if (now % 10 == 0)
		{
			for (Party p : Parties.get().parties.values())
				targets.addAll(p.members);
			targets.addAll(KNOWN);
		}
		// Member entries are built once per tick and shared by every viewer
		CYCLE.clear();
		for (UUID id : targets)
		{
			ServerPlayer p = server.m_6846_().m_11259_(id);
			if (p == null)
			{
				// An offline player is forgotten, so on return they get state again only once it
				// is non-empty.
				KNOWN.remove(id);
				continue;
			}
			CompoundTag state = state(p, now);

			// An empty state clears the client panel; it goes out once, only
			// to players who had state before.
			if (state.m_128456_())
			{
				// remove() returns true only the first time, so the clearing packet is sent once
				// per transition.
				if (KNOWN.remove(id)) PartyNet.send(p, state);
				continue;
			}
			KNOWN.add(id);
			PartyNet.send(p, state);
		}
	}

	// Who was sent a non-empty state last time, so the clearing empty state
	// is sent exactly once.
	private static final Set<UUID> KNOWN = new HashSet<>();

	// -- the blob ---------------------------------------------------------------

	// The full state for one viewer; empty when there is nothing to show.
	static CompoundTag state(ServerPlayer viewer, long now)
	{
		CompoundTag out = new CompoundTag();

		Party party = Parties.of(viewer);
		if (party != null)
		{
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("id", party.id);
			tag.m_128359_("name", party.name());
			tag.m_128405_("crest", party.crest());
			tag.m_128362_("leader", party.leader);
			tag.m_128356_("age", now - party.formed);

			ListTag members = new ListTag();
			for (UUID id : party.members)
				members.add(CYCLE.computeIfAbsent(id, m -> member(party, m, viewer)).m_6426_());
			tag.m_128365_("members", members);

			// Board too
			tag.m_128365_("board", PartyBoard.snapshot(party, viewer));

			out.m_128365_("party", tag);
		}

		// Pending invites
		ListTag invites = new ListTag();
		for (Parties.Invite inv : Parties.invitesFor(viewer.m_20148_()))
		{
			Party p = Parties.byId(inv.party());
			if (p == null) continue;
			CompoundTag i = new CompoundTag();
			i.m_128362_("party", inv.party());
			i.m_128359_("from", inv.fromName());
			i.m_128359_("name", p.name());
			i.m_128405_("crest", p.crest());
			i.m_128405_("size", p.members.size());
			// Remaining ticks are clamped at zero, e.g. expires 1200 at now 1210 sends 0, not -10.
			i.m_128405_("ticks", (int) Math.max(0, inv.expires() - now));
			invites.add(i);
		}
		if (!invites.isEmpty()) out.m_128365_("invites", invites);

		// Duel panel
		CompoundTag duel = new CompoundTag();
		PartyCombat.Request req = PartyCombat.requestFor(viewer.m_20148_());
		if (req != null)
		{
			duel.m_128362_("from", req.from());
			duel.m_128359_("fromName", req.fromName());
			duel.m_128405_("fromTicks", (int) Math.max(0, req.expires() - now));
		}
		UUID sent = PartyCombat.outgoingRequest(viewer.m_20148_());
		if (sent != null) duel.m_128362_("to", sent);
		PartyCombat.Duel d = PartyCombat.duelOf(viewer.m_20148_());
		if (d != null)
		{
			UUID opp = d.other(viewer.m_20148_());
			duel.m_128362_("opponent", opp);
			duel.m_128359_("opponentName", d.name(opp));
			// countdown stays positive before the start and 0 after; elapsed is 0 until then, so
			// only one of them is ever non-zero.
			duel.m_128405_("countdown", (int) Math.max(0, d.begins - now));
			duel.m_128356_("elapsed", Math.max(0, now - d.begins));
		}
		if (!duel.m_128456_()) out.m_128365_("duel", duel);

		int yielding = PartyCombat.yieldTicks(viewer.m_20148_());
		// Only written when positive; a missing key means not yielding.
		if (yielding > 0) out.m_128405_("yield", yielding);

		return out;
	}

	// One member's entry; live stats only while online.
	private static CompoundTag member(Party party, UUID id, ServerPlayer viewer)
	{
		CompoundTag m = new CompoundTag();
		m.m_128362_("id", id);
		m.m_128359_("name", party.names.getOrDefault(id, "?"));
		m.m_128405_("perms", party.perms(id));
		m.m_128379_("pvp", party.pvp.contains(id));

		ServerPlayer p = viewer.f_8924_.m_6846_().m_11259_(id);
		m.m_128379_("online", p != null);
		// Offline members carry only id, name, perms, pvp and online=false.
		if (p == null) return m;

		m.m_128350_("hp", Math.max(0, p.m_21223_()));
		m.m_128350_("max", p.m_21233_());
		m.m_128350_("abs", p.m_6103_());

		var v = PlayerProgression.vars(p);
		boolean hr = HeavenlyRestrictionProgression.active(p);
		m.m_128379_("hr", hr);
		if (v != null)
		{
			m.m_128347_("ce", Math.max(0, v.PlayerCursePower));
			// ceMax is at least 1, so the client can divide by it.
			m.m_128347_("ceMax", Math.max(1, v.PlayerCursePowerMAX));
			// -1 under heavenly restriction, which has no technique
			m.m_128405_("tech", hr ? -1 : (int) v.PlayerCurseTechnique);
		}

		m.m_128359_("dim", p.m_9236_().m_46472_().m_135782_().toString());
		m.m_128347_("x", p.m_20185_());
		m.m_128347_("y", p.m_20186_());
		m.m_128347_("z", p.m_20189_());
		m.m_128379_("dead", !p.m_6084_());
		m.m_128379_("yield", PartyCombat.yielding(id));
		m.m_128379_("duel", PartyCombat.duelOf(id) != null);
		m.m_128379_("mission", com.obsadex.jujutsuslop.progression.MissionInstances.isInstance(p.m_9236_().m_46472_()));
		// Rank, and the title of the mission host's active mission
		if (com.obsadex.jujutsuslop.progression.PlayerProgression.enabled(p))
		{
			m.m_128359_("rank", com.obsadex.jujutsuslop.progression.PlayerProgression.rank(p));

			var host = com.obsadex.jujutsuslop.progression.PartyMissions.host(p);
			// Mission title comes from the host's data, so all members in one host's mission show
			// the same operation.
			String missionId = com.obsadex.jujutsuslop.progression.RankProgression.data(host).m_128461_("missionId");
			var mission = missionId.isEmpty() ? null
					: com.obsadex.jujutsuslop.progression.MissionCatalog.find(missionId);
			if (mission != null && com.obsadex.jujutsuslop.progression.RankProgression.active(host))
				m.m_128359_("operation", mission.title());
		}
		m.m_128405_("ping", p.f_8943_);
		return m;
	}

	// Member entries cached for one tick; cleared before each push.
	private static final java.util.Map<java.util.UUID, CompoundTag> CYCLE = new java.util.HashMap<>();
}
