// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", Axis.X, new Vec3i(1, 0, 0));
    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;
    Direction(int data3d, int opposite, int data2d, String name, Axis axis, Vec3i normal) { this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name; this.axis = axis; this.normal = normal; }
    public int m_122411_() { return data3d; }
    public int get3DDataValue() { return data3d; }
    public int m_122416_() { return data2d; }
    public int get2DDataValue() { return data2d; }
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public int getStepX() { return m_122429_(); }
    public int getStepY() { return m_122430_(); }
    public int getStepZ() { return m_122431_(); }
    public Vec3i m_122436_() { return normal; }
    public Vec3i getNormal() { return normal; }
    public Vector3f m_253071_() { return new Vector3f(m_122429_(), m_122430_(), m_122431_()); }
    public Axis m_122434_() { return axis; }
    public Axis getAxis() { return axis; }
    public Direction m_122424_() { return values()[oppositeIndex]; }
    public Direction getOpposite() { return m_122424_(); }
    public Direction m_122427_() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
    public Direction getClockWise() { return m_122427_(); }
    public Direction m_122428_() { return m_122427_().m_122424_(); }
    public Direction getCounterClockWise() { return m_122428_(); }
    public float m_122435_() { return (data2d & 3) * 90; }
    public float toYRot() { return m_122435_(); }
    public String m_122433_() { return name; }
    public String getName() { return name; }
    @Override public String m_7912_() { return name; }
    /**
     * Negative values wrap with floorMod here, so -1 gives EAST, while the game takes the absolute
     * value of the remainder, so -1 gives UP.
     */
    public static Direction m_122376_(int i) { return values()[Math.floorMod(i, 6)]; }
    /**
     * Negative input differs in the same way: -1 gives EAST here but WEST in the game.
     */
    public static Direction m_122407_(int i) { return switch (Math.floorMod(i, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; }; }
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromYRot(double yRot) { return m_122364_(yRot); }
    public static Direction m_122402_(String name) { for (Direction d : values()) if (d.name.equals(name)) return d; return null; }
    public static Direction m_122366_(double x, double y, double z) { return m_122372_((float) x, (float) y, (float) z); }
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH; float max = Float.MIN_VALUE;
        for (Direction d : values()) { float dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_(); if (dot > max) { max = dot; best = d; } }
        return best;
    }
    public static Direction getNearest(double x, double y, double z) { return m_122366_(x, y, z); }
    public static Direction m_122387_(Axis a, AxisDirection ad) { for (Direction d : values()) if (d.axis == a && d.m_122421_() == ad) return d; throw new IllegalArgumentException(); }
    public AxisDirection m_122421_() { return m_122429_() + m_122430_() + m_122431_() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    /**
     * This stub ignores the entity and always returns the six directions in declaration order,
     * while the game orders them by where the entity is looking.
     */
    public static Direction[] m_122382_(net.minecraft.world.entity.Entity e) { return values(); }
    public Vec3 m_252800_() { return Vec3.m_82528_(normal); }

    public enum AxisDirection { POSITIVE(1), NEGATIVE(-1); private final int step; AxisDirection(int s) { step = s; } public int m_122540_() { return step; } public int getStep() { return step; } }

    public enum Axis implements StringRepresentable, java.util.function.Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean m_122478_() { return this != Y; }
        public boolean m_122479_() { return this == Y; }
        public boolean isHorizontal() { return m_122478_(); }
        public boolean isVertical() { return m_122479_(); }
        public String m_122477_() { return name; }
        @Override public String m_7912_() { return name; }
        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
    }
}
