package com.obsadex.jujutsuslop.domain.clash;

/**
 * Pure rules for a sustained domain clash.
 */
public final class ClashRules {
    public static final double OVERWHELM = 3.0;

    public static final double COST = 1.3;

    /** Sustained clashes move at 110% the normal straight-domain drain rate. */
    public static final double CLASH_PACE = 1.1;

    private ClashRules() {}

    public static double clamp(double value, double min, double max) {
        // A NaN or infinite value becomes min, so callers always get a finite result in range.
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
    }

    /** Mastery from strength, refinement and the stronger of six-eyes or vessel, capped and raised steeply. */
    public static double power(double strength, int refinement, double activeSixEyes, double comprehension, double capacity) {
        double base = Math.max(1.0, strength);
        double refine = 0.46 * clamp(refinement, 0, 50);
        // Only the stronger of the two couplings counts, each worth at most 8.
        double coupling = 8.0 * Math.max(clamp(activeSixEyes / 5.0, 0, 1), clamp(comprehension / 20.0, 0, 1));
        double mastery = base + refine + coupling;
        // Mastery is capped at 44, so power tops out near (44/30)^3.5, about 3.8; mastery 30 gives
        // exactly 1.
        return Math.pow(Math.min(44.0, mastery) / 30.0, 3.5);
    }

    /** Scales from 0.8 up to 1.0 as the fraction rises to a quarter. */
    public static double condition(double recFraction) {
        return 0.8 + 0.2 * clamp(recFraction / 0.25, 0, 1);
    }

    /** Passive side loss made by the weaker opponent, capped by the shared overwhelm cap. */
    public static double pressureLoss(double weaker, double stronger) {
        // The 0.0001 floors keep the log finite when either power is zero.
        double advantage = Math.log(Math.max(0.0001, stronger) / Math.max(0.0001, weaker));
        // A lead under log 0.1 (about 10.5%) costs nothing. Before pace the loss is capped at 3,
        // reached at log-advantage 2.5.
        return CLASH_PACE * Math.min(OVERWHELM, Math.max(0.0, advantage - 0.1) * 1.25);
    }

    public static double healthPool(double own, double opponent) {
        // Geometric mean of the two health values, each floored at 1, so a tiny or empty pool
        // cannot reach zero.
        return Math.sqrt(Math.max(1, own) * Math.max(1, opponent));
    }

    public static double damageLoss(double healthFraction) {
        return clamp(healthFraction, 0, 1) * 50.0;
    }

    public static double shock(double oneSecondDamage) {
        return oneSecondDamage >= 0.30 ? 8.0 : oneSecondDamage >= 0.15 ? 3.0 : 0.0;
    }

    /** Shell loss from the power ratio, reduced when hardened and by refinement depth. */
    public static double shellLoss(double enemyPower, double ownPower, boolean stableImperfect, double imperfectDepth) {
        // Example: enemy four times stronger gives ratio 2; the ratio is held within 0.35 to 2.5.
        double ratio = clamp(Math.sqrt(enemyPower / Math.max(0.0001, ownPower)), 0.35, 2.5);
        double base = (10.0 / 11.0) * ratio;
        return CLASH_PACE * base * (stableImperfect ? 0.65 : 1.0) * (1.0 - 0.20 * clamp(imperfectDepth / 50.0, 0, 1));
    }

    public static double specialistBonus(int active) {
        if (active == 29) return 0.30;
        if (active == 27) return 0.15;
        return 0.0;
    }

    /** 0 means equal power; 1 means twice as strong or more.  Leads of about 10% or less are ignored. */
    public static double advantage(double own, double enemy) {
        if (enemy <= 0) return 0.0;
        // Example: own 1.5 times enemy gives (0.405-0.1)/(0.593) = about 0.51.
        return clamp((Math.log(Math.max(0.0001, own) / enemy) - 0.10) / (Math.log(2.0) - 0.10), 0, 1);
    }

    /** Moves momentum toward the current advantage, falling faster than it rises. */
    public static double momentum(double current, double own, double enemy) {
        double target = advantage(own, enemy);
        // Each call rises at most 0.0025 but falls up to 0.01, so losing a lead shows four times
        // faster than building one.
        return current + clamp(target - current, -0.01, 0.0025);
    }

    /** Shrinks with advantage, and a little more with sustained momentum. */
    public static double damageFactor(double own, double enemy, double momentum) {
        double a = advantage(own, enemy);
        // Momentum only counts up to the current advantage, so the floor is 0.7 times 0.9 = 0.63.
        return (1.0 - 0.30 * a) * (1.0 - 0.10 * Math.min(a, clamp(momentum, 0, 1)));
    }

    /** Up to a 40% boost when both advantage and momentum are high; none when evenly matched. */
    public static double momentumMultiplier(double own, double enemy, double momentum) {
        return 1.0 + 0.40 * Math.min(advantage(own, enemy), clamp(momentum, 0, 1));
    }
}
