package com.obsadex.jujutsuslop.party;

/** Ally / rival / none, answered on entities so summons and projectiles count for their owner. */
public final class PartyRelations
{
	private PartyRelations() {}

	public enum Relation { NONE, ALLY, RIVAL }

	// Cheap early exits first: no parties and no duels means no relation.
	public static Relation relation(net.minecraft.world.entity.Entity a, net.minecraft.world.entity.Entity b)
	{
		// Only server-side entities get a relation; a client copy, a null or the entity against
		// itself is NONE.
		if (a == null || b == null || a == b || !(a.m_9236_() instanceof net.minecraft.server.level.ServerLevel))
			return Relation.NONE;
		// Skips the owner walk entirely while nobody is in a party or a duel.
		if (!Parties.any() && !PartyCombat.anyDuel()) return Relation.NONE;

		var pa = owner(a);
		if (pa == null) return Relation.NONE;
		var pb = owner(b);
		// Two entities of the same player, such as a player and their own summon, are NONE.
		if (pb == null || pa == pb) return Relation.NONE;
		return between(pa.m_20148_(), pb.m_20148_());
	}

	// Relation between two player ids.
	public static Relation between(java.util.UUID a, java.util.UUID b)
	{
		if (a.equals(b)) return Relation.NONE;

		// A duel outranks party membership: duelling party mates are rivals.
		if (PartyCombat.dueling(a, b)) return Relation.RIVAL;

		var party = Parties.of(a);
		// Party mates are rivals only when both have pvp switched on; one side alone leaves them
		// allies.
		if (party != null && party.has(b))
			return party.pvp.contains(a) && party.pvp.contains(b)
					? Relation.RIVAL : Relation.ALLY;

		return Relation.NONE;
	}

	public static boolean allied(net.minecraft.world.entity.Entity a, net.minecraft.world.entity.Entity b)
	{
		return relation(a, b) == Relation.ALLY;
	}

	public static boolean rivals(net.minecraft.world.entity.Entity a, net.minecraft.world.entity.Entity b)
	{
		return relation(a, b) == Relation.RIVAL;
	}

	// True if a duel or pvp is active anywhere.
	public static boolean anyRivalry()
	{
		return PartyCombat.anyDuel() || PartyCombat.anyPvp();
	}

	// Who an attacker belongs to. A player is a player; everything else comes
	// through its (projectile-)owner, followed up to six hops.
	public static net.minecraft.server.level.ServerPlayer owner(
			net.minecraft.world.entity.Entity e)
	{
		// Capped at six hops so an ownership cycle cannot loop forever; a chain longer than that
		// yields null.
		for (int depth = 0; e != null && depth < 6; depth++)
		{
			if (e instanceof net.minecraft.server.level.ServerPlayer p) return p;

			net.minecraft.world.entity.Entity next = null;
			java.util.UUID id = null;
			if (e instanceof net.minecraft.world.entity.projectile.Projectile pr)
				next = pr.m_19749_();
			if (next == null && e instanceof net.minecraft.world.entity.OwnableEntity oe)
				id = oe.m_21805_();
			// Not every summon exposes its owner through OwnableEntity; some
			// keep it in persistent data.
			var tag = e.getPersistentData();
			if (next == null && id == null)
				for (String key : new String[] { "OWNER_UUID", "Owner", "jslop_csm_owner" })
				{
					try
					{
						// A key may hold an int-array UUID or a string; an empty or malformed
						// string counts as absent and the next key is tried.
						id = tag.m_128403_(key)
								? tag.m_128342_(key)
								: tag.m_128461_(key).isEmpty()
									? null : java.util.UUID.fromString(tag.m_128461_(key));
					}
					catch (IllegalArgumentException ignored)
					{
						id = null;
					}
					if (id != null) break;
				}

			if (next == null && id != null && e.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)
			{
				var p = level.m_7654_().m_6846_().m_11259_(id);
				// An online player is preferred; otherwise the id is looked up as an entity in
				// this level only.
				next = p != null ? p : level.m_8791_(id);
			}
			// A self-owned entity ends the walk with no owner.
			if (next == null || next == e) return null;
			e = next;
		}
		return null;
	}
}
