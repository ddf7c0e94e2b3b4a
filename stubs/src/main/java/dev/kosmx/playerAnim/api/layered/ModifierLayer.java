// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer() {}

    public ModifierLayer(T animation) { this.animation = animation; }

    public T getAnimation() { return animation; }

    public void setAnimation(T animation) { this.animation = animation; }

    /**
     * Swaps in the new animation at once and ignores the fade modifier, unlike playerAnimator,
     * which adds the modifier so the old animation fades into the new over its length.
     */
    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) { setAnimation(newAnimation); }

    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation, boolean fadeFromNothing) { setAnimation(newAnimation); }

    @Override
    public void tick() { if (animation != null) animation.tick(); }

    @Override
    public boolean isActive() { return animation != null && animation.isActive(); }

    @Override
    public void setupAnim(float tickDelta) { if (animation != null) animation.setupAnim(tickDelta); }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return animation == null ? value0 : animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) { return animation == null ? FirstPersonMode.NONE : animation.getFirstPersonMode(tickDelta); }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) { return animation == null ? new FirstPersonConfiguration() : animation.getFirstPersonConfiguration(tickDelta); }
}
