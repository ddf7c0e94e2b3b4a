// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> f_192741_) {
    public boolean m_192751_() { return f_192741_.isEmpty(); }
    public List<StructurePiece> pieces() { return f_192741_; }
    public BoundingBox m_192758_() {
        if (f_192741_.isEmpty()) throw new IllegalStateException("empty");
        BoundingBox b = f_192741_.get(0).m_73547_();
        int x0 = b.m_162395_(), y0 = b.m_162396_(), z0 = b.m_162398_(), x1 = b.m_162399_(), y1 = b.m_162400_(), z1 = b.m_162401_();
        for (StructurePiece p : f_192741_) { BoundingBox o = p.m_73547_(); x0 = Math.min(x0, o.m_162395_()); y0 = Math.min(y0, o.m_162396_()); z0 = Math.min(z0, o.m_162398_()); x1 = Math.max(x1, o.m_162399_()); y1 = Math.max(y1, o.m_162400_()); z1 = Math.max(z1, o.m_162401_()); }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }
}
