// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    public LookControl(Mob mob) { this.f_24937_ = mob; }
    public void m_24960_(Entity e, float yMax, float xMax) { m_24946_(e.m_20185_(), e.m_20188_(), e.m_20189_()); }
    public void setLookAt(Entity e, float yMax, float xMax) { m_24960_(e, yMax, xMax); }
    /**
     * Turns instantly, while Minecraft stores the target and turns gradually within limits each
     * tick.
     */
    public void m_24946_(double x, double y, double z) {
        double dx = x - f_24937_.m_20185_(), dy = y - f_24937_.m_20188_(), dz = z - f_24937_.m_20189_();
        f_24937_.m_5616_((float) (Math.atan2(dz, dx) * 57.2957763671875) - 90.0F);
        f_24937_.m_146926_((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875));
    }
    public void m_8128_() {}
}
