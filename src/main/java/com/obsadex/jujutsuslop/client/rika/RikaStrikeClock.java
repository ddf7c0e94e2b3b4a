/*
 * Tracks, per entity id, the tick a strike clip began, so the clip's playback time can be worked
 * out while drawing. start stores it, clipTicks reads it, and prune and clear remove entries.
 */
package com.obsadex.jujutsuslop.client.rika;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Per-entity phase clocks for Rika smash/grab strike clips.
 */
public final class RikaStrikeClock {
    private RikaStrikeClock(){}

    private static final Map<Integer, Integer> STARTS = new HashMap<>();

    public static boolean strikeClip(String clip){
        // Matching is case-sensitive; for example, "jslop_rika_grab" matches but a name without
        // the jslop_ prefix does not.
        return clip != null && clip.startsWith("jslop_") && (clip.endsWith("rika_smash") || clip.endsWith("rika_grab"));
    }
    /**
     * The stored start is f_19797_ minus elapsed; with a counter of 100 and elapsed 5, it is 95.
     */
    public static void start(Entity rika, int elapsed){ STARTS.put(rika.m_19879_(), rika.f_19797_ - elapsed); }
    public static void prune(IntPredicate gone){ STARTS.keySet().removeIf(gone::test); }
    public static void clear(){ STARTS.clear(); }
    public static double clipTicks(Entity rika, String clip){
        // For an id with no entry the start is 0, so the time becomes the entity's whole f_19797_
        // count.
        int start = STARTS.getOrDefault(rika.m_19879_(), 0);
        // The result never goes below 0. It adds Minecraft.m_91296_() to the whole-tick
        // difference.
        double time = Math.max(0, rika.f_19797_ - start + Minecraft.m_91087_().m_91296_());
        if (REVIEW) DRAWN.put(rika.m_19879_(), time); return time;
    }
    /** When the jujutsuslop.guiReview property is set, records the time drawn per entity id. */
    private static final boolean REVIEW = Boolean.getBoolean("jujutsuslop.guiReview");
    public static final Map<Integer, Double> DRAWN = new ConcurrentHashMap<>();
}
