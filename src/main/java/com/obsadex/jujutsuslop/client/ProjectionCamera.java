package com.obsadex.jujutsuslop.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Client camera anchor for Alternate Projection: while the server reports the session active,
 * the view glides from the player's eyes to the leading frame and sits there.
 */
public final class ProjectionCamera {
    private static final double GLIDE_TICKS = 4.0;
    private static int session = -1;
    private static ResourceLocation dimension;
    private static boolean active, firstPerson;
    private static Vec3 from, target;
    private static long startTime;

    public static void update(int id, ResourceLocation dim, boolean on, Vec3 end, long gameTime, boolean first) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (!on) {
            if (id == session || session < 0) clear();
            return;
        }
        // A new session glides from the player's eyes; an update glides on from where the camera is.
        Vec3 current = id == session ? anchor(0f) : null;
        from = current != null ? current : player != null ? player.m_146892_() : end;
        session = id;
        dimension = dim;
        active = true;
        firstPerson = first;
        target = end;
        startTime = gameTime;
    }

    public static boolean active() {
        if (!active) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || dimension != null && !mc.f_91073_.m_46472_().m_135782_().equals(dimension)) {
            clear();
            return false;
        }
        return true;
    }

    public static Vec3 anchor(float partial) {
        if (!active || target == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return target;
        double k = Math.max(0, Math.min(1, (mc.f_91073_.m_46467_() - startTime + partial) / GLIDE_TICKS));
        if (from == null || k >= 1) return target;
        double s = k * k * (3 - 2 * k);
        return from.m_82549_(target.m_82546_(from).m_82490_(s));
    }

    public static double rearDistance(double clamped) { return firstPerson ? 0.0 : Math.min(clamped, 2.5); }

    public static void clear() {
        active = false;
        session = -1;
        from = target = null;
        dimension = null;
    }

    private ProjectionCamera() {}
}
