// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    public PlayerTeam m_83489_(String name) { return teams.get(name); }
    public PlayerTeam getPlayerTeam(String name) { return m_83489_(name); }
    /**
     * Only drops the map entry; Minecraft also clears each member's link to the team.
     */
    public void m_83475_(PlayerTeam team) { teams.values().remove(team); }
    public void removePlayerTeam(PlayerTeam team) { m_83475_(team); }
    public void register(String name, PlayerTeam team) { teams.put(name, team); }
    public Collection<PlayerTeam> m_83491_() { return teams.values(); }
}
