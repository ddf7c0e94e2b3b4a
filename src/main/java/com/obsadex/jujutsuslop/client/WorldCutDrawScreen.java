/*
 * Lets the player drag a mouse stroke across the screen, fits it to a line with
 * WorldCutStroke.approximate and sends the line's endpoints to the server as world points. The
 * Capture handler stores inverted projection and view matrices during rendering, and world uses
 * them to project stroke pixels back into the level. A press is ignored until the first capture,
 * and capture pauses while dragging so that a stroke is read against one fixed view. Closing
 * without a launch sends a cancel packet with the flag set to true.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDrawWorldCut;
import com.obsadex.jujutsuslop.wcs.WorldCutPlane;
import com.obsadex.jujutsuslop.wcs.WorldCutStroke;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class WorldCutDrawScreen extends Screen {
    private final UUID token; private final Vec3 eye; private final ClientLevel level;
    private final List<WorldCutStroke.Point> points = new ArrayList<>();
    private Matrix4f inverseProjection, inverseView; private Vec3 camera; private boolean dragging, sent; private int ticks;
    private String hint = "Hold LEFT MOUSE and draw a slash. Release to launch.";
    public WorldCutDrawScreen(UUID token, Vec3 eye) {
        super(Component.m_237113_("World-Cutting Slash")); this.token = token; this.eye = eye;
        this.level = Minecraft.m_91087_().f_91073_;
    }
    /**
     * Clearing the matrices here means presses are ignored until Capture runs again after init.
     */
    @Override protected void m_7856_() { points.clear(); dragging = false; inverseView = null; inverseProjection = null; }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() {
        // The screen closes when there is no player, the level has changed, m_6084_ is false,
        // ticks pass 580 or the player has moved from eye beyond the limit of 9.
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ != level || !f_96541_.f_91074_.m_6084_()
            || ++ticks > 580 || f_96541_.f_91074_.m_146892_().m_82557_(eye) > 9) { m_7379_(); return; }
        // Abandon the stroke while the game window is not focused.
        if (!f_96541_.m_91302_()) { dragging = false; points.clear(); }
        if (ticks % 3 == 0 && f_96541_.m_91302_()) {
            // The particle count depends on the client setting: 7, 3 or 1 per burst, one burst
            // every third tick.
            int count = switch (f_96541_.f_91066_.m_231929_().m_231551_()) {
                case ALL -> 7; case DECREASED -> 3; case MINIMAL -> 1;
            };
            Vec3 gesture = f_96541_.f_91074_.m_146892_().m_82549_(f_96541_.f_91074_.m_20154_().m_82490_(7));
            for (int i = 0; i < count; i++) {
                Vec3 offset = new Vec3((level.f_46441_.m_188500_() - .5) * 12, (level.f_46441_.m_188500_() - .5) * 7, (level.f_46441_.m_188500_() - .5) * 12);
                Vec3 p = gesture.m_82549_(offset);
                level.m_7106_(new DustParticleOptions(new Vector3f(.22f, .07f, .10f), .65f), p.f_82479_, p.f_82480_, p.f_82481_,
                    -offset.f_82479_ * .025, -offset.f_82480_ * .025, -offset.f_82481_ * .025);
            }
        }
    }
    @Override public boolean m_6375_(double x, double y, int button) {
        // The right button cancels. Other buttons, and any press before the first matrix capture,
        // are consumed without starting a stroke.
        if (button == 1) { m_7379_(); return true; }
        if (button != 0 || inverseView == null) return true;
        points.clear(); points.add(new WorldCutStroke.Point(x, y)); dragging = true; return true;
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) sample(x, y); return true;
    }
    private void sample(double x, double y) {
        // At 512 points every second interior point is removed, from index 510 down to 2, which
        // drops 255 points and keeps 257, including the first and the last.
        if (points.size() >= 512) for (int i = points.size() - 2; i > 0; i -= 2) points.remove(i);
        WorldCutStroke.Point last = points.get(points.size() - 1);
        // Moves under 2 pixels are skipped, and kept points are clamped to the screen size. The
        // list is never empty here, because a press adds the first point.
        if (Math.hypot(x - last.x(), y - last.y()) >= 2.0) points.add(new WorldCutStroke.Point(Math.max(0, Math.min(f_96543_, x)), Math.max(0, Math.min(f_96544_, y))));
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        if (button != 0 || !dragging) return true;
        sample(x, y); dragging = false;
        WorldCutStroke.Line fit = WorldCutStroke.approximate(points); if (fit == null) return true;
        Vec3 a = world(fit.start()), b = world(fit.end());
        // If the fitted endpoints give no valid gesture from eye, the screen stays open with a new
        // hint so that the player can redraw.
        if (WorldCutPlane.gesture(eye, a, b) == null) { hint = "The view changed. Draw again to set the trajectory."; return true; }
        // sent is set before the screen is dismissed so that m_7861_ does not also send the cancel
        // packet.
        sent = true; ModNetwork.CHANNEL.sendToServer(new PacketDrawWorldCut(token, false, a, b)); f_96541_.m_91152_(null);
        return true;
    }
    private Vec3 world(WorldCutStroke.Point p) {
        // Pixels become clip coordinates with y flipped, so the screen center maps to (0,0).
        // Dividing by w after the inverse projection gives a camera-space point that the inverse
        // view then moves.
        Vector4f nearClip = new Vector4f((float)(p.x() / f_96543_ * 2 - 1), (float)(1 - p.y() / f_96544_ * 2), 1, 1)
            .mul(inverseProjection); nearClip.div(nearClip.w).mul(inverseView);
        Vector4f origin = new Vector4f(0, 0, 0, 1).mul(inverseView);
        Vec3 cameraRelative = new Vec3(origin.x, origin.y, origin.z);
        Vec3 direction = new Vec3(nearClip.x - origin.x, nearClip.y - origin.y, nearClip.z - origin.z).m_82541_();
        // The aim point lies 64 units along the camera ray. It is then measured again from eye and
        // scaled to 64, so both endpoints sit at the same distance from eye.
        return eye.m_82549_(camera.m_82549_(cameraRelative).m_82549_(direction.m_82490_(64)).m_82546_(eye).m_82541_().m_82490_(64));
    }
    @Override public void m_7861_() {
        WorldCutLaunchEffect.close();
        if (!sent && f_96541_.m_91403_() != null) { sent = true; ModNetwork.CHANNEL.sendToServer(
            new PacketDrawWorldCut(token, true, Vec3.f_82478_, Vec3.f_82478_)); }
    }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, 37, 0xb508080b); g.m_280137_(f_96547_, "WORLD-CUTTING SLASH", f_96543_ / 2, 8, 0xf0eeee);
        g.m_280137_(f_96547_, "Draw a line across the area you want to cut.", f_96543_ / 2, 23, 0xadadb8);
        g.m_280509_(0, f_96544_ - 31, f_96543_, f_96544_, 0xb508080b); g.m_280137_(f_96547_, hint, f_96543_ / 2, f_96544_ - 25, 0xeeeeee);
        g.m_280137_(f_96547_, "ESC / RIGHT MOUSE: cancel", f_96543_ / 2, f_96544_ - 13, 0xa9a9b0);
        for (int i = 1; i < points.size(); i++) line(g, points.get(i - 1), points.get(i), 1, 0x708b454f);
        WorldCutStroke.Line fit = WorldCutStroke.approximate(points);
        if (fit != null) {
            boolean ready = inverseView != null;
            // A 5-pixel dark line under the 1-pixel line outlines the fit. The lighter color shows
            // that matrices are captured and a release can launch.
            line(g, fit.start(), fit.end(), 5, 0xc0000000);
            line(g, fit.start(), fit.end(), 1, ready ? 0xfff3eeee : 0xff99545d);
            for (WorldCutStroke.Point p : List.of(fit.start(), fit.end()))
                g.m_280509_((int)p.x() - 2, (int)p.y() - 2, (int)p.x() + 3, (int)p.y() + 3, ready ? 0xfff3eeee : 0xff99545d);
        }
        float time = (ticks + partialTick) / 20f;
        double cx = fit == null ? f_96543_ * .5 : (fit.start().x() + fit.end().x()) * .5;
        double cy = fit == null ? f_96544_ * .5 : (fit.start().y() + fit.end().y()) * .5;
        for (int i = 0; i < 90; i++) {
            // Adding a golden-ratio fraction for each index staggers the lifetimes, and the
            // 2.399963 radian step spreads the angles evenly.
            double life = (time * .22 + i * .61803398875) % 1, angle = i * 2.399963 + life * .6;
            // The radius shrinks as (1-life)², so streaks converge on the fit's midpoint or on the
            // screen center. At life 0.5 the factor is 0.25 and alpha peaks at 110.
            double speed = (1 - life) * (1 - life), radius = speed * Math.max(f_96543_, f_96544_) * .70;
            double px = cx + Math.cos(angle) * radius, py = cy + Math.sin(angle) * radius * .6;
            int alpha = (int)(Math.sin(life * Math.PI) * 110), size = 1 + (i % 3 == 0 ? 1 : 0);
            g.m_280509_((int)px, (int)py, (int)px + size, (int)py + 2, alpha << 24 | (i % 7 == 0 ? 0x9c2638 : 0xb6acb2));
            if (i % 3 == 0) line(g, new WorldCutStroke.Point(px, py),
                new WorldCutStroke.Point(px + Math.cos(angle) * 5, py + Math.sin(angle) * 3), 1, alpha / 3 << 24 | 0xb6acb2);
        }
    }
    private static void line(GuiGraphics g, WorldCutStroke.Point a, WorldCutStroke.Point b, int scale, int color) {
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(a.x(), a.y(), 0); g.m_280168_().m_252781_(new Quaternionf().rotationZ((float)Math.atan2(b.y() - a.y(), b.x() - a.x())));
        // The rectangle runs from -scale/2 to (scale+1)/2 across the rotated axis, so scale 5
        // covers -2..3 and scale 1 covers 0..1. Its length is the rounded-up distance between the
        // points.
        g.m_280509_(0, -scale / 2, (int)Math.ceil(Math.hypot(b.x() - a.x(), b.y() - a.y())), (scale + 1) / 2, color); g.m_280168_().m_85849_();
    }
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
    public static final class Capture {
        /**
         * At AFTER_LEVEL the launch effect is drawn from the current fit. At AFTER_PARTICLES the
         * view is captured only for the main camera in the same level and only when no drag is
         * active.
         */
        @SubscribeEvent public static void render(RenderLevelStageEvent e) {
            Minecraft mc = Minecraft.m_91087_();
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && mc.f_91080_ instanceof WorldCutDrawScreen s && mc.f_91073_ == s.level)
                WorldCutLaunchEffect.render((s.ticks + e.getPartialTick()) / 20f, WorldCutStroke.approximate(s.points), s.f_96543_, s.f_96544_, e.getPartialTick());
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !(mc.f_91080_ instanceof WorldCutDrawScreen s)
                || s.dragging || mc.f_91073_ != s.level || e.getCamera() != mc.f_91063_.m_109153_()) return;
            // The event matrix is copied before inverting, so the renderer's own matrix is left
            // unchanged.
            s.inverseProjection = new Matrix4f(e.getProjectionMatrix()).invert();
            // Capture the render-stage modelview.
            s.inverseView = new Matrix4f(e.getPoseStack().m_85850_().m_252922_()).invert();
            s.camera = e.getCamera().m_90583_();
        }
    }
}
