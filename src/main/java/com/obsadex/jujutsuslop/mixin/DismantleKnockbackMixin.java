/*
 * Wraps two calls inside the jujutsucraft RangeAttackProcedure so that slashes whose DATA_mode is
 * 0 get a small push from this class instead of the procedure's own knockback. The first wrap
 * reports 0 for the "knockback" double read. The second wraps the hurt call and, when the hit
 * lowered the target's summed value, nudges its motion horizontally along the slash's x_power and
 * z_power direction.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure", remap = false)
public class DismantleKnockbackMixin {
	/**
	 * A source that is not a ProjectileSlashEntity, or whose DATA_mode is not 0, counts as not
	 * ordinary and keeps native behaviour in both wraps.
	 */
	private static boolean jslop$ordinarySlash(Entity source) {
		return source instanceof ProjectileSlashEntity slash && slash.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode) == 0;
	}

	// Ordinary slashes read no native knockback.
	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/nbt/CompoundTag;getDouble(Ljava/lang/String;)D", remap = true))
	private static double jslop$noNativeLaunch(CompoundTag data, String key, Operation<Double> original,
			LevelAccessor world, double x, double y, double z, Entity source) {
		return "knockback".equals(key) && jslop$ordinarySlash(source) ? 0.0 : original.call(data, key);
	}

	// After a damaging hit, nudge the target horizontally along the slash direction.
	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", remap = true))
	private static boolean jslop$smallHorizontalImpact(Entity victim, DamageSource damage, float amount,
			Operation<Boolean> original, LevelAccessor world, double x, double y, double z, Entity source) {
		if (!jslop$ordinarySlash(source) || !(victim instanceof LivingEntity target)) return original.call(victim, damage, amount);

		Vec3 before = target.m_20184_();
		float health = target.m_21223_() + target.m_6103_();
		boolean accepted = original.call(victim, damage, amount);
		// No push is applied unless the m_21223_ plus m_6103_ sum fell during the original call.
		// The hurt result is returned unchanged either way.
		if (!(target.m_21223_() + target.m_6103_() < health)) return accepted;

		CompoundTag data = source.getPersistentData();
		Vec3 forward = new Vec3(data.m_128459_("x_power"), 0.0, data.m_128459_("z_power")).m_82541_();
		double resistance = Mth.m_14008_(target.m_21133_(Attributes.f_22278_), 0.0, 1.0);
		double along = before.m_82526_(forward);
		// Worked values with resistance 0: along -0.2 gives a push of 0.11, along 0.01 gives
		// 0.015, and along 0.025 or more gives 0. Resistance is clamped to 0..1, so at 1 the push
		// is always 0.
		double push = (along < 0.0 ? -along * 0.55 : Math.max(0.0, 0.025 - along)) * (1.0 - resistance);
		target.m_20256_(before.m_82549_(forward.m_82490_(push)));
		target.f_19864_ = true;
		return accepted;
	}
}
