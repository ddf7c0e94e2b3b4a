// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }
    public Level m_62953_() { return level; }
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) { BlockState old = level.m_8055_(pos); level.m_7731_(pos, state, 3); return old; }
    /**
     * Empty here; in Minecraft it sets the chunk's unsaved flag.
     */
    public void m_8092_(boolean unsaved) {}
}
