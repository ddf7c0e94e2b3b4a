/*
 * Runs a fixed client-side countdown for one activation. trigger() resets the counters, starts the
 * wave distortion and sends a start packet to the server. Each counted client tick then advances
 * the count until the glass crack fires and the sequence stops. Logging out stops the count
 * without firing anything.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketStickStart;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state machine for the Stick of Truth ability.
 *
 * Timeline:
 *   tick   0         — activation: wave distortion starts fading in, server is notified
 *   tick  115        — CRACK: glass crack effect is triggered
 *   tick  117        — sequence ends
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StickSequenceHandler {

    private static final int CRACK_TICK   = 115; // ~5.75 s after trigger
    private static final int END_TICK     = 117;  // crack + 2 ticks

    private static boolean active      = false;
    private static int     tick        = 0;
    private static boolean crackFired  = false;

    public static void trigger() {
        active     = true;
        tick       = 0;
        // Resetting this lets a new trigger, even mid-sequence or after a logout, fire the crack
        // again.
        crackFired = false;
        WaveDistortionHandler.start();
        ModNetwork.CHANNEL.sendToServer(new PacketStickStart());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (!active) return;
        if (Minecraft.m_91087_().m_91104_()) return;

        tick++;

        // The flag makes the crack fire once, on the 115th counted tick, two ticks before the end.
        if (!crackFired && tick >= CRACK_TICK) {
            GlassCrackHandler.trigger();
            crackFired = true;
        }

        // Ending here leaves the wave distortion in whatever phase it has reached; nothing in this
        // class fades it out.
        if (tick >= END_TICK) {
            active = false;
            tick   = 0;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        tick   = 0;
    }
}
