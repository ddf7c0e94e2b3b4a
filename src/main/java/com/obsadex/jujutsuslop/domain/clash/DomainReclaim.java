/*
 * Re-runs the base mod's domain battle procedure for a cast's owner to re-cover the domain, using
 * c.reclaimStep as the pulse counter. advance() checks that the cast is closed, the owner alive
 * and active, and an unbroken domain entity stands at the center, and otherwise resets the
 * counter. It then writes the scratch keys the procedure reads, runs it, steps the counter, and
 * restores the owner's prior values in a finally block, even if the procedure throws.
 */
package com.obsadex.jujutsuslop.domain.clash;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

/** Drives the owner's domain reclaim pulses while its shell stands. */
final class DomainReclaim {
    /** Keys touched by the battle procedure; restored after each pulse. */
    private static final String[] SCRATCH = {
            "Cover", "Failed", "cnt1", "cnt_cover", "skill_domain", "select",
            "x_pos_doma2", "y_pos_doma2", "z_pos_doma2"};

    /**
     * Any domain entity without "Break" inside a half-block box around the center counts as a
     * standing shell.
     */
    static boolean hasShell(DomainClashes.Cast c) {
        return !c.owner.m_9236_().m_6443_(DomainExpansionEntityEntity.class,
                new AABB(c.center, c.center).m_82400_(0.25),
                e -> !e.getPersistentData().m_128471_("Break")).isEmpty();
    }

    static void advance(DomainClashes.Cast c) {
        if (c.open || !c.owner.m_6084_() || !DomainClashes.active(c.owner) || !hasShell(c)) {
            // A reset means the next valid pulse starts covering again from step 0.
            c.reclaimStep = 0;
            return;
        }

        CompoundTag data = c.owner.getPersistentData();
        CompoundTag saved = new CompoundTag();
        // Values are copied so that later changes by the procedure cannot reach the saved ones.
        for (String key : SCRATCH) if (data.m_128441_(key)) saved.m_128365_(key, data.m_128423_(key).m_6426_());

        try {
            data.m_128379_("Cover", true);
            data.m_128379_("Failed", false);
            data.m_128347_("cnt1", 2.0);
            data.m_128347_("cnt_cover", c.reclaimStep);
            data.m_128347_("skill_domain", c.technique);
            data.m_128347_("select", 0.0);
            data.m_128347_("x_pos_doma2", c.center.f_82479_);
            data.m_128347_("y_pos_doma2", c.center.f_82480_);
            data.m_128347_("z_pos_doma2", c.center.f_82481_);
            DomainExpansionBattleProcedure.execute(c.owner.m_9236_(), c.center.f_82479_, c.center.f_82480_, c.center.f_82481_, c.owner);
            // Wraps when the pre-increment step times perTick exceeds the diameter bound; with
            // radius 16 the bound is 33, so perTick 1 runs steps 0 to 34 and perTick 10 runs steps
            // 0 to 4.
            int perTick = c.technique == 29 ? 10 : c.owner.m_21023_(JujutsucraftModMobEffects.ZONE.get()) ? 3 : 1;
            if (c.reclaimStep++ * perTick > Math.ceil(JujutsucraftModVariables.MapVariables.get(c.owner.m_9236_()).DomainExpansionRadius * 2.0 + 1.0))
                c.reclaimStep = 0;
        } finally {
            for (String key : SCRATCH) {
                // Keys that were absent before the pulse are removed, so none of the procedure's
                // scratch writes persist.
                if (saved.m_128441_(key)) data.m_128365_(key, saved.m_128423_(key));
                else data.m_128473_(key);
            }
        }
    }

    private DomainReclaim() {}
}
