// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter, EntityGetter {
    boolean m_5776_();
    MinecraftServer m_7654_();
    RandomSource m_213780_();
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    default boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    net.minecraft.core.RegistryAccess m_9598_();
}
