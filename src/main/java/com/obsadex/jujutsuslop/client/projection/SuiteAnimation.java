/*
 * Poses a player from the seize or whiff cue stored for them in SuiteClient.SEIZES, keeping no
 * state besides the player. Each library query rebuilds the live clip from that cue and
 * SuiteClient.now, so the pose starts and stops as soon as the cue changes. Keyframe rows are
 * eased between neighbours, converted to radians and mixed into the incoming pose by a weight
 * envelope. A client setup listener registers a factory that builds one instance per player.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.obsadex.jujutsuslop.projection.SuiteRules;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Projection-Suite: a per-player procedural PlayerAnimator layer, registered at priority 3300,
 * that poses the player while a seize (or whiff) cue from {@code SuiteClient.SEIZES} is running.
 * <ul>
 *   <li>{@code body} ROTATION — third-person yaw turn toward the cue's yaw plus the spin (seizes only);</li>
 *   <li>other part ROTATIONs — the keyframed shape;</li>
 *   <li>POSITION untouched.</li>
 * </ul>
 * First person renders the third-person model. The weight fades in quickly and fades out over the
 * end of the clip.
 */
public final class SuiteAnimation implements IAnimation {

    public static final ResourceLocation ID = new ResourceLocation("jujutsuslop", "projection_suite");

    private final AbstractClientPlayer player;

    public SuiteAnimation(AbstractClientPlayer player) {
        this.player = player;
    }

    /**
     * Names in keyframe column order; the index loop starts past "body", so torso reads sample
     * slots 0-2, head 3-5, and on to leftLeg at 15-17.
     */
    private static final String[] PARTS = {"body", "torso", "head", "rightArm", "leftArm",
            "rightLeg", "leftLeg"};

    /**
     * Keyframe table (deg): {@code t, torsoP, torsoY, torsoR, headP, headY, headR,
     * rArmP, rArmY, rArmR, lArmP, lArmY, lArmR, rLegP, rLegY, rLegR, lLegP, lLegY, lLegR}.
     */
    private static final float[][] SEIZE = {
            {0.0F, 0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F,      0.0F, 0.0F, 0.0F,      0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F},
            {1.5F, 18.0F, 0.0F, 0.0F,  -6.0F, 0.0F, 0.0F,  -88.0F, -6.0F, 8.0F,   -88.0F, 6.0F, -8.0F,  -28.0F, 0.0F, 0.0F, 20.0F, 0.0F, 0.0F},
            {3.0F, 8.0F, 0.0F, 0.0F,   -4.0F, 0.0F, 0.0F,  -78.0F, -14.0F, 4.0F,  -78.0F, 14.0F, -4.0F,  -14.0F, 0.0F, 0.0F, 12.0F, 0.0F, 0.0F},
            {5.0F, -8.0F, 0.0F, 0.0F,  2.0F, 0.0F, 0.0F,  -92.0F, -10.0F, 2.0F,  -92.0F, 10.0F, -2.0F,  -6.0F, 0.0F, 4.0F, 6.0F, 0.0F, -4.0F},
            {7.0F, -14.0F, 0.0F, 0.0F, 4.0F, 0.0F, 0.0F,  -96.0F, -8.0F, 0.0F,   -96.0F, 8.0F, 0.0F,  -16.0F, 0.0F, 6.0F, 10.0F, 0.0F, -6.0F},
            {8.6F, -16.0F, 0.0F, 0.0F, 4.0F, 0.0F, 0.0F,  -96.0F, -8.0F, 0.0F,   -96.0F, 8.0F, 0.0F,  8.0F, 0.0F, 6.0F, -14.0F, 0.0F, -6.0F},
            {10.2F, -18.0F, 0.0F, 0.0F, 5.0F, 0.0F, 0.0F, -98.0F, -8.0F, 0.0F,  -98.0F, 8.0F, 0.0F, -18.0F, 0.0F, 8.0F, 12.0F, 0.0F, -8.0F},
            {11.8F, -20.0F, 0.0F, 0.0F, 5.0F, 0.0F, 0.0F, -100.0F, -8.0F, 0.0F, -100.0F, 8.0F, 0.0F, 10.0F, 0.0F, 8.0F, -16.0F, 0.0F, -8.0F},
            {13.0F, 24.0F, 0.0F, 0.0F, -8.0F, 0.0F, 0.0F, -128.0F, -4.0F, 14.0F, -128.0F, 4.0F, -14.0F, -34.0F, 0.0F, 0.0F, 26.0F, 0.0F, 0.0F},
            {14.6F, 30.0F, 0.0F, 0.0F, -6.0F, 0.0F, 0.0F, -64.0F, 0.0F, 34.0F, -64.0F, 0.0F, -34.0F, -26.0F, 0.0F, 0.0F, 32.0F, 0.0F, 0.0F},
            //settle-out endpoint — neutral baseline
            {18.0F, 0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F,      0.0F, 0.0F, 0.0F,      0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F},
    };

    /** Strike keyframes; only compared against in {@link #getFirstPersonMode}. */
    private static final float[][] STRIKE = {
            {0.0F, 0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F},
            {1.6F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -60.0F, -20.0F, 18.0F, -70.0F, 30.0F, -18.0F, -96.0F, 0.0F, 26.0F, 8.0F, 0.0F, -6.0F},
            {3.2F, -22.0F, 0.0F, 0.0F, -6.0F, 0.0F, 0.0F, -20.0F, 0.0F, 42.0F, -40.0F, 0.0F, -36.0F, -94.0F, 0.0F, 78.0F, 14.0F, 0.0F, -10.0F},
            {5.0F, -24.0F, 0.0F, 0.0F, -6.0F, 0.0F, 0.0F, -10.0F, 0.0F, 52.0F, -30.0F, 0.0F, -44.0F, -84.0F, 0.0F, 84.0F, 16.0F, 0.0F, -12.0F},
            //settle — back to neutral baseline
            {9.0F, 0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F},
    };

    /** Keyframes used when the cue is a whiff. */
    private static final float[][] WHIFF = {
            {0.0F, 0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {1.6F, 18.0F, 0.0F, 0.0F, -6.0F, 0.0F, 0.0F, -88.0F, 6.0F, 14.0F, -88.0F, -6.0F, -14.0F, 24.0F, 0.0F, 6.0F, -34.0F, 0.0F, -4.0F},
            {3.4F, 6.0F, 0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -70.0F, -30.0F, -10.0F, -70.0F, 30.0F, 10.0F, 10.0F, 0.0F, 4.0F, -14.0F, 0.0F, -2.0F},
            {7.0F, 0.0F, 0.0F, 0.0F,   0.0F, 0.0F, 0.0F,  0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F,    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
    };

    /** The live clip with its start time and target yaw; {@code seize} is false for whiffs. */
    private record Clip(float[][] frames, double start, float yaw, boolean seize) {}

    /**
     * Returns null when the player has no cue or its age has reached the last row time of its
     * table. Example: a seize started at 100.0 is live at now 117.9 (age under 18) and gone at
     * 118.0; a whiff ends at age 7.
     */
    private Clip clip(float partial) {
        double now = SuiteClient.now(partial);
        SuiteClient.Cue s = SuiteClient.SEIZES.get(player.m_20148_());
        if (s != null) {
            float[][] f = s.whiff() ? WHIFF : SEIZE;
            if (now - s.start() < f[f.length - 1][0]) return new Clip(f, s.start(), s.yaw(), !s.whiff());
        }
        return null;
    }

    /**
     * False whenever player.m_6084_() is false, before the cue is read.
     */
    @Override public boolean isActive() {
        if (!player.m_6084_()) return false;
        return clip(Minecraft.m_91087_().m_91296_()) != null;
    }

    /** Nothing to prepare; everything is sampled in {@link #get3DTransform}. */
    @Override public void setupAnim(float partial) {}

    /**
     * Clamps u to [0,1], then applies 3u² − 2u³, whose slope is zero at both ends so segments join
     * smoothly; smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
     */
    private static float smooth(float u) {
        u = Mth.m_14036_(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    /**
     * Stops at the first row whose time is at or after age, with a as the row before; past the
     * final time a and b are both the last row, giving u = 1, and ages at or below 0 clamp to row
     * 0. Example on SEIZE at age 2.25: rows 1.5 and 3.0, ratio 0.5, u 0.5, torso pitch halfway
     * from 18 to 8 = 13° ≈ 0.227 rad.
     */
    private static float[] sample(float[][] frames, float age) {
        float[] a = frames[0];
        float[] b = frames[frames.length - 1];
        for (int i = 1; i < frames.length; i++) {
            b = frames[i];
            if (age <= b[0]) break;
            a = b;
        }
        float u = a == b ? 1 : smooth((age - a[0]) / (b[0] - a[0]));
        float[] out = new float[18];
        for (int i = 0; i < 18; i++) out[i] = Mth.m_14179_(u, a[i + 1], b[i + 1]) * ((float) Math.PI / 180f);
        return out;
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f original) {
        if (type != TransformType.ROTATION) return original;
        Clip c = clip(partial);
        if (c == null) return original;

        float age = (float) (SuiteClient.now(partial) - c.start());
        // end is 18 for seizes, 7 for whiffs. For a seize, age 0.4 gives 0.5 × 1 = 0.5 and age
        // 16.75 gives 1 × smooth(0.5) = 0.5.
        float end = c.frames()[c.frames().length - 1][0];
        // fast fade in (0.8), long fade out (2.5) back into the baseline
        float weight = smooth(age / 0.8f) * smooth((end - age) / 2.5f);
        boolean first = FirstPersonMode.isFirstPersonPass();

        // Only third-person seizes turn the whole body; first-person passes and whiffs keep the
        // incoming rotation.
        if (part.equals("body")) {
            if (first || !c.seize()) return original;
            float body = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
            // Target in degrees: cue yaw, plus SuiteRules.spin(age) treated as radians, plus a
            // swing that is 0 until age 13, peaks at 35 at age 15.25 and is 0 again from 17.5.
            float facing = c.yaw() + (float) Math.toDegrees(SuiteRules.spin(age))
                    + 35f * (float) Math.sin(Math.PI
                    * Mth.m_14036_((age - 13.0F) / 4.5f, 0f, 1f));
            // At weight 0 shown equals body, so the offset below is zero and the body is
            // untouched.
            float shown = Mth.m_14179_(weight, body, facing);
            // Offset the body yaw by the wrapped difference, in radians.
            return new Vec3f(original.getX(),
                    original.getY() + Mth.m_14177_(body - shown) * ((float) Math.PI / 180f),
                    original.getZ());
        }

        // Names outside PARTS, and "body", leave index at -1 and keep the original rotation.
        int index = -1;
        for (int i = 1; i < PARTS.length; i++) if (PARTS[i].equals(part)) index = i - 1;
        if (index < 0) return original;

        float[] p = sample(c.frames(), age);
        float x = p[index * 3], y = p[index * 3 + 1], z = p[index * 3 + 2];
        // The head is added to rather than replaced: half the weighted pitch and the weighted
        // roll, with its incoming yaw kept.
        if (part.equals("head")) return new Vec3f(original.getX() + x * weight * 0.5f,
                original.getY(), original.getZ() + z * weight);
        // Other parts move from the incoming rotation toward the keyframe by weight, fully
        // replaced at weight 1.
        return new Vec3f(Mth.m_14179_(weight, original.getX(), x),
                Mth.m_14179_(weight, original.getY(), y),
                Mth.m_14179_(weight, original.getZ(), z));
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float partial) {
        // Any running clip draws the third-person model in first person; no clip gives NONE.
        Clip c = clip(partial);
        return c == null || c.frames() == STRIKE ? FirstPersonMode.NONE : FirstPersonMode.THIRD_PERSON_MODEL;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
        return new FirstPersonConfiguration(true, true, false, false);
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork moves the registration onto the main thread; the constructor reference
            // binds each instance to its player.
            event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    ID, 3300, SuiteAnimation::new));
        }
    }
}
