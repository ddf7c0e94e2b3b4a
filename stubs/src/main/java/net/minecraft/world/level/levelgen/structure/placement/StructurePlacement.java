// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    protected final int f_226879_;
    protected StructurePlacement(int salt) { this.f_226879_ = salt; }
    /**
     * Skips Minecraft's frequency and exclusion-zone checks.
     */
    public boolean m_255071_(ChunkGeneratorStructureState state, int x, int z) { return m_214090_(state, x, z); }
    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int x, int z);
}
