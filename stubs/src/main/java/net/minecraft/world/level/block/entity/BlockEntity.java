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
    private net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
    /**
     * Empty in this stub; in Minecraft this call marks the block entity's chunk as needing to be
     * saved.
     */
    public void m_6596_() {}
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) { data = tag.m_6426_(); }
    public void load(net.minecraft.nbt.CompoundTag tag) { m_142466_(tag); }
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) { for (String k : data.m_128431_()) tag.m_128365_(k, data.m_128423_(k).m_6426_()); }
    public net.minecraft.nbt.CompoundTag m_187480_() { net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag(); m_183515_(t); t.m_128405_("x", f_58858_.m_123341_()); t.m_128405_("y", f_58858_.m_123342_()); t.m_128405_("z", f_58858_.m_123343_()); return t; }
}
