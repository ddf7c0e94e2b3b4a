// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Map<UUID, CompoundTag> saved = new HashMap<>();
    /**
     * Kept in memory; Minecraft writes each player's data to a file.
     */
    public void m_78433_(Player player) { saved.put(player.m_20148_(), player.m_20240_(new CompoundTag())); }
    public void save(Player player) { m_78433_(player); }
    public CompoundTag m_78435_(Player player) { CompoundTag t = saved.get(player.m_20148_()); if (t != null) player.m_20258_(t); return t; }
    public CompoundTag saved(UUID id) { return saved.get(id); }
}
