/*
 * Tick thresholds that the cut's age is compared against for each stage, plus phase, which
 * converts elapsed ticks into phase seconds of 50 ticks each.
 */
package com.obsadex.jujutsuslop.wcs;

/** Phase schedule of a world cut, in ticks. */
public final class WorldCutTimeline {
    public static final float TICKS_PER_PHASE_SECOND = 50.0F;
    public static final int STILLNESS_END = 8;
    public static final int DAMAGE = 18;
    public static final int DELETE = 33;
    public static final int COLLAPSE = 60;
    public static final int END = 160;

    private WorldCutTimeline() {}

    public static float phase(float elapsedTicks) {
        return elapsedTicks / TICKS_PER_PHASE_SECOND;
    }
}
