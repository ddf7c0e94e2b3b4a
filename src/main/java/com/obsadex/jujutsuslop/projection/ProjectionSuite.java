/*
 * Runs the Projection Sorcery momentum and Maximum Speed modes on the server, keeping one State
 * per player UUID in a static map. The end-phase player tick drives the loop: outside Maximum
 * Speed it grows momentum from casts and lets it decay, reaching Max Momentum with a grace window
 * that use() refreshes; inside Maximum Speed it charges cursed energy, carves terrain, freezes
 * contacted hostiles and advances any seize. Client input arrives through input() as action codes;
 * Maximum Speed can only be entered while Max is held, and a seize moves from carried to hurled to
 * settled before it releases. Forge damage handlers scale, redirect or adapt hits according to the
 * attacker's state. sync() sends state packets only when values change enough, fx() sends one-shot
 * effects, and lifecycle events cut or drop state.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSuiteFx;
import com.obsadex.jujutsuslop.network.PacketSuiteState;
import com.obsadex.jujutsuslop.network.PacketSuiteTerrain;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Projection Sorcery suite: momentum from casting and air runs, Max Momentum with its grace window,
 * and Maximum Speed with its strike, seize and Air Freeze inputs. State lives on the server and is
 * synced with {@link PacketSuiteState}; one-shot effects go out as {@link PacketSuiteFx}.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ProjectionSuite {

	private ProjectionSuite() {}

	/**
	 * Mutable per-player record stored in STATES and changed only by this class's static methods.
	 * Times are level game-time ticks; the -1000 defaults make "now minus last" large, so every
	 * cooldown is ready on a fresh state.
	 */
	public static final class State {
		               long    castStart;
		               /**
		                * Tick until which a landed hit is charged by strikeLanded; -1 means no
		                * strike is waiting.
		                */
		               long    strikePending = -1L;
		               /**
		                * Entity id of the last hurled body, or -1; strike prefers it until
		                * thrownUntil passes.
		                */
		               int     thrown = -1;
		               long    thrownUntil;
		public         long    lastUse = -1000L;
		public         long    lastCastEnd = -1000L;
		public         long    lastDash = -1000L;
		public         int     chain;        // consecutive casts
		               boolean casting;
		               boolean frozen;
		               /**
		                * Position where the running cast began, compared at cast end against
		                * SuiteRules.MIN_TRAVEL.
		                */
		               Vec3    castFrom = Vec3.f_82478_;
		public         boolean speed;
		public         int     remaining;    // ticks left in Maximum Speed
		public         int     idle;         // consecutive motionless ticks (100 ends Maximum Speed)
		/**
		 * Position at the previous speed tick; the segment from here to the current position is
		 * what carve and contact work on.
		 */
		Vec3    last = Vec3.f_82478_;
		/**
		 * Tick when the next cursed energy charge is due; enter sets it to the entry tick, so the
		 * first speed tick pays at once.
		 */
		long    nextCharge;
		long    lastStrike = -1000L;
		long    lastImpact = -1000L;
		long    lastSeizeTry = -1000L;
		long    lastAirFreeze = -1000L;
		Seize   seize;
		/**
		 * Entity id to the tick it was last contact-frozen, used to space out freezes; pruned in
		 * contact once it grows past 64 entries.
		 */
		final Map<Integer, Long> contacts = new HashMap<>();
		// Last sent values, for change suppression.
		int sentFlags = -1, sentRemaining = -1, sentIdle = -1, sentGrace = -1, sentTier = -1, sentSeize = -1;
		/**
		 * Starting at -1 makes the first sync after creation see every value as changed.
		 */
		float sentMomentum = -1;
		      /**
		       * Raised by casts, air runs and dodges and clamped at SuiteRules.MAX; max marks held
		       * Max Momentum and graceUntil the tick it lapses unless use() refreshes it.
		       */
		      public double  momentum;
		      public boolean max;
		      public long    graceUntil;
	}

	/**
	 * One grab in progress. target and frame are entity ids looked up again each tick, start is
	 * the grab tick that seizeTick measures age from, and yaw fixes the direction used for the
	 * carry offsets.
	 */
	static final class Seize {
		final int   target;
		final long  start;
		final float yaw;
		boolean hurled;
		boolean frozen;
		Vec3    flight;     // per-tick velocity of the hurled body, null once it stops
		int     frame = -1; // the frame bound to the seized body, or -1
		long    settledAt = -1; // when the flight stopped
		Seize(int target, long start, float yaw) { this.target = target; this.start = start; this.yaw = yaw; }
	}

	/**
	 * Server-side states keyed by player UUID; entries are made lazily by state(), removed on
	 * logout and login, and cleared when the server stops.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	/**
	 * Creates the entry on first use, which is why read-only checks such as maxMomentum and
	 * maxSpeed call STATES.get instead.
	 */
	public static State state(ServerPlayer player) {
		return STATES.computeIfAbsent(player.m_20148_(), id -> new State());
	}

	/**
	 * On the server, true only with Max held, outside Maximum Speed, and with the technique
	 * usable; a non-server player is answered by clientMax, and only on a client level.
	 */
	public static boolean maxMomentum(Player player) {
		if (player instanceof ServerPlayer sp) {
			State s = STATES.get(sp.m_20148_());
			return s != null && s.max && !s.speed && ProjectionSettings.usable(sp);
		}
		return player != null && player.m_9236_().f_46443_ && clientMax.test(player);
	}

	/** Client-side Max Momentum check; replaced on the client. */
	public static volatile Predicate<Player> clientMax = p -> false;

	/**
	 * Only server players have state here, so any other player gets false.
	 */
	public static boolean maxSpeed(Player player) {
		if (player instanceof ServerPlayer sp) {
			State s = STATES.get(sp.m_20148_());
			return s != null && s.speed;
		}
		return false;
	}


	/**
	 * Persistent-data key holding a game time; hurt skips its dash while that time lies in the
	 * future.
	 */
	public static final String AIR_FREEZE_LOCK = "jslop_air_freeze_until";
	private static final String ADAPTED = "jslop_suite_adaptation";

	/** Persistent-data key on frames from the speed Air Freeze; holds the UUID that gets no speed bonus. */
	public static final String SPEED_FRAME = "jslop_speed_air_freeze";

	/**
	 * Upgrade level 3 while the technique is usable, else 0; dodged needs it above 0 and packet()
	 * sends it as the tier.
	 */
	public static int frameTier(Player player) { return ProjectionSettings.usable(player) ? ProjectionUpgrades.level(player, 3) : 0; }

	/**
	 * Level game time, the clock every State timestamp is measured against.
	 */
	private static long now(ServerPlayer player) { return player.m_284548_().m_46467_(); }

	/** A physical attack (skill x00 to x02) is running under the cursed technique effect. */
	private static boolean physicalAttack(ServerPlayer player) {
		// Example: skill 1901 gives 1901 % 100 = 1, so it counts; 1905 gives 5 and does not; 0
		// fails the lower bound.
		double skill = player.getPersistentData().m_128459_("skill");
		return skill >= 100.0 && skill % 100.0 <= 2.0
			&& player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	/** A Projection Sorcery cast (skill 1905) is running under the cursed technique effect. */
	private static boolean projecting(ServerPlayer player) {
		return player.getPersistentData().m_128459_("skill") == 1905.0
			&& player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	// ------------------------------------------------------------------
	// Momentum generation.
	// ------------------------------------------------------------------

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Only the END phase for server players. The branches run in order: no momentum upgrade,
		// amplified technique, unusable technique, then the active path; each one syncs.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		State state = STATES.get(player.m_20148_());
		if (!ProjectionUpgrades.momentum(player)) {
			// Without the momentum upgrade, any momentum or active mode is cut, and an inactive
			// state is resynced once every 20 ticks so clients keep current flags.
			if (state != null && (state.momentum > 0 || state.speed || state.max)) cut(player, SuiteFx.END_OTHER);
			if (state != null && player.f_19797_ % 20 == 0) sync(player, state, false);
			return;
		}
		// Amplified: leave Maximum Speed, drop Max and let momentum fade.
		if (player.m_6084_() && !player.m_5833_() && ProjectionSettings.hasTechnique(player) && !TechniqueGate.burnout(player)
				&& TechniqueGate.amplified(player)) {
			// Unlike cut, this path keeps the momentum: Max, casting and chain reset on each tick,
			// and momentum only decays by SuiteRules.DECAY once SuiteRules.DECAY_DELAY ticks pass
			// without use.
			if (state != null) {
				if (state.speed) end(player, state, SuiteFx.END_AMPLIFIED);
				if (state.seize != null) releaseSeize(player, state);
				state.max = false;
				state.casting = false;
				state.chain = 0;
				if (now(player) - state.lastUse > SuiteRules.DECAY_DELAY) state.momentum = Math.max(0, state.momentum - SuiteRules.DECAY);
				sync(player, state, false);
			}
			return;
		}
		boolean usable = player.m_6084_() && !player.m_5833_() && ProjectionSettings.usable(player);
		// Dead, spectating or unusable players lose everything through cut, with the burnout
		// reason only when the technique is present and burnt out.
		if (!usable) {
			if (state != null && (state.momentum > 0 || state.speed || state.max)) {
				boolean burnout = ProjectionSettings.hasTechnique(player) && TechniqueGate.burnout(player);
				cut(player, burnout ? SuiteFx.END_BURNOUT : SuiteFx.END_OTHER);
			}
			if (state != null && player.f_19797_ % 20 == 0) sync(player, state, false);
			return;
		}
		// State is only created on this active path, so ticking never makes entries for players
		// who cannot use the suite.
		if (state == null) state = state(player);
		long now = now(player);
		if (state.speed) speedTick(player, state, now);
		else momentumTick(player, state, now);
		sync(player, state, false);
	}

	/** While Max Momentum is held, the amplifier-1 combat cooldown cannot be applied. */
	@SubscribeEvent
	public static void cooldown(MobEffectEvent.Applicable event) {
		// Denying Applicable keeps the effect from being added; other amplifiers of the combat
		// cooldown still apply.
		MobEffectInstance instance = event.getEffectInstance();
		if (instance != null && event.getEntity() instanceof ServerPlayer player
				&& instance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
				&& instance.m_19564_() == 1
				&& maxMomentum(player)) event.setResult(Event.Result.DENY);
	}

	/** At Max Momentum, a physical hit on a target more than 2.5 blocks away dashes the attacker to it. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		// LOWEST priority, so the cancel flag is final. Checks in order: attacker is a server
		// player hitting someone else, Max Momentum with a physical skill, no Air Freeze lock,
		// target alive and without Infinity, dash cooldown passed, and a gap above
		// SuiteRules.DASH_GAP. A dash that lands counts as use and refreshes grace.
		if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
		if (!maxMomentum(player) || !physicalAttack(player)) return;
		if (player.getPersistentData().m_128454_(AIR_FREEZE_LOCK) > player.m_9236_().m_46467_()) return;
		LivingEntity target = event.getEntity();
		State state = state(player);
		long now = now(player);
		if (!target.m_6084_() || now - state.lastDash < SuiteRules.DASH_COOLDOWN || target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) return;
		if (gap(player.m_20191_(), target.m_20191_()) <= SuiteRules.DASH_GAP) return;
		if (dashTo(player, target, 0.55D)) { state.lastDash = now; use(player, state, now); }
	}

	/** Shortest distance between two boxes; 0 when they overlap or touch. */
	private static double gap(AABB a, AABB b) {
		// Separation per axis, zero when the ranges overlap. Example: a spans x 0..1 and b spans x
		// 3..4, so max(0-4, 3-1) = 2; with no y or z gap the result is 2.
		double dx = Math.max(0, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
		double dy = Math.max(0, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
		double dz = Math.max(0, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Blink to melee distance. Returns false when there is nowhere to land. */
	private static boolean dashTo(ServerPlayer player, LivingEntity target, double standoff) {
		Vec3 from = player.m_20182_();
		// Horizontal direction only, so height differences neither block the dash nor shorten the
		// stop distance.
		Vec3 dir = target.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
		double dist = dir.m_82553_();
		if (dist < 1.0e-3) return false;
		dir = dir.m_82490_(1.0D / dist);
		// Touching distance between centres plus the standoff. Example: two 0.6-wide bodies with
		// standoff 0.55 give contact 0.6 and stopAt 1.15, so a horizontal distance of 1.35 or less
		// means no dash.
		double contact = target.m_20205_() / 2.0D + player.m_20205_() / 2.0D;
		double stopAt = contact + standoff;
		// Already close enough: no dash.
		if (dist <= stopAt + 0.2D) return false;
		Vec3 dest = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_()).m_82546_(dir.m_82490_(stopAt));
		// Tries the full way, then 85%, 70% and 50%; the first fully clear path wins, so a wall
		// shortens the dash, and it fails only when even half the way is blocked.
		for (double f : new double[] { 1.0D, 0.85D, 0.7D, 0.5D }) {
			Vec3 to = from.m_165921_(dest, f);
			if (!clearPath(player, from, to)) continue;
			// atan2(-x, z) gives the yaw that faces along dir, so the player arrives looking at
			// the target.
			float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
			// X_ROT is relative, so pitch is kept while the yaw is set; motion and fall distance
			// are zeroed so the blink carries no velocity or fall damage.
			player.f_8906_.m_9780_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, player.m_146909_(),
				EnumSet.of(RelativeMovement.X_ROT));
			player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F;
			fx(player, SuiteFx.DASH, from, to, target.m_19879_(), yaw);
			return true;
		}
		return false;
	}

	/** Every step of the path must be loaded, inside the border and free of collisions. */
	private static boolean clearPath(ServerPlayer player, Vec3 from, Vec3 to) {
		// Samples every 0.25 blocks, e.g. a 2-block move gives 8 checks. The box is moved to each
		// sample and shrunk by 1e-5 so merely touching a surface does not count as a collision.
		int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 0.25D));
		for (int i = 1; i <= steps; i++) {
			Vec3 p = from.m_165921_(to, (double) i / steps);
			AABB box = player.m_20191_().m_82383_(p.m_82546_(from)).m_82406_(1.0e-5D);
			if (!player.m_284548_().m_46805_(BlockPos.m_274446_(p))
				|| !player.m_9236_().m_6857_().m_61935_(box)
				|| player.m_9236_().m_186434_(player, box).iterator().hasNext()) return false;
		}
		return true;
	}

	/** Momentum gain and decay outside Maximum Speed. */
	private static void momentumTick(ServerPlayer player, State state, long now) {
		boolean casting = projecting(player);
		boolean blocked = player.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
		// Frozen by Projection Sorcery right after casting: momentum is capped at 50 and Max is lost.
		if (blocked && !state.frozen && (state.casting || now - state.lastUse < 40) && state.momentum > 0) {
			state.momentum = Math.min(state.momentum, SuiteRules.PENALTY_KEEP);
			state.chain = 0;
			if (state.max) {
				state.max = false;
				fx(player, SuiteFx.BROKEN, player.m_20182_(), player.m_20182_(), 0, 0);
			}
		}
		// Remembered so that a freeze lasting several ticks is penalised once.
		state.frozen = blocked;
		if (casting && !blocked) {
			// Start position and tick are captured so the end-of-cast travel and duration can be
			// measured.
			if (!state.casting) { state.casting = true; state.castFrom = player.m_20182_(); state.castStart = now; }
			// A 20-tick cast adds 5 here before the end bonus.
			state.momentum += 0.25D; // gain while the cast runs
			use(player, state, now);
		} else if (state.casting) {
			state.casting = false;
			// Only casts that moved the player at least 2.5 blocks count.
			if (!blocked && player.m_20182_().m_82554_(state.castFrom) >= SuiteRules.MIN_TRAVEL) {
				// Chain grows when the previous counted cast ended within SuiteRules.CHAIN_WINDOW
				// and restarts at 1 otherwise; castGain then scales by chain and cast length.
				state.chain = now - state.lastCastEnd <= SuiteRules.CHAIN_WINDOW ? state.chain + 1 : 1;
				state.lastCastEnd = now;
				state.momentum += SuiteRules.castGain(state.chain, now - state.castStart);
				use(player, state, now);
			}
		}

		// Momentum at or past MAX is clamped. Only the transition into Max sets the grace
		// deadline, clears the running cooldown, plays the sound and sends MAXED; later ticks just
		// hold the clamp.
		if (state.momentum >= SuiteRules.MAX) {
			state.momentum = SuiteRules.MAX;
			if (!state.max) {
				state.max = true;
				state.graceUntil = now + SuiteRules.GRACE;
				var cd = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
				// Reaching Max clears a running amplifier-1 combat cooldown.
				if (cd != null && cd.m_19564_() == 1)
					player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
				player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7F, 1.9F);
				fx(player, SuiteFx.MAXED, player.m_20182_(), player.m_20182_(), 0, 0);
			}
		}
		// Grace ran out: Max drops to just below full.
		if (state.max && now > state.graceUntil) {
			state.max = false;
			// 99.99 keeps momentum just under MAX, so the next gain that adds at least 0.01, such
			// as one cast tick, re-enters Max with a new grace window.
			state.momentum = 99.99D;
		}
		// Decay after 24 ticks without use.
		if (!state.max && !casting && now - state.lastUse > SuiteRules.DECAY_DELAY) {
			state.momentum = Math.max(0, state.momentum - SuiteRules.DECAY);
			if (state.momentum == 0) state.chain = 0;
		}
	}

	/** Marks use; at Max it also refreshes the grace window. */
	private static void use(ServerPlayer player, State state, long now) {
		state.lastUse = now;
		if (!state.max) return;
		// The GRACE effect is sent only when under 140 ticks of grace remained, so refreshes early
		// in the window stay silent.
		if (state.graceUntil - now < 140) fx(player, SuiteFx.GRACE, player.m_20182_(), player.m_20182_(), 0, 0);
		state.graceUntil = now + SuiteRules.GRACE;
	}

	/** Momentum from an air run. */
	public static void airRun(ServerPlayer player, int frames) {
		// Ignored during Maximum Speed. Momentum is clamped at MAX here, but the Max flag itself
		// is set on the next momentumTick, which sees momentum at MAX. Unlike the cast path, the
		// chain is capped at SuiteRules.CHAIN_CAP.
		if (!ProjectionUpgrades.momentum(player)) return;
		State state = state(player);
		if (state.speed) return;
		long now = now(player);
		state.momentum = Math.min(SuiteRules.MAX, state.momentum + SuiteRules.airRunGain(frames));
		state.chain = now - state.lastCastEnd <= SuiteRules.CHAIN_WINDOW ? Math.min(SuiteRules.CHAIN_CAP, state.chain + 1) : 1;
		state.lastCastEnd = now;
		use(player, state, now);
	}

	public static void dodged(ServerPlayer player) {
		// Needs a frame tier above 0; the gain depends on that tier, and as with airRun, Max is
		// entered on the next momentum tick.
		int tier = frameTier(player);
		if (tier <= 0 || !ProjectionUpgrades.momentum(player)) return;
		State state = state(player);
		if (state.speed) return;
		long now = now(player);
		state.momentum = Math.min(SuiteRules.MAX, state.momentum + SuiteRules.dodgeGain(tier));
		use(player, state, now);
	}

	// ------------------------------------------------------------------
	// Hit routing.
	// ------------------------------------------------------------------

	/** At Maximum Speed the player ignores fall and explosion damage; against a Mahoraga helmet, the
	    stored adaptation to this source is capped at 1. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void attacked(LivingAttackEvent event) {
		if (event.getEntity() instanceof ServerPlayer protectedPlayer && maxSpeed(protectedPlayer)
				&& (event.getSource().m_276093_(DamageTypes.f_268612_) || event.getSource().m_269533_(DamageTypeTags.f_268549_))) {
			event.setCanceled(true); return;
		}
		// The remaining checks cap a Mahoraga helmet's stored adaptation for hits from a player in
		// Maximum Speed or usable Max.
		if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
		State state = STATES.get(player.m_20148_());
		if (state == null || (!state.speed && !(state.max && ProjectionSettings.usable(player)))) return;
		ItemStack helmet = event.getEntity().m_6844_(EquipmentSlot.HEAD);
		if (!helmet.m_150930_(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get())
				&& !helmet.m_150930_(JujutsucraftModItems.MAHORAGA_BODY_HELMET.get())) return;
		// The tag key is the damage source's string form, so the cap only matches entries stored
		// under that same text.
		String sourceId = String.valueOf(event.getSource());
		CompoundTag data = helmet.m_41784_();
		if (data.m_128459_(sourceId) > 1) data.m_128347_(sourceId, 1);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void speedDamage(LivingHurtEvent event) {
		// HIGH priority, so the LOW adapt and LOWEST strikeLanded handlers see the scaled amount.
		// A frame hit counts only when the frame came from the speed Air Freeze and the victim is
		// not the entity whose UUID the frame stores.
		if (event.isCanceled()) return;
		Entity source = event.getSource().m_7639_();
		boolean speedHit;
		if (source instanceof ServerPlayer player) {
			State state = STATES.get(player.m_20148_());
			speedHit = event.getEntity() != player && state != null && state.speed;
		} else {
			speedHit = source instanceof FrameEntity frame && speedFrame(frame)
				&& !event.getEntity().m_20149_().equals(frame.getPersistentData().m_128461_(SPEED_FRAME));
		}
		if (speedHit) event.setAmount((float) (event.getAmount() * SuiteRules.SPEED_DAMAGE));
	}

	/** A strike that lands within its window costs 60 ticks of Maximum Speed. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void strikeLanded(LivingHurtEvent event) {
		// Only the first positive, uncancelled hit by the player inside the window is charged;
		// strikePending is cleared so later hits in that window cost nothing.
		if (event.isCanceled() || event.getAmount() <= 0.0F
			|| !(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
		State state = STATES.get(player.m_20148_());
		if (state == null || !state.speed || state.strikePending < 0 || now(player) > state.strikePending) return;
		state.strikePending = -1L;
		// Floored at 1, so a costly strike never ends the mode here; the next speed tick
		// decrements to 0 and ends it with the time-up reason.
		state.remaining = Math.max(1, state.remaining - SuiteRules.STRIKE_COST);
	}

	/**
	 * Hits during Max Momentum or Maximum Speed on a Mahoraga helmet wearer are reduced by the stored
	 * adaptation, which grows by 0.1 per hit up to 1. Skipped while the wearer's helmet is on cooldown.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void adapt(LivingHurtEvent event) {
		// Applies to hits from a player in Maximum Speed or usable Max on a Mahoraga helmet
		// wearer. Example: a stored 0.4 multiplies damage by 0.8 and then stores 0.5; after ten
		// hits the value stays at 1 and damage is halved.
		if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
		State state = STATES.get(player.m_20148_());
		if (state == null || (!state.speed && !(state.max && ProjectionSettings.usable(player)))) return;
		LivingEntity target = event.getEntity();
		ItemStack helmet = target.m_6844_(EquipmentSlot.HEAD);
		boolean trophy = helmet.m_150930_(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get())
			|| helmet.m_150930_(JujutsucraftModItems.MAHORAGA_BODY_HELMET.get());
		if (!trophy || target instanceof Player wearer && wearer.m_36335_().m_41519_(helmet.m_41720_())) return;
		CompoundTag data = helmet.m_41784_();
		double mark = Math.min(1.0D, data.m_128459_(ADAPTED));
		event.setAmount((float) (event.getAmount() * (1.0D - 0.50D * mark)));
		// The start message goes only to server-player wearers, and only on the first adapted hit,
		// when the stored value is still 0.
		if (mark == 0.0D && target instanceof ServerPlayer wearer)
			wearer.m_5661_(Component.m_237115_("jujutsu.message.adaptation_start").m_130946_(" - Maximum Speed"), false);
		data.m_128347_(ADAPTED, Math.min(1.0D, mark + 0.10D));
	}

	/**
	 * Reads the same helmet value as adapt, capped at 1 so callers see a fraction from 0 to 1.
	 */
	public static double adaptation(LivingEntity target) { return Math.min(1.0D, target.m_6844_(EquipmentSlot.HEAD).m_41784_().m_128459_(ADAPTED)); }
	private static boolean infinity(LivingEntity entity) { return entity.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()); }

	/**
	 * Matches the registry path only, so these three ids are skipped under any namespace.
	 */
	private static boolean ignorable(LivingEntity entity) {
		ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return kind != null && (kind.m_135815_().equals("frame")
			|| kind.m_135815_().equals("domain_expansion_entity")
			|| kind.m_135815_().equals("entity_projection_sorcery"));
	}

	/**
	 * Besides being alive, visible and not one of the ignorable kinds, the target needs a zero
	 * "select" value and jujutsucraft's attack logic must allow the player to hit it.
	 */
	private static boolean hostile(ServerPlayer player, LivingEntity target) {
		return target != player && target.m_6084_() && !target.m_5833_()
			&& !ignorable(target)
			&& target.getPersistentData().m_128459_("select") == 0.0D
			&& LogicAttackProcedure.execute(player.m_9236_(), player, target);
	}

	// ------------------------------------------------------------------
	// Input.
	// ------------------------------------------------------------------

	/** Actions: 0 toggles Maximum Speed, 1 strike, 2 seize, 4 Air Freeze; anything else resyncs. */
	public static void input(ServerPlayer player, int action) {
		// State is created even when the action is then refused; action 3, like any unknown code,
		// only forces a resync.
		State state = state(player);
		switch (action) {
			case 0 -> { if (state.speed) end(player, state, SuiteFx.END_RELEASED); else enter(player, state); }
			case 1 -> strike(player, state);
			case 2 -> seize(player, state);
			case 4 -> airFreeze(player, state);
			default -> sync(player, state, true);
		}
	}

	/** The block above the head sees the sky, and at least six of eight points around it, three blocks
	    out and one block up, do too. */
	public static boolean openSky(Level level, Vec3 eye) {
		// The eight points lie every 45 degrees on a 3-block circle, one block above the eye.
		// Example: a wall covering three of them leaves 5 open, so the check fails.
		BlockPos head = BlockPos.m_274446_(eye);
		if (!level.m_45527_(head.m_7494_())) return false;
		int open = 0;
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4.0D;
			if (level.m_45527_(BlockPos.m_274561_(eye.f_82479_ + Math.cos(angle) * 3.0D,
					eye.f_82480_ + 1.0D, eye.f_82481_ + Math.sin(angle) * 3.0D))) open++;
		}
		return open >= 6;
	}

	/**
	 * Deny reasons are tested in order and the first one wins. pay is only a check here; the first
	 * charge happens on the first speed tick, because nextCharge is set to now.
	 */
	private static void enter(ServerPlayer player, State state) {
		int deny = -1;
		if (!ProjectionSettings.hasTechnique(player)) deny = SuiteFx.NO_TECHNIQUE;
		else if (TechniqueGate.burnout(player)) deny = SuiteFx.BURNOUT;
		else if (TechniqueGate.amplified(player)) deny = SuiteFx.AMPLIFIED;
		else if (!ProjectionSettings.usable(player)) deny = SuiteFx.BURNOUT;
		else if (!ProjectionUpgrades.momentum(player)) deny = SuiteFx.LOCKED;
		else if (!state.max) deny = SuiteFx.NOT_MAX;
		else if (!openSky(player.m_9236_(), player.m_146892_())) deny = SuiteFx.NO_SKY;
		else if (!pay(player, SuiteRules.CE_PER_SECOND, false)) deny = SuiteFx.NO_CE;
		if (deny >= 0) { fx(player, SuiteFx.DENIED, player.m_20182_(), player.m_20182_(), deny, 0); return; }

		// Interrupt a running Projection Sorcery cast.
		if (projecting(player)) { AlternateProjection.interruptForDodge(player); player.getPersistentData().m_128347_("skill", 0.0D); player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()); }
		long now = now(player);
		// Entering spends all momentum and Max and clears the chain, any seize and the contact
		// history.
		state.momentum = 0; state.max = false; state.chain = 0; state.speed = true;
		state.remaining = SuiteRules.DURATION; state.idle = 0;
		state.last = player.m_20182_(); state.nextCharge = now;
		state.seize = null; state.contacts.clear();
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
			SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8F, 1.6F);
		fx(player, SuiteFx.ENTER, player.m_20182_(), player.m_20182_(), 0, 0);
		sync(player, state, true);
	}

	/** reason is sent with the end effect: 0 toggled, 1 time up, 2 idle, 3 out of cursed energy. */
	private static void end(ServerPlayer player, State state, int reason) {
		// Does nothing when not in Maximum Speed, so cut and the tick branches can call it freely.
		// lastUse is stamped so the amplified branch waits the decay delay after exit.
		if (!state.speed) return;
		state.speed = false; state.remaining = 0; state.idle = 0;
		if (state.seize != null) releaseSeize(player, state);
		state.lastUse = now(player);
		// Stuck inside something: move to the nearest free spot.
		if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82406_(1.0e-3D))) {
			ProjectionTerrain.Result escaped = ProjectionTerrain.escape(player.m_20185_(), player.m_20186_(), player.m_20189_(),
				(x, y, z) -> {
					AABB shifted = player.m_20191_()
						.m_82386_(x - player.m_20185_(), y - player.m_20186_(), z - player.m_20189_()).m_82406_(1.0e-5D);
					return player.m_9236_().m_45756_(player, shifted);
				});
			if (!escaped.blocked()) player.f_8906_.m_9780_(escaped.x(), escaped.y(), escaped.z(), player.m_146908_(), player.m_146909_(),
				EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
		}
		// Fall distance is zeroed on every speed tick and once more here, so leaving the mode
		// mid-air starts the fall count fresh.
		player.f_19789_ = 0.0F;
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
			SoundEvents.f_11738_, SoundSource.PLAYERS, 0.7F, 1.4F);
		fx(player, SuiteFx.EXIT, player.m_20182_(), player.m_20182_(), reason, 0);
		sync(player, state, true);
	}

	/**
	 * Each tick runs in order: cancel casts, zero fall distance, charge cursed energy, count down,
	 * track idleness, carve and freeze along the moved segment, advance the seize, then check the
	 * end conditions.
	 */
	private static void speedTick(ServerPlayer player, State state, long now) {
		// Projection Sorcery casts are interrupted while in Maximum Speed.
		if (projecting(player)) { AlternateProjection.interruptForDodge(player); player.getPersistentData().m_128347_("skill", 0.0D); player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()); }

		player.f_19789_ = 0.0F;
		if (now >= state.nextCharge) {
			// A failed charge ends the mode at once and skips the rest of the tick.
			if (!pay(player, SuiteRules.CE_PER_SECOND, true)) { end(player, state, SuiteFx.END_CE); return; }
			state.nextCharge = now + 20;
		}
		state.remaining--;
		Vec3 here = player.m_20182_();
		Vec3 delta = here.m_82546_(state.last);
		// Moving, or carrying a seized body, counts as activity.
		boolean consciousSteering = delta.m_82553_() > 0.12D || state.seize != null;
		// Any tick without movement above 0.12 blocks, and without a seize, adds one to idle;
		// moving or carrying resets it.
		state.idle = consciousSteering ? 0 : state.idle + 1;
		// Only moves between 0.02 blocks (the square root of 4e-4) and 16 blocks are carved and
		// checked, so standing still costs nothing and jumps of 16 or more blocks do not tunnel
		// across the gap.
		if (delta.m_82556_() > 4.0e-4D && delta.m_82553_() < 16.0D) {
			carve(player, state, state.last, here, now);
			contact(player, state, state.last, here, now);
		}
		state.last = here;
		if (state.seize != null) seizeTick(player, state, now);

		// Running out of time is checked before idleness, so when both hold, the time-up reason is
		// sent.
		if (state.remaining <= 0) end(player, state, SuiteFx.END_TIME);
		else if (state.idle >= SuiteRules.IDLE_LIMIT) end(player, state, SuiteFx.END_STILL);
	}

	/** Checks the cursed energy for {@code cost} and, with {@code commit}, spends it. Creative is free. */
	private static boolean pay(ServerPlayer player, double cost, boolean commit) {
		// A pending negative change in cursed energy already counts against the pool. Example:
		// power 100, pending -20 and factor 1.5 leave 70 available; a cost of 10 needs 15 and
		// passes.
		if (player.m_7500_()) return true;
		var capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
		if (capability == null) return false;
		double factor = PlayerProgression.costFactor(player);
		// A pending negative change already counts against the pool.
		double available = capability.PlayerCursePower + Math.min(0.0D, capability.PlayerCursePowerChange) * factor;
		if (available < cost * factor) return false;
		if (commit) {
			capability.PlayerCursePowerChange -= cost;
			capability.syncPlayerVariables(player);
		}
		return true;
	}

	// ------------------------------------------------------------------
	// Choreography.
	// ------------------------------------------------------------------

	/** Freezes hostiles near the travelled path with Projection Sorcery, at most once per 40 ticks each. */
	private static void contact(ServerPlayer player, State state, Vec3 from, Vec3 to, long now) {
		// A coarse box around the segment, raised one block and grown by radius+1, finds
		// candidates; the exact test is distance from the segment to body centre within radius
		// plus half the body width. Hits lose their motion and get a Projection Sorcery freeze
		// lasting SuiteRules.CONTACT_FREEZE ticks.
		double radius = SuiteRules.CONTACT_RADIUS;
		Vec3 a = from.m_82520_(0, 1, 0), b = to.m_82520_(0, 1, 0);
		int seized = state.seize == null ? -1 : state.seize.target;
		for (LivingEntity victim : player.m_9236_().m_45976_(LivingEntity.class,
				new AABB(a, b).m_82400_(radius + 1.0D))) {
			// The seized body is not a contact.
			if (victim.m_19879_() == seized) continue;
			if (!hostile(player, victim) || infinity(victim)) continue;
			// Already-frozen bodies are left alone, so a running freeze is not restarted by
			// another contact.
			if (victim.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get())) continue;
			Long last = state.contacts.get(victim.m_19879_());
			if (last != null && now - last < SuiteRules.CONTACT_FREEZE) continue;
			Vec3 body = victim.m_20182_().m_82520_(0, victim.m_20206_() / 2.0F, 0);
			if (segmentDistance(a, b, body) > radius + victim.m_20205_() / 2.0F) continue;
			state.contacts.put(victim.m_19879_(), now);
			victim.m_20256_(Vec3.f_82478_);
			victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), SuiteRules.CONTACT_FREEZE, 0, false, false));
			fx(player, SuiteFx.CONTACT, body, body, victim.m_19879_(), 0);
		}
		// Pruning runs only past 64 entries and drops those whose freeze spacing has already
		// passed.
		if (state.contacts.size() > 64) state.contacts.entrySet().removeIf(e -> now - e.getValue() > SuiteRules.CONTACT_FREEZE);
	}

	private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 ab = b.m_82546_(a);
		double lengthSq = ab.m_82556_();
		// The projection is clamped to the segment. Example: a=(0,0,0), b=(4,0,0), p=(6,3,0) gives
		// t=24/16=1.5, clamped to 1, so the closest point is (4,0,0) and the distance is about
		// 3.61. A zero-length segment uses a.
		double t = lengthSq < 1.0e-9D ? 0.0D : Math.max(0, Math.min(1, p.m_82546_(a).m_82526_(ab) / lengthSq));
		return a.m_82549_(ab.m_82490_(t)).m_82554_(p);
	}

	/**
	 * When the swept body box runs into solid blocks, cuts a rounded tunnel along the path and sends
	 * the cut blocks to nearby clients.
	 */
	private static void carve(ServerPlayer player, State state, Vec3 from, Vec3 to, long now) {
		ServerLevel level = player.m_284548_();
		// Union of the body box at the previous and current positions, grown by 0.25. The scan
		// below starts 0.05 up, so the floor under the feet does not count as a collision, and
		// carving only runs when a solid block is actually inside.
		AABB path = player.m_20191_()
			.m_82383_(from.m_82546_(player.m_20182_())).m_82367_(player.m_20191_()).m_82400_(0.25D);
		boolean occupied = false;
		for (BlockPos occupiedPos : BlockPos.m_121940_(BlockPos.m_274561_(path.f_82288_, path.f_82289_ + 0.05D, path.f_82290_),
				BlockPos.m_274561_(path.f_82291_, path.f_82292_, path.f_82293_))) {
			BlockState occupiedState = level.m_8055_(occupiedPos);
			if (!occupiedState.m_60795_() && !occupiedState.m_60812_(level, occupiedPos).m_83281_()) { occupied = true; break; }
		}
		if (!occupied) return;
		// Nothing below the lower foot height is cut.
		double r = SuiteRules.CARVE_RADIUS;
		// Spheres never reach below the lower of the two foot heights plus 0.05, so the floor
		// being stood on is kept.
		double floor = Math.min(from.f_82480_, to.f_82480_) + 0.05D;
		ArrayList<Long> released = new ArrayList<>();
		ArrayList<Integer> passable = new ArrayList<>();
		Vec3 span = to.m_82546_(from);
		// Sphere centres sit every 0.8 blocks at one block above the path. Example: a 2-block move
		// gives 3 steps and 4 centres.
		int steps = Math.max(1, (int) Math.ceil(span.m_82553_() / 0.8D));
		HashSet<Long> seen = new HashSet<>();
		for (int i = 0; i <= steps; i++) {
			Vec3 center = from.m_165921_(to, (double) i / steps).m_82520_(0, 1, 0);
			for (int x = (int) Math.floor(center.f_82479_ - r); x <= (int) Math.floor(center.f_82479_ + r); x++)
			for (int y = (int) Math.floor(floor); y <= (int) Math.floor(center.f_82480_ + r); y++)
			for (int z = (int) Math.floor(center.f_82481_ - r); z <= (int) Math.floor(center.f_82481_ + r); z++) {
				double dx = x + 0.5D - center.f_82479_;
				// Scaling dy by 0.8 lets the shape reach 1.25 times as far vertically as
				// horizontally.
				double dy = (y + 0.5D - center.f_82480_) * 0.8D; // oval: reaches further up and down
				double dz = z + 0.5D - center.f_82481_;
				if (dx * dx + dy * dy + dz * dz > r * r) continue;
				BlockPos hit = new BlockPos(x, y, z);
				// Packed positions deduplicate blocks that lie in overlapping spheres.
				if (!seen.add(hit.m_121878_())) continue;
				BlockState stateAtHit = level.m_8055_(hit);
				if (stateAtHit.m_60795_()) continue;
				// Blocks past the first 192 are still cut but not listed; each listed entry keeps
				// the id of the state before cutting, so clients can show what was removed.
				if (cut(level, hit, player) && released.size() < 192) {
					released.add(hit.m_121878_());
					passable.add(Block.m_49956_(stateAtHit));
				}
			}
		}
		if (released.isEmpty()) return;
		// Sound and the impact effect are limited to once every 4 ticks, while the terrain packet
		// goes out on every tick that cuts.
		if (now - state.lastImpact >= 4L) {
			state.lastImpact = now;
			level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 1.35F + player.m_217043_().m_188501_() * 0.2F);
			fx(player, SuiteFx.IMPACT, from, to, released.size(), 0);
		}
		long[] positions = released.stream().mapToLong(Long::longValue).toArray();
		int[] states = passable.stream().mapToInt(Integer::intValue).toArray();
		ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
			new PacketSuiteTerrain(from, to, positions, states));
	}

	// ------------------------------------------------------------------
	// Strike.
	// ------------------------------------------------------------------

	private static final TagKey<Block> BARRIER =
		TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("jujutsucraft:barrier"));

	/** Breaks one block as the owner would, leaving its fluid; refuses protected or unbreakable blocks. */
	public static boolean cut(ServerLevel level, BlockPos pos, ServerPlayer owner) {
		// Refuses air, fluid without a collision shape, negative hardness, the barrier tag, block
		// entities, positions outside the border, a disabled game rule, and the block's or level's
		// permission checks for the owner.
		BlockState stateAtPos = level.m_8055_(pos);
		if (stateAtPos.m_60795_() || (!stateAtPos.m_60819_().m_76178_() && stateAtPos.m_60812_(level, pos).m_83281_())) return false;
		if (stateAtPos.m_60800_(level, pos) < 0.0F || stateAtPos.m_204336_(BARRIER)
				|| level.m_7702_(pos) != null || !level.m_6857_().m_61937_(pos)
				|| !level.m_46469_().m_46207_(GameRules.f_46132_)
				|| !stateAtPos.canEntityDestroy(level, pos, owner) || !level.m_7966_(owner, pos)
				|| !owner.m_36326_()) return false;
		// A cancelled Forge break event refuses the cut.
		if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, stateAtPos, owner))) return false;
		if (ForgeEventFactory.onEntityDestroyBlock(owner, pos, stateAtPos))
			return level.m_7731_(pos, stateAtPos.m_60819_().m_76188_(), 3);
		return false;
	}

	/** Picks the hostile in reach that best matches the look direction, scored by distance and facing. */
	private static LivingEntity pick(ServerPlayer player, double reach) {
		// Score is surface distance plus 6 times (1 - facing). Example: 3 blocks away at facing
		// 0.9 scores 3.6 and beats 2 blocks at facing 0.6, which scores 4.4.
		Vec3 eye = player.m_146892_(), look = player.m_20154_();
		LivingEntity best = null; double bestScore = Double.MAX_VALUE;
		for (LivingEntity candidate : player.m_9236_().m_45976_(LivingEntity.class,
				player.m_20191_().m_82400_(reach + 2.0D))) {
			if (!hostile(player, candidate)) continue;
			Vec3 body = candidate.m_20182_().m_82520_(0, candidate.m_20206_() / 2.0F, 0);
			Vec3 toBody = body.m_82546_(eye);
			// Distance to the surface, not the center.
			double distance = Math.max(0.0D, toBody.m_82553_() - candidate.m_20205_() / 2.0F);
			if (distance > reach) continue;
			Vec3 alongRay = eye.m_82549_(look.m_82490_(Math.max(0.0D, toBody.m_82526_(look))));
			// Facing is measured to the point of a box grown by 1.1 nearest the look ray, so wide
			// or near targets count as faced more easily than their centres would.
			AABB interpolatedBody = candidate.m_20191_().m_82400_(1.10D);
			Vec3 body3D = new Vec3(Mth.m_14008_(alongRay.f_82479_, interpolatedBody.f_82288_, interpolatedBody.f_82291_),
				Mth.m_14008_(alongRay.f_82480_, interpolatedBody.f_82289_, interpolatedBody.f_82292_),
				Mth.m_14008_(alongRay.f_82481_, interpolatedBody.f_82290_, interpolatedBody.f_82293_));
			Vec3 projectedSurfaceVector = body3D.m_82546_(eye);
			double facing = projectedSurfaceVector.m_82556_() < 1.0e-6D ? 1.0D : projectedSurfaceVector.m_82541_().m_82526_(look);
			// A poorly faced candidate is still allowed when within SuiteRules.PICK_CLOSE.
			if (facing < SuiteRules.PICK_FACING && distance > SuiteRules.PICK_CLOSE) continue;
			double score = distance + (1.0D - facing) * 6.0D;
			if (score < bestScore) { bestScore = score; best = candidate; }
		}
		return best;
	}

	private static void strike(ServerPlayer player, State state) {
		long now = now(player);
		// Refused outside Maximum Speed, while carrying a body not yet hurled, during the strike
		// cooldown, or while Air Freeze runs. The cooldown is stamped even when no target is
		// found.
		if (!state.speed || (state.seize != null && !state.seize.hurled) || now - state.lastStrike < SuiteRules.STRIKE_COOLDOWN
				|| airFreezing(player)) return;
		state.lastStrike = now;
		LivingEntity target = thrown(player, state, now);
		if (target == null) target = pick(player, SuiteRules.STRIKE_REACH);
		// Striking the seized target after its hurl ends the seize, so seizeTick stops steering
		// it.
		if (target != null && state.seize != null && target.m_19879_() == state.seize.target) { state.seize = null; sync(player, state, true); }
		if (target != null && target.m_19879_() == state.thrown)
			target.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get()); // striking the thrown body ends its freeze
		// Targets without Infinity and more than 1.4 blocks away are closed in on: grounded ones,
		// other than the thrown body, get the horizontal dash, and airborne or thrown ones get
		// dashToAir.
		if (target != null && !infinity(target) && gap(player.m_20191_(), target.m_20191_()) > 1.4D) {
			if (target.m_20096_() && target.m_19879_() != state.thrown) dashTo(player, target, 0.45D);
			else dashToAir(player, target);
		}
		if (target != null) aimAt(player, target);
		// With no target, the effect is aimed 2.6 blocks ahead of the eye.
		Vec3 at = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5D, 0)
			: player.m_146892_().m_82549_(player.m_20154_().m_82490_(2.6D));
		// A hit landing within 14 ticks is charged in strikeLanded.
		state.strikePending = now + SuiteRules.STRIKE_LAND_WINDOW;
		jjcDefaultAttack(player);
		fx(player, SuiteFx.STRIKE, player.m_20182_(), at, target == null ? -1 : target.m_19879_(), player.m_146908_());
		state.idle = 0;
	}

	/** The recently thrown body, if it is alive, within 32 blocks and roughly in front of the player. */
	private static LivingEntity thrown(ServerPlayer player, State state, long now) {
		// The thrown body counts only until thrownUntil.
		if (state.thrown < 0 || now > state.thrownUntil) return null;
		if (!(player.m_9236_().m_6815_(state.thrown) instanceof LivingEntity living) || !living.m_6084_() || infinity(living)) return null;
		Vec3 direction = living.m_20182_().m_82520_(0, living.m_20206_() / 2.0F, 0).m_82546_(player.m_146892_());
		if (direction.m_82553_() > SuiteRules.THROWN_REACH) return null;
		// A dot product of at least 0.10 means within about 84 degrees of the look direction; a
		// body almost at the eye passes without the test.
		if (direction.m_82556_() >= 1.0e-6D && direction.m_82541_().m_82526_(player.m_20154_()) < 0.10D) return null;
		return living;
	}

	/** Blink to an airborne target, with the eye placed near its chest. */
	private static boolean dashToAir(ServerPlayer player, LivingEntity target) {
		Vec3 from = player.m_20182_();
		// Aims at 55% of the target's height and stops the eye contact+0.6 short of it along the
		// eye-to-chest line; the feet position is the eye position minus eye height.
		Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55D, 0);
		Vec3 dir = center.m_82546_(player.m_146892_());
		double dist = dir.m_82553_();
		if (dist < 1.0e-3D) return false;
		double contact = target.m_20205_() / 2.0D + player.m_20205_() / 2.0D + 0.6D;
		Vec3 eyeDest = center.m_82546_(dir.m_82490_(1.0D / dist).m_82490_(contact));
		Vec3 dest = eyeDest.m_82492_(0, player.m_20192_(), 0);
		if (dest.f_82480_ < target.m_20186_()) dest = new Vec3(dest.f_82479_, target.m_20186_(), dest.f_82481_); // never below the target's feet
		for (double f : new double[] { 1.0D, 0.85D, 0.7D, 0.5D }) {
			Vec3 to = from.m_165921_(dest, f);
			if (!clearPath(player, from, to)) continue;
			float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
			// No relative flags, so yaw and pitch are both set outright along with the position.
			player.f_8906_.m_9780_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, player.m_146909_(), EnumSet.noneOf(RelativeMovement.class));
			player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F;
			fx(player, SuiteFx.DASH, from, to, target.m_19879_(), yaw);
			return true;
		}
		return false;
	}

	private static void aimAt(ServerPlayer player, LivingEntity target) {
		// Pitch is the negated angle above horizontal, since positive pitch looks down; the
		// in-place teleport sends the new rotation to the client, and the setters update the
		// server copy, head and body.
		Vec3 dir = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55D, 0).m_82546_(player.m_146892_());
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
		float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
		player.f_8906_.m_9780_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch, EnumSet.noneOf(RelativeMovement.class));
		player.m_146922_(yaw); player.m_146926_(pitch); player.m_5616_(yaw); player.f_20883_ = yaw;
	}

	/** Starts jujutsucraft's basic attack (skill 1900) with a cooldown from attack speed. */
	private static void jjcDefaultAttack(ServerPlayer player) {
		// Cooldown starts at 20 ticks, is halved with the Sukuna chestplate, and grows by 20 per
		// point of attack speed below 1.7. Example: attack speed 1.6 without the chestplate gives
		// 20 + 20 * 0.1 = 22.
		CompoundTag data = player.getPersistentData();
		ResetCounterProcedure.execute(player);
		data.m_128379_("PRESS_Z", false);
		double cooldown = 20.0D;
		if (player.m_6844_(EquipmentSlot.CHEST).m_150930_(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get())) cooldown *= 0.5D;
		AttributeInstance speed = player.m_21051_(Attributes.f_22283_);
		if (speed != null) cooldown += 20.0D * Math.max(1.7D - speed.m_22135_(), 0.0D);
		data.m_128347_("COOLDOWN_TICKS", Math.round(cooldown));
		data.m_128347_("skill", 1900.0D);
		// Removing then re-adding restarts the effect with an unlimited duration, so the skill
		// runs from its start.
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
	}

	/** Persistent-data keys overwritten by jjcAttack and restored afterwards. */
	private static final String[] ATTACK_KEYS = { "Damage", "Range", "knockback", "effect", "projectile_type",
		"x_knockback", "y_knockback", "z_knockback", "KnockbackFix", "cnt6" };

	/** Runs jujutsucraft's range attack at a point with temporary attack data, then restores the data.
	    Entities under Infinity keep the motion they had before the attack. */
	private static void jjcAttack(ServerPlayer player, Vec3 at, double damage, double range, double knockback) {
		// All ATTACK_KEYS and the attack flag are saved, zeroed, set for this attack, and restored
		// in finally even if the procedure throws. Entities under Infinity within range+2 get
		// their earlier motion back afterwards.
		CompoundTag data = player.getPersistentData();
		HashMap<String, Double> saved = new HashMap<>();
		for (String key : ATTACK_KEYS) saved.put(key, data.m_128459_(key));
		boolean attack = data.m_128471_("attack");
		HashMap<LivingEntity, Vec3> infinityMotion = new HashMap<>();
		for (LivingEntity living : player.m_9236_().m_45976_(LivingEntity.class,
				new AABB(at, at).m_82400_(range + 2.0D)))
			if (infinity(living)) infinityMotion.put(living, living.m_20184_());
		try {
			for (String key : ATTACK_KEYS) data.m_128347_(key, 0);
			data.m_128347_("Damage", damage);
			data.m_128347_("Range", range);
			data.m_128347_("knockback", knockback);
			data.m_128347_("effect", 5.0D);
			data.m_128347_("projectile_type", 1.0D);
			data.m_128379_("attack", true);
			RangeAttackProcedure.execute(player.m_9236_(), at.f_82479_, at.f_82480_, at.f_82481_, player);
		} finally {
			for (var entry : saved.entrySet()) data.m_128347_(entry.getKey(), entry.getValue());
			data.m_128379_("attack", attack);
			for (var entry : infinityMotion.entrySet()) {
				entry.getKey().m_20256_(entry.getValue()); entry.getKey().f_19864_ = true;
			}
		}
	}

	/** A frame spawned by the speed Air Freeze. */
	static boolean speedFrame(FrameEntity frame) {
		// Any non-empty string under SPEED_FRAME marks the frame; speedDamage uses the value to
		// spare that UUID.
		return !frame.getPersistentData().m_128461_(SPEED_FRAME).isEmpty();
	}

	// ── Air Freeze ──
	/** Air Freeze (skill 1910) is running under the cursed technique effect. */
	private static boolean airFreezing(ServerPlayer player) {
		double skill = player.getPersistentData().m_128459_("skill");
		return skill == 1910.0D && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	/** Within 16 ticks of the last Air Freeze. */
	public static boolean speedAirFreeze(ServerPlayer player) {
		State state = STATES.get(player.m_20148_());
		// True within SuiteRules.AIR_FREEZE_WINDOW ticks of the last Air Freeze, counting that
		// tick.
		return state != null && now(player) - state.lastAirFreeze <= SuiteRules.AIR_FREEZE_WINDOW;
	}

	public static int airFreezeCooldown(ServerPlayer player) {
		State state = STATES.get(player.m_20148_());
		// Ticks left until Air Freeze is ready again, never negative; 0 for players without state.
		return state == null ? 0 : (int) Math.max(0L, SuiteRules.AIR_FREEZE_COOLDOWN - (now(player) - state.lastAirFreeze));
	}

	private static void airFreeze(ServerPlayer player, State state) {
		long now = now(player);
		// Same refusals as strike, with its own cooldown; the time is stamped only after both
		// checks pass.
		if (!state.speed || (state.seize != null && !state.seize.hurled) || airFreezing(player)) return;
		if (now - state.lastAirFreeze < SuiteRules.AIR_FREEZE_COOLDOWN) return;
		state.lastAirFreeze = now;
		// Drop any pending strike charge.
		state.strikePending = -1L;
		// The cost is floored at 1, as with strikes, so running out of time ends the mode on the
		// next tick instead of here.
		state.remaining = Math.max(1, state.remaining - SuiteRules.AIR_FREEZE_COST);
		CompoundTag data = player.getPersistentData();
		ResetCounterProcedure.execute(player);
		data.m_128379_("PRESS_Z", false);
		// Setting skill 1910 and restarting the cursed technique effect starts the Air Freeze
		// skill, which airFreezing then detects.
		data.m_128347_("skill", 1910.0D);
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
		state.idle = 0;
		fx(player, SuiteFx.AIR_FREEZE, player.m_20182_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(3.0D)), 60, player.m_146908_());
		sync(player, state, true);
	}

	// ------------------------------------------------------------------
	// Seize: grab a target, carry it briefly, then hurl it.
	// ------------------------------------------------------------------

	private static void seize(ServerPlayer player, State state) {
		// Attempts are spaced at least 8 ticks apart, misses included, and only one seize can run
		// at a time.
		long now = now(player);
		if (!state.speed || state.seize != null || now - state.lastSeizeTry < 8L
				|| airFreezing(player)) return;
		state.lastSeizeTry = now;
		LivingEntity victim = pick(player, SuiteRules.SEIZE_REACH);
		if (victim != null && infinity(victim)) { fx(player, SuiteFx.DENIED, player.m_20182_(), victim.m_20182_(), SuiteFx.INFINITY, 0); return; }
		if (victim == null) { fx(player, SuiteFx.WHIFF, player.m_20182_(), player.m_20182_(), SuiteFx.NO_TARGET, player.m_146908_()); return; }
		// Time is charged only once a target without Infinity is found.
		state.remaining = Math.max(1, state.remaining - SuiteRules.SEIZE_COST);
		if (gap(player.m_20191_(), victim.m_20191_()) > 1.2D) dashTo(player, victim, 0.35D);
		victim.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
		// The old freeze is removed first so a fresh 121-tick one starts, covering the carry.
		victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 121, 0, false, false));
		// Yaw from the player toward the victim.
		Vec3 facing = victim.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
		float yaw = facing.m_82556_() < 1.0e-4D ? player.m_146908_() : (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
		state.seize = new Seize(victim.m_19879_(), now, yaw);
		// A frame already bound to the body is carried with it and held by seizeTick.
		FrameEntity cargo = frameOf(victim);
		state.seize.frame = cargo == null ? -1 : cargo.m_19879_();
		state.idle = 0;
		player.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
			SoundEvents.f_12316_, SoundSource.PLAYERS, 1.1F, 0.7F);
		fx(player, SuiteFx.SEIZE, player.m_20182_(), victim.m_20182_(), victim.m_19879_(), yaw);
		sync(player, state, true);
	}

	/**
	 * Phases follow the seize age: carried until SuiteRules.SEIZE_HURL, hurled once, flown until
	 * age 31, a stall or a block, then settled; SuiteRules.SEIZE_FREEZE ticks after settling the
	 * body is released. A dead or missing body just clears the seize.
	 */
	private static void seizeTick(ServerPlayer player, State state, long now) {
		Seize seize = state.seize;
		Entity victim = player.m_9236_().m_6815_(seize.target);
		long age = now - seize.start;
		if (victim instanceof LivingEntity living && living.m_6084_()) {
			FrameEntity cargo = seize.frame >= 0 && player.m_9236_().m_6815_(seize.frame) instanceof FrameEntity f && f.m_6084_() ? f : null;
			// Hold the frame's cnt1 counter at zero while the seize lasts.
			if (cargo != null) cargo.getPersistentData().m_128347_("cnt1", 0);
			if (seize.settledAt >= 0) {
				if (now - seize.settledAt >= SuiteRules.SEIZE_FREEZE) {
					// 70 ticks after settling: hand the frame back and unfreeze the body.
					if (cargo != null) cargo.getPersistentData().m_128347_("cnt1", 19);
					living.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
					state.seize = null;
					sync(player, state, true);
				}
				return;
			}
			if (age < SuiteRules.SEIZE_HURL) {
				// age + 1 so the first carried tick uses step 1 of the hold curve.
				double[] hold = SuiteRules.seizeHold(age + 1, seize.yaw, living.m_20205_());
				carry(living, cargo, player.m_20182_().m_82520_(hold[0], hold[1], hold[2]));
			} else if (!seize.hurled) {
				seize.hurled = true;
				Vec3 facing = player.m_20154_();
				Vec3 point = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5D, 0);
				// The hurled body itself is spared by the blast, and so is its frame.
				sparing = living.m_19879_();
				// The frame is made invulnerable only if it was not already, and only then is that
				// undone afterwards.
				boolean shielded = cargo != null && !cargo.m_20147_();
				if (shielded) cargo.m_20331_(true);
				try { jjcAttack(player, point, SuiteRules.SEIZE_DAMAGE, 1.1D, 0.01D); }
				finally {
					sparing = -1;
					if (shielded) cargo.m_20331_(false);
					FrameBinding.rebase(living);
				}
				living.f_19802_ = 0;
				// Initial velocity is the player's look direction times SuiteRules.HURL_SPEED,
				// plus 0.3 upward.
				seize.flight = facing.m_82490_(SuiteRules.HURL_SPEED).m_82520_(0, 0.3D, 0);
				state.thrown = living.m_19879_();
				// The thrown window spans flight plus freeze, so strike can follow up on the body
				// until it is released.
				state.thrownUntil = now + SuiteRules.SEIZE_FLIGHT + SuiteRules.SEIZE_FREEZE;
				fly(living, cargo, seize);
				player.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
					SoundEvents.f_12317_, SoundSource.PLAYERS, 1.3F, 0.55F);
				fx(player, SuiteFx.HURL, point, point.m_82549_(facing.m_82490_(SuiteRules.hurlDistance())), living.m_19879_(), 0);
			} else if (age >= 31L || seize.flight == null || seize.flight.m_82553_() <= 0.2D || !fly(living, cargo, seize)) {
				// Flight over: the body stops where it is.
				seize.frozen = true;
				seize.settledAt = now;
				living.m_20256_(Vec3.f_82478_); living.f_19864_ = true;
				// A body without a frame, and not under Infinity, is held by a Projection Sorcery
				// freeze; with a frame, the frame holds it instead.
				if (cargo == null && !infinity(living))
					living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), SuiteRules.SEIZE_FREEZE, 0, false, false));
				sync(player, state, true);
			}
			return;
		}
		state.seize = null; // the seized entity is gone
	}

	/**
	 * Entity id spared by the running hurl blast, -1 otherwise; shared by all players and only set
	 * for the length of one jjcAttack call.
	 */
	private static int sparing = -1;
	static boolean spared(Entity entity) { return entity.m_19879_() == sparing; }

	/** The newest live frame within 4 blocks whose FREEZE_UUID names this body. */
	private static FrameEntity frameOf(LivingEntity body) {
		// When several frames match, the highest entity id is taken as the newest.
		String uuid = body.m_20149_();
		FrameEntity match = null;
		for (FrameEntity frame : body.m_9236_().m_45976_(FrameEntity.class, body.m_20191_().m_82400_(4.0D)))
			if (frame.m_6084_() && uuid.equals(frame.getPersistentData().m_128461_("FREEZE_UUID")) && (match == null || frame.m_19879_() > match.m_19879_())) match = frame;
		return match;
	}

	/** Moves the body, and its frame if any, to a position. */
	private static void carry(LivingEntity body, FrameEntity cargo, Vec3 position) {
		if (cargo != null) {
			// The frame sits a quarter of its height below the body position and is sent to
			// tracking clients as a teleport.
			cargo.m_6021_(position.f_82479_, position.f_82480_ - cargo.m_20206_() * 0.25D, position.f_82481_);
			cargo.m_20256_(Vec3.f_82478_);
			if (cargo.m_9236_() instanceof ServerLevel world)
				world.m_7726_().m_8445_(cargo, new ClientboundTeleportEntityPacket(cargo));
		}
		hold(body, position);
	}

	/** Advances the hurled body one tick; false once it hits something. */
	private static boolean fly(LivingEntity body, FrameEntity cargo, Seize seize) {
		Vec3 velocity = seize.flight;
		// When the full step is blocked, 0.75, 0.5 and 0.25 of it are tried in turn, and the first
		// one that fits is moved; flight then ends either way.
		if (!body.m_9236_().m_45756_(body, body.m_20191_().m_82383_(velocity))) {
			// Blocked: move as far along as still fits, then stop.
			for (double depth = 0.75D; depth > 0.1D; depth -= 0.25D) {
				if (body.m_9236_().m_45756_(body, body.m_20191_().m_82383_(velocity.m_82490_(depth)))) {
					carry(body, cargo, body.m_20182_().m_82549_(velocity.m_82490_(depth))); break;
				}
			}
			seize.flight = null; return false;
		}
		carry(body, cargo, body.m_20182_().m_82549_(velocity));
		// Each tick multiplies the velocity by SuiteRules.HURL_DRAG and subtracts
		// SuiteRules.HURL_FALL from the vertical part.
		seize.flight = new Vec3(velocity.f_82479_ * SuiteRules.HURL_DRAG, velocity.f_82480_ * SuiteRules.HURL_DRAG - SuiteRules.HURL_FALL, velocity.f_82481_ * SuiteRules.HURL_DRAG);
		return true;
	}

	/** Places the body at a position with no motion and broadcasts it. */
	private static void hold(LivingEntity body, Vec3 position) {
		body.m_20256_(Vec3.f_82478_);
		body.f_19789_ = 0.0F;
		// Players are moved through their connection with rotation kept; other bodies are set in
		// place, mobs drop their path, and trackers get a teleport packet.
		if (body instanceof ServerPlayer living) {
			living.f_8906_.m_9780_(position.f_82479_, position.f_82480_, position.f_82481_, living.m_146908_(), living.m_146909_(),
				EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
		} else {
			body.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
			if (body instanceof Mob mob) mob.m_21573_().m_26573_();
			if (body.m_9236_() instanceof ServerLevel world)
				world.m_7726_().m_8445_(body, new ClientboundTeleportEntityPacket(body));
		}
		body.f_19864_ = true;
	}

	/**
	 * Resets the frame counter and drops the seize; a freeze effect already on the body is left to
	 * run out.
	 */
	private static void releaseSeize(ServerPlayer player, State state) {
		player.m_9236_().m_6815_(state.seize.target);
		if (state.seize.frame >= 0 && player.m_9236_().m_6815_(state.seize.frame) instanceof FrameEntity cargo)
			cargo.getPersistentData().m_128347_("cnt1", 0);
		state.seize = null;
	}

	// ------------------------------------------------------------------
	// Lifecycle.
	// ------------------------------------------------------------------

	public static void cut(ServerPlayer player, int reason) {
		// Ends Maximum Speed first, so the exit effect and the escape from terrain still run, and
		// then clears everything else and forces a sync.
		State state = STATES.get(player.m_20148_());
		if (state == null) return;
		if (state.speed) end(player, state, reason);
		// Everything is dropped: momentum, Max, chain, casting and the seize.
		state.momentum = 0; state.max = false; state.chain = 0; state.casting = false; state.graceUntil = 0L;
		state.seize = null; state.contacts.clear();
		sync(player, state, true);
	}

	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cut(player, SuiteFx.END_OTHER);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cut(player, SuiteFx.END_OTHER);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// The entry is dropped on logout, and login also starts from a fresh state, so nothing
		// carries across sessions.
		STATES.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		STATES.remove(player.m_20148_());
		sync(player, state(player), true);
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		// A player who starts tracking another gets the subject's current packet directly; the
		// subject's sent values stay unchanged.
		if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer subject) {
			State state = STATES.get(subject.m_20148_());
			if (state != null) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(subject, state));
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { STATES.clear(); }

	// ------------------------------------------------------------------
	// Sync.
	// ------------------------------------------------------------------

	private static PacketSuiteState packet(ServerPlayer player, State state) {
		long now = now(player);
		// Bits are 1 for Max, 2 for Maximum Speed, 4 for hologram and 8 for usable.
		int flags = (state.max ? 1 : 0) | (state.speed ? 2 : 0)
			| (ProjectionSettings.hologram(player) ? 4 : 0)
			| (ProjectionSettings.usable(player) ? 8 : 0);
		// Grace is sent as ticks left, and only while Max is held; seize age is capped at 255 and
		// is -1 without a seize.
		int grace = state.max ? (int) Math.max(0L, state.graceUntil - now) : 0;
		int seizeAge = state.seize == null ? -1 : (int) Math.min(255L, now - state.seize.start);
		return new PacketSuiteState(player.m_20148_(), flags, frameTier(player),
			(float) state.momentum, grace, state.remaining, state.idle, seizeAge);
	}

	private static void sync(ServerPlayer player, State state, boolean force) {
		PacketSuiteState packet = packet(player, state);
		boolean flagsChanged = packet.flags() != state.sentFlags || packet.frameTier() != state.sentTier;
		// Change thresholds: momentum by 0.5 or crossing zero, any change to remaining, idle or
		// the presence of a seize, and grace by 10 ticks. Example: sent 10.0 and now 10.4 is no
		// change, while 10.5 is.
		boolean changed = flagsChanged
			|| Math.abs(packet.momentum() - state.sentMomentum) >= 0.5f
			|| (packet.momentum() == 0.0f) != (state.sentMomentum == 0.0f)
			|| packet.remaining() != state.sentRemaining || packet.idle() != state.sentIdle
			|| (packet.seizeAge() < 0) != (state.sentSeize < 0)
			|| Math.abs(packet.grace() - state.sentGrace) >= 10;
		// Unless forced, an unchanged packet still goes out on every 40th tick of the player.
		if (!force && !changed && player.f_19797_ % 40 != 0) return;
		// Without a flag change, send at most every other tick.
		if (!force && !flagsChanged && player.f_19797_ % 2 != 0 && player.f_19797_ % 40 != 0) return;
		state.sentFlags = packet.flags(); state.sentTier = packet.frameTier();
		state.sentMomentum = packet.momentum(); state.sentRemaining = packet.remaining();
		state.sentIdle = packet.idle(); state.sentGrace = packet.grace(); state.sentSeize = packet.seizeAge();
		// Flag changes and forced sends go to trackers too; the rest only to the owner.
		ModNetwork.CHANNEL.send(flagsChanged || force ? PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player)
			: PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Effects always go to the player and to everyone tracking them.
	 */
	static void fx(ServerPlayer player, int type, Vec3 a, Vec3 b, int arg, float value) {
		ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
			new PacketSuiteFx(type, player.m_20148_(), a, b, arg, value));
	}
}
