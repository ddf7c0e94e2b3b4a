// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);
    default BlockEntity m_7702_(BlockPos pos) { return null; }
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
}
