/*
 * Stores and edits the Cursed Spirit Manipulation state kept in a player's persistent data. That
 * state covers the tracked unique entities (finger count, flags and ability slots), the active and
 * targeted unique, a selected-ability index, an ability cooldown, and two lists of extracted
 * techniques: Uzumaki extracts grouped by bundle, and Rika techniques deduplicated by skill and
 * type. Methods that touch the csm_meta compound reach it through root(), which creates it on
 * demand, filters extracts once against CsmExtractionRules and runs the vault migration. Writers
 * change that compound and then store it back with saveRoot. Unique entries are read into
 * immutable UniqueRecord values, and entries below discovery version 2 are repaired on read. The
 * remaining methods check where the player's Rika is and manage the numbered
 * data_cursed_spirit_manipulation slots held directly in persistent data.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.rika.PartialRikaLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * CSM (Cursed Spirit Manipulation) plugin meta-state.
 * <p>
 * Source of truth for everything the plugin tracks:
 * <ul>
 *   <li>Unique/spared-shiki entities (entity-UUID → info record).</li>
 *   <li>Active unique (only one may be out at a time).</li>
 *   <li>Ability-use cooldown.</li>
 * </ul>
 * Lives under {@code player.getPersistentData().csm_meta}.
 */
public final class CsmMeta {
    /**
     * Static holder only; every member is static, so no instance is ever created.
     */
    private CsmMeta() {}

    // ─── Constants ──────────────────────────────────────────────────────────
    public static final int MAX_ABILITIES          = 16;
    /**
     * Upper bound that the UniqueRecord constructor clamps the finger count to.
     */
    public static final int MAX_FINGERS            = 20;
    /** Each finger gives +5% max HP. */
    public static final double FINGER_HP_BONUS_PER = 0.05;
    /** Each finger gives +3% attack damage. */
    public static final double FINGER_ATK_BONUS_PER = 0.03;
    /** Base cooldown between ability uses, in ticks. */
    public static final long   COOLDOWN_TICKS      = 400L;

    // ─── NBT keys (top-level under the "csm_meta" compound) ────────────────
    private static final String ROOT_KEY           = "csm_meta";
    /**
     * List of per-unique compounds, each found by its E_UUID string.
     */
    private static final String ENTRIES_KEY        = "entries";
    /**
     * Entity UUID string of the currently active unique, or "" when none is active.
     */
    private static final String ACTIVE_KEY         = "active_unique";
    /**
     * Absolute game time, in ticks, until which abilities stay on cooldown; an absent key reads as
     * 0, so there is no cooldown.
     */
    private static final String CD_KEY             = "cd_until";
    /**
     * Entity UUID string of the targeted unique, or "" when none is targeted; it is set and
     * cleared the same way as ACTIVE_KEY.
     */
    private static final String TARGET_KEY         = "target_unique";

    // Per-entry sub-keys
    private static final String E_UUID             = "uuid";
    /**
     * Sub-keys written by UniqueRecord.toNbt and read back by fromNbt; they must stay in step or
     * stored records read back as defaults.
     */
    private static final String E_FINGERS          = "fingers";
    private static final String E_SPARED           = "spared";
    private static final String E_DEFENSIVE        = "def";
    /**
     * Ability names are stored one per key, so slot 3 lives under "ab_3" rather than in a list.
     */
    private static final String E_AB_PRE           = "ab_";      // ab_<i>
    /**
     * Int list of discovered skill ids; its length also decides how many ab_ keys are read back.
     */
    private static final String E_SKILLS           = "disc_sk";
    /**
     * Stored index of the chosen ability, with no clamping on write.
     */
    private static final String SEL_ABILITY_KEY    = "sel_ability";

    private static final String UZUMAKI_KEY  = "uzumaki_extracts";   // ListTag of UzumakiExtract entries
    private static final String SEL_UZUMAKI_KEY     = "sel_uzumaki";         // selected extract index (0..N-1)

    // Group counter persisted separately so partial-removal doesn't rewind generation order
    private static final String GROUP_COUNTER_KEY   = "next_uz_group";

    /** ListTag of RikaTechnique entries. */
    private static final String RIKA_TECH_KEY = "rika_techniques";

    // ─── Unique record (in-memory view) ─────────────────────────────────────
    public static final class UniqueRecord {
        /** Clamped to 0..MAX_FINGERS. */
        public final int          fingers;
        /** True if this entity is a spared-Shiki. */
        public final boolean      spared;
        /** True if the player has set this entity to Defensive behavior. */
        public final boolean      defensive;
        /** At least 16 user-named ability slots; "" if unused. */
        public final List<String> abilityNames;
        /** Captured ability ids. */
        public final List<Integer> discoveredSkills;

        /**
         * Builds an immutable record; the inputs are copied so callers can keep editing their own
         * lists.
         */
        public UniqueRecord(int fingers, boolean spared, boolean defensive, List<String> abilityNames, List<Integer> discoveredSkills) {
            // Clamps the finger count into 0..MAX_FINGERS, so 25 becomes 20 and -3 becomes 0.
            this.fingers     = Math.max(0, Math.min(MAX_FINGERS, fingers));
            this.spared      = spared;
            this.defensive   = defensive;
            // Pads the name list with "" up to MAX_ABILITIES, so a record built from 3 names still
            // exposes 16 slots; longer lists are kept whole.
            List<String> n   = new ArrayList<>(abilityNames);
            while (n.size() < MAX_ABILITIES) n.add("");
            this.abilityNames = Collections.unmodifiableList(n);
            // Skill ids are copied as given, with no padding, so their count can differ from the
            // name count.
            this.discoveredSkills     = Collections.unmodifiableList(new ArrayList<>(discoveredSkills));
        }

        /**
         * The with* methods return a new record and never change this one; callers must pass the
         * result back to setRecord for it to be saved.
         */
        public UniqueRecord withFingers(int f)    { return new UniqueRecord(f,       spared, defensive, abilityNames, discoveredSkills); }
        public UniqueRecord withSpared(boolean s) { return new UniqueRecord(fingers, s,      defensive, abilityNames, discoveredSkills); }
        public UniqueRecord withDefensive(boolean d) { return new UniqueRecord(fingers, spared, d, abilityNames, discoveredSkills); }
        /**
         * Grows the name list as needed, so setting slot 20 on a 16-slot record adds slots 16..19
         * as "" before writing slot 20.
         */
        public UniqueRecord withAbilityName(int i, String name) {
            List<String> n = new ArrayList<>(abilityNames);
            while (n.size() <= i) n.add("");
            // A null name is stored as "", which abilityLabel then shows as the generated
            // fallback.
            n.set(i, name == null ? "" : name);
            return new UniqueRecord(fingers, spared, defensive, n, discoveredSkills);
        }
        /**
         * Removes index i from both lists so that a name and its skill id keep sharing one
         * position; later entries shift down by one, and an out-of-range i leaves both lists
         * unchanged.
         */
        public UniqueRecord withAbilityRemoved(int i) {
            List<String> n = new ArrayList<>(abilityNames);
            List<Integer> s = new ArrayList<>(discoveredSkills);
            if (i >= 0 && i < n.size()) n.remove(i);
            if (i >= 0 && i < s.size()) s.remove(i);
            // The constructor pads the name list back to 16, so removing slot 0 of 16 names gives
            // 15 shifted names plus one trailing "".
            return new UniqueRecord(fingers, spared, defensive, n, s);
        }

        /** Returns the stored name for this slot, or a generated fallback. */
        public String abilityLabel(int i) {
            // Uses the stored name only when it is non-empty; an empty or out-of-range slot falls
            // through to the generated label.
            if (i >= 0 && i < abilityNames.size() && !abilityNames.get(i).isEmpty()) {
                return abilityNames.get(i);
            }
            // The generated label is 1-based, so slot 0 reads "Ability 1".
            return "Ability " + (i + 1);
        }

        /**
         * New uniques start with no fingers and are neither spared nor defensive.
         */
        public static UniqueRecord fresh(List<String> names, List<Integer> skills) {
            return new UniqueRecord(0, false, false, names, skills);
        }

        // ─── Serialize ──────────────────────────────────────────────────────
        CompoundTag toNbt(String uuid) {
            // Serializes one record under the given entity UUID for the ENTRIES_KEY list.
            CompoundTag entry = new CompoundTag();
            // Marks the entry as discovery version 2, so migrateEntry skips it on later reads.
            entry.m_128405_("csm_discovery_version", 2);
            entry.m_128359_(E_UUID, uuid);
            entry.m_128405_(E_FINGERS, fingers);
            entry.m_128379_(E_SPARED, spared);
            entry.m_128379_(E_DEFENSIVE, defensive);
            // Writes at least 16 name keys and more when there are more skills; for example 20
            // skills give ab_0..ab_19, with "" where no name exists.
            for (int j = 0; j < Math.max(MAX_ABILITIES, discoveredSkills.size()); j++) {
                entry.m_128359_(E_AB_PRE + j, j < abilityNames.size() ? abilityNames.get(j) : "");
            }
            ListTag sk = new ListTag();
            for (int id : discoveredSkills) sk.add(IntTag.m_128679_(id));
            entry.m_128365_(E_SKILLS, sk);
            return entry;
        }

        /**
         * Rebuilds a record from an entry compound; absent keys read as 0, false or "".
         */
        static UniqueRecord fromNbt(CompoundTag e) {
            int fingers     = e.m_128451_(E_FINGERS);
            boolean spared  = e.m_128471_(E_SPARED);
            // Defensive is true only when the key is present and set.
            boolean def     = e.m_128441_(E_DEFENSIVE) && e.m_128471_(E_DEFENSIVE);
            List<String> names = new ArrayList<>();
            // Reads as many names as the stored skill list is long, but at least 16, matching how
            // toNbt wrote them; missing ab_ keys become "".
            for (int j = 0; j < Math.max(MAX_ABILITIES, e.m_128437_(E_SKILLS, 3).size()); j++) {
                names.add(e.m_128441_(E_AB_PRE + j) ? e.m_128461_(E_AB_PRE + j) : "");
            }
            List<Integer> disc = new ArrayList<>();
            // Skills are read only when a list is stored under E_SKILLS; otherwise the record has
            // no discovered skills.
            if (e.m_128425_(E_SKILLS, 9)) {
                ListTag skList = e.m_128437_(E_SKILLS, 3);
                for (int j = 0; j < skList.size(); j++) disc.add(skList.m_128763_(j));
            }
            // Fingers pass through the constructor, so an out-of-range stored value is clamped on
            // read.
            return new UniqueRecord(fingers, spared, def, names, disc);
        }
    }

    // ─── Root accessor ──────────────────────────────────────────────────────
    private static CompoundTag root(Entity player) {
        // Returns the csm_meta compound, creating an empty one when it is absent or not a
        // compound.
        CompoundTag pd = player.getPersistentData();
        if (!pd.m_128425_(ROOT_KEY, 10)) {
            pd.m_128365_(ROOT_KEY, new CompoundTag());
        }
        CompoundTag root = pd.m_128469_(ROOT_KEY);
        // One-time pass guarded by the extraction_rules_v1 flag; it drops stored Uzumaki and Rika
        // entries whose skill id CsmExtractionRules no longer allows.
        if (!root.m_128471_("extraction_rules_v1")) {
            boolean changed = false;
            for (String key : new String[]{UZUMAKI_KEY, RIKA_TECH_KEY}) {
                ListTag extracts = root.m_128437_(key, 10);
                // Walks the list backwards so that removing index i does not shift entries that
                // are still to be checked.
                for (int i = extracts.size() - 1; i >= 0; i--) {
                    if (!CsmExtractionRules.allowed(extracts.m_128728_(i).m_128451_("sk"))) {
                        extracts.remove(i);
                        changed = true;
                    }
                }
            }
            // Resets the extract selection to 0 only if something was removed, because the old
            // index may now point at a different entry or past the end.
            if (changed) root.m_128405_(SEL_UZUMAKI_KEY, 0);
            // Sets the flag even when nothing changed, so the filter never runs again for this
            // player.
            root.m_128379_("extraction_rules_v1", true);
        }
        // Runs on every access, unlike the guarded filter above.
        CsmDiscoveryMigration.vaults(root);
        return root;
    }
    /**
     * Writes the compound back under ROOT_KEY; every writer below calls it after its edits.
     */
    private static void saveRoot(Entity player, CompoundTag root) {
        player.getPersistentData().m_128365_(ROOT_KEY, root);
    }

    // ─── Unique entries ─────────────────────────────────────────────────────
    /** Returns the record for this entity, or null if it's not a tracked unique. */
    public static UniqueRecord getRecord(Entity player, String entityUuid) {
        // Scans entries in order and returns the first whose uuid matches; a matching entry is
        // migrated in place before it is decoded.
        CompoundTag root = root(player);
        // Without a stored entry list there are no uniques, so the result is null.
        if (!root.m_128425_(ENTRIES_KEY, 9)) return null;
        ListTag list = root.m_128437_(ENTRIES_KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (entityUuid.equals(e.m_128461_(E_UUID))) { migrateEntry(player, e); return UniqueRecord.fromNbt(e); }
        }
        return null;
    }

    /**
     * Replaces the first entry with a matching uuid, or appends one when none matches.
     */
    public static void setRecord(Entity player, String entityUuid, UniqueRecord rec) {
        CompoundTag root = root(player);
        ListTag list = root.m_128425_(ENTRIES_KEY, 9)
                ? root.m_128437_(ENTRIES_KEY, 10)
                : new ListTag();
        for (int i = 0; i < list.size(); i++) {
            if (entityUuid.equals(list.m_128728_(i).m_128461_(E_UUID))) {
                CompoundTag replacement = rec.toNbt(entityUuid);
                CompoundTag old = list.m_128728_(i);
                // toNbt never writes the migration backup, so it is deep-copied from the old entry
                // to keep it across updates.
                if (old.m_128441_("csm_discovery_backup_v1")) replacement.m_128365_("csm_discovery_backup_v1", old.m_128423_("csm_discovery_backup_v1").m_6426_());
                list.set(i, replacement);
                root.m_128365_(ENTRIES_KEY, list); saveRoot(player, root); return;
            }
        }
        // No match was found, so the record is added at the end of the list.
        list.add(rec.toNbt(entityUuid));
        root.m_128365_(ENTRIES_KEY, list);
        saveRoot(player, root);
    }

    /** Removes the entry for this unique from player NBT. */
    public static void removeRecord(Entity player, String entityUuid) {
        // Removes only the first entry with this uuid; a missing list or an unknown uuid changes
        // nothing.
        CompoundTag root = root(player);
        if (!root.m_128425_(ENTRIES_KEY, 9)) return;
        ListTag list = root.m_128437_(ENTRIES_KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            if (entityUuid.equals(list.m_128728_(i).m_128461_(E_UUID))) {
                list.remove(i);
                root.m_128365_(ENTRIES_KEY, list);
                saveRoot(player, root);
                return;
            }
        }
    }

    /**
     * Goes through getRecord, so a pre-version-2 entry is migrated as a side effect.
     */
    public static boolean isUnique(Entity player, String entityUuid) {
        return getRecord(player, entityUuid) != null;
    }

    /** Returns map of every tracked entity UUID → record. */
    public static Map<String, UniqueRecord> getAllEntries(Entity player) {
        // Keeps stored order through LinkedHashMap; entries with an empty uuid are skipped, and a
        // later duplicate uuid replaces the earlier value.
        CompoundTag root = root(player);
        Map<String, UniqueRecord> map = new LinkedHashMap<>();
        if (!root.m_128425_(ENTRIES_KEY, 9)) return map;
        ListTag list = root.m_128437_(ENTRIES_KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            String u = e.m_128461_(E_UUID);
            if (!u.isEmpty()) { migrateEntry(player, e); map.put(u, UniqueRecord.fromNbt(e)); }
        }
        return map;
    }

    // ─── Active unique (one at a time) ──────────────────────────────────────
    public static String getActiveUnique(Entity player) {
        // Returns "" when no active unique is stored.
        return root(player).m_128461_(ACTIVE_KEY);
    }
    public static void setActiveUnique(Entity player, String uuid) {
        CompoundTag root = root(player);
        // A null uuid is stored as "", the same value clearActiveUnique writes.
        root.m_128359_(ACTIVE_KEY, uuid == null ? "" : uuid);
        saveRoot(player, root);
    }
    public static void clearActiveUnique(Entity player) { setActiveUnique(player, ""); }

    // ─── Target unique ──────────────────────────────────────────────────────
    public static String getTargetUnique(Entity player) { return root(player).m_128461_(TARGET_KEY); }
    public static void setTargetUnique(Entity player, String uuid) {
        CompoundTag root = root(player);
        root.m_128359_(TARGET_KEY, uuid == null ? "" : uuid);
        saveRoot(player, root);
    }
    public static void clearTargetUnique(Entity player) { setTargetUnique(player, ""); }

    // ─── Selected ability (0..MAX_ABILITIES-1) ──────────────────────────────
    public static int getSelectedAbility(Entity player) {
        // Returns 0 when nothing has been set.
        return root(player).m_128451_(SEL_ABILITY_KEY);
    }
    public static void setSelectedAbility(Entity player, int idx) {
        CompoundTag root = root(player);
        root.m_128405_(SEL_ABILITY_KEY, idx);
        saveRoot(player, root);
    }

    // ─── Cooldown ───────────────────────────────────────────────────────────
    public static boolean isOnCooldown(Entity player, long gameTime) {
        // True while the given game time is before the stored end time; with no stored end time
        // (0) this is false for any non-negative time.
        return gameTime < root(player).m_128454_(CD_KEY);
    }
    public static long getCooldownTicks(Entity player) {
        // The base length is scaled by the jslop_qoc_cd_level value kept directly in persistent
        // data rather than in csm_meta.
        return CsmAbilityCooldowns.scaled(400, player.getPersistentData().m_128451_("jslop_qoc_cd_level"));
    }
    /** Gametime at which the current cooldown ends. */
    public static long cooldownUntil(Entity player) {
        return root(player).m_128454_(CD_KEY);
    }
    public static void extendCooldown(Entity player, long until) {
        CompoundTag root = root(player);
        // Only ever pushes the end time later; with 1000 stored, extending to 800 keeps 1000 and
        // extending to 1200 stores 1200.
        root.m_128356_(CD_KEY, Math.max(root.m_128454_(CD_KEY), until));
        saveRoot(player, root);
    }
    public static void startCooldown(Entity player, long gameTime) {
        // The new end time is gameTime plus the scaled length, and an end time already later than
        // that is kept.
        extendCooldown(player, gameTime + getCooldownTicks(player));
    }

    /**
     * Repairs an entry written before discovery version 2, keeping a copy of the
     * original under the backup key. Skipped when the entity type can't be resolved.
     */
    private static void migrateEntry(Entity player, CompoundTag entry) {
        // Entries already at version 2 are left as they are.
        if (entry.m_128451_("csm_discovery_version") >= 2) return;
        String uuid = entry.m_128461_(E_UUID), type = "";
        if (player instanceof ServerPlayer sp) {
            // Looks up the entity type first in spirit storage, then in every loaded level by
            // entity UUID.
            CompoundTag stored = CsmSpiritStorage.get(sp, uuid);
            if (stored != null) type = stored.m_128461_("entity_type");
            // A malformed uuid makes UUID.fromString throw IllegalArgumentException, which ends
            // the level search with no type found.
            if (type.isEmpty()) try {
                for (ServerLevel level : sp.f_8924_.m_129785_()) {
                    var e = level.m_8791_(UUID.fromString(uuid));
                    if (e != null) { type = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())); break; }
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // When no type is found, the entry is left unchanged and still below version 2, so the
        // repair is tried again on the next read.
        if (type.isEmpty()) return;
        UniqueRecord old = UniqueRecord.fromNbt(entry);
        CsmDiscoveryMigration.Abilities fixed = CsmDiscoveryMigration.repair(type, old.discoveredSkills, old.abilityNames, false);
        // The copy is taken before the merge so the backup holds the entry exactly as it was.
        CompoundTag backup = entry.m_6426_();
        CompoundTag repaired = new UniqueRecord(old.fingers, old.spared, old.defensive, fixed.names(), fixed.skills()).toNbt(uuid);
        // Merges the repaired keys over the existing entry, so keys that toNbt does not write stay
        // on the entry.
        entry.m_128391_(repaired);
        entry.m_128365_("csm_discovery_backup_v1", backup);
        entry.m_128405_("csm_discovery_version", 2);
    }

    // ─── Uzumaki extracts ────────────────────────────────────────────────────
    /**
     * One entry in a multi-select extraction (one per selected technique, same
     * {@code groupId}). {@code entityType} is the semantic entity-type id
     * (e.g. {@code jujutsucraft:rika}). {@code spiritName} is the vault entry we
     * drew from. {@code label} is the name shown for the slot.
     */
    public static final class UzumakiExtract {
        /**
         * Positive id shared by all entries from one addExtracts call; removeGroup deletes by it.
         */
        public final int skillId;
        public final String entityType;   // semantic ("" if unknown)
        public final String label;        // "" if the source had no name for this skill
        public final int groupId;         // positive; shared across one bundle's entries
        public final String spiritName;   // source spirit name
        /**
         * Null strings become "", so readers never see null; the group id is stored as given.
         */
        public UzumakiExtract(int skillId, String entityType, String label, int groupId, String spiritName) {
            this.skillId    = skillId;
            this.entityType = entityType == null ? "" : entityType;
            this.label      = label      == null ? "" : label;
            this.groupId    = groupId;
            this.spiritName = spiritName == null ? "" : spiritName;
        }
        /**
         * Short keys "sk", "et", "lb", "group" and "spirit" are the stored form; root() reads "sk"
         * when filtering and moveEntry and extractLabel read these lists directly.
         */
        CompoundTag toNbt() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("sk",     skillId);
            t.m_128359_("et",     entityType);
            t.m_128359_("lb",     label);
            t.m_128405_("group",  groupId);
            t.m_128359_("spirit", spiritName);
            return t;
        }
        static UzumakiExtract fromNbt(CompoundTag t) {
            return new UzumakiExtract(
                    t.m_128451_("sk"), t.m_128461_("et"), t.m_128461_("lb"),
                    t.m_128451_("group"), t.m_128461_("spirit"));
        }
    }

    /** Every saved Uzumaki extract, in stored order. */
    public static List<UzumakiExtract> getExtracts(Entity player) {
        // Returns an immutable empty list when no extracts are stored, and a new mutable list
        // otherwise.
        CompoundTag root = root(player);
        if (!root.m_128425_(UZUMAKI_KEY, 9)) return Collections.emptyList();
        ListTag list = root.m_128437_(UZUMAKI_KEY, 10);
        List<UzumakiExtract> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) result.add(UzumakiExtract.fromNbt(list.m_128728_(i)));
        return result;
    }

    /**
     * Appends one group of extracts in a single save. All entries share the same
     * positive {@code groupId}, which is assigned here from a persistent counter
     * so that partial removal doesn't rewind generation order.
     * Skills that can't be extracted from {@code entityType} are skipped.
     * Empty {@code skillIds} is a no-op (nothing written, counter not incremented).
     */
    public static void addExtracts(Entity player, List<Integer> skillIds, String entityType, List<String> labels, String spiritName) {
        if (skillIds.isEmpty()) return;
        CompoundTag root = root(player);
        // Takes the next group id from the persistent counter; with the counter at 4 this bundle
        // becomes group 5, even if every skill below is then skipped.
        int groupId = root.m_128451_(GROUP_COUNTER_KEY) + 1;
        root.m_128405_(GROUP_COUNTER_KEY, groupId);
        ListTag list = root.m_128425_(UZUMAKI_KEY, 9)
                ? root.m_128437_(UZUMAKI_KEY, 10) : new ListTag();
        for (int i = 0; i < skillIds.size(); i++) {
            // Labels are matched to skills by position, so skipping a skill does not shift the
            // labels of the skills after it.
            if (!CsmSkillDiscovery.canExtract(entityType, skillIds.get(i))) continue;
            // A missing label becomes "", which callers replace with a name derived from the skill
            // id.
            String lbl = i < labels.size() ? labels.get(i) : "";
            list.add(new UzumakiExtract(skillIds.get(i), entityType, lbl, groupId, spiritName).toNbt());
        }
        root.m_128365_(UZUMAKI_KEY, list);
        saveRoot(player, root);
    }

    /**
     * Removes every sibling entry with the given {@code groupId}.
     * Clamps {@link #SEL_UZUMAKI_KEY} so the selection can never point past the end of the shorter list.
     */
    public static void removeGroup(Entity player, int groupId) {
        // Does nothing when no extract list exists.
        CompoundTag root = root(player);
        if (!root.m_128425_(UZUMAKI_KEY, 9)) return;
        ListTag list = root.m_128437_(UZUMAKI_KEY, 10);
        // Walks backwards so removals do not skip neighbouring entries.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.m_128728_(i).m_128451_("group") == groupId) list.remove(i);
        }
        root.m_128365_(UZUMAKI_KEY, list);
        int sel = root.m_128451_(SEL_UZUMAKI_KEY);
        // Clamps only when the selection is past the end; for example 5 entries with sel 4 minus a
        // 2-entry group leaves 3 entries and sel 2, and an emptied list gives 0.
        if (sel >= list.size()) root.m_128405_(SEL_UZUMAKI_KEY, Math.max(0, list.size() - 1));
        saveRoot(player, root);
    }

    /**
     * Returns the raw {@code lb} label of the extract at {@code index}, or null if
     * out of bounds. An empty string means the entry is unlabeled (caller should
     * derive a name from {@code sk}).
     */
    public static String extractLabel(Entity player, int index, boolean rika) {
        // The rika flag picks the Rika list; an absent list reads as empty, so any index returns
        // null.
        ListTag list = root(player).m_128437_(rika ? RIKA_TECH_KEY : UZUMAKI_KEY, 10);
        return index >= 0 && index < list.size() ? list.m_128728_(index).m_128461_("lb") : null;
    }

    /**
     * Changes only the label of one Uzumaki entry; an out-of-range index or a missing list changes
     * nothing, and null is stored as "".
     */
    public static void renameExtract(Entity player, int flatIdx, String newLabel) {
        CompoundTag root = root(player);
        if (!root.m_128425_(UZUMAKI_KEY, 9)) return;
        ListTag list = root.m_128437_(UZUMAKI_KEY, 10);
        if (flatIdx < 0 || flatIdx >= list.size()) return;
        // Edits a copy of the entry and writes it back with set.
        CompoundTag entry = list.m_128728_(flatIdx).m_6426_();
        entry.m_128359_("lb", newLabel == null ? "" : newLabel);
        list.set(flatIdx, entry);
        root.m_128365_(UZUMAKI_KEY, list);
        saveRoot(player, root);
    }

    /**
     * Moves one entry within the Uzumaki or Rika list; it returns false when the list is missing,
     * the source index is out of range, or the clamped target equals the source.
     */
    public static boolean moveEntry(Entity player, boolean rika, int from, int to) {
        CompoundTag root = root(player);
        String key = rika ? RIKA_TECH_KEY : UZUMAKI_KEY;
        if (!root.m_128425_(key, 9)) return false;
        ListTag list = root.m_128437_(key, 10);
        if (from < 0 || from >= list.size()) return false;
        // Clamps the target into range, so moving to 99 in a 4-entry list moves to index 3.
        to = Math.max(0, Math.min(list.size() - 1, to));
        if (to == from) return false;
        Tag moved = list.remove(from);
        list.add(to, moved);
        root.m_128365_(key, list);
        // The single selection index is kept for the Rika list while Rika is deployed and for the
        // Uzumaki list otherwise, so it is adjusted only when the moved list is the one it refers
        // to.
        if (rika == isRikaDeployed(player)) {
            // Keeps the selection on the same entry; moving 1 to 3 turns sel 2 into 1, moving 3 to
            // 1 turns sel 2 into 3, and sel 1 in the first case follows the entry to 3.
            int sel = root.m_128451_(SEL_UZUMAKI_KEY);
            if (sel == from) sel = to;
            else if (from < sel && sel <= to) sel--;
            else if (to <= sel && sel < from) sel++;
            root.m_128405_(SEL_UZUMAKI_KEY, sel);
        }
        saveRoot(player, root);
        return true;
    }

    /** Currently-selected Uzumaki extract index. */
    public static int getSelectedUzumaki(Entity player) {
        return root(player).m_128451_(SEL_UZUMAKI_KEY);
    }
    public static void setSelectedUzumaki(Entity player, int idx) {
        CompoundTag root = root(player);
        root.m_128405_(SEL_UZUMAKI_KEY, idx);
        saveRoot(player, root);
    }

    // ─── Rika techniques ────────────────────────────────────────────────────
    public static final class RikaTechnique {
        /**
         * Unlike UzumakiExtract, a Rika technique has no group id, and stored entries are unique
         * by skill id and entity type.
         */
        public final int    skillId;
        public final String entityType;  // semantic ("" if unknown)
        public final String label;       // "" = unlabeled, caller derives name
        public final String spiritName;  // source spirit name
        public RikaTechnique(int skillId, String entityType, String label, String spiritName) {
            this.skillId    = skillId;
            this.entityType = entityType == null ? "" : entityType;
            this.label      = label      == null ? "" : label;
            this.spiritName = spiritName == null ? "" : spiritName;
        }
        CompoundTag toNbt() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("sk", skillId); t.m_128359_("et", entityType); t.m_128359_("lb", label); t.m_128359_("spirit", spiritName);
            return t;
        }
        static RikaTechnique fromNbt(CompoundTag t) {
            return new RikaTechnique(t.m_128451_("sk"), t.m_128461_("et"), t.m_128461_("lb"), t.m_128461_("spirit"));
        }
    }

    /**
     * Returns an immutable empty list when nothing is stored, and a new mutable list otherwise.
     */
    public static List<RikaTechnique> getRikaTechniques(Entity player) {
        CompoundTag root = root(player);
        if (!root.m_128425_(RIKA_TECH_KEY, 9)) return Collections.emptyList();
        ListTag list = root.m_128437_(RIKA_TECH_KEY, 10);
        List<RikaTechnique> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) result.add(RikaTechnique.fromNbt(list.m_128728_(i)));
        return result;
    }

    public static void addRikaTechniques(Entity player, List<Integer> skillIds, String entityType, List<String> labels, String spiritName) {
        // Empty input writes nothing.
        if (skillIds.isEmpty()) return;
        CompoundTag root = root(player);
        ListTag list = root.m_128425_(RIKA_TECH_KEY, 9)
                ? root.m_128437_(RIKA_TECH_KEY, 10) : new ListTag();
        for (int i = 0; i < skillIds.size(); i++) {
            int skillId = skillIds.get(i);
            // Skills that can't be extracted from this entity type are skipped, as in addExtracts.
            if (!CsmSkillDiscovery.canExtract(entityType, skillId)) continue;
            boolean duplicate = false;
            // Checks against the whole list, including entries added earlier in this call, so a
            // skill repeated in the input is stored once.
            for (int j = 0; j < list.size(); j++) {
                CompoundTag existing = list.m_128728_(j);
                if (existing.m_128451_("sk") == skillId && existing.m_128461_("et").equals(entityType)) { duplicate = true; break; }
            }
            if (!duplicate) {
                // Labels stay matched to skillIds by position, whether earlier skills were skipped
                // or not.
                String lbl = i < labels.size() ? labels.get(i) : "";
                list.add(new RikaTechnique(skillId, entityType, lbl, spiritName).toNbt());
            }
        }
        root.m_128365_(RIKA_TECH_KEY, list);
        saveRoot(player, root);
    }

    /**
     * Removes the entry at one flat index; out-of-range indexes and a missing list are ignored.
     */
    public static void removeRikaTechnique(Entity player, int flatIdx) {
        CompoundTag root = root(player);
        if (!root.m_128425_(RIKA_TECH_KEY, 9)) return;
        ListTag list = root.m_128437_(RIKA_TECH_KEY, 10);
        if (flatIdx < 0 || flatIdx >= list.size()) return;
        list.remove(flatIdx);
        root.m_128365_(RIKA_TECH_KEY, list);
        saveRoot(player, root);
    }

    public static void renameRikaTechnique(Entity player, int flatIdx, String newLabel) {
        CompoundTag root = root(player);
        if (!root.m_128425_(RIKA_TECH_KEY, 9)) return;
        ListTag list = root.m_128437_(RIKA_TECH_KEY, 10);
        if (flatIdx < 0 || flatIdx >= list.size()) return;
        // Same copy-and-replace label edit as renameExtract, applied to the Rika list.
        CompoundTag entry = list.m_128728_(flatIdx).m_6426_();
        entry.m_128359_("lb", newLabel == null ? "" : newLabel);
        list.set(flatIdx, entry);
        root.m_128365_(RIKA_TECH_KEY, list);
        saveRoot(player, root);
    }

    // ─── Rika plant/unplant tracking ────────────────────────────────────────
    /**
     * Whether the Rika owned by {@code player} is currently deployed.
     * Checks the partial-Rika lifecycle first; with the CSM technique it looks at
     * the deployed entities, otherwise it scans every level except the CSM
     * dimension for a live Rika whose OWNER_UUID matches the player.
     */
    public static boolean isRikaDeployed(Entity player) {
        player.getPersistentData();
        // A partially present Rika counts as deployed before any entity lookup.
        if (PartialRikaLifecycle.isPresent(player)) return true;
        // Only server players can be checked; any other entity reports not deployed.
        if (player instanceof ServerPlayer sp && sp.m_20194_() != null) {
            // Technique holders are checked only against their registered deployed entities, so a
            // Rika outside that registry does not count for them.
            if (CsmTechnique.hasTechnique(sp)) {
                for (Entity e : CsmDeploymentRegistry.deployedEntities(sp)) {
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()); if (RIKA_RL.equals(rl) || RIKA_2_RL.equals(rl)) return true;
                }
                return false;
            }
            // Other players match by comparing the OWNER_UUID persistent string on each entity
            // with the player's UUID string.
            String pid = player.m_20149_();
            for (ServerLevel lvl : sp.m_20194_().m_129785_()) {
                // Skips the CSM dimension, because a Rika there counts as stored (see
                // hasRikaStored), not deployed.
                if (CSM_DIM_RL.equals(lvl.m_46472_().m_135782_())) continue;
                for (Entity e : lvl.m_8583_()) {
                    // Entities that are no longer alive are ignored.
                    if (!e.m_6084_()) continue;
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                    if ((!RIKA_RL.equals(rl) && !RIKA_2_RL.equals(rl)) || !pid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) continue;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** True if the player's Rika is held in spirit storage or inside the CSM dimension. */
    public static boolean hasRikaStored(Entity player) {
        // Returns false for anything that is not a server player attached to a server.
        if (player instanceof ServerPlayer sp && sp.m_20194_() != null) {
            if (CsmTechnique.hasTechnique(sp)) {
                // Technique holders count as storing Rika only when a spirit-storage record has
                // either Rika entity type.
                for (CompoundTag record : CsmSpiritStorage.orderedRecords(sp)) {
                    String type = record.m_128461_("entity_type");
                    if (RIKA_RL.toString().equals(type) || RIKA_2_RL.toString().equals(type)) return true;
                }
                return false;
            }
            ServerLevel csmDim = sp.m_20194_().m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, CSM_DIM_RL));
            // Returns false when the CSM dimension level can't be found on this server.
            if (csmDim == null) return false;
            String pid = player.m_20149_();
            // Otherwise looks for a live Rika of either type in the CSM dimension whose OWNER_UUID
            // matches the player.
            for (Entity e : csmDim.m_8583_()) {
                if (!e.m_6084_()) continue;
                ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                if ((!RIKA_RL.equals(rl) && !RIKA_2_RL.equals(rl)) || !pid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Both Rika variants are treated alike by every check above.
     */
    private static final ResourceLocation RIKA_RL     = new ResourceLocation("jujutsucraft", "rika");
    private static final ResourceLocation RIKA_2_RL   = new ResourceLocation("jujutsucraft", "rika_2");
    private static final ResourceLocation CSM_DIM_RL  = new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension");

    /**
     * Returns the first slot index (1..100) whose value is missing or zero.
     * Returns -1 if all 100 slots are taken.
     */
    public static int nextFreeJjcSlot(Entity player) {
        // Works on numbered keys data_cursed_spirit_manipulation1 to 100 kept directly in
        // persistent data, not in csm_meta.
        CompoundTag pd = player.getPersistentData();
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            // A slot stored as 0 counts as free, the same as an absent one.
            if (!pd.m_128441_(key) || pd.m_128459_(key) == 0) return n;
        }
        return -1;
    }

    /**
     * Highest value in use among the leading occupied spirit slots, or 0 if none.
     * The scan stops at the first missing or zero slot.
     */
    public static int highestUsedYData(Entity player) {
        // With slots 3, 8 and 5 followed by a zero, the result is 8; slots after the first gap are
        // never read.
        CompoundTag pd = player.getPersistentData();
        int max = 0;
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            // Stored values are doubles and are cut to int before comparing, so 7.9 counts as 7.
            int y = (int) pd.m_128459_(key);
            if (y == 0) break;
            if (y > max) max = y;
        }
        return max;
    }

    /**
     * Returns the 1-indexed JJC slot whose value equals {@code yData},
     * or -1 if none has that value. The first missing slot stops the scan.
     */
    public static int findSlotByYData(Entity player, int yData) {
        CompoundTag pd = player.getPersistentData();
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            if ((int) pd.m_128459_(key) == yData) return n;
        }
        return -1;
    }

    /** Double-variant; matches within a tolerance of 0.01. */
    public static int findSlotByYData(Entity player, double yData) {
        CompoundTag pd = player.getPersistentData();
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            // A slot matches when it is within 0.01 of yData, so 4.005 matches 4.0 and 4.02 does
            // not.
            if (Math.abs(pd.m_128459_(key) - yData) < 0.01) return n;
        }
        return -1;
    }

    /**
     * Re-packs all occupied JJK slots to low indices (contiguous run),
     * preserving their names/summon-index, and writes an empty slot right after them.
     */
    public static void compactJjcSlots(Entity player) {
        // Reads the value, _name and _num keys of each slot until the first missing one, keeping
        // only non-zero slots in their original order.
        CompoundTag pd = player.getPersistentData();
        List<double[]> slots = new ArrayList<>();
        List<String>   names = new ArrayList<>();
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double y = pd.m_128459_(key);
            if (y == 0) continue;
            slots.add(new double[]{y, pd.m_128459_(key + "_num")});
            names.add(pd.m_128461_(key + "_name"));
        }
        // Rewrites the kept slots from slot 1 up; slots 1=5, 2=0, 3=7 become 1=5 and 2=7, each
        // carrying its own name and num.
        for (int i = 0; i < slots.size(); i++) {
            int n = i + 1;
            pd.m_128347_("data_cursed_spirit_manipulation"         + n,       slots.get(i)[0]);
            pd.m_128359_("data_cursed_spirit_manipulation"         + n + "_name", names.get(i));
            pd.m_128347_("data_cursed_spirit_manipulation"         + n + "_num",  slots.get(i)[1]);
        }
        // Zeroes the slot just after the packed run, unless all 100 are used, so scans that stop
        // at a zero slot end there.
        int sentinel = slots.size() + 1;
        if (sentinel <= 100) {
            pd.m_128347_("data_cursed_spirit_manipulation"         + sentinel,       0.0);
            pd.m_128359_("data_cursed_spirit_manipulation"         + sentinel + "_name", "");
            pd.m_128347_("data_cursed_spirit_manipulation"         + sentinel + "_num",  0.0);
        }
    }
}
