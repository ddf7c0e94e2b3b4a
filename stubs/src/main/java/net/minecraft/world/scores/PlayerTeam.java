// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }
    public String m_5758_() { return name; }
    public String getName() { return name; }
    public Scoreboard m_83540_() { return scoreboard; }
}
