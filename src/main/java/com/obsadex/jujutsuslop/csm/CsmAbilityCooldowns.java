package com.obsadex.jujutsuslop.csm;

/**
 * Cooldown tables, in ticks, for CSM abilities cast by players and by AI spirits.
 */
public final class CsmAbilityCooldowns {

    /**
     * Used when neither table lists the skill, and also when an extraction skill is missing from
     * both tables.
     */
    public static final int FALLBACK = 400; // [TICKS] unknown skillId in either table

    /**
     * Extraction casts prefer the player table and fall back to the AI table;
     * other casts use the AI table. Unknown skills get {@link #FALLBACK}.
     */
    public static int baseTicks(int skill, String source, boolean extraction) {
        int player = playerTicks(skill);
        int ai = aiTicks(skill, source);
        // When neither table lists the skill both lookups return -1, so the check below falls back
        // to FALLBACK.
        int resolved = extraction ? (player > 0 ? player : ai) : ai;
        return resolved > 0 ? resolved : FALLBACK;
    }

    /** Returns the base cooldown in ticks for the given skillId, or -1 if not tabled. */
    public static int playerTicks(int skill) {
        return switch (skill) {
            case 405 -> 90;
            case 406 -> 60;
            case 407 -> 75;
            case 408 -> 75;
            case 409 -> 250;
            case 415 -> 625;
            case 805 -> 50;
            case 806 -> 75;
            case 807 -> 75;
            case 809 -> 125;
            case 810 -> 200;
            case 1005 -> 60;
            case 1007 -> 100;
            case 1016 -> 200;
            case 1405 -> 60;
            case 1406 -> 40;
            case 1410 -> 250;
            case 1415 -> 20;
            case 1503 -> 100;
            case 1504 -> 100;
            case 1505 -> 50;
            case 1506 -> 50;
            case 1507 -> 20;
            case 1508 -> 75;
            case 1509 -> 150;
            case 1510 -> 100;
            case 1515 -> 250;
            case 1516 -> 100;
            case 1608 -> 75;
            case 1907 -> 150;
            case 1910 -> 63;
            case 2304 -> 100;
            case 2305 -> 50;
            case 2306 -> 75;
            case 2307 -> 125;
            case 2308 -> 50;
            case 2505 -> 50;
            case 2506 -> 50;
            case 3605 -> 25;
            case 3606 -> 60;
            case 3610 -> 200;
            case 4704 -> 100;
            case 4705 -> 50;
            case 4706 -> 25;
            case 4707 -> 50;
            case 4708 -> 200;
            case 4709 -> 150;
            case 4710 -> 50;
            case 4715 -> 250;
            default  -> -1;
        };
    }

    /**
     * Returns the AI cooldown in ticks for the given skillId, or -1 if not tabled.
     * When {@code source} is {@code jujutsucraft:cursed_spirit_grade_014},
     * skill 2305 resolves to 75 instead of 50.
     */
    public static int aiTicks(int skill, String source) {
        // This source override is checked before the table, so the table's 50 applies to every
        // other source.
        if (skill == 2305 && "jujutsucraft:cursed_spirit_grade_014".equals(source)) return 75;

        return switch (skill) {
            case 151  -> 75;
            case 152  -> 50;
            case 153  -> 100;
            case 154  -> 75;
            case 155  -> 50;
            case 156  -> 75;
            case 157  -> 75;
            case 160  -> 125;
            case 405  -> 90;
            case 406  -> 60;
            case 407  -> 75;
            case 408  -> 75;
            case 409  -> 250;
            case 415  -> 625;
            case 730  -> 75;
            case 731  -> 75;
            case 805  -> 50;
            case 806  -> 75;
            case 807  -> 75;
            case 809  -> 125;
            case 810  -> 200;
            case 1005 -> 60;
            case 1007 -> 100;
            case 1016 -> 200;
            case 1405 -> 60;
            case 1406 -> 40;
            case 1410 -> 250;
            case 1504 -> 50;
            case 1505 -> 50;
            case 1506 -> 50;
            case 1507 -> 12;
            case 1508 -> 75;
            case 1509 -> 150;
            case 1510 -> 100;
            case 1515 -> 250;
            case 1516 -> 100;
            case 1608 -> 75;
            case 1907 -> 150;
            case 1910 -> 75;
            case 1915 -> 240;
            case 1916 -> 140;
            case 2305 -> 50;
            case 2306 -> 75;
            case 2307 -> 100;
            case 2308 -> 50;
            case 2330 -> 75;
            case 2331 -> 75;
            case 2506 -> 50;
            case 2530 -> 75;
            case 3605 -> 25;
            case 3606 -> 60;
            case 3610 -> 200;
            case 4330 -> 50;
            case 4331 -> 100;
            case 4705 -> 50;
            case 4706 -> 25;
            case 4707 -> 50;
            case 4708 -> 200;
            case 4709 -> 150;
            case 4710 -> 50;
            case 4715 -> 250;
            default   -> -1;
        };
    }

    /**
     * Applies the same 0.9/0.8/0.6 reserve-upgrade multiplier used for energy costs.
     *
     * @param rawTicks value from {@link #playerTicks} or {@link #aiTicks}
     * @param level    0=base, 1=0.9x, 2=0.8x, 3=0.6x (rounded, minimum 1 tick)
     */
    public static int scaled(int rawTicks, int level) {
        // Unknown levels, including negative ones, use the full cooldown.
        double m = switch (level) {
            case 1 -> 0.9;
            case 2 -> 0.8;
            case 3 -> 0.6;
            default -> 1.0;
        };
        // Example: 75 ticks at level 3 gives 45, and 1 tick at level 3 stays 1 because of the
        // minimum.
        return Math.max(1, (int) Math.round(rawTicks * m));
    }

    /**
     * Identifies the skills treated as combat abilities.
     */
    public static boolean combat(int skillId) {
        return switch (skillId) {
            case 1504, 1516  -> true;
            case 1503, 1608  -> true;
            case 1915, 1916  -> true;
            case 2304        -> true;
            case 4704, 4705  -> true;
            default          -> false;
        };
    }

    private CsmAbilityCooldowns() {}
}
