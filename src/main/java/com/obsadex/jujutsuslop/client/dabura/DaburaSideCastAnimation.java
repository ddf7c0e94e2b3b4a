/*
 * Bends the head, body and left arm of a keyframe animation toward the caster's aim, and passes
 * every other part through unchanged, along with all non-rotation values. On each call it reads
 * the client's barrage plan for the player and accepts it only if its serial matches the playback
 * serial. It keeps the last match, so the pose holds if the plan vanishes. The blend weight rises
 * and falls with the playback's age.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.obsadex.jujutsuslop.dabura.DaburaAnimations;
import com.obsadex.jujutsuslop.dabura.DaburaBarrage;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

final class DaburaSideCastAnimation extends KeyframeAnimationPlayer {
    private final AbstractClientPlayer player;
    private final DaburaAnimations.Playback state;
    /**
     * Last plan whose serial matched the playback; only a newer matching plan replaces it.
     */
    private DaburaBarrage.Plan lastAim;

    DaburaSideCastAnimation(KeyframeAnimation data, int age,
                            AbstractClientPlayer player, DaburaAnimations.Playback state) {
        super(data, age);
        this.player = player;
        this.state = state;
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f value) {
        Vec3f base = super.get3DTransform(part, type, tick, value);
        DaburaBarrage.Plan aim = DaburaBarrage.CLIENT.get(player.m_20148_());
        if (aim != null && aim.serial() == state.serial()) {
            lastAim = aim;
        }
        aim = lastAim;
        if (type != TransformType.ROTATION || aim == null || aim.serial() != state.serial()) {
            return base;
        }

        float age = player.m_9236_().m_46467_() - state.start() + tick;
        // pull eases from 0 to 1 between ages 3 and 26, stays at 1, then eases back to 0 between
        // ages 50 and 70. At age 60 it is 1 * (1 - 0.5) = 0.5, so each aimed angle gets half
        // weight.
        float pull = smooth(3f, 26f, age) * (1f - smooth(50f, 70f, age));
        float x = base.getX(), y = base.getY(), z = base.getZ();
        switch (part) {
            case "head" -> {
                x = Mth.m_14179_(pull, x, (float) Math.toRadians(aim.pitch()));
                y = Mth.m_14179_(pull, y, -1.5707964F);
                z = Mth.m_14179_(pull, z, 0f);
            }
            case "body" -> {
                float yaw = Mth.m_14189_(tick, player.f_20884_, player.f_20883_);
                y = Mth.m_14179_(pull, y, (float) Math.toRadians(-90f
                        + Mth.m_14177_(yaw - aim.yaw())));
            }
            case "leftArm" -> {
                x = Mth.m_14179_(pull, x, 0f);
                y = Mth.m_14179_(pull, y, 0f);
                z = Mth.m_14179_(pull, z, (float) Math.toRadians(aim.pitch() - 90f));
            }
            default -> {
                return base;
            }
        }
        return new Vec3f(x, y, z);
    }

    /**
     * Clamped smoothstep: point is mapped to 0..1 across start..end and then shaped as 3p² - 2p³,
     * so smooth(3, 26, 14.5) gives p = 0.5 and returns 0.5.
     */
    private static float smooth(float start, float end, float point) {
        point = Mth.m_14036_((point - start) / (end - start), 0f, 1f);
        return point * point * (3f - 2f * point);
    }
}
