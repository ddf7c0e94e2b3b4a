/*
 * Draws slash flights received as PacketDismantle messages as camera-relative textured quads,
 * keeping one Flight per UUID in static maps tied to the current client level. receive validates
 * each packet, then creates, updates or ends its Flight and refreshes the id in REPLACEMENTS for
 * 40 ticks. tick advances clock and expires entries, and render presents each flight on its first
 * drawn frame and batches all quads into one buffer. A change of level clears everything and
 * restarts clock at 0.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.network.PacketDismantle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DismantleRenderer {
    private static final ResourceLocation ATLAS = new ResourceLocation("jujutsuslop", "textures/effect/dismantle/slash_atlas.png");
    /**
     * Both maps keep insertion order, so the caps in receive evict the earliest-added ids first.
     */
    private static final Map<UUID, Flight> FLIGHTS = new LinkedHashMap<>();
    private static final Map<UUID, Long> REPLACEMENTS = new LinkedHashMap<>();
    private static ClientLevel world;
    /**
     * Counts unpaused client ticks since the last clear; adding the partial tick gives the
     * fractional time used for all flight timing.
     */
    private static long clock;

    private static final class Flight {
        /**
         * anchor plus velocity per unit time gives the track, and correction is an offset that
         * decays onto it; shown and ended stay -1 until the flight is first drawn or finished.
         */
        PacketDismantle packet; Vec3 anchor, velocity, correction = Vec3.f_82478_; final Vec3 origin;
        double received, shown = -1, ended = -1;

        Flight(PacketDismantle p, double time) {
            packet = p;
            // Phase 0 starts at to and stands still; the other phases start at from and move by to
            // − from per unit time.
            origin = p.phase() == 0 ? p.to() : p.from();
            anchor = origin;
            velocity = p.phase() == 0 ? Vec3.f_82478_ : p.to().m_82546_(p.from());
            received = time;
        }

        /**
         * At elapsed 0.45 half the correction remains, and from 0.9 none remains; motion stops at
         * elapsed 1.25.
         */
        Vec3 position(double time) {
            if (shown < 0) return origin;
            double elapsed = Mth.m_14008_(time - received, 0, 1.25);
            return anchor.m_82549_(velocity.m_82490_(elapsed))
                    .m_82549_(correction.m_82490_(Math.max(0, 1 - elapsed / 0.9)));
        }

        void update(PacketDismantle p, double time) {
            // Captures the shown position before the fields change, so the new correction makes
            // position(time) equal it at this moment.
            Vec3 previous = position(time);
            packet = p;
            anchor = p.phase() == 1 ? p.from() : p.to();
            velocity = p.to().m_82546_(p.from());
            received = time;
            Vec3 difference = previous.m_82546_(anchor);
            // Gaps on a shown flight whose difference.m_82556_() reaches 400 snap to the new
            // anchor instead of easing.
            correction = shown < 0 || difference.m_82556_() < 400 ? difference : Vec3.f_82478_;
        }

        /**
         * Runs once, on first render; resetting received and setting correction to origin − anchor
         * makes the drawn path start exactly at origin.
         */
        void present(double time) {
            if (shown >= 0) return;
            shown = time;
            received = time;
            correction = origin.m_82546_(anchor);
        }

        /**
         * Stops travel at the final anchor; ended opens the removal window checked in tick.
         */
        void end(PacketDismantle p, double time) {
            update(p, time);
            velocity = Vec3.f_82478_;
            ended = time;
        }
    }

    public static boolean replaces(UUID id) {
        return Minecraft.m_91087_().f_91073_ == world && REPLACEMENTS.containsKey(id);
    }

    public static void receive(PacketDismantle p) {
        var mc = Minecraft.m_91087_(); var level = mc.f_91073_;
        // Packets for another dimension or failing valid are dropped, and a new level clears the
        // old level's state first.
        if (level == null || !level.m_46472_().m_135782_().equals(p.dimension()) || !valid(p)) return;
        if (world != level) clear(level);
        double time = clock + mc.m_91296_();
        // Every accepted packet pushes the id's expiry to 40 ticks ahead, even one that creates no
        // flight.
        REPLACEMENTS.put(p.id(), clock + 40);
        // Phase 3 only ends a known flight; phase 0 or 1 creates an unknown one, phase 1 updates a
        // known one, and a repeated phase 0 is ignored.
        if (p.phase() == 3) { var f = FLIGHTS.get(p.id()); if (f != null) f.end(p, time); }
        else {
            var f = FLIGHTS.get(p.id());
            if (f == null) FLIGHTS.put(p.id(), new Flight(p, time));
            else if (p.phase() == 1) f.update(p, time);
            while (FLIGHTS.size() > 64) FLIGHTS.remove(FLIGHTS.keySet().iterator().next());
        }
        while (REPLACEMENTS.size() > 256) REPLACEMENTS.remove(REPLACEMENTS.keySet().iterator().next());
    }

    private static boolean valid(PacketDismantle p) {
        // Rejects vectors with a non-finite m_82556_, widths outside (0, 32], styles other than
        // 0–2 and phases other than 0, 1 and 3.
        return Double.isFinite(p.from().m_82556_()) && Double.isFinite(p.to().m_82556_()) &&
                Double.isFinite(p.direction().m_82556_()) && Float.isFinite(p.width()) && Float.isFinite(p.roll()) &&
                p.width() > 0 && p.width() <= 32 && p.style() >= 0 && p.style() <= 2 &&
                (p.phase() == 0 || p.phase() == 1 || p.phase() == 3);
    }

    private static void clear(ClientLevel level) { FLIGHTS.clear(); REPLACEMENTS.clear(); world = level; clock = 0; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // A null or changed level clears state and skips the tick, so clock stays at 0 until a
        // level exists.
        if (world != mc.f_91073_ || mc.f_91073_ == null) { clear(mc.f_91073_); return; }
        if (mc.m_91104_()) return;
        clock++;
        // Shown and ended flights go once clock passes max(ended + 1.3, shown + 1.1), so shown
        // 10.2 with ended 10.5 goes at clock 12; all others go more than 4 ticks after received.
        FLIGHTS.values().removeIf(f -> f.ended >= 0 && f.shown >= 0 ? clock > Math.max(f.ended + 1.3, f.shown + 1.1) : clock - f.received > 4);
        REPLACEMENTS.values().removeIf(expiry -> expiry < clock);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || world == null || FLIGHTS.isEmpty()) return;
        var camera = e.getCamera().m_90583_(); double time = clock + e.getPartialTick();
        var pose = e.getPoseStack(); pose.m_85836_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        // Culling is off so both faces show, and depth writes are off so overlapping translucent
        // quads do not hide one another.
        RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.setShader(GameRenderer::m_172820_); RenderSystem.setShaderTexture(0, ATLAS);
        // The finally block restores the render state and pose even if drawing throws.
        try {
            var mesh = new Mesh(pose.m_85850_().m_252922_(), camera);
            for (Flight f : FLIGHTS.values()) {
                f.present(time); var center = f.position(time);
                // Skips flights whose center.m_82557_(camera) exceeds 192².
                if (center.m_82557_(camera) > 192 * 192) continue;
                var n = f.packet.direction().m_82541_(); var a = axis(n, f.packet.roll()); var v = n.m_82537_(a);
                // The size starts at 1.35 times and settles toward 1; width 2 gives max(6, 3.3) =
                // 6, so 8.1 on the first frame.
                double launch = 1 + 0.35 * Math.exp(-Math.max(0, time - f.shown) * 2);
                mesh.sprite(center, a, v, Math.max(6, f.packet.width() * 1.65) * launch, 1.2, 0, 1);
            }
            mesh.finish();
        } finally {
            pose.m_85849_(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    /**
     * The reference axis is world X when |n.y| exceeds 0.95 and world Y otherwise, so it never
     * nearly lines up with n; a near-zero n becomes (0, 0, 1), and angle 0 returns right.
     */
    private static Vec3 axis(Vec3 n, double angle) {
        if (n.m_82556_() < 0.01) n = new Vec3(0, 0, 1);
        var right = n.m_82537_(Math.abs(n.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        return right.m_82490_(Math.cos(angle)).m_82549_(n.m_82537_(right).m_82490_(Math.sin(angle)));
    }

    private static final class Mesh {
        final Matrix4f matrix; final Vec3 camera; final BufferBuilder buffer;
        Mesh(Matrix4f matrix, Vec3 camera) {
            this.matrix = matrix; this.camera = camera; buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        }
        void finish() { BufferUploader.m_231202_(buffer.m_231175_()); }
        void vertex(Vec3 p, float u, float v, float alpha) {
            // Positions are made camera-relative before the matrix so floats keep their precision
            // far from the world origin.
            buffer.m_252986_(matrix, (float) (p.f_82479_ - camera.f_82479_), (float) (p.f_82480_ - camera.f_82480_), (float) (p.f_82481_ - camera.f_82481_))
                    .m_7421_(u, v).m_85950_(1, 1, 1, alpha).m_5752_();
        }
        void sprite(Vec3 c, Vec3 a, Vec3 v, double width, double height, int cell, float alpha) {
            var x = a.m_82490_(width * 0.5); var y = v.m_82490_(height * 0.5);
            // cell picks a quarter of a 2×2 atlas: cell 0 covers u and v 0–0.5, and cell 3 covers
            // 0.5–1 for both.
            float u = (cell % 2) * 0.5F, w = u + 0.5F, t = (cell / 2) * 0.5F, b = t + 0.5F;
            vertex(c.m_82546_(x).m_82549_(y), u, t, alpha); vertex(c.m_82546_(x).m_82546_(y), u, b, alpha);
            vertex(c.m_82549_(x).m_82546_(y), w, b, alpha); vertex(c.m_82549_(x).m_82549_(y), w, t, alpha);
        }
    }

    private DismantleRenderer() {}
}
