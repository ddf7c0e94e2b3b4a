/*
 * Counts portal-related events in concurrent counters keyed by caller, Primitive, Outcome and the
 * source and optional destination dimension ids, and renders them as a one-line summary or a
 * per-key dump. record does nothing while disabled. Stack-walking helpers test whether a class
 * with the checked name prefix, or one given class name, is on the current call stack.
 */
package com.obsadex.jujutsuslop.domain.spatial;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class JjcPortalAudit {
    public enum Primitive { CARRIER,SPAWN,RAYCAST,ENTITY_QUERY,PARTICLE,SOUND,EXPLOSION,BLOCK_OPERATION,RELOCATION,VISUAL,UNKNOWN }
    public enum Outcome { LOCAL,TRANSFORMED,CLASSIFIED,ACTIVE,CHILD_INHERITED,COMPLETED,ORPHAN_REMOVED,UNCLASSIFIED,HOP_LIMIT }
    private record Key(String caller,Primitive primitive,Outcome outcome,ResourceLocation source,@Nullable ResourceLocation destination) {}
    /**
     * computeIfAbsent creates one LongAdder per distinct Key, so a null destination forms its own
     * key.
     */
    private static final ConcurrentHashMap<Key,LongAdder> COUNTERS=new ConcurrentHashMap<>();
    /**
     * RETAIN_CLASS_REFERENCE is required because the walks call getDeclaringClass, which throws
     * without it.
     */
    private static final StackWalker WALKER=StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE); private static final ConcurrentHashMap<Class<?>,Boolean> JJC_CALLERS=new ConcurrentHashMap<>(); private static volatile boolean enabled=true;
    /**
     * isJjcCall caches the prefix test per class in JJC_CALLERS; jjcCaller returns the innermost
     * matching class name, or jujutsucraft:unknown when no frame matches.
     */
    private JjcPortalAudit() {} public static boolean enabled(){return enabled;} public static void setEnabled(boolean value){enabled=value;} public static boolean isJjcCall(){return WALKER.walk(frames->frames.map(StackWalker.StackFrame::getDeclaringClass).anyMatch(type->JJC_CALLERS.computeIfAbsent(type,key->key.getName().startsWith("net.mcreator.jujutsucraft.")))); } public static String jjcCaller(){return WALKER.walk(frames->frames.map(StackWalker.StackFrame::getDeclaringClass).filter(type->type.getName().startsWith("net.mcreator.jujutsucraft.")).map(Class::getName).findFirst().orElse("jujutsucraft:unknown"));}
    public static boolean hasCaller(String className){return WALKER.walk(frames->frames.map(StackWalker.StackFrame::getClassName).anyMatch(className::equals));}
    public static void record(String caller,Primitive primitive,Outcome outcome,ServerLevel source,@Nullable ServerLevel destination){ if(!enabled)return;COUNTERS.computeIfAbsent(new Key(caller,primitive,outcome,source.m_46472_().m_135782_(),destination==null?null:destination.m_46472_().m_135782_()),ignored->new LongAdder()).increment();}
    /**
     * Two keys with counts 3 and 2, the second UNCLASSIFIED, give events=5 unclassified=2 keys=2.
     */
    public static String summary(){if(COUNTERS.isEmpty())return"No JJC portal audit events recorded.";long total=COUNTERS.values().stream().mapToLong(LongAdder::sum).sum(),unknown=COUNTERS.entrySet().stream().filter(entry->entry.getKey().outcome==Outcome.UNCLASSIFIED).mapToLong(entry->entry.getValue().sum()).sum();return"events="+total+" unclassified="+unknown+" keys="+COUNTERS.size();}
    /**
     * Lines are ordered by caller only, each giving the count and then the Key's record form.
     */
    public static String dump(){StringBuilder out=new StringBuilder("JSlop JJC portal audit: ").append(summary()).append('\n');COUNTERS.entrySet().stream().sorted(Comparator.comparing(entry->entry.getKey().caller)).forEach(entry->out.append(entry.getValue().sum()).append(' ').append(entry.getKey()).append('\n'));return out.toString();}
    public static void clear(){COUNTERS.clear();}
}
