/*
 * Gates the native mini-Uzumaki skill for server players with CSM active; other entities pass
 * through untouched. The HEAD hook zeroes skill and cancels when CsmNativeTechnique forbids
 * Uzumaki, or when a fresh start comes before the game time stored in jslop_mini_uzumaki_until.
 * The TAIL hook stamps that time after each native run that reaches its end.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cooldown gate for the native mini-Uzumaki skill while CSM is active. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SkillUzumakiMiniProcedure", remap = false)
public class CsmMiniUzumakiCooldownMixin {
	// Blocks a fresh start (cnt1 at zero) while the recovery time has not passed.
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void jslop$preventRestart(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player) || !TechniqueSwitches.csmActive(player)) return;
		CompoundTag d = player.getPersistentData();
		// This check comes before the cnt1 test, so a forbidden Uzumaki is cut off even
		// mid-charge.
		if (!CsmNativeTechnique.canUseUzumaki(player)) { d.m_128347_("skill", 0); ci.cancel(); return; }
		if (d.m_128459_("cnt1") > 0) return;
		// A missing deadline key reads as 0, so a player who has never been gated is not blocked.
		if (player.f_8924_.m_129783_().m_46467_() < d.m_128454_("jslop_mini_uzumaki_until")) { d.m_128347_("skill", 0); ci.cancel(); }
	}

	@Inject(method = "execute", at = @At("TAIL"))
	private static void jslop$recovery(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player) || !TechniqueSwitches.csmActive(player)) return;
		CompoundTag d = player.getPersistentData();
		// Example: COOLDOWN_TICKS of 25 still gives 40 ticks, while 100 gives 100.
		int ticks = Math.max(40, (int) d.m_128459_("COOLDOWN_TICKS"));
		// Recovery of at least 40 ticks, also shown as the native cooldown effect.
		d.m_128356_("jslop_mini_uzumaki_until", player.f_8924_.m_129783_().m_46467_() + ticks);
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
	}
}
