/*
 * Places every catalogue entry on the unit sphere and animates the camera flight between them.
 * travel starts a new flight from wherever the current one is, and view samples it at a nanosecond
 * time. The camera ends with the chosen node turned toward −z. A flight that was never started
 * reports progress 1.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TechniqueAtlasFlight {
    public static Vector3f node(int index) {
        int count = TechniqueCatalogue.ALL.size();
        double y = 1 - 2 * (index + 0.5) / count;
        // Golden angle in radians, so node indices spiral evenly from the top pole downward.
        double a = index * Math.PI * (3 - Math.sqrt(5));
        double r = Math.sqrt(1 - y * y);
        return new Vector3f((float) (Math.cos(a) * r), (float) y, (float) (Math.sin(a) * r));
    }

    public static Quaternionf facing(int index) {
        return new Quaternionf().rotationTo(node(index), new Vector3f(0, 0, -1));
    }

    public record View(Quaternionf rotation, double progress, double lift, double bank, int origin, int destination) {}

    private Quaternionf from, to;
    private double duration = 1, turn = 1;
    private long began;
    private int origin, destination;

    public TechniqueAtlasFlight(int index) {
        destination = index; origin = index; from = facing(index); to = new Quaternionf(from);
    }

    public void travel(int index, long now) {
        if (index == destination) return;
        View current = view(now); from = new Quaternionf(current.rotation()); to = facing(index);
        // The absolute dot product picks the shorter rotation; the angle is the turn between the
        // two orientations.
        float dot = Math.abs(from.dot(to)); double angle = 2 * Math.acos(Math.min(1, dot));
        Vector3f arrival = node(index).rotate(from); turn = arrival.x < 0 ? -1 : 1;
        // Duration runs from 0.72 s for no turn to 1.19 s for a half turn; the bank leans toward
        // the side where the target appears.
        duration = 0.72 + 0.47 * angle / Math.PI; origin = destination; destination = index; began = now;
    }

    public View view(long now) {
        double p = began == 0 ? 1 : Math.max(0, Math.min(1, (now - began) / 1_000_000_000.0 / duration));
        // Smootherstep easing; lift peaks at 1 mid-flight and gives a bank of at most 0.09
        // radians.
        double ease = p * p * p * (p * (p * 6 - 15) + 10), lift = Math.sin(Math.PI * p);
        return new View(new Quaternionf(from).slerp(to, (float) ease).normalize(), p, lift, lift * .09 * turn, origin, destination);
    }
}
