// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) { this.f_25540_ = mob; }
    @Override public boolean m_8036_() { return false; }
}
