// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

/**
 * The -64 to 320 range is fixed here; Minecraft's interface leaves both abstract.
 */
public interface LevelHeightAccessor {
    static LevelHeightAccessor m_186487_(int minY, int height) {
        return new LevelHeightAccessor() { public int m_141928_() { return height; } public int m_141937_() { return minY; } };
    }
    default int m_141928_() { return 384; }
    default int m_141937_() { return -64; }
    default int m_151558_() { return m_141937_() + m_141928_(); }
    default boolean m_151570_(net.minecraft.core.BlockPos p) { return p.m_123342_() < m_141937_() || p.m_123342_() >= m_151558_(); }
}
