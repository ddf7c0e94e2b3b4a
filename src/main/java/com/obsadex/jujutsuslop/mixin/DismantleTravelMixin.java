/*
 * Hooks the jujutsucraft projectile slash procedure in four places. At the start,
 * DismantleMotion.tick may take over the call and cancel it; otherwise DismantleVisuals.before
 * runs, and DismantleVisuals.after runs when the procedure returns. While the entity's
 * jslop_dismantle_visual flag is true, the procedure's crit particle sweeps and both of its sound
 * calls are skipped. Every other call passes through with its arguments unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.dismantle.DismantleMotion;
import com.obsadex.jujutsuslop.dismantle.DismantleVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIProjectileSlashProcedure", remap = false)
public class DismantleTravelMixin {
	/**
	 * The procedure's own world and entity arguments come after the Operation parameter, which is
	 * how the wrap reads the entity's flag. Only sweeps with the id minecraft:crit are dropped;
	 * other particle ids still run.
	 */
	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/mcreator/jujutsucraft/procedures/ParticleGeneratorSweepingEffectProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDDDDDDDDDDDDLjava/lang/String;)V"))
	private static void jslop$noImpactSpray(LevelAccessor world, double count, double inaccuracy, double pitch,
			double radius1, double radius2, double roll, double speed, double x1, double x2, double y1, double y2,
			double yaw, double z1, double z2, String id, Operation<Void> original, LevelAccessor procedureWorld, Entity entity) {
		if (entity != null && entity.getPersistentData().m_128471_("jslop_dismantle_visual")
				&& "minecraft:crit".equals(id)) return;
		original.call(world, count, inaccuracy, pitch, radius1, radius2, roll, speed, x1, x2, y1, y2, yaw, z1, z2, id);
	}

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true)
	private static void jslop$before(LevelAccessor world, Entity entity, CallbackInfo ci) {
		// When tick returns true, the cancel exits before the body, so neither
		// DismantleVisuals.before nor the RETURN hook's after runs for that call.
		if (DismantleMotion.tick(entity)) ci.cancel();
		else DismantleVisuals.before(entity);
	}

	@Inject(method = "execute", at = @At("RETURN"))
	private static void jslop$after(LevelAccessor world, Entity entity, CallbackInfo ci) {
		DismantleVisuals.after(entity);
	}

	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
			remap = true))
	private static void jslop$noNativeSound(Level level, Player player, BlockPos pos, SoundEvent sound,
			SoundSource category, float volume, float pitch, Operation<Void> original,
			LevelAccessor world, Entity caster) {
		// A null caster always falls through to the original sound.
		if (caster != null && caster.getPersistentData().m_128471_("jslop_dismantle_visual")) return;
		original.call(level, player, pos, sound, category, volume, pitch);
	}

	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V",
			remap = true))
	private static void jslop$noLocalNativeSound(Level level, double x, double y, double z, SoundEvent sound,
			SoundSource category, float volume, float pitch, boolean delay, Operation<Void> original,
			LevelAccessor world, Entity caster) {
		// The same flag rule as the playSound wrap, applied to playLocalSound.
		if (caster != null && caster.getPersistentData().m_128471_("jslop_dismantle_visual")) return;
		original.call(level, x, y, z, sound, category, volume, pitch, delay);
	}
}
