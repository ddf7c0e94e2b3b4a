package com.obsadex.jujutsuslop.client.mahito;

/**
 * Brackets the offscreen passes of the Perfection scene; closing it hands drawing back to the
 * main target. Nesting is counted so an inner close never ends an outer pass.
 */
final class PerfectionIris implements AutoCloseable {
    private static int depth;
    private boolean closed;

    PerfectionIris() { depth++; }

    @Override
    public void close() {
        // A second close changes nothing, and depth never drops below 0.
        if (closed) return;
        closed = true;
        depth = Math.max(0, depth - 1);
    }
}
