/*
 * Persists which entity is each player's current Piercing Ox, as a map from owner UUID to entity
 * UUID, in the overworld's saved data. Because it is stored once per server, the same record
 * serves every dimension.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PiercingOxRoster extends SavedData {
	private final Map<UUID, UUID> summons = new HashMap<>();
	public static PiercingOxRoster get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(PiercingOxRoster::load, PiercingOxRoster::new, "jslop_piercing_ox_summons"); }
	/**
	 * Keys are owner UUID strings. Entries whose key fails to parse or whose value is not a UUID
	 * are skipped.
	 */
	private static PiercingOxRoster load(CompoundTag tag) { PiercingOxRoster result = new PiercingOxRoster(); for (String key : tag.getAllKeys()) try { if (tag.hasUUID(key)) result.summons.put(UUID.fromString(key), tag.getUUID(key)); } catch (IllegalArgumentException ignored) {} return result; }
	@Override public CompoundTag save(CompoundTag tag) { summons.forEach((owner,id) -> tag.putUUID(owner.toString(), id)); return tag; }
	public UUID current(UUID owner) { return summons.get(owner); }
	public void put(UUID owner, UUID entity) { summons.put(owner, entity); setDirty(); }
	/**
	 * Marks the data dirty only when an entry was actually removed.
	 */
	public void remove(UUID owner) { if (summons.remove(owner) != null) setDirty(); }
}
