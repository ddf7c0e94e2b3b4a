package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Air Freeze claim keys at KeyMapping before other key mappings receive them.
 * Presses of a claimed key go only to SuiteClient; releases are always reported to
 * SuiteClient and still reach the key mappings.
 */
@Mixin(KeyMapping.class)
public abstract class MaxSpeedKeyMixin {
    /**
     * click fires on presses; a claimed key never reaches any mapping's click count.
     */
    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void jslop$airFreezeClick(InputConstants.Key key,
                                             CallbackInfo ci) {
        if (SuiteClient.claims(key)) ci.cancel();
    }

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void jslop$airFreezeSet(InputConstants.Key key,
                                           boolean held, CallbackInfo ci) {
        // Releases are reported for every key, claimed or not, and never cancelled, so mappings
        // always see the key go up.
        if (!held) {
            SuiteClient.airFreezeKey(key, false);
            return;
        }
        // A press of an unclaimed key is not reported to SuiteClient.
        if (!SuiteClient.claims(key)) return;
        SuiteClient.airFreezeKey(key, true);
        ci.cancel();
    }
}
