/*
 * Lets DaburaFlight take over player movement: each travel call first asks DaburaFlight.travel,
 * and vanilla travel is skipped whenever that returns true.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.dabura.DaburaFlight;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class DaburaFlightTravelMixin {

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void jslop$propulsion(Vec3 input, CallbackInfo ci) {
        if (DaburaFlight.travel((Player) (Object) this)) ci.cancel();
    }
}
