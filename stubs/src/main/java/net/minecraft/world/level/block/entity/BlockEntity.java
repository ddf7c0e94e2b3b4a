// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos f_58858_;
    private BlockState blockState;
    protected BlockEntity(BlockPos pos, BlockState state) { this.f_58858_ = pos; this.blockState = state; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_6596_() {}
}
