// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72598_;
    protected BlockPos f_72599_;
    private final List<JigsawJunction> f_72603_ = new ArrayList<>();
    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box) { super(box); this.f_72598_ = element; this.f_72599_ = position; this.f_73386_ = rotation; }
    public StructurePoolElement m_209918_() { return f_72598_; }
    public BlockPos m_72646_() { return f_72599_; }
    public List<JigsawJunction> m_72648_() { return f_72603_; }
    @Override public void m_6324_(int x, int y, int z) { super.m_6324_(x, y, z); f_72599_ = f_72599_.m_7918_(x, y, z); }
}
