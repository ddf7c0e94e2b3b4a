package com.obsadex.jujutsuslop;

public final class AdvancedMenuAccess {
    private AdvancedMenuAccess() {}

    /**
     * Advanced controls are restricted for physically gifted players, when either technique
     * is -1, or when the active technique is 0 or less.
     */
    public static boolean restricted(double primary, double secondary, boolean secondActive,
                                     boolean physicallyGifted) {
        // Checks -1 exactly, so other negatives only restrict through the active-technique test.
        return physicallyGifted || primary == -1 || secondary == -1
                || (secondActive ? secondary : primary) <= 0;
    }
}
