/*
 * Queues generated frames, each with a target point and an acceptance radius, and hands them out
 * oldest first once enough lead has built up. poll releases a frame when released is set, when 20
 * frames have been generated, when seven or more are waiting, or when more than six ticks have
 * passed since the last add. retry puts a refused frame back at the front, and complete reports
 * that all 20 are generated and consumed.
 */
package com.obsadex.jujutsuslop.projection;

import java.util.ArrayDeque;

public final class ProjectionRoute<T> {
    public record Frame<T>(T value, double x, double y, double z, double maxDistance) {
        public boolean accepts(double fromX, double fromY, double fromZ) {
            double dx = x - fromX;
            double dy = y - fromY;
            double dz = z - fromZ;
            // The comparison is strict, so a point exactly maxDistance away is refused.
            return dx * dx + dy * dy + dz * dz < maxDistance * maxDistance;
        }
    }

    private static final int LEAD_FRAMES = 6;
    private static final int NATIVE_FRAME_LIMIT = 20;
    private final ArrayDeque<Frame<T>> pending = new ArrayDeque<>();
    private int lastFrameTick;
    private int generatedFrames;

    public void add(T value, double x, double y, double z, double maxDistance, int tick) {
        pending.add(new Frame<>(value, x, y, z, maxDistance));
        generatedFrames++;
        lastFrameTick = tick;
    }

    public Frame<T> poll(int tick, boolean released) {
        if (pending.isEmpty())
            return null;
        if (released || generatedFrames >= NATIVE_FRAME_LIMIT
                || pending.size() > LEAD_FRAMES
                || tick - lastFrameTick > LEAD_FRAMES)
            return pending.removeFirst();
        return null;
    }

    public void retry(Frame<T> frame) {
        pending.addFirst(frame);
    }

    public boolean complete() {
        return generatedFrames >= NATIVE_FRAME_LIMIT && pending.isEmpty();
    }
}
