/*
 * Overrides Jujutsucraft's attack-logic check, whose Boolean result says whether an attacker may
 * hit a target. Rika's smash rule decides first, then her lifecycle harm rule; when neither
 * objects, the native procedure runs unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaLifecycle;
import com.obsadex.jujutsuslop.rika.RikaStrikes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackProcedure", remap = false)
public class RikaFriendlyTargetMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void friendly(LevelAccessor world, Entity attacker, Entity target,
            CallbackInfoReturnable<Boolean> ci) {
        // A null attacker is left entirely to the native logic.
        if (attacker == null) {
            return;
        }
        // A non-null smash result is final, whether true or false; null defers to mayHarm.
        Boolean smash = RikaStrikes.smashRule(world, attacker, target);
        if (smash != null) {
            ci.setReturnValue(smash);
        } else if (!RikaLifecycle.mayHarm(attacker, target)) {
            ci.setReturnValue(false);
        }
    }
}
