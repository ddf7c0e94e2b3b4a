// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 f_82462_ = new Vec2(0, 0);
    public final float f_82470_, f_82471_;
    public final float x, y;
    public Vec2(float x, float y) { this.x = x; this.y = y; f_82470_ = x; f_82471_ = y; }
}
