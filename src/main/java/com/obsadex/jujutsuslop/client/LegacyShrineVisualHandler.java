package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.PacketShrinePresence;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client copy of the Shrine presence areas the server sends for the player's dimension, and the
 * fade weight of the Shrine atmosphere while the player stands inside one.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class LegacyShrineVisualHandler {
    private static ResourceLocation dimension;
    private static List<PacketShrinePresence.Area> areas = List.of();
    private static float envelope;

    public static void receivePresence(ResourceLocation dim, List<PacketShrinePresence.Area> next) {
        dimension = dim;
        areas = List.copyOf(next);
        if (areas.isEmpty()) envelope = 0f;
    }

    public static List<PacketShrinePresence.Area> areas() { return areas; }

    public static boolean inside(Vec3 point) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || dimension == null || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)) return false;
        for (PacketShrinePresence.Area a : areas) if (a.contains(point)) return true;
        return false;
    }

    public static float envelope() { return envelope; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) { areas = List.of(); dimension = null; envelope = 0f; return; }
        boolean in = inside(mc.f_91074_.m_20182_());
        envelope = Math.max(0f, Math.min(1f, envelope + (in ? 0.16f : -0.22f)));
    }

    private LegacyShrineVisualHandler() {}
}
