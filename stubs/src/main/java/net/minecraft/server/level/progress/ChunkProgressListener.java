// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

public interface ChunkProgressListener {
    void m_7647_(ChunkPos pos);
    void m_5511_(ChunkPos pos, ChunkStatus status);
    void m_9662_();
    void m_7646_();
}
