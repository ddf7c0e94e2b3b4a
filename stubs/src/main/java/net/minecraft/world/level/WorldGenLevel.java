// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long m_7328_() { return 0L; }
    default boolean m_45527_(net.minecraft.core.BlockPos pos) { return pos.m_123342_() >= 64; }
}
