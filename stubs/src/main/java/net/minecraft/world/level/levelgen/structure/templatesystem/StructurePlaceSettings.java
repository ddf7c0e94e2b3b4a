// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private boolean ignoreEntities, finalizeEntities;
    public StructurePlaceSettings m_74379_(Rotation r) { rotation = r; return this; }
    public Rotation m_74404_() { return rotation; }
    public StructurePlaceSettings m_74392_(boolean v) { ignoreEntities = v; return this; }
    public boolean m_74408_() { return ignoreEntities; }
    public StructurePlaceSettings m_74402_(boolean v) { finalizeEntities = v; return this; }
}
