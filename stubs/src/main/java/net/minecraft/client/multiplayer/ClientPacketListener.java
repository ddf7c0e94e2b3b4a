// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    public PlayerInfo m_104949_(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo m_104938_(String name) { for (PlayerInfo p : players.values()) if (p.m_105312_().getName().equals(name)) return p; return null; }
    public Collection<PlayerInfo> m_105142_() { return players.values(); }
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
}
