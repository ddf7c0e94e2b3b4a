// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private float tickDelta;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration();

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int t) {
        this.data = animation;
        this.currentTick = t;
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation) { this(animation, 0); }

    public KeyframeAnimation getData() { return data; }

    public int getTick() { return currentTick; }

    @Override
    public void tick() { if (isActive()) currentTick++; }

    @Override
    public boolean isActive() { return data != null && currentTick <= data.stopTick; }

    @Override
    public void setupAnim(float tickDelta) { this.tickDelta = tickDelta; }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        KeyframeAnimation.StateCollection part = data == null ? null : data.getPart(modelName);
        // SCALE and BEND give value0 unchanged in this stub, while playerAnimator's player
        // computes them from the part's scale and bend tracks.
        if (part == null || type == TransformType.SCALE || type == TransformType.BEND) return value0;
        float t = currentTick + tickDelta;
        return type == TransformType.ROTATION
                ? new Vec3f(part.pitch.getValueAt(t, value0.getX()), part.yaw.getValueAt(t, value0.getY()), part.roll.getValueAt(t, value0.getZ()))
                : new Vec3f(part.x.getValueAt(t, value0.getX()), part.y.getValueAt(t, value0.getY()), part.z.getValueAt(t, value0.getZ()));
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
        return this;
    }

    public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        this.firstPersonConfiguration = configuration;
        return this;
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) { return firstPersonMode; }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) { return firstPersonConfiguration; }
}
