package com.obsadex.jujutsuslop.csm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Manages the CSM spirit roster stored in player.getPersistentData().
 *
 * Structure in PersistentData:
 *   "csm_roster"  -> CompoundTag:
 *       "spirits"             -> ListTag of CsmSpiritData compounds
 *       "selected_uuid"       -> String  (CsmSpiritData.uuid of selected unique, or "")
 *       "selected_ability"    -> int     (which ability is active)
 *       "selected_roster_idx" -> int     (which spirit entry is selected)
 *
 * It also writes the flat JJK keys so the CSM screen and deploy mechanics
 * continue to work without modification.
 */
@SuppressWarnings("unused")
public final class CsmRoster {

    private static final String ROOT_KEY = "csm_roster";
    private static final String SPIRITS_KEY = "spirits";
    private static final String SEL_UUID_KEY = "selected_uuid";
    private static final String SEL_ABILITY = "selected_ability";
    private static final String SEL_ROSTER_IDX = "selected_roster_idx"; // which spirit entry is currently selected
    private static final String CD_UNTIL_KEY = "csm_cd_until"; // game-time tick when cooldown ends
    public static final long ABILITY_COOLDOWN_TICKS = 200L;  // 10 seconds per ability use

    private CsmRoster() {
    }

    // ── private accessors ──

    private static CompoundTag getRoot(Entity player) {
        CompoundTag pd = player.getPersistentData();
        // Creates an empty roster compound on first access, so getRoot never returns a missing
        // tag. Because of this, hasRoster is true after any read.
        if (!pd.m_128425_(ROOT_KEY, 10)) pd.m_128365_(ROOT_KEY, new CompoundTag());
        return pd.m_128469_(ROOT_KEY);
    }

    // ── read ──

    /**
     * The full spirit list (never null, may be empty).
     */
    public static List<CsmSpiritData> getSpirits(Entity player) {
        CompoundTag root = getRoot(player);
        // The first check is for a list tag; the read then asks for compound elements, so
        // non-compound entries are not read.
        if (!root.m_128425_(SPIRITS_KEY, 9)) return new ArrayList<>();
        ListTag list = root.m_128437_(SPIRITS_KEY, 10);
        List<CsmSpiritData> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(CsmSpiritData.fromNbt(list.m_128728_(i)));
        }
        return result;
    }

    /**
     * UUID of the selected unique spirit (empty string = none selected).
     */
    public static String getSelectedUuid(Entity player) {
        return getRoot(player).m_128461_(SEL_UUID_KEY);
    }

    /**
     * Index into the selected spirit's discovered skills for the selected ability.
     */
    public static int getSelectedAbility(Entity player) {
        return getRoot(player).m_128451_(SEL_ABILITY);
    }

    /**
     * Index into getSpirits() for the currently selected spirit. 0 = first seized spirit.
     */
    public static int getSelectedRosterIdx(Entity player) {
        return getRoot(player).m_128451_(SEL_ROSTER_IDX);
    }

    /**
     * True once the roster tag exists in the player's persistent data.
     */
    public static boolean hasRoster(Entity player) {
        return player.getPersistentData().m_128425_(ROOT_KEY, 10);
    }

    // ── write ──

    /**
     * Replaces the full spirit list and syncs flat JJK keys.
     */
    public static void setSpirits(Entity player, List<CsmSpiritData> spirits) {
        CompoundTag root = getRoot(player);
        ListTag list = new ListTag();
        for (CsmSpiritData d : spirits) list.add(d.toNbt());
        root.m_128365_(SPIRITS_KEY, list);
        player.getPersistentData().m_128365_(ROOT_KEY, root);
        // Flat JJK keys: one numbered entry per available spirit, 1-based
        CompoundTag pd = player.getPersistentData();
        int jjcIdx = 1;
        for (CsmSpiritData d : spirits) {
            // Stacks with count 0 get no flat entry, so the flat numbering can skip roster
            // indices. For example, roster counts [2, 0, 1] give flat entries 1 and 2 for roster
            // indices 0 and 2.
            if (d.count <= 0) continue;
            String key = "data_cursed_spirit_manipulation" + jjcIdx;
            // The value is 64 times the 1-based position, so entry 3 holds 192.0; the blank entry
            // after the last one holds 0.0.
            pd.m_128347_(key, 64.0 * jjcIdx);
            pd.m_128359_(key + "_name", d.displayName);
            pd.m_128347_(key + "_num", d.count);
            jjcIdx++;
        }
        // Blank entry after the last one terminates the list
        String termKey = "data_cursed_spirit_manipulation" + jjcIdx;
        pd.m_128347_(termKey, 0.0);
        pd.m_128359_(termKey + "_name", "");
        pd.m_128347_(termKey + "_num", 0.0);
    }

    public static void setSelectedUuid(Entity player, String uuid) {
        CompoundTag root = getRoot(player);
        root.m_128359_(SEL_UUID_KEY, uuid == null ? "" : uuid);
        player.getPersistentData().m_128365_(ROOT_KEY, root);
    }

    public static void setSelectedAbility(Entity player, int idx) {
        CompoundTag root = getRoot(player);
        root.m_128405_(SEL_ABILITY, idx);
        player.getPersistentData().m_128365_(ROOT_KEY, root);
    }

    public static void setSelectedRosterIdx(Entity player, int idx) {
        CompoundTag root = getRoot(player);
        root.m_128405_(SEL_ROSTER_IDX, idx);
        player.getPersistentData().m_128365_(ROOT_KEY, root);
    }

    /**
     * Cycle to the next seized spirit (wraps around). Only cycles through spirits with count > 0.
     */
    public static void cycleRosterIdx(Entity player) {
        List<CsmSpiritData> spirits = getSpirits(player);
        int size = spirits.size();
        if (size == 0) return;
        int current = getSelectedRosterIdx(player);
        // Walk forward (wrapping at size) until we find a spirit with count > 0
        for (int i = 1; i <= size; i++) {
            // The modulo wraps the walk, so with size 4 and current 2 it checks 3, 0, 1, 2.
            // Current is checked last, so a lone live spirit selects itself again.
            int next = (current + i) % size;
            if (spirits.get(next).count > 0) {
                setSelectedRosterIdx(player, next);
                return;
            }
        }
    }

    // ── capture ──

    /**
     * Capture / merge a spirit into the roster.
     * Non-unique spirits increment an existing stack when found, merging in the
     * discovered skills for the entity type; otherwise a new entry is seeded with them.
     */
    public static void captureSpirit(Entity player, String entityType,
                                     String displayName, double baseHp, double baseAtk, int witherLevel) {
        List<CsmSpiritData> spirits = getSpirits(player);
        // Seed skills discovered for this entity type.
        List<CsmSkillDiscovery.SkillEntry> seeded = CsmSkillDiscovery
                .discoverSkills(new ResourceLocation(entityType));

        // Try to merge into an existing non-unique stack first
        for (int i = 0; i < spirits.size(); i++) {
            CsmSpiritData d = spirits.get(i);
            if (d.isUnique || !d.entityType.equals(entityType)) continue;
            // Only the first non-unique entry of this type is merged; entries of the same type
            // after it are left alone. The new skill names only fill slots that are still blank.
            spirits.set(i, d.withCount(d.count + 1).withMergedSkillEntries(seeded));
            setSpirits(player, spirits);
            return;
        }

        // Otherwise add a fresh entry, seeded with the discovered skills.
        java.util.List<Integer> skillIds = new java.util.ArrayList<>();
        java.util.List<String> skillNames = new java.util.ArrayList<>();
        for (CsmSkillDiscovery.SkillEntry e : seeded) {
            skillIds.add(e.skillId());
            skillNames.add(e.name());
        }
        while (skillNames.size() < CsmSpiritData.MAX_ABILITIES) skillNames.add("");

        CsmSpiritData newSpirit = new CsmSpiritData(
                entityType,
                displayName,
                false, "",
                1,
                baseHp, baseAtk, witherLevel,
                0, false,
                skillNames,
                skillIds
        );
        spirits.add(newSpirit);
        setSpirits(player, spirits);
    }

    // ── skill discovery on deploy ──

    /**
     * Merges jujutsu skill IDs observed on a live deployed spirit entity into the roster.
     * Unique spirits match by {@code uuid}; non-unique summons match by {@code entityType}.
     * Safe no-op when no matching spirit exists — the observation is dropped.
     */
    public static void mergeDiscoveredSkills(net.minecraft.world.entity.Entity player,
            String entityType, String uniqueUuid,
            java.util.Collection<Integer> observed) {
        // A null or empty observation returns before the roster is read or written.
        if (observed == null || observed.isEmpty()) return;
        List<CsmSpiritData> spirits = getSpirits(player);
        boolean changed = false;
        for (int i = 0; i < spirits.size(); i++) {
            CsmSpiritData d = spirits.get(i);
            // Unique entries compare only by uuid, so a unique of the same entity type never takes
            // a non-unique's observation. Only the first match is updated, even if nothing
            // changed.
            boolean matches = d.isUnique ? d.uuid.equals(uniqueUuid)
                    : ((uniqueUuid == null || uniqueUuid.isEmpty()) && d.entityType.equals(entityType));
            if (!matches) continue;
            CsmSpiritData updated = d.withMergedSkills(observed);
            // The reference check relies on withMergedSkills returning the same instance when
            // nothing new was added. That way no write happens for a repeated observation.
            if (updated != d) {
                spirits.set(i, updated);
                changed = true;
            }
            break;
        }
        if (changed) setSpirits(player, spirits);
    }

    /**
     * Restore a spirit to the roster.
     * Finds the first entry matching uniqueUuid (unique) or entityType (non-unique) and
     * increments its count, or creates a fresh entry with default stats if none exists.
     */
    public static void restoreSpirit(Entity player, String entityType, String uniqueUuid, String displayName) {
        List<CsmSpiritData> spirits = getSpirits(player);
        for (int i = 0; i < spirits.size(); i++) {
            CsmSpiritData d = spirits.get(i);
            // A match increments the count but keeps the stored stats and skills. The display name
            // passed in is used only when no entry matches.
            boolean matches = d.isUnique ? d.uuid.equals(uniqueUuid)
                    : ((uniqueUuid == null || uniqueUuid.isEmpty()) && d.entityType.equals(entityType));
            if (matches) {
                spirits.set(i, d.withCount(d.count + 1));
                setSpirits(player, spirits);
                return;
            }
        }
        // No matching entry — create a fresh default entry.
        // captureSpirit seeds skillEntries from CsmSkillDiscovery automatically.
        captureSpirit(player, entityType, displayName != null && !displayName.isEmpty() ? displayName : entityType, 20.0, 3.0, 0);
    }

    // Overload for callers that have no display name.
    public static void restoreSpirit(Entity player, String entityType, String uniqueUuid) {
        restoreSpirit(player, entityType, uniqueUuid, entityType);
    }

    // ── deploy ──

    /**
     * Deploy a spirit: removes one unit from its stack — the actual entity must be spawned by the caller.
     * Returns the data of what was deployed, or null if nothing available.
     */
    public static CsmSpiritData deploySpirit(Entity player, int idx) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return null;
        CsmSpiritData d = spirits.get(idx);
        // A stack at count 0 is kept in the roster but cannot be deployed.
        if (d.count <= 0) return null;
        spirits.set(idx, d.withCount(d.count - 1));
        setSpirits(player, spirits);
        // This returns the entry as it was before the decrement, so its count is one higher than
        // the stored value.
        return d;
    }

    // ── unique mechanics ──

    /**
     * Promote one unit from a non-unique stack to a unique form.
     * The unique copy inherits all base stats and discovered skills.
     * Components: the source entry loses 1 count; the new unique appears as a new entry.
     */
    public static void markUnique(Entity player, int idx) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return;
        CsmSpiritData d = spirits.get(idx);
        // Only non-unique stacks with at least one unit can be promoted. Promoting from an
        // existing unique is rejected.
        if (d.isUnique || d.count <= 0) return;
        String newUuid = UUID.randomUUID().toString();
        CsmSpiritData[] split = d.splitUnique(newUuid);
        // If count hits 0 the unique replaces the old entry, otherwise it is appended.
        if (split[0].count == 0) spirits.set(idx, split[1]);
        else {
            spirits.set(idx, split[0]);
            spirits.add(split[1]);
        }
        setSpirits(player, spirits);
    }

    /**
     * Rename a spirit entry (unique or non-unique).
     */
    public static void renameSpirit(Entity player, int idx, String newName) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return;
        spirits.set(idx, spirits.get(idx).withDisplayName(newName));
        setSpirits(player, spirits);
    }

    /**
     * Rename one of a spirit's ability slots.
     */
    public static void renameAbility(Entity player, int spiritIdx, int abilityIdx, String name) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (spiritIdx < 0 || spiritIdx >= spirits.size()) return;
        spirits.set(spiritIdx, spirits.get(spiritIdx).withAbilityName(abilityIdx, name));
        setSpirits(player, spirits);
    }

    /**
     * Toggle the spared flag on a spirit (spared spirits are not consumed by Uzumaki Deathball).
     */
    public static void toggleSpared(Entity player, int idx) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return;
        CsmSpiritData d = spirits.get(idx);
        spirits.set(idx, d.withSpared(!d.spared));
        setSpirits(player, spirits);
    }

    /**
     * Feed a finger to a unique spirit — permanently buffs its HP/ATK (capped at MAX_FINGERS).
     */
    public static boolean feedFinger(Entity player, int idx) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return false;
        CsmSpiritData d = spirits.get(idx);
        // Returns false for non-unique entries and once the cap is reached. Callers can use the
        // result to decide whether a finger was spent.
        if (!d.isUnique || d.fingers >= CsmSpiritData.MAX_FINGERS) return false;
        spirits.set(idx, d.withFingers(d.fingers + 1));
        setSpirits(player, spirits);
        return true;
    }

    // ── uzumaki deathball ──

    /**
     * Consumes all non-spared, non-empty stacks at once.
     * Returns the total wither amount gained from the consumed stacks.
     */
    public static double uzumakiConsume(Entity player) {
        List<CsmSpiritData> spirits = getSpirits(player);
        double witherSum = 0;
        List<CsmSpiritData> surviving = new ArrayList<>();
        for (CsmSpiritData d : spirits) {
            // Spared stacks and empty stacks stay in place; every other entry is removed entirely.
            // For example, witherLevel 2 with count 3 adds (2+1)×0.1×3 = 0.9.
            if (d.spared || d.count == 0) {
                surviving.add(d);
                continue;
            }
            // Wither delta = (witherLevel + 1) × 0.1 × count — more powerful spirits feed more wither
            witherSum += (d.witherLevel + 1) * 0.1 * d.count;
        }
        setSpirits(player, surviving);
        return witherSum;
    }

    // ── delete spirit slot ──

    /**
     * Completely remove a spirit entry from the roster regardless of count.
     */
    public static void removeSlot(Entity player, int idx) {
        List<CsmSpiritData> spirits = getSpirits(player);
        if (idx < 0 || idx >= spirits.size()) return;
        spirits.remove(idx);
        setSpirits(player, spirits);
        // clamp selected_ability if needed
        CompoundTag root = getRoot(player);
        int sel = root.m_128451_(SEL_ABILITY);
        // This compares the ability index against the number of spirit entries left, not against
        // any spirit's skill count.
        if (sel >= spirits.size()) root.m_128405_(SEL_ABILITY, 0);
        player.getPersistentData().m_128365_(ROOT_KEY, root);
    }

    // ── ability cooldown ──

    public static boolean isAbilityOnCooldown(Entity player, long currentGameTime) {
        // A missing key reads as 0, so a player with no stored cooldown is never on cooldown at a
        // non-negative game time.
        return currentGameTime < player.getPersistentData().m_128454_(CD_UNTIL_KEY);
    }

    public static void startAbilityCooldown(Entity player, long currentGameTime) {
        // Each call overwrites the end tick, so a call during an active cooldown moves the end to
        // currentGameTime + 200.
        player.getPersistentData().m_128356_(CD_UNTIL_KEY, currentGameTime + ABILITY_COOLDOWN_TICKS);
    }

    // ── ability cycle ──

    /**
     * Steps the selected ability forward by one slot within the selected spirit's
     * discovered skills, wrapping at the number of discovered skills.
     */
    public static void cycleAbility(Entity player, String selectedSpiritEntityType, String selectedUuid) {
        List<CsmSpiritData> spirits = getSpirits(player);
        CsmSpiritData target = null;
        for (CsmSpiritData d : spirits) {
            // Non-unique lookup takes the first entry of that type, matching how the other methods
            // in this class resolve a type.
            if (d.isUnique ? d.uuid.equals(selectedUuid)
                    : (selectedUuid == null || selectedUuid.isEmpty()) && d.entityType.equals(selectedSpiritEntityType)) {
                target = d;
                break;
            }
        }
        if (target == null) return;
        int maxAbilities = target.discoveredSkills.size();
        if (maxAbilities <= 0) return;
        int current = getSelectedAbility(player);
        // The wrap uses the count of discovered skills. For example, with 3 skills, index 2 steps
        // to 0.
        setSelectedAbility(player, (current + 1) % maxAbilities);
    }
}
