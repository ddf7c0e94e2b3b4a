// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 f_82478_ = ZERO;
    public final double x, y, z;
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; f_82479_ = x; f_82480_ = y; f_82481_ = z; }
    public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    public static Vec3 atCenterOf(Vec3i p) { return m_82512_(p); }
    public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    public static Vec3 atLowerCornerOf(Vec3i p) { return m_82528_(p); }
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return m_82539_(p); }
    public static Vec3 m_272021_(Vec3i p, double dy) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + dy, p.m_123343_() + 0.5); }
    /**
     * Uses Math.cos and Math.sin with a double pi; Minecraft uses its Mth sine table and a float
     * pi, so results can differ slightly.
     */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float c = (float) Math.cos(-yRot * 0.017453292F - Math.PI), s = (float) Math.sin(-yRot * 0.017453292F - Math.PI);
        float pc = (float) -Math.cos(-xRot * 0.017453292F), ps = (float) Math.sin(-xRot * 0.017453292F);
        return new Vec3(s * pc, ps, c * pc);
    }
    public static Vec3 directionFromRotation(float xRot, float yRot) { return m_82498_(xRot, yRot); }
    public static Vec3 m_82503_(Vec2 v) { return m_82498_(v.f_82470_, v.f_82471_); }

    public double m_7096_() { return x; }
    public double m_7098_() { return y; }
    public double m_7094_() { return z; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }
    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.x, o.y, o.z); }
    public Vec3 add(Vec3 o) { return m_82549_(o); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); }
    public Vec3 subtract(double dx, double dy, double dz) { return m_82492_(dx, dy, dz); }
    public Vec3 m_82546_(Vec3 o) { return m_82492_(o.x, o.y, o.z); }
    public Vec3 subtract(Vec3 o) { return m_82546_(o); }
    public Vec3 m_82505_(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }
    public Vec3 vectorTo(Vec3 o) { return m_82505_(o); }
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 scale(double f) { return m_82490_(f); }
    public Vec3 m_82542_(double a, double b, double c) { return new Vec3(x * a, y * b, z * c); }
    public Vec3 multiply(double a, double b, double c) { return m_82542_(a, b, c); }
    public Vec3 m_82559_(Vec3 o) { return m_82542_(o.x, o.y, o.z); }
    public Vec3 multiply(Vec3 o) { return m_82559_(o); }
    public Vec3 m_82548_() { return m_82490_(-1); }
    public Vec3 reverse() { return m_82548_(); }
    public double m_82553_() { return Math.sqrt(x * x + y * y + z * z); }
    public double length() { return m_82553_(); }
    public double m_82556_() { return x * x + y * y + z * z; }
    public double lengthSqr() { return m_82556_(); }
    public double m_165924_() { return Math.sqrt(x * x + z * z); }
    public double horizontalDistance() { return m_165924_(); }
    public double m_165925_() { return x * x + z * z; }
    public double horizontalDistanceSqr() { return m_165925_(); }
    public Vec3 m_82541_() { double l = m_82553_(); return l < 1.0E-4 ? ZERO : new Vec3(x / l, y / l, z / l); }
    public Vec3 normalize() { return m_82541_(); }
    public double m_82526_(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double dot(Vec3 o) { return m_82526_(o); }
    public Vec3 m_82537_(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 cross(Vec3 o) { return m_82537_(o); }
    public double m_82531_(double a, double b, double c) { double dx = a - x, dy = b - y, dz = c - z; return dx * dx + dy * dy + dz * dz; }
    public double m_82557_(Vec3 o) { return m_82531_(o.x, o.y, o.z); }
    public double distanceToSqr(Vec3 o) { return m_82557_(o); }
    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }
    public double distanceTo(Vec3 o) { return m_82554_(o); }
    public boolean m_82509_(Vec3 o, double d) { return m_82557_(o) < d * d; }
    public Vec3 m_165921_(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }
    public Vec3 lerp(Vec3 o, double t) { return m_165921_(o, t); }
    /**
     * Exact trigonometry here, where Minecraft's Mth table gives slightly different values; the
     * same holds for xRot and zRot.
     */
    public Vec3 m_82524_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); }
    public Vec3 yRot(float a) { return m_82524_(a); }
    public Vec3 m_82496_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); }
    public Vec3 xRot(float a) { return m_82496_(a); }
    public Vec3 m_82535_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); }
    public Vec3 zRot(float a) { return m_82535_(a); }
    public Vector3f m_252839_() { return new Vector3f((float) x, (float) y, (float) z); }
    public Vector3f toVector3f() { return m_252839_(); }
    /**
     * Compares with ==, so NaN never equals itself and 0.0 equals -0.0; Minecraft compares each
     * coordinate with Double.compare.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
