// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob f_26135_;
    protected final Class<T> f_26048_;
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this.f_26135_ = mob; this.f_26048_ = type; }
    @Override public boolean m_8036_() { return false; }
}
