package com.obsadex.jujutsuslop.domain.spatial;

import com.obsadex.jujutsuslop.JujutsuSlop;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Finds an entity by UUID in the server's other levels when the requesting level does not hold it.
 * Successful cross-level lookups are logged at most once every 20 ticks per UUID.
 */
public final class DomainEntityOwnerResolver {
    /**
     * Maps owner UUID to the server tick of its last logged cross-level lookup; entries are never
     * removed.
     */
    private static final Map<UUID, Long> LAST_LOG = new ConcurrentHashMap<>();

    private DomainEntityOwnerResolver() {
    }

    /**
     * Returns null for a non-server level, a null, blank or malformed UUID, or when no other level
     * holds a live entity with that id.
     */
    public static Entity resolveAcrossLevels(final LevelAccessor level, final String ownerUuid) {
        if (!(level instanceof ServerLevel requestedFrom) || ownerUuid == null || ownerUuid.isBlank()) {
            return null;
        }
        final UUID uuid;
        try {
            uuid = UUID.fromString(ownerUuid);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
        final MinecraftServer server = requestedFrom.m_7654_();
        for (final ServerLevel candidate : server.m_129785_()) {
            // The requesting level is skipped, so an entity that lives there is never returned.
            if (candidate == requestedFrom) continue;
            final Entity resolved = candidate.m_8791_(uuid);
            if (resolved == null || resolved.m_213877_()) continue;
            final long tick = server.m_129921_();
            // Default lies far enough in the past that the first lookup always logs without overflowing.
            final long prior = LAST_LOG.getOrDefault(uuid, -4611686018427387904L);
            // With 20 ticks per second, repeated lookups for one UUID log at most once a second;
            // the entity is returned either way.
            if (tick - prior >= 20L) {
                LAST_LOG.put(uuid, tick);
                JujutsuSlop.LOGGER.info("[DomainJjcOwnerDiag] stage=cross_level_owner_resolved uuid={} requestedFrom={} foundIn={} ownerType={} tick={}",
                    uuid,
                    requestedFrom.m_46472_().m_135782_(),
                    candidate.m_46472_().m_135782_(),
                    resolved.m_6095_(),
                    tick);
            }
            return resolved;
        }
        return null;
    }
}
