/*
 * Gives a guarding player a short-lived spirit clone that stands in front of them and soaks part
 * of incoming damage. The clone is backed either by a live spirit entity in the CSM dimension or
 * by a stored spirit record. onServerTick starts barriers for players who qualify and drives each
 * active one every tick: it moves the clone, draws particles, and ends the barrier on death,
 * timeout, lost guard or a level change. The static active list is the shared state read by the
 * damage listeners, the query methods and the logout and technique-switch cleanup. Most endings
 * write a cooldown tick into the player's persistent data and push its expiry to the client, and
 * the spawn path skips players until that tick passes.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmDeploymentRegistry;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritParticles;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;
import com.obsadex.jujutsuslop.defense.GuardSystem;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncBarrierCooldown;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * CSM Barrier System: spawns a defensive spirit clone in front of the player when they guard.
 *
 * Clone behavior while guarding (up to 3 seconds):
 *   - Follows directly in front of the player (tracks movement + rotation)
 *   - Part of each hit is moved onto the spirit: the spirit loses 1.5x the damage,
 *     the player keeps half of it
 *
 * Clone behavior when guarding stops, time runs out or the player changes level:
 *   - Retracts: disappears with a particle burst
 *
 * Spirit death:
 *   - Clone disappears and the spirit's record is removed
 *
 * Every end starts a 10-second cooldown; won't respawn while one is active for this player.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CsmBarrierHandler {

    /**
     * Compared against overworld game time minus the entry's startTick, both in onServerTick and
     * in redirectGuardDamage. A barrier started at tick 1000 stops absorbing at tick 1060.
     */
    private static final int DURATION_TICKS = 60;   // 3 seconds
    /**
     * Added to the current game time when a barrier ends; also converted to milliseconds (200 × 50
     * = 10000) for the client packet.
     */
    private static final int COOLDOWN_TICKS = 200;  // 10 seconds

    // player NBT key holding the game tick the cooldown ends at
    private static final String CD_KEY = "jslop_barrier_cd_until";

    private record BarrierEntry(UUID cloneUuid, UUID realSpiritUuid, UUID playerUuid, long startTick, boolean replacement) {}

    /**
     * Every barrier currently in play for all players. Entries leave only through removeIf in
     * onServerTick or returnForLogout, or through the clear on server stop. The spawn loop skips
     * players who already have an entry, so it adds at most one per player.
     */
    private static final List<BarrierEntry> active = new ArrayList<>();

    private CsmBarrierHandler() {}

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops entries tied to the stopped server so a later server in the same process starts
        // with no barriers.
        active.clear();
    }

    public static boolean hasActiveBarrier(UUID playerUuid) {
        return active.stream().anyMatch(e -> e.playerUuid().equals(playerUuid));
    }

    public static boolean hasActiveBarrierForSpirit(UUID spiritUuid) {
        return active.stream().anyMatch(e -> e.realSpiritUuid().equals(spiritUuid));
    }

    public static void interruptForTechniqueSwitch(ServerPlayer player) {
        // Checked before cleanup, since returnForLogout removes the entry and a later check would
        // always be false.
        boolean wasActive = hasActiveBarrier(player.m_20148_());
        returnForLogout(player);
        if (wasActive) {
            // Keeps the larger of any stored cooldown end and now plus 200. Switching at tick 1000
            // with a stored end of 1500 keeps 1500 rather than shortening it to 1200.
            player.getPersistentData().m_128356_(CD_KEY,
                    Math.max(player.getPersistentData().m_128454_(CD_KEY),
                            player.f_8924_.m_129783_().m_46467_() + COOLDOWN_TICKS));
            sendBarrierCooldown(player);
        }
    }

    /**
     * Ends every barrier of this player with no particles and no new cooldown; does nothing when
     * the player has no server.
     */
    public static void returnForLogout(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        active.removeIf(entry -> {
            if (!entry.playerUuid().equals(player.m_20148_())) return false;
            // The clone may sit in any level, so each one is searched and the search stops at the
            // first hit.
            for (ServerLevel level : server.m_129785_()) {
                Entity clone = level.m_8791_(entry.cloneUuid());
                if (clone != null) {
                    clone.m_146870_();
                    break;
                }
            }
            // A replacement barrier reserved a stored record. A record whose saved health is zero
            // or below is deleted, and the reservation is released either way.
            if (entry.replacement()) {
                String id = entry.realSpiritUuid().toString();
                CompoundTag record = CsmSpiritStorage.get(player, id);
                if (record != null && record.m_128469_("entity_data").m_128457_("Health") <= 0.0F) {
                    CsmSpiritStorage.remove(player, id);
                }
                CsmSpiritStorage.releaseReservation(player, id);
            }
            return true;
        });
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel overworld = server.m_129783_();
        // Overworld game time is the single clock for start ticks, timeouts and cooldown ends,
        // whichever level the player is in.
        long now = overworld.m_46467_();

        // Try to spawn barriers for qualifying players
        ResourceLocation guardLoc = new ResourceLocation("jujutsucraft", "guard");
        // Null when that effect is not registered; every guard check below then relies on
        // GuardSystem.active alone.
        MobEffect guardFx = ForgeRegistries.MOB_EFFECTS.getValue(guardLoc);

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // A gated player gets no new barrier, and any running one is cut short with a
            // cooldown.
            if (TechniqueGate.blocked(sp)) {
                if (hasActiveBarrier(sp.m_20148_())) interruptForTechniqueSwitch(sp);
                continue;
            }
            // One barrier per player at a time.
            if (hasActiveBarrier(sp.m_20148_())) continue;
            if (!isCsmPlayer(sp)) continue;
            // All three must hold: the CSM switch is on, and both the unlocked and enabled flags
            // are set in persistent data.
            if (!TechniqueSwitches.csmActive(sp) || !sp.getPersistentData().m_128471_("jslop_csm_guard_unlocked")
                    || !sp.getPersistentData().m_128471_("jslop_csm_guard_enabled")) {
                continue;
            }
            boolean isBlocking = GuardSystem.active(sp)
                    || (guardFx != null && sp.m_21023_(guardFx));
            if (!isBlocking) continue;
            if (now < sp.getPersistentData().m_128454_(CD_KEY)) continue;

            // Reached only when every check above passes. The spawn can still fail silently,
            // leaving no entry, and is then retried next tick.
            spawnBarrierClone(sp.m_284548_(), server, sp, now);
        }

        // Update active barriers
        active.removeIf(entry -> {
            Entity clone = DecoyEscapeEventHandler.findClone(server, entry.cloneUuid());
            // Used only by the helix call at the end, which runs only when a clone exists, so the
            // overworld fallback never receives particles.
            ServerLevel cloneLevel = clone == null ? overworld : (ServerLevel) clone.m_9236_();
            ServerPlayer owner = server.m_6846_().m_11259_(entry.playerUuid());
            ServerLevel csmDim = server.m_129880_(DecoyEscapeHelper.CSM_DIM_KEY);
            // Replacement entries have no live entity, so real stays null for them. For live
            // entries it is null when the CSM dimension is absent or the entity is not found
            // there.
            Entity real = entry.replacement() ? null
                    : csmDim != null ? csmDim.m_8791_(entry.realSpiritUuid()) : null;
            // With the owner offline these checks are skipped; guardingNow is then false, so the
            // retract branch ends the entry this tick.
            if (entry.replacement() && owner != null) {
                CompoundTag record = CsmSpiritStorage.get(owner, entry.realSpiritUuid().toString());
                // The record was removed elsewhere, so the clone is removed and the entry dropped
                // with no cooldown.
                if (record == null) {
                    if (clone != null) clone.m_146870_();
                    return true;
                }
                float health = record.m_128469_("entity_data").m_128457_("Health");
                // Redirected hits drained the stored spirit to zero. The record is deleted, the
                // native technique refreshed, and a full cooldown started from now.
                if (health <= 0.0F) {
                    if (clone != null) {
                        spawnBarrierParticles((ServerLevel) clone.m_9236_(), clone);
                        clone.m_146870_();
                    }
                    CsmSpiritStorage.remove(owner, entry.realSpiritUuid().toString());
                    CsmNativeTechnique.refresh(owner);
                    owner.getPersistentData().m_128356_(CD_KEY, now + COOLDOWN_TICKS);
                    sendBarrierCooldown(owner);
                    return true;
                }
            }
            // A live spirit killed by redirected damage is removed along with its CsmMeta record
            // and its jujutsucraft slot, and the cooldown restarts.
            if (real instanceof LivingEntity realLiving && realLiving.m_21223_() <= 0.0F) {
                if (clone != null && clone.m_6084_()) {
                    spawnBarrierParticles((ServerLevel) clone.m_9236_(), clone);
                    clone.m_146870_();
                }
                real.m_146870_();
                if (owner != null) {
                    CsmMeta.removeRecord(owner, entry.realSpiritUuid().toString());
                    clearJjcSlot(owner, real);
                    owner.getPersistentData().m_128356_(CD_KEY, now + COOLDOWN_TICKS);
                    sendBarrierCooldown(owner);
                }
                return true;
            }
            // The backing spirit is gone or not loaded, so the barrier ends quietly without a
            // cooldown.
            if (!entry.replacement() && real == null) {
                if (clone != null && clone.m_6084_()) clone.m_146870_();
                return true;
            }

            // Same test as the spawn loop; false when the owner is offline.
            boolean guardingNow = owner != null
                    && (GuardSystem.active(owner) || (guardFx != null && owner.m_21023_(guardFx)));
            boolean timedOut = (now - entry.startTick()) >= DURATION_TICKS;

            // If owner is null, guardingNow is false and the condition short-circuits, so the
            // level comparison only runs for an online owner.
            if (!guardingNow || timedOut || (clone != null && clone.m_9236_() != owner.m_9236_())) {
                // Player stopped guarding, timed out, or left the clone's level — retract
                if (clone != null && clone.m_6084_()) {
                    spawnBarrierParticles((ServerLevel) clone.m_9236_(), clone);
                    clone.m_146870_();
                }
                if (owner != null) {
                    // A retraction keeps the stored record and lifts only its guard reservation,
                    // so the spirit can be picked again.
                    if (entry.replacement()) {
                        CsmSpiritStorage.releaseReservation(owner, entry.realSpiritUuid().toString());
                    }
                    owner.getPersistentData().m_128356_(CD_KEY, now + COOLDOWN_TICKS);
                    sendBarrierCooldown(owner);
                }
                return true;
            }
            // Reached only while the owner is still guarding within the time limit.
            if (clone == null || !clone.m_6084_()) {
                // Clone gone while still guarding: release the reservation and start the cooldown.
                if (owner != null) {
                    if (entry.replacement()) {
                        CsmSpiritStorage.releaseReservation(owner, entry.realSpiritUuid().toString());
                    }
                    owner.getPersistentData().m_128356_(CD_KEY, now + COOLDOWN_TICKS);
                    sendBarrierCooldown(owner);
                }
                return true;
            }

            // Keep clone 1.5 blocks in front of the player
            double yawRad = Math.toRadians(owner.m_146908_());
            clone.m_7678_(owner.m_20185_() - Math.sin(yawRad) * 1.5,
                    owner.m_20186_(),
                    owner.m_20189_() + Math.cos(yawRad) * 1.5,
                    owner.m_146908_(), 0f);
            // Returning false keeps the entry for the next tick.
            spawnHelixParticles(cloneLevel, owner, clone, now);
            return false;
        });
    }

    // Redirects part of the hit here unless GuardSystem defers CSM handling to the damage event.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (GuardSystem.deferCsm(sp)) return;
        event.setAmount(redirectGuardDamage(sp, event.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onGuardedDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!GuardSystem.deferCsm(sp)) return;
        event.setAmount(redirectGuardDamage(sp, event.getAmount()));
    }

    /**
     * Returns the amount the player should take. A failed precondition returns original unchanged,
     * so the player takes the full hit: no entry, no server, clone not found, CSM switched off,
     * time expired, guard disabled, or no usable backing spirit.
     */
    private static float redirectGuardDamage(ServerPlayer sp, float original) {
        // Zero or negative amounts pass through untouched and never drain a spirit.
        if (original <= 0.0F) return original;
        BarrierEntry entry = active.stream()
                .filter(e -> e.playerUuid().equals(sp.m_20148_()))
                .findFirst().orElse(null);
        if (entry == null) return original;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return original;
        // The clone is looked up only in the level from the player's m_284548_, so a clone found
        // nowhere there leaves the hit unreduced.
        Entity clone = sp.m_284548_().m_8791_(entry.cloneUuid());
        if (clone == null || !clone.m_6084_()) return original;
        if (!TechniqueSwitches.csmActive(sp)) return original;
        // Checked here too, because damage can arrive after the timeout but before the tick that
        // ends the entry.
        if (server.m_129783_().m_46467_() - entry.startTick() >= DURATION_TICKS) return original;
        if (!sp.getPersistentData().m_128471_("jslop_csm_guard_enabled")) return original;
        // The spirit loses 1.5 times the hit: a hit of 4.0 takes 6.0 from the spirit and leaves
        // 2.0 for the player.
        float redirected = original * 1.5f;
        if (entry.replacement()) {
            CompoundTag record = CsmSpiritStorage.get(sp, entry.realSpiritUuid().toString());
            // A stored spirit already at zero stops absorbing; the tick handler deletes the record
            // on its next pass.
            if (record == null || record.m_128469_("entity_data").m_128457_("Health") <= 0.0F) return original;
            CsmSpiritStorage.mutate(sp, entry.realSpiritUuid().toString(), stored -> {
                CompoundTag entityData = stored.m_128469_("entity_data");
                // Floored at 0, so a 6.0 drain on 4.0 health stores 0.0 and the next tick's health
                // check ends the barrier.
                entityData.m_128350_("Health", Math.max(0.0F,
                        entityData.m_128457_("Health") - redirected));
                stored.m_128365_("entity_data", entityData);
            });
            // The player still takes half of the hit.
            return original * 0.5f;
        }

        ServerLevel csmDim = server.m_129880_(DecoyEscapeHelper.CSM_DIM_KEY);
        // Without the CSM dimension a live-backed barrier cannot absorb.
        if (csmDim == null) return original;
        Entity real = csmDim.m_8791_(entry.realSpiritUuid());
        // A dead or missing spirit leaves the hit unchanged.
        if (real instanceof LivingEntity realLiving && real.m_6084_()) {
            // Move the damage onto the actual spirit's health, clearing
            // invulnerability for the change and restoring it afterwards.
            boolean wasInvulnerable = real.m_20147_();
            real.m_20331_(false);
            // Floored at 0. The next tick sees health at or below zero and removes the spirit and
            // its records.
            realLiving.m_21153_(Math.max(0.0F, realLiving.m_21223_() - redirected));
            real.m_20331_(wasInvulnerable);

            // The player still takes half of the hit.
            return original * 0.5f;
        }
        return original;
    }

    private static void sendBarrierCooldown(ServerPlayer player) {
        if (player == null) return;
        // Sent as a wall-clock deadline at 50 ms per tick. It is always the full 10 seconds from
        // now, not the stored tick.
        long expiresAtMs = System.currentTimeMillis() + COOLDOWN_TICKS * 50L;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncBarrierCooldown(expiresAtMs));
    }

    // ─── Barrier clone spawning ───────────────────────────────────────────────

    private static void spawnBarrierClone(ServerLevel overworld, MinecraftServer server,
                                          ServerPlayer player, long now) {
        // Players with CsmTechnique draw from stored records instead of live entities in the CSM
        // dimension.
        if (CsmTechnique.hasTechnique(player)) {
            spawnReplacementBarrierClone(overworld, player, now);
            return;
        }
        Map<String, CsmMeta.UniqueRecord> entries = CsmMeta.getAllEntries(player);

        // Collect defensive uniques
        List<String> defensiveUuids = new ArrayList<>();
        for (Map.Entry<String, CsmMeta.UniqueRecord> e : entries.entrySet()) {
            if (e.getValue().defensive) defensiveUuids.add(e.getKey());
        }
        if (defensiveUuids.isEmpty()) return;
        // Shuffled so a random eligible spirit is chosen rather than the first in map order.
        Collections.shuffle(defensiveUuids);

        ServerLevel csmDim = server.m_129880_(DecoyEscapeHelper.CSM_DIM_KEY);
        String activeUnique = CsmMeta.getActiveUnique(player);
        Entity realSpirit = null;
        UUID realSpiritUuid = null;

        for (String uuidStr : defensiveUuids) {
            // Skips the currently active unique, a spirit pending as a decoy, and one already
            // backing a barrier.
            if (uuidStr.equals(activeUnique)) continue;
            try {
                UUID uuid = UUID.fromString(uuidStr);
                if (DecoyEscapeEventHandler.isPendingDecoy(uuid)
                        || hasActiveBarrierForSpirit(uuid)) {
                    continue;
                }
                // With no CSM dimension the loop breaks on the first candidate without choosing
                // it, so no barrier spawns.
                if (csmDim != null) {
                    Entity candidate = csmDim.m_8791_(uuid);
                    // Spirits that are missing or dead are passed over for the next candidate.
                    if (candidate == null || !candidate.m_6084_()) continue;
                    realSpirit = candidate;
                    realSpiritUuid = uuid;
                }
                break;
            } catch (IllegalArgumentException ignored) {}
        }
        if (realSpirit == null || realSpiritUuid == null) return;

        // Spawn the clone next to the player
        Entity clone = realSpirit.m_6095_().m_20615_(overworld);
        if (clone == null) return;
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(realSpirit.m_6095_());
        String typeStr = rl != null ? rl.toString() : "";
        if ("jujutsucraft:dagon".equals(typeStr)) DecoyEscapeHelper.applyDagonForm(clone);
        if ("jujutsucraft:zenin_naoya_cursed_spirit".equals(typeStr)) DecoyEscapeHelper.applyNaoyaForm(clone);
        {
            double yawRad = Math.toRadians(player.m_146908_());
            clone.m_7678_(player.m_20185_() - Math.sin(yawRad) * 1.5,
                    player.m_20186_(),
                    player.m_20189_() + Math.cos(yawRad) * 1.5,
                    player.m_146908_(), 0f);
            // The clone gets a new random UUID and persistent tags for its owner and barrier role.
            // m_20331_ is the same flag redirectGuardDamage toggles on the real spirit.
            clone.m_20084_(UUID.randomUUID());
            clone.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            clone.getPersistentData().m_128379_("JSLOP_BARRIER_CLONE", true);
            clone.m_20331_(true);
            if (clone instanceof Mob mob) mob.m_21557_(true);
        }
        // A failed add leaves no entry and no cooldown, so the next tick tries again.
        if (!overworld.m_7967_(clone)) return;

        spawnBarrierParticles((ServerLevel) clone.m_9236_(), clone);
        // replacement is false here, so realSpiritUuid names a live entity in the CSM dimension.
        active.add(new BarrierEntry(clone.m_20148_(), realSpiritUuid, player.m_20148_(), now, false));
    }

    private static void spawnReplacementBarrierClone(ServerLevel level, ServerPlayer player, long now) {
        List<CompoundTag> candidates = new ArrayList<>();
        // Candidates must be unique and defensive, have health above zero and be unreserved; the
        // negated comparison also rejects a NaN health.
        for (CompoundTag record : CsmSpiritStorage.orderedRecords(player)) {
            if (!record.m_128471_("unique") || !record.m_128471_("defensive")) continue;
            if (!(record.m_128469_("entity_data").m_128457_("Health") > 0.0F)) continue;
            if (!CsmSpiritStorage.isReserved(player, record.m_128461_("spirit_id"))) {
                candidates.add(record);
            }
        }
        if (candidates.isEmpty()) return;
        Collections.shuffle(candidates);
        CompoundTag record = candidates.get(0);
        String recordId = record.m_128461_("spirit_id");
        // The reservation is taken before spawning, and every later failure releases it so the
        // record is not left locked.
        if (!CsmSpiritStorage.reserve(player, recordId, "guard")) return;
        Entity clone = EntityType.m_20645_(
                record.m_128469_("entity_data").m_6426_(), level, loaded -> loaded);
        if (clone == null) {
            CsmSpiritStorage.releaseReservation(player, recordId);
            return;
        }
        double yawRad = Math.toRadians(player.m_146908_());
        clone.m_7678_(player.m_20185_() - Math.sin(yawRad) * 1.5, player.m_20186_(),
                player.m_20189_() + Math.cos(yawRad) * 1.5, player.m_146908_(), 0.0F);
        clone.m_20084_(UUID.randomUUID());
        clone.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        clone.getPersistentData().m_128379_("JSLOP_BARRIER_CLONE", true);
        clone.m_20331_(true);
        if (clone instanceof Mob mob) mob.m_21557_(true);
        if (!level.m_7967_(clone)) {
            CsmSpiritStorage.releaseReservation(player, recordId);
            return;
        }
        // Links the spawned clone to the record's reservation.
        CsmDeploymentRegistry.attachReservedEntity(player, recordId, clone);
        spawnBarrierParticles(level, clone);
        // The record id is reused as realSpiritUuid; an id that is not a UUID undoes the spawn and
        // the reservation.
        try {
            active.add(new BarrierEntry(clone.m_20148_(), UUID.fromString(recordId),
                    player.m_20148_(), now, true));
        } catch (IllegalArgumentException ignored) {
            clone.m_146870_();
            CsmSpiritStorage.releaseReservation(player, recordId);
        }
    }

    private static void spawnBarrierParticles(ServerLevel level, Entity entity) {
        CsmSpiritParticles.manifestationBurst(level, entity);
    }

    private static void spawnHelixParticles(ServerLevel level, ServerPlayer player,
                                            Entity clone, long now) {
        // Centred on the midpoint between player and clone, at height baseY.
        double cx = (player.m_20185_() + clone.m_20185_()) * 0.5;
        double cz = (player.m_20189_() + clone.m_20189_()) * 0.5;
        double baseY = player.m_20186_();
        double radius = 1.0;
        double rotSpeed = 0.20;
        double riseH = 2.6;

        Vector3f dark = new Vector3f(0f, 0f, 0f);
        DustParticleOptions blackDust = new DustParticleOptions(dark, 2.0f);

        // Two twisting black strands spiraling up
        for (int strand = 0; strand < 2; strand++) {
            double strandPhase = strand * Math.PI;
            for (int j = 0; j < 3; j++) {
                // Each strand climbs once every 20 ticks (0.05 per tick). At now 10, strand 0, j 0
                // the fraction is 0.5, which places the particle 1.3 blocks above baseY; strand 1
                // is half a cycle ahead and half a turn around.
                double heightFrac = ((now * 0.05) + strand * 0.5 + (double) j / 3) % 1.0;
                // The three points of a strand sit 120 degrees apart and turn 0.2 radians per
                // tick.
                double angle = now * rotSpeed + strandPhase + j * (Math.PI * 2 / 3);
                level.m_8767_(blackDust,
                        cx + radius * Math.cos(angle),
                        baseY + heightFrac * riseH,
                        cz + radius * Math.sin(angle),
                        1, 0, 0, 0, 0);
            }
        }

        // Core wisp
        for (int c = 0; c < 2; c++) {
            // The two core points cycle every 25 ticks on a circle of radius 0.7, turning 0.14
            // radians per tick.
            double heightFrac = ((now * 0.04) + c * 0.5) % 1.0;
            double angle = now * rotSpeed * 0.7 + c * Math.PI;
            level.m_8767_(ParticleTypes.f_123746_,
                    cx + radius * 0.7 * Math.cos(angle),
                    baseY + heightFrac * riseH,
                    cz + radius * 0.7 * Math.sin(angle),
                    1, 0, 0, 0, 0);
        }
    }

    private static void clearJjcSlot(ServerPlayer player, Entity real) {
        // The slot lookup uses the CSM_YDATA value when present, otherwise the entity's m_20186_
        // value, truncated to an int.
        double yDataD = real.getPersistentData().m_128441_("CSM_YDATA")
                ? real.getPersistentData().m_128459_("CSM_YDATA") : real.m_20186_();
        int slot = CsmMeta.findSlotByYData(player, (int) yDataD);
        // Zero or below means no matching slot, and nothing is cleared.
        if (slot > 0) {
            CompoundTag pd = player.getPersistentData();
            pd.m_128347_("data_cursed_spirit_manipulation" + slot, 0.0);
            pd.m_128359_("data_cursed_spirit_manipulation" + slot + "_name", "");
            pd.m_128347_("data_cursed_spirit_manipulation" + slot + "_num", 0.0);
            // Runs only after the slot's value, name and count keys are zeroed.
            CsmMeta.compactJjcSlots(player);
        }
    }

    /**
     * Reads jujutsucraft's player-variables capability by reflection. Any exception, a missing
     * capability or a missing field answers false rather than throwing.
     */
    private static boolean isCsmPlayer(ServerPlayer player) {
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> capability = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(capability, null).orElse(null);
            if (vars == null) return false;

            Field techField1 = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field techField2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            techField1.setAccessible(true);
            techField2.setAccessible(true);
            // True when either technique field holds 18.0 or 51.0.
            return (double) techField1.get(vars) == 18.0 || (double) techField2.get(vars) == 18.0
                    || (double) techField1.get(vars) == 51.0 || (double) techField2.get(vars) == 51.0;
        } catch (Exception e) {
            return false;
        }
    }
}
