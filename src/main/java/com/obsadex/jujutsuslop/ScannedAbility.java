package com.obsadex.jujutsuslop;

/**
 * A technique or named expansion discovered by scanning the player's live
 * ability data.
 *
 * The {@link #spiritRef} field stores a reference to a linked spirit
 * (as a String); regular techniques leave it empty.
 */
public record ScannedAbility(
        int     ct,
        int     select,
        String  name,
        double  cost,
        boolean physical,
        boolean passive,
        boolean available,
        /** Linked spirit reference, or "" for regular techniques. */
        String  spiritRef
) {
    /** Convenience constructor for non-spirit abilities — spiritRef defaults to "". */
    public ScannedAbility(int ct, int select, String name, double cost,
                          boolean physical, boolean passive, boolean available) {
        // An empty spiritRef marks a regular technique.
        this(ct, select, name, cost, physical, passive, available, "");
    }

    /** Sentinel used to clear a slot (shown as "— Unbound —"). */
    public static final ScannedAbility UNBOUND = new ScannedAbility(-999, -999, "— Unbound —", 0, false, false, false);

    /** True when this is the sentinel unbind marker, not a real ability. */
    public boolean isUnbound() { return ct == -999 && select == -999; }

    /** Convert to a KeybindConfig.Ability suitable for persistence (strips runtime fields). */
    public KeybindConfig.Ability toSlotAbility() {
        // Drops cost and the physical, passive and available flags, keeping only ct, select, name
        // and spiritRef.
        return new KeybindConfig.Ability(ct, select, name, spiritRef);
    }
}
