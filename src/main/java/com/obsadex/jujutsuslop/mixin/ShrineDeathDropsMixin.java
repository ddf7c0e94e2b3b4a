package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.shrine.ShrineDrops;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the death of entities killed by the shrine inside a ShrineDrops scope and
 * marks them with jslop_shrine_no_death_drops; marked entities drop no experience orbs.
 */
@Mixin(LivingEntity.class)
public abstract class ShrineDeathDropsMixin {
	@Shadow protected boolean f_20890_; // dead

	@WrapMethod(method = "die")
	private void jslop$death(DamageSource source, Operation<Void> original) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Non-shrine deaths run unchanged, with no mark touched.
		if (!ShrineDrops.shrineKill(self, source)) {
			original.call(source);
			return;
		}
		CompoundTag data = self.getPersistentData();
		// Remember the prior mark so a cancelled death can restore exactly what was there.
		boolean previous = data.m_128471_("jslop_shrine_no_death_drops");
		data.m_128379_("jslop_shrine_no_death_drops", true);
		try {
			// The mark is set before the original death runs so loot and experience hooks called
			// during it already see it.
			ShrineDrops.scope(self, () -> original.call(source));
		} finally {
			// Restore the previous mark if the entity did not actually die.
			if (!f_20890_) {
				// If the entity is dead the mark is kept so later loot and experience hooks still
				// see it.
				if (previous) data.m_128379_("jslop_shrine_no_death_drops", true);
				else data.m_128473_("jslop_shrine_no_death_drops");
			}
		}
	}

	/** Death loot of marked entities is also dropped inside the shrine scope. */
	@WrapMethod(method = "dropAllDeathLoot")
	private void jslop$lateLoot(DamageSource source, Operation<Void> original) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Loot dropped after die returns is routed through the same scope as loot dropped inside
		// it.
		if (ShrineDrops.marked(self)) ShrineDrops.scope(self, () -> original.call(source));
		else original.call(source);
	}

	/** Same gate as item drops: marked entities spawn no experience orbs. */
	@Inject(method = "dropExperience", at = @At("HEAD"), cancellable = true)
	private void jslop$noExperienceOrbs(CallbackInfo ci) {
		if (ShrineDrops.marked((LivingEntity) (Object) this)) ci.cancel();
	}
}
