package com.obsadex.jujutsuslop.progression;

import java.util.UUID;

/** Side-effect-free mission tuning. */
public final class MissionOperationRules {
    /** Number of sites in a mission. */
    public static final int SITES = 3;
    /** Ticks needed to seal (five seconds). */
    public static final int SEAL_TICKS = 100;
    /** Ticks needed to extract (three seconds). */
    public static final int EXTRACT_TICKS = 60;
    /** Upper bound on the alive count. */
    public static final int MAX_ALIVE = 18;

    private MissionOperationRules() {}

    /**
     * Archive 0 or 1, or negative, gives 2; anything higher gives 3.
     */
    public static int packSize(final int archive) { return archive < 2 ? 2 : 3; }

    /** Grows with opened but unsealed sites and with reinforcements; clamped to 0..100. */
    public static int pressure(final int opened, final int sealed, final int reinforcements) {
        // Opened 3, sealed 1, reinforcements 5 gives 60 + 50 = 110, clamped to 100; more sealed
        // than opened can pull the sum below 0, which clamps to 0.
        return Math.max(0, Math.min(100, (opened - sealed) * 30 + reinforcements * 10));
    }

    public static String pressureName(final int pressure) {
        // Only exactly 0 is QUIET; 1 to 49 is STIRRING.
        return pressure >= 75 ? "CRITICAL" : pressure >= 50 ? "HOSTILE" : pressure > 0 ? "STIRRING" : "QUIET";
    }

    /** Deterministic seed from the player, the mission and the completion count. */
    public static long seed(final UUID player, final String mission, final int completions) {
        // The same inputs always give the same seed; the multiply may overflow, which wraps
        // silently in Java.
        return player.getMostSignificantBits() ^ player.getLeastSignificantBits()
            ^ ((long) mission.hashCode() << 32) ^ completions * 0x9E3779B97F4A7C15L;
    }
}
