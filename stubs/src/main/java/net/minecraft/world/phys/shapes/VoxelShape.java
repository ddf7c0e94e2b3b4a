// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;
    public VoxelShape(AABB box) { this.box = box; }
    public boolean m_83281_() { return box == null; }
    public boolean isEmpty() { return box == null; }
    public double m_83297_(net.minecraft.core.Direction.Axis axis) { return box == null ? Double.NEGATIVE_INFINITY : axis == net.minecraft.core.Direction.Axis.X ? box.maxX : axis == net.minecraft.core.Direction.Axis.Y ? box.maxY : box.maxZ; }
    public double m_83288_(net.minecraft.core.Direction.Axis axis) { return box == null ? Double.POSITIVE_INFINITY : axis == net.minecraft.core.Direction.Axis.X ? box.minX : axis == net.minecraft.core.Direction.Axis.Y ? box.minY : box.minZ; }
    public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        if (box == null) return null;
        AABB b = new AABB(box.minX + pos.m_123341_(), box.minY + pos.m_123342_(), box.minZ + pos.m_123343_(), box.maxX + pos.m_123341_(), box.maxY + pos.m_123342_(), box.maxZ + pos.m_123343_());
        if (b.m_82390_(from)) return new net.minecraft.world.phys.BlockHitResult(from, net.minecraft.core.Direction.m_122366_(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
        return b.m_82371_(from, to).map(at -> new net.minecraft.world.phys.BlockHitResult(at, net.minecraft.core.Direction.m_122366_(from.x - to.x, from.y - to.y, from.z - to.z), pos, false)).orElse(null);
    }
    /**
     * An empty shape gives a zero-size box here, unlike Minecraft, which throws
     * UnsupportedOperationException when asked for the bounds of an empty shape.
     */
    public AABB m_83215_() { return box == null ? new AABB(0, 0, 0, 0, 0, 0) : box; }
}
