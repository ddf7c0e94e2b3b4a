// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;

public interface WorldData {
    GameRules m_5470_();
    ServerLevelData m_5996_();
    /**
     * Always "world" here, while Minecraft gives the level's configured name.
     */
    default String m_5462_() { return "world"; }
}
