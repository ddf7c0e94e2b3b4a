package com.obsadex.jujutsuslop;

/**
 * Master switch for the reimagined-domains rework. Off by default.
 */
public final class ReimaginedDomains {

    /** Master switch. Flip to {@code true} to enable the rework. */
    public static final boolean ENABLED = false;

    /**
     * Holds only the switch.
     */
    private ReimaginedDomains() {}
}
