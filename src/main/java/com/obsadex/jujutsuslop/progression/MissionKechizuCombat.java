/*
 * Gives Kechizu mobs carrying the promotion contract inside mission instances a chase goal toward
 * their rank-matched player target. The goal runs at top priority, claims movement and looking,
 * and yields once the target is within 5 blocks, the mob's skill value is non-zero, it has the
 * cursed technique effect, or strong slowness applies.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.EnumSet;

import net.mcreator.jujutsucraft.entity.KechizuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class MissionKechizuCombat {
	public static void prepare(Mob mob) {
		if (!(mob instanceof KechizuEntity) || !mob.getPersistentData().m_128403_("jslop_promotion_contract")
			|| !MissionInstances.isInstance(mob.m_9236_().m_46472_())) return;
		// The check stops repeated prepare calls from stacking duplicate goals.
		if (mob.f_21345_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof Approach))
			mob.f_21345_.m_25352_(0, new Approach(mob));
	}

	private static final class Approach extends Goal {
		private final Mob mob;
		private int repath;

		Approach(Mob mob) {
			this.mob = mob;
			m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override public boolean m_8036_() {
			LivingEntity target = mob.m_5448_();
			MobEffectInstance slow = mob.m_21124_(MobEffects.f_19597_);
			// A squared distance above 25 means farther than 5 blocks; a slowness amplifier of 9
			// or more ends the chase.
			return target instanceof ServerPlayer player && player.m_6084_()
				&& !player.m_7500_() && !player.m_5833_()
				&& RankProgression.matches(player, mob)
				&& mob.m_20280_(player) > 25
				&& mob.getPersistentData().m_128459_("skill") == 0
				&& !mob.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
				&& (slow == null || slow.m_19564_() < 9);
		}
		@Override public boolean m_8045_() { return m_8036_(); }
		@Override public boolean m_183429_() { return true; }
		/**
		 * Zero makes the first tick path at once, since the pre-decrement gives -1.
		 */
		@Override public void m_8056_() { repath = 0; }
		@Override public void m_8041_() { mob.m_21573_().m_26573_(); }
		@Override public void m_8037_() {
			LivingEntity target = mob.m_5448_();
			if (target == null) return;
			mob.m_21563_().m_24960_(target, 30, 30);
			// Recomputes the path every 10 ticks at speed 1.1 instead of every tick.
			if (--repath <= 0) {
				repath = 10;
				mob.m_21573_().m_5624_(target, 1.1D);
			}
		}
	}

	private MissionKechizuCombat() {}
}
