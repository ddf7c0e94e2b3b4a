package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Utility for reconciling {@code CSM_YDATA} and JJC slot assignments.
 *
 * <p>This class provides two operations:</p>
 * <ul>
 *   <li>{@link #reconcileSlots(ServerPlayer)} — detects over-loaded slots and
 *       migrates extra spirits to new free slots at unused Y coordinates.</li>
 *   <li>{@link #deduplicateSlotNames(ServerPlayer)} — appends {@code " ★"},
 *       {@code " ★2"}, … to duplicate display names so each slot has a
 *       distinct name.</li>
 * </ul>
 *
 * <p>New slots are placed at {@code maxUsedY + 10} (or {@code 70} when no slot
 * is in use) and are never placed above {@code Y=370}.</p>
 */
public final class CsmSpiritSlotFixer {

    private CsmSpiritSlotFixer() {}

    // ── Slot reconciliation ────────────────────────────────────────────────────

    /**
     * Detects over-loaded slots and migrates extra spirits to new slots.
     *
     * <p>For each owned unique spirit whose JJC slot has a count above one, the
     * spirit is moved to a new, non-colliding Y coordinate ({@code maxUsedY + 10}),
     * the original slot's count is decremented, and a new JJC slot entry is
     * created pointing to that Y.</p>
     *
     * @return {@code true} if any new slot was registered
     */
    public static boolean reconcileSlots(ServerPlayer player) {
        if (player.m_20194_() == null) return false;
        ServerLevel csmDim = player.m_20194_().m_129880_(ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmDim == null) return false;

        // Force-load the origin chunk where the spirits are parked
        csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
        csmDim.m_7726_().m_62227_(0, 0, true);

        Map<String, CsmMeta.UniqueRecord> allMeta = CsmMeta.getAllEntries(player);
        if (allMeta.isEmpty()) return false;

        CompoundTag pd = player.getPersistentData();
        String pid = player.m_20149_();

        // Collect unique CSM entities owned by this player
        List<Entity> uniques = csmDim.m_6443_(Entity.class,
            new AABB(-2, 0, -2, 2, 500, 2),
            e -> e.m_6084_()
                && allMeta.containsKey(e.m_20149_())
                && e.getPersistentData().m_128441_("CSM_YDATA")
                && pid.equals(e.getPersistentData().m_128461_("OWNER_UUID")));

        if (uniques.isEmpty()) return false;

        // Collect the Y values of the JJC slots currently in use (until the first terminator)
        Set<Integer> usedY = new HashSet<>();
        // Slot keys are numbered from 1 and the list ends at the first missing key or Y of 0, so a
        // zero Y acts as a terminator; at most 100 slots are read.
        for (int n = 1; n <= 100; n++) {
            String k = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(k)) break;
            int sy = (int) pd.m_128459_(k);
            if (sy == 0) break;
            usedY.add(sy);
        }

        boolean changed = false;

        for (Entity unique : uniques) {
            double assignedY = unique.getPersistentData().m_128459_("CSM_YDATA");

            // Find the slot that owns this Y coordinate
            int slotN = -1;
            // Same scan as above, matching a slot whose Y lies within 1.0 of the spirit's
            // CSM_YDATA, because CSM_YDATA is a double and slot Y values are compared loosely.
            for (int n = 1; n <= 100; n++) {
                String k = "data_cursed_spirit_manipulation" + n;
                if (!pd.m_128441_(k)) break;
                double sy = pd.m_128459_(k);
                if (sy == 0.0) break;
                if (Math.abs(sy - assignedY) < 1.0) { slotN = n; break; }
            }
            // A spirit whose Y matches no live slot is left alone rather than given a new slot.
            if (slotN < 0) continue;

            String slotKey = "data_cursed_spirit_manipulation" + slotN;
            double slotCount = pd.m_128459_(slotKey + "_num");
            JujutsuSlop.LOGGER.debug("[JSlop-CSM] SlotFixer: {} CSM_YDATA={} slot={} count={}",
                unique.m_20149_(), assignedY, slotN, slotCount);
            // A count of 1 or less means the spirit is the slot's only occupant, so nothing needs
            // moving.
            if (slotCount <= 1) continue;

            // Over-loaded: give this extra spirit its own new slot.
            String slotName = pd.m_128461_(slotKey + "_name");

            // Compute a free Y: maxUsedY + 10, skipping Y values already in use
            int maxY = usedY.isEmpty() ? 60 : Collections.max(usedY);
            int newY = maxY + 10;
            while (usedY.contains(newY)) newY += 10;
            // Spirits that would land above Y=370 stay where they are, and the over-loaded count
            // is left unchanged for them.
            if (newY > 370) continue;

            // Find a free JJC slot before moving anything, so the spirit is only moved when it
            // can be registered.
            int newN = CsmMeta.nextFreeJjcSlot(player);
            if (newN < 0 || newN > 100) continue;

            // Reserving the Y right away keeps later spirits in this same pass from picking it.
            usedY.add(newY);
            JujutsuSlop.LOGGER.warn("[JSlop-CSM] SlotFixer: moving {} from y={} to y={} (slot count was {})",
                unique.m_20149_(), assignedY, newY, slotCount);

            // Teleport the spirit to its new isolated Y
            unique.m_6021_(0.5, newY, 0.5);
            unique.getPersistentData().m_128347_("CSM_YDATA", newY);

            // Clamped at zero so the count never goes negative.
            pd.m_128347_(slotKey + "_num", Math.max(0.0, slotCount - 1.0));

            // Register a new JJC slot containing the extra spirit
            // nextFreeJjcSlot may return a negative value; only slot numbers up to 100 are
            // written.
            if (newN >= 0 && newN <= 100) {
                String newK = "data_cursed_spirit_manipulation" + newN;
                pd.m_128347_(newK, newY);
                pd.m_128359_(newK + "_name", slotName);
                pd.m_128347_(newK + "_num", 1);
                // Make sure an empty terminator slot follows the new slot
                String nextT = "data_cursed_spirit_manipulation" + (newN + 1);
                // Write a zero terminator only when none exists yet, so an occupied following slot
                // is never overwritten; this keeps the 1..N scans stopping right after the new
                // slot.
                if (!pd.m_128441_(nextT) || pd.m_128459_(nextT) == 0.0) {
                    pd.m_128347_(nextT, 0.0);
                    pd.m_128359_(nextT + "_name", "");
                    pd.m_128347_(nextT + "_num", 0.0);
                }
                changed = true;
            }
        }

        return changed;
    }

    // ── Name de-duplication ────────────────────────────────────────────────────

    /**
     * Computes a unique display name for a CSM spirit slot.
     * If {@code baseName} (case-insensitive) is not already used by any occupied slot,
     * returns {@code baseName} unchanged.
     * Otherwise appends a star and, if needed, the lowest free index:
     * {@code "Baseboy ★"}, {@code "Baseboy ★2"}, {@code "Baseboy ★3"}, …
     *
     * @param pd              player's persistent data
     * @param baseName        desired base name
     * @param excludeSlotNs   slot numbers to ignore (usually the slot being written)
     */
    public static String uniqueSlotName(CompoundTag pd, String baseName, int... excludeSlotNs) {
        Set<Integer> excluded = new HashSet<>();
        for (int n : excludeSlotNs) excluded.add(n);

        Set<String> used = new HashSet<>();

        // Excluded slots are skipped before the terminator check, so an excluded slot never ends
        // the scan early.
        for (int n = 1; n <= 100; n++) {
            if (excluded.contains(n)) continue;
            String k = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(k) || pd.m_128459_(k) == 0.0) break;
            String existing = pd.m_128461_(k + "_name");
            // Names are compared in lower case under Locale.ROOT, so "Foo" and "foo" collide
            // whatever the default locale is.
            if (!existing.isEmpty()) used.add(existing.toLowerCase(java.util.Locale.ROOT));
        }

        if (!used.contains(baseName.toLowerCase(java.util.Locale.ROOT))) return baseName;

        // The first suffix has no number ("X ★"); numbering starts at 2 and climbs until the
        // lower-cased candidate is free.
        String candidate = baseName + " ★";
        int star = 2;
        while (used.contains(candidate.toLowerCase(java.util.Locale.ROOT))) candidate = baseName + " ★" + (star++);
        return candidate;
    }

    /**
     * Applies a new display name to every living entity owned by the player
     * within 2 blocks of the given {@code CSM_YDATA} position.
     */
    public static void renameEntityAtYData(ServerLevel csmDim,
            ServerPlayer player, double yData, String name) {
        Vec3 center = new Vec3(0.5, yData, 0.5);
        // A box of half-width 2 around (0.5, yData, 0.5) renames every living owned entity in
        // range, not just one.
        csmDim.m_6443_(Entity.class,
            new AABB(center, center).m_82400_(2.0),
            e -> e.m_6084_() && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))
        ).forEach(e -> e.m_6593_(Component.m_237113_(name)));
    }

    /**
     * Scans the JJC slots for duplicate names and gives every occurrence after
     * the first a star-suffixed unique name.  The lowest slot keeps the original
     * name; higher-numbered slots get the star suffix.
     *
     * @return {@code true} if any names were changed
     */
    public static boolean deduplicateSlotNames(ServerPlayer player) {
        if (player.m_20194_() == null) return false;

        // The CSM dimension is only needed to update custom names on entities
        ServerLevel csmDim = player.m_20194_().m_129880_(ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));

        // Missing the CSM dimension only skips entity renaming; slot names are still
        // de-duplicated.
        if (csmDim != null) {
            csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
            csmDim.m_7726_().m_62227_(0, 0, true);
        }

        CompoundTag pd = player.getPersistentData();
        Set<String> seen = new HashSet<>();
        boolean changed = false;

        for (int n = 1; n <= 100; n++) {
            String k = "data_cursed_spirit_manipulation" + n;
            // Stops at the first missing or zero-Y slot, like the other slot scans.
            if (!pd.m_128441_(k) || pd.m_128459_(k) == 0.0) break;

            String name = pd.m_128461_(k + "_name");
            if (name.isEmpty()) continue;

            String lower = name.toLowerCase(java.util.Locale.ROOT);
            if (seen.contains(lower)) {
                // Duplicate — find next free star index
                String newName = uniqueSlotName(pd, name);
                pd.m_128359_(k + "_name", newName);
                // Recording the new name keeps a later slot from picking the same starred name.
                seen.add(newName.toLowerCase(java.util.Locale.ROOT));

                // Also update the custom name of the entity at this slot's Y
                if (csmDim != null) {
                    renameEntityAtYData(csmDim, player, pd.m_128459_(k), newName);
                }

                changed = true;
            } else {
                seen.add(lower);
            }
        }

        return changed;
    }
}
