package com.obsadex.jujutsuslop;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared per-player Perfect Body flags, keyed by player UUID.
 */
public class PerfectBodySync {
    /**
     * Concurrent map so it can be read and written from different threads without external
     * locking.
     */
    public static final Map<UUID, Boolean> MAP = new ConcurrentHashMap<>();
}
