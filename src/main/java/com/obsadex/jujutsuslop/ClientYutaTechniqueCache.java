/*
 * Holds the client's copy of Yuta's copied-technique list and domain index; update replaces both
 * at once and clear resets them. ClientForgeEvents reads the count for the 100-entry library check
 * and maps select values of 100 and up to an entry's skill.
 */
package com.obsadex.jujutsuslop;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Client-side cache of Yuta's registered copied techniques and the domain index.
 */
public class ClientYutaTechniqueCache {

    /**
     * skill is the value written into persistent data when a select value of 100 or more fires for
     * ct 5.
     */
    public record Entry(double skill, double cooldownTicks, String name, double ceCost, boolean domainCompatible) {
        /**
         * Four-argument form; domainCompatible defaults to false.
         */
        public Entry(double skill, double cooldownTicks, String name, double ceCost) {
            this(skill, cooldownTicks, name, ceCost, false);
        }
    }

    private static java.util.List<Entry> entries = Collections.emptyList();
    /**
     * -1 means no domain index, and clear restores it.
     */
    private static int domainIdx = -1;

    public static void update(java.util.List<Entry> list, int idx) {
        // The list is copied, so later changes to the caller's list do not reach the cache.
        entries = new ArrayList<>(list);
        domainIdx = idx;
        JujutsuSlop.LOGGER.debug("[JSlop] ClientYutaTechniqueCache updated: {} techniques, domainIdx={}", entries.size(), domainIdx);
    }

    public static java.util.List<Entry> getAll() {
        // Read-only view of the current list. A later update swaps in a new list, so views already
        // handed out keep the old entries.
        return Collections.unmodifiableList(entries);
    }

    public static int getDomainIdx() {
        return domainIdx;
    }

    public static int getCount() {
        return entries.size();
    }

    public static void clear() {
        entries = Collections.emptyList();
        domainIdx = -1;
    }
}
