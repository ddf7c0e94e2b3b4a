// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) { this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; }
    public Entity m_252906_() { return source; }
    public Vec3 getPosition() { return new Vec3(x, y, z); }
    public float getRadius() { return radius; }
}
