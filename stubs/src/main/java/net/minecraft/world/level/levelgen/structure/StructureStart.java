// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final PiecesContainer pieces;
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) { this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieces = pieces; }
    public boolean m_73603_() { return !pieces.m_192751_(); }
    /**
     * Recomputed on every call with no adjustment; Minecraft caches it and lets the structure
     * widen it.
     */
    public BoundingBox m_73601_() { return pieces.m_192758_(); }
    public List<StructurePiece> m_73602_() { return pieces.f_192741_(); }
    public Structure m_226861_() { return structure; }
    public ChunkPos m_163625_() { return chunkPos; }
    public int m_73608_() { return references; }
}
