/*
 * Computes the world position of the caster's palm at the beam release, using keyframes read from
 * bundled motion JSON. loadRelease reads one tick of the body and arm channels when the class is
 * initialised. A missing file or tick fails class loading. palm chains body and arm transforms
 * into a single matrix. aimedReleasePalm and sideReleasePalm swap in arm or body angles first, and
 * aimRotation turns a world direction into body-local arm angles for the forward pose.
 */
package com.obsadex.jujutsuslop.dabura;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DaburaPhotonPose {
    /**
     * Each array is [body, arm], and each holds three rotations in radians followed by three
     * offsets.
     */
    private static final float[][] RELEASE = loadRelease("forward", "rightArm", DaburaPhotonCast.RELEASE_TICK), SIDE_RELEASE = loadRelease("side", "leftArm", 28);
    public static Vec3 releasePalm(Vec3 entity, float bodyYaw) { return palm(entity, bodyYaw, RELEASE[0], RELEASE[1]); }
    public static Vec3 aimedReleasePalm(Vec3 entity, float bodyYaw, float yaw, float pitch) {
        // Rotates the right arm of the release pose so it points along the aim direction.
        var arm = RELEASE[1].clone();
        var local = aimRotation(bodyYaw, RELEASE[0], Vec3.m_82498_(pitch, yaw));
        // The arm rests pointing down, so a local pitch of 0 becomes -π/2, which swings it out
        // level along the aim.
        arm[0] = local[0] - (float) (Math.PI / 2);
        arm[1] = local[1];
        arm[2] = 0;
        return palm(entity, bodyYaw, RELEASE[0], arm);
    }

    public static float[] aimRotation(float bodyYaw, float[] bodyPose, Vec3 direction) {
        // Rebuilds the body part of the palm transform without the translations and inverts it.
        // Only directions pass through it, so the offsets do not matter.
        var inverse = new Matrix4f().rotateY((float) Math.toRadians(180 - bodyYaw)).rotateZYX(bodyPose[2], bodyPose[1], bodyPose[0]).scale(-1, -1, 1).invert();
        var local = inverse.transformDirection(direction.m_252839_()).normalize();
        // The clamp keeps asin defined when normalisation rounds y slightly past ±1.
        return new float[]{(float) Math.asin(Mth.m_14036_(local.y, -1, 1)), (float) Math.atan2(-local.x, -local.z)};
    }
    public static Vec3 sideReleasePalm(Vec3 entity, float bodyYaw, float aimYaw, float pitch) {
        // Turns the body toward the aim yaw and raises the left arm by the pitch.
        var body = SIDE_RELEASE[0].clone();
        var arm = SIDE_RELEASE[1].clone();
        body[1] = (float) Math.toRadians(-90 + Mth.m_14177_(bodyYaw - aimYaw));
        arm[0] = 0;
        arm[1] = 0;
        // For example, a pitch of 0 gives -90°, which holds the left arm level.
        arm[2] = (float) Math.toRadians(pitch - 90);
        return palm(entity, bodyYaw, body, arm);
    }
    public static Vec3 palm(Vec3 entity, float bodyYaw, float[] body, float[] arm) {
        var m = new Matrix4f().rotateY((float) Math.toRadians(180 - bodyYaw));
        // Body offsets are applied around a pivot .7 up, so the rotation happens about that pivot
        // and not the feet.
        m.translate(body[3], body[4] + .7f, body[5]).rotateZYX(body[2], body[1], body[0]).translate(0, -.7f, 0);
        // The negative scale flips x and y into the model's space at 0.9375 size.
        m.scale(-.9375f, -.9375f, .9375f).translate(0, -1.501f, 0);
        // Arm offsets are stored in sixteenths of a block.
        m.translate(arm[3] / 16, arm[4] / 16, arm[5] / 16).rotateZYX(arm[2], arm[1], arm[0]);
        var palm = m.transformPosition(new Vector3f(0, .6325f, .040625f));
        return entity.m_82520_(palm.x, palm.y, palm.z);
    }
    private static float[][] loadRelease(String clip, String arm, int tick) {
        var path = "/assets/jujutsuslop/dabura_motion/" + clip + ".json";
        try (var reader = DaburaPhotonPose.class.getResourceAsStream(path)) {
            if (reader == null) throw new IOException("Missing approved forward clip");
            var parts = JsonParser.parseReader(new InputStreamReader(reader, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("parts");
            var result = new float[2][6];
            for (int part = 0; part < 2; part++) {
                boolean found = false;
                for (var value : parts.getAsJsonArray(new String[]{"body", arm}[part])) {
                    var row = value.getAsJsonArray();
                    if (row.get(0).getAsInt() != tick) continue;
                    // Each row is [tick, three rotations in degrees, three offsets]. Only the
                    // rotations are converted.
                    for (int i = 0; i < 6; i++) result[part][i] = i < 3 ? (float) Math.toRadians(row.get(i + 1).getAsFloat()) : row.get(i + 1).getAsFloat();
                    found = true;
                    break;
                }
                if (!found) throw new IOException("Missing release pose");
            }
            return result;
        } catch (IOException exception) { throw new IllegalStateException(exception); }
    }
}
