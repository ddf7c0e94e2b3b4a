// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    protected final Mob f_26494_;
    private boolean moving;
    public PathNavigation(Mob mob) { this.f_26494_ = mob; }
    /**
     * Always succeeds without any path; Minecraft's returns false when no path is found.
     */
    public boolean m_26519_(double x, double y, double z, double speed) { moving = true; return true; }
    public boolean moveTo(double x, double y, double z, double speed) { return m_26519_(x, y, z, speed); }
    public boolean m_5624_(Entity e, double speed) { return m_26519_(e.m_20185_(), e.m_20186_(), e.m_20189_(), speed); }
    public boolean moveTo(Entity e, double speed) { return m_5624_(e, speed); }
    public void m_26573_() { moving = false; }
    public void stop() { m_26573_(); }
    public boolean m_26571_() { return !moving; }
    public boolean isDone() { return !moving; }
    public void m_7638_() {}
}
