package com.obsadex.jujutsuslop.client;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays queued impact frames one after another, each for its duration in client ticks. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ImpactFrameHandler {
    private static final Deque<ImpactFrame> QUEUE = new ArrayDeque<>();
    private static int age;

    public static void addFrames(ImpactFrame... frames) {
        Collections.addAll(QUEUE, frames);
    }

    public static ImpactFrame current() { return QUEUE.peekFirst(); }

    public static boolean active() { return !QUEUE.isEmpty(); }

    public static float progress() {
        ImpactFrame f = QUEUE.peekFirst();
        return f == null ? 0f : age / (float) f.duration();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        if (++age >= QUEUE.peekFirst().duration()) { QUEUE.pollFirst(); age = 0; }
    }

    public static void clear() { QUEUE.clear(); age = 0; }

    private ImpactFrameHandler() {}
}
