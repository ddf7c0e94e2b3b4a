/*
 * Sends a one-off shrine arrival packet to players, timed from a birth tick stored in the shrine
 * entity's persistent data. spawn stamps the birth game time on freshly spawned shrines and queues
 * their UUIDs per level. tick drains that queue at the end of the level tick and sends to every
 * player in the level. tracking covers players who start tracking the shrine later. send applies
 * the same gamerule, level, range and age checks on every path.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketShrineArrival;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ShrineArrivalEvents {
    /**
     * Persistent-data key for the game time of the first fresh spawn; send computes the age from
     * it and sends nothing without it.
     */
    private static final String BIRTH = "jslop_shrine_visual_birth";
    /**
     * Weak keys let an unloaded level drop its queue; tick removes a level's list whole, so each
     * queued UUID is handled once.
     */
    private static final Map<ServerLevel, List<UUID>> PENDING = new WeakHashMap<>();

    private static boolean shrine(Entity entity) { return false; }

    @SubscribeEvent
    public static void spawn(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !shrine(event.getEntity())) return;
        Entity e = event.getEntity();
        // Clearing the stamp on reload means a shrine loaded from a save never replays its
        // arrival.
        if (event.loadedFromDisk()) {
            e.getPersistentData().m_128473_(BIRTH);
            return;
        }
        if (!e.getPersistentData().m_128441_(BIRTH)) {
            // An unstamped entity more than 2 ticks old is not treated as a new arrival.
            if (e.f_19797_ > 2) return;
            e.getPersistentData().m_128356_(BIRTH, level.m_46467_());
        }
        PENDING.computeIfAbsent(level, k -> new ArrayList<>()).add(e.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // The sending is deferred to the end of the level tick rather than done inside spawn.
        List<UUID> pending = PENDING.remove(level);
        if (pending == null) return;
        for (UUID id : pending) {
            Entity e = level.m_8791_(id);
            if (e == null) continue;
            for (ServerPlayer p : level.m_6907_()) send(p, e);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer p && shrine(event.getTarget())) send(p, event.getTarget());
    }

    private static void send(ServerPlayer player, Entity entity) {
        if (!entity.getPersistentData().m_128441_(BIRTH)
                || !entity.m_9236_().m_46469_().m_46207_(JslopGamerules.SHRINE_VISUAL)
                || entity.m_9236_() != player.m_9236_()
                || entity.m_20280_(player) > 512.0 * 512.0) return;
        // Example: birth 1000 and now 1030 give age 30, which is sent; at 1064 the age is 64 and
        // nothing is sent.
        long age = entity.m_9236_().m_46467_() - entity.getPersistentData().m_128454_(BIRTH);
        if (age < 0 || age >= 64) return;
        // The age is sent so that a late tracker can start the visual partway through; the
        // position is raised 4 blocks above the entity.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PacketShrineArrival(
                entity.m_9236_().m_46472_().m_135782_(),
                entity.m_20148_(),
                entity.m_20182_().m_82520_(0, 4.0, 0),
                (int) age));
    }

    private ShrineArrivalEvents() {}
}
