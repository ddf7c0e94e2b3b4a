/*
 * Suspends the owner's Trial while DomainClashes reports the owner contested and restores it
 * afterwards. The nested PAUSED compound both marks the pause and carries the counters. The
 * present-key guard stops repeated contested calls from overwriting saved values. Resume waits
 * until "skill" is back to 0 and the channel effect is gone. A true result tells the caller to
 * hold off.
 */
package com.obsadex.jujutsuslop.domain.clash;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Pauses a running Trial sequence while its domain is contested and resumes it afterwards. */
public final class DomainTrialState {
    public static final String PAUSED = "jslop_paused_trial";

    /**
     * Absent counters are saved as 0.
     */
    private static final String[] COUNTERS = {"cnt1", "cnt2", "cnt3", "x_power"};

    /** @return true while the cast is contested or the paused Trial cannot resume yet. */
    public static boolean pauseOrResume(Entity entity) {
        if (!(entity instanceof LivingEntity owner) || owner.m_9236_().f_46443_) return false;
        CompoundTag data = owner.getPersistentData();
        var channel = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();

        if (DomainClashes.contested(owner)) {
            if (data.m_128459_("skill") == 2719 && !data.m_128441_(PAUSED)) {
                CompoundTag saved = new CompoundTag();
                for (String key : COUNTERS) saved.m_128347_(key, data.m_128459_(key));
                data.m_128365_(PAUSED, saved);
                data.m_128347_("skill", 0);
                owner.m_21195_(channel);
            }
            return true;
        }

        if (!data.m_128441_(PAUSED)) return false;
        // Another skill or the lingering channel keeps the pause and its saved counters in place.
        if (data.m_128459_("skill") != 0 || owner.m_21023_(channel)) return true;

        CompoundTag saved = data.m_128469_(PAUSED);
        for (String key : COUNTERS) data.m_128347_(key, saved.m_128459_(key));
        data.m_128473_(PAUSED);
        data.m_128347_("skill", 2719);
        // Restores the channel with a practically unlimited duration, not ambient and not visible.
        owner.m_7292_(new MobEffectInstance(channel, Integer.MAX_VALUE, 0, false, false));
        return false;
    }

    private DomainTrialState() {}
}
