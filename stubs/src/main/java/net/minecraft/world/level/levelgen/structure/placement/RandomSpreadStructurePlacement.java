// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int f_204973_, f_204981_;
    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) { super(salt); this.f_204973_ = spacing; this.f_204981_ = separation; }
    public int m_205003_() { return f_204973_; }
    public int m_205004_() { return f_204981_; }
    public ChunkPos m_227008_(long seed, int x, int z) {
        int rx = Math.floorDiv(x, f_204973_), rz = Math.floorDiv(z, f_204973_);
        java.util.Random r = new java.util.Random(rx * 341873128712L + rz * 132897987541L + seed + f_226879_);
        int range = Math.max(1, f_204973_ - f_204981_);
        // Always a linear spread; Minecraft can also use a triangular spread.
        return new ChunkPos(rx * f_204973_ + r.nextInt(range), rz * f_204973_ + r.nextInt(range));
    }
    @Override protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) { ChunkPos p = m_227008_(state.m_254887_(), x, z); return p.f_45578_ == x && p.f_45579_ == z; }
}
