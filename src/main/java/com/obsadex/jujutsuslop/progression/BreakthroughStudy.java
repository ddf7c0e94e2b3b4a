/*
 * Tracks and grants five breakthrough abilities through practice instead of item use. `eligible`
 * checks a player's build against each breakthrough's requirements. `technique` and `encounter`
 * convert technique output and qualifying fights into insight per breakthrough through `practice`.
 * When insight rolls a success, `realize` grants the ability flag. An optional study, started by
 * `begin`, adds focus to one breakthrough. All counters live in the player's progression compound,
 * and most steps end by syncing it.
 */
package com.obsadex.jujutsuslop.progression;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

/**
 * All breakthroughs are learned through effort across five disciplines.
 */
public final class BreakthroughStudy {
	/**
	 * True only for the five master items in the "jujutsucraft" namespace listed here.
	 */
	public static boolean blockedItem(net.minecraft.world.item.ItemStack stack) {
		ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && id.m_135827_().equals("jujutsucraft") && java.util.Set.of("item_master_domain_expansion", "item_master_simple_domain",
				"item_master_reverse_cursed_technique", "item_master_domain_amplification", "item_master_falling_blossom_emotion").contains(id.m_135815_());
	}

	private enum Practice {
		TECHNIQUE, DAMAGE_DEALT, DAMAGE_TAKEN
	}

	/**
	 * Breakthrough 2 maps to its second-tier flag once the player already holds the first-tier
	 * flag.
	 */
	public static String flag(ServerPlayer player, int id) {
		return id == 2 && PlayerProgression.has(player, ProgressionRules.FLAGS[2])
				? "reverse_cursed_technique_2" : ProgressionRules.FLAGS[id];
	}

	/**
	 * Requires an id from 0 to 4, a cursed technique, former cursed power of at least 100, and the
	 * flag not yet held. Breakthrough 3 also needs flag 0. Breakthroughs 0 and 3 need investment 3
	 * in track 3, and breakthrough 0 also needs 3 in track 1; every other case needs 1 in each.
	 */
	public static boolean eligible(ServerPlayer player, int id) {
		if (id < 0 || id >= 5) return false;
		JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(player);
		if (vars == null || vars.PlayerCurseTechnique <= 0.0D || vars.PlayerCursePowerFormer < 100.0D
				|| PlayerProgression.has(player, flag(player, id))) return false;
		if (id == 3 && !PlayerProgression.has(player, ProgressionRules.FLAGS[0])) return false;
		int requiredReinforcement = id == 0 || id == 3 ? 3 : 1;
		int requiredBarrier = id == 0 ? 3 : 1;
		return PlayerProgression.investment(player, 3) >= requiredReinforcement
				&& PlayerProgression.investment(player, 1) >= requiredBarrier;
	}

	/**
	 * Refuses with an action-bar message if progression is off, the player is dead, creative or
	 * spectating, is already studying, is on study cooldown, or is ineligible.
	 */
	public static void begin(ServerPlayer player, int id) {
		CompoundTag data = PlayerProgression.data(player);
		if (!PlayerProgression.enabled(player) || !player.m_6084_() || player.m_7500_()
				|| player.m_5833_() || PlayerProgression.study(player) || data.m_128451_("studyCooldown") > 0
				|| !eligible(player, id)) {
			player.m_5661_(Component.m_237113_(
					"You cannot study this ability yet. Use Survival mode and check its listed requirements in Jujutsu Status."), true);
			return;
		}
		data.m_128405_("studyTarget", id);
		data.m_128405_("studyTicks", ProgressionRules.STUDY_TICKS);
		data.m_128359_("studyFlag", flag(player, id));
		JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(player);
		// Records both current technique values when the study starts.
		data.m_128347_("studyCT1", vars.PlayerCurseTechnique);
		data.m_128347_("studyCT2", vars.PlayerCurseTechnique2);
		PlayerProgression.apply(player);
		player.m_5661_(Component.m_237113_("Studying " + ProgressionRules.BREAKTHROUGHS[id]
				+ ": output reduced, reinforcement -15%. Commit for 10 seconds."), false);
	}

	/**
	 * Qualifies a mob for combat training. It must have AI, be targeting the player, not be
	 * allied, have max health of at least 16, and be within 64 blocks. It must be a "jujutsucraft"
	 * entity catalogued as structure-only or mission-only. It must also have no owner tag and not
	 * share the player's nonzero "friend_num" group.
	 */
	public static boolean challenge(ServerPlayer player, LivingEntity target) {
		JjcEntityCatalog.Entry record;
		ResourceLocation id;
		if (!(target instanceof Mob mob) || mob.m_21525_() || mob.m_5448_() != player || mob.m_7307_(player)
				|| player.m_7500_() || player.m_5833_() || target.m_21233_() < 16.0F
				|| player.m_20280_(target) > 64.0D * 64.0D) return false;
		id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		if (id == null || !id.m_135827_().equals("jujutsucraft")) return false;
		record = JjcEntityCatalog.entries().get(id);
		return record != null && (record.policy() == JjcEntityCatalog.Policy.STRUCTURE_ONLY
				|| record.policy() == JjcEntityCatalog.Policy.MISSION_ONLY)
				&& !target.getPersistentData().m_128403_("Owner")
				&& !target.getPersistentData().m_128441_("jslop_csm_owner")
				&& !target.getPersistentData().m_128441_("OWNER_UUID")
				&& (player.getPersistentData().m_128459_("friend_num") == 0.0
				|| player.getPersistentData().m_128459_("friend_num") != target.getPersistentData().m_128459_("friend_num"));
	}

	/**
	 * Looser than `challenge`: any `Enemy` also qualifies, and the mob only has to be targeting
	 * the player when the player is the one taking damage.
	 */
	private static boolean practiceOpponent(ServerPlayer player, LivingEntity target, boolean incomingDamage) {
		if (!(target instanceof Mob mob) || mob.m_21525_() || mob.m_7307_(player)
				|| player.m_7500_() || player.m_5833_() || target.m_21233_() < 16.0F
				|| player.m_20280_(target) > 64.0D * 64.0D || incomingDamage && mob.m_5448_() != player) return false;
		ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		JjcEntityCatalog.Entry record = id == null ? null : JjcEntityCatalog.entries().get(id);
		boolean valid = target instanceof Enemy || record != null && (record.policy() == JjcEntityCatalog.Policy.STRUCTURE_ONLY
				|| record.policy() == JjcEntityCatalog.Policy.MISSION_ONLY);
		return valid && !target.getPersistentData().m_128403_("Owner")
				&& !target.getPersistentData().m_128441_("jslop_csm_owner")
				&& !target.getPersistentData().m_128441_("OWNER_UUID")
				&& (player.getPersistentData().m_128459_("friend_num") == 0.0
				|| player.getPersistentData().m_128459_("friend_num") != target.getPersistentData().m_128459_("friend_num"));
	}

	private static boolean effect(LivingEntity target, String path) {
		MobEffect effect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
		return effect != null && target.m_21023_(effect);
	}

	/**
	 * Output accumulates up to 800 units, and each full `TECHNIQUE_PRACTICE_UNITS` becomes one
	 * practice charge, at most 8 per call. The leftover units carry into the next call.
	 */
	public static void technique(ServerPlayer player, double output) {
		if (!PlayerProgression.enabled(player) || !player.m_6084_() || player.m_7500_()
				|| player.m_5833_() || !Double.isFinite(output) || output <= 0.0D) return;
		CompoundTag data = PlayerProgression.data(player);
		double units = Math.min(800.0D,
				Math.max(0.0D, data.m_128459_("techniqueInsightUnits")) + output);
		int charges = Math.min(8, (int) (units / ProgressionRules.TECHNIQUE_PRACTICE_UNITS));
		data.m_128347_("techniqueInsightUnits", units
				- charges * ProgressionRules.TECHNIQUE_PRACTICE_UNITS);
		boolean likely = false;
		for (int i = 0; i < charges; i++) likely |= practice(player, Practice.TECHNIQUE, false, false);
		if (likely) PlayerProgression.sync(player);
	}

	/**
	 * Builds a point weight per breakthrough from the activity, then adds domain, expression and
	 * study bonuses. For example, damage taken inside a domain while studying 2 gives [1, 2, 4, 1,
	 * 3].
	 */
	private static boolean practice(ServerPlayer player, Practice activity, boolean domainContext, boolean expressionContext) {
		int[] base = new int[5];
		switch (activity) {
			case TECHNIQUE -> {
				base[0] = 1;
				base[1] = 2;
			}
			case DAMAGE_DEALT -> {
				base[0] = 1;
				base[1] = 1;
				base[4] = 1;
			}
			case DAMAGE_TAKEN -> {
				base[2] = 2;
				base[3] = 1;
				base[4] = 1;
			}
		}
		if (domainContext) {
			base[0] += 1;
			base[1] += 2;
			base[4] += 2;
		}
		if (expressionContext) base[3] += 2;
		CompoundTag data = PlayerProgression.data(player);
		int focus = PlayerProgression.study(player) ? data.m_128451_("studyTarget") : -1;
		// The studied breakthrough gets +2 on any activity, so even a zero base weight can gain
		// insight.
		if (focus >= 0 && focus < base.length) base[focus] += 2;
		boolean likely = false;
		for (int id = 0; id < base.length; id++) {
			// Returns true if any eligible breakthrough gained points, which callers use to decide
			// whether to sync.
			if (base[id] <= 0 || !eligible(player, id)) continue;
			likely = true;
			int value = Math.min(100,
					data.m_128451_("insight" + id) + base[id]);
			data.m_128405_("insight" + id, value);
			boolean focused = focus == id;
			// Insight is capped at 100. From 20 upward, each gain rolls a 2% chance when focused
			// or 0.5% otherwise, and reaching 100 guarantees the realization.
			if (value >= 20 && (value >= 100
					|| player.m_217043_().m_188500_() < (focused
					? 0.02
					: 0.005))) realize(player, id, focused);
		}
		return likely;
	}

	private static void realize(ServerPlayer player, int id, boolean focused) {
		CompoundTag data = PlayerProgression.data(player);
		String learned = flag(player, id);
		PlayerProgression.grant(player, learned);
		// Insight resets to 0, so a later tier starts from scratch.
		data.m_128405_("insight" + id, 0);
		if (focused) PlayerProgression.stopStudy(player);
		player.m_5661_(Component.m_237113_("REALIZATION / " + ProgressionRules.BREAKTHROUGHS[id]
				+ (learned.endsWith("_2") ? " II" : "")), false);
	}

	/**
	 * Requires at least 2 damage and a valid opponent. Per-opponent counters are keyed by the
	 * target's UUID in a history compound that is replaced each in-game day of 24000 ticks.
	 */
	public static void encounter(ServerPlayer player, LivingEntity target, float damage, boolean incomingDamage) {
		if (damage < 2.0F || !practiceOpponent(player, target, incomingDamage)) return;
		CompoundTag data = PlayerProgression.data(player);
		long now = player.m_284548_().m_46467_();
		CompoundTag history = data.m_128469_("opponents");
		String key = target.m_20148_().toString();
		long day = now / 24_000L;
		if (data.m_128454_("historyDay") != day) {
			history = new CompoundTag();
			data.m_128356_("historyDay", day);
		}
		// Once the day's history holds 768 keys, opponents without an insight entry are ignored
		// entirely.
		if (history.m_128431_().size() >= 768
				&& !history.m_128441_(key + "_insight")) return;
		if (challenge(player, target)) {
			// Training points need 200 ticks between payouts and at most 3 payouts per opponent
			// per day. Every 10 payouts give one training point, capped at 1,000,000.
			if (now - data.m_128454_("lastTraining") < 200L
					|| history.m_128451_(key + "_train") >= 3) {
				// This opponent has paid out enough; adjacent insight can still continue below.
			} else {
				history.m_128405_(key + "_train", history.m_128451_(key + "_train") + 1);
				data.m_128356_("lastTraining", now);
				int progress = data.m_128451_("practice") + 1;
				if (progress >= 10) {
					data.m_128405_("training", Math.min(1000000,
							data.m_128451_("training") + 1));
					progress = 0;
					player.m_5661_(Component.m_237113_("Combat training: +1 training point"), true);
				}
				data.m_128405_("practice", progress);
			}
		}
		String budget = key + "_insight";
		// Insight has its own global cooldown and per-opponent daily cap. A target with the
		// domain-expansion effect adds domain context, and one with the cursed-technique effect
		// within 4 blocks adds expression context.
		if (now - data.m_128454_("lastInsight") >= ProgressionRules.INSIGHT_COOLDOWN_TICKS
				&& history.m_128451_(budget) < ProgressionRules.DAILY_OPPONENT_INSIGHT) {
			boolean practiced = practice(player, incomingDamage ? Practice.DAMAGE_TAKEN
					: Practice.DAMAGE_DEALT, effect(target, "domain_expansion"),
					effect(target, "cursed_technique") && player.m_20280_(target) <= 16.0D);
			if (practiced) {
				history.m_128405_(budget, history.m_128451_(budget) + 1);
				data.m_128356_("lastInsight", now);
			}
		}
		// Stored back explicitly because the day rollover may have swapped in a fresh compound.
		data.m_128365_("opponents", history);
		PlayerProgression.sync(player);
	}

	private BreakthroughStudy() {
	}
}
