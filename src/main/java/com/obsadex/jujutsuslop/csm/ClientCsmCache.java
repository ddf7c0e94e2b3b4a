/*
 * Holds the client's copy of CSM state in static fields. The full update replaces the tab entries,
 * deployed spirits and uzumaki lists in one call, while rename patches a single label without a
 * full resync. The setters for casting, command status and cooldown expiries change their own
 * fields separately. Getters hand out the live lists: update swaps in new lists, but clear and
 * rename edit the current ones in place. Each cooldown setter also recomputes the span its bar is
 * measured against, and cooldownProgress turns an expiry and a span into a 0..1 fraction.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.network.PacketCsmLabelUpdate;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side mirror of the server CSM state.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCsmCache {

    /**
     * The full update replaces this list with a copy of its argument. rename instead sets rebuilt
     * entries at the same indices, so the order is kept.
     */
    private static List<CsmTabEntry> tabEntries = new ArrayList<>();
    /**
     * An empty string, never null, means no active unique. update maps a null argument to empty,
     * and getActiveUniqueEntry returns null while this is empty.
     */
    private static String activeUniqueUuid = "";
    private static int selectedAbility = 0;
    // [ uuid, displayName ] pairs for deployed spirits
    private static List<String[]> deployedSpirits = new ArrayList<>();
    private static boolean casting = false;
    private static boolean extracting = false;
    /**
     * Paired with commandBlock: the block is only reported for this spirit.
     */
    private static String commandSpirit = "";
    private static String commandBlock = "";

    public static void setCommandStatus(String spirit, String block) {
        commandSpirit = spirit; commandBlock = block;
    }

    /**
     * Returns the stored block only for the spirit given to the last setCommandStatus. For
     * example, after setCommandStatus("a", "b"), commandBlock("a") gives "b" and commandBlock("c")
     * gives "".
     */
    public static String commandBlock(String spirit) {
        return commandSpirit.equals(spirit) ? commandBlock : "";
    }

    public static boolean isCasting() {
        return casting;
    }

    /**
     * Extraction only counts while casting, so setCasting(false, true) still reads as not
     * extracting.
     */
    public static boolean isExtracting() { return casting && extracting; }

    public static void setCasting(boolean v, boolean isExtracting) {
        casting    = v;
        extracting = isExtracting;
    }

    /**
     * Expiries are wall-clock milliseconds, compared against System.currentTimeMillis in span and
     * cooldownProgress. 0 means none has been set.
     */
    private static long cooldownExpiresAt = 0L;
    private static long extractionCooldownExpiresAt = 0L;
    private static long barrierCooldownExpiresAt = 0L;
    private static List<String> uzumakiLabels = new ArrayList<>();
    private static int selectedUzumaki = 0;
    private static List<String> uzumakiGroupHeaders = new ArrayList<>();
    private static List<Integer> uzumakiGroupSizes = new ArrayList<>();
    /// Parallel to uzumakiLabels: one group id per label, -1 when the list is permanent.
    private static List<Integer> uzumakiGroupIds = new ArrayList<>();
    // Duration each cooldown bar is measured against.
    private static long cooldownSpan = 1L;
    /**
     * Spans keep these starting values until a setter receives a future expiry. clear does not
     * reset them.
     */
    private static long extractionSpan = 1L;
    private static long barrierSpan = 10_000L;
    /**
     * Decides which rename kind may edit uzumakiLabels and whether rebuilt group ids become -1.
     */
    private static boolean uzumakiIsPermanent = false;
    private static boolean hasRika = false;

    private ClientCsmCache() {}

    /// Applies a single label edit in place, so the row keeps its position and index.
    public static void rename(PacketCsmLabelUpdate p) {
        // Kinds 2 and up edit uzumakiLabels, kind 0 renames a spirit and kind 1 an ability slot. A
        // kind above 3 behaves like kind 2.
        if (p.kind() >= 2) {
            // Kind 3 targets the permanent list, kind 2 the other one; the
            // old label must still match before it is replaced.
            boolean intended = (p.kind() == 3) == uzumakiIsPermanent;
            // A rename built against an older list is ignored. For example, with labels [x, y],
            // index 1 and before "y" the label is replaced, but before "z" changes nothing.
            if (intended && p.index() >= 0 && p.index() < uzumakiLabels.size()
                    && uzumakiLabels.get(p.index()).equals(p.before())) {
                uzumakiLabels.set(p.index(), p.label());
            }
            return;
        }
        // Every tab entry whose uuid matches is rebuilt, not just the first. Entries with other
        // uuids are left untouched.
        for (int i = 0; i < tabEntries.size(); i++) {
            CsmTabEntry e = tabEntries.get(i);
            if (!e.entityUuid.equals(p.spiritId())) continue;
            // Works on a copy so the previous entry's names list is not edited.
            List<String> names = new ArrayList<>(e.abilityNames);
            if (p.kind() == 1) {
                // Slots are limited to 0..15. An index outside that range returns from the whole
                // method. Short lists are padded with empty names: 3 names and index 5 give 6
                // names, with slots 3 and 4 empty.
                if (p.index() < 0 || p.index() >= 16) return;
                while (names.size() <= p.index()) names.add("");
                names.set(p.index(), p.label());
            }
            // Only kind 0 changes the display name. Kind 1 changes only the names, and any other
            // kind rebuilds the entry unchanged.
            tabEntries.set(i, new CsmTabEntry(
                    p.kind() == 0 ? p.label() : e.displayName,
                    e.count, e.isUnique, e.entityUuid, e.fingers, e.spared, e.defensive,
                    names, e.skillCount));
        }
        if (p.kind() == 0) {
            // Deployed spirit entries carry the display name as well.
            for (String[] s : deployedSpirits)
                if (s[0].equals(p.spiritId())) s[1] = p.label();
        }
    }

    /**
     * Passes an empty id list. Unless there are no labels, its size won't match, so the other
     * overload rebuilds the ids from the group sizes.
     */
    public static void update(List<CsmTabEntry> entries, String activeUuid, int abilityIdx,
                              List<String[]> loose, List<String> uzuLabels, int uzuSelected,
                              List<String> uzuGroupHeaders, List<Integer> uzuGroupSizesList,
                              boolean uzuIsPermanent, boolean hasRikaSpirit) {
        update(entries, activeUuid, abilityIdx, loose, uzuLabels, uzuSelected,
                uzuGroupHeaders, uzuGroupSizesList, java.util.List.of(), uzuIsPermanent, hasRikaSpirit);
    }
    /**
     * Copies each list argument, though not the String[] pairs inside deployed spirits. Casting,
     * command status and cooldowns are left as they are.
     */
    public static void update(List<CsmTabEntry> entries, String activeUuid, int abilityIdx,
                              List<String[]> loose, List<String> uzuLabels, int uzuSelected,
                              List<String> uzuGroupHeaders, List<Integer> uzuGroupSizesList,
                              List<Integer> uzuGroupIdsList, boolean uzuIsPermanent,
                              boolean hasRikaSpirit) {
        // Rebuild one id per label when the given ids don't match the labels.
        List<Integer> ids = new ArrayList<>(uzuGroupIdsList);
        // Member m of group g gets id g. Labels beyond the summed group sizes get 1000 plus the
        // current id count, and permanent lists use -1 throughout. For example, sizes [2,1] with 4
        // labels give 0, 0, 1, 1003.
        if (ids.size() != uzuLabels.size()) {
            ids.clear();
            for (int group = 0; group < uzuGroupSizesList.size(); group++)
                for (int member = 0; member < uzuGroupSizesList.get(group); member++)
                    ids.add(uzuIsPermanent ? -1 : group);
            while (ids.size() < uzuLabels.size())
                ids.add(uzuIsPermanent ? -1 : ids.size() + 1000);
        }
        uzumakiGroupIds = ids;
        tabEntries          = new ArrayList<>(entries);
        activeUniqueUuid    = activeUuid != null ? activeUuid : "";
        selectedAbility     = abilityIdx;
        deployedSpirits     = new ArrayList<>(loose);
        uzumakiLabels       = new ArrayList<>(uzuLabels);
        selectedUzumaki     = uzuSelected;
        uzumakiGroupHeaders = new ArrayList<>(uzuGroupHeaders);
        uzumakiGroupSizes   = new ArrayList<>(uzuGroupSizesList);
        uzumakiIsPermanent  = uzuIsPermanent;
        hasRika             = hasRikaSpirit;
    }

    public static List<CsmTabEntry> getTabEntries()    { return tabEntries; }
    public static String getActiveUniqueUuid()         { return activeUniqueUuid; }
    public static int getSelectedAbility()              { return selectedAbility; }
    public static List<String[]> getDeployedSpirits()  { return deployedSpirits; }
    public static long getCooldownExpiresAt()  { return cooldownExpiresAt; }
    /**
     * The span is computed from the previous expiry before it is overwritten, so the two
     * statements in each setter must stay in this order.
     */
    public static void setCooldownExpiresAt(long v) { cooldownSpan = span(cooldownExpiresAt, v, cooldownSpan); cooldownExpiresAt = v; }
    public static long getExtractionCooldownExpiresAt() { return extractionCooldownExpiresAt; }
    public static void setExtractionCooldownExpiresAt(long v) { extractionSpan = span(extractionCooldownExpiresAt, v, extractionSpan); extractionCooldownExpiresAt = v; }
    public static long getBarrierCooldownExpiresAt() { return barrierCooldownExpiresAt; }
    public static void setBarrierCooldownExpiresAt(long v) { barrierSpan = span(barrierCooldownExpiresAt, v, barrierSpan); barrierCooldownExpiresAt = v; }
    /// An expiry already in the past keeps the current span. An in-flight window
    /// moved by at most 250 ms can only widen the span; any other expiry restarts
    /// the span from its remaining time.
    private static long span(long old, long requested, long current) {
        long now = System.currentTimeMillis();
        if (requested <= now) return current;
        // For example, with now=1000, old=5000 and span 4000: a requested 5200 gives max(4000,
        // 4200) = 4200, a requested 8000 restarts at 7000, and a requested 900 keeps 4000.
        if (old > now && requested <= old + 250) return Math.max(current, requested - now);
        return Math.max(1, requested - now);
    }
    /// Fraction of the span that has elapsed; 1.0 once the cooldown has expired.
    public static double cooldownProgress(long expiresAt, long span) {
        // For example, span 4000 with 1000 ms left gives 0.75. The span is floored at 1 to avoid
        // dividing by zero. A remaining time longer than the span clamps to 0.0.
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, 1.0 - remaining / (double) Math.max(1L, span)));
    }
    public static long getCooldownSpan() { return cooldownSpan; }
    public static long getExtractionSpan() { return extractionSpan; }
    public static long getBarrierSpan() { return barrierSpan; }
    public static List<Integer> getUzumakiGroupIds() { return uzumakiGroupIds; }
    public static List<String>  getUzumakiLabels()     { return uzumakiLabels; }
    public static int           getSelectedUzumaki()   { return selectedUzumaki; }
    public static List<String>  getUzumakiGroupHeaders() { return uzumakiGroupHeaders; }
    public static List<Integer> getUzumakiGroupSizes() { return uzumakiGroupSizes; }
    public static boolean getUzumakiIsPermanent() { return uzumakiIsPermanent; }
    public static boolean hasRika() { return hasRika; }

    /**
     * Returns null when no unique is active, or when no unique tab entry has the active uuid, for
     * example after an update dropped it.
     */
    public static CsmTabEntry getActiveUniqueEntry() {
        if (activeUniqueUuid.isEmpty()) return null;
        for (CsmTabEntry e : tabEntries)
            if (e.isUnique && activeUniqueUuid.equals(e.entityUuid)) return e;
        return null;
    }

    /**
     * Empties the current lists in place, so a list a caller got from a getter is emptied too.
     */
    public static void clear() {
        tabEntries.clear();
        activeUniqueUuid = "";
        selectedAbility = 0;
        deployedSpirits.clear();
        casting = false;
        extracting = false;
        commandSpirit = ""; commandBlock = "";
        cooldownExpiresAt = 0L;
        extractionCooldownExpiresAt = 0L;
        barrierCooldownExpiresAt = 0L;
        uzumakiLabels.clear();
        selectedUzumaki = 0;
        uzumakiGroupHeaders.clear();
        uzumakiGroupSizes.clear();
        uzumakiGroupIds.clear();
        uzumakiIsPermanent = false;
        hasRika = false;
    }
}
