/*
 * Persistent server-wide map from owner UUID to the UUID of that owner's current Mahoraga, kept in
 * the overworld's data storage under its own name; put replaces an owner's entry, and put and
 * remove mark the data for saving.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MahoragaRoster extends SavedData {
    private final Map<UUID, UUID> summons = new HashMap<>();

    public static MahoragaRoster get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MahoragaRoster::load, MahoragaRoster::new, "jslop_mahoraga_summons");
    }

    private static MahoragaRoster load(CompoundTag tag) {
        MahoragaRoster result = new MahoragaRoster();
        // A key that is not a UUID string, or a value that is not a UUID, drops only that entry
        // and loading carries on with the rest.
        for (String key : tag.m_128431_()) try {
            if (tag.m_128403_(key)) result.summons.put(UUID.fromString(key), tag.m_128342_(key));
        } catch (IllegalArgumentException ignored) { }
        return result;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        summons.forEach((owner, id) -> tag.m_128362_(owner.toString(), id));
        return tag;
    }

    public UUID current(UUID owner) { return summons.get(owner); }

    public void put(UUID owner, UUID entity) { summons.put(owner, entity); m_77762_(); }

    public void remove(UUID owner) { if (summons.remove(owner) != null) m_77762_(); }
}
