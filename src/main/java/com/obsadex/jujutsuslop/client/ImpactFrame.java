package com.obsadex.jujutsuslop.client;

/** One black-and-white impact frame: how many ticks it holds, its luminance threshold and whether it is inverted. */
public final class ImpactFrame {
    private int duration = 1;
    /**
     * thresholdLerp defaults to 0, which holds the threshold fixed. A threshold of 0.5 with a lerp
     * of 0.3 reaches 0.8 at the frame's end.
     */
    private float threshold = 0.5f, thresholdLerp;
    private boolean inverted;

    /**
     * Durations below one tick are raised to one, so dividing by duration never meets zero.
     */
    public ImpactFrame setDuration(int ticks) { this.duration = Math.max(1, ticks); return this; }
    public ImpactFrame setThreshold(float threshold) { this.threshold = threshold; return this; }
    public ImpactFrame setThresholdLerp(float lerp) { this.thresholdLerp = lerp; return this; }
    public ImpactFrame setInverted(boolean inverted) { this.inverted = inverted; return this; }

    public int duration() { return duration; }
    public boolean inverted() { return inverted; }

    /** The threshold at a point of the frame's life (0..1), moving by thresholdLerp across it. */
    public float threshold(float progress) { return threshold + thresholdLerp * Math.max(0, Math.min(1, progress)); }
}
