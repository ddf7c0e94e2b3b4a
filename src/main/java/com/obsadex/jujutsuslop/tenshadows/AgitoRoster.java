/*
 * Server-wide persistent map from owner UUID to the UUID of that owner's current Agito, kept in
 * the overworld's data storage so every level reads one copy; each owner has at most one entry and
 * put replaces it.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class AgitoRoster extends SavedData {
    private final Map<UUID, UUID> summons = new HashMap<>();

    public static AgitoRoster get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                AgitoRoster::load, AgitoRoster::new, "jslop_agito_summons");
    }

    private static AgitoRoster load(CompoundTag tag) {
        AgitoRoster result = new AgitoRoster();
        // An entry whose key is not a valid UUID string or whose value is not a UUID is skipped
        // instead of failing the whole load.
        for (String key : tag.m_128431_()) try {
            if (tag.m_128403_(key)) result.summons.put(UUID.fromString(key), tag.m_128342_(key));
        } catch (IllegalArgumentException ignored) { }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        summons.forEach((owner, id) -> tag.m_128362_(owner.toString(), id));
        return tag;
    }

    public UUID current(UUID owner) { return summons.get(owner); }

    public void put(UUID owner, UUID entity) { summons.put(owner, entity); m_77762_(); }

    public void remove(UUID owner) { if (summons.remove(owner) != null) m_77762_(); }
}
