// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) { this.f_25540_ = mob; }
    private int cooldown;
    /** Runs while the mob has a living target; hits it once in reach, then every 20 ticks (no path-finding here). */
    @Override public boolean m_8036_() { return f_25540_.m_5448_() != null && f_25540_.m_5448_().m_6084_(); }
    @Override public void m_8037_() {
        var target = f_25540_.m_5448_();
        double reach = f_25540_.m_20205_() * 2.0F * f_25540_.m_20205_() * 2.0F + target.m_20205_();
        cooldown = Math.max(0, cooldown - 1);
        if (cooldown == 0 && f_25540_.m_20280_(target) <= reach) { cooldown = 20; f_25540_.m_7327_(target); }
    }
}
