/*
 * Carries technique entities and their stored vectors across the teleportable domain portals
 * listed by ManagedDomainPortalTopology, and redirects coordinate effects, entity queries and
 * relocations that cross those portals. The path trackers keep a last point and dimension in each
 * entity's persistent NBT, trace the segment from that point to the current one against each
 * portal, and on a hit transform positions as points and velocity, power and knockback as local
 * vectors before teleporting through PortalAPI. Each crossing sets a short cooldown so the next
 * ticks don't trace from stale points. Per-thread flags stop nested queries and relocations from
 * being redirected again. Results are recorded through JjcPortalAudit and counted per label in
 * BRIDGE_COUNTS.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import com.obsadex.jujutsuslop.projection.AlternateProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Compatibility bridge that carries JJC carrier entities, their stored virtual positions
 * (x_pos/y_pos/z_pos NBT), coordinate effects, entity queries and relocations across managed
 * domain portals.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class JjcPortalCompatibility {
    /**
     * Entity types in this tag count as technique carriers in isJjcTechniqueCarrier whatever their
     * NBT holds.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    /**
     * Types in this tag never count as having initial inertia in bridgeSpawnPath, so even
     * projectiles of these types get the owner-eye ray check.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO_NO_MOVE =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));
    /**
     * PREV_X, PREV_Y, PREV_Z, PATH_DIM and COOLDOWN belong to the virtual path tracker: remember
     * writes the last logical point and its dimension, and COOLDOWN counts down the ticks after a
     * crossing.
     */
    private static final String PREV_X = "jslop_ip_path_x";
    private static final String PREV_Y = "jslop_ip_path_y";
    private static final String PREV_Z = "jslop_ip_path_z";
    private static final String PATH_DIM = "jslop_ip_path_dim";
    private static final String COOLDOWN = "jslop_ip_path_cooldown";
    /**
     * The physical path tracker keeps its own keys, written by rememberPhysical, so it and the
     * virtual tracker never overwrite each other's previous point.
     */
    private static final String PREV_ENTITY_X = "jslop_ip_entity_path_x";
    private static final String PREV_ENTITY_Y = "jslop_ip_entity_path_y";
    private static final String PREV_ENTITY_Z = "jslop_ip_entity_path_z";
    private static final String ENTITY_PATH_DIM = "jslop_ip_entity_path_dim";
    private static final String ENTITY_COOLDOWN = "jslop_ip_entity_path_cooldown";
    /**
     * Once set, bridgeSpawnPath returns at once for this carrier, so the spawn check runs at most
     * once to completion.
     */
    private static final String SPAWN_PATH_CHECKED = "jslop_ip_spawn_path_checked";
    /**
     * One-shot destination for bridgeDirectSpawn, which removes all four keys before it teleports.
     */
    private static final String DIRECT_SPAWN_DIM = "jslop_ip_direct_spawn_dim";
    private static final String DIRECT_SPAWN_X = "jslop_ip_direct_spawn_x";
    private static final String DIRECT_SPAWN_Y = "jslop_ip_direct_spawn_y";
    private static final String DIRECT_SPAWN_Z = "jslop_ip_direct_spawn_z";
    /**
     * Set by markDetachedOwner only when OWNER_UUID is non-blank; read by onEntityLeave and by
     * bridgeVirtualPath, which then snaps the carrier's body onto its virtual position.
     */
    public static final String OWNER_DETACHED_BY_PORTAL = "jslop_ip_owner_detached";
    private static final String ACTIVE_AUDITED = "jslop_ip_carrier_active_audited";
    /**
     * Counts consecutive reconcileDetachedCarrier calls that found no owner in any level; removed
     * when the owner turns up again.
     */
    private static final String ORPHAN_TICKS = "jslop_ip_orphan_ticks";
    private static final TicketType<ChunkPos> CARRIER_TICKING_TICKET =
            TicketType.m_9465_("jujutsuslop_portal_carrier", Comparator.comparingLong(ChunkPos::m_45588_), 40);
    /**
     * Gate for the one-time classification audit in bridgeVirtualPath: Set.add returns true only
     * the first time a UUID is seen.
     */
    private static final Set<UUID> DIAGNOSED = new HashSet<>();
    /**
     * Per-label counters bumped by diagnostic; LongAdder lets several threads increment the same
     * label without locking.
     */
    private static final ConcurrentHashMap<String, LongAdder> BRIDGE_COUNTS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<ResourceKey<Level>, PortalCache> PORTAL_CACHE = new ConcurrentHashMap<>();
    /**
     * Set while portalAwareEntities does its cross-portal lookup, so a nested call on the same
     * thread returns the plain local results instead of recursing.
     */
    private static final ThreadLocal<Boolean> ENTITY_QUERY_RUNNING = ThreadLocal.withInitial(() -> false);
    /**
     * Set while a relocation teleports, so resolveRelocation returns null for any relocation
     * started during it; cleared with remove in a finally block.
     */
    private static final ThreadLocal<Boolean> RELOCATION_RUNNING = ThreadLocal.withInitial(() -> false);
    /**
     * Holds the single deferred player relocation for this thread between
     * beginProjectionRelocation, deferProjectionRelocation and finishProjectionRelocation.
     */
    private static final ThreadLocal<PendingRelocation> PROJECTION_RELOCATION = new ThreadLocal<>();

    private JjcPortalCompatibility() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {}

    /**
     * Records completion for portal-detached carriers only when they leave the level by being
     * killed or discarded; other removal reasons, such as unloading or changing dimension, are
     * ignored.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity carrier = event.getEntity();
        Entity.RemovalReason reason = carrier.m_146911_();
        // Because && binds tighter than ||, the last clause returns whenever the reason is neither
        // KILLED nor DISCARDED.
        if (!carrier.getPersistentData().m_128471_(OWNER_DETACHED_BY_PORTAL)
                || !(event.getLevel() instanceof ServerLevel level)
                || reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return;
        audit(carrier, JjcPortalAudit.Primitive.CARRIER, JjcPortalAudit.Outcome.COMPLETED, level);
        diagnostic("detached_carrier_completed");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {}

    /**
     * Moves a carrier once to a dimension and position stored in its NBT; the position is used as
     * stored, with no portal transform.
     */
    private static void bridgeDirectSpawn(Entity carrier) {
        CompoundTag data = carrier.getPersistentData();
        // Tag type 6 is an NBT double; only the X key is checked before all three are read.
        if (!data.m_128425_(DIRECT_SPAWN_X, 6)) return;
        // The parse can yield null for a malformed id, which the null check below catches after
        // the keys are gone.
        ResourceLocation dimension = ResourceLocation.m_135820_(data.m_128461_(DIRECT_SPAWN_DIM));
        Vec3 position =
                new Vec3(data.m_128459_(DIRECT_SPAWN_X), data.m_128459_(DIRECT_SPAWN_Y), data.m_128459_(DIRECT_SPAWN_Z));
        // The keys are removed before any check can fail, so bad or unreachable data is dropped
        // rather than retried.
        data.m_128473_(DIRECT_SPAWN_DIM);
        data.m_128473_(DIRECT_SPAWN_X);
        data.m_128473_(DIRECT_SPAWN_Y);
        data.m_128473_(DIRECT_SPAWN_Z);
        if (dimension == null || !(carrier.m_9236_() instanceof ServerLevel source)) return;
        ServerLevel targetLevel =
                source.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (targetLevel == null) return;
        markDetachedOwner(data);
        diagnostic("direct_spawn");
        // Audited before the teleport, because audit takes the source from the carrier's current
        // level.
        audit(carrier, JjcPortalAudit.Primitive.SPAWN, JjcPortalAudit.Outcome.TRANSFORMED, targetLevel);
        PortalAPI.teleportEntity(carrier, targetLevel, position);
    }

    /**
     * During a carrier's first ticks, checks whether the line from its owner's eyes through the
     * spawn point crosses a portal; if it does, the carrier, its velocity, power, knockback and
     * virtual position are carried through.
     */
    private static void bridgeSpawnPath(Entity carrier, List<Portal> portals) {
        CompoundTag data = carrier.getPersistentData();
        // Carriers older than three ticks are skipped without setting the flag.
        if (data.m_128471_(SPAWN_PATH_CHECKED) || carrier.f_19797_ > 3) return;
        // Projectiles, or anything moving faster than 0.1 blocks per tick (squared speed above
        // 0.01), are marked checked and left alone unless their type is in the no-move tag.
        boolean hasInitialInertia = !carrier.m_6095_().m_204039_(RANGED_AMMO_NO_MOVE)
                && (carrier instanceof Projectile
                        || carrier.m_20184_().m_82556_() > 1.0E-2);
        if (hasInitialInertia) {
            data.m_128379_(SPAWN_PATH_CHECKED, true);
            return;
        }
        Entity nearbyCaster = resolveOwner(carrier);
        // A missing owner or one in another level returns without marking, so the check is retried
        // on the next tick until the age limit.
        if (nearbyCaster == null || nearbyCaster.m_9236_() != carrier.m_9236_()) return;
        Vec3 hidden = nearbyCaster.m_146892_();
        Vec3 spawn = carrier.m_20182_();
        Vec3 direction = spawn.m_82546_(hidden);
        // When the spawn point lies on the owner's eyes (squared distance below 1e-6), the owner's
        // look vector gives the direction.
        direction = direction.m_82556_() < 1.0E-6 ? nearbyCaster.m_20154_() : direction.m_82541_();
        // Trace from the owner's eyes to a little beyond the spawn point; only portals hit close to
        // the spawn point move the carrier.
        Vec3 farPoint = spawn.m_82549_(direction.m_82490_(3.0));
        // The first portal the trace hits wins. Example: eyes at z=0, spawn at z=5 along +z, far
        // point at z=8; a hit at z=4 or z=5.1 is within 5.15, so the spawn point itself is mapped;
        // a hit at z=7 maps the hit point.
        for (Portal portal : portals) {
            Vec3 hit = portal.rayTrace(hidden, farPoint);
            if (hit == null) continue;
            double hitDistance = hidden.m_82554_(hit);
            double spawnDistance = hidden.m_82554_(spawn);
            if (hitDistance > spawnDistance + 3.01) continue;
            ServerLevel targetLevel = (ServerLevel) portal.getDestinationWorld();
            Vec3 logicalSpawn = hitDistance <= spawnDistance + 0.15 ? spawn : hit;
            // The 0.15 step along the content direction puts the landing point off the destination
            // plane, so the next trace does not start on the portal.
            Vec3 position = portal.transformPoint(logicalSpawn)
                    .m_82549_(portal.getContentDirection().m_82490_(0.15));
            Vec3 velocity = portal.transformLocalVec(carrier.m_20184_());
            // Power and knockback are directions, so they get the portal's rotation and scale but
            // no translation.
            transformVectorIfPresent(data, portal, "x_power", "y_power", "z_power");
            transformVectorIfPresent(data, portal, "x_knockback", "y_knockback", "z_knockback");
            if (hasVirtualPosition(data)) {
                Vec3 logicalPosition = readVector(data, "x_pos", "y_pos", "z_pos");
                // The virtual position is a point and gets the full transform.
                writeVector(data, "x_pos", "y_pos", "z_pos", portal.transformPoint(logicalPosition));
            }
            data.m_128379_(SPAWN_PATH_CHECKED, true);
            // Both cooldowns are set to 2 so neither tracker traces across the teleport from its
            // pre-crossing point.
            data.m_128405_(ENTITY_COOLDOWN, 2);
            data.m_128405_(COOLDOWN, 2);
            markDetachedOwner(data);
            // Seeding the previous points in the destination dimension makes the next segment
            // start at the landing point.
            rememberPhysical(data, position, targetLevel.m_46472_().m_135782_().toString());
            if (hasVirtualPosition(data)) {
                remember(data, readVector(data, "x_pos", "y_pos", "z_pos"),
                        targetLevel.m_46472_().m_135782_().toString());
            }
            // Velocity is set before the teleport so the carrier keeps the rotated motion on
            // arrival.
            carrier.m_20256_(velocity);
            PortalAPI.teleportEntity(carrier, targetLevel, position);
            diagnostic("spawn_ray_crossed");
            audit(carrier, JjcPortalAudit.Primitive.SPAWN, JjcPortalAudit.Outcome.TRANSFORMED, targetLevel);
            return;
        }
        // No portal lies on the spawn ray; the spawn check is done.
        data.m_128379_(SPAWN_PATH_CHECKED, true);
    }

    private static void markDetachedOwner(CompoundTag data) {
        if (!data.m_128461_("OWNER_UUID").isBlank()) data.m_128379_(OWNER_DETACHED_BY_PORTAL, true);
    }

    /**
     * Looks the owner up only in the carrier's current level; a blank or malformed UUID, a missing
     * owner or a removed owner all give null.
     */
    private static Entity resolveOwner(Entity carrier) {
        String ownerId = carrier.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerId.isBlank() || !(carrier.m_9236_() instanceof ServerLevel level)) return null;
        try {
            Entity owner = level.m_8791_(UUID.fromString(ownerId));
            return owner == null || owner.m_213877_() ? null : owner;
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    /**
     * Traces each tick's actual movement of an entity against the portals and teleports it when
     * the segment crosses one.
     */
    private static void bridgePhysicalPath(Entity entity, List<Portal> portals) {
        CompoundTag data = entity.getPersistentData();
        String dimension = entity.m_9236_().m_46472_().m_135782_().toString();
        Vec3 card = entity.m_20182_();
        int cooldown = data.m_128451_(ENTITY_COOLDOWN);
        // During the cooldown the previous point keeps following the entity, so tracing resumes
        // from a fresh point; a cooldown of 2 skips two ticks.
        if (cooldown > 0) {
            data.m_128405_(ENTITY_COOLDOWN, cooldown - 1);
            rememberPhysical(data, card, dimension);
            return;
        }
        // Reseeds when the dimension differs from the recorded one or no previous point exists.
        if (!dimension.equals(data.m_128461_(ENTITY_PATH_DIM)) || !data.m_128425_(PREV_ENTITY_X, 6)) {
            // Seed the path from the vanilla previous position, or from the current position when
            // the previous one is far away.
            Vec3 guess = new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_);
            // 16384 is 128 squared, so a vanilla previous position more than 128 blocks away is
            // replaced by the current one.
            if (guess.m_82557_(card) > 16384.0) guess = card;
            rememberPhysical(data, guess, dimension);
        }
        Vec3 prev = new Vec3(
                data.m_128459_(PREV_ENTITY_X), data.m_128459_(PREV_ENTITY_Y), data.m_128459_(PREV_ENTITY_Z));
        // Movement under 1e-4 blocks (squared 1e-8) gives no segment to trace.
        if (prev.m_82557_(card) < 1.0E-8) {
            rememberPhysical(data, card, dimension);
            return;
        }
        for (Portal portal : portals) {
            Vec3 velocity = entity.m_20184_();
            Vec3 projected = card.m_82549_(velocity.m_82490_(1.25));
            // When the real segment misses, it is extended by 1.25 ticks of velocity to catch a
            // portal about to be crossed. Example: prev z=8.5, now z=9.5, velocity 1 along +z,
            // portal at z=10: the real segment misses, the segment to z=10.75 hits, and the entity
            // lands at the image of z=10.75.
            Vec3 minecraftSegment = portal.rayTrace(prev, card) == null ? projected : card;
            if (portal.rayTrace(prev, minecraftSegment) == null) continue;
            ServerLevel destination = (ServerLevel) portal.getDestinationWorld();
            Vec3 position = portal.transformPoint(minecraftSegment)
                    .m_82549_(portal.getContentDirection().m_82490_(0.05));
            Vec3 transformedVelocity = portal.transformLocalVec(velocity);
            transformVectorIfPresent(data, portal, "x_power", "y_power", "z_power");
            transformVectorIfPresent(data, portal, "x_knockback", "y_knockback", "z_knockback");
            // Only the physical cooldown is set here; the virtual tracker is not touched.
            data.m_128405_(ENTITY_COOLDOWN, 2);
            rememberPhysical(data, position, destination.m_46472_().m_135782_().toString());
            entity.m_20256_(transformedVelocity);
            PortalAPI.teleportEntity(entity, destination, position);
            diagnostic("physical_path_crossed");
            return;
        }
        rememberPhysical(data, card, dimension);
    }

    /**
     * Traces the stored x_pos/y_pos/z_pos from its last recorded value; on a crossing, the stored
     * vectors are transformed and technique carriers other than players are also teleported.
     */
    private static void bridgeVirtualPath(Entity carrier, List<Portal> portals) {
        CompoundTag data = carrier.getPersistentData();
        String dimension = carrier.m_9236_().m_46472_().m_135782_().toString();
        Vec3 logical = readVector(data, "x_pos", "y_pos", "z_pos");
        double physicalDistance = carrier.m_20182_().m_82557_(logical);
        // A detached carrier is moved onto its virtual position when the two have drifted apart.
        if (data.m_128471_(OWNER_DETACHED_BY_PORTAL) && physicalDistance > 1.0E-6 && physicalDistance < 16384.0) {
            carrier.m_146884_(logical);
        }
        if (DIAGNOSED.add(carrier.m_20148_())) {
            diagnostic("virtual_path_observed");
            audit(carrier, JjcPortalAudit.Primitive.CARRIER, JjcPortalAudit.Outcome.CLASSIFIED, null);
        }
        // During the cooldown the previous point follows the logical position and nothing is
        // traced.
        int cooldown = data.m_128451_(COOLDOWN);
        if (cooldown > 0) {
            data.m_128405_(COOLDOWN, cooldown - 1);
            remember(data, logical, dimension);
            return;
        }
        boolean physicalJjcCarrier = isJjcTechniqueCarrier(carrier);
        // Reseeds when a technique carrier changed dimension, when no previous point exists, or
        // when the logical point jumped more than 64 blocks (4096 squared).
        if ((physicalJjcCarrier && !dimension.equals(data.m_128461_(PATH_DIM)))
                || !data.m_128425_(PREV_X, 6)
                || logical.m_82557_(new Vec3(data.m_128459_(PREV_X), data.m_128459_(PREV_Y), data.m_128459_(PREV_Z)))
                        > 4096.0) {
            // The seed is the physical position, so the first traced segment runs from the
            // carrier's body to its virtual position.
            remember(data, carrier.m_20182_(), dimension);
        }
        Vec3 prev = new Vec3(data.m_128459_(PREV_X), data.m_128459_(PREV_Y), data.m_128459_(PREV_Z));
        if (prev.m_82557_(logical) < 1.0E-8) {
            remember(data, logical, dimension);
            return;
        }
        for (Portal portal : portals) {
            // A portal is crossed only if the segment from the previous logical point to the
            // current one hits it.
            if (portal.rayTrace(prev, logical) == null) continue;
            ServerLevel destination = (ServerLevel) portal.getDestinationWorld();
            // The translated point is written back into x_pos/y_pos/z_pos, so later reads see
            // destination coordinates.
            Vec3 translated = portal.transformPoint(logical).m_82549_(portal.getContentDirection().m_82490_(0.05));
            writeVector(data, "x_pos", "y_pos", "z_pos", translated);
            transformVectorIfPresent(data, portal, "x_power", "y_power", "z_power");
            transformVectorIfPresent(data, portal, "x_knockback", "y_knockback", "z_knockback");
            markDetachedOwner(data);
            remember(data, translated, destination.m_46472_().m_135782_().toString());
            data.m_128405_(COOLDOWN, 2);
            // Players only get their virtual position remapped; other technique carriers are
            // physically teleported as well.
            if (physicalJjcCarrier && !(carrier instanceof ServerPlayer)) {
                PortalAPI.teleportEntity(carrier, destination, translated);
            }
            diagnostic("virtual_path_crossed");
            audit(carrier, JjcPortalAudit.Primitive.CARRIER, JjcPortalAudit.Outcome.TRANSFORMED, destination);
            return;
        }
        remember(data, logical, dimension);
    }

    /**
     * Rotates a stored direction vector; it is left untouched if any of its three components is
     * missing.
     */
    private static void transformVectorIfPresent(
            CompoundTag data, Portal portal, String x, String y, String z) {
        if (!hasVector(data, x, y, z)) return;
        Vec3 vector = readVector(data, x, y, z);
        vector = portal.transformLocalVec(vector);
        writeVector(data, x, y, z, vector);
    }

    private static boolean hasVirtualPosition(CompoundTag data) {
        return hasVector(data, "x_pos", "y_pos", "z_pos");
    }

    /**
     * Type 99 is the NBT wildcard for any numeric tag, so integer or float components count as
     * well as doubles.
     */
    private static boolean hasVector(CompoundTag data, String x, String y, String z) {
        return data.m_128425_(x, 99)
                && data.m_128425_(y, 99)
                && data.m_128425_(z, 99);
    }

    private static Vec3 readVector(CompoundTag data, String x, String y, String z) {
        return new Vec3(data.m_128459_(x), data.m_128459_(y), data.m_128459_(z));
    }

    private static void writeVector(CompoundTag data, String x, String y, String z, Vec3 vector) {
        data.m_128347_(x, vector.f_82479_);
        data.m_128347_(y, vector.f_82480_);
        data.m_128347_(z, vector.f_82481_);
    }

    /**
     * Writes the virtual tracker's previous point; rememberPhysical is its counterpart for the
     * physical tracker.
     */
    private static void remember(CompoundTag data, Vec3 pos, String dim) {
        data.m_128347_(PREV_X, pos.f_82479_);
        data.m_128347_(PREV_Y, pos.f_82480_);
        data.m_128347_(PREV_Z, pos.f_82481_);
        data.m_128359_(PATH_DIM, dim);
    }

    private static void rememberPhysical(CompoundTag data, Vec3 pos, String dim) {
        data.m_128347_(PREV_ENTITY_X, pos.f_82479_);
        data.m_128347_(PREV_ENTITY_Y, pos.f_82480_);
        data.m_128347_(PREV_ENTITY_Z, pos.f_82481_);
        data.m_128359_(ENTITY_PATH_DIM, dim);
    }

    /**
     * Returns a redirect for a relocation, or null when none applies.
     */
    public static RelocationRedirect redirectRelocation(
            Entity subject, Vec3 destination, float yaw, float pitch) {
        if (JjcPortalAudit.hasCaller("net.mcreator.jujutsucraft.procedures.AIProjectionSorceryProcedure")) {
            // Relocations made by the AI projection sorcery procedure are never redirected.
            return null;
        }
        return resolveRelocation(subject, destination, yaw, pitch);
    }

    private static RelocationRedirect resolveRelocation(
            Entity subject, Vec3 destination, float yaw, float pitch) {
        if (RELOCATION_RUNNING.get()) return null;
        return null;
    }

    /**
     * Clears any pending relocation left on this thread; it must run before
     * deferProjectionRelocation, which treats any held value as already pending.
     */
    public static void beginProjectionRelocation() {
        PROJECTION_RELOCATION.remove();
    }

    /**
     * Resolves a relocation for a player and holds it until {@link #finishProjectionRelocation}
     * commits it. Returns true while a relocation is pending.
     */
    public static boolean deferProjectionRelocation(
            Entity entity, Vec3 position, float yaw, float pitch) {
        // Only players can be deferred.
        if (!(entity instanceof ServerPlayer)) return false;
        // Once a relocation is held, later calls on this thread report it as deferred without
        // resolving again, so the first one is kept.
        if (PROJECTION_RELOCATION.get() != null) return true;
        RelocationRedirect redirect = resolveRelocation(entity, position, yaw, pitch);
        if (redirect == null) return false;
        PROJECTION_RELOCATION.set(new PendingRelocation(entity, redirect));
        diagnostic("projection_relocation_deferred");
        return true;
    }

    public static boolean projectionRelocationPending(Entity entity) {
        PendingRelocation pending = PROJECTION_RELOCATION.get();
        // Identity comparison: only the exact entity object that was deferred matches.
        return pending != null && pending.entity() == entity;
    }

    public static void finishProjectionRelocation(Entity entity) {
        PendingRelocation pending = PROJECTION_RELOCATION.get();
        // The pending value is cleared before the checks, so a mismatched or removed entity drops
        // it instead of leaving it for a later call.
        PROJECTION_RELOCATION.remove();
        if (pending == null || pending.entity() != entity || entity.m_213877_()) return;
        performRelocation(entity, pending.redirect());
        diagnostic("projection_relocation_committed");
    }

    /**
     * Applies a resolved redirect: velocity and angles are set, the entity is teleported, and the
     * angles are set again; RELOCATION_RUNNING blocks re-redirection for the duration.
     */
    public static void performRelocation(Entity entity, RelocationRedirect redirect) {
        RELOCATION_RUNNING.set(true);
        try {
            // The source level is captured before the teleport changes it, for the audit record.
            ServerLevel source = (ServerLevel) entity.m_9236_();
            entity.m_20256_(redirect.velocity());
            entity.m_146922_(redirect.yaw());
            entity.m_146926_(redirect.pitch());
            // Angles are applied again after the teleport.
            PortalAPI.teleportEntity(entity, redirect.level(), redirect.position());
            entity.m_146922_(redirect.yaw());
            entity.m_146926_(redirect.pitch());
            JjcPortalAudit.record(JjcPortalAudit.jjcCaller(),
                    JjcPortalAudit.Primitive.RELOCATION, JjcPortalAudit.Outcome.TRANSFORMED,
                    source, redirect.level());
            diagnostic("direct_relocation_crossed");
        } finally {
            RELOCATION_RUNNING.remove();
        }
    }

    /**
     * Carries the entity's velocity and look through each crossed portal in order, velocity with
     * scale and look without, then teleports it to the target in the context's level.
     */
    public static void performResolvedRelocation(
            Entity entity, PortalSpatialContext row, Vec3 target) {
        RELOCATION_RUNNING.set(true);
        try {
            ServerLevel source = (ServerLevel) entity.m_9236_();
            Vec3 velocity = entity.m_20184_();
            Vec3 look = entity.m_20154_();
            for (Portal crossed : row.crossedPortals()) {
                velocity = crossed.transformLocalVec(velocity);
                look = crossed.transformLocalVecNonScale(look);
            }
            // Normalized so its y component is a sine for asin; the clamp guards against rounding
            // just outside [-1, 1].
            look = look.m_82541_();
            float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, look.f_82480_))));
            // Example: look (0,0,1) gives yaw 0 and pitch 0; look (1,0,0) gives yaw -90; look
            // (0,1,0) gives pitch -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
            entity.m_20256_(velocity);
            entity.m_146922_(yaw);
            entity.m_146926_(pitch);
            PortalAPI.teleportEntity(entity, row.level(), target);
            entity.m_146922_(yaw);
            entity.m_146926_(pitch);
            JjcPortalAudit.record(JjcPortalAudit.jjcCaller(),
                    JjcPortalAudit.Primitive.RELOCATION, JjcPortalAudit.Outcome.TRANSFORMED,
                    source, row.level());
            diagnostic("raycast_relocation_crossed");
        } finally {
            RELOCATION_RUNNING.remove();
        }
    }

    /**
     * Redirects an effect position that the line from the carrier's eyes to it crosses a portal to
     * reach; returns null for a non-server level, a null carrier or a carrier in another level.
     */
    public static VirtualRedirect redirectLogicalEffect(
            LevelAccessor level, Entity carrier, Vec3 position) {
        if (!(level instanceof ServerLevel source) || carrier == null) return null;
        if (carrier.m_9236_() != source) return null;
        Vec3 origin = carrier.m_146892_();
        // Effects more than 64 blocks from the carrier's eyes are left ordinary.
        if (origin.m_82557_(position) > 4096.0) return null;
        // Portals are tried in topology order and the first one hit wins; the position is mapped
        // as a point.
        for (Portal portal : domainPortals(source)) {
            if (portal.rayTrace(origin, position) == null) continue;
            ServerLevel destination = (ServerLevel) portal.getDestinationWorld();
            diagnostic("logical_effect_crossed");
            return new VirtualRedirect(destination, portal.transformPoint(position));
        }
        return null;
    }

    /**
     * Keeps only the teleportable portals of this level's managed domain topology.
     */
    private static List<Portal> domainPortals(ServerLevel source) {
        return ManagedDomainPortalTopology.portals(source).stream()
                .filter(Portal::isTeleportable)
                .toList();
    }

    /**
     * Redirects a coordinate effect when raycast provenance shows a crossed portal near the
     * position, otherwise when the position lies behind a domain portal.
     */
    public static VirtualRedirect redirectCoordinateEffect(
            ServerLevel source, Vec3 position) {
        // Raycast provenance within 2 blocks takes precedence; when it crossed a portal, the
        // position is used as is with the context's level.
        PortalSpatialContext context =
                PortalRaycastProvenance.matching(source, position, 2.0);
        if (context != null && context.crossedPortal()) {
            return new VirtualRedirect(context.level(), position);
        }
        PortalRedirect portal = findCoordinatePortal(source, position, 0.35);
        return portal == null ? null
                : new VirtualRedirect(portal.level(), portal.position());
    }

    /**
     * Finds the first domain portal whose plane the position is behind and whose projection
     * contains it, and maps the position into the destination world. Only JJC procedure calls
     * are redirected.
     */
    public static PortalRedirect findCoordinatePortal(
            ServerLevel source, Vec3 position, double lateralSlack) {
        for (Portal portal : domainPortals(source)) {
            // Only points more than 0.001 behind the portal plane qualify; points on the plane or
            // in front are skipped.
            if (portal.getDistanceToPlane(position) >= -0.001) continue;
            if (!portal.lenientIsPointInPortalProjection(position, lateralSlack)) continue;
            // Calls that do not come from a JJC procedure are not redirected.
            if (!isJjcProcedureCall()) return null;
            ServerLevel destination = (ServerLevel) portal.getDestinationWorld();
            return new PortalRedirect(destination, portal, portal.transformPoint(position));
        }
        return null;
    }

    /**
     * Entity query that, for JJC procedure calls near a domain portal, also includes (or
     * substitutes) the matching entities on the portal's destination side.
     */
    public static <T extends Entity> List<T> portalAwareEntities(
            EntityGetter level, Class<T> type, AABB box, Predicate<? super T> predicate) {
        // The local query always runs first and is what every early exit returns.
        List<T> source = level.m_142425_(EntityTypeTest.m_156916_(type), box, predicate);
        if (AlternateProjection.skillExecuting()
                || JjcPortalAudit.hasCaller(
                        "net.mcreator.jujutsucraft.procedures.SkillProjectionSorceryProcedure")
                || JjcPortalAudit.hasCaller(
                        "net.mcreator.jujutsucraft.procedures.AIProjectionSorceryProcedure")) {
            // Projection sorcery queries stay local.
            return source;
        }
        if (ENTITY_QUERY_RUNNING.get()
                || !(level instanceof ServerLevel serverLevel)
                || !ManagedDomainPortalTopology.hasPortal(serverLevel)
                || !isJjcProcedureCall()) return source;
        ENTITY_QUERY_RUNNING.set(true);
        try {
            Vec3 center = box.m_82399_();
            // The radius is the largest box edge, at least 1; queryAcrossPortal uses half the
            // largest edge. Example: a 6×2×4 box gives 6 here and 3 there.
            double radius = Math.max(1.0, Math.max(
                    box.m_82362_(), Math.max(box.m_82376_(), box.m_82385_())));
            List<T> destinationCandidates = null;
            boolean replaceSource = false;
            ServerLevel destinationLevel = null;
            PortalSpatialContext context =
                    PortalRaycastProvenance.matching(serverLevel, center, radius);
            if (context != null && context.crossedPortal()) {
                destinationLevel = context.level();
                // With provenance, the destination level is queried with the same untransformed
                // box.
                destinationCandidates = destinationLevel.m_6443_(type, box, predicate);
                // A crossed raycast replaces the source-side results entirely.
                replaceSource = true;
            } else {
                PortalEntityQuery<T> query =
                        queryAcrossPortal(serverLevel, type, box, predicate);
                if (query != null) {
                    destinationCandidates = query.entities();
                    replaceSource = query.replaceSource();
                    // Attribute the query to the first portal close enough to the box center.
                    for (Portal portal : domainPortals(serverLevel)) {
                        // The destination level named in the audit comes from the first portal
                        // whose plane distance from the center does not exceed the box's size; it
                        // stays null if none does.
                        if (portal.getDistanceToPlane(center) > box.m_82309_()) continue;
                        destinationLevel = (ServerLevel) portal.getDestinationWorld();
                        break;
                    }
                }
            }
            if (destinationCandidates == null) return source;
            // Keyed by UUID, so an entity found on both sides appears once; a destination entry
            // replaces the source value but keeps the source's place in order.
            LinkedHashMap<UUID, T> combined = new LinkedHashMap<>();
            // Source-side results are kept unless the portal query replaces them.
            if (!replaceSource) {
                for (T entity : source) combined.put(entity.m_20148_(), entity);
            }
            for (T entity : destinationCandidates) combined.put(entity.m_20148_(), entity);
            JjcPortalAudit.record(JjcPortalAudit.jjcCaller(),
                    JjcPortalAudit.Primitive.ENTITY_QUERY, JjcPortalAudit.Outcome.TRANSFORMED,
                    serverLevel, destinationLevel);
            diagnostic("entity_query_crossed");
            return new ArrayList<>(combined.values());
        } finally {
            ENTITY_QUERY_RUNNING.remove();
        }
    }

    /**
     * Finds the first portal whose plane lies within half the largest box edge of the box center,
     * on either side, and whose projection contains the center with 0.35 of extra slack, then
     * queries the destination with the mapped box.
     */
    public static <T extends Entity> PortalEntityQuery<T> queryAcrossPortal(
            ServerLevel source, Class<T> type, AABB box, Predicate<? super T> predicate) {
        Vec3 center = box.m_82399_();
        double radius = Math.max(box.m_82362_(), Math.max(box.m_82376_(), box.m_82385_())) * 0.5;
        for (Portal portal : domainPortals(source)) {
            double distance = portal.getDistanceToPlane(center);
            if (distance > radius) continue;
            if (!portal.lenientIsPointInPortalProjection(center, radius + 0.35)) continue;
            if (!isJjcProcedureCall()) return null;
            ServerLevel destination = (ServerLevel) portal.getDestinationWorld();
            AABB translated = transformBox(portal, box);
            List<T> entities = destination.m_6443_(type, translated, predicate);
            // Source results are replaced only once the center is well behind the portal plane.
            return new PortalEntityQuery<>(entities, distance < -radius * 0.25);
        }
        return null;
    }

    /**
     * Maps all eight corners and takes their bounds, because a rotating portal can turn the
     * source's min corner into any corner of the image.
     */
    public static AABB transformBox(Portal portal, AABB box) {
        Vec3 first = portal.transformPoint(new Vec3(box.f_82288_, box.f_82289_, box.f_82290_));
        double minX = first.f_82479_, minY = first.f_82480_, minZ = first.f_82481_;
        double maxX = first.f_82479_, maxY = first.f_82480_, maxZ = first.f_82481_;
        for (int xi = 0; xi < 2; ++xi) for (int yi = 0; yi < 2; ++yi) for (int zi = 0; zi < 2; ++zi) {
            Vec3 image = portal.transformPoint(new Vec3(
                    xi == 0 ? box.f_82288_ : box.f_82291_,
                    yi == 0 ? box.f_82289_ : box.f_82292_,
                    zi == 0 ? box.f_82290_ : box.f_82293_));
            minX = Math.min(minX, image.f_82479_);
            minY = Math.min(minY, image.f_82480_);
            minZ = Math.min(minZ, image.f_82481_);
            maxX = Math.max(maxX, image.f_82479_);
            maxY = Math.max(maxY, image.f_82480_);
            maxZ = Math.max(maxZ, image.f_82481_);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static boolean isJjcProcedureCall() {
        return JjcPortalAudit.isJjcCall();
    }

    public static void diagnostic(String primitive) {
        // computeIfAbsent creates each label's counter on first use; later calls only increment
        // it.
        BRIDGE_COUNTS.computeIfAbsent(primitive, ignored -> new LongAdder()).increment();
    }

    /**
     * Names the entity by its registry id, or by its class name when the type has no id; entities
     * outside a server level are not recorded.
     */
    private static void audit(Entity entity, JjcPortalAudit.Primitive primitive,
            JjcPortalAudit.Outcome outcome, ServerLevel destination) {
        if (!(entity.m_9236_() instanceof ServerLevel source)) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        JjcPortalAudit.record(key == null ? entity.getClass().getName() : key.toString(),
                primitive, outcome, source, destination);
    }

    public static void auditOwnerAvatar(Entity carrier, ServerLevel destination) {
        String marker = "jslop_ip_owner_avatar_audited";
        // The marker lives in persistent NBT, so each carrier is audited at most once.
        if (carrier.getPersistentData().m_128471_(marker)) return;
        carrier.getPersistentData().m_128379_(marker, true);
        audit(carrier, JjcPortalAudit.Primitive.CARRIER, JjcPortalAudit.Outcome.TRANSFORMED, destination);
        diagnostic("owner_avatar_resolved");
    }

    public static void auditLogicalEffect(Entity carrier, ServerLevel destination) {
        audit(carrier, JjcPortalAudit.Primitive.ENTITY_QUERY,
                JjcPortalAudit.Outcome.TRANSFORMED, destination);
        diagnostic("logical_damage_crossed");
    }

    public static void auditCoordinatePrimitive(Entity carrier, ServerLevel destination,
            JjcPortalAudit.Primitive primitive, String diagnostic) {
        // With a null carrier, only the diagnostic counter is bumped.
        if (carrier != null) {
            audit(carrier, primitive, JjcPortalAudit.Outcome.TRANSFORMED, destination);
        }
        diagnostic(diagnostic);
    }

    /** Audit a caller-authored cross-dimensional primitive that has no carrier entity. */
    public static void auditSpatialCall(
            ServerLevel source, ServerLevel destination,
            JjcPortalAudit.Primitive primitive, String diagnostic) {
        JjcPortalAudit.record(JjcPortalAudit.jjcCaller(), primitive,
                JjcPortalAudit.Outcome.TRANSFORMED, source, destination);
        diagnostic(diagnostic);
    }

    /**
     * Returns true when it removes a carrier whose owner has been missing from every level for
     * more than 200 consecutive calls. A blank owner id or a non-server level returns false
     * without counting. A malformed UUID counts as a missing owner, so the 201st such call removes
     * the carrier.
     */
    private static boolean reconcileDetachedCarrier(Entity carrier) {
        String ownerId = carrier.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerId.isBlank() || !(carrier.m_9236_() instanceof ServerLevel level)) return false;
        boolean ownerExists = false;
        try {
            UUID id = UUID.fromString(ownerId);
            for (ServerLevel candidate : level.m_7654_().m_129785_()) {
                Entity owner = candidate.m_8791_(id);
                if (owner != null && !owner.m_213877_()) {
                    ownerExists = true;
                    break;
                }
            }
        } catch (IllegalArgumentException ignored) {}
        if (ownerExists) {
            carrier.getPersistentData().m_128473_(ORPHAN_TICKS);
            return false;
        }
        int orphanTicks = carrier.getPersistentData().m_128451_(ORPHAN_TICKS) + 1;
        carrier.getPersistentData().m_128405_(ORPHAN_TICKS, orphanTicks);
        if (orphanTicks <= 200) return false;
        audit(carrier, JjcPortalAudit.Primitive.CARRIER, JjcPortalAudit.Outcome.ORPHAN_REMOVED, level);
        diagnostic("orphan_carrier_removed");
        carrier.m_146870_();
        return true;
    }

    public static boolean isJjcEntity(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the type's namespace is checked.
        return key != null && "jujutsucraft".equals(key.m_135827_());
    }

    private static boolean isProjectionFrame(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null
                && "jujutsucraft".equals(key.m_135827_())
                && "entity_projection_sorcery".equals(key.m_135815_());
    }

    public static boolean isJjcTechniqueCarrier(Entity entity) {
        // Projection frames are excluded before any other rule applies.
        if (!isJjcEntity(entity) || isProjectionFrame(entity)) return false;
        // Projectiles and ranged ammo always count as technique carriers.
        if (entity instanceof Projectile || entity.m_6095_().m_204039_(RANGED_AMMO)) return true;
        CompoundTag data = entity.getPersistentData();
        // Other JJC entities need a non-empty owner id plus a power vector, a numeric
        // NameRanged_ranged tag or a virtual position.
        return !data.m_128461_("OWNER_UUID").isEmpty()
                && (hasVector(data, "x_power", "y_power", "z_power")
                        || data.m_128425_("NameRanged_ranged", 99)
                        || hasVirtualPosition(data));
    }

    private static void appendCounterSummary(StringBuilder summary, String label, LongAdder value) {
        long count = value.sumThenReset();
        if (count > 0) summary.append(label).append('=').append(count).append(' ');
    }

    public record VirtualRedirect(ServerLevel level, Vec3 position) {}

    public record RelocationRedirect(
            ServerLevel level, Portal portal, Vec3 position, Vec3 velocity, float yaw, float pitch) {}

    public record PortalRedirect(ServerLevel level, Portal portal, Vec3 position) {}

    /**
     * replaceSource tells portalAwareEntities to drop the local results and return only the
     * destination ones.
     */
    public record PortalEntityQuery<T extends Entity>(List<T> entities, boolean replaceSource) {}

    private record PortalCache(int tick, List<Portal> portals) {}

    /**
     * Pairs a deferred redirect with the entity it was resolved for; finishProjectionRelocation
     * commits it only for that same object.
     */
    private record PendingRelocation(Entity entity, RelocationRedirect redirect) {}
}
