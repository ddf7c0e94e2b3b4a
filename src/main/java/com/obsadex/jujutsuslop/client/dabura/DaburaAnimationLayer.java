/*
 * Loads the keyframe clips for Dabura abilities from JSON and plays, for one player, the clip
 * named by that player's synced playback state. reload parses every clip into a shared map that
 * all layers read. refresh runs each client tick and compares the synced Playback with the one it
 * last acted on. On a change it starts a keyframe player at the clip's current age with a
 * five-tick fade-in. It fades out eight ticks before the clip ends or once the playback
 * disappears. Nothing can play until reload has filled the map.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsadex.jujutsuslop.dabura.DaburaAnimations;
import com.obsadex.jujutsuslop.dabura.DaburaForm;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Plays the synced Dabura ability clip for one player. */
public final class DaburaAnimationLayer extends ModifierLayer<KeyframeAnimationPlayer> {
    /**
     * Key under which the layer factory is registered and under which each player's layer is
     * looked up.
     */
    public static final ResourceLocation ID = new ResourceLocation("jujutsuslop", "dabura_ability");
    /**
     * Shared by every layer. reload builds a separate map and swaps its contents in only after all
     * clips parse, so a failed reload keeps the clips already loaded.
     */
    private static final Map<DaburaAnimations.Clip, KeyframeAnimation> CLIPS = new EnumMap<>(DaburaAnimations.Clip.class);

    private final AbstractClientPlayer player;
    /**
     * Compared with equals, so a resend of the same playback does not restart the clip.
     */
    private DaburaAnimations.Playback playing;
    /**
     * Set once the fade-out has been queued, so it is not queued again on every later tick.
     */
    private boolean fading;

    public DaburaAnimationLayer(AbstractClientPlayer player) {
        this.player = player;
    }

    /**
     * Each clip file must declare duration_ticks equal to clip.ticks and map bone names to key
     * arrays of eight entries: tick, three rotations, three offsets, and an Ease name. Any
     * exception thrown here ends the whole reload before CLIPS is touched.
     */
    public static void reload(ResourceManager resources) throws IOException {
        Map<DaburaAnimations.Clip, KeyframeAnimation> loaded = new EnumMap<>(DaburaAnimations.Clip.class);
        // Rotation samples are stored in degrees and converted to radians here.
        for (DaburaAnimations.Clip clip : DaburaAnimations.Clip.values()) {
            ResourceLocation id = new ResourceLocation("jujutsuslop", "dabura_motion/" + clip.key() + ".json");
            try (BufferedReader reader = resources.m_215597_(id)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.get("duration_ticks").getAsInt() != clip.ticks) {
                    throw new IOException("Dabura clip duration mismatch: " + id);
                }

                KeyframeAnimation.AnimationBuilder builder =
                        new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
                builder.name = "dabura_" + clip.key();
                builder.author = "Jujutsu Slop";
                builder.beginTick = 0;
                builder.endTick = clip.ticks;
                builder.stopTick = clip.ticks + 1;
                builder.isEasingBefore = true;

                for (Map.Entry<String, JsonElement> boneEntry : root.getAsJsonObject("parts").entrySet()) {
                    // getPart gives null for a bone name the builder does not know, and that name
                    // is rejected rather than skipped.
                    KeyframeAnimation.StateCollection bone = builder.getPart(boneEntry.getKey());
                    if (bone == null) {
                        throw new IOException("Unknown Dabura bone: " + boneEntry.getKey());
                    }

                    // Listed in the same order as JSON columns one to six, so index i below under
                    // 3 is a rotation.
                    KeyframeAnimation.StateCollection.State[] channels = {
                            bone.pitch, bone.yaw, bone.roll, bone.x, bone.y, bone.z
                    };
                    for (KeyframeAnimation.StateCollection.State channel : channels) {
                        channel.setEnabled(true);
                    }

                    int previousTick = -1;
                    for (JsonElement keyElement : boneEntry.getValue().getAsJsonArray()) {
                        JsonArray key = keyElement.getAsJsonArray();
                        int tick = key.get(0).getAsInt();
                        // Ticks must rise strictly and stay within the clip. For a 20-tick clip,
                        // keys at 0, 10 and 20 pass, but a repeated 10 or a key at 21 fails.
                        if (key.size() != 8 || tick <= previousTick || tick > clip.ticks) {
                            throw new IOException("Invalid keyframes: " + id);
                        }
                        previousTick = tick;

                        Ease ease = Ease.valueOf(key.get(7).getAsString());
                        for (int i = 0; i < 6; i++) {
                            float value = key.get(i + 1).getAsFloat();
                            if (!Float.isFinite(value)) throw new IOException("Non-finite Dabura pose");
                            // A pitch of 90 is stored as about 1.571, while an offset of 2 stays
                            // 2.
                            channels[i].addKeyFrame(tick, i < 3 ? (float) Math.toRadians(value) : value, ease);
                        }
                    }
                }

                loaded.put(clip, builder.build());
            }
        }
        CLIPS.clear();
        CLIPS.putAll(loaded);
    }

    /**
     * Called at the start of each client tick by DaburaClient.Connection.tick.
     */
    public void refresh() {
        DaburaAnimations.Playback state = DaburaAnimations.CLIENT.get(player.m_20148_());
        // Outside the form or when dead, any running clip is dropped.
        if (!DaburaForm.CLIENT_FORMS.contains(player.m_20148_()) || !player.m_6084_()) {
            setAnimation(null);
            playing = null;
            fading = false;
            return;
        }
        // A null state leaves the running clip alone here; the fade-out check below handles it.
        if (state != null && !state.equals(playing)) {
            // Start the clip at its current age so late arrivals stay in sync.
            int age = (int) Math.max(0, player.m_9236_().m_46467_() - state.start());
            KeyframeAnimation data = CLIPS.get(state.clip());
            playing = state;
            fading = false;
            // Skips a clip joined too late. For a 30-tick clip, an age of 22 or more leaves only
            // the fade window, so nothing is started. playing is still recorded, so the same
            // playback is not retried on later ticks.
            if (age >= state.clip().ticks - 8 || data == null) {
                setAnimation(null);
            } else {
                // Photon casts of the SIDE and FORWARD clips use their own player classes; every
                // other case plays the keyframes unchanged.
                KeyframeAnimationPlayer animation = state.photon() && state.clip() == DaburaAnimations.Clip.SIDE
                        ? new DaburaSideCastAnimation(data, age, player, state)
                        : state.photon() && state.clip() == DaburaAnimations.Clip.FORWARD
                                ? new DaburaForwardCastAnimation(data, age, player, state)
                                : new KeyframeAnimationPlayer(data, age);
                animation.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
                animation.setFirstPersonConfiguration(new FirstPersonConfiguration(true, true, false, false));
                replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(5, Ease.INOUTSINE),
                        animation,
                        true);
            }
        }
        // Fires once per playback. For a 30-tick clip it fires at age 22 or later, or on any tick
        // where the synced state has gone.
        if (playing != null && !fading && (state == null
                || player.m_9236_().m_46467_() - playing.start() >= playing.clip().ticks - 8)) {
            // Fade out over the clip's last ticks or once the playback is gone.
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(8, Ease.INOUTSINE), null, true);
            fading = true;
        }
    }
}
