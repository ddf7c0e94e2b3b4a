/*
 * Holds the constants and pure arithmetic for guarding: validating a five-track rank allocation,
 * turning ranks into window and reduction stats, and working out how much of a hit a guard absorbs
 * given the strain already built up.
 */
package com.obsadex.jujutsuslop.defense;

public final class GuardRules {
    public static final int CAPACITY = 30;
    public static final int TRACKS = 5;
    public static final int RECOVERY = 6;
    public static final int BREAK_TICKS = 12;
    public static final int REST_DELAY = 20;
    public static final String[] NAMES = { "Guard window", "Perfect Guard window", "Break threshold", "Physical reduction", "Technique reduction" };
    public record Stats(int window, int perfect, double threshold, double physical, double technique) {}
    public record Hit(double damage, double strain, boolean broken) {}

    public static int cost(int rank) { return DodgeRules.cost(rank); }
    public static int allocated(int[] ranks) { return DodgeRules.allocated(ranks); }

    /**
     * Needs exactly five ranks, each 0..10, and a capacity within 0..ALLOCATION_LIMIT that covers
     * their total cost.
     */
    public static boolean valid(int[] ranks, int capacity) {
        if (ranks.length != TRACKS || capacity < 0 || capacity > DefenseBudgetRules.ALLOCATION_LIMIT) return false;
        for (int rank : ranks) if (rank < 0 || rank > 10) return false;
        return allocated(ranks) <= capacity;
    }

    /**
     * With ranks {2,5,0,0,0}, perfect is 3+5+1=9 and the window is max(20,9)=20. The window never
     * falls below perfect. Threshold, physical and technique grow linearly, with threshold
     * reaching 1.20 at rank 10.
     */
    public static Stats stats(int[] ranks) {
        int perfect = 3 + ranks[1] + ranks[1] / 5;
        return new Stats(Math.max(14 + ranks[0] * 3, perfect), perfect, 0.35 + 0.085 * ranks[2], 0.40 + 0.045 * ranks[3], 0.25 + 0.05 * ranks[4]);
    }

    /**
     * With damage 10, strain 25, capacity 30 and reduction 0.5, covered is 5, damage becomes 7.5,
     * strain caps at 30 and the guard breaks. The epsilon lets a total landing exactly on capacity
     * count as broken.
     */
    public static Hit resolve(double damage, double strain, double capacity, double reduction) {
        double covered = Math.min(damage, Math.max(0.0, capacity - strain));
        return new Hit(Math.max(0.0, damage - covered * reduction), Math.min(capacity, strain + damage), strain + damage >= capacity - 0.0000001);
    }

    private GuardRules() {}
}
