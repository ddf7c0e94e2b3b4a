/*
 * Keeps a mob in a slow orbit around one player, as an onlooker that never attacks. `follow`
 * removes the mob's existing goals, clears its targets and installs a `WatchGoal` that runs every
 * tick. Each tick the goal points the mob's gaze at whatever the player is fighting, or at the
 * player. It holds the mob in a ring 12 to 18 blocks from the player and otherwise paths it back
 * toward 15 blocks. If the mob stays far away for too long, `catchUp` teleports it to open ground
 * near the player.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Turns a mob into a passive observer that keeps its distance around a player. */
public final class AssessmentObserver {
	private AssessmentObserver() {
	}

	/**
	 * The goals are wiped and reinstalled only when no `WatchGoal` exists yet, so repeated calls
	 * never stack goals. Turning AI back on and clearing the attack and last-hurt-by targets
	 * happens on every call.
	 */
	public static void follow(Mob target, ServerPlayer player) {
		if (target.f_21345_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof WatchGoal)) {
			target.f_21345_.m_262460_(goal -> true);
			target.f_21346_.m_262460_(goal -> true);
			// Priority 0 keeps the float goal ahead of watching, so the mob does not sink in
			// water.
			target.f_21345_.m_25352_(0, new FloatGoal(target));
			target.f_21345_.m_25352_(1, new WatchGoal(target, player));
		}
		target.m_21557_(false);
		target.m_6710_(null);
		target.m_6703_(null);
	}

	private static final class WatchGoal extends Goal {
		private final Mob mob;
		private final ServerPlayer player;
		private int repath;
		private int stranded;

		WatchGoal(Mob mob, ServerPlayer player) {
			this.mob = mob;
			this.player = player;
			// Claiming MOVE, LOOK and TARGET keeps other goals using those controls from running
			// alongside this one.
			m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
		}

		@Override
		public boolean m_8036_() {
			// The goal stops once the player dies or the two are in different levels.
			return player.m_6084_() && mob.m_9236_() == player.m_9236_();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8041_() {
			mob.m_21573_().m_26573_();
		}

		@Override
		public void m_8037_() {
			LivingEntity focus = player.m_21214_();
			// Prefers the mob the player last hurt, then falls back to whatever last hurt the
			// player, but only within 64 blocks of the player.
			if (focus == null || !focus.m_6084_() || focus.m_20280_(player) > 64.0D * 64.0D) focus = player.m_21188_();
			mob.m_21563_().m_24960_(
					(focus != null && focus.m_6084_() && focus.m_20280_(player) < 64.0D * 64.0D ? focus : player),
					25.0F,
					20.0F);
			double distance = mob.m_20280_(player);
			// Squared distances 144 to 324 are a 12-to-18-block band; inside it the mob stands
			// still and the stranded counter resets.
			if (distance >= 144.0D && distance <= 324.0D) {
				mob.m_21573_().m_26573_();
				stranded = 0;
				return;
			}
			if (--repath > 0) return;
			repath = 10;
			// The direction is horizontal only and points from the player to the mob, so the mob
			// is pushed out to 15 blocks on its own side.
			Vec3 away = mob.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
			// When the mob is almost on top of the player, it uses the reverse of the player's
			// look direction instead.
			if (away.m_82556_() < 0.01D) away = player.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D).m_82541_();
			Vec3 destination = player.m_20182_().m_82549_(away.m_82490_(15.0D));
			mob.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.1D);
			// Beyond 32 blocks each repath adds 10, so `stranded` reaches 100 after about 100
			// ticks (10 repaths). Beyond 96 blocks a teleport is tried at once.
			if (distance > 32.0D * 32.0D) stranded += 10;
			else stranded = 0;
			if ((stranded >= 100 || distance > 96.0D * 96.0D) && catchUp(away)) stranded = 0;
		}

		private boolean catchUp(Vec3 away) {
			// Tries 12 directions in 30-degree steps around the player at 15 blocks. At each one
			// it tries heights 0, -1, +1, -2, +2 … up to ±12 from the player's feet.
			for (int i = 0; i < 12; i++) {
				Vec3 offset = away.m_82524_((float) (i * Math.PI / 6.0D)).m_82490_(15.0D);
				for (int n = 0; n <= 24; n++) {
					int dy = n % 2 == 0 ? n / 2 : -((n + 1) / 2);
					BlockPos pos = BlockPos.m_274561_(player.m_20185_() + offset.f_82479_, player.m_20186_() + dy, player.m_20189_() + offset.f_82481_);
					// A spot qualifies only if its chunk is loaded, the block below has a solid
					// top face and the spot holds no fluid.
					if (!mob.m_9236_().m_46805_(pos) || !mob.m_9236_().m_8055_(pos.m_7495_()).m_60783_(mob.m_9236_(), pos.m_7495_(), Direction.UP)
							|| !mob.m_9236_().m_6425_(pos).m_76178_()) continue;
					Vec3 center = Vec3.m_82539_(pos);
					AABB box = mob.m_20191_().m_82383_(center.m_82546_(mob.m_20182_()));
					// The mob's box, moved to the spot, must be inside the world border and free
					// of collisions. Navigation and fall distance are reset so the jump starts
					// clean.
					if (MissionInstances.border(mob.m_9236_(), mob.m_20183_()).m_61935_(box) && mob.m_9236_().m_45756_(mob, box)) {
						mob.m_21573_().m_26573_();
						mob.m_6021_(center.f_82479_, center.f_82480_, center.f_82481_);
						mob.m_20256_(Vec3.f_82478_);
						mob.f_19789_ = 0.0F;
						return true;
					}
				}
			}
			return false;
		}
	}
}
