// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = f_82288_ = Math.min(x1, x2); minY = f_82289_ = Math.min(y1, y2); minZ = f_82290_ = Math.min(z1, z2);
        maxX = f_82291_ = Math.max(x1, x2); maxY = f_82292_ = Math.max(y1, y2); maxZ = f_82293_ = Math.max(z1, z2);
    }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }

    public static AABB m_165882_(Vec3 c, double w, double h, double d) { return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2); }
    public static AABB ofSize(Vec3 c, double w, double h, double d) { return m_165882_(c, w, h, d); }
    public static AABB m_82321_(Vec3 v) { return new AABB(v.x, v.y, v.z, v.x + 1, v.y + 1, v.z + 1); }
    public static AABB m_82333_(net.minecraft.world.level.levelgen.structure.BoundingBox b) { return new AABB(b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_() + 1, b.m_162400_() + 1, b.m_162401_() + 1); }

    public AABB m_82377_(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double x, double y, double z) { return m_82377_(x, y, z); }
    public AABB m_82400_(double d) { return m_82377_(d, d, d); }
    public AABB inflate(double d) { return m_82400_(d); }
    public AABB m_82406_(double d) { return m_82400_(-d); }
    public AABB deflate(double d) { return m_82400_(-d); }
    public AABB m_82386_(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(double x, double y, double z) { return m_82386_(x, y, z); }
    public AABB m_82383_(Vec3 v) { return m_82386_(v.x, v.y, v.z); }
    public AABB move(Vec3 v) { return m_82383_(v); }
    public AABB m_82363_(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ, x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }
    public AABB expandTowards(double x, double y, double z) { return m_82363_(x, y, z); }
    public AABB m_82369_(Vec3 v) { return m_82363_(v.x, v.y, v.z); }
    public AABB expandTowards(Vec3 v) { return m_82369_(v); }
    public AABB m_82367_(AABB o) { return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ)); }
    public AABB minmax(AABB o) { return m_82367_(o); }
    public AABB m_82323_(AABB o) { return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ), Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ)); }
    public AABB intersect(AABB o) { return m_82323_(o); }
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) { return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1; }
    public boolean m_82381_(AABB o) { return m_82314_(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(AABB o) { return m_82381_(o); }
    public boolean m_82335_(Vec3 a, Vec3 b) { return m_82381_(new AABB(a, b)); }
    public boolean m_82393_(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean m_82390_(Vec3 v) { return m_82393_(v.x, v.y, v.z); }
    public boolean contains(Vec3 v) { return m_82390_(v); }
    public boolean contains(double x, double y, double z) { return m_82393_(x, y, z); }
    public double m_82362_() { return maxX - minX; }
    public double getXsize() { return m_82362_(); }
    public double m_82376_() { return maxY - minY; }
    public double getYsize() { return m_82376_(); }
    public double m_82385_() { return maxZ - minZ; }
    public double getZsize() { return m_82385_(); }
    public double m_272282_(Vec3 p) { double dx = Math.max(Math.max(minX - p.x, p.x - maxX), 0), dy = Math.max(Math.max(minY - p.y, p.y - maxY), 0), dz = Math.max(Math.max(minZ - p.z, p.z - maxZ), 0); return dx * dx + dy * dy + dz * dz; }
    public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0; }
    public double getSize() { return m_82309_(); }
    public Vec3 m_82399_() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public Vec3 getCenter() { return m_82399_(); }
    public double m_82340_(double x, double y, double z) { double dx = Math.max(Math.max(minX - x, x - maxX), 0), dy = Math.max(Math.max(minY - y, y - maxY), 0), dz = Math.max(Math.max(minZ - z, z - maxZ), 0); return dx * dx + dy * dy + dz * dz; }
    public boolean m_82392_() { return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ); }

    /**
     * A start point inside or on the box gives the start point back here; Minecraft tests only the
     * faces the segment enters, at a t strictly above 0, so it gives empty.
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double t0 = 0, t1 = 1;
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z}, lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) { if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty(); continue; }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, b)); t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return Optional.empty();
        }
        return Optional.of(from.m_165921_(to, t0));
    }
    public Optional<Vec3> clip(Vec3 from, Vec3 to) { return m_82371_(from, to); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
