package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.PacketShrineArrival;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** One-shot Shrine arrival: a 64-tick rising shockwave at the Shrine's centre, started at the age the server reports. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineArrivalVisual {
    public static final int LIFE = 64;

    public static final class Arrival {
        public final UUID shrine;
        public final Vec3 center;
        public int age;

        Arrival(UUID shrine, Vec3 center, int age) { this.shrine = shrine; this.center = center; this.age = age; }

        public float progress() { return Math.min(1f, age / (float) LIFE); }
    }

    private static final List<Arrival> ACTIVE = new ArrayList<>();

    public static void receive(PacketShrineArrival packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) return;
        ACTIVE.removeIf(a -> a.shrine.equals(packet.shrine()));
        ACTIVE.add(new Arrival(packet.shrine(), packet.center(), packet.age()));
    }

    public static List<Arrival> active() { return ACTIVE; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91073_ == null) { ACTIVE.clear(); return; }
        ACTIVE.removeIf(a -> ++a.age >= LIFE);
    }

    private ShrineArrivalVisual() {}
}
