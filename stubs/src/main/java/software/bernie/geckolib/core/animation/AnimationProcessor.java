// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationProcessor<T extends GeoAnimatable> {
    public record QueuedAnimation(Animation animation, boolean loop) {
    }
}
