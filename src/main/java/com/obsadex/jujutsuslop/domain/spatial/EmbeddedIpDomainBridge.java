/*
 * Joins a domain's exterior and interior levels with an Imm Ptl portal pair and later finds those
 * portals again by tag. spawnPair places the outward portal on a plane offset from the exterior
 * center along the breach normal, derives the inward portal as its reverse, spawns both,
 * invalidates ManagedDomainPortalTopology for both levels and schedules tracking refreshes for the
 * interior. removeTagged and countTagged match one instance's exact tag in every level.
 * isDomainPortal and hasNearbyPortal accept any tag that carries the prefix.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.domain.DomainGeometry;
import com.obsadex.jujutsuslop.domain.DomainInstance;
import com.obsadex.jujutsuslop.domain.DomainManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;
import qouteall.imm_ptl.core.ducks.IEEntityTracker;
import qouteall.imm_ptl.core.ducks.IEThreadedAnvilChunkStorage;
import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.GeometryPortalShape;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.q_misc_util.my_util.MyTaskList;

/**
 * Spawns, removes and counts the Imm Ptl portal pair linking a domain's exterior and interior.
 *
 * <p>Both portals of a pair carry the tag {@link #TAG_PREFIX} followed by the domain's
 * {@code instanceId}.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class EmbeddedIpDomainBridge {
    /**
     * The full tag is this prefix plus the instance UUID's string form, so one instance's tag
     * never equals another's, while the prefix alone marks any domain portal.
     */
    public static final String TAG_PREFIX = "jslop_domain:";
    private static final Set<UUID> SPAWNED = new HashSet<>();
    private EmbeddedIpDomainBridge() {}
    @SubscribeEvent public static void serverTick(final TickEvent.ServerTickEvent event) {}

    /**
     * A missing level aborts before any portal exists and drops the instance from SPAWNED.
     */
    private static void spawnPair(final MinecraftServer server, final DomainInstance instance) {
        final ServerLevel exterior = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, instance.exteriorDimension()));
        final ServerLevel interior = server.m_129880_(DomainManager.interiorLevel(instance));
        if (exterior == null || interior == null) { SPAWNED.remove(instance.instanceId()); return; }

        // The same apertureOffset is added to both origins, so each plane sits at the same
        // distance along the normalized breach normal from its own center; interior x and z come
        // straight from the anchor.
        final Vec3 createNormal = instance.breachNormal().m_82541_();
        final Vec3 exteriorOrigin = instance.exteriorCenter();
        final Vec3 apertureOffset = createNormal.m_82490_(DomainGeometry.APERTURE_PLANE_DISTANCE);
        final Vec3 interiorOrigin = new Vec3(
            instance.interiorAnchor().f_82479_,
            DomainManager.interiorSurfaceY(instance, createNormal.f_82479_ * DomainGeometry.APERTURE_PLANE_DISTANCE, createNormal.f_82481_ * DomainGeometry.APERTURE_PLANE_DISTANCE),
            instance.interiorAnchor().f_82481_
        );
        final Vec3 exteriorPlane = exteriorOrigin.m_82549_(apertureOffset);
        final Vec3 interiorPlane = interiorOrigin.m_82549_(apertureOffset);
        final DomainGeometry.Basis basis = DomainGeometry.basis(createNormal);
        final Vec3 right = basis.width();
        final Vec3 up = basis.height();

        final Portal outward = new Portal(IPRegistry.PORTAL.get(), exterior);
        outward.setOriginPos(exteriorPlane);
        outward.setDestinationDimension(DomainManager.interiorLevel(instance));
        outward.setDestination(interiorPlane);
        // 10.5 is the width and height along the basis axes, twice the 5.25 radius used by
        // terrainSafeArchShape.
        outward.setOrientationAndSize(
            right,
            up,
            10.5,
            10.5
        );
        outward.specialShape = terrainSafeArchShape();
        outward.portalTag = TAG_PREFIX + instance.instanceId();
        outward.hasCrossPortalCollision = true;
        outward.setInteractable(true);
        outward.setTeleportable(true);

        final Portal inward = PortalManipulation.createReversePortal(outward, IPRegistry.PORTAL.get());
        // Set explicitly so both halves carry the same tag, which lets removeTagged and
        // countTagged treat the pair as 2 portals.
        inward.portalTag = outward.portalTag;
        McHelper.spawnServerEntity(outward);
        McHelper.spawnServerEntity(inward);
        // Invalidation is needed because a snapshot taken earlier in this game tick would
        // otherwise be reused without the new portals.
        ManagedDomainPortalTopology.invalidate(exterior);
        ManagedDomainPortalTopology.invalidate(interior);
        // Refresh entity tracking for the interior several times after the spawn.
        for (final int delay : new int[]{ 3, 10, 20, 40 }) {
            // Four independent one-shot tasks, at delays 3, 10, 20 and 40 on the Imm Ptl server
            // task list, each doing the full refresh.
            IPGlobal.serverTaskList.addTask(MyTaskList.withDelay(delay, MyTaskList.oneShotTask(() -> refreshDestinationEntityTracking(interior))));
        }
        JujutsuSlop.LOGGER.info(
            "[EmbeddedIP] stage=portal_pair_spawned instance={} exterior={} interior={} exteriorPlane={} interiorPlane={} normal={} axisW={} axisH={} diameter={} outward={} inward={}",
            instance.instanceId(),
            exterior.m_46472_().m_135782_(),
            interior.m_46472_().m_135782_(),
            exteriorPlane,
            interiorPlane,
            createNormal,
            right,
            up,
            10.5,
            outward.m_20148_(),
            inward.m_20148_()
        );
    }

    /**
     * Builds the portal shape as a fan of triangles covering the upper half of a disc of radius 5.25.
     */
    @SuppressWarnings("deprecation")
    private static GeometryPortalShape terrainSafeArchShape() {
        // Of 96 segments over a full turn, only the first 48 are built, each a triangle from the
        // center spanning PI/48 (3.75 degrees): index 0 starts at (5.25, 0) and index 47 ends at
        // angle PI, (-5.25, ~0), which closes the upper half-disc.
        final GeometryPortalShape shape = new GeometryPortalShape();
        final int segments = 96;
        for (int index = 0; index < segments / 2; index++) {
            final double firstAngle = Math.PI * index / (segments / 2);
            final double secondAngle = Math.PI * (index + 1) / (segments / 2);
            shape.triangles.add(new GeometryPortalShape.TriangleInPlane(
                0.0,
                0.0,
                Math.cos(firstAngle) * 5.25,
                Math.sin(firstAngle) * 5.25,
                Math.cos(secondAngle) * 5.25,
                Math.sin(secondAngle) * 5.25
            ));
        }
        return shape;
    }

    private static void refreshDestinationEntityTracking(final ServerLevel destination) {
        for (final ServerPlayer player : McHelper.getRawPlayerList()) {
            NewChunkTrackingGraph.updateForPlayer(player);
        }
        // The tracker map comes through the Imm Ptl duck interface; after chunk tracking is
        // updated for each player, every tracker re-evaluates every player, so the work grows as
        // trackers times players.
        final ChunkMap chunkMap = destination.m_7726_().f_8325_;
        final Int2ObjectMap<ChunkMap.TrackedEntity> trackers =
            ((IEThreadedAnvilChunkStorage) chunkMap).ip_getEntityTrackerMap();
        for (final ChunkMap.TrackedEntity tracker : trackers.values()) {
            for (final ServerPlayer player : McHelper.getRawPlayerList()) {
                ((IEEntityTracker) tracker).updateEntityTrackingStatus(player);
            }
        }
        JujutsuSlop.LOGGER.info(
            "[JjcIpCompat] stage=destination_tracking_refreshed destination={} trackers={} players={}",
            destination.m_46472_().m_135782_(),
            trackers.size(),
            McHelper.getRawPlayerList().size()
        );
    }

    private static void removeTagged(final MinecraftServer server, final UUID instanceId) {
        // Portals are gathered per level and removed only after the scan, so the entity collection
        // is not changed while it is iterated; the topology cache is invalidated only for levels
        // that actually lost a portal.
        final String tag = TAG_PREFIX + instanceId;
        for (final ServerLevel level : server.m_129785_()) {
            final List<Portal> found = new ArrayList<>();
            for (final Entity entity : level.m_8583_()) {
                if (entity instanceof Portal portal && tag.equals(portal.portalTag)) found.add(portal);
            }
            found.forEach(Entity::m_146870_);
            if (!found.isEmpty()) ManagedDomainPortalTopology.invalidate(level);
        }
        JujutsuSlop.LOGGER.info("[EmbeddedIP] stage=portal_pair_removed instance={}", instanceId);
    }

    private static int countTagged(final MinecraftServer server, final UUID instanceId) {
        // A complete pair from spawnPair counts 2 across all levels, and a removed pair counts 0.
        final String tag = TAG_PREFIX + instanceId;
        int count = 0;
        for (final ServerLevel level : server.m_129785_()) {
            for (final Entity entity : level.m_8583_()) if (entity instanceof Portal portal && tag.equals(portal.portalTag)) count++;
        }
        return count;
    }

    public static boolean isDomainPortal(final Portal portal) {
        // Matches a domain portal of any instance; a null tag is rejected before startsWith.
        return portal.portalTag != null && portal.portalTag.startsWith(TAG_PREFIX);
    }

    public static boolean hasNearbyPortal(final Entity entity) {
        // Searches only the entity's own level, inside a box built from its bounding box and 40.0,
        // and is true when any domain portal passes the filter.
        return !entity.m_9236_().m_6443_(Portal.class, entity.m_20191_().m_82400_(40.0), EmbeddedIpDomainBridge::isDomainPortal).isEmpty();
    }
}
