// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_, f_45579_, x, z;
    public ChunkPos(int x, int z) { this.f_45578_ = this.x = x; this.f_45579_ = this.z = z; }
    public ChunkPos(BlockPos p) { this(p.m_123341_() >> 4, p.m_123343_() >> 4); }
    public ChunkPos(long key) { this(m_45592_(key), m_45602_(key)); }
    public static long m_45589_(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }
    public long m_45588_() { return m_45589_(x, z); }
    public long toLong() { return m_45588_(); }
    public static int m_45592_(long key) { return (int) (key & 4294967295L); }
    public static int m_45602_(long key) { return (int) (key >>> 32 & 4294967295L); }
    public int m_45604_() { return x << 4; }
    public int m_45605_() { return z << 4; }
    public int m_45608_() { return (x << 4) + 15; }
    public int m_45609_() { return (z << 4) + 15; }
    public int getMinBlockX() { return m_45604_(); }
    public int getMinBlockZ() { return m_45605_(); }
    public BlockPos m_45615_() { return new BlockPos(m_45604_(), 0, m_45605_()); }
    public int m_45594_(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Uses Long.hashCode of the packed key; Minecraft mixes x and z with its own arithmetic, so
     * hash order differs.
     */
    @Override public int hashCode() { return Long.hashCode(m_45588_()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
