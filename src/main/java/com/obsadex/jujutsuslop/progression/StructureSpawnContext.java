/*
 * Counts, per thread, how many structure-spawn scopes are open so that code can ask whether it
 * runs inside one; enter() opens a scope, suited to try-with-resources.
 */
package com.obsadex.jujutsuslop.progression;

/** Per-thread, nestable marker that structure spawning is in progress. */
public final class StructureSpawnContext implements AutoCloseable {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private boolean closed;

    private StructureSpawnContext() { DEPTH.set(DEPTH.get() + 1); }
    public static StructureSpawnContext enter() { return new StructureSpawnContext(); }
    public static boolean active() { return DEPTH.get() > 0; }

    @Override public void close() {
        // A second close is ignored, so one context never decrements twice.
        if (closed) return; closed = true;
        int next = DEPTH.get() - 1;
        // Removing at zero leaves no thread-local value behind.
        if (next == 0) DEPTH.remove(); else DEPTH.set(next);
    }
}
