/*
 * Detects steering that turns too fast by comparing successive look directions as unit vectors.
 * Each sample turns the angle since the last sample into degrees per tick, records that value for
 * each tick it covers, and keeps a four-tick window. More than 75° in one tick, or more than 110°
 * across the window, sets a violation that stays set. Samples up to five ticks after creation only
 * re-aim.
 */
package com.obsadex.jujutsuslop.projection;

import java.util.ArrayDeque;

public final class ProjectionSteeringRules {
    public static final double MAX_TURN_PER_TICK = 75D;
    public static final double MAX_WINDOW_TURN = 110D;
    public static final int WINDOW_TICKS = 4;
    public static final int INITIAL_GRACE_TICKS = 5;

    private record Turn(int tick, double degrees) {
    }

    private final ArrayDeque<Turn> turns = new ArrayDeque<>();
    private int lastTick;
    private final int graceUntil;
    private double x;
    private double y;
    private double z;
    private boolean violated;

    public ProjectionSteeringRules(int tick, double yaw, double pitch) {
        lastTick = tick;
        graceUntil = tick + INITIAL_GRACE_TICKS;
        direction(yaw, pitch);
    }

    /**
     * Gives a unit vector from yaw and pitch in degrees: yaw 0 and pitch 0 give (0, 0, 1), and
     * pitch 90 gives (0, -1, 0).
     */
    private void direction(double yaw, double pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        x = -Math.sin(yawRadians) * Math.cos(pitchRadians);
        y = -Math.sin(pitchRadians);
        z = Math.cos(yawRadians) * Math.cos(pitchRadians);
    }

    public void sample(int tick, double yaw, double pitch) {
        // Samples at an old or repeated tick are ignored, and a non-finite angle is a violation on
        // its own.
        if (violated || tick <= lastTick)
            return;
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch)) {
            violated = true;
            return;
        }
        // The sample that first leaves grace still only re-aims, because lastTick was inside
        // grace, so the first judged turn starts from an aim taken after grace.
        if (tick <= graceUntil || lastTick < graceUntil) {
            direction(yaw, pitch);
            lastTick = tick;
            turns.clear();
            return;
        }

        int elapsed = tick - lastTick;
        double previousX = x;
        double previousY = y;
        double previousZ = z;
        direction(yaw, pitch);
        // Clamping keeps rounding from pushing the dot product outside the domain of acos.
        double dot = Math.max(-1D, Math.min(1D, previousX * x + previousY * y + previousZ * z));
        double turn = Math.toDegrees(Math.acos(dot));
        double averageTurn = turn / elapsed;
        // A gap of several ticks spreads the turn evenly, adding at most four entries. 150° over 2
        // ticks adds two 75° entries, which pass the per-tick limit, but their sum of 150° breaks
        // the window limit.
        for (int i = tick - Math.min(elapsed, WINDOW_TICKS) + 1; i <= tick; i++)
            turns.addLast(new Turn(i, averageTurn));
        while (!turns.isEmpty() && turns.peekFirst().tick() <= tick - WINDOW_TICKS)
            turns.removeFirst();
        double windowTurn = 0D;
        for (Turn entry : turns)
            windowTurn += entry.degrees();
        // The 1e-6 slack lets exactly 75° or 110° pass despite rounding.
        violated = averageTurn > MAX_TURN_PER_TICK + 1e-6D
                || windowTurn > MAX_WINDOW_TURN + 1e-6D;
        lastTick = tick;
    }

    public boolean violated() {
        return violated;
    }
}
