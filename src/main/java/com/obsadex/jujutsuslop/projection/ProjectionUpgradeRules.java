package com.obsadex.jujutsuslop.projection;

/** Purchase/level rules kept separate from persistent-data side effects. */
public final class ProjectionUpgradeRules {
    public static final int COUNT = 5;
    public static final int MOMENTUM = 4;

    private ProjectionUpgradeRules() {}

    public static boolean valid(int id) { return id >= 0 && id < COUNT; }
    /**
     * Ids 0 and 3 go to level 3; every other upgrade is a single level.
     */
    public static int max(int id) { return id == 0 || id == 3 ? 3 : 1; }
    /** Point price of the next level of an upgrade. */
    public static int cost(int id) {
        // Id 1 costs 15, id 3 costs 5, and every other id costs 10.
        return id == 1 ? 15 : id == 3 ? 5 : id == MOMENTUM ? 10 : 10;
    }
    /**
     * A purchase needs the technique, a valid id, a current level that matches what the client
     * expected (so a stale or repeated request is refused) and is below max, and enough points.
     */
    public static boolean canPurchase(int id, int current, int expected, int points, boolean technique) {
        return technique && valid(id) && current >= 0 && current == expected
                && current < max(id) && points >= cost(id);
    }
}
