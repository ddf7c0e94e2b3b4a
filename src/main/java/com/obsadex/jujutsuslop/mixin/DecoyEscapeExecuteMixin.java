/*
 * Intercepts the jujutsucraft Geto technique procedure at its start and, for a single skill id,
 * runs a three-branch state machine kept in the player's persistent data. An authorization flag,
 * set elsewhere, starts a cast: the leap plays, cooldowns are reset and jslop_decoy_cnt becomes 1.
 * Each later call advances that counter, spawns the decoy spirit once at count 6, and ends the
 * technique when the counter reaches DURATION_TICKS. Any other call ends the technique without
 * casting. Other skills, non-server players, and decoys that are locked or disabled fall through
 * to the original procedure untouched.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.DecoyEscapeHelper;
import com.obsadex.jujutsuslop.TechniqueGate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the {@code CursedTechniqueGetoProcedure.execute} handler for Decoy
 * Escape (skill=1811) with a version that calls {@code spawnDecoySpirit}
 * during the timer phase.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueGetoProcedure", remap = false)
public class DecoyEscapeExecuteMixin {

	private static final int COOLDOWN_TICKS = 100; // 5 s
	/**
	 * Counter value that ends the timer phase. The counter starts at 1 after the leap, so calls at
	 * counts 1 to 14 each add one, and the call at 15 resets it and ends the technique.
	 */
	private static final int DURATION_TICKS = 15;

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jslop$decoyEscapeExecute(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity == null) return;
		int skill = (int) entity.getPersistentData().m_128459_("skill");
		if (skill != 1811) return;

		if (!(entity instanceof ServerPlayer player)) return;

		if (!player.getPersistentData().m_128471_("jslop_csm_decoy_unlocked")) return;
		if (!player.getPersistentData().m_128471_("jslop_csm_decoy_enabled")) return;

		MobEffect cursedTechEffect = ForgeRegistries.MOB_EFFECTS.getValue(
				new ResourceLocation("jujutsucraft", "cursed_technique"));

		// The flag is read once, so the refusal check and the authorized branch both test the same
		// value.
		boolean authorized = player.getPersistentData().m_128471_("jslop_decoy_escape_auth");

		// Refused cast: drop the authorization and end the technique.
		if (authorized && TechniqueGate.refuse(player)) {
			player.getPersistentData().m_128379_("jslop_decoy_escape_auth", false);
			player.getPersistentData().m_128347_("skill", 0);
			if (cursedTechEffect != null) player.m_21195_(cursedTechEffect);
			ci.cancel();
			return;
		}

		// Branch 1: authorized cast
		if (authorized) {
			player.getPersistentData().m_128379_("jslop_decoy_escape_auth", false);
			// The counter is zeroed before the leap and set to 1 only after executeLeap returns,
			// so the timer branch can start only once the leap step has completed.
			player.getPersistentData().m_128405_("jslop_decoy_cnt", 0);

			// Fire the leap animation inline.
			executeLeap(world, player, cursedTechEffect);

			player.getPersistentData().m_128405_("jslop_decoy_cnt", 1);
			ci.cancel();
			return;
		}

		// Branch 2: timer phase
		int cnt = player.getPersistentData().m_128451_("jslop_decoy_cnt");
		if (cnt > 0) {
			if (cnt >= DURATION_TICKS) {
				player.getPersistentData().m_128405_("jslop_decoy_cnt", 0);
				player.getPersistentData().m_128347_("skill", 0);
				if (cursedTechEffect != null) player.m_21195_(cursedTechEffect);
			} else {
				// The spawn happens on exactly one call, the sixth timer call after the leap,
				// because the counter is 1 on the first one.
				if (cnt == 6) {
					DecoyEscapeHelper.spawnDecoySpirit(world, player);
				}
				player.getPersistentData().m_128405_("jslop_decoy_cnt", cnt + 1);
			}
			ci.cancel();
			return;
		}

		// Branch 3: pressed but not authorized
		player.getPersistentData().m_128347_("skill", 0);
		if (cursedTechEffect != null) player.m_21195_(cursedTechEffect);
		ci.cancel();
	}

	/**
	 * Plays the leap and, outside creative mode, resets the cooldown effects
	 * to a fixed combat cooldown.
	 */
	private static void executeLeap(LevelAccessor world, ServerPlayer player, MobEffect cursedTechEffect) {
		DecoyEscapeHelper.performLeapAnimation(world, player);

		// Replace the current cooldowns with a fixed combat cooldown.
		if (!player.m_7500_()) {
			// Each effect is looked up by registry id and skipped when the lookup returns null, so
			// a missing effect only drops the cooldown change and the leap still plays.
			MobEffect cooldownFx = ForgeRegistries.MOB_EFFECTS.getValue(
					new ResourceLocation("jujutsucraft", "cooldown_time"));
			MobEffect cooldownCombatFx = ForgeRegistries.MOB_EFFECTS.getValue(
					new ResourceLocation("jujutsucraft", "cooldown_time_combat"));
			if (cooldownFx != null) player.m_21195_(cooldownFx);
			if (cooldownCombatFx != null) {
				player.m_21195_(cooldownCombatFx);
				// Removing first means this fresh COOLDOWN_TICKS instance takes the place of any
				// remaining duration, whether it was longer or shorter.
				player.m_7292_(new MobEffectInstance(cooldownCombatFx, COOLDOWN_TICKS, 0, false, false));
			}
		}
	}
}
