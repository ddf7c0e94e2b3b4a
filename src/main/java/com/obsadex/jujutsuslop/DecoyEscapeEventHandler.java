/*
 * Tracks escape decoys (clone entities standing in for a real spirit) and delayed backstep decoy
 * spawns in static lists that are shared by the event callbacks and the public scheduling methods.
 * Each server tick's END phase fires due spawns and ends any decoy whose clone or owner is gone,
 * expired or split across levels. Resolution goes through finish: a killed clone costs the player
 * the real spirit, and a surviving clone passes its health back. A NaN yDataD marks a spirit held
 * in CsmSpiritStorage rather than as an entity in the CSM dimension. Logout and dimension changes
 * commit a player's decoys at once, and server stop drops all state.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Event-driven post-escape resolution and cancellation handling. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DecoyEscapeEventHandler {
    /**
     * expireAt is compared against the game time read in onServerTick; yDataD is NaN for
     * storage-backed spirits, otherwise the CSM_YDATA height used to find the spirit's JJC slot.
     */
    private record DecoyEntry(UUID cloneUuid, UUID realSpiritUuid, UUID playerUuid, double yDataD, long expireAt) {}
    private record PendingSpawn(UUID playerUuid, long spawnAt) {}
    private static final List<DecoyEntry> pending = new ArrayList<>();
    private static final List<PendingSpawn> pendingSpawns = new ArrayList<>();
    /**
     * Holds clone entities seen at scheduling time so findClone can still return them when no
     * level lookup succeeds; entries leave in finish or on server stop.
     */
    private static final Map<UUID, Entity> clones = new HashMap<>();
    private DecoyEscapeEventHandler() {}

    /** Finds an entity by UUID in any level, falling back to the cached clone entities. */
    public static Entity findClone(net.minecraft.server.MinecraftServer server, UUID clone) {
        // Live level lookups win over the cached entity, which is only the fallback.
        for (ServerLevel level : server.m_129785_()) {
            Entity found = level.m_8791_(clone);
            if (found != null) return found;
        }
        return clones.get(clone);
    }

    public static boolean tracked(UUID clone) {
        return pending.stream().anyMatch(entry -> entry.cloneUuid().equals(clone));
    }

    public static boolean recall(ServerPlayer player, Entity clone) {
        // Walks a snapshot and stops at the first entry matching both player and clone, removing
        // it only after finish has run.
        for (DecoyEntry entry : List.copyOf(pending)) {
            if (entry.playerUuid().equals(player.m_20148_()) && entry.cloneUuid().equals(clone.m_20148_())) {
                finish(player.f_8924_, entry, clone, player); pending.remove(entry); return true;
            }
        }
        return false;
    }

    private static void finish(net.minecraft.server.MinecraftServer server, DecoyEntry entry, Entity clone) {
        finish(server, entry, clone, server.m_6846_().m_11259_(entry.playerUuid()));
    }

    private static void finish(net.minecraft.server.MinecraftServer server, DecoyEntry entry, Entity clone, ServerPlayer player) {
        // A clone counts as dead if its health is at or below zero or it was removed as KILLED; a
        // null clone is treated as survived, so the real spirit is kept.
        boolean died = clone instanceof LivingEntity livingClone && livingClone.m_21223_() <= 0.0f
            || clone != null && clone.m_146911_() == Entity.RemovalReason.KILLED;
        if (died) {
            removeRealSpirit(server, entry, player);
        } else if (clone instanceof LivingEntity living && player != null) {
            // Carry the clone's remaining health back to the real spirit
            if (Double.isNaN(entry.yDataD())) {
                CsmSpiritStorage.mutate(player, entry.realSpiritUuid().toString(), root ->
                    root.m_128469_("entity_data").m_128350_("Health", living.m_21223_()));
            } else {
                ServerLevel storage = server.m_129880_(DecoyEscapeHelper.CSM_DIM_KEY);
                Entity real = storage == null ? null : storage.m_8791_(entry.realSpiritUuid());
                if (real instanceof LivingEntity target) {
                    target.m_21153_(Math.min(living.m_21223_(), target.m_21233_()));
                }
            }
        }
        // Only a clone still in the world gets particles and is discarded.
        if (clone != null && !clone.m_213877_()) {
            DecoyEscapeHelper.spawnDecoyParticles((ServerLevel) clone.m_9236_(), clone);
            clone.m_146870_();
        }
        clones.remove(entry.cloneUuid());
        if (player != null) {
            // The storage reservation is released only for NaN entries, matching the storage
            // branch above.
            if (Double.isNaN(entry.yDataD())) CsmSpiritStorage.releaseReservation(player, entry.realSpiritUuid().toString());
            CsmSync.sendRoster(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Leaving the server resolves decoys now, since the tick loop would otherwise only see
            // an absent player.
            interruptForTechniqueSwitch(player);
        }
    }

    @SubscribeEvent
    public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interruptForTechniqueSwitch(player);
            // A dimension change also interrupts the barrier handler's state for this player.
            CsmBarrierHandler.interruptForTechniqueSwitch(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        pending.clear();
        pendingSpawns.clear();
        clones.clear();
    }

    public static void scheduleBackstepSpawn(UUID playerUuid, long spawnAtGameTick) {
        pendingSpawns.add(new PendingSpawn(playerUuid, spawnAtGameTick));
    }

    public static void scheduleDecoy(UUID cloneUuid, UUID realSpiritUuid, UUID playerUuid, double yDataD, long expireAtGameTick) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Caches the clone only if it can be found at scheduling time; without a running server
        // the entry is still queued.
        Entity clone = server == null ? null : findClone(server, cloneUuid);
        if (clone != null) clones.put(cloneUuid, clone);
        pending.add(new DecoyEntry(cloneUuid, realSpiritUuid, playerUuid, yDataD, expireAtGameTick));
    }

    public static boolean isPendingDecoy(UUID realSpiritUuid) {
        return pending.stream().anyMatch(entry -> entry.realSpiritUuid().equals(realSpiritUuid));
    }

    public static boolean hasActiveDecoy(UUID playerUuid) {
        return pending.stream().anyMatch(entry -> entry.playerUuid().equals(playerUuid));
    }

    /** Commits all active escape decoys when the player leaves the CSM technique state. */
    public static void interruptForTechniqueSwitch(ServerPlayer player) {
        pendingSpawns.removeIf(entry -> entry.playerUuid().equals(player.m_20148_()));
        // finish runs inside the predicate, so each matching entry is resolved exactly once as it
        // is removed.
        pending.removeIf(entry -> {
            if (!entry.playerUuid().equals(player.m_20148_())) return false;
            finish(player.f_8924_, entry, findClone(player.f_8924_, entry.cloneUuid()), player);
            return true;
        });
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long now = server.m_129783_().m_46467_();

        // Due spawns are dropped whether or not the player is online; spawnAt 100 fires at now 100
        // or later.
        pendingSpawns.removeIf(ps -> {
            if (now >= ps.spawnAt()) {
                ServerPlayer player = server.m_6846_().m_11259_(ps.playerUuid());
                if (player != null) {
                    DecoyEscapeHelper.spawnDecoySpirit(player.m_9236_(), player);
                }
                return true;
            }
            return false;
        });

        // Skips the per-entry lookups when no decoy is active.
        if (pending.isEmpty()) return;

        pending.removeIf(entry -> {
            Entity clone = findClone(server, entry.cloneUuid());
            ServerPlayer player = server.m_6846_().m_11259_(entry.playerUuid());
            // Any of these ends the decoy: clone missing, dead or removed, time expired, owner
            // offline or dead, or clone and owner in different levels.
            if (clone == null || !clone.m_6084_() || clone.m_213877_()
                || now >= entry.expireAt() || player == null
                || !player.m_6084_() || clone.m_9236_() != player.m_9236_()) {
                finish(server, entry, clone);
                return true;
            }
            // Aggro is redrawn every tenth tick, e.g. at 120 and 130 but not 125.
            if (now % 10L == 0L) {
                DecoyEscapeHelper.drawAggroToClone((ServerLevel) clone.m_9236_(), clone, player);
            }
            return false;
        });
    }

    private static void removeRealSpirit(net.minecraft.server.MinecraftServer server, DecoyEntry entry, ServerPlayer player) {
        // The real spirit entity, if present in the CSM dimension, is discarded before the
        // player's records are touched.
        ServerLevel csmDim = server.m_129880_(DecoyEscapeHelper.CSM_DIM_KEY);
        if (csmDim != null) {
            Entity real = csmDim.m_8791_(entry.realSpiritUuid());
            if (real != null && real.m_6084_()) real.m_146870_();
        }
        if (player == null) return;
        // Storage-backed spirits are deleted from storage and the native technique refreshed,
        // skipping the slot bookkeeping below.
        if (Double.isNaN(entry.yDataD())) {
            CsmSpiritStorage.remove(player, entry.realSpiritUuid().toString());
            CsmNativeTechnique.refresh(player);
            return;
        }
        CsmMeta.removeRecord(player, entry.realSpiritUuid().toString());
        // The slot is looked up by the truncated height, e.g. 80.0 becomes 80; slot 0 or below
        // means no slot owns it.
        int slot = CsmMeta.findSlotByYData(player, (int) entry.yDataD());
        if (slot > 0) {
            CompoundTag pd = player.getPersistentData();
            // The slot is zeroed and compactJjcSlots called, so the numbered slot sequence can be
            // compacted after the emptied entry.
            pd.m_128347_("data_cursed_spirit_manipulation" + slot, 0.0);
            pd.m_128359_("data_cursed_spirit_manipulation" + slot + "_name", "");
            pd.m_128347_("data_cursed_spirit_manipulation" + slot + "_num", 0.0);
            CsmMeta.compactJjcSlots(player);
        }
    }
}
