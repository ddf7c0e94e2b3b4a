/*
 * Holds the tuning numbers for Projection Sorcery momentum, dashing, Strike, Seize and the hurl,
 * plus stateless formulas that turn tick counts and tiers into speeds, gains and positions. The
 * formulas clamp their inputs, so negative or oversized values land at the nearest end of the
 * range. Callers pass in the ticks they track themselves.
 */
package com.obsadex.jujutsuslop.projection;

/** One tuning surface for Projection Sorcery, Strike and Seize. */
public final class SuiteRules {
    private SuiteRules() {}

    /* ── Momentum ──────────────────────────────────────────────────────────────────────────────── */
    public static final double MAX = 100.0;
    public static final int UNLOCK_COST = 10;
    public static final double TRAVEL_GAIN = 0.25;
    public static final double CAST_GAIN = 1.0;
    public static final double CHAIN_GAIN = 12.0;
    public static final int CHAIN_CAP = 4;
    public static final int SUSTAIN_FULL = 50;
    public static final int CHAIN_WINDOW = 50;
    public static final double MIN_TRAVEL = 2.5;
    public static final int DECAY_DELAY = 24;
    public static final double DECAY = 0.7;
    public static final int GRACE = 160;

    // ── Air run ───────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double AIR_RUN_GAIN = 6.0;
    public static final double AIR_RUN_PER_FRAME = 1.75;

    // ── Penalty ───────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double PENALTY_KEEP = 50.0;

    // ── Sorcery ───────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double REACH_MULTIPLIER = 2.0;
    public static final double DASH_GAP = 2.5;
    public static final int DASH_COOLDOWN = 8;
    public static final int DURATION = 600;
    public static final int IDLE_LIMIT = 100;

    // ── Costs and windows ─────────────────────────────────────────────────────────────────────────────────────────
    public static final int SEIZE_COST = 60;
    public static final int STRIKE_COST = 60;
    public static final int AIR_FREEZE_COST = 100;
    public static final int AIR_FREEZE_COOLDOWN = 60;
    public static final int AIR_FREEZE_WINDOW = 16;
    public static final int STRIKE_LAND_WINDOW = 14;
    public static final double CE_PER_SECOND = 40.0;

    // ── Motion ────────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double SPEED = 2.5;
    public static final int RAMP = 5;

    // ── Strike ────────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double CONTACT_RADIUS = 6.8;
    public static final int CONTACT_FREEZE = 40;
    public static final double CARVE_RADIUS = 2.4;
    public static final double SPEED_DAMAGE = 1.5;
    public static final double STRONG_PUNCH = 11.0;
    public static final int STRIKE_COOLDOWN = 10;
    public static final int STRIKE_HOLD = 5;

    // ── Pick / Throw / Hurl ─────────────────────────────────────────────────────────────────────────────────────────────
    public static final double STRIKE_REACH = 13.0, SEIZE_REACH = 12.0, THROWN_REACH = 32.0;
    /** Facing tolerances (dot product). */
    public static final double THROWN_FACING = 0.1, PICK_FACING = 0.2;
    public static final double PICK_CLOSE = 4.4, PICK_MARGIN = 1.1;
    public static final int SEIZE_CLUTCH = 3, SEIZE_SPIN = 5, SEIZE_HURL = 13, SEIZE_END = 18, SEIZE_FREEZE = 70;
    /**
     * Also the exponent in hurlDistance: 2.1 × (1 − 0.85^18) / 0.15 ≈ 13.25 blocks, so changing
     * the flight ticks, HURL_SPEED or HURL_DRAG moves that figure.
     */
    public static final int SEIZE_FLIGHT = 18;
    public static final double SEIZE_DAMAGE = 13.0;
    public static final double HURL_SPEED = 2.1, HURL_DRAG = 0.85, HURL_FALL = 0.05;
    public static final int FRAME_EXTRA = 2;

    // ── Plow ──────────────────────────────────────────────────────────────────────────────────────────────────────────
    public static final double PLOW_PITCH = -0.42D;
    public static final int PLOW_DELAY = 14;

    public static double airRunGain(int frames) {
        // Negative frames count as zero, and there is no upper cap: 0 frames gives 6.0 and 4
        // frames gives 6 + 1.75 × 4 = 13.0.
        return AIR_RUN_GAIN + AIR_RUN_PER_FRAME * Math.max(0, frames);
    }

    /** Quadratic warmup, full after SUSTAIN_FULL ticks. */
    public static double sustain(double ticks) {
        // 25 ticks gives u = 0.5 and a factor of 0.25; 50 or more ticks gives 1.0, and negative
        // ticks give 0.
        double u = Math.max(0.0, Math.min(1.0, ticks / (double) SUSTAIN_FULL));
        return u * u;
    }

    public static double castGain(int chain, double sustainedTicks) {
        // The chain bonus scales with the squared warmup: chain 2 after 25 sustained ticks gives 1
        // + 12 × 2 × 0.25 = 7.0. Because chain is capped at 4, one cast adds at most 49.
        return CAST_GAIN + CHAIN_GAIN * Math.max(0, Math.min(CHAIN_CAP, chain)) * sustain(sustainedTicks);
    }

    /** Smoothstep ramp from 35% to full SPEED over RAMP ticks. */
    public static double speedAt(int ticksForward) {
        double u = Math.min(1.0, Math.max(0.0, (double) ticksForward / RAMP));
        // u²(3 − 2u) is a smoothstep, flat at both ends: tick 0 gives 0.875, tick 2 gives about
        // 1.45, and tick 5 or later gives the full 2.5.
        return SPEED * (0.35 + 0.65 * u * u * (3.0 - 2.0 * u));
    }

    // ── Bolt ──────────────────────────────────────────────────────────────────────────────────────────────────────
    private static final double[] BOLT = {
            1.75, 0.80, 0.45};
    public static final int FRAME_TIERS = 3;
    public static final int FRAME_COST = 5;

    public static final double ADAPTATION_CAP = 1.0;
    public static final double ADAPT_STEP = 0.1;
    public static final double ADAPT_MAX = 0.5;

    /** +10% per tier, capped at FRAME_TIERS. */
    public static double frameSpeed(int tier) {
        // Tier 2 gives 1.2, and any tier above 3 stays at 1.3.
        return 1.0 + 0.1 * Math.max(0, Math.min(FRAME_TIERS, tier));
    }

    /** +10% recharge per tier, capped at FRAME_TIERS. */
    public static double frameRecharge(int tier) { return 1.0 + 0.1 * Math.max(0, Math.min(FRAME_TIERS, tier)); }

    public static double dodgeGain(int tier) {
        // Unlike the frame multipliers, this is not capped: tier 1 gives 8/3 ≈ 2.67, tier 3 gives
        // 4.0, and tier 0 or below gives nothing.
        return tier <= 0 ? 0.0
                : (6 + 2 * tier) / 3.0;
    }

    /** Cycles through the bolt pattern. */
    public static double bolt(int ticksForward) {
        // floorMod keeps the index in 0..2 for negative ticks too: tick 4 picks 0.80 and tick −1
        // picks 0.45.
        return BOLT[Math.floorMod(ticksForward, BOLT.length)];
    }

    /** Closed-form distance covered over 18 ticks of hurl flight under drag. */
    public static double hurlDistance() {
        // This is the geometric series sum of HURL_SPEED * HURL_DRAG^k for k < 18, about 13.4
        // blocks.
        return HURL_SPEED * (1.0 - Math.pow(HURL_DRAG, SEIZE_FLIGHT)) / (1.0 - HURL_DRAG);
    }

    // ── Seize hold ────────────────────────────────────────────────────────────────────────────────────────────────
    /**
     * Offset (x, lift, z) of a held target around the holder at the given age. The radius
     * closes in during the clutch, then sways slightly while the spin runs.
     */
    public static double[] seizeHold(double age, float yawDegrees, double width) {
        double yaw = Math.toRadians(yawDegrees) + spin(age);
        double reach = 0.9D + 0.1D * width;
        // With width 1 the reach is 1.0, so the radius starts at 1.7 at age 0 and shrinks linearly
        // to 1.0 at age 3. It then bulges to 1.12 at age 7.5 and returns to 1.0 from age 12 on.
        double radius = age < SEIZE_CLUTCH
                ? reach + 0.7D * (1.0D - Math.max(0.0D, age) / SEIZE_CLUTCH)
                : reach + 0.12D * Math.sin(Math.PI * Math.min(1.0D, (age - SEIZE_CLUTCH) / 9.0D));
        // Lift stays at 0.15 through the clutch, then rises linearly to 0.4 by age 5.
        double lift = age < SEIZE_CLUTCH ? 0.15D
                : 0.15D + 0.25D * Math.min(1.0D, (age - SEIZE_CLUTCH) / 2.0D);
        // x = −sin(yaw) and z = cos(yaw) follow the game's yaw convention. Before the spin starts
        // the target sits in front of where the holder faces, and after that it circles them.
        return new double[] {-Math.sin(yaw) * radius, lift, Math.cos(yaw) * radius};
    }

    /** Eased spin angle in radians, starting after SEIZE_SPIN ticks and reaching a full turn. */
    public static double spin(double tick) {
        // Up to tick 5 the angle is 0; at tick 9, u = 0.5 gives 0.325 × 2π ≈ 2.04 rad; from tick
        // 13 on it stays at a full turn.
        double u = Math.min(1.0, Math.max(0.0, (tick - SEIZE_SPIN) / 8.0));
        return u * u * (1.6 - 0.6 * u) * Math.PI * 2.0;
    }
}
