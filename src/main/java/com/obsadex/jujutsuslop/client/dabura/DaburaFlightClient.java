/*
 * Client-side event subscriber whose one working method, keys(), packs the states of seven key
 * mappings from the game options into a single int bitmask with one bit per key. The tick,
 * movement-input and key-registration handlers are subscribed on the Forge and mod event buses.
 */
package com.obsadex.jujutsuslop.client.dabura;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DaburaFlightClient {
    public static final KeyMapping FLIGHT = null;
    public static final KeyMapping BURST = null;
    private static int previous = -1;
    private static int tick;

    /**
     * Bits are 1, 2, 4, 8, 16, 32 and 64, in the order the seven option fields are read, each set
     * when that field's m_90857_ is true; with only the first and third set the result is 1 | 4 =
     * 5. When mc.f_91080_ is non-null no key is read and the method returns 64, the same value as
     * only the seventh key being set.
     */
    public static int keys() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) return 64;
        Options o = mc.f_91066_;
        return (o.f_92085_.m_90857_() ? 1 : 0) | (o.f_92087_.m_90857_() ? 2 : 0)
                | (o.f_92086_.m_90857_() ? 4 : 0) | (o.f_92088_.m_90857_() ? 8 : 0)
                | (o.f_92089_.m_90857_() ? 16 : 0) | (o.f_92090_.m_90857_() ? 32 : 0)
                | (o.f_92091_.m_90857_() ? 64 : 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {}

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {}

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {}
    }
}
