// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * Sends no packets.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;
    public ServerScoreboard(MinecraftServer server) { this.server = server; }
    public MinecraftServer server() { return server; }
}
