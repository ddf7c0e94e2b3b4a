/*
 * Caches, per ServerLevel, the domain portals found by a full entity scan, and returns the same
 * list to every call made at the same game time.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerLevel;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Per-level list of live domain portals, cached for the current game time and invalidated on change.
 */
public final class ManagedDomainPortalTopology {
    private record Snapshot(long gameTime, List<Portal> portals) {}
    private static final ConcurrentHashMap<ServerLevel, Snapshot> CACHE=new ConcurrentHashMap<>();
    private ManagedDomainPortalTopology(){}

    public static List<Portal> portals(ServerLevel level){
        // A snapshot is reused only while its game time equals the level's current one, so the
        // first call of each new tick rescans; changes made within a tick need invalidate.
        long now=level.m_46467_(); Snapshot cached=CACHE.get(level); if(cached!=null&&cached.gameTime==now)return cached.portals;
        List<Portal> found=StreamSupport.stream(level.m_8583_().spliterator(),false).filter(Portal.class::isInstance).map(Portal.class::cast).filter(EmbeddedIpDomainBridge::isDomainPortal).filter(portal->!portal.m_213877_()).toList();
        Snapshot snapshot=new Snapshot(now,found);CACHE.put(level,snapshot);return snapshot.portals;
    }
    public static boolean hasPortal(ServerLevel level){return!portals(level).isEmpty();}
    public static void invalidate(ServerLevel level){CACHE.remove(level);}public static void clear(){CACHE.clear();}
}
