/*
 * Integer codes for client effects, plus two label tables that index constants point into: DENY
 * holds refusal texts and END holds the reasons a projection ended. Each index constant must equal
 * its text's position in its array, so reordering an array without its constants shows the wrong
 * label.
 */
package com.obsadex.jujutsuslop.projection;

/** Client FX intents. */
public final class SuiteFx {
    private SuiteFx() {}

    /**
     * The effect codes run from 0 to 13 with no gaps or repeats, so each code names exactly one
     * intent.
     */
    public static final int DASH = 0;
    public static final int ENTER = 1;
    public static final int EXIT = 2;
    public static final int STRIKE = 3;
    public static final int SEIZE = 4;
    public static final int HURL = 5;
    public static final int MAXED = 6;
    public static final int DENIED = 7;
    public static final int CONTACT = 8;
    public static final int WHIFF = 9;
    public static final int IMPACT = 10;
    public static final int GRACE = 11;
    public static final int BROKEN = 12;
    public static final int AIR_FREEZE = 13;

    // ── Denial + ending reasons ───────────────────────────────────────────────────────────────────────────────────
    /** Denial reasons, indexed by the constants below. */
    public static final String[] DENY = {
            "MOMENTUM IS NOT AT MAXIMUM",
            "NO OPEN SKY ABOVE",
            "NOT ENOUGH CURSED ENERGY",
            "TECHNIQUE BURNOUT",
            "PROJECTION SORCERY REQUIRED",
            "INFINITY",
            "NO TARGET IN REACH",
            "DOMAIN AMPLIFICATION",
            "MOMENTUM IS LOCKED"};
    /**
     * Index into DENY: for example, BURNOUT is 3 and DENY[3] is "TECHNIQUE BURNOUT". A new reason
     * needs a text appended to the array and a constant equal to its position.
     */
    public static final int NOT_MAX = 0, NO_SKY = 1, NO_CE = 2, BURNOUT = 3,
            NO_TECHNIQUE = 4, INFINITY = 5, NO_TARGET = 6, AMPLIFIED = 7, LOCKED = 8;

    public static final String[] END = {
            "RELEASED", "TIME", "STOOD STILL", "CURSED ENERGY EXHAUSTED",
            "TECHNIQUE BURNOUT", "TECHNIQUE SWITCHED", "INTERRUPTED", "DOMAIN AMPLIFICATION"};
    /**
     * Index into END: for example, END_OTHER is 6 and reads "INTERRUPTED".
     */
    public static final int END_RELEASED = 0, END_TIME = 1, END_STILL = 2, END_CE = 3,
            END_BURNOUT = 4, END_SWITCH = 5, END_OTHER = 6, END_AMPLIFIED = 7;
}
