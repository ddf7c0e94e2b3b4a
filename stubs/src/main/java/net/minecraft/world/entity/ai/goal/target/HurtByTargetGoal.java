// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    protected final PathfinderMob f_26135_;
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { this.f_26135_ = mob; }
    /**
     * Never starts here, and the classes to ignore are dropped, unlike the game's goal.
     */
    @Override public boolean m_8036_() { return false; }
}
