/*
 * Handles players whose technique slot marks Heavenly Restriction and who have under 100 former
 * cursed power. `prepare` runs a one-time migration of invested tracks, then drains cursed power
 * in proportion to an awakening level from 0 to 20. At full awakening it zeroes all cursed power
 * and grants the gifted flags and effect. `canInvest` limits which tracks such players, and
 * others, may raise.
 */
package com.obsadex.jujutsuslop.progression;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/** Heavenly Restriction is a zero CP Awakening. */
public final class HeavenlyRestrictionProgression {
	public static boolean active(Player p) {
		JujutsucraftModVariables.PlayerVariables v = PlayerProgression.vars(p);
		// Either technique slot at -1 counts, but only while former cursed power stays below 100.
		return v != null && (v.PlayerCurseTechnique == -1.0D || v.PlayerCurseTechnique2 == -1.0D)
				&& v.PlayerCursePowerFormer < 100.0D;
	}

	public static int awakening(Player p) {
		return Math.max(0, Math.min(20,
				PlayerProgression.data(p).m_128451_("hrAwakening")));
	}

	public static void prepare(ServerPlayer p) {
		CompoundTag d = PlayerProgression.data(p);
		JujutsucraftModVariables.PlayerVariables v = PlayerProgression.vars(p);
		if (v == null) return;
		// Runs once per player. Tracks 1 and 4 are raised to the level of track 5, and the cost
		// difference is added to both "legacy" and "spent".
		if (!d.m_128471_("hrLayoutMigrated")) {
			d.m_128379_("hrLayoutMigrated", true);
			if (active(p)) {
				int conditioning = PlayerProgression.investment(p, 5);
				int refunded = 0;
				for (int id : new int[]{1, 4}) {
					int old = PlayerProgression.investment(p, id);
					if (old < conditioning) {
						refunded += ProgressionRules.totalCost(conditioning) - ProgressionRules.totalCost(old);
						d.m_128405_("track" + id, conditioning);
					}
				}
				d.m_128405_("legacy", d.m_128451_("legacy") + refunded);
				d.m_128405_("spent", d.m_128451_("spent") + refunded);
			}
		}
		if (!active(p)) return;
		// Zero former power means already fully drained, so awakening jumps to 20.
		if (v.PlayerCursePowerFormer == 0.0D) d.m_128405_("hrAwakening", 20);
		// The first observed power is kept as the reference for all later drains.
		if (!d.m_128441_("hrResidualOrigin")) d.m_128347_("hrResidualOrigin", Math.max(0.0D, v.PlayerCursePowerFormer));
		int a = awakening(p);
		if (a < 20) {
			// Caps power at the ceiling of origin × (20 − a) / 20. With origin 50 and a = 5 that
			// is ceil(37.5) = 38. Power is only ever lowered, never raised.
			v.PlayerCursePowerFormer = Math.min(v.PlayerCursePowerFormer, Math.ceil(
					d.m_128459_("hrResidualOrigin") * (20 - a)
					/ 20.0D));
			return;
		}
		v.PlayerCursePowerFormer = 0.0D;
		v.PlayerCursePower = 0.0D;
		v.PlayerCursePowerMAX = 0.0D;
		PlayerProgression.grant(p, "completely_physically_gifted");
		PlayerProgression.grant(p, "observation_of_the_soul");
		MobEffectInstance i = p.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
		// Reapplies the gifted effect at amplifier 4 with infinite duration and no visible
		// particles whenever it is missing or weaker.
		if (i == null || i.m_19564_() < 4) p.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, 4, false, false));
	}

	/**
	 * No technique blocks all investment. Restricted players may raise tracks 0, 1, 4 and 5.
	 * Others may always raise track 5, and the rest only with at least 100 former power.
	 */
	public static boolean canInvest(Player p, int id) {
		JujutsucraftModVariables.PlayerVariables v = PlayerProgression.vars(p);
		if (v == null || v.PlayerCurseTechnique == 0.0D) return false;
		if (active(p)) return id == 0 || id == 1
				|| id == 4 || id == 5;
		return id == 5 || v.PlayerCursePowerFormer >= 100.0D;
	}

	private HeavenlyRestrictionProgression() {
	}
}
