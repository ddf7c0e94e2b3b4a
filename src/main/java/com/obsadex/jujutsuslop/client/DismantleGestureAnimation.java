/*
 * Poses one client player's arms, torso, head and body from five JSON gesture clips through the
 * player-animator layer interface. reload validates each clip into keyframes of eight radian
 * angles that all instances share. pose interpolates the current clip by its age since began,
 * mirrors it for the player's main arm and eases in from the previous pose. get3DTransform writes
 * that pose into each body part with a weight that fades out between 4 and 14 time units after
 * lastShot. Registration registers the constructor as a layer factory and loads the clips when
 * renderer layers are added.
 */
package com.obsadex.jujutsuslop.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.network.PacketDismantleGesture;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class DismantleGestureAnimation implements IAnimation {
    public static final ResourceLocation ID = new ResourceLocation("jujutsuslop", "dismantle_gestures");
    /**
     * Order matters here: a cue's variant() indexes clips, which reload fills in this order, and
     * isActive requires every entry to have loaded.
     */
    public static final String[] NAMES = {
            "dismissal", "low_sweep", "high_flick", "cross_body", "sidearm"
    };

    /**
     * pose holds eight angles in radians: slots 0–2 for the lead arm, 3–5 for the other arm, 6 for
     * the torso twist and 7 for the lean; tick is the frame's time from clip start.
     */
    private record Frame(float tick, float[] pose) {}

    /**
     * left is the clip's left_lead flag and decides mirroring; sideAim switches get3DTransform to
     * the quarter-turn aiming pose.
     */
    private record Clip(boolean left, boolean sideAim, List<Frame> frames) {}

    /**
     * Shared by every instance and replaced as a whole rather than mutated; while it holds fewer
     * entries than NAMES, isActive is false for every player.
     */
    private static List<Clip> clips = List.of();

    private final AbstractClientPlayer player;
    /**
     * cue is the latest gesture. began is the time at which clip age is zero. lastShot is the time
     * of the latest shot and drives the fade and the recoil pulse. transition starts the 3-unit
     * ease from previous, which is null when there is nothing to blend from.
     */
    private PacketDismantleGesture cue;
    private double began;
    private double lastShot;
    private double transition;
    private float[] previous;

    public DismantleGestureAnimation(AbstractClientPlayer player) {
        this.player = player;
    }

    /**
     * The new list is built locally and published only after every name parses, so a failure
     * part-way leaves clips as it was here; IOExceptions and unchecked JSON errors both propagate
     * to the caller.
     */
    public static void reload(ResourceManager resources) throws IOException {
        ArrayList<Clip> loaded = new ArrayList<>();
        for (String name : NAMES) {
            try (BufferedReader reader = resources.m_215597_(new ResourceLocation("jujutsuslop", "shrine_motion/" + name + ".json"))) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.get("release_tick").getAsInt() != 0) throw new IOException("Dismantle release must remain immediate");
                ArrayList<Frame> frames = new ArrayList<>();
                float last = -1.0F;
                for (JsonElement element : root.getAsJsonArray("frames")) {
                    JsonObject obj = element.getAsJsonObject();
                    float t = obj.get("tick").getAsFloat();
                    // Ticks must be finite, strictly increasing and at most 12; last starts at -1,
                    // so the first tick only has to exceed -1 here, and the check after the loop
                    // pins it to 0.
                    if (!Float.isFinite(t) || t <= last || t > 12.0F) throw new IOException("Invalid gesture timeline");
                    last = t;
                    float[] p = new float[8];
                    for (int i = 0; i < 3; i++) {
                        p[i] = obj.getAsJsonArray("lead").get(i).getAsFloat();
                        p[i + 3] = obj.getAsJsonArray("other").get(i).getAsFloat();
                    }
                    p[6] = obj.get("torso").getAsFloat();
                    p[7] = obj.get("lean").getAsFloat();
                    for (int i = 0; i < 8; i++) {
                        if (!Float.isFinite(p[i])) throw new IOException("Nonfinite gesture angle");
                        // Degrees to radians, applied to all eight slots once each has passed the
                        // finiteness check.
                        p[i] *= 0.017453292F;
                    }
                    frames.add(new Frame(t, p));
                }
                // At least two frames are required so that pose always has a segment to
                // interpolate.
                if (frames.size() < 2 || frames.get(0).tick != 0.0F) throw new IOException("Missing release pose");
                loaded.add(new Clip(root.get("left_lead").getAsBoolean(),
                        root.has("side_aim") && root.get("side_aim").getAsBoolean(), List.copyOf(frames)));
            }
        }
        clips = List.copyOf(loaded);
    }

    public static void receive(PacketDismantleGesture packet) {}

    private void accept(PacketDismantleGesture next) {
        if (clips.size() != NAMES.length) return;
        if (cue != null && next.shot() < cue.shot()) return;
        double now = player.m_9236_().m_46467_() + Minecraft.m_91087_().m_91296_();
        if (cue == null || next.start() != cue.start() || next.variant() != cue.variant()) {
            previous = isActive() ? pose(now) : null;
            transition = now;
            began = now - (next.shot() - next.start());
        }
        cue = next;
        lastShot = now;
    }

    /**
     * Returns -1 when there is no cue; otherwise returns the clip index the cue carries.
     */
    public int variant() { return cue == null ? -1 : cue.variant(); }

    @Override
    public void setupAnim(float partialTick) {}

    /**
     * True only with a cue, a fully loaded clip list, all three player checks passing,
     * Minecraft.m_91087_().f_91073_ being this player's level, and fewer than 14 units of m_46467_
     * since lastShot, which is where the get3DTransform weight has already reached zero.
     */
    @Override
    public boolean isActive() {
        return cue != null && clips.size() == NAMES.length && player.m_6084_() && !player.m_5803_() && !player.m_5833_()
                && Minecraft.m_91087_().f_91073_ == player.m_9236_()
                && player.m_9236_().m_46467_() - lastShot < 14.0;
    }

    /**
     * Smoothstep: the ratio of value between the edges is passed through Mth.m_14008_ with 0 and
     * 1, then shaped as t²(3−2t), so a ratio of 0.25 gives 0.15625 and a ratio of 0.5 gives 0.5.
     */
    private static float smooth(double edge0, double edge1, double value) {
        float t = (float) Mth.m_14008_((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    private float[] pose(double now) {
        Clip clip = clips.get(cue.variant());
        // Negative ages count as zero, so a began in the future shows the first frame.
        double age = Math.max(0.0, now - began);
        Frame before = clip.frames.get(0);
        Frame after = clip.frames.get(clip.frames.size() - 1);
        // Walks to the first frame whose tick is at least age. With ticks 0, 4, 10 and age 6 it
        // stops on the 4→10 segment and u is smooth(4, 10, 6) ≈ 0.26. An age past the last tick
        // leaves before and after both on the last frame, which holds its pose.
        for (int i = 1; i < clip.frames.size(); i++) {
            after = clip.frames.get(i);
            if (age <= after.tick) break;
            before = after;
        }
        float u = before == after ? 1.0F : smooth(before.tick, after.tick, age);
        float[] result = new float[8];
        for (int i = 0; i < 8; i++) result[i] = Mth.m_14179_(u, before.pose[i], after.pose[i]);
        // Mirror the clip when its lead arm differs from the player's main arm.
        if (clip.left ^ player.m_5737_() == HumanoidArm.LEFT) {
            // The swap moves the lead pose into the left-arm slots 3–5 exactly when the test above
            // is true, the same test get3DTransform uses for leftLead; each arm keeps its first
            // angle, while the other two angles and the torso and lean are negated.
            for (int i = 0; i < 3; i++) {
                float v = result[i];
                result[i] = result[i + 3] * (i == 0 ? 1 : -1);
                result[i + 3] = v * (i == 0 ? 1 : -1);
            }
            result[6] *= -1.0F;
            result[7] *= -1.0F;
        }
        if (previous != null) {
            // Eases from the captured previous pose over 3 time units after transition; after
            // that, blend is 1 and the clip pose passes unchanged.
            float blend = smooth(0.0, 3.0, now - transition);
            for (int i = 0; i < 8; i++) result[i] = Mth.m_14179_(blend, previous[i], result[i]);
        }
        return result;
    }

    /**
     * Only rotations and positions of rightArm, leftArm, torso, head and body change; every other
     * part or type returns original.
     */
    @Override
    public Vec3f get3DTransform(String part, TransformType type, float partialTicks, Vec3f original) {
        if (!isActive() || (type != TransformType.ROTATION && type != TransformType.POSITION)) return original;
        boolean right = part.equals("rightArm"), left = part.equals("leftArm");
        if (!right && !left && !part.equals("torso") && !part.equals("head") && !part.equals("body")) return original;
        double now = player.m_9236_().m_46467_() + partialTicks;
        float[] p = pose(now);
        // Full strength until 4 units after lastShot, then fading to zero at 14, the same limit
        // that isActive uses.
        float weight = 1.0F - smooth(4.0, 14.0, now - lastShot);
        float x = original.getX(), y = original.getY(), z = original.getZ();
        // Side-aim clips turn the head and body a quarter turn toward the lead side and aim the
        // lead arm along the clamped pitch; torso takes the default branch and keeps original, and
        // positions still go through the code below.
        if (clips.get(cue.variant()).sideAim && type == TransformType.ROTATION) {
            boolean leftLead = clips.get(cue.variant()).left ^ player.m_5737_() == HumanoidArm.LEFT;
            float sign = leftLead ? -1.0F : 1.0F;
            float pitch = Mth.m_14036_(Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_()), -75.0F, 75.0F) * 0.017453292F;
            float headYaw = Mth.m_14189_(partialTicks, player.f_20886_, player.f_20885_);
            float bodyYaw = Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_);
            switch (part) {
                case "leftArm", "rightArm" -> {
                    // lead is true for the arm named by leftLead; the other arm takes its slots
                    // from the mirrored pose.
                    boolean lead = left == leftLead;
                    int offset = right ? 0 : 3;
                    x = Mth.m_14179_(weight, x, lead ? 0.0F : p[offset]);
                    y = Mth.m_14179_(weight, y, lead ? 0.0F : p[offset + 1]);
                    // The lead arm's z target is sign·(π/2 − pitch − 0.05235988), so a level look
                    // gives just under a quarter turn toward the lead side.
                    z = Mth.m_14179_(weight, z, lead ? sign * (1.5707964F - pitch - 0.05235988F) : p[offset + 2]);
                }
                case "head" -> {
                    x = Mth.m_14179_(weight, x, pitch);
                    y = Mth.m_14179_(weight, y, sign * 1.5707964F);
                    z = Mth.m_14179_(weight, z, p[7]);
                }
                // The body yaw is the quarter turn plus the body-to-head yaw gap, passed through
                // Mth.m_14177_ and converted to radians.
                case "body" -> y = Mth.m_14179_(weight, y, sign * 1.5707964F + Mth.m_14177_(bodyYaw - headYaw) * 0.017453292F);
                default -> { return original; }
            }
            return new Vec3f(x, y, z);
        }
        // Arm positions orbit a pivot 5 units to the side as the torso twists by p[6]; for the
        // right arm with a twist of π/2, x and z each gain 5·weight.
        if (type == TransformType.POSITION) {
            if (right || left) {
                float pivot = right ? -5.0F : 5.0F;
                x += (float) (pivot * Math.cos(p[6]) - pivot) * weight;
                z += (float) (-pivot * Math.sin(p[6])) * weight;
            }
        } else if (right || left) {
            int offset = right ? 0 : 3;
            boolean lead = clips.get(cue.variant()).left ^ player.m_5737_() == HumanoidArm.LEFT;
            lead = left == lead;
            // The head-to-body yaw gap is clamped to ±75° and the pitch to ±70°, both then
            // converted to radians, and only the lead arm follows them.
            float aimYaw = Mth.m_14036_(Mth.m_14177_(Mth.m_14189_(partialTicks, player.f_20886_, player.f_20885_) -
                    Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_)), -75.0F, 75.0F) * 0.017453292F;
            float aimPitch = Mth.m_14036_(Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_()), -70.0F, 70.0F) * 0.017453292F;
            // Recoil subtracted from the lead arm's pitch: 0.006 at the shot, falling by a factor
            // of e² per unit to about 0.0008 one unit later.
            float pulse = (float) Math.exp(-Math.max(0.0, now - lastShot) * 2.0) * 0.006F;
            x = Mth.m_14179_(weight, x, p[offset] + (lead ? aimPitch - pulse : 0.0F));
            // Every arm also turns with the torso twist p[6].
            y = Mth.m_14179_(weight, y, p[offset + 1] + p[6] + (lead ? aimYaw : 0.0F));
            z = Mth.m_14179_(weight, z, p[offset + 2]);
        } else if (part.equals("torso")) {
            y = Mth.m_14179_(weight, y, p[6]);
        } else if (part.equals("head")) {
            // The lean is added on top of original, scaled by weight, rather than blended toward;
            // body is left as original outside side aim.
            z += p[7] * weight;
        }
        return new Vec3f(x, y, z);
    }

    /**
     * The first-person view switches to the third-person model only while the gesture is active.
     */
    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) { return isActive() ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE; }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return new FirstPersonConfiguration(true, true, false, false);
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork runs the registration on the main thread after parallel setup; each
            // player gets its own instance through the constructor, with priority 2400.
            event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY
                    .registerFactory(ID, 2400, DismantleGestureAnimation::new));
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Any failure, including unchecked JSON errors, empties clips and is logged, which
            // keeps isActive false instead of aborting layer setup.
            try { reload(event.getContext().m_174026_()); }
            catch (Exception e) {
                clips = List.of();
                JujutsuSlop.LOGGER.error("Dismantle gesture tracks could not be loaded", e);
            }
        }
    }
}
