/*
 * Constants and pure arithmetic for a training system of six tracks and five breakthroughs. It
 * covers per-rank point costs scaled by the progression-length gamerule, stat multipliers derived
 * from a rank, conversion of fame into earned points, and a grade label for a level.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.JslopGamerules;

import net.minecraft.world.entity.player.Player;

public final class ProgressionRules {
    public static final String[] TRACKS = {"Reserves", "Output", "Recovery", "Efficiency", "Reinforcement", "Conditioning"};
    public static final String[] BREAKTHROUGHS = {"Domain Expansion", "Simple Domain", "Reverse CE", "Amplification", "Falling Blossom"};
    /**
     * Holds five entries, the same count as BREAKTHROUGHS.
     */
    public static final String[] FLAGS = {"mastery_domain_expansion", "mastery_simple_domain", "reverse_cursed_technique_1", "mastery_domain_amplification", "mastery_falling_blossom_emotion"};

    public static final int CAP = 20;
    public static final int EXPERIENCE_PER_POINT = 100;
    public static final int STUDY_TICKS = 3_600;
    public static final int COOLDOWN_TICKS = 1_200;
    public static final int TECHNIQUE_PRACTICE_UNITS = 100;
    public static final int INSIGHT_COOLDOWN_TICKS = 40;
    public static final int DAILY_OPPONENT_INSIGHT = 12;

    private static final int[] INVESTMENT_COSTS = {3, 6, 10, 16};

    /**
     * Picks a tier by rank / 5, clamped to the table, so a negative rank counts as 0. Ranks 0-4
     * cost 3, 5-9 cost 6, 10-14 cost 10, and 15 and up cost 16. For example, rank 12 gives 12 / 5
     * = 2, so it costs 10, and rank 40 gives 8, which clamps to index 3 and costs 16.
     */
    public static int cost(int rank) {
        return INVESTMENT_COSTS[Math.min(INVESTMENT_COSTS.length - 1, Math.max(0, rank) / 5)];
    }

    public static int cost(Player player, int rank) {
        return cost(rank) * JslopGamerules.progressionLength(player);
    }

    public static int clientCost(int rank) {
        return cost(rank) * JslopGamerules.clientProgressionLength();
    }

    public static String clientCostDescription() {
        int length = JslopGamerules.clientProgressionLength();
        // Ranks are zero-based here, so level 1 is rank 0. A full track at length 1 is 5*3 + 5*6 +
        // 5*10 + 5*16 = 175 points.
        return "Current progression length: " + length + "x. Levels 1-5 cost " + clientCost(0)
                + " points each; 6-10 cost " + clientCost(5) + "; 11-15 cost " + clientCost(10)
                + "; 16-20 cost " + clientCost(15) + ". One full track costs "
                + totalCost(CAP) * length
                + " training points. Existing purchases and points are kept when this setting changes.";
    }

    /**
     * Sums cost of every rank below min(CAP, rank), so a zero or negative rank gives 0 and
     * anything above CAP is capped at 175.
     */
    public static int totalCost(int rank) {
        int points = 0;
        for (int index = 0; index < Math.min(CAP, rank); index++) {
            points += cost(index);
        }
        return points;
    }

    public static double efficiency(int rank) {
        // Divisor grows 5% per rank, so rank 10 gives 1 / 1.5, about 0.667.
        return 1.0D / (1.0D + Math.max(0, rank) * 0.05D);
    }

    public static double recovery(int rank) {
        // Rank 0 gives about 1.545, and each rank adds 0.2.
        return 1.5454545454545454D + Math.max(0, rank) * 0.2D;
    }

    public static double capacity(double baseMaximum, int rank) {
        // A negative base counts as 0. Base 10 at rank 2 gives 10 * 5 = 50.
        return Math.max(0.0D, baseMaximum) * (3 + Math.max(0, rank));
    }

    public static int earned(double fame) {
        // NaN or infinite fame yields 0. Otherwise fame / 100 is capped at one million and
        // truncated, so 250 fame gives 2.
        return Double.isFinite(fame) ? (int) Math.min(1_000_000.0D, Math.max(0.0D, fame) / EXPERIENCE_PER_POINT) : 0;
    }

    public static String rank(double level) {
        // Checks thresholds from the highest down, so the first match wins. Level 12.5 fails 13
        // and passes 11, giving "Semi-Grade 1".
        return level >= 20 ? "Special Grade" : level >= 13 ? "Grade 1" : level >= 11 ? "Semi-Grade 1"
                : level >= 9 ? "Grade 2" : level >= 7 ? "Semi-Grade 2" : level >= 4 ? "Grade 3"
                : level >= 2 ? "Grade 4" : "Unranked";
    }

    private ProgressionRules() {
    }
}
