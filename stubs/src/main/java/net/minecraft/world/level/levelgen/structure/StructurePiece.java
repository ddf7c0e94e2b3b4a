// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.block.Rotation;

public abstract class StructurePiece {
    protected BoundingBox f_73383_;
    protected Rotation f_73386_ = Rotation.NONE;
    protected StructurePiece(BoundingBox box) { this.f_73383_ = box; }
    public BoundingBox m_73547_() { return f_73383_; }
    public BoundingBox getBoundingBox() { return f_73383_; }
    /**
     * Swaps in a new box; Minecraft moves the box in place.
     */
    public void m_6324_(int x, int y, int z) { f_73383_ = new BoundingBox(f_73383_.m_162395_() + x, f_73383_.m_162396_() + y, f_73383_.m_162398_() + z, f_73383_.m_162399_() + x, f_73383_.m_162400_() + y, f_73383_.m_162401_() + z); }
    public Rotation m_6830_() { return f_73386_; }
}
