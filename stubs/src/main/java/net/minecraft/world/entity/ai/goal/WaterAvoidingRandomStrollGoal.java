// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this.f_25725_ = mob; }
    /**
     * Never starts here, unlike the game's goal.
     */
    @Override public boolean m_8036_() { return false; }
}
