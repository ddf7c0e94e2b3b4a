/*
 * On the client, cancels the particle engine's tick while WorldCutEffect.freezeParticles returns
 * true, so existing particles stop updating.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.WorldCutEffect;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public class WorldCutParticleMixin {
    /**
     * Only tick is cancelled, not rendering, so frozen particles stay on screen.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void worldCutStillness(CallbackInfo ci) {
        if (WorldCutEffect.freezeParticles()) ci.cancel();
    }
}
