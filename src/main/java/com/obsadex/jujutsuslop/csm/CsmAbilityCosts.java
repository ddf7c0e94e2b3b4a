/*
 * Maps skill ids to a base cost through one switch, with FALLBACK for any id not listed, and gives
 * the reserve-upgrade multiplier for a level. The two methods don't call each other; multiplying
 * base 180 by level 2's 0.8 would give 144.
 */
package com.obsadex.jujutsuslop.csm;

public final class CsmAbilityCosts {

    /**
     * Also the listed cost of some ids, such as 409, so a result of 500 does not show whether the
     * id was listed.
     */
    public static final int FALLBACK = 500;

    /**
     * Returns the base cost for the given skillId, or {@link #FALLBACK} if unmapped.
     */
    public static int baseCost(int skill) {
        // An id listed with 0, such as 1415, costs nothing, unlike an unlisted id. No listed cost
        // is negative.
        return switch (skill) {
            case 405 -> 180;
            case 406 -> 120;
            case 407 -> 150;
            case 408 -> 150;
            case 409 -> 500;
            case 415 -> 1250;
            case 420 -> 1250;
            case 805 -> 100;
            case 806 -> 150;
            case 807 -> 150;
            case 809 -> 250;
            case 810 -> 400;
            case 820 -> 1250;
            case 1005 -> 120;
            case 1007 -> 200;
            case 1016 -> 400;
            case 1405 -> 120;
            case 1406 -> 80;
            case 1410 -> 500;
            case 1415 -> 0;
            case 1503 -> 50;
            case 1504 -> 50;
            case 1505 -> 100;
            case 1506 -> 100;
            case 1507 -> 25;
            case 1508 -> 150;
            case 1509 -> 300;
            case 1510 -> 200;
            case 1515 -> 500;
            case 1516 -> 200;
            case 1520 -> 1250;
            case 1608 -> 150;
            case 1907 -> 300;
            case 1910 -> 125;
            case 1920 -> 1250;
            case 2304 -> 50;
            case 2305 -> 100;
            case 2306 -> 150;
            case 2307 -> 250;
            case 2308 -> 100;
            case 2505 -> 100;
            case 2506 -> 100;
            case 2520 -> 1250;
            case 3605 -> 50;
            case 3606 -> 120;
            case 3610 -> 400;
            case 4704 -> 50;
            case 4705 -> 100;
            case 4706 -> 50;
            case 4707 -> 100;
            case 4708 -> 400;
            case 4709 -> 300;
            case 4710 -> 100;
            case 4715 -> 500;
            default   -> FALLBACK;
        };
    }

    /**
     * Multiplier for the active reserve-upgrade level (0.9 / 0.8 / 0.6; base 1.0).
     *
     * @param level 0=base, 1=0.9×, 2=0.8×, 3=0.6×
     */
    public static double reserveMultiplier(int level) {
        // Any level outside 1 to 3, including negative ones, yields 1.0, so the full base cost
        // applies.
        return switch (level) {
            case 1 -> 0.9;
            case 2 -> 0.8;
            case 3 -> 0.6;
            default -> 1.0;
        };
    }

    private CsmAbilityCosts() {}
}
