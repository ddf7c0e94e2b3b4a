/*
 * Keyframe animation player that bends the head and right-arm rotations toward a cast plan's aim.
 * When a plan for this player carries the playback's serial, it is cached, and on each query those
 * two parts are blended from the keyframe pose toward the plan's pitch and yaw. The blend weight
 * fades in and out with the playback's age, and body rotation and interpolated player fields feed
 * DaburaPhotonPose.aimRotation.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.obsadex.jujutsuslop.dabura.DaburaAnimations;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonCast;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonPose;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class DaburaForwardCastAnimation extends KeyframeAnimationPlayer {
    private final AbstractClientPlayer player;
    /**
     * Last plan whose serial matched this playback; it is kept after the plan leaves CLIENT_PLANS,
     * so the aim holds through the fade-out.
     */
    private DaburaPhotonCast.Plan lastAim;
    private final DaburaAnimations.Playback state;

    DaburaForwardCastAnimation(KeyframeAnimation data, int age, AbstractClientPlayer player, DaburaAnimations.Playback state) {
        super(data, age);
        this.player = player;
        this.state = state;
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f original) {
        Vec3f base = super.get3DTransform(part, type, partial, original);
        // Only rotations of head and rightArm are changed; every other part and transform type
        // passes through from the keyframes.
        if (type != TransformType.ROTATION || (!part.equals("head") && !part.equals("rightArm"))) return base;
        DaburaPhotonCast.Plan plan = DaburaPhotonCast.CLIENT_PLANS.get(player.m_20148_());
        // A plan with a different serial belongs to another cast and is ignored, so it cannot
        // retarget this playback.
        if (plan != null && plan.target().serial() == state.serial()) lastAim = plan;
        if (lastAim == null) return base;
        float age = player.m_9236_().m_46467_() - state.start() + partial;
        // The weight rises from 0 at age 3 to 1 at age 16, then falls back to 0 between ages 46
        // and 56. At age 9.5 it is 0.5, at age 51 it is also 0.5, and past 56 it is 0, leaving the
        // keyframe pose unchanged.
        float w = smooth(3, 16, age) * (1 - smooth(46, 56, age));
        Vec3f body = super.get3DTransform("body", TransformType.ROTATION, partial, Vec3f.ZERO);
        float[] aim = DaburaPhotonPose.aimRotation(Mth.m_14189_(partial, player.f_20884_, player.f_20883_),
                new float[]{(float) body.getX(), (float) body.getY(), (float) body.getZ()},
                Vec3.m_82498_(lastAim.pitch(), lastAim.yaw()));
        // The right arm's pitch is set π/2 below the head's aim pitch.
        float pitch = aim[0] - (part.equals("rightArm") ? 1.5707964F : 0F);
        return new Vec3f(angle((float) base.getX(), pitch, w), angle((float) base.getY(), aim[1], w), angle((float) base.getZ(), 0F, w));
    }

    /**
     * Moves from toward to by the fraction w along the shorter way round. atan2(sin d, cos d)
     * wraps the difference d into [-π, π], so going from 3.0 to -3.0 gives a step of about +0.28·w
     * instead of -6·w.
     */
    private static float angle(float from, float to, float w) {
        return from + w * (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    /**
     * Hermite smoothstep: t is mapped between the edges and clamped to [0, 1], then 3t² − 2t³ is
     * returned, which is flat at both ends.
     */
    private static float smooth(float edge0, float edge1, float t) {
        t = Mth.m_14036_((t - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
