/*
 * Overrides GeckoLib's AnimationController.adjustTick while an entity plays a clip that
 * RikaStrikeClock.strikeClip recognises. It returns the time RikaStrikeClock.clipTicks gives for
 * that entity instead of the controller's own elapsed time. The shadowed fields expose the
 * controller's state and let tickOffset be rewritten.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.rika.RikaStrikeClock;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

@Mixin(value = AnimationController.class, remap = false)
public abstract class RikaStrikeClockMixin {
    @Shadow protected GeoAnimatable animatable;
    @Shadow protected boolean shouldResetTick;
    @Shadow protected double tickOffset;
    @Shadow protected AnimationProcessor.QueuedAnimation currentAnimation;
    @Shadow protected AnimationController.State animationState;

    @Inject(method = "adjustTick", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void jslop$strikeClock(double tick, CallbackInfoReturnable<Double> cir) {
        // A pending tick reset or a non-running state falls through to the original adjustTick, as
        // do non-entity animatables and controllers with no current animation.
        if (shouldResetTick || animationState != AnimationController.State.RUNNING) return;
        if (currentAnimation == null || !((Object) animatable instanceof Entity rika)) return;

        String clip = currentAnimation.animation().name();
        if (!RikaStrikeClock.strikeClip(clip)) return;

        // Pin the strike clip's playback time to the time RikaStrikeClock gives for this entity.
        double time = RikaStrikeClock.clipTicks(rika, clip);
        // The offset is kept equal to tick minus the pinned time: tick 200 with clipTicks 35
        // stores 165 and returns 35.
        tickOffset = tick - time;
        cir.setReturnValue(time);
    }
}
