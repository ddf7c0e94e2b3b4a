/*
 * Tracks a player's training across six numbered tracks and turns it into status effects,
 * attribute modifiers and cursed-energy capacity, all stored in one compound tag inside the
 * player's persistent data under KEY. initialize seeds that tag once and keeps earned points up to
 * date. purchase spends points to raise a track by one and then calls apply. apply recomputes the
 * strength and resistance effects, the armor, toughness, health and speed modifiers, and the
 * maximum cursed energy written to the JujutsuCraft player variables; disable reverses that work
 * and restores stashed legacy effects and base values. Health read at login is held here until
 * apply has raised the maximum again, and sync sends a snapshot to the client.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.PerfectBodyHealth;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetSukunaLevelProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class PlayerProgression {
	/**
	 * Weak keys let entries for players who have left be collected; each value is the Health float
	 * read from that player's saved tag.
	 */
	private static final Map<ServerPlayer, Float> LOADED_HEALTH = new WeakHashMap<>();

	// Remembers the saved health so it can be restored once the training modifiers raise the maximum again.
	public static void captureLoadedHealth(ServerPlayer p, CompoundTag saved) {
		// Cleared first, so a load that stores nothing new never leaves an older value to be
		// restored later.
		LOADED_HEALTH.remove(p);
		float health = saved.m_128457_("Health");
		// Type 99 accepts any numeric tag. A value is kept only if it is finite and non-negative
		// and the saved progression tag says the modifiers were applied; otherwise the normal
		// loaded health stands.
		if (saved.m_128425_("Health", 99) && Float.isFinite(health) && health >= 0
				&& saved.m_128469_("ForgeData").m_128469_(KEY).m_128471_("applied"))
			LOADED_HEALTH.put(p, health);
	}
	public static void restoreLoadedHealth(ServerPlayer p) {
		// remove makes the restore one-shot per capture.
		Float health = LOADED_HEALTH.remove(p);
		// The value is clamped to the current maximum, so saved 36 with a maximum of 30 gives 30.
		if (health != null && enabled(p) && data(p).m_128471_("applied"))
			p.m_21153_(Math.min(health, p.m_21233_()));
	}

	/**
	 * Every stored counter, flag and stashed base value lives under this key, so renaming it loses
	 * all existing progress.
	 */
	public static final String KEY = "jslop_progression_v1";
	/**
	 * Fixed UUIDs let modifier() find and replace the same modifier on each call instead of
	 * stacking new ones.
	 */
	private static final UUID HEALTH = UUID.fromString("c53df6d9-a1b6-43ce-978c-b585e521a001");
	private static final UUID ARMOR = UUID.fromString("c53df6d9-a1b6-43ce-978c-b585e521a002");
	private static final UUID TOUGH = UUID.fromString("c53df6d9-a1b6-43ce-978c-b585e521a003");
	private static final UUID SPEED = UUID.fromString("c53df6d9-a1b6-43ce-978c-b585e521a004");
	public static boolean enabled(Entity e) { return e instanceof ServerPlayer && ProgressionWorldgen.enabled(e.m_9236_()); }
	public static JujutsucraftModVariables.PlayerVariables vars(Player p) {
		// Returns null when the capability is absent, and most callers bail out on null.
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
	}
	public static CompoundTag data(Player p) {
		CompoundTag root = p.getPersistentData();
		// Creates the sub-tag on first access, so later writes land inside the persistent data.
		if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
		return root.m_128469_(KEY);
	}
	public static int investment(Player p, int id) {
		// Under Heavenly Restriction, track 0 reads the awakening level instead of the stored
		// track. Other tracks are clamped to 0..20, so a stored 25 reads as 20 and a missing entry
		// reads as 0.
		return id == 0 && HeavenlyRestrictionProgression.active(p)
				? HeavenlyRestrictionProgression.awakening(p)
				: Math.max(0, Math.min(20, data(p).m_128451_("track" + id)));
	}
	public static int points(Player p) {
		CompoundTag d = data(p);
		// Spendable points are earned + legacy + training − spent, floored at 0.
		return Math.max(0, d.m_128451_("earned") + d.m_128451_("legacy") + d.m_128451_("training") - d.m_128451_("spent"));
	}
	public static boolean study(Player p) { return data(p).m_128451_("studyTicks") > 0; }

	public static boolean has(ServerPlayer p, String id) {
		// Returns false when no advancement with this jujutsucraft id is registered.
		Advancement a = p.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", id));
		return a != null && p.m_8960_().m_135996_(a).m_8193_();
	}
	public static void grant(ServerPlayer p, String id) {
		Advancement a = p.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", id));
		// Awards each remaining criterion, which completes the advancement; an unknown id is
		// ignored.
		if (a != null) for (String c : p.m_8960_().m_135996_(a).m_8219_())
			p.m_8960_().m_135988_(a, c);
	}
	public static String rank(ServerPlayer p) {
		String[] ids = {"special","1","1_semi","2","2_semi","3","4"};
		String[] labels = {"Special Grade","Grade 1","Semi-Grade 1","Grade 2","Semi-Grade 2","Grade 3","Grade 4"};
		// Grades are checked from highest to lowest, so the best one held is returned.
		for (int i = 0; i < ids.length; i++) if (has(p, "sorcerer_grade_" + ids[i])) return labels[i];
		return "Unranked";
	}

	public static void initialize(ServerPlayer p) {
		CompoundTag d = data(p);
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return;
		// Earned only ever rises to the value derived from current fame. This runs before the
		// enabled check, so it also updates players outside progression worlds.
		d.m_128405_("earned", Math.max(d.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame)));
		// The migration below runs only once per player, guarded by version.
		if (!enabled(p) || d.m_128451_("version") != 0) return;
		d.m_128405_("version", 1);
		d.m_128405_("studyTarget", -1);
		// The legacy level is PlayerLevel − 1 clamped to 0..20. PlayerLevel 8 puts 7 on tracks 0,
		// 1, 2 and 4; tracks 3 and 5 start at 0.
		int legacy = Math.max(0, Math.min(20, (int) v.PlayerLevel - 1));
		int spent = 0;
		for (int i = 0; i < 6; i++) {
			int n = i == 3 || i == 5 ? 0 : legacy;
			d.m_128405_("track" + i, n);
			spent += ProgressionRules.totalCost(n);
		}
		// The same total goes into legacy and spent, so points() does not change from the
		// migration.
		d.m_128405_("legacy", d.m_128451_("legacy") + spent);
		d.m_128405_("spent", d.m_128451_("spent") + spent);
	}

	public static double trainedLevel(Player p, int track) {
		double level = 1 + investment(p, track);
		double sukuna = GetSukunaLevelProcedure.execute(p);
		// A cursed spirit with a Sukuna level is lifted to at least 10 plus half that level,
		// floored. Base 3 with Sukuna 7 gives floor(10 + 3.5) = 13.
		if (p.getPersistentData().m_128471_("CursedSpirit") && sukuna > 0)
			level = Math.floor(Math.max(level, 10) + sukuna * 0.5);
		return level;
	}
	public static double recovery(Player p) {
		if (HeavenlyRestrictionProgression.active(p)) return 1.0;
		// Takes the larger of the rules table and a level formula. At trained level 5 the formula
		// gives 1 + 7 / 1.1 × 0.2 ≈ 2.27.
		return Math.max(ProgressionRules.recovery(investment(p, 2)),
				1.0 + (2.0 + trainedLevel(p, 2)) / 1.1 * 0.2);
	}
	public static double capacityMultiplier(Player p) {
		if (HeavenlyRestrictionProgression.active(p)) return 3.0;
		// With investment 4, the trained level is 5, so round(7 / 1.1) = 6 competes with 3 + 4 =
		// 7, and 7 wins.
		return Math.max(3 + investment(p, 0),
				Math.round((2.0 + trainedLevel(p, 0)) / 1.1));
	}
	public static double costFactor(Entity e) {
		// enabled() is evaluated first, so the casts run only on a ServerPlayer.
		return !enabled(e) || HeavenlyRestrictionProgression.active((Player) e) ? 1 : ProgressionRules.efficiency(investment((Player) e, 3));
	}
	public static double capacity(ServerPlayer p) {
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return 0;
		if (HeavenlyRestrictionProgression.active(p))
			return Math.max(0, v.PlayerCursePowerFormer) * 3.0;
		double n = Math.max(0, v.PlayerCursePowerFormer) * capacityMultiplier(p);
		int s = effectLevel(p, "sukuna_effect");
		if (s > 0)
			n = Math.max(n, s <= 9 ? 3000 + (s - 1) * 300 : 8000 + (Math.min(20, s) - 10) * 1000);
		return n;
	}
	public static int effectLevel(Player p, String name) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", name));
		MobEffectInstance instance = effect == null ? null : p.m_21124_(effect);
		// Gives amplifier + 1, or 0 when the effect is unregistered or not active.
		return instance == null ? 0 : instance.m_19564_() + 1;
	}
	private static double bodyLevel(ServerPlayer p, int track) {
		return bodyFrom(p, trainedLevel(p, track));
	}

	private static double bodyFrom(ServerPlayer p, double n) {
		return bodyFrom(p, n, true);
	}

	// Raises a level for Yuji, Sukuna fingers (optional) and low innate cursed energy.
	private static double bodyFrom(ServerPlayer p, double n, boolean fingers) {
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return n;
		// Technique 21 in either slot adds the larger of +3 and ×1.2.
		if (v.PlayerCurseTechnique == 21 || v.PlayerCurseTechnique2 == 21) n = Math.max(n + 3, n * 1.2);
		int s = fingers ? Math.min(20, effectLevel(p, "sukuna_effect")) : 0;
		// The finger floor: Sukuna level 6 gives 15 + 3 = 18, level 15 gives 25, and level 20
		// gives 35.
		if (s > 0) n = Math.max(n, s <= 10 ? 15 + Math.round(Math.floor(s * 0.5))
				: s <= 19 ? 10 + s : 35);
		if (v.PlayerCursePowerFormer == 0) n = Math.max(n + 6, n * 1.3);
		else if (v.PlayerCursePowerFormer < 100) n = Math.max(n + 3, n * 1.2);
		// The result is shifted down by one and floored at 0. Level 5 with innate energy 50
		// becomes max(8, 6) = 8, then 7.
		return Math.max(0, n - 1);
	}

	public static double fingerHealthBonus(ServerPlayer p) {
		// Nonzero only while the training health modifier is actually attached.
		return enabled(p) && p.m_21051_(Attributes.f_22276_).m_22111_(HEALTH) != null
				? data(p).m_128459_("appliedFingerHealth") : 0;
	}

	public static void purchase(ServerPlayer p, int id, int expected) {
		// Dead players, spectators and out-of-range track ids are rejected before any state
		// changes.
		if (!enabled(p) || !p.m_6084_() || p.m_5833_() || id < 0 || id >= 6) return;
		// Health and maximum are captured before apply changes the maximum, so the gain can be
		// added afterwards.
		float healthBefore = p.m_21223_(), maximumBefore = p.m_21233_();
		initialize(p);
		HeavenlyRestrictionProgression.prepare(p);
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		int old = investment(p, id);
		// The client's expected level must match the current one, so a stale or repeated request
		// cannot buy twice.
		if (v == null || !HeavenlyRestrictionProgression.canInvest(p, id) || old != expected
				|| old >= 20 || points(p) < ProgressionRules.cost(p, old)) return;
		CompoundTag d = data(p);
		d.m_128405_("spent", d.m_128451_("spent") + ProgressionRules.cost(p, old));
		// A Heavenly Restriction purchase on track 0 raises hrAwakening rather than track0,
		// matching what investment() reads.
		d.m_128405_(id == 0 && HeavenlyRestrictionProgression.active(p) ? "hrAwakening" : "track" + id, old + 1);
		apply(p);
		// Health rises by the gain in maximum, capped at the maximum: 18/20 going to a maximum of
		// 24 gives 22.
		p.m_21153_(Math.min(p.m_21233_(), healthBefore + Math.max(0, p.m_21233_() - maximumBefore)));
		sync(p);
	}

	private static void modifier(ServerPlayer p, Attribute attribute, UUID id, double amount, AttributeModifier.Operation op) {
		AttributeInstance instance = p.m_21051_(attribute);
		if (instance == null) return;
		AttributeModifier old = instance.m_22111_(id);
		// An unchanged amount returns early, so the modifier is not rebuilt on every call.
		if (old != null && old.m_22218_() == amount) return;
		instance.m_22120_(id);
		// An amount of 0 only removes the modifier.
		if (amount != 0) instance.m_22118_(new AttributeModifier(id, "Jujutsu Slop training", amount, op));
	}

	public static void apply(ServerPlayer p) {
		initialize(p);
		CompoundTag d = data(p);
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return;
		// Without a technique, every training bonus is reverted.
		if (v.PlayerCurseTechnique == 0) { disable(p); return; }
		HeavenlyRestrictionProgression.prepare(p);
		// This first-application block runs once, until disable clears applied.
		if (!d.m_128471_("applied")) {
			d.m_128347_("armorBase", p.m_21051_(Attributes.f_22284_).m_22115_());
			d.m_128347_("toughBase", p.m_21051_(Attributes.f_22285_).m_22115_());
			double oldBody = bodyFrom(p, v.PlayerLevel);
			// These are the amplifiers the legacy body formula would have given the three effects.
			// Only instances with exactly these amplifiers are treated as legacy.
			int[] expected = {(int) Math.round(oldBody < 3 ? Math.min(oldBody, 1) : oldBody),
					(int) Math.round(oldBody < 3 ? 0 : Math.min(oldBody / 4, 3)),
					effectLevel(p, "sukuna_effect") > 0 ? 14
					: (int) Math.round(oldBody >= 19 ? 9 : Math.min(oldBody / 3, 4))};
			int index = 0;
			for (MobEffect effect : new MobEffect[]{MobEffects.f_19600_, MobEffects.f_19606_, MobEffects.f_19616_}) {
				MobEffectInstance instance = p.m_21124_(effect);
				if (instance != null && instance.m_267577_() && !instance.m_19572_()
						&& instance.m_19564_() == expected[index]) {
					// The effect is saved under its registry name before removal, so disable can
					// restore it.
					d.m_128365_("legacyEffect" + ForgeRegistries.MOB_EFFECTS.getKey(effect), instance.m_19555_(new CompoundTag()));
					p.m_21195_(effect);
				}
				index++;
			}
			// Clear base armor and toughness that match the legacy body formula.
			boolean yuji = v.PlayerCurseTechnique == 21 || v.PlayerCurseTechnique2 == 21;
			double oldArmor = Math.min(30, oldBody + (yuji ? 4 : 0));
			double oldTough = Math.min(20, oldBody * 0.15 + (yuji ? 0.5 : 0));
			// A base is zeroed only when it matches the legacy formula to within 0.001, so bases
			// set some other way are left alone.
			if (Math.abs(d.m_128459_("armorBase") - oldArmor) < 0.001) p.m_21051_(Attributes.f_22284_).m_22100_(0);
			if (Math.abs(d.m_128459_("toughBase") - oldTough) < 0.001) p.m_21051_(Attributes.f_22285_).m_22100_(0);
			// The post-strip bases let disable tell whether anything else changed the base since.
			d.m_128347_("strippedArmorBase", p.m_21051_(Attributes.f_22284_).m_22115_());
			d.m_128347_("strippedToughBase", p.m_21051_(Attributes.f_22285_).m_22115_());
			d.m_128379_("applied", true);
		}

		double power = bodyLevel(p, 1);
		int normalAmp = (int) Math.round(power);
		// Studying scales the effect level by 0.9: amplifier 5 becomes floor(6 × 0.9) − 1 = 4.
		int amp = study(p) ? (int) Math.max(0, Math.floor((normalAmp + 1) * 0.9) - 1) : normalAmp;
		MobEffectInstance current = p.m_21124_(MobEffects.f_19600_);
		// Strength applied by this code, near expiry but at a different amplifier, is removed so
		// the new amplifier can replace it, even a lower one.
		if (current != null && d.m_128471_("ownStrength") && current.m_19564_() == d.m_128451_("strengthAmp")
				&& current.m_19557_() <= 60 && current.m_19564_() != amp) {
			p.m_21195_(MobEffects.f_19600_);
			current = p.m_21124_(MobEffects.f_19600_);
		}
		// The 60-tick effect is reapplied when absent, weaker than wanted, or this code's own
		// instance has 40 ticks or fewer left.
		if (current == null || current.m_19564_() < amp
				|| (d.m_128471_("ownStrength") && current.m_19564_() == d.m_128451_("strengthAmp")
				&& current.m_19557_() <= 40)) {
			p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, amp, false, false));
			d.m_128379_("ownStrength", true);
			d.m_128405_("strengthAmp", amp);
		}

		double reinforcement = bodyLevel(p, 4);
		// Reinforcement 6 gives round(1.5) = 2; values of 12 or more reach the cap of 3.
		int resistanceAmp = (int) Math.round(reinforcement < 3 ? 0 : Math.min(reinforcement / 4, 3));
		// Studying scales by 0.85: amplifier 3 becomes floor(4 × 0.85) − 1 = 2.
		if (study(p)) resistanceAmp = (int) Math.max(0, Math.floor((resistanceAmp + 1) * 0.85) - 1);
		MobEffectInstance resistance = p.m_21124_(MobEffects.f_19606_);
		if (resistance != null && d.m_128471_("ownResistance")
				&& resistance.m_19564_() == d.m_128451_("resistanceAmp")
				&& resistance.m_19557_() <= 60 && resistance.m_19564_() != resistanceAmp) {
			p.m_21195_(MobEffects.f_19606_);
			resistance = p.m_21124_(MobEffects.f_19606_);
		}
		if (resistance == null || resistance.m_19564_() < resistanceAmp
				|| (d.m_128471_("ownResistance") && resistance.m_19564_() == d.m_128451_("resistanceAmp")
					&& resistance.m_19557_() <= 40)) {
			p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, resistanceAmp, false, false, true));
			d.m_128379_("ownResistance", true);
			d.m_128405_("resistanceAmp", resistanceAmp);
		}

		double r = reinforcement * (study(p) ? 0.85 : 1);
		boolean yuji = v.PlayerCurseTechnique == 21 || v.PlayerCurseTechnique2 == 21;
		modifier(p, Attributes.f_22284_, ARMOR, Math.min(30, r + (yuji ? 4 : 0)), AttributeModifier.Operation.ADDITION);
		modifier(p, Attributes.f_22285_, TOUGH, Math.min(20, r * 0.15 + (yuji ? 0.5 : 0)), AttributeModifier.Operation.ADDITION);
		// Maximum health gets 4 + 1.4 per reinforcement level + 0.6 per track-5 investment.
		modifier(p, Attributes.f_22276_, HEALTH, 4 + r * 1.4 + investment(p, 5) * 0.6,
				AttributeModifier.Operation.ADDITION);
		// Recomputing without fingers isolates the share of health that comes from the Sukuna
		// effect.
		d.m_128347_("appliedFingerHealth", (reinforcement - bodyFrom(p, trainedLevel(p, 4), false)) * 1.4 * (study(p) ? 0.85 : 1));
		modifier(p, Attributes.f_22279_, SPEED,
				investment(p, 5) * 0.01 + investment(p, 4) * 0.005 * (study(p) ? 0.85 : 1),
				AttributeModifier.Operation.MULTIPLY_BASE);
		PerfectBodyHealth.apply(p);
		ProgressionHealth.roundMaximum(p);
		// Keeps current health within the possibly lowered maximum.
		p.m_21153_(Math.min(p.m_21223_(), p.m_21233_()));
		double base = capacity(p);
		// Capacity is rewritten only when the base changes or after disable cleared capacitySet.
		if (d.m_128459_("lastBaseCapacity") != base || !d.m_128471_("capacitySet")) {
			writeCapacity(p, base);
			d.m_128347_("lastBaseCapacity", base);
			d.m_128379_("capacitySet", true);
		}
	}
	private static void writeCapacity(ServerPlayer p, double base) {
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return;
		double effective = base;
		CompoundTag persistent = p.getPersistentData();
		if (persistent.m_128471_("jslop_rika_ce_boosted")
				&& persistent.m_128459_("jslop_rika_base_ce_max") > 0) {
			// When an existing boost is exactly ×2 or ×5 over the stored base, that boost is
			// carried over and its stored base and max are moved to the new base.
			double multiplier = persistent.m_128459_("jslop_rika_last_set_max")
					/ persistent.m_128459_("jslop_rika_base_ce_max");
			if (multiplier == 2 || multiplier == 5) {
				effective *= multiplier;
				persistent.m_128347_("jslop_rika_base_ce_max", base);
				persistent.m_128347_("jslop_rika_last_set_max", effective);
			}
		}
		v.PlayerCursePowerMAX = effective;
		// Current cursed energy is clamped down to the new maximum.
		v.PlayerCursePower = Math.min(v.PlayerCursePower, effective);
		v.syncPlayerVariables(p);
	}
	public static void stopStudy(Player p) {
		CompoundTag d = data(p);
		// The cooldown starts only if a study was actually running.
		if (d.m_128451_("studyTicks") > 0) d.m_128405_("studyCooldown", ProgressionRules.COOLDOWN_TICKS);
		d.m_128405_("studyTicks", 0);
		d.m_128405_("studyTarget", -1);
	}
	public static void disable(ServerPlayer p) {
		CompoundTag d = data(p);
		stopStudy(p);
		// Without a prior apply, there is nothing to revert beyond stopping study.
		if (!d.m_128471_("applied")) return;
		modifier(p, Attributes.f_22284_, ARMOR, 0, AttributeModifier.Operation.ADDITION);
		modifier(p, Attributes.f_22285_, TOUGH, 0, AttributeModifier.Operation.ADDITION);
		modifier(p, Attributes.f_22276_, HEALTH, 0, AttributeModifier.Operation.ADDITION);
		ProgressionHealth.remove(p);
		modifier(p, Attributes.f_22279_, SPEED, 0, AttributeModifier.Operation.ADDITION);
		MobEffectInstance strength = p.m_21124_(MobEffects.f_19600_);
		// Only strength that this code applied, at the remembered amplifier with 60 ticks or fewer
		// left, is removed.
		if (strength != null && d.m_128471_("ownStrength") && strength.m_19564_() == d.m_128451_("strengthAmp")
				&& strength.m_19557_() <= 60)
			p.m_21195_(MobEffects.f_19600_);
		MobEffectInstance resistance = p.m_21124_(MobEffects.f_19606_);
		if (resistance != null && d.m_128471_("ownResistance")
				&& resistance.m_19564_() == d.m_128451_("resistanceAmp") && resistance.m_19557_() <= 60)
			p.m_21195_(MobEffects.f_19606_);
		for (MobEffect effect : new MobEffect[]{MobEffects.f_19600_, MobEffects.f_19606_, MobEffects.f_19616_}) {
			String key = "legacyEffect" + ForgeRegistries.MOB_EFFECTS.getKey(effect);
			if (d.m_128441_(key)) {
				// Stashed legacy effects are restored, and then their keys are deleted.
				MobEffectInstance instance = MobEffectInstance.m_19560_(d.m_128469_(key));
				if (instance != null) p.m_7292_(instance);
				d.m_128473_(key);
			}
		}
		// Original bases return only if the stripped values are still in place.
		if (p.m_21051_(Attributes.f_22284_).m_22115_() == d.m_128459_("strippedArmorBase"))
			p.m_21051_(Attributes.f_22284_).m_22100_(d.m_128459_("armorBase"));
		if (p.m_21051_(Attributes.f_22285_).m_22115_() == d.m_128459_("strippedToughBase"))
			p.m_21051_(Attributes.f_22285_).m_22100_(d.m_128459_("toughBase"));
		d.m_128379_("applied", false);
		d.m_128379_("capacitySet", false);
		d.m_128379_("ownStrength", false);
		d.m_128379_("ownResistance", false);
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v != null) {
			// The capacity is rebuilt from the JujutsuCraft level: innate 1000 at level 5 gives
			// 1000 × round(6.36) = 6000.
			double nativeCapacity = v.PlayerCursePowerFormer * Math.round((2.0 + v.PlayerLevel) / 1.1);
			int s = Math.min(20, effectLevel(p, "sukuna_effect"));
			if (s > 0) nativeCapacity = Math.max(nativeCapacity,
					s <= 9 ? 3000 + (s - 1) * 300 : 8000 + (s - 10) * 1000);
			writeCapacity(p, nativeCapacity);
		}
		p.m_21153_(Math.min(p.m_21223_(), p.m_21233_()));
	}

	public static void sync(ServerPlayer p) {
		// Without a network connection, no snapshot is built.
		if (p.f_8906_ == null) return;
		CompoundTag out = new CompoundTag();
		JujutsucraftModVariables.PlayerVariables v = vars(p);
		if (v == null) return;
		out.m_128405_("points", points(p));
		out.m_128347_("experience", v.PlayerFame);
		out.m_128359_("rank", rank(p));
		for (int i = 0; i < 6; i++) out.m_128405_("track" + i, investment(p, i));
		for (int i = 0; i < 5; i++) {
			out.m_128405_("insight" + i, data(p).m_128451_("insight" + i));
			// Index 2 checks the stage-2 reverse cursed technique advancement instead of FLAGS[2].
			out.m_128379_("known" + i, has(p, i == 2 ? "reverse_cursed_technique_2" : ProgressionRules.FLAGS[i]));
			out.m_128379_("eligible" + i, BreakthroughStudy.eligible(p, i));
		}
		out.m_128405_("studyTarget", data(p).m_128451_("studyTarget"));
		out.m_128405_("studyTicks", data(p).m_128451_("studyTicks"));
		out.m_128405_("studyCooldown", data(p).m_128451_("studyCooldown"));
		out.m_128379_("enabled", enabled(p));
		// rctStage is 2, 1 or 0, depending on the highest reverse cursed technique advancement
		// held.
		out.m_128405_("rctStage", has(p, "reverse_cursed_technique_2") ? 2 : has(p, "reverse_cursed_technique_1") ? 1 : 0);
		RankProgression.snapshot(p, out);
		out.m_128379_("canInvestCE", v.PlayerCurseTechnique != 0 && v.PlayerCursePowerFormer >= 100);
		out.m_128379_("canCondition", v.PlayerCurseTechnique != 0);
		out.m_128379_("heavenlyRestriction", HeavenlyRestrictionProgression.active(p));
		out.m_128379_("hrComplete", HeavenlyRestrictionProgression.active(p) && v.PlayerCursePowerFormer == 0);
		out.m_128347_("innateCE", v.PlayerCursePowerFormer);
		for (int i = 0; i < 6; i++) out.m_128379_("canInvest" + i, HeavenlyRestrictionProgression.canInvest(p, i));
		out.m_128379_("studyMode", p.m_6084_() && !p.m_7500_() && !p.m_5833_());
		// The snapshot is sent only to this player.
		ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new PacketProgressionSnapshot(out));
	}
	private PlayerProgression() {}
}
