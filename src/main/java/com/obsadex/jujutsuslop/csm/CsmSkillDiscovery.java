/*
 * Finds which skill ids a jujutsucraft entity can use by reading procedure bytecode through
 * CsmSkillBytecode, and gives each a name. discoverSkills caches one list per id, and discover
 * tries three sources in turn: a fixed override table, the entity's own CursedTechnique procedure
 * dispatch, and then the AI procedure the entity class calls. Every path filters its ids through
 * the shared universal map, which is built once by a breadth-first walk from the potion-tick
 * procedure, so an id appears only if that walk named it. skillName and canExtract read the same
 * map and cache.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.JujutsuSlop;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Discovers CSM skill ids from stock JJC procedure bytecode. */
public final class CsmSkillDiscovery {
    public static final int VERSION = 2;
    private static final String PKG = "net.mcreator.jujutsucraft.procedures.";

    public record SkillEntry(int skillId, String name) {}

    /**
     * Holds one list per entity id, empty lists included, and each is computed at most once.
     */
    private static final Map<ResourceLocation, List<SkillEntry>> CACHE = new ConcurrentHashMap<>();
    private static volatile TreeMap<Integer, String> universal;

    private CsmSkillDiscovery() {}

    public static List<SkillEntry> discoverSkills(ResourceLocation id) {
        // Ids whose m_135827_() is not "jujutsucraft" get an empty list and never touch the cache.
        if (id == null || !"jujutsucraft".equals(id.m_135827_())) return List.of();
        // If discover throws, for example because the universal map cannot be built,
        // computeIfAbsent stores nothing and the next call tries again.
        return CACHE.computeIfAbsent(id, CsmSkillDiscovery::discover);
    }

    private static List<SkillEntry> discover(ResourceLocation id) {
        ClassLoader loader = classLoader();
        // The map is built before the override check because override ids are filtered through it
        // as well.
        TreeMap<Integer, String> map = getUniversalSkillMap(loader);
        // Fixed skill lists for entities whose bytecode cannot be scanned usefully.
        int[] override = switch (id.m_135815_()) {
            // An empty array yields an empty list with no scanning, while null falls through to
            // the bytecode paths.
            case "rika", "rika_2", "cursed_spirit_grade_323" -> new int[0];
            case "zenin_naoya", "zenin_naoya_cursed_spirit" -> new int[]{1907, 1910, 1915, 1916, 1920, 1930};
            case "cursed_spirit_grade_06" -> new int[]{730, 731, 1516};
            case "cursed_spirit_grade_08" -> new int[]{1516, 2530};
            case "cursed_spirit_grade_01" -> new int[]{154};
            default -> null;
        };
        // For example, cursed_spirit_grade_08 gives 1516 and 2530, and each is kept only if the
        // universal map names it.
        if (override != null) return entries(Arrays.stream(override).boxed().toList(), map);
        try {
            ClassNode procedure = CsmSkillBytecode.read(toProcedureClassName(id.m_135815_()), loader);
            if (procedure != null) {
                Map<Integer, String> dispatch = CsmSkillBytecode.dispatch(procedure);
                // Only the dispatch keys are used here, and names come from the universal map
                // rather than from the dispatch values.
                if (!dispatch.isEmpty()) return entries(dispatch.keySet(), map);
            }
            // Fall back to the AI procedure the entity class calls.
            String aiProcedure = findAiProcedureInEntity(toEntityClassName(id.m_135815_()), loader);
            // Either helper can fail with IllegalStateException, which is logged below, and the
            // empty list it returns is then cached for this id.
            return aiProcedure == null ? List.of() : entries(extractAiProcSkillIds(aiProcedure, loader), map);
        } catch (Exception error) {
            JujutsuSlop.LOGGER.warn("Cannot discover CSM abilities for {}", id, error);
            return List.of();
        }
    }

    private static List<SkillEntry> entries(Collection<Integer> ids, Map<Integer, String> map) {
        // Removes duplicates, sorts in ascending order and drops unnamed ids, so [1916, 1907,
        // 1907, 5] becomes [1907, 1916] when 5 has no name.
        return ids.stream().distinct().sorted().filter(map::containsKey)
            .map(id -> new SkillEntry(id, map.get(id))).toList();
    }

    public static String skillName(int skill) {
        // An id with no name gets a text fallback, so 42 becomes "Skill 42".
        return getUniversalSkillMap(classLoader()).getOrDefault(skill, "Skill " + skill);
    }

    public static boolean canExtract(String source, int skill) {
        ResourceLocation id = ResourceLocation.m_135820_(source);
        // allowed runs first and short-circuits, so discovery happens only for permitted skills,
        // and a null from m_135820_ gives false.
        return CsmExtractionRules.allowed(skill) && id != null && discoverSkills(id).stream().anyMatch(spell -> spell.skillId() == skill);
    }

    /** Collects skill ids from the potion-tick dispatch and the CursedTechnique procedures it calls. */
    synchronized static TreeMap<Integer, String> getUniversalSkillMap(ClassLoader loader) {
        // Because the method is synchronized, the map is built once, and later callers get it even
        // when they pass a different loader.
        if (universal != null) return universal;
        TreeMap<Integer, String> found = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(PKG + "CursedTechniqueOnPotionActiveTickProcedure");
        while (!queue.isEmpty()) {
            String name = queue.remove();
            // The seen set skips names already visited, so procedures that call each other cannot
            // make the walk loop.
            if (!seen.add(name)) continue;
            try {
                ClassNode node = CsmSkillBytecode.read(name, loader);
                if (node == null) continue;
                // putIfAbsent keeps the name from the first procedure, in breadth-first order,
                // that dispatches an id.
                CsmSkillBytecode.dispatch(node).forEach((id, proc) ->
                    found.putIfAbsent(id, nameFromProcedureClass(proc)));
                for (MethodNode method : node.methods) {
                    Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                    while (iterator.hasNext()) {
                        AbstractInsnNode insn = iterator.next();
                        if (insn instanceof MethodInsnNode call && call.name.equals("execute")) {
                            String simple = call.owner.substring(call.owner.lastIndexOf('/') + 1);
                            // Only execute calls on classes whose simple name starts with one of
                            // these prefixes are queued, and all other callees go unscanned.
                            if (simple.startsWith("CursedTechnique") || simple.startsWith("CursedTehcnique")) {
                                queue.add(call.owner.replace('/', '.'));
                            }
                        }
                    }
                }
            } catch (Exception error) {
                // Any read failure aborts the whole build and leaves universal null, so a later
                // call starts over.
                throw new IllegalStateException("Cannot read JJC dispatch " + name, error);
            }
        }
        // These two fixed names replace the derived ones, and only for ids the walk actually
        // found.
        if (found.containsKey(4708)) found.put(4708, "Crystal 3");
        if (found.containsKey(4709)) found.put(4709, "Crystal Explosion");
        universal = found;
        return universal;
    }

    static String findAiProcedureInEntity(String name, ClassLoader loader) {
        try {
            ClassNode node = CsmSkillBytecode.read(name, loader);
            if (node == null) return null;
            for (MethodNode method : node.methods) {
                Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                while (iterator.hasNext()) {
                    AbstractInsnNode insn = iterator.next();
                    // Returns the first match in method and instruction order, converted from the
                    // slash form to the dotted form.
                    if (insn instanceof MethodInsnNode call && call.name.equals("execute") && call.owner.startsWith("net/mcreator/jujutsucraft/procedures/AI")) return call.owner.replace('/', '.');
                }
            }
        } catch (Exception error) { throw new IllegalStateException(name, error); }
        return null;
    }

    static List<Integer> extractAiProcSkillIds(String name, ClassLoader loader) {
        try {
            ClassNode node = CsmSkillBytecode.read(name, loader);
            return node == null ? List.of() : List.copyOf(CsmSkillBytecode.assignments(node));
        } catch (Exception error) { throw new IllegalStateException(name, error); }
    }

    static String toEntityClassName(String path) { return "net.mcreator.jujutsucraft.entity." + pascal(path) + "Entity"; }
    public static String toProcedureClassName(String path) { return path == null || path.isEmpty() ? null : PKG + "CursedTechnique" + pascal(path) + "Procedure"; }
    private static String pascal(String path) {
        StringBuilder out = new StringBuilder();
        // Splits on underscores, skips empty parts and capitalises each one, so "zenin_naoya"
        // becomes "ZeninNaoya" and "a__b" becomes "AB".
        for (String part : path.split("_")) if (!part.isEmpty()) out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        return out.toString();
    }

    static String nameFromProcedureClass(String name) {
        // Keeps the text after the last slash, or all of it when there is no slash, and drops a
        // trailing "Procedure".
        String simple = name.substring(name.lastIndexOf('/') + 1).replaceFirst("Procedure$", "");
        // Inserts a space between a lower-case and an upper-case letter and between a letter and a
        // digit, so "CursedTechniqueFoo2" becomes "Cursed Technique Foo 2".
        return simple.replaceAll("(?<=[a-z])(?=[A-Z])|(?<=[A-Za-z])(?=[0-9])", " ");
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader.
        return loader != null ? loader : CsmSkillDiscovery.class.getClassLoader();
    }
}
