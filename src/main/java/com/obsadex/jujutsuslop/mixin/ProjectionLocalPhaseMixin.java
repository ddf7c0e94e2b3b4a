/*
 * At the start of each LocalPlayer.aiStep, sets f_19794_ on the player while SuiteClient reports
 * phasing or AirFreezeFx reports shunting.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.projection.AirFreezeFx;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the local player pass through blocks while phasing or shunting. */
@Mixin(LocalPlayer.class)
public class ProjectionLocalPhaseMixin {

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void jslop$phase(CallbackInfo ci) {
        // The flag is only set here, never cleared. When neither state holds, it keeps whatever
        // value other code gave it.
        if (SuiteClient.phasing() || AirFreezeFx.shunting()) {
            ((LocalPlayer) (Object) this).f_19794_ = true;
        }
    }
}
