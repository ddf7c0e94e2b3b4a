// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0), ZERO = f_121853_;
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    public static long m_121882_(int x, int y, int z) { return ((long) x & XZ_MASK) << 38 | ((long) z & XZ_MASK) << 12 | (long) y & Y_MASK; }
    public static long asLong(int x, int y, int z) { return m_121882_(x, y, z); }
    public static int m_121983_(long p) { return (int) (p << 64 - 38 - XZ_BITS >> 64 - XZ_BITS); }
    public static int m_122008_(long p) { return (int) (p << 64 - Y_BITS >> 64 - Y_BITS); }
    public static int m_122015_(long p) { return (int) (p << 64 - 12 - XZ_BITS >> 64 - XZ_BITS); }
    public static BlockPos m_122022_(long p) { return new BlockPos(m_121983_(p), m_122008_(p), m_122015_(p)); }
    public static BlockPos of(long p) { return m_122022_(p); }
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos containing(double x, double y, double z) { return m_274561_(x, y, z); }
    public static BlockPos m_274446_(Vec3 p) { return m_274561_(p.x, p.y, p.z); }
    public static BlockPos containing(Vec3 p) { return m_274446_(p); }
    /**
     * Builds every position up front as a new immutable BlockPos, looping y outermost, then z,
     * then x; Minecraft returns a lazy iterable that reuses one MutableBlockPos and visits x
     * fastest, then y, then z, so code that keeps positions without immutable() or relies on order
     * behaves differently there.
     */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) { return m_121940_(a, b); }
    public long m_121878_() { return m_121882_(getX(), getY(), getZ()); }
    public long asLong() { return m_121878_(); }
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }
    public BlockPos m_252606_(double dx, double dy, double dz) { return dx == 0 && dy == 0 && dz == 0 ? this : m_274561_(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos m_121955_(Vec3i o) { return m_7918_(o.m_123341_(), o.m_123342_(), o.m_123343_()); }
    public BlockPos offset(Vec3i o) { return m_121955_(o); }
    @Override public BlockPos m_121996_(Vec3i o) { return m_7918_(-o.m_123341_(), -o.m_123342_(), -o.m_123343_()); }
    @Override public BlockPos m_7494_() { return m_6630_(1); }
    public BlockPos above() { return m_7494_(); }
    @Override public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos above(int n) { return m_6630_(n); }
    @Override public BlockPos m_7495_() { return m_6625_(1); }
    public BlockPos below() { return m_7495_(); }
    @Override public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
    public BlockPos below(int n) { return m_6625_(n); }
    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
    public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
    public BlockPos north() { return m_122012_(); }
    public BlockPos south() { return m_122019_(); }
    public BlockPos west() { return m_122024_(); }
    public BlockPos east() { return m_122029_(); }
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    public BlockPos relative(Direction d) { return m_121945_(d); }
    @Override public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
    public BlockPos relative(Direction d, int n) { return m_5484_(d, n); }
    public BlockPos m_7954_(net.minecraft.world.level.block.Rotation r) {
        return switch (r) { case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX()); case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ()); case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX()); default -> this; };
    }
    public BlockPos rotate(net.minecraft.world.level.block.Rotation r) { return m_7954_(r); }
    public BlockPos m_7949_() { return this; }
    public BlockPos immutable() { return m_7949_(); }
    public BlockPos.MutableBlockPos m_122032_() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 m_252807_() { return Vec3.m_82512_(this); }
    public Vec3 getCenter() { return m_252807_(); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; }
        public MutableBlockPos set(int x, int y, int z) { return m_122178_(x, y, z); }
        public MutableBlockPos m_122169_(double x, double y, double z) { return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos m_122188_(long p) { return m_122178_(m_121983_(p), m_122008_(p), m_122015_(p)); }
        public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
        public MutableBlockPos set(Vec3i v) { return m_122190_(v); }
        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return m_122178_(v.m_123341_() + d.m_122429_(), v.m_123342_() + d.m_122430_(), v.m_123343_() + d.m_122431_()); }
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz); }
        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); }
        public MutableBlockPos move(Direction d) { return m_122173_(d); }
        public MutableBlockPos m_122175_(Direction d, int n) { return m_122178_(getX() + d.m_122429_() * n, getY() + d.m_122430_() * n, getZ() + d.m_122431_() * n); }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(getX() + dx, getY() + dy, getZ() + dz); }
        public MutableBlockPos move(int dx, int dy, int dz) { return m_122184_(dx, dy, dz); }
        public MutableBlockPos m_142451_(int v) { super.m_142451_(v); return this; }
        public MutableBlockPos m_142448_(int v) { super.m_142448_(v); return this; }
        public MutableBlockPos m_142443_(int v) { super.m_142443_(v); return this; }
        public MutableBlockPos setY(int v) { return m_142448_(v); }
        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public BlockPos m_7949_() { return new BlockPos(this); }
    }
}
