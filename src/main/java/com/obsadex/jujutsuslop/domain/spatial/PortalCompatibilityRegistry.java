/*
 * Maps class names to a Mode and a required reason; get returns null for an unregistered name.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Portal compatibility classifications registered by class name; each one needs a non-blank reason.
 */
public final class PortalCompatibilityRegistry {
    public enum Mode { AUTO,PHYSICAL_CARRIER,VIRTUAL_RAY,CROSS_PORTAL_AOE,COORDINATE_EFFECT,CUSTOM_ADAPTER,SAFE_LOCAL_ONLY }
    public record Classification(Mode mode,String reason){public Classification{if(reason==null||reason.isBlank())throw new IllegalArgumentException("A classification requires a reason");}}
    private static final ConcurrentHashMap<String,Classification>ENTRIES=new ConcurrentHashMap<>();
    private PortalCompatibilityRegistry(){}
    /**
     * A null or blank reason throws before put, which leaves any earlier entry for that name
     * intact; a valid call replaces the earlier entry, and a null className fails in
     * ConcurrentHashMap.put.
     */
    public static void register(String className,Mode mode,String reason){ENTRIES.put(className,new Classification(mode,reason));}
    public static Classification get(String className){return ENTRIES.get(className);} public static Map<String,Classification>snapshot(){return Map.copyOf(ENTRIES);}
}
