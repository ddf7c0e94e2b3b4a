/*
 * Rate-limits a skill on contract-bound grade-16 cursed spirits by storing the next allowed game
 * time in the entity's persistent data. applies gates everything: the spirit needs a contract and
 * contract player, and that player must be online, enabled and matched. begin either blocks the
 * skill during cooldown, clearing its state, or arms an 80-tick cooldown and may steer toward a
 * distant target.
 */
package com.obsadex.jujutsuslop.progression;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade16Entity;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MissionSmileMovement {
    public static final int COOLDOWN_TICKS = 80;
    private static final String NEXT_BLINK = "jslop_smile_next_blink";

    public static boolean applies(Entity entity) {
        if (!(entity instanceof CursedSpiritGrade16Entity) || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_("jslop_promotion_contract") || !data.m_128403_("jslop_contract_player")) return false;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_("jslop_contract_player"));
        return owner != null && PlayerProgression.enabled(owner) && RankProgression.matches(owner, entity);
    }

    public static boolean recovering(Entity entity) {
        return applies(entity) && entity.m_9236_().m_46467_() < entity.getPersistentData().m_128454_(NEXT_BLINK);
    }

    /** Returns false while the blink cools down; otherwise starts the cooldown and lets the skill run. */
    public static boolean begin(Entity entity) {
        // Entities the rule doesn't cover, and any with cnt2 above 0, pass through unchanged.
        if (!applies(entity) || entity.getPersistentData().m_128459_("cnt2") > 0) return true;
        CompoundTag data = entity.getPersistentData();
        if (recovering(entity)) {
            data.m_128347_("skill", 0); data.m_128347_("cnt_backstep", 0); return false;
        }
        // Measured in level game time; started at 1000, the skill is blocked until 1080.
        data.m_128356_(NEXT_BLINK, entity.m_9236_().m_46467_() + COOLDOWN_TICKS);
        // Walk toward a target that is at least 12 blocks away.
        LivingEntity target = ((Mob) entity).m_5448_();
        // 144 is twelve squared, compared against squared distance.
        if (target != null && entity.m_20280_(target) >= 144) { data.m_128379_("PRESS_S", false);
            data.m_128379_("PRESS_W", true); entity.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_()); }
        return true;
    }

    private MissionSmileMovement() { }
}
