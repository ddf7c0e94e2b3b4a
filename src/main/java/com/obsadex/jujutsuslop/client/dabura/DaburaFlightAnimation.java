/*
 * Builds a procedural flight pose layer from named JSON poses, each holding seven parts with three
 * rotations and three offsets. Every client tick, refresh derives flying, impact, walking and
 * landing flags and eases a blend weight toward 0 or 1. It then assembles a desired pose by mixing
 * named poses over hover, or over the impact poses, and moves current part of the way toward it.
 * The previous arrays keep last tick's values, so get3DTransform can interpolate by partial tick
 * and blend over the incoming transform. refresh must run once per tick for that interpolation to
 * hold.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsadex.jujutsuslop.dabura.DaburaFlight;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonPose;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Blends the JSON flight poses over the player model during flight, landing and impact. */
public final class DaburaFlightAnimation implements IAnimation {
    public static final ResourceLocation ID = new ResourceLocation("jujutsuslop", "dabura_flight");
    private static final String[] PARTS =
            {"body", "head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    /**
     * Missing parts and missing trailing values in a pose stay zero.
     */
    private static final Map<String, float[][]> POSES = new HashMap<>();

    private final AbstractClientPlayer player;
    /**
     * Each part row holds three rotations in radians followed by three offsets; get3DTransform
     * reads index 0 for rotations and index 3 for offsets.
     */
    private float[][] previous = new float[7][6];
    private float[][] current = new float[7][6];
    private float weight;
    private float oldWeight;
    private boolean wasFlying;
    private boolean pendingLand;
    /**
     * -1000 lies far enough in the past that the landing envelope evaluates to zero.
     */
    private long landing = -1_000L;

    public DaburaFlightAnimation(AbstractClientPlayer player) {
        this.player = player;
    }

    public static void reload(ResourceManager resources) throws IOException {
        try (BufferedReader reader = resources.m_215597_(
                new ResourceLocation("jujutsuslop", "dabura_motion/flight_poses.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            POSES.clear();
            for (Map.Entry<String, JsonElement> pose : root.getAsJsonObject("poses").entrySet()) {
                float[][] values = new float[7][6];
                JsonObject obj = pose.getValue().getAsJsonObject();
                for (int i = 0; i < PARTS.length; i++) {
                    if (!obj.has(PARTS[i])) continue;
                    JsonArray array = obj.getAsJsonArray(PARTS[i]);
                    for (int j = 0; j < array.size(); j++) {
                        values[i][j] = array.get(j).getAsFloat() * (j < 3 ? ((float) Math.PI / 180F) : 1F);
                    }
                }
                POSES.put(pose.getKey(), values);
            }
        }
    }

    private static float[][] copy(float[][] source) {
        return java.util.Arrays.stream(source).map(float[]::clone).toArray(float[][]::new);
    }

    /**
     * Moves target toward the named pose by factor, clamped to 0..1. An unknown pose name leaves
     * target unchanged.
     */
    private static void mix(float[][] target, String pose, float factor) {
        float[][] poseValues = POSES.get(pose);
        if (poseValues == null) return;
        factor = Mth.m_14036_(factor, 0F, 1F);
        for (int i = 0; i < target.length; i++)
            for (int j = 0; j < 6; j++)
                target[i][j] = Mth.m_14179_(factor, target[i][j], poseValues[i][j]);
    }

    /**
     * Smoothstep. For example, smooth(3, 11, 7) gives t = 0.5 and returns 0.5.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    public void refresh() {
        // Snapshots last tick's values before this tick updates current and weight.
        previous = copy(current);
        oldWeight = weight;
        DaburaFlight.View state = DaburaFlight.CLIENT.get(player.m_20148_());
        boolean flying = state != null && DaburaForm.CLIENT_FORMS.contains(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        float impactAge = now - DaburaFlight.CLIENT_IMPACTS.getOrDefault(player.m_20148_(), -1_000L);
        // An impact counts for 22 ticks after the recorded tick, and only while m_20096_ holds, in
        // form, and not casting. The -1000 default keeps the age far past 22.
        boolean impact = impactAge >= 0 && impactAge < 22
                && player.m_20096_() && DaburaForm.CLIENT_FORMS.contains(player.m_20148_())
                && !DaburaFlight.casting(player);
        // A landing is queued when flight ends and is stamped by the check below once m_20096_
        // holds.
        if (wasFlying && !flying) pendingLand = true;
        if (!DaburaForm.CLIENT_FORMS.contains(player.m_20148_())) pendingLand = false;
        if (impact) {
            // A hard impact uses its own poses instead of the normal landing.
            pendingLand = false;
            landing = -1_000L;
        }
        if (pendingLand && player.m_20096_()) {
            landing = now;
            pendingLand = false;
        }
        wasFlying = flying;
        boolean walking = !flying && !impact
                && player.m_20184_().m_165925_() > 0.0025;
        if (walking) {
            // Walking cancels the landing pose.
            landing = -1_000L;
        }
        // Ramps up over 2 ticks after landing, then fades between ticks 3 and 11. At tick 7 the
        // value is 1 × (1 − 0.5) = 0.5.
        float landingEnv = smooth(0F, 2F, now - landing)
                * (1F - smooth(3F, 11F, now - landing));
        float target = flying || impact || landingEnv > 0.001 ? 1F : 0F;
        // The easing rate is 0.85 on impact, 0.55 while walking, 0.5 when rising and 0.25 when
        // falling. Rising from 0 gives 0.5, then 0.75, then 0.875. Values under 0.002 snap to
        // zero, so isActive can turn false.
        weight = Mth.m_14179_(impact ? 0.85F : walking ? 0.55F : target > weight ? 0.5F : 0.25F, weight, target);
        if (weight < 0.002) weight = 0F;
        if (POSES.isEmpty()) return;

        float[][] desired = copy(POSES.get("hover"));
        if (flying) {
            // Dividing by scale, floored at 0.01, makes the pose respond to velocity relative to
            // scale.
            Vec3 velocity = (player.m_7578_() ? DaburaFlight.localVelocity() : state.velocity())
                    .m_82490_(1 / Math.max(0.01, state.scale()));
            double yaw = Math.toRadians(player.f_20883_);
            // Projects the velocity onto the body yaw. speed reaches 1 at 0.64 horizontal, so 0.32
            // gives 0.5.
            float forward = (float) (-velocity.f_82479_ * Math.sin(yaw) + velocity.f_82481_ * Math.cos(yaw));
            float side = (float) (-velocity.f_82479_ * Math.cos(yaw) - velocity.f_82481_ * Math.sin(yaw));
            float speed = (float) Math.min(1, velocity.m_165924_() / 0.64);
            // Forward blends up to 1 and sideways up to 0.85. Vertical blends up to 0.8, so a
            // vertical speed of 0.5 gives 0.6.
            mix(desired, forward >= 0 ? "forward" : "backward", Math.min(1F, Math.abs(forward) / 0.64F));
            mix(desired, side >= 0 ? "right" : "left", Math.min(0.85F, Math.abs(side) / 0.64F));
            mix(desired, velocity.f_82480_ >= 0 ? "rise" : "dive",
                    Math.min(0.8F, (float) Math.abs(velocity.f_82480_) * 1.2F));
            int keys = player.m_7578_() ? DaburaFlight.localKeys : state.keys();
            // Key bit 64 adds the brake pose, scaled up with speed from 0.6 to 1.
            if ((keys & 64) != 0) mix(desired, "brake", 0.6F + 0.4F * speed);

            float burstAge = now - state.burst();
            float hold = DaburaFlight.burstHold(state.scale());
            // The pulse rises over ticks −1 to 1 around the burst and fades out between hold + 1
            // and hold + 8.
            float pulse = smooth(-1F, 1F, burstAge) * (1F - smooth(hold + 1F, hold + 8F, burstAge));
            // Strong sideways motion takes precedence, then strong vertical motion, then backward
            // motion; otherwise burst_forward.
            String burst = Math.abs(side) > 0.35
                    ? (side > 0 ? "burst_right" : "burst_left")
                    : velocity.f_82480_ > 0.65 ? "launch"
                    : velocity.f_82480_ < -0.65 ? "burst_down"
                    : forward < -0.1 ? "burst_back" : "burst_forward";
            mix(desired, burst, pulse);
            float age = now - state.start();
            // During a launch the crouch pose eases out over ticks 1 to 3 while launch eases in,
            // and launch fades between ticks 7 and 12.
            if (state.launch() && age < 12F) {
                mix(desired, "crouch", 1F - smooth(1F, 3F, age));
                mix(desired, "launch", smooth(1F, 3F, age) * (1F - smooth(7F, 12F, age)));
            }
            // Adds a bob to the body's Y offset that shrinks with speed and vanishes at full
            // speed.
            desired[0][4] += 0.035F * (float) Math.sin((now - state.start()) * 0.12)
                    * (1F - speed);
            // The head aims along the look direction with pitch clamped to ±65 degrees and yaw to
            // ±1.2 radians. Head roll counters 65% of body roll.
            float[] look = DaburaPhotonPose.aimRotation(player.f_20883_, desired[0],
                    Vec3.m_82498_(Mth.m_14036_(player.m_146909_(), -65F, 65F), player.m_146908_()));
            desired[1][0] = look[0];
            desired[1][1] = Mth.m_14036_(look[1], -1.2F, 1.2F);
            desired[1][2] = -desired[0][2] * 0.65F;
        } else {
            mix(desired, "land", landingEnv);
        }

        if (impact) {
            // An impact replaces the whole flight or landing pose, recovering from ticks 3 to 10
            // and standing from ticks 10 to 22.
            desired = copy(POSES.get("impact"));
            mix(desired, "impact_recover", smooth(3F, 10F, impactAge));
            mix(desired, "standing", smooth(10F, 22F, impactAge));
            float[] look = DaburaPhotonPose.aimRotation(player.f_20883_, desired[0],
                    Vec3.m_82498_(12F, player.m_146908_()));
            desired[1][0] = look[0];
            desired[1][1] = Mth.m_14036_(look[1], -1.2F, 1.2F);
        }

        // Follow the target pose faster right after an impact, a burst or take-off.
        float response = impact && impactAge < 3F ? 0.88F
                : flying && (now - state.burst() < 4 || now - state.start() < 7) ? 0.72F : 0.42F;
        // Each tick closes a fixed share of the gap. At 0.42, a gap of 1 shrinks to 0.58.
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 6; j++)
                current[i][j] = Mth.m_14179_(response, current[i][j], desired[i][j]);
    }

    public boolean isActive() {
        return weight > 0 || oldWeight > 0;
    }

    public void setupAnim(float partial) {}

    /**
     * Unknown parts and other transform types return value unchanged. Offsets are added, scaled by
     * blend, while rotations are lerped from value toward the pose.
     */
    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value) {
        int index = java.util.Arrays.asList(PARTS).indexOf(part);
        if (index < 0 || type != TransformType.ROTATION && type != TransformType.POSITION) return value;
        float blend = Mth.m_14179_(partial, oldWeight, weight);
        int offset = type == TransformType.ROTATION ? 0 : 3;
        float[] base = {value.getX(), value.getY(), value.getZ()};
        float[] result = new float[3];
        for (int j = 0; j < 3; j++) {
            float goal = Mth.m_14179_(partial, previous[index][j + offset], current[index][j + offset]);
            result[j] = type == TransformType.POSITION
                    ? base[j] + goal * blend
                    : Mth.m_14179_(blend, base[j], goal);
        }
        return new Vec3f(result[0], result[1], result[2]);
    }

    public FirstPersonMode getFirstPersonMode(float partial) {
        return isActive() ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
    }

    /**
     * Enables all four flags of the first-person configuration whenever this layer supplies the
     * mode.
     */
    public FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
        return new FirstPersonConfiguration(true, true, true, true);
    }
}
