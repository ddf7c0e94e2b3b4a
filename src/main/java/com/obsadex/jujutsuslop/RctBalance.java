package com.obsadex.jujutsuslop;

/**
 * Reverse Cursed Technique progression scaling.
 *
 * <pre>
 *   Multiplier = 1 + (0.05 × level)         (+5 % heal output per level)
 *   Divisor    = 1 + (0.25 × level)         (proficiency divisor)
 * </pre>
 *
 * <p>Output: Level 0 = 1.0× (+0 %) ... Level 5 = 1.25× (+25 %). Proficiency:
 * Level 0 = 1.0 (+0 %) ... Level 4 = 2.0 (+100 %). Levels outside the range
 * are clamped.
 */
public final class RctBalance {

    /**
     * Static helpers only.
     */
    private RctBalance() {}

    /** Output multiplier from output-refinement level. */
    public static double output(int tier) {
        // Clamps to 0..MAX_OUTPUT_TIER, so tier 7 gives 1.25 and tier -1 gives 1.0.
        int c = Math.max(0, Math.min(RctPoints.MAX_OUTPUT_TIER, tier));
        return 1.0 + 0.05 * c;
    }

    /** Proficiency divisor from proficiency-refinement level. */
    public static double proficiency(int tier) {
        // Clamps to 0..MAX_PROFICIENCY_TIER; tier 2 gives 1.5.
        int c = Math.max(0, Math.min(RctPoints.MAX_PROFICIENCY_TIER, tier));
        return 1.0 + 0.25 * c;
    }
}
