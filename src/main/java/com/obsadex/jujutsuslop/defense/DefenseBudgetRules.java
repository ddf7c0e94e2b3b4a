/*
 * Pure arithmetic for trading capacity between dodge and guard at a 2:1 rate, plus the bounds
 * check for a whole split.
 */
package com.obsadex.jujutsuslop.defense;

public final class DefenseBudgetRules {
    public static final int PURCHASE_LIMIT = 30, ALLOCATION_LIMIT = 45;
    /**
     * With 20 purchased on each side, exchange 5 gives dodge 25 and guard 10, and exchange -5
     * gives dodge 10 and guard 25.
     */
    public static int dodge(int purchased, int exchange) { return purchased + (exchange >= 0 ? exchange : 2*exchange); }
    public static int guard(int purchased, int exchange) { return purchased - (exchange >= 0 ? 2*exchange : exchange); }
    public static boolean valid(int d, int g, int exchange, int usedD, int usedG) {
        if (d < 0 || d > PURCHASE_LIMIT || g < 0 || g > PURCHASE_LIMIT || exchange < -15 || exchange > 15 || usedD < 0 || usedG < 0) return false;
        int dc = dodge(d,exchange), gc = guard(g,exchange);
        return dc >= usedD && gc >= usedG && dc <= ALLOCATION_LIMIT && gc <= ALLOCATION_LIMIT;
    }
    private DefenseBudgetRules(){}
}
