/*
 * Adjusts the base domain active-tick procedure for clashes. The owner is registered with
 * DomainClashes at the start of each tick. While clashes are enabled for that owner, the second
 * entity query returns an empty list, the upkeep constant 20 rises by 30 percent, and failing
 * upkeep does not remove the domain effect. With clashes disabled, every hook keeps the base
 * behaviour.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target class stays unmapped. The hooks that call vanilla methods opt back into remapping one
 * by one.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure", remap = false)
public class DomainClashMixin {
    /**
     * Registers the domain owner with clash tracking before the tick runs.
     */
    @Inject(method = "execute", at = @At("HEAD"))
    private static void enter(LevelAccessor world, double x, double y, double z, Entity owner, CallbackInfo ci) {
        // Runs before anything else in execute, so the owner is tracked before the entity queries
        // below are made.
        DomainClashes.observe(owner);
    }

    /**
     * While clashes are enabled, the tick's second entity query finds nothing.
     */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/LevelAccessor;getEntitiesOfClass(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            ordinal = 1, remap = true))
    private static List<?> arbitrate(LevelAccessor world, Class<?> type, AABB area, Predicate<Entity> filter,
            Operation<List<?>> original, LevelAccessor w, double x, double y, double z, Entity owner) {
        // ordinal = 1 selects the second getEntitiesOfClass call in execute. Adding or reordering
        // such calls in the base procedure would move this hook onto another query. While clashes
        // are enabled, the base code sees no entities from it.
        return DomainClashes.enabled(owner) ? List.of() : original.call(world, type, area, filter);
    }

    /** Domain upkeep costs 30% more while clashes are enabled. */
    @ModifyConstant(method = "lambda$execute$2", constant = @Constant(doubleValue = 20.0))
    private static double upkeep(double value, Entity owner, JujutsucraftModVariables.PlayerVariables vars) {
        // Example: with clashes enabled, 20.0 becomes 26.0. No ordinal is given, so every 20.0
        // literal in that lambda is changed, not only the upkeep.
        return DomainClashes.enabled(owner) ? value * 1.3 : value;
    }

    /** While clashes are enabled, failing the upkeep does not remove the domain effect. */
    @WrapOperation(method = "lambda$execute$2", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
            remap = true))
    private static boolean exhaustion(LivingEntity owner, MobEffect effect, Operation<Boolean> original) {
        // Returning false reports that nothing was removed. Effects other than the domain effect
        // are still removed normally.
        if (DomainClashes.enabled(owner) && effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) return false;
        return original.call(owner, effect);
    }
}
