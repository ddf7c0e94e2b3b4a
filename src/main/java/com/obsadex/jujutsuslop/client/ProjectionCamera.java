package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.projection.ProjectionCameraTrack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Client camera anchor for Alternate Projection: while the server reports the session active,
 * its leading-frame samples play back through a {@link ProjectionCameraTrack}, starting from the
 * player's eyes.
 */
public final class ProjectionCamera {
    /**
     * A session of -1 means none is held. clear restores that value.
     */
    private static int session = -1;
    private static ResourceLocation dimension;
    private static boolean active, firstPerson;
    private static ProjectionCameraTrack track;
    private static double played;

    public static void update(int id, ResourceLocation dim, boolean on, Vec3 end, long gameTime, boolean first) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (!on) {
            // An off report clears only its own session, or any state when none is held. A late
            // off for an old session therefore leaves a newer one running.
            if (id == session || session < 0) clear();
            return;
        }
        if (id != session || track == null) {
            // A new session starts at the eyes two ticks before its first frame; played a little
            // behind, the view reaches the frame four ticks on.
            track = new ProjectionCameraTrack();
            // NaN marks a fresh track, so the first anchor call advances by zero.
            played = Double.NaN;
            // Without a local player the track starts on its first frame.
            Vec3 eye = player != null ? player.m_146892_() : end;
            track.add(gameTime - 2, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        }
        // Every on report adds a sample at the server game time.
        track.add(gameTime, end.f_82479_, end.f_82480_, end.f_82481_);
        session = id;
        dimension = dim;
        active = true;
        firstPerson = first;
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

    /** Advances the track by the local time since the last call (none twice in a frame). */
    public static Vec3 anchor(float partial) {
        if (!active || track == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        // Game time is converted to seconds with the partial tick, at 0.05 s per tick. Without a
        // level the time stays at played and nothing advances.
        double now = mc.f_91073_ == null ? played : (mc.f_91073_.m_46467_() + partial) * 0.05;
        // A clock that went back advances by zero rather than rewinding.
        ProjectionCameraTrack.Point p = track.advance(Double.isNaN(played) || now < played ? 0.0 : now - played);
        played = now;
        return p == null ? null : new Vec3(p.x(), p.y(), p.z());
    }

    /**
     * First person keeps the view on the anchor. Otherwise the distance behind it is capped at
     * 2.5.
     */
    public static double rearDistance(double clamped) { return firstPerson ? 0.0 : Math.min(clamped, 2.5); }

    public static void clear() {
        active = false;
        session = -1;
        track = null;
        dimension = null;
    }

    private ProjectionCamera() {}
}
