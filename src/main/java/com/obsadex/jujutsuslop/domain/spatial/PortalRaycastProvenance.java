/*
 * Keeps the spatial contexts produced by portal traces, so later code that has only a level and a
 * hit position can find the trace behind it. remember stores every context as the calling thread's
 * latest entry. Contexts that crossed a portal also go into a shared, bounded queue, which is used
 * only while synchronized on itself. matching tries the thread's entry from the same game time
 * first, then the freshest unexpired queued entry near the position. consumeMatching does the same
 * and also drops the match from the queue.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Short-lived record of recent portal ray traces, matched later against hit positions. */
public final class PortalRaycastProvenance {
    /**
     * sourceGameTime is the source level's m_46467_ when the entry was made; it drives both the
     * same-time check and expiry.
     */
    private record Entry(PortalSpatialContext context, long sourceGameTime) {}
    /**
     * Per-thread latest entry, replaced by each remember and removed only by clear.
     */
    private static final ThreadLocal<Entry> LAST = new ThreadLocal<>();
    private static final Deque<Entry> DEFERRED = new ArrayDeque<>();
    /**
     * At most 256 queued entries, oldest dropped first, each kept for up to 80 ticks of game time.
     */
    private static final int MAX_DEFERRED = 256;
    private static final long DEFERRED_TICKS = 80L;

    private PortalRaycastProvenance() {}

    public static void remember(PortalSpatialContext context) {
        Entry entry = new Entry(context, context.sourceLevel().m_46467_());
        LAST.set(entry);
        // Only contexts that crossed a portal are queued.
        if (!context.crossedPortal()) return;
        synchronized (DEFERRED) {
            long now = context.sourceLevel().m_46467_();
            // Before adding, drops expired entries and any entry in the same source level whose
            // position is within the 0.0625 m_82557_ measure of the new one. Repeated traces to
            // one spot therefore keep only the newest.
            DEFERRED.removeIf(existing -> expired(existing, now)
                    || existing.context.sourceLevel() == context.sourceLevel()
                    && existing.context.position().m_82557_(context.position()) < 0.0625D);
            DEFERRED.addLast(entry);
            while (DEFERRED.size() > MAX_DEFERRED) DEFERRED.removeFirst();
        }
    }

    @Nullable
    public static PortalSpatialContext matching(ServerLevel source, Vec3 hitPos, double toleranceBlocks) {
        Entry entry = LAST.get();
        // The fast path needs the same level object, the same game time and a position within
        // toleranceBlocks squared.
        if (entry != null && entry.context.sourceLevel() == source && entry.sourceGameTime == source.m_46467_()
                && entry.context.position().m_82557_(hitPos) <= toleranceBlocks * toleranceBlocks) {
            return entry.context;
        }
        synchronized (DEFERRED) {
            long now = source.m_46467_();
            // Pruning here keeps stale entries from matching even when remember has not run for a
            // while.
            DEFERRED.removeIf(candidate -> expired(candidate, now));
            return DEFERRED.stream()
                    .filter(candidate -> candidate.context.sourceLevel() == source)
                    .filter(candidate -> candidate.context.position().m_82557_(hitPos)
                            <= toleranceBlocks * toleranceBlocks)
                    // Deque order is oldest-to-newest, so the last match is the freshest entry.
                    .reduce((older, newer) -> newer)
                    .map(Entry::context)
                    .orElse(null);
        }
    }

    /** Same as {@link #matching}, but also removes the matched entry from the deferred queue. */
    @Nullable
    public static PortalSpatialContext consumeMatching(ServerLevel source, Vec3 hitPos,
                                                      double toleranceBlocks) {
        PortalSpatialContext match = matching(source, hitPos, toleranceBlocks);
        if (match == null) return null;
        synchronized (DEFERRED) {
            // Entries are compared by reference with the match; the thread's latest entry is left
            // as it is.
            DEFERRED.removeIf(entry -> entry.context == match);
        }
        return match;
    }

    private static boolean expired(Entry entry, long now) {
        // Entries expire after more than 80 ticks, or when game time runs backwards. An entry made
        // at 100 is live from 100 through 180 and expired at 181 or at anything below 100.
        return now - entry.sourceGameTime > DEFERRED_TICKS || now < entry.sourceGameTime;
    }
    /**
     * Clears only the calling thread's latest entry; the shared queue is untouched.
     */
    public static void clear() { LAST.remove(); }
}
