// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7D, damagePerBlock = 0.2D;
    private int warningBlocks = 5;
    /**
     * Setters here only store the value; Minecraft's setters also notify the border's listeners.
     */
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; }
    public void m_61917_(double s) { size = s; }
    public double m_61959_() { return size; }
    public double m_6347_() { return centerX; }
    public double m_6345_() { return centerZ; }
    public double m_61955_() { return Math.max(centerX - size / 2, -2.9999984E7D); }
    public double m_61956_() { return Math.max(centerZ - size / 2, -2.9999984E7D); }
    public double m_61957_() { return Math.min(centerX + size / 2, 2.9999984E7D); }
    public double m_61958_() { return Math.min(centerZ + size / 2, 2.9999984E7D); }
    public void m_61952_(int blocks) { warningBlocks = blocks; }
    public int m_61968_() { return warningBlocks; }
    public void m_61939_(double d) { damagePerBlock = d; }
    public double m_61965_() { return damagePerBlock; }
    public boolean m_61937_(BlockPos p) { return p.m_123341_() + 1 > m_61955_() && p.m_123341_() < m_61957_() && p.m_123343_() + 1 > m_61956_() && p.m_123343_() < m_61958_(); }
    public boolean isWithinBounds(BlockPos p) { return m_61937_(p); }
    public boolean m_61935_(AABB b) { return b.maxX > m_61955_() && b.minX < m_61957_() && b.maxZ > m_61956_() && b.minZ < m_61958_(); }
    public boolean isWithinBounds(AABB b) { return m_61935_(b); }
    public boolean m_156093_(double x, double z) { return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_(); }
    public double m_61941_(double x, double z) { return Math.min(Math.min(x - m_61955_(), m_61957_() - x), Math.min(z - m_61956_(), m_61958_() - z)); }
}
