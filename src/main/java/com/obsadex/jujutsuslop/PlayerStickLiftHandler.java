/*
 * Moves players registered through startLift in two phases, advancing every tracked player once
 * per server tick from a map keyed by ServerPlayer. Lifting sets a per-tick vertical velocity from
 * a smoothstep curve. When lifting ends, the handler clears the flag set at start and pushes the
 * player down and along their horizontal look. It then waits for a landing check or the timeout,
 * runs StickImpactHandler.execute, notifies the client and drops the entry. Death and logout also
 * drop the entry and clear the flag.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketStickLanded;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Stick lift physics for players.
 * Phase 1 — LIFTING: smoothstep rise of 15 blocks over 120 ticks.
 * Phase 2 — WAITING_LAND: downward shunt along the look direction for 3 ticks, then wait for
 * ground, fluid or timeout.
 * On land: StickImpactHandler.execute() then fires PacketStickLanded to the client.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerStickLiftHandler {

    private static final int   LIFT_TICKS   = 120;
    private static final float LIFT_BLOCKS  = 15f;
    private static final float SHUNT_DOWN   = 6f;
    private static final float SHUNT_H_MAX  = 1.5f;
    private static final int   PUSH_TICKS   = 3;
    /**
     * waitTick counts from the end of lifting, including the three push ticks, so at most 300
     * ticks pass before impact fires.
     */
    private static final int   LAND_TIMEOUT = 300;

    private enum Phase { LIFTING, WAITING_LAND }

    private static final class LiftData {
        Phase  phase    = Phase.LIFTING;
        int    tick     = 0;
        int    waitTick = 0;
        double shuntVx  = 0;
        double shuntVz  = 0;
    }

    /**
     * Holds one entry per player; the player object stays referenced until death, logout or
     * landing removes it.
     */
    private static final Map<ServerPlayer, LiftData> active = new HashMap<>();

    /**
     * Calling this again for a player already in the map replaces its data, which restarts the
     * lift from tick 0.
     */
    public static void startLift(ServerPlayer player) {
        LiftData data = new LiftData();
        active.put(player, data);
        player.m_20242_(true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the START phase runs, so each player advances once per server tick.
        if (event.phase != TickEvent.Phase.START || active.isEmpty()) return;

        var it = active.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = entry.getKey();
            LiftData data  = entry.getValue();

            if (!player.m_6084_()) {
                cleanup(player);
                // Removal goes through the iterator, because removing from the map directly here
                // would throw ConcurrentModificationException on the next step.
                it.remove();
                continue;
            }

            if (data.phase == Phase.LIFTING) {
                tickLifting(player, data);
            } else {
                // The iterator is passed down so the landing branch can remove the entry during
                // iteration.
                tickWaitingLand(player, data, it);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            cleanup(sp);
            // Runs outside the tick loop, so it removes from the map directly.
            active.remove(sp);
        }
    }

    private static void tickLifting(ServerPlayer player, LiftData data) {
        data.tick++;
        if (data.tick >= LIFT_TICKS) {
            data.phase = Phase.WAITING_LAND;
            player.m_20242_(false);
            Vec3 look = player.m_20154_();
            double hLen = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            double nx = hLen > 0.001 ? look.f_82479_ / hLen : 0;
            double nz = hLen > 0.001 ? look.f_82481_ / hLen : 0;
            // Horizontal speed scales with how level the look is: at 45° pitch, hLen ≈ 0.707 gives
            // about 1.06 per tick, and looking straight down gives none. The 0.001 guard avoids
            // dividing by a near-zero length.
            double hSpeed = hLen * SHUNT_H_MAX;
            Vec3 vel = new Vec3(nx * hSpeed, -SHUNT_DOWN, nz * hSpeed);
            data.shuntVx = vel.f_82479_;
            data.shuntVz = vel.f_82481_;
            // Apply the shunt velocity immediately
            player.m_20256_(vel);
            // The motion packet goes to the player's own connection so that the client, which
            // moves its own player, applies the velocity too.
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player.m_19879_(), vel));
        } else {
            float t0 = data.tick / (float) LIFT_TICKS;
            float t1 = (data.tick + 1) / (float) LIFT_TICKS;
            // Each tick's velocity is the smoothstep gain between this tick and the next, so the
            // steps sum to just under 15 blocks; at tick 60 it is (0.5125 − 0.5) × 15 ≈ 0.1875.
            double vy = (smoothstep(t1) - smoothstep(t0)) * LIFT_BLOCKS;
            Vec3 vel = new Vec3(0, vy, 0);
            player.m_20256_(vel);
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player.m_19879_(), vel));
        }
    }

    private static void tickWaitingLand(ServerPlayer player, LiftData data, Iterator<Map.Entry<ServerPlayer, LiftData>> it) {
        data.waitTick++;

        // Wait ticks 1 to 3 repeat the shunt, so counting the transition tick it is applied four
        // times before the landing checks begin.
        if (data.waitTick <= PUSH_TICKS) {
            Vec3 vel = new Vec3(data.shuntVx, -SHUNT_DOWN, data.shuntVz);
            player.m_20256_(vel);
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player.m_19879_(), vel));
            return;
        }

        boolean landed = player.m_20096_() || player.m_20069_() || player.m_20077_() || data.waitTick >= LAND_TIMEOUT;
        if (landed) {
            // Impact runs before the client packet is sent; the gravity flag was already cleared
            // when lifting ended, so no cleanup call is needed here.
            StickImpactHandler.execute(player);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PacketStickLanded());
            it.remove();
        }
    }

    private static void cleanup(ServerPlayer player) {
        player.m_20242_(false);
    }

    private static float smoothstep(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}
