/*
 * Routes every health value given to setHealth through GuardSystem before the method stores it.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.defense.GuardSystem;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public class GuardHealthMixin {

    @ModifyVariable(method = "setHealth", at = @At("HEAD"), argsOnly = true)
    private float direct(float health) {
        // Whatever directHealth returns becomes the health argument the rest of setHealth uses.
        return GuardSystem.directHealth((LivingEntity) (Object) this, health);
    }
}
