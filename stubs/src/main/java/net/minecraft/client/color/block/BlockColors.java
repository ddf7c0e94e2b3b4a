// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /**
     * Always -1, so no block is tinted.
     */
    public int m_92577_(BlockState state, Level level, BlockPos pos, int tintIndex) { return -1; }
}
