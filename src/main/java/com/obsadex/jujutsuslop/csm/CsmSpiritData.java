package com.obsadex.jujutsuslop.csm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

/**
 * Immutable data snapshot of one CSM "slot" in the roster.
 * <p>
 * Non-unique spirits are grouped by entityType — each distinct type is one entry
 * with a count. Unique spirits are one entry per promoted instance, identified by
 * uuid. Stats are the spirit's BASE values; fingers apply a multiplier on top.
 */
public final class CsmSpiritData {

    // ── constants ──
    public static final int MAX_FINGERS = 20;
    public static final int MAX_ABILITIES = 8;
    public static final double FINGER_HP_BONUS_PER = 0.05;   // +5% HP per finger
    public static final double FINGER_ATK_BONUS_PER = 0.03;  // +3% ATK per finger
    public static final double FINGER_CLASH_BONUS_PER = 0.02;  // +2% clash per finger

    // ── identity ──
    /**
     * entityType is the registry ID for non-unique; for unique it's the same entityType used to seize it.
     */
    public final String entityType;
    public final String displayName;
    public final boolean isUnique;
    public final String uuid;          // non-empty only for unique spirits

    // ── stack ──
    public final int count;           // 0 = exhausted / not in field

    // ── base stats (no finger multiplier) ──
    public final double baseHp;
    public final double baseAtk;
    public final int witherLevel;

    // ── upgrades ──
    public final int fingers;         // unique only; 0–MAX_FINGERS
    public final boolean spared;          // prevents Uzumaki deathball consumption

    // ── abilities ──
    public final List<String> abilityNames;      // empty string = not yet named
    public final List<Integer> discoveredSkills;   // jujutsu skill IDs seen / seeded

    @SuppressWarnings("java:S107")
    public CsmSpiritData(
            String entityType, String displayName, boolean isUnique, String uuid,
            int count, double baseHp, double baseAtk, int witherLevel,
            int fingers, boolean spared,
            List<String> abilityNames, List<Integer> discoveredSkills
    ) {
        this.entityType = entityType;
        this.displayName = displayName;
        this.isUnique = isUnique;
        this.uuid = uuid;
        this.count = count;
        this.baseHp = baseHp;
        this.baseAtk = baseAtk;
        this.witherLevel = witherLevel;
        this.fingers = fingers;
        this.spared = spared;
        // List.copyOf makes both lists unmodifiable and rejects null elements. Callers have to
        // pass lists without nulls.
        this.abilityNames = List.copyOf(abilityNames);
        this.discoveredSkills = List.copyOf(discoveredSkills);
    }

    // ── derived ──

    /**
     * HP with finger bonus.
     */
    public double scaledHp() {
        // Fingers add a linear bonus. For example, 20 fingers on 20 base HP give 20 × (1 +
        // 20×0.05) = 40.
        return baseHp * (1.0 + fingers * FINGER_HP_BONUS_PER);
    }

    /**
     * ATK with finger bonus.
     */
    public double scaledAtk() {
        // For example, 10 fingers on 3 base ATK give 3 × 1.3 = 3.9.
        return baseAtk * (1.0 + fingers * FINGER_ATK_BONUS_PER);
    }

    /**
     * Flat clash-win bonus from fed fingers.
     */
    public double clashBonus() {
        // This is a flat bonus, not a multiplier. For example, 20 fingers give 0.4.
        return fingers * FINGER_CLASH_BONUS_PER;
    }

    /**
     * Short label for the roster UI.
     */
    public String shortLabel() {
        // The § codes are Minecraft formatting codes. §6 sets gold, §7 sets gray and §r resets the
        // style.
        if (isUnique) return displayName + (fingers > 0 ? " §6[" + fingers + "✦]§r" : "");
        return displayName + " §7×" + count + "§r";
    }

    /**
     * Returns the ability name for slot [i], or "Ability " + (i+1) if not yet named.
     */
    public String abilityLabel(int i) {
        if (i < 0 || i >= abilityNames.size() || abilityNames.get(i).isEmpty()) {
            return "Ability " + (i + 1);
        }
        return abilityNames.get(i);
    }

    // ── NBT ──
    private static final String KEY_TYPE    = "type";
    private static final String KEY_DISPLAY = "display";
    private static final String KEY_UNIQUE  = "unique";
    private static final String KEY_UUID    = "uuid";
    private static final String KEY_COUNT   = "count";
    private static final String KEY_BASE_HP = "base_hp";
    private static final String KEY_BASE_ATK= "base_atk";
    private static final String KEY_WITHER  = "wither_level";
    private static final String KEY_FINGERS = "fingers";
    private static final String KEY_SPARED  = "spared";
    private static final String KEY_ABILITY_PRE = "ab_";    // ab_0 … ab_7
    private static final String KEY_DISC_SKILLS = "disc_sk"; // list of ints

    public CompoundTag toNbt() {
        CompoundTag t = new CompoundTag();
        t.m_128359_(KEY_TYPE, entityType);
        t.m_128359_(KEY_DISPLAY, displayName);
        t.m_128379_(KEY_UNIQUE, isUnique);
        t.m_128359_(KEY_UUID, uuid);
        t.m_128405_(KEY_COUNT, count);
        t.m_128347_(KEY_BASE_HP, baseHp);
        t.m_128347_(KEY_BASE_ATK, baseAtk);
        t.m_128405_(KEY_WITHER, witherLevel);
        t.m_128405_(KEY_FINGERS, fingers);
        t.m_128379_(KEY_SPARED, spared);
        for (int i = 0; i < MAX_ABILITIES; i++) {
            // Exactly MAX_ABILITIES slots are always written. Names past index 7 are dropped, and
            // missing ones are stored as blank.
            String s = i < abilityNames.size() ? abilityNames.get(i) : "";
            t.m_128359_(KEY_ABILITY_PRE + i, s);
        }
        ListTag skillList = new ListTag();
        for (int id : discoveredSkills) skillList.add(IntTag.m_128679_(id));
        t.m_128365_(KEY_DISC_SKILLS, skillList);
        return t;
    }

    public static CsmSpiritData fromNbt(CompoundTag t) {
        String type = t.m_128461_(KEY_TYPE);
        String display = t.m_128461_(KEY_DISPLAY);
        boolean isUniq = t.m_128471_(KEY_UNIQUE);
        String uid = t.m_128461_(KEY_UUID);
        int cnt = t.m_128451_(KEY_COUNT);
        double hp = t.m_128459_(KEY_BASE_HP);
        double atk = t.m_128459_(KEY_BASE_ATK);
        int wither = t.m_128451_(KEY_WITHER);
        int fingers = t.m_128451_(KEY_FINGERS);
        boolean spared = t.m_128471_(KEY_SPARED);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < MAX_ABILITIES; i++) {
            // A missing slot key reads back as blank, so every decoded entry has exactly 8 ability
            // names.
            names.add(t.m_128441_(KEY_ABILITY_PRE + i) ? t.m_128461_(KEY_ABILITY_PRE + i) : "");
        }

        List<Integer> skills = new ArrayList<>();
        if (t.m_128425_(KEY_DISC_SKILLS, 9)) {
            // Type 3 is the int tag, so only integer elements are read from the skill list.
            ListTag sl = t.m_128437_(KEY_DISC_SKILLS, 3);
            for (int i = 0; i < sl.size(); i++) skills.add(sl.m_128763_(i));
        }

        return new CsmSpiritData(type, display, isUniq, uid, cnt, hp, atk, wither, fingers, spared, names, skills);
    }

    // ── mutation helpers (return new instance) ──

    public CsmSpiritData withCount(int newCount) {
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, newCount,
                baseHp, baseAtk, witherLevel, fingers, spared, abilityNames, discoveredSkills);
    }

    public CsmSpiritData withDisplayName(String newName) {
        return new CsmSpiritData(entityType, newName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, fingers, spared, abilityNames, discoveredSkills);
    }

    public CsmSpiritData withFingers(int newFingers) {
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, Math.max(0, Math.min(MAX_FINGERS, newFingers)), spared, abilityNames, discoveredSkills);
    }

    public CsmSpiritData withSpared(boolean newSpared) {
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, fingers, newSpared, abilityNames, discoveredSkills);
    }

    public CsmSpiritData withAbilityName(int i, String name) {
        List<String> l = new ArrayList<>(abilityNames);
        while (l.size() <= i) l.add("");
        // Pads with blanks up to index i. An index of MAX_ABILITIES or higher is kept in memory
        // but dropped by toNbt.
        l.set(i, name);
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, fingers, spared, l, discoveredSkills);
    }

    /**
     * Merge positive skill IDs into discoveredSkills (sorted, no duplicates).
     * Returns this instance when nothing changed.
     */
    public CsmSpiritData withMergedSkills(Collection<Integer> newSkills) {
        TreeSet<Integer> merged = new TreeSet<>(discoveredSkills);
        for (int id : newSkills) {
            // IDs of zero or below are ignored. The TreeSet keeps the result sorted and free of
            // duplicates.
            if (id > 0) merged.add(id);
        }
        List<Integer> sorted = new ArrayList<>(merged);
        // Returning this unchanged lets callers detect "no change" by reference.
        if (sorted.equals(discoveredSkills)) return this;
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, fingers, spared, abilityNames, sorted);
    }

    /**
     * Merge discovered skills AND auto-fill any unnamed ability slots with skill names.
     * Named slots are never overwritten (user's name takes priority).
     */
    public CsmSpiritData withMergedSkillEntries(Collection<CsmSkillDiscovery.SkillEntry> entries) {
        TreeSet<Integer> mergedIds = new TreeSet<>(discoveredSkills);
        Map<Integer, String> nameMap = new LinkedHashMap<>();
        for (CsmSkillDiscovery.SkillEntry e : entries) {
            if (e.skillId() <= 0) continue;
            mergedIds.add(e.skillId());
            if (e.name() != null && !e.name().isEmpty()) nameMap.put(e.skillId(), e.name());
        }
        List<Integer> newSkills = new ArrayList<>(mergedIds);

        // Fill unnamed slots in index order with skill names
        List<String> newNames = new ArrayList<>(abilityNames);
        while (newNames.size() < newSkills.size()) newNames.add("");
        // Slots line up with sorted skill order. Adding a lower ID shifts later skills to new
        // indices, but slots that are already named keep their text.
        for (int i = 0; i < newSkills.size() && i < MAX_ABILITIES; i++) {
            if (newNames.get(i).isEmpty()) {
                String n = nameMap.get(newSkills.get(i));
                if (n != null) newNames.set(i, n);
            }
        }

        if (newSkills.equals(discoveredSkills) && newNames.equals(abilityNames)) return this;
        return new CsmSpiritData(entityType, displayName, isUnique, uuid, count,
                baseHp, baseAtk, witherLevel, fingers, spared, newNames, newSkills);
    }

    /**
     * Mark one unit as unique. Returns [afterMark, theNewUnique].
     */
    public CsmSpiritData[] splitUnique(String newUuid) {
        // The count never drops below zero. markUnique only calls this with count ≥ 1.
        CsmSpiritData decremented = withCount(Math.max(0, count - 1));
        // Copy current ability names into a user-customizable slot set for the unique
        List<String> copiedNames = new ArrayList<>(abilityNames);
        CsmSpiritData unique = new CsmSpiritData(
                entityType, displayName + " [Unique]", true, newUuid,
                1, baseHp, baseAtk, witherLevel,
                0, false,
                copiedNames,
                discoveredSkills
        );
        return new CsmSpiritData[]{decremented, unique};
    }
}
