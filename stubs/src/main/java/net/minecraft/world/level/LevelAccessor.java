// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Height lookups here ignore the heightmap type, unlike Minecraft's.
 */
public interface LevelAccessor extends BlockGetter, EntityGetter {
    boolean m_5776_();
    MinecraftServer m_7654_();
    RandomSource m_213780_();
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    default boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    net.minecraft.core.RegistryAccess m_9598_();
    default int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1; return m_141937_(); }
}
