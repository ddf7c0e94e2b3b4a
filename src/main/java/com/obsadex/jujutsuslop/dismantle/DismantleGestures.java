/*
 * Shares the persistent-data keys and counts used by the dismantle gesture code, and picks a new
 * gesture variant.
 */
package com.obsadex.jujutsuslop.dismantle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class DismantleGestures {
    public static final int VARIANTS = 5;
    public static final int RECOVERY_TICKS = 14;
    public static final String ACTIVE = "jslop_dismantle_gesture_active";
    public static final String LAST = "jslop_dismantle_gesture_shot";
    public static final String START = "jslop_dismantle_gesture_start";
    public static final String VARIANT = "jslop_dismantle_gesture_variant";

    private DismantleGestures() {}

    /** Picks a variant different from the previous one. */
    public static int nextVariant(int previous, int random) {
        // random mod 4 plus 1 gives an offset of 1 to 4, so the result never wraps back to
        // previous; e.g. previous 4 and random 7 give 4+1+3=8, then 8 mod 5 = 3.
        return Math.floorMod(previous + 1 + Math.floorMod(random, VARIANTS - 1), VARIANTS);
    }

    public static void launched(Entity entity) {}

    private static Entity playerAsEntity(final ServerPlayer player) {
        return player;
    }
}
