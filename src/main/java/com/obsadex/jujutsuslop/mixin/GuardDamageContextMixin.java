/*
 * Wraps Player.hurt so that, for the length of the call, a thread-local GuardSystem frame names
 * the victim and damage source.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.defense.GuardSystem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public class GuardDamageContextMixin {

    @WrapMethod(method = "hurt")
    private boolean context(DamageSource source, float amount,
            Operation<Boolean> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        GuardSystem.DamageFrame prior = GuardSystem.DAMAGE.get();

        // Keep the outermost frame for this same victim. A different victim is
        // a nested damage event and saves/restores its own frame.
        boolean install = prior == null || prior.target != self;
        // Example: player A hurt, and inside that player B hurt. B installs its own frame and puts
        // A's back on exit. If A is hurt again inside its own call, the outer frame is kept
        // untouched.
        if (install) GuardSystem.DAMAGE.set(new GuardSystem.DamageFrame(self, source));
        try {
            return original.call(source, amount);
        } finally {
            if (install) {
                // With no earlier frame the thread-local is cleared, not set to null, so nothing
                // outlives the outermost hurt call.
                if (prior == null) GuardSystem.DAMAGE.remove();
                else GuardSystem.DAMAGE.set(prior);
            }
        }
    }
}
