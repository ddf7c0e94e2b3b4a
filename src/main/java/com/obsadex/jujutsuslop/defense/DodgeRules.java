/*
 * Converts four dodge rank tracks into a point cost and into motion stats, then spreads each tick
 * of travel along an eased curve.
 */
package com.obsadex.jujutsuslop.defense;

import com.obsadex.jujutsuslop.projection.SuiteRules;

public final class DodgeRules {
    public static final int CAPACITY = 30, TRACKS = 4, CHARGES = 2;
    public static final String[] NAMES = {"Recharge","Distance","Speed","iFrames"};
    /**
     * Ranks 1 to 4 cost 1 point each, 5 to 8 cost 2 and 9 to 10 cost 4, so rank 10 costs 20 in
     * total.
     */
    public static int cost(int rank) { return rank <= 4 ? rank : rank <= 8 ? 4 + (rank-4)*2 : 12 + (rank-8)*4; }
    public static int allocated(int[] ranks) { int n=0; for (int r:ranks) n += cost(r); return n; }
    public static boolean valid(int[] ranks, int capacity) { if (ranks.length != TRACKS || capacity<0 || capacity>DefenseBudgetRules.ALLOCATION_LIMIT) return false; for (int n:ranks) if (n<0||n>10) return false; return allocated(ranks) <= capacity; }
    public record Stats(int recharge, double distance, int travel, int immunity, double pace) { public int actionTicks() { return Math.max(travel, immunity) + 2; } }
    public static Stats stats(int[] r) { return stats(r,0); }
    /**
     * Travel ticks are distance over pace, where the epsilon keeps an exact quotient from rounding
     * up an extra tick; immunity ticks come from a table indexed by ranks 0 to 10.
     */
    public static Stats stats(int[] r, int frames) { double d=4+1.2*r[1], v=0.85+0.125*r[2]; v *= SuiteRules.frameSpeed(frames); return new Stats((int)Math.round((80-r[0]*6)/SuiteRules.frameRecharge(frames)),d,(int)Math.ceil(d/v-1e-9),new int[]{2,3,4,5,6,8,9,11,12,14,16}[r[3]],v); }
    /** Piecewise easing curve of dodge travel over normalized progress: accelerate, cruise, decelerate. */
    private static double integrated(double u) { u=Math.max(0,Math.min(1,u)); double a=0.68*.18+1.5*.0324; if(u<.18) return .68*u+1.5*u*u; if(u<.65) return a+1.22*(u-.18); double d=u-.65; return a+1.22*.47+1.22*d-1.1142857142857143*d*d; }
    /**
     * Dividing by integrated(1) rescales the curve so that covered reaches the full distance
     * exactly when age times pace equals distance.
     */
    public static double covered(Stats s, double age) { return s.distance*integrated(age*s.pace/s.distance)/integrated(1); }
    public static double step(Stats s, int age) { return age>=0&&age<s.travel ? covered(s,age+1)-covered(s,age) : 0; }
    /**
     * During travel the animation runs from frame 0 to 7, then it advances one frame per tick and
     * is capped at 15.
     */
    public static float animationTick(float age, int travel) { return age <= travel ? Math.max(0, age) * 7f / travel : Math.min(15, 7 + (age - travel)); }
    private DodgeRules(){}
}
