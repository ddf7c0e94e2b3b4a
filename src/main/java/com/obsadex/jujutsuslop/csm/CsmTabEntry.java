/*
 * Holds an immutable description of one spirit roster entry, either a stackable group or a unique
 * spirit, and converts it to and from a compact CompoundTag. Entries are built with the stackable
 * or unique factories, or by fromNbt on the receiving side. shortLabel and abilityLabel turn the
 * fields into display text that uses § colour codes. Ability names are always written as 16 fixed
 * slots, so any entry read back from NBT has exactly 16 names.
 */
package com.obsadex.jujutsuslop.csm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class CsmTabEntry {

    public final String displayName;
    public final int count;
    public final boolean isUnique;
    public final String entityUuid;
    public final int fingers;
    public final boolean spared;
    public final boolean defensive;
    public final List<String> abilityNames;
    public final int skillCount;

    /**
     * These short keys are the serialized format. Renaming one means tags written under the old
     * key read back as defaults.
     */
    private static final String K_NAME        = "n";
    private static final String K_COUNT       = "c";
    private static final String K_UNIQUE      = "u";
    private static final String K_UUID        = "id";
    private static final String K_FINGERS     = "f";
    private static final String K_SPARED      = "s";
    private static final String K_DEFENSIVE   = "def";
    private static final String K_AB_PRE      = "a";
    private static final String K_SKILL_CNT   = "sc";

    public CsmTabEntry(String displayName, int count, boolean isUnique,
                        String entityUuid, int fingers, boolean spared, boolean defensive,
                        List<String> abilityNames, int skillCount) {
        this.displayName  = displayName;
        this.count        = count;
        this.isUnique     = isUnique;
        // A null UUID becomes "", so toNbt always has a string to write.
        this.entityUuid   = entityUuid == null ? "" : entityUuid;
        this.fingers      = fingers;
        this.spared       = spared;
        this.defensive    = defensive;
        // List.copyOf makes the list unmodifiable. It throws NullPointerException for a null list
        // or a null element.
        this.abilityNames = List.copyOf(abilityNames);
        this.skillCount   = skillCount;
    }

    public String shortLabel() {
        // A unique entry with 3 fingers shows "Name §6[3♦]§r". With 0 fingers it gets a cyan star
        // instead, and the count is not shown.
        if (isUnique) return displayName
                + (fingers > 0 ? " §6[" + fingers + "♦]§r" : " §b✦§r");
        // A stackable entry of 4 shows "Name §7×4§r".
        return displayName + " §7×" + count + "§r";
    }

    public String abilityLabel(int i) {
        // An out-of-range index or an empty name falls back to a 1-based label, so index 0 gives
        // "Ability 1".
        if (i >= 0 && i < abilityNames.size() && !abilityNames.get(i).isEmpty())
            return abilityNames.get(i);
        return "Ability " + (i + 1);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(K_NAME,    displayName);
        tag.m_128405_(K_COUNT,   count);
        tag.m_128379_(K_UNIQUE,  isUnique);
        tag.m_128359_(K_UUID,    entityUuid);
        tag.m_128405_(K_FINGERS, fingers);
        tag.m_128379_(K_SPARED,  spared);
        tag.m_128379_(K_DEFENSIVE, defensive);
        tag.m_128405_(K_SKILL_CNT, skillCount);
        // Exactly 16 slots are written and short lists are padded with "". Names past the
        // sixteenth are dropped.
        for (int i = 0; i < 16; i++)
            tag.m_128359_(K_AB_PRE + i, i < abilityNames.size() ? abilityNames.get(i) : "");
        return tag;
    }

    public static CsmTabEntry fromNbt(CompoundTag tag) {
        String  name    = tag.m_128461_(K_NAME);
        int     count   = tag.m_128451_(K_COUNT);
        boolean unique  = tag.m_128471_(K_UNIQUE);
        String  uuid    = tag.m_128461_(K_UUID);
        int     fing    = tag.m_128451_(K_FINGERS);
        boolean spared  = tag.m_128471_(K_SPARED);
        // An absent key reads as false, so tags that lack this key load as non-defensive.
        boolean defensive = tag.m_128441_(K_DEFENSIVE) && tag.m_128471_(K_DEFENSIVE);
        int     sc      = tag.m_128451_(K_SKILL_CNT);
        List<String> names = new ArrayList<>();
        // Missing slots become "". A two-name entry therefore round-trips to sixteen names, and
        // the fourteen empty ones use the abilityLabel fallback.
        for (int i = 0; i < 16; i++)
            names.add(tag.m_128441_(K_AB_PRE + i) ? tag.m_128461_(K_AB_PRE + i) : "");
        return new CsmTabEntry(name, count, unique, uuid, fing, spared, defensive, names, sc);
    }

    public static CsmTabEntry stackable(String displayName, int count) {
        return new CsmTabEntry(displayName, count, false, "", 0, false, false, List.of(), 0);
    }

    public static CsmTabEntry unique(String displayName, int count,
                                      String entityUuid, CsmMeta.UniqueRecord rec) {
        return new CsmTabEntry(displayName, count, true, entityUuid,
                rec.fingers, rec.spared, rec.defensive, rec.abilityNames, rec.discoveredSkills.size());
    }
}
