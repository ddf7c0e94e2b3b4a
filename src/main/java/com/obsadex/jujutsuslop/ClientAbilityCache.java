/*
 * Holds the client's copy of ability records, replaced wholesale by update or clear, with a
 * counter bumped on each replacement.
 */
package com.obsadex.jujutsuslop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the last ability list received from the server.
 */
public class ClientAbilityCache {

    private static List<ScannedAbility> cached = Collections.emptyList();
    private static int version = 0;

    public static void update(List<ScannedAbility> abilities) {
        // Copies the input so later changes to the caller's list don't reach the cache.
        cached = new ArrayList<>(abilities);
        version++;
        JujutsuSlop.LOGGER.debug("[JSlop] ClientAbilityCache updated: {} abilities", cached.size());
    }

    public static List<ScannedAbility> getForCT(int ct) {
        List<ScannedAbility> result = new ArrayList<>();
        for (ScannedAbility ab : cached) if (ab.ct() == ct) result.add(ab);
        return result;
    }

    /**
     * The view keeps showing the old list after a later update swaps it.
     */
    public static List<ScannedAbility> getAll() { return Collections.unmodifiableList(cached); }

    /** Incremented each time the cache is replaced or cleared. */
    public static int getVersion() { return version; }

    public static void clear() { cached = Collections.emptyList(); version++; }
}
