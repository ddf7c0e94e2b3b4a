// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType m_9290_() { return gameModeForPlayer; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType m_9293_() { return previousGameModeForPlayer; }
    /**
     * Only the two mode fields change in this stub; Minecraft also updates the player's abilities
     * and tells clients of the new mode.
     */
    public boolean m_143473_(GameType type) { if (type == gameModeForPlayer) return false; previousGameModeForPlayer = gameModeForPlayer; gameModeForPlayer = type; return true; }
    public boolean m_9294_() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; }
    public boolean m_9295_() { return gameModeForPlayer == GameType.CREATIVE; }
}
