/*
 * Simulates the dust plumes of a demolished Shrine on the client. receive ignores packets for
 * other dimensions and adds one plume at the epicentre plus one for each listed position. tick, in
 * the END phase, grows every plume's radius and height from its age over its life and removes
 * plumes that have expired. Leaving the world empties the PLUMES list.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.PacketShrineDust;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Dust plumes of a demolished Shrine: each plume rises and spreads for a seeded lifetime, then settles. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineDemolitionDust {
    public static final class Plume {
        public final Vec3 origin;
        public final int life;
        public final boolean furnace;
        public int age;
        public double radius, height;

        Plume(Vec3 origin, int life, boolean furnace) { this.origin = origin; this.life = life; this.furnace = furnace; }
    }

    private static final List<Plume> PLUMES = new ArrayList<>();

    public static void receive(PacketShrineDust packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) return;
        // The Random is seeded from the packet, so the same packet always yields the same
        // lifetimes.
        Random random = new Random(packet.seed());
        // The epicentre lives 80 to 119 ticks. Each other plume lives 60 to 119 ticks.
        PLUMES.add(new Plume(packet.epicenter(), 80 + random.nextInt(40), packet.furnace()));
        for (Vec3 p : packet.plumes()) PLUMES.add(new Plume(p, 60 + random.nextInt(60), packet.furnace()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // With no level loaded, every plume is dropped.
        if (Minecraft.m_91087_().f_91073_ == null) { PLUMES.clear(); return; }
        PLUMES.removeIf(p -> {
            p.age++;
            double k = p.age / (double) p.life;
            // The radius grows from 2 to 12 along a square-root curve, and the height eases out
            // toward 14. At k = 0.25 the radius is 7 and the height is 14 × 0.4375 = 6.125.
            p.radius = 2 + 10 * Math.sqrt(k);
            p.height = 14 * (1 - (1 - k) * (1 - k));
            // A plume gets its final update on the tick its age reaches life, and is removed in
            // that same pass.
            return p.age >= p.life;
        });
    }

    private ShrineDemolitionDust() {}
}
