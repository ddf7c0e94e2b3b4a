/*
 * Persistent map from each owner UUID to the UUID of that owner's current summoned entity, shared
 * by the entity's despawn check and the summon and dismiss code. It is fetched or created by name
 * through the server's data storage and written as one tag per owner, keyed by the owner's UUID
 * string. Only put and remove change it, and both call m_77762_ so the change gets saved.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TigerRoster extends SavedData {
    /**
     * Holds at most one entity per owner; a new put replaces the previous id.
     */
    private final Map<UUID, UUID> summons = new HashMap<>();

    public static TigerRoster get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                TigerRoster::load, TigerRoster::new, "jslop_tiger_summons");
    }

    private static TigerRoster load(CompoundTag tag) {
        TigerRoster result = new TigerRoster();
        for (String key : tag.m_128431_()) {
            try {
                // Entries whose value is not a UUID are dropped, just like keys that fail to
                // parse.
                if (tag.m_128403_(key))
                    result.summons.put(UUID.fromString(key), tag.m_128342_(key));
            } catch (IllegalArgumentException ignored) {
                // keys that are not UUIDs are skipped
            }
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        summons.forEach((owner, id) -> tag.m_128362_(owner.toString(), id));
        return tag;
    }

    public UUID current(UUID owner) {
        return summons.get(owner);
    }

    public void put(UUID owner, UUID entity) {
        summons.put(owner, entity);
        m_77762_();
    }

    public void remove(UUID owner) {
        // Calls m_77762_ only when an entry actually existed.
        if (summons.remove(owner) != null)
            m_77762_();
    }
}
