/*
 * Reconciles the roster kept in the player's persistent data (numbered slot keys holding a height,
 * a name and a count) with the marker tags on the player's entities in the storage dimension and
 * on deployed entities in every other loaded level. stabilize reads the slots, gathers the stored
 * entities the player owns, backfills missing CSM_YDATA tags, and groups the entities by slot
 * height. A slot holding more than one entity type-and-name identity is split into new slots. Each
 * slot's name and count are then rewritten to match its entities, and the entities are re-stamped
 * to match the slot. The deployed entities are handled last, and every step reports whether it
 * wrote anything, so the caller learns whether the roster changed.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.CsmSpiritSlotFixer;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reconciles the CSM roster stored on the caster (slot height, name and count) with the markers
 * on the stored and deployed entities, keeping the entities' own UUIDs.
 */
public final class CsmRosterStabilizer {
    /**
     * Stored spirits sit in this dimension; stabilizeDeployed skips it so that only deployed
     * entities are seen there.
     */
    private static final ResourceKey<Level> CSM_DIM = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension"));

    private CsmRosterStabilizer() {}

    /**
     * Returns true when any tag, name or slot key was written; a missing server, no CSM state or a
     * missing storage dimension returns false without touching anything.
     */
    public static boolean stabilize(ServerPlayer player) {
        if (player.m_20194_() == null || !hasCsmState(player)) return false;
        ServerLevel csmDim = player.m_20194_().m_129880_(CSM_DIM);
        if (csmDim == null) return false;
        // Force-load the storage chunk so the stored entities are present.
        csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
        csmDim.m_7726_().m_62227_(0, 0, true);

        CompoundTag pd = player.getPersistentData();
        Map<Integer, Slot> slots = readSlots(pd);
        // With an empty roster only the deployed entities are reconciled; stored entities are left
        // as they are.
        if (slots.isEmpty()) return stabilizeDeployed(player, pd);

        boolean changed = false;
        String owner = player.m_20149_();
        List<Entity> stored = new ArrayList<>();
        // An entity counts as stored only if its OWNER_UUID equals the player's UUID and it has
        // either the CursedSpirit flag or a CSM_YDATA tag.
        for (Entity e : csmDim.m_8583_()) {
            if (!e.m_6084_()) continue;
            CompoundTag epd = e.getPersistentData();
            if (!owner.equals(epd.m_128461_("OWNER_UUID"))) continue;
            if (!epd.m_128471_("CursedSpirit") && !epd.m_128441_("CSM_YDATA")) continue;
            stored.add(e);
        }

        // Seeded with every roster height and shared with splitMixedSlot, which adds each height
        // it allocates, so no two new slots get the same height.
        Set<Double> usedY = new HashSet<>();
        for (Slot s : slots.values()) usedY.add(s.yData);
        for (Entity e : stored) {
            // This runs before grouping so that entities with no CSM_YDATA tag can still be placed
            // in a slot by height or name.
            if (repairMissingYData(e, slots)) changed = true;
            if (stabilizeStoredEntity(e)) changed = true;
        }

        // Entities whose CSM_YDATA matches no roster height are absent from this map and get no
        // slot repair.
        Map<Double, List<Entity>> byYData = groupStoredByYData(stored, slots);
        // Iterates over a copy because splitMixedSlot adds new slots to the map during the loop.
        for (Slot slot : new ArrayList<>(slots.values())) {
            List<Entity> atSlot = byYData.getOrDefault(slot.yData, Collections.emptyList());
            if (atSlot.isEmpty()) continue;

            // Each roster identity (entity type + name) gets its own slot and y-position.
            Map<String, List<Entity>> groups = groupByRosterIdentity(atSlot);
            if (groups.size() > 1) {
                changed |= splitMixedSlot(player, pd, slots, usedY, slot, groups);
                continue;
            }

            // Exactly one identity remains here, so the whole slot is stamped with one name and
            // its count becomes the group size.
            List<Entity> group = groups.values().iterator().next();
            String canonicalName = canonicalSlotName(group.get(0), slot.name);
            canonicalName = CsmSpiritSlotFixer.uniqueSlotName(pd, canonicalName, slot.index);
            changed |= repairSlot(pd, slot, canonicalName, group.size());
            for (Entity e : group) changed |= stampStoredEntity(e, slot.yData, canonicalName, owner);
        }

        // Runs after all slot writes, including slots created by splits.
        changed |= CsmSpiritSlotFixer.deduplicateSlotNames(player);
        changed |= stabilizeDeployed(player, pd);
        if (changed) {
            pd.m_128379_("UpdateSkills", true);
            JujutsuSlop.LOGGER.warn("[JSlop-CSM] Stabilized CSM roster for {}", player.m_7755_().getString());
        }
        return changed;
    }

    /**
     * True when slot 1 holds a non-zero height, when a deployed-set list tag (NBT type 9) exists,
     * or when an active unique id is recorded.
     */
    private static boolean hasCsmState(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        return (pd.m_128441_("data_cursed_spirit_manipulation1") && pd.m_128459_("data_cursed_spirit_manipulation1") != 0.0)
                || pd.m_128425_("jslop_deployed_set", 9) || !CsmMeta.getActiveUnique(player).isEmpty();
    }

    /**
     * Scans keys 1 to 100 in order and stops at the first missing key or 0.0 height; with slots 1
     * and 2 at 70 and 80 and slot 3 at 0.0, two entries are returned and slot 4 is never read. The
     * LinkedHashMap keeps index order.
     */
    private static Map<Integer, Slot> readSlots(CompoundTag pd) {
        Map<Integer, Slot> slots = new LinkedHashMap<>();
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double yData = pd.m_128459_(key);
            // 0.0 marks the end of the roster.
            if (yData == 0.0) break;
            slots.put(n, new Slot(n, yData, pd.m_128461_(key + "_name"), pd.m_128459_(key + "_num")));
        }
        return slots;
    }

    /**
     * A slot within 2.0 blocks of the entity's height wins at once; otherwise the last slot whose
     * name matches case-insensitively is used. An entity at 71.5 with slots at 70 and 80 gets 70.
     * An existing non-empty slot name is kept.
     */
    private static boolean repairMissingYData(Entity e, Map<Integer, Slot> slots) {
        CompoundTag epd = e.getPersistentData();
        if (epd.m_128441_("CSM_YDATA")) return false;
        String entityName = canonicalSlotName(e, "");
        Slot matched = null;
        for (Slot s : slots.values()) {
            if (Math.abs(e.m_20186_() - s.yData) < 2.0) {
                matched = s;
                break;
            }
            if (!entityName.isEmpty() && s.name.equalsIgnoreCase(entityName)) matched = s;
        }
        if (matched == null) return false;
        epd.m_128347_("CSM_YDATA", matched.yData);
        if (epd.m_128461_("CSM_SLOT_NAME").isEmpty()) epd.m_128359_("CSM_SLOT_NAME", matched.name);
        return true;
    }

    /**
     * Only CSM_DEPLOYED is removed here; the other checks just flag a change, and the storage
     * state itself is applied by CsmStorageLookup.stabilizeStored.
     */
    private static boolean stabilizeStoredEntity(Entity e) {
        boolean changed = false;
        CompoundTag epd = e.getPersistentData();
        if (epd.m_128471_("CSM_DEPLOYED")) { epd.m_128473_("CSM_DEPLOYED"); changed = true; }
        if (!e.m_20068_()) changed = true;
        if (!e.m_20147_()) changed = true;
        if (e.m_20184_().m_82556_() > 1.0e-4) changed = true;
        if (e instanceof Mob mob && !mob.m_21525_()) changed = true;
        CsmStorageLookup.stabilizeStored(e);
        return changed;
    }

    /**
     * Snaps each CSM_YDATA to a roster height within 0.01, so 70.004 is grouped under 70.0.
     */
    private static Map<Double, List<Entity>> groupStoredByYData(List<Entity> stored, Map<Integer, Slot> slots) {
        Map<Double, List<Entity>> byYData = new HashMap<>();
        Set<Double> validY = new HashSet<>();
        for (Slot s : slots.values()) validY.add(s.yData);
        for (Entity e : stored) {
            CompoundTag epd = e.getPersistentData();
            if (!epd.m_128441_("CSM_YDATA")) continue;
            double y = epd.m_128459_("CSM_YDATA");
            Double canonical = null;
            for (double candidate : validY) if (Math.abs(candidate - y) < 0.01) { canonical = candidate; break; }
            if (canonical != null) byYData.computeIfAbsent(canonical, k -> new ArrayList<>()).add(e);
        }
        return byYData;
    }

    /**
     * The key is the entity's registry id, a newline and the lower-cased slot name, so the same
     * name on two entity types makes two groups.
     */
    private static Map<String, List<Entity>> groupByRosterIdentity(List<Entity> entities) {
        Map<String, List<Entity>> groups = new LinkedHashMap<>();
        for (Entity e : entities) {
            String type = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
            String name = canonicalSlotName(e, "").toLowerCase(Locale.ROOT);
            groups.computeIfAbsent(type + "\n" + name, k -> new ArrayList<>()).add(e);
        }
        return groups;
    }

    /**
     * The stable descending sort leaves the largest group in the original slot, with ties going to
     * the first identity seen. Each other group gets the next free slot, a new height from
     * nextFreeY, and is moved to x 0.5, z 0.5 at that height. If no slot in 1 to 100 is free, the
     * loop stops and the remaining groups keep their old stamps.
     */
    private static boolean splitMixedSlot(ServerPlayer player, CompoundTag pd, Map<Integer, Slot> slots,
                                          Set<Double> usedY, Slot original, Map<String, List<Entity>> groups) {
        List<List<Entity>> ordered = new ArrayList<>(groups.values());
        ordered.sort((a, b) -> Integer.compare(b.size(), a.size())); // original keeps the largest group
        boolean changed = false;
        List<Entity> keep = ordered.get(0);
        String keepName = CsmSpiritSlotFixer.uniqueSlotName(pd, canonicalSlotName(keep.get(0), original.name), original.index);
        changed |= repairSlot(pd, original, keepName, keep.size());
        for (Entity e : keep) changed |= stampStoredEntity(e, original.yData, keepName, player.m_20149_());

        for (int i = 1; i < ordered.size(); i++) {
            List<Entity> group = ordered.get(i);
            int newSlot = CsmMeta.nextFreeJjcSlot(player);
            if (newSlot < 1 || newSlot > 100) break;
            double newY = nextFreeY(usedY);
            usedY.add(newY);
            String name = CsmSpiritSlotFixer.uniqueSlotName(pd, canonicalSlotName(group.get(0), original.name));
            String key = "data_cursed_spirit_manipulation" + newSlot;
            pd.m_128347_(key, newY);
            pd.m_128359_(key + "_name", name);
            pd.m_128347_(key + "_num", group.size());
            // The 0.0 sentinel right after the new slot keeps readSlots stopping at the end of the
            // roster.
            writeSentinel(pd, newSlot + 1);
            slots.put(newSlot, new Slot(newSlot, newY, name, group.size()));
            for (Entity e : group) {
                e.m_7678_(0.5, newY, 0.5, e.m_146908_(), e.m_146909_());
                changed |= stampStoredEntity(e, newY, name, player.m_20149_());
            }
            changed = true;
            JujutsuSlop.LOGGER.warn("[JSlop-CSM] Split mixed CSM slot {} into slot {} name=\"{}\" count={}", original.index, newSlot, name, group.size());
        }
        return changed;
    }

    /**
     * The stored count is rounded before comparing, so 3.0 and a count of 3 count as equal.
     */
    private static boolean repairSlot(CompoundTag pd, Slot slot, String name, int count) {
        String key = "data_cursed_spirit_manipulation" + slot.index;
        boolean changed = false;
        if (!pd.m_128461_(key + "_name").equals(name)) { pd.m_128359_(key + "_name", name); changed = true; }
        if (Math.round(pd.m_128459_(key + "_num")) != count) { pd.m_128347_(key + "_num", count); changed = true; }
        return changed;
    }

    /**
     * Each of the four values is written only when it differs; the height uses the same 0.01
     * tolerance as groupStoredByYData.
     */
    private static boolean stampStoredEntity(Entity e, double yData, String slotName, String owner) {
        boolean changed = false;
        CompoundTag epd = e.getPersistentData();
        if (!owner.equals(epd.m_128461_("OWNER_UUID"))) { epd.m_128359_("OWNER_UUID", owner); changed = true; }
        if (!epd.m_128441_("CSM_YDATA") || Math.abs(epd.m_128459_("CSM_YDATA") - yData) >= 0.01) { epd.m_128347_("CSM_YDATA", yData); changed = true; }
        if (!slotName.equals(epd.m_128461_("CSM_SLOT_NAME"))) { epd.m_128359_("CSM_SLOT_NAME", slotName); changed = true; }
        String currentName = e.m_7770_() == null ? "" : e.m_7770_().getString();
        if (!slotName.equals(currentName)) { e.m_6593_(Component.m_237113_(slotName)); changed = true; }
        return changed;
    }

    /**
     * An entity in a non-storage level is taken if its UUID is in the tracked set, or if it is
     * owned by the player and already flagged CSM_DEPLOYED. live starts as a copy of tracked, so
     * entries are only ever added, and the set is rewritten only when new UUIDs are found.
     */
    private static boolean stabilizeDeployed(ServerPlayer player, CompoundTag pd) {
        boolean changed = false;
        String owner = player.m_20149_();
        Set<String> tracked = readDeployedSet(pd);
        Set<String> live = new HashSet<>(tracked);
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            if (CSM_DIM.equals(level.m_46472_())) continue;
            for (Entity e : level.m_8583_()) {
                if (!e.m_6084_()) continue;
                CompoundTag epd = e.getPersistentData();
                boolean belongs = owner.equals(epd.m_128461_("OWNER_UUID"));
                boolean trackedUuid = tracked.contains(e.m_20149_());
                if (!belongs && !trackedUuid) continue;
                if (!epd.m_128471_("CSM_DEPLOYED") && !trackedUuid) continue;
                live.add(e.m_20149_());
                if (!belongs) { epd.m_128359_("OWNER_UUID", owner); changed = true; }
                if (!epd.m_128471_("CSM_DEPLOYED")) { epd.m_128379_("CSM_DEPLOYED", true); changed = true; }
                if (e.m_20068_()) { e.m_20242_(false); changed = true; }
                if (e.m_20147_()) { e.m_20331_(false); changed = true; }
                if (e instanceof Mob mob) {
                    if (mob.m_21525_()) { mob.m_21557_(false); changed = true; }
                    mob.m_21530_();
                }
                if (!epd.m_128471_("Ambush")) { epd.m_128379_("Ambush", true); changed = true; }
                if (epd.m_128461_("CSM_DISPLAY_NAME").isEmpty()) { epd.m_128359_("CSM_DISPLAY_NAME", e.m_5446_().getString()); changed = true; }
                // If several deployed entities have a CsmMeta record, the last one scanned becomes
                // the active unique.
                if (CsmMeta.getRecord(player, e.m_20149_()) != null && !e.m_20149_().equals(CsmMeta.getActiveUnique(player))) {
                    CsmMeta.setActiveUnique(player, e.m_20149_()); changed = true;
                }
            }
        }
        if (!live.equals(tracked)) { writeDeployedSet(pd, live); changed = true; }
        return changed;
    }

    /**
     * Reads string elements (NBT type 8) and drops any entry that is not a valid UUID, so
     * malformed entries disappear the next time the set is written.
     */
    private static Set<String> readDeployedSet(CompoundTag pd) {
        Set<String> result = new HashSet<>();
        if (!pd.m_128425_("jslop_deployed_set", 9)) return result;
        ListTag list = pd.m_128437_("jslop_deployed_set", 8);
        for (int i = 0; i < list.size(); i++) {
            String uuid = list.m_128778_(i);
            try { UUID.fromString(uuid); result.add(uuid); } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    private static void writeDeployedSet(CompoundTag pd, Set<String> uuids) {
        // An empty set removes the key rather than storing an empty list.
        if (uuids.isEmpty()) { pd.m_128473_("jslop_deployed_set"); return; }
        ListTag list = new ListTag();
        for (String uuid : uuids) list.add(StringTag.m_129297_(uuid));
        pd.m_128365_("jslop_deployed_set", list);
    }

    /**
     * Uses CSM_SLOT_NAME first, then CSM_DISPLAY_NAME, then the entity's name component, then
     * fallback, and returns the result trimmed.
     */
    private static String canonicalSlotName(Entity e, String fallback) {
        CompoundTag epd = e.getPersistentData();
        String name = epd.m_128461_("CSM_SLOT_NAME");
        if (name.isEmpty()) name = epd.m_128461_("CSM_DISPLAY_NAME");
        if (name.isEmpty()) name = e.m_5446_().getString();
        if (name == null || name.isBlank()) name = fallback;
        return name == null ? "" : name.trim();
    }

    /**
     * Starts from ten above the larger of 60 and the highest used height, then steps by 10 past
     * taken values; {70, 80} gives 90, and an empty set gives 70.
     */
    private static double nextFreeY(Set<Double> usedY) {
        double max = 60;
        for (double y : usedY) max = Math.max(max, y);
        double next = max + 10;
        while (usedY.contains(next)) next += 10;
        return next;
    }

    /**
     * Writes only when the slot is 100 or less and its height is missing or already 0.0, so a live
     * slot after the new one is never overwritten.
     */
    private static void writeSentinel(CompoundTag pd, int slot) {
        if (slot > 100) return;
        String sentinel = "data_cursed_spirit_manipulation" + slot;
        if (!pd.m_128441_(sentinel) || pd.m_128459_(sentinel) == 0.0) {
            pd.m_128347_(sentinel, 0.0);
            pd.m_128359_(sentinel + "_name", "");
            pd.m_128347_(sentinel + "_num", 0.0);
        }
    }

    /**
     * A snapshot of one roster slot; a null name becomes an empty string.
     */
    private static final class Slot {
        final int index; final double yData; final String name;
        Slot(int index, double yData, String name, double count) {
            this.index = index; this.yData = yData; this.name = name == null ? "" : name;
        }
    }
}
