// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }
    public static int m_123171_(int block) { return block >> 4; }
    public static int blockToSectionCoord(int block) { return m_123171_(block); }
    public static int m_175554_(double block) { return (int) Math.floor(block) >> 4; }
    public static int m_123223_(int section) { return section << 4; }
    public static int m_123207_(int block) { return block & 15; }
    public static long m_123209_(int x, int y, int z) { return ((long) x & 4194303L) << 42 | (long) y & 1048575L | ((long) z & 4194303L) << 20; }
    public static long m_175568_(BlockPos pos) { return m_123209_(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_())); }
    public static SectionPos m_123199_(BlockPos pos) { return new SectionPos(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_())); }
    public static SectionPos m_123184_(long p) { return new SectionPos((int) (p >> 42), (int) (p << 44 >> 44), (int) (p << 22 >> 42)); }
    public long m_123252_() { return m_123209_(getX(), getY(), getZ()); }
}
