/*
 * Computes where the four thruster nozzles sit in the world and which way they point. It samples
 * the player's current animation stack after calling setupAnim with the given partial tick. A root
 * matrix is rebuilt from the interpolated body yaw and the animated body transform. Each limb then
 * adds its joint offset and rotation, and a fixed tip point and the limb's +Y axis are transformed
 * by the result. Points are returned as offsets from the player's interpolated position.
 */
package com.obsadex.jujutsuslop.client.dabura;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Computes the world positions and directions of the thruster nozzles at the animated limb tips. */
public final class DaburaFlightAnchors {
    /**
     * foot is true for the two legs, at indices 2 and 3 of the returned array.
     */
    public record Nozzle(Vec3 point, Vec3 outward, boolean foot) {}

    /**
     * Returns right arm, left arm, right leg and left leg, in that order.
     */
    public static Nozzle[] sample(AbstractClientPlayer player, float partial) {
        AnimationStack animation = PlayerAnimationAccess.getPlayerAnimLayer(player);
        animation.setupAnim(partial);
        Vec3f rotation = animation.get3DTransform("body", TransformType.ROTATION, partial, Vec3f.ZERO);
        Vec3f position = animation.get3DTransform("body", TransformType.POSITION, partial, Vec3f.ZERO);
        // Interpolated body yaw, mirroring the player model's root transform.
        float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        // Rotates by 180 minus the body yaw, applies the body rotation about a pivot 0.7 up, then
        // flips X and Y with a 0.9375 scale and shifts down 1.501. Limb offsets below are in
        // pixels and are divided by 16.
        Matrix4f root = new Matrix4f().rotateY((float) Math.toRadians(180.0F - yaw))
                .translate(position.getX(), position.getY() + 0.7F, position.getZ())
                .rotateZYX(rotation.getZ(), rotation.getY(), rotation.getX())
                .translate(0.0F, -0.7F, 0.0F).scale(-0.9375F, -0.9375F, 0.9375F)
                .translate(0.0F, -1.501F, 0.0F);

        String[] names = {"rightArm", "leftArm", "rightLeg", "leftLeg"};
        // Default joint pivots in model pixels, passed to get3DTransform as the fallback when no
        // layer overrides the joint position.
        Vec3f[] pivots = {
                new Vec3f(-5, 2, 0), new Vec3f(5, 2, 0), new Vec3f(-1.9F, 12, 0), new Vec3f(1.9F, 12, 0)
        };
        Nozzle[] result = new Nozzle[4];
        Vec3 origin = player.m_20318_(partial);
        for (int i = 0; i < 4; i++) {
            Vec3f jointRotation = animation.get3DTransform(names[i], TransformType.ROTATION, partial, Vec3f.ZERO);
            Vec3f jointPosition = animation.get3DTransform(names[i], TransformType.POSITION, partial, pivots[i]);
            // The tip point lies 10.5 px along an arm or 12.2 px along a leg, each divided by 16
            // to blocks.
            Matrix4f matrix = new Matrix4f(root)
                    .translate(jointPosition.getX() / 16, jointPosition.getY() / 16, jointPosition.getZ() / 16)
                    .rotateZYX(jointRotation.getZ(), jointRotation.getY(), jointRotation.getX());
            // The nozzle sits at the tip of each limb, 0.65px forward.
            Vector3f point = matrix.transformPosition(
                    new Vector3f(0, (i < 2 ? 10.5F : 12.2F) / 16F, 0.65F / 16F));
            // Normalized because the 0.9375 scale in the root matrix shortens transformed
            // directions.
            Vector3f normal = matrix.transformDirection(new Vector3f(0, 1, 0)).normalize();
            result[i] = new Nozzle(
                    origin.m_82520_(point.x, point.y, point.z), new Vec3(normal), i >= 2);
        }
        return result;
    }
}
