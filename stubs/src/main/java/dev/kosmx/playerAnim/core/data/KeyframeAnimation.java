// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.core.util.Ease;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyframeAnimation {
    private static final String[] PARTS = {"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg", "torso", "rightItem", "leftItem"};
    public final String name, author;
    public final int beginTick, endTick, stopTick;
    public final boolean isEasingBefore;
    public final AnimationFormat animationFormat;
    private final Map<String, StateCollection> bodyParts;

    private KeyframeAnimation(AnimationBuilder b) {
        this.name = b.name;
        this.author = b.author;
        this.beginTick = b.beginTick;
        this.endTick = b.endTick;
        this.stopTick = b.stopTick;
        this.isEasingBefore = b.isEasingBefore;
        this.animationFormat = b.format;
        this.bodyParts = Collections.unmodifiableMap(b.parts);
    }

    public StateCollection getPart(String name) { return bodyParts.get(name); }

    public int getLength() { return stopTick; }

    public static class AnimationBuilder {
        public String name = "", author = "";
        public int beginTick, endTick, stopTick;
        public boolean isEasingBefore;
        private final AnimationFormat format;
        private final Map<String, StateCollection> parts = new HashMap<>();

        public AnimationBuilder(AnimationFormat format) {
            this.format = format;
            for (String part : PARTS) parts.put(part, new StateCollection());
        }

        public StateCollection getPart(String name) { return parts.get(name); }

        public KeyframeAnimation build() { return new KeyframeAnimation(this); }
    }

    public static class StateCollection {
        public final State x = new State(), y = new State(), z = new State(), pitch = new State(), yaw = new State(), roll = new State();

        public static class State {
            private boolean enabled;
            private final List<KeyFrame> keyFrames = new ArrayList<>();

            public void setEnabled(boolean enabled) { this.enabled = enabled; }

            public boolean isEnabled() { return enabled; }

            /**
             * Appends at the end and returns true whatever the tick. playerAnimator keeps the
             * frames ordered by tick and replaces a frame already at that tick.
             */
            public boolean addKeyFrame(int tick, float value, Ease ease) {
                keyFrames.add(new KeyFrame(tick, value, ease));
                return true;
            }

            public List<KeyFrame> getKeyFrames() { return keyFrames; }

            public float getValueAt(float tick, float fallback) {
                if (!enabled || keyFrames.isEmpty()) return fallback;
                KeyFrame before = null;
                for (KeyFrame k : keyFrames) {
                    if (k.tick > tick) {
                        if (before == null) return k.value;
                        float t = (tick - before.tick) / (float) (k.tick - before.tick);
                        return before.value + (k.value - before.value) * k.ease.invoke(t);
                    }
                    before = k;
                }
                return before.value;
            }
        }

        public record KeyFrame(int tick, float value, Ease ease) {
        }
    }
}
