// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0), ZERO = f_123288_;
    private int x, y, z;
    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    protected Vec3i m_142451_(int v) { x = v; return this; }
    protected Vec3i m_142448_(int v) { y = v; return this; }
    protected Vec3i m_142443_(int v) { z = v; return this; }
    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }
    public Vec3i m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }
    public Vec3i m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }
    public Vec3i m_142393_(int f) { return new Vec3i(x * f, y * f, z * f); }
    public Vec3i m_7494_() { return m_6630_(1); }
    public Vec3i m_6630_(int n) { return m_7918_(0, n, 0); }
    public Vec3i m_7495_() { return m_6625_(1); }
    public Vec3i m_6625_(int n) { return m_7918_(0, -n, 0); }
    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); }
    public Vec3i m_7724_(Vec3i o) { return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double m_123331_(Vec3i o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public double distSqr(Vec3i o) { return m_123331_(o); }
    public double m_203193_(net.minecraft.world.phys.Vec3 p) { double dx = x + 0.5 - p.x, dy = y + 0.5 - p.y, dz = z + 0.5 - p.z; return dx * dx + dy * dy + dz * dz; }
    public double m_203198_(double px, double py, double pz) { double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz; return dx * dx + dy * dy + dz * dz; }
    public boolean m_123314_(Vec3i o, double dist) { return m_123331_(o) < dist * dist; }
    public boolean closerThan(Vec3i o, double dist) { return m_123314_(o, dist); }
    public int m_123333_(Vec3i o) { return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z); }
    public int m_123304_(Direction.Axis a) { return a.m_7863_(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
