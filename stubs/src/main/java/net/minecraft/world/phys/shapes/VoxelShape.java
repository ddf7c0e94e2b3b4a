// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;
    public VoxelShape(AABB box) { this.box = box; }
    public boolean m_83281_() { return box == null; }
    public boolean isEmpty() { return box == null; }
    public AABB m_83215_() { return box == null ? new AABB(0, 0, 0, 0, 0, 0) : box; }
}
