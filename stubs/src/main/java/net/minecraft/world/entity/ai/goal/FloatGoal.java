// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob f_25228_;
    public FloatGoal(Mob mob) { this.f_25228_ = mob; }
    /**
     * Never starts here, unlike the game's goal, which keeps the mob afloat in water.
     */
    @Override public boolean m_8036_() { return false; }
}
