/*
 * Plays queued black-and-white impact frames over the HUD. addFrames appends frames to QUEUE.
 * tick, in the END phase of each client tick, advances the shared age of the head frame; when age
 * reaches that frame's duration it pops the frame and resets age to 0. render runs at LOWEST
 * priority after the GUI and fills the whole window with the head frame's colour, at an alpha
 * taken from its threshold at the current progress.
 */
package com.obsadex.jujutsuslop.client;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays queued impact frames one after another, each for its duration in client ticks, drawn over
 * the HUD in the frame's ink (black, white when inverted) as opaque as its threshold.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ImpactFrameHandler {
    private static final Deque<ImpactFrame> QUEUE = new ArrayDeque<>();
    /**
     * Ticks elapsed for the head frame only; it is reset whenever that frame is removed.
     */
    private static int age;

    public static void addFrames(ImpactFrame... frames) {
        Collections.addAll(QUEUE, frames);
    }

    public static float progress() {
        ImpactFrame f = QUEUE.peekFirst();
        // For a duration of 4 at age 2 this gives 0.5. Because the frame is removed when age
        // reaches its duration, progress tops out at (duration - 1) / duration.
        return f == null ? 0f : age / (float) f.duration();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        // A frame with duration 1 is shown for exactly one client tick.
        if (++age >= QUEUE.peekFirst().duration()) { QUEUE.pollFirst(); age = 0; }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGuiEvent.Post e) {
        ImpactFrame f = QUEUE.peekFirst();
        if (f == null) return;
        var window = Minecraft.m_91087_().m_91268_();
        // The threshold is clamped to 0..1 and scaled to a byte, so a threshold of 0.5 gives an
        // alpha of 127.
        int alpha = (int) (255 * Math.max(0f, Math.min(1f, f.threshold(progress()))));
        // The alpha goes in the top byte. The colour is white when the frame is inverted and black
        // otherwise.
        e.getGuiGraphics().m_280509_(0, 0, window.m_85445_(), window.m_85446_(), alpha << 24 | (f.inverted() ? 0xFFFFFF : 0));
    }

    private ImpactFrameHandler() {}
}
