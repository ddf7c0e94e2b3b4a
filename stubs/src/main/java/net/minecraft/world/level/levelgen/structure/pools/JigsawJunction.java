// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawJunction {
    private final int sourceX, sourceGroundY, sourceZ, deltaY;
    private final StructureTemplatePool.Projection projection;
    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY, StructureTemplatePool.Projection projection) { this.sourceX = sourceX; this.sourceGroundY = sourceGroundY; this.sourceZ = sourceZ; this.deltaY = deltaY; this.projection = projection; }
    public int m_210252_() { return sourceX; }
    public int m_210257_() { return sourceGroundY; }
    public int m_210258_() { return sourceZ; }
    public int m_210259_() { return deltaY; }
    public StructureTemplatePool.Projection m_210260_() { return projection; }
}
