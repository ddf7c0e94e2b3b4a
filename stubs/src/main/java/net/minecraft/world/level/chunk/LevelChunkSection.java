// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    private final boolean empty;
    public LevelChunkSection(boolean empty) { this.empty = empty; }
    public boolean m_188008_() { return empty; }
}
