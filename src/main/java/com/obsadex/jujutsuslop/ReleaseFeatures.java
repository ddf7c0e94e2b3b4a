package com.obsadex.jujutsuslop;

/**
 * Build-time feature gates: code that ships in the jar but stays dormant until a
 * future release. A gate is a single {@code static final} boolean, so the Java
 * compiler constant-folds every {@code if (GATE)} branch — flipping a gate to
 * {@code true} turns the feature on.
 *
 * <p>Current gates:
 * <ul>
 *   <li>{@link #YUKI} — Yuki Tsukumo.</li>
 *   <li>{@link #SUKUNA} — Sukuna's domain upgrades.</li>
 *   <li>{@link #STAR_RAGE_DOMAIN} — the Star Rage enhanced domain.</li>
 * </ul>
 */
public final class ReleaseFeatures {

    /** Yuki gate. */
    public static final boolean YUKI = false;

    /** Sukuna upgrade gate. */
    public static final boolean SUKUNA = false;

    /** Star Rage enhanced-domain gate. */
    public static final boolean STAR_RAGE_DOMAIN = false;

    /**
     * Holds only constants. Since each gate is a compile-time constant, classes that test it must
     * be recompiled after flipping it.
     */
    private ReleaseFeatures() {}
}
