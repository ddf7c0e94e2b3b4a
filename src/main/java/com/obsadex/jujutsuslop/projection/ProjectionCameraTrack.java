package com.obsadex.jujutsuslop.projection;

import java.util.ArrayDeque;

/**
 * Plays back tick-stamped camera positions on the local clock, interpolating between samples
 * a little behind the newest one.
 */
public final class ProjectionCameraTrack {
    public record Point(double time, double x, double y, double z) {
    }

    private final ArrayDeque<Point> samples = new ArrayDeque<>();
    private double cursor = Double.NaN;

    public void add(long tick, double x, double y, double z) {
        // Ticks become seconds at 20 per second, so tick 40 is time 2.0.
        double time = tick * 0.05;
        // Samples older than the newest are dropped; one with an equal time replaces the newest.
        if (!samples.isEmpty() && time < samples.getLast().time) {
            return;
        }
        if (!samples.isEmpty() && time == samples.getLast().time) {
            samples.removeLast();
        }
        samples.add(new Point(time, x, y, z));

        if (Double.isNaN(cursor)) {
            // Begin just behind the live edge.
            cursor = time - 0.1;
        }
        // At most 16 samples are kept.
        while (samples.size() > 16) {
            samples.removeFirst();
        }
    }

    public Point advance(double seconds) {
        if (samples.isEmpty()) {
            return null;
        }
        double newest = samples.getLast().time;
        // The cursor moves by the elapsed time, capped at 0.1 s per call and never going past the
        // newest sample.
        cursor = Math.min(newest, cursor + Math.max(0.0, Math.min(seconds, 0.1)));
        if (newest - cursor > 0.2) {
            // Far behind: catch up by an extra half of the elapsed time, staying short of
            // the newest sample.
            cursor = Math.min(newest - 0.1, cursor + seconds * 0.5);
        }
        // The front is trimmed while the second sample is not past the cursor, keeping at least
        // two samples so a segment always surrounds the cursor.
        while (samples.size() > 2 && samples.stream().skip(1).findFirst().orElseThrow().time <= cursor) {
            samples.removeFirst();
        }

        Point a = samples.getFirst();
        Point b = samples.size() == 1 ? a : samples.stream().skip(1).findFirst().orElseThrow();
        // The fraction is clamped to 0 through 1, so the cursor never extrapolates outside a
        // segment.
        double f = b.time == a.time ? 0.0 : Math.max(0.0, Math.min(1.0, (cursor - a.time) / (b.time - a.time)));
        return new Point(
                cursor,
                a.x + (b.x - a.x) * f,
                a.y + (b.y - a.y) * f,
                a.z + (b.z - a.z) * f);
    }
}
