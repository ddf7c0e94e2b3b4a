// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Vec3i;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Swapped corners are reordered silently here; Minecraft's constructor also reorders them but
     * reports the inverted bounds as an error.
     */
    public BoundingBox(int x1, int y1, int z1, int x2, int y2, int z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2); maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public int m_162395_() { return minX; }
    public int m_162396_() { return minY; }
    public int m_162398_() { return minZ; }
    public int m_162399_() { return maxX; }
    public int m_162400_() { return maxY; }
    public int m_162401_() { return maxZ; }
    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }
    public int m_71056_() { return maxX - minX + 1; }
    public int m_71057_() { return maxY - minY + 1; }
    public int m_71058_() { return maxZ - minZ + 1; }
    public boolean m_71051_(Vec3i p) { return p.m_123341_() >= minX && p.m_123341_() <= maxX && p.m_123343_() >= minZ && p.m_123343_() <= maxZ && p.m_123342_() >= minY && p.m_123342_() <= maxY; }
    public boolean isInside(Vec3i p) { return m_71051_(p); }
    public boolean m_71049_(BoundingBox o) { return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY; }
    public boolean intersects(BoundingBox o) { return m_71049_(o); }
}
