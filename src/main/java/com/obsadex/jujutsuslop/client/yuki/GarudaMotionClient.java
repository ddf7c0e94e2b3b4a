/*
 * Keeps per-companion motion state on the client: tick updates a recent-position path, smoothed
 * speed, wave phase, heading, bank and pitch once per client tick, receive sets the coil target
 * and managed flag from packets, and sample and trailPoint let the model read the state at a
 * partial tick. Every smoothed value keeps its previous-tick copy so sample can interpolate.
 * States live in a weak map and are all dropped when the client level changes; any reader that
 * finds no state creates one seeded from the entity.
 */
package com.obsadex.jujutsuslop.client.yuki;

import com.obsadex.jujutsuslop.network.PacketGarudaMotion;
import com.obsadex.jujutsuslop.yuki.GarudaCompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class GarudaMotionClient {
    public record Sample(float coil, float speed, float phase, float heading,
            float bank, float pitch, boolean managed) {}
    private static final Map<GarudaCompanionEntity, State> STATES = new WeakHashMap<>();
    /**
     * Last seen client level, compared by identity to detect a change, including to or from null.
     */
    private static Object level;

    public static void receive(PacketGarudaMotion packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignored with no level, when the id is not a companion, or when the UUID does not match.
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(
                packet.entityId()) instanceof GarudaCompanionEntity g)
                || !g.m_20148_().equals(packet.uuid())) return;
        State s = STATES.computeIfAbsent(g, State::new);
        // Non-finite coil becomes 0; other values are clamped to 0..1.
        s.targetCoil = Float.isFinite(packet.coil()) ? Mth.m_14036_(packet.coil(), 0f, 1f) : 0f;
        s.managed = packet.managed();
        // Entity tick at receipt; tick clears the target and managed flag once more than 30 ticks
        // pass without a packet.
        s.received = g.f_19797_;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (level != world) {
            STATES.clear();
            level = world;
        }
        if (world == null) return;
        for (Entity entity : world.m_104735_()) {
            if (!(entity instanceof GarudaCompanionEntity g)) continue;
            State s = STATES.computeIfAbsent(g, State::new);
            s.oldCoil = s.coil;
            s.oldSpeed = s.speed;
            s.oldPhase = s.phase;
            s.oldHeading = s.heading;
            s.oldBank = s.bank;
            s.oldPitch = s.pitch;
            Vec3 delta = g.m_20182_().m_82546_(s.position);
            s.position = g.m_20182_();
            // Moving more than 4 blocks in a tick (squared length over 16) counts as a jump:
            // heading snaps to entity yaw, the speed input becomes zero and the path is reseeded.
            if (delta.m_82556_() > 16) {
                s.heading = s.oldHeading = g.m_146908_();
                delta = Vec3.f_82478_;
                s.seed(g);
            }
            // A new head point is added only after moving more than 0.002 blocks, so standing
            // still adds no duplicates.
            if (s.path.isEmpty() || s.path.get(0).m_82557_(g.m_20182_()) > 4.0e-6d) {
                s.path.add(0, g.m_20182_());
            }
            double length = 0d;
            // Keeps points up to the first index where the summed length passes 7 or the index
            // passes 320; with 0.5 spacing, index 15 reaches 7.5 and points from 16 on are
            // removed.
            for (int i = 1; i < s.path.size(); i++) {
                length += s.path.get(i).m_82554_(s.path.get(i - 1));
                if (length > 7d || i > 320) {
                    s.path.subList(i + 1, s.path.size()).clear();
                    break;
                }
            }
            if (g.f_19797_ - s.received > 30) {
                s.targetCoil = 0f;
                s.managed = false;
            }
            // Coil closes 20% of the gap to its target each tick.
            s.coil = Mth.m_14179_(0.20f, s.coil, s.targetCoil);
            // Speed target is distance per tick over 0.38, capped at 1: 0.19 blocks a tick aims at
            // 0.5.
            s.speed = Mth.m_14179_(0.16f, s.speed,
                    (float) Math.min(1d, delta.m_82553_() / 0.38d));
            s.phase += 0.075f + 0.105f * s.speed;
            // Aims at the horizontal travel direction while moving, otherwise at the entity's yaw.
            float desired = delta.m_165925_() > 1.5e-5d
                    ? (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_))
                    : g.m_146908_();
            // Each tick turns 55% of the remaining angle, at most 24 degrees; bank leans toward
            // 0.018 per degree turned, limited to 0.16 either way.
            float turn = Mth.m_14036_(
                    Mth.m_14177_(desired - s.heading) * 0.55f, -24f, 24f);
            s.heading += turn;
            s.bank = Mth.m_14179_(0.13f, s.bank, Mth.m_14036_(turn * 0.018f, -0.16f, 0.16f));
            // Pitch changes only while moving, so it holds its last value when stopped; horizontal
            // length has a floor of 0.02.
            if (delta.m_82556_() > 1.5e-5d) {
                s.pitch = Mth.m_14179_(0.45f, s.pitch,
                        (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                                Math.max(0.02d, delta.m_165924_()))));
            }
        }
        // Entries whose entity reports m_213877_ are removed.
        STATES.keySet().removeIf(entity -> entity.m_213877_());
    }

    public static Sample sample(GarudaCompanionEntity g, float partial) {
        State s = STATES.computeIfAbsent(g, State::new);
        // Each value is interpolated between previous and current tick by partial; managed is
        // passed as is.
        return new Sample(Mth.m_14179_(partial, s.oldCoil, s.coil),
                Mth.m_14179_(partial, s.oldSpeed, s.speed),
                Mth.m_14179_(partial, s.oldPhase, s.phase),
                Mth.m_14179_(partial, s.oldHeading, s.heading),
                Mth.m_14179_(partial, s.oldBank, s.bank),
                Mth.m_14179_(partial, s.oldPitch, s.pitch), s.managed);
    }

    public static Vec3 trailPoint(GarudaCompanionEntity g, double distance, float partial) {
        State s = STATES.computeIfAbsent(g, State::new);
        Vec3 point = new Vec3(Mth.m_14139_(partial, g.f_19790_, g.m_20185_()),
                Mth.m_14139_(partial, g.f_19791_, g.m_20186_()),
                Mth.m_14139_(partial, g.f_19792_, g.m_20189_()));
        // Fallback direction past the path, behind the heading: heading 0 gives (0, 0, -1).
        Vec3 backward = new Vec3(Math.sin(Math.toRadians(s.heading)), 0d,
                -Math.cos(Math.toRadians(s.heading)));
        // Starts from the interpolated position and skips the first path point, which is the
        // latest position; segments under 1e-5 are skipped.
        for (int i = 1; i < s.path.size(); i++) {
            Vec3 next = s.path.get(i);
            double span = next.m_82554_(point);
            if (span < 1.0e-5d) continue;
            if (distance <= span) return point.m_165921_(next, distance / span);
            distance -= span;
            backward = next.m_82546_(point).m_82490_(1d / span);
            point = next;
        }
        // Distance left past the last point extends along the last segment's direction, or along
        // the heading fallback if no segment was used.
        return point.m_82549_(backward.m_82490_(distance));
    }

    private static final class State {
        float coil, oldCoil, targetCoil, speed, oldSpeed, phase, oldPhase;
        float heading, oldHeading, bank, oldBank, pitch, oldPitch;
        final List<Vec3> path = new ArrayList<>();
        /**
         * Starts far back so the 30-tick timeout treats a new state as having no packet.
         */
        int received = -1000;
        boolean managed;
        Vec3 position;

        State(GarudaCompanionEntity g) {
            this.position = g.m_20182_();
            heading = oldHeading = g.m_146908_();
            // Starting phase is m_19879_ times 0.83.
            phase = oldPhase = g.m_19879_() * 0.83f;
            seed(g);
        }

        void seed(GarudaCompanionEntity g) {
            path.clear(); path.add(g.m_20182_());
            Vec3 back = new Vec3(Math.sin(Math.toRadians(g.m_146908_())),
                    0d, -Math.cos(Math.toRadians(g.m_146908_())));
            // Seeds 29 points: the current position and 28 more spaced 0.25 behind the yaw, 7
            // blocks in all, equal to the trim length in tick.
            for (int i = 1; i <= 28; i++) path.add(g.m_20182_().m_82549_(back.m_82490_(i * 0.25d)));
        }
    }
}
