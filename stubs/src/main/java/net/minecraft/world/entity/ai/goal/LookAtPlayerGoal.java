// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected final Class<? extends LivingEntity> f_25514_;
    protected final float f_25515_;
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this.f_25512_ = mob; this.f_25514_ = type; this.f_25515_ = distance; }
    /**
     * Never starts, unlike Minecraft's, which turns toward nearby entities.
     */
    @Override public boolean m_8036_() { return false; }
}
