// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob f_26135_;
    protected final Class<T> f_26048_;
    /**
     * mustSee is ignored here; when it is true, the game requires line of sight.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this.f_26135_ = mob; this.f_26048_ = type; }
    protected LivingEntity f_26050_;
    /** The nearest living entity of the type within follow range (creative and spectator players excluded), as the host finds it. */
    @Override public boolean m_8036_() {
        double range = f_26135_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
        f_26050_ = null;
        for (net.minecraft.world.entity.Entity e : f_26135_.m_9236_().getAllEntities())
            if (e != f_26135_ && f_26048_.isInstance(e) && e instanceof LivingEntity l && l.m_6084_()
                    && !(e instanceof net.minecraft.world.entity.player.Player p && (p.m_7500_() || p.m_5833_()))
                    && f_26135_.m_20280_(e) <= range * range && (f_26050_ == null || f_26135_.m_20280_(e) < f_26135_.m_20280_(f_26050_))) f_26050_ = l;
        return f_26050_ != null;
    }
    @Override public boolean m_8045_() { return f_26135_.m_5448_() != null && f_26135_.m_5448_().m_6084_(); }
    @Override public void m_8056_() { f_26135_.m_6710_(f_26050_); }
}
