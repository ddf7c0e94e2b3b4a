/*
 * Exposes a generated setter for MobEffectInstance's duration field, letting other code change an
 * effect's remaining time.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for an effect's remaining duration. */
@Mixin(MobEffectInstance.class)
public interface DomainClashDurationAccessor {
    @Accessor("duration")
    void jslop$domainDuration(int duration);
}
