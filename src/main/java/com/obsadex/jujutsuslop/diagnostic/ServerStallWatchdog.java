/*
 * Logs the server tick thread's stack when ticks stop arriving for three seconds, together with
 * the state of any open projection section. Each server tick records the tick thread and a
 * nanoTime heartbeat, and the first tick starts one daemon polling thread. That thread checks
 * every 500 ms. It dumps once when the heartbeat is at least 3 s old, and once more 10 s after
 * that first dump. It re-arms when ticks resume or the server stops. projectionEnter and
 * projectionExit mark a section through shared volatile fields, which the dump reads and exit uses
 * to warn about slow sections.
 */
package com.obsadex.jujutsuslop.diagnostic;

import com.obsadex.jujutsuslop.JujutsuSlop;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ServerStallWatchdog {
    /**
     * Heartbeat age of 3 s at which a stall is reported.
     */
    private static final long STALL_NANOS = 3_000_000_000L;
    /**
     * Measured from the first dump, not from the heartbeat, so the followup comes at a stall age
     * of about 13 s.
     */
    private static final long FOLLOWUP_NANOS = 10_000_000_000L;
    private static final AtomicLong HEARTBEAT = new AtomicLong();
    /**
     * Written by the tick thread and read by the watchdog thread, hence volatile.
     */
    private static volatile Thread serverThread;
    private static volatile boolean running;
    private static volatile boolean projectionActive;
    private static volatile long projectionStarted;
    private static volatile String projectionEntity = "none";
    /**
     * Guarded by the lock of the synchronized startWatchdog rather than by volatile.
     */
    private static boolean watchdogStarted;

    private ServerStallWatchdog() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Refreshed every tick so the dump samples whichever thread is ticking now.
        serverThread = Thread.currentThread();
        HEARTBEAT.set(System.nanoTime());
        running = true;
        startWatchdog();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clearing running makes the watchdog skip checks and reset its flags, so the pause during
        // shutdown is not logged as a stall.
        running = false;
        projectionActive = false;
    }

    public static void projectionEnter(Object entity) {
        projectionActive = true;
        projectionStarted = System.nanoTime();
        projectionEntity = String.valueOf(entity);
    }

    public static void projectionExit() {
        // A zero start means no matching enter, which gives -1 and no warning; entering 120 ms
        // earlier gives 120, which is at least 50 and so warns.
        long elapsed = projectionStarted == 0L ? -1L : (System.nanoTime() - projectionStarted) / 1_000_000L;
        if (elapsed >= 50L) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-ProjectionTrace] stage=slow_exit elapsedMs={} entity={}",
                    elapsed, projectionEntity);
        }
        projectionActive = false;
        projectionStarted = 0L;
        projectionEntity = "none";
    }

    /**
     * Synchronized so that concurrent first ticks cannot start two watchdog threads.
     */
    private static synchronized void startWatchdog() {
        if (watchdogStarted) {
            return;
        }
        watchdogStarted = true;
        Thread watchdog = new Thread(ServerStallWatchdog::watch, "JSlop-Stall-Watchdog");
        // Daemon, so this endless loop does not keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void watch() {
        boolean dumped = false;
        boolean followup = false;
        long firstDump = 0L;
        // Leaves only on interrupt, restoring the interrupt flag first.
        while (true) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            // With no tick seen yet or the server stopping there is nothing to measure, and the
            // flags reset so a later stall gets a fresh initial dump.
            if (!running || serverThread == null || HEARTBEAT.get() == 0L) {
                dumped = false;
                followup = false;
                continue;
            }
            long now = System.nanoTime();
            long stalled = now - HEARTBEAT.get();
            // Once ticks resume, both flags clear, so each separate stall is logged again.
            if (stalled < STALL_NANOS) {
                dumped = false;
                followup = false;
                continue;
            }
            // At most two dumps per stall: the initial one at a heartbeat age of 3 s or more, and
            // a followup once now minus firstDump reaches 10 s.
            if (!dumped) {
                firstDump = now;
                dump("initial", stalled);
                dumped = true;
            } else if (!followup && now - firstDump >= FOLLOWUP_NANOS) {
                dump("followup", stalled);
                followup = true;
            }
        }
    }

    private static void dump(String pass, long stalledNanos) {
        // Read the volatile field once so the null check and the stack capture use the same
        // thread.
        Thread thread = serverThread;
        if (thread == null) {
            return;
        }
        // A snapshot of another thread's stack; it may have moved on by the time the log line is
        // written.
        StackTraceElement[] stack = thread.getStackTrace();
        StringBuilder out = new StringBuilder(2048)
                .append("[JSlop-StallWatchdog] pass=").append(pass)
                .append(" stalledMs=").append(stalledNanos / 1_000_000L)
                .append(" threadState=").append(thread.getState())
                .append(" projectionActive=").append(projectionActive)
                .append(" projectionElapsedMs=")
                .append(projectionActive ? (System.nanoTime() - projectionStarted) / 1_000_000L : -1L)
                .append(" projectionEntity=").append(projectionEntity)
                .append('\n');
        // Caps the trace at 96 frames to bound the size of the log entry.
        int limit = Math.min(stack.length, 96);
        for (int i = 0; i < limit; ++i) {
            out.append("  at ").append(stack[i]).append('\n');
        }
        JujutsuSlop.LOGGER.error(out.toString());
    }
}
