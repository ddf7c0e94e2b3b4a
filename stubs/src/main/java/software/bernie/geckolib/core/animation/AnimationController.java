// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected boolean shouldResetTick = false;
    protected double tickOffset;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;

    public AnimationController(T animatable, String name) {
        this.animatable = animatable;
        this.name = name;
    }

    public void play(String animation, boolean loop) {
        currentAnimation = new AnimationProcessor.QueuedAnimation(new Animation(animation, 0), loop);
        animationState = State.RUNNING;
        shouldResetTick = true;
    }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }

    public State getAnimationState() { return animationState; }

    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        // Ignores animation speed here; GeckoLib's version multiplies this elapsed tick count by
        // the controller's speed modifier.
        return Math.max(tick - tickOffset, 0);
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED
    }
}
