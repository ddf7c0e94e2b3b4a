package com.obsadex.jujutsuslop.shrine;

/**
 * Exposes the chunk executor's light task counters for budgeting shrine terrain work.
 */
public interface ShrineLightWork {
    /**
     * Count of light tasks still queued; a larger backlog lowers the terrain budget.
     */
    int jslop$pendingShrineLightTasks();

    /** Total shrine light tasks submitted. */
    long jslop$submittedShrineLightTasks();
}
