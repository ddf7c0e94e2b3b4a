/*
 * Keeps a player's captured spirits as NBT records inside the player's persistent data. One root
 * compound holds an entries map keyed by spirit UUID string and an order list of those ids in
 * capture order. snapshot turns a live entity into a record, and add stores it; get,
 * orderedRecords and the display grouping methods return normalized copies. Every access starts
 * with getRoot, which fills defaults and runs discovery migration, and every write ends with
 * saveRoot. Reservations are delegated to CsmDeploymentRegistry, and releaseAll spawns everything
 * back into the world and empties the storage.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.progression.MissionCapturedSpirit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class CsmSpiritStorage {

    /**
     * Written into the root on every getRoot call, so any access to the storage stamps this
     * version.
     */
    public static final int DATA_VERSION = 2;

    private static final String ROOT = "jslop_csm_storage";
    private static final String VERSION = "version";
    private static final String ENTRIES = "entries";
    private static final String ORDER = "order";
    /**
     * Sibling key to ROOT in the player's persistent data; this class only ever removes it, in
     * clear, clearReservations and restoreStorage.
     */
    private static final String RESERVED = "jslop_csm_reserved";

    /**
     * Field names inside each stored record; the ID value is also the key in the entries map and
     * the string kept in the order list.
     */
    public static final String ID = "spirit_id";
    public static final String TYPE = "entity_type";
    public static final String STACK_KEY = "stack_key";
    public static final String DISPLAY_NAME = "display_name";
    public static final String UNIQUE = "unique";
    public static final String ENTITY_DATA = "entity_data";
    public static final String FINGERS = "fingers";
    public static final String SPARED = "spared";
    public static final String DEFENSIVE = "defensive";
    public static final String ABILITY_NAMES = "ability_names";
    public static final String DISCOVERED_SKILLS = "discovered_skills";
    public static final String MAX_HEALTH = "max_health";

    /**
     * Keys read from the live entity's persistent data by snapshot and stripped from the saved
     * ForgeData, so they live only in the record's own top-level fields.
     */
    public static final String RUNTIME_FINGERS = "CSM_FINGERS";
    public static final String RUNTIME_SPARED = "CSM_SPARED";
    public static final String RUNTIME_DEFENSIVE = "CSM_DEFENSIVE";
    public static final String RUNTIME_ABILITY_NAMES = "CSM_ABILITY_NAMES";
    public static final String RUNTIME_DISCOVERED_SKILLS = "CSM_DISCOVERED_SKILLS";

    private CsmSpiritStorage() {}

    /**
     * Builds a record from a live spirit without moving or removing it: the entity's save data
     * goes under ENTITY_DATA and its capture flags become top-level fields.
     * CsmCastCooldowns.detach runs before serialization, so whatever it changes on the entity
     * shows up in the saved data.
     */
    public static CompoundTag snapshot(Entity spirit) {
        CsmCastCooldowns.detach(spirit);

        CompoundTag entityData = new CompoundTag();
        // When the entity reports that it could not be saved, capture aborts with an exception
        // instead of storing an incomplete record.
        if (!spirit.m_20223_(entityData)) {
            throw new IllegalStateException("Could not serialize " + spirit.m_20149_());
        }

        // Place, motion and dimension are dropped so the record carries no location; code that
        // spawns it must position it, as releaseAll does.
        entityData.m_128473_("Pos");
        entityData.m_128473_("Motion");
        entityData.m_128473_("Rotation");
        entityData.m_128473_("FallDistance");
        entityData.m_128473_("PortalCooldown");
        entityData.m_128473_("Dimension");

        // Runtime flags come from the live entity, because the ForgeData copy inside entityData is
        // emptied of these keys below.
        CompoundTag runtime = spirit.getPersistentData();
        String type = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_()));
        String stackKey = runtime.m_128461_("CSM_STACK_KEY");
        // Without an explicit stack key the registry id is used; a
        // jujutsucraft:cursed_spirit_grade_31 spirit starts with that string, and normalizeBucket
        // later replaces it with the grade 3 bucket.
        if (stackKey.isEmpty()) stackKey = type;

        boolean unique = runtime.m_128471_("CSM_UNIQUE");
        int fingers = runtime.m_128451_(RUNTIME_FINGERS);
        boolean spared = runtime.m_128471_(RUNTIME_SPARED);
        boolean defensive = runtime.m_128471_(RUNTIME_DEFENSIVE);
        // In NBT, list element type 8 is string and 3 is int; both lists are copied so the record
        // shares no tags with the live entity.
        ListTag abilityNames = runtime.m_128437_(RUNTIME_ABILITY_NAMES, 8).m_6426_();
        ListTag discoveredSkills = runtime.m_128437_(RUNTIME_DISCOVERED_SKILLS, 3).m_6426_();

        // Type 10 is compound. Forge saves entity persistent data under ForgeData, so this strips
        // ownership, deployment and CSM runtime keys from the stored copy only, and the live
        // entity keeps them.
        if (entityData.m_128425_("ForgeData", 10)) {
            CompoundTag forgeData = entityData.m_128469_("ForgeData");
            forgeData.m_128473_("jslop_csm_cast");
            forgeData.m_128473_("jslop_technique_epoch");
            forgeData.m_128473_("jslop_manifestation_owner");
            forgeData.m_128473_("jslop_domain_manifestation");
            forgeData.m_128473_("CSM_DEPLOYED");
            forgeData.m_128473_("JSLOP_CSM_OWNER");
            forgeData.m_128473_("JSLOP_CSM_RECORD_ID");
            forgeData.m_128473_("CSM_UNIQUE");
            forgeData.m_128473_("CSM_STACK_KEY");
            forgeData.m_128473_("OWNER_UUID");
            forgeData.m_128473_("TARGET_UUID");
            forgeData.m_128473_("friend_num");
            forgeData.m_128473_("friend_num_worker");
            forgeData.m_128473_(RUNTIME_FINGERS);
            forgeData.m_128473_(RUNTIME_SPARED);
            forgeData.m_128473_(RUNTIME_DEFENSIVE);
            forgeData.m_128473_(RUNTIME_ABILITY_NAMES);
            forgeData.m_128473_(RUNTIME_DISCOVERED_SKILLS);
            entityData.m_128365_("ForgeData", forgeData);
        }

        // The entity data passes through MissionCapturedSpirit.sanitize here and again in add.
        MissionCapturedSpirit.sanitize(entityData);

        CompoundTag record = new CompoundTag();
        record.m_128359_(ID, spirit.m_20149_());
        record.m_128359_(TYPE, type);
        record.m_128359_(STACK_KEY, stackKey);
        record.m_128359_(DISPLAY_NAME, spirit.m_5446_().getString());
        record.m_128379_(UNIQUE, unique);
        record.m_128405_(FINGERS, fingers);
        record.m_128379_(SPARED, spared);
        record.m_128379_(DEFENSIVE, defensive);
        // Max health is recorded only for living entities; the healing handler infers it when the
        // field is missing.
        if (spirit instanceof LivingEntity living) record.m_128350_(MAX_HEALTH, living.m_21233_());
        record.m_128365_(ABILITY_NAMES, abilityNames);
        record.m_128365_(DISCOVERED_SKILLS, discoveredSkills);
        // The discovery version is carried over as an int and is 0 when the entity has none.
        record.m_128405_("csm_discovery_version", runtime.m_128451_("csm_discovery_version"));
        record.m_128365_(ENTITY_DATA, entityData);
        return normalizeBucket(record);
    }

    /**
     * Puts the listed grade 2 and grade 3 spirit types on two shared stack keys so their
     * non-unique records display as one stack; unique records come back untouched. For example, a
     * non-unique jujutsucraft:cursed_spirit_grade_24 record gets stack_key
     * bucket:cursed_spirit_grade_2 and groups with a grade_21 record. The tag passed in is edited
     * and returned, so callers pass copies when storage must stay as it is.
     */
    private static CompoundTag normalizeBucket(CompoundTag record) {
        if (record.m_128471_(UNIQUE)) return record;
        String bucketKey = switch (record.m_128461_(TYPE)) {
            case "jujutsucraft:cursed_spirit_grade_212",
                 "jujutsucraft:cursed_spirit_grade_211",
                 "jujutsucraft:cursed_spirit_grade_214",
                 "jujutsucraft:cursed_spirit_grade_213",
                 "jujutsucraft:cursed_spirit_grade_215",
                 "jujutsucraft:cursed_spirit_grade_218",
                 "jujutsucraft:cursed_spirit_grade_217",
                 "jujutsucraft:cursed_spirit_grade_26",
                 "jujutsucraft:cursed_spirit_grade_29",
                 "jujutsucraft:cursed_spirit_grade_28",
                 "jujutsucraft:cursed_spirit_grade_25",
                 "jujutsucraft:cursed_spirit_grade_24",
                 "jujutsucraft:cursed_spirit_grade_21" -> "bucket:cursed_spirit_grade_2";

            case "jujutsucraft:cursed_spirit_grade_320",
                 "jujutsucraft:cursed_spirit_grade_322",
                 "jujutsucraft:cursed_spirit_grade_321",
                 "jujutsucraft:cursed_spirit_grade_323",
                 "jujutsucraft:cursed_spirit_grade_310",
                 "jujutsucraft:cursed_spirit_grade_313",
                 "jujutsucraft:cursed_spirit_grade_312",
                 "jujutsucraft:cursed_spirit_grade_314",
                 "jujutsucraft:cursed_spirit_grade_316",
                 "jujutsucraft:cursed_spirit_grade_319",
                 "jujutsucraft:cursed_spirit_grade_318",
                 "jujutsucraft:cursed_spirit_grade_38",
                 "jujutsucraft:cursed_spirit_grade_37",
                 "jujutsucraft:cursed_spirit_grade_39",
                 "jujutsucraft:cursed_spirit_grade_34",
                 "jujutsucraft:cursed_spirit_grade_33",
                 "jujutsucraft:cursed_spirit_grade_35",
                 "jujutsucraft:cursed_spirit_grade_32",
                 "jujutsucraft:cursed_spirit_grade_31" -> "bucket:cursed_spirit_grade_3";
            // Unlisted types keep their current key; when that key is empty nothing is written
            // below.
            default -> record.m_128461_(STACK_KEY);
        };
        String bucket = bucketKey;
        if (!bucket.isEmpty()) record.m_128359_(STACK_KEY, bucket);
        return record;
    }

    /**
     * Returns false and changes nothing when the record is invalid, when CsmCapturePassive blocks
     * its record type or its entity data id, or when the spirit id is already stored.
     */
    public static boolean add(ServerPlayer player, CompoundTag record) {
        if (!isValidRecord(record) || CsmCapturePassive.blocked(record.m_128461_(TYPE))
                || CsmCapturePassive.blocked(record.m_128469_(ENTITY_DATA).m_128461_("id"))) return false;
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        String id = record.m_128461_(ID);
        if (entries.m_128425_(id, 10)) return false;

        // The caller's tag is copied before normalizing, migrating and sanitizing, so the argument
        // itself stays as given.
        record = normalizeBucket(record.m_6426_());
        CsmDiscoveryMigration.record(record);
        MissionCapturedSpirit.sanitize(record.m_128469_(ENTITY_DATA));
        entries.m_128365_(id, record);
        root.m_128365_(ENTRIES, entries);
        // Appending the id keeps capture order for orderedRecords and the display groups.
        ListTag order = root.m_128437_(ORDER, 8);
        order.add(StringTag.m_129297_(id));
        root.m_128365_(ORDER, order);
        // Nothing persists until the root is written back to the player's data.
        saveRoot(player, root);
        return true;
    }

    /**
     * Returns a normalized copy of one record, or null when the id has no compound entry; edits to
     * the result do not reach storage, which is what mutate is for.
     */
    public static CompoundTag get(ServerPlayer player, String spiritId) {
        CompoundTag entries = getRoot(player).m_128469_(ENTRIES);
        return entries.m_128425_(spiritId, 10)
                ? normalizeBucket(entries.m_128469_(spiritId).m_6426_()) : null;
    }

    /**
     * Follows the order list rather than the entries map: listed ids without an entry are skipped,
     * and entries missing from the list are never returned.
     */
    public static List<CompoundTag> orderedRecords(ServerPlayer player) {
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        ListTag order = root.m_128437_(ORDER, 8);
        List<CompoundTag> result = new ArrayList<>(order.size());
        for (int i = 0; i < order.size(); i++) {
            String id = order.m_128778_(i);
            if (entries.m_128425_(id, 10)) {
                result.add(normalizeBucket(entries.m_128469_(id).m_6426_()));
            }
        }
        return result;
    }

    /**
     * Groups records in order of first appearance: each unique record gets its own group, and the
     * others share one group per stack key. With order a (grade_21), b (unique), c (grade_24) the
     * result is [[a, c], [b]].
     */
    public static List<List<CompoundTag>> displayGroups(ServerPlayer player) {
        Map<String, List<CompoundTag>> groups = new LinkedHashMap<>();
        for (CompoundTag record : orderedRecords(player)) {
            String key = record.m_128471_(UNIQUE) ? "unique:" + record.m_128461_(ID) : "stack:" + record.m_128461_(STACK_KEY);
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(record);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Groups the stored records like displayGroups, but without copying their entity data.
     */
    public static List<List<CompoundTag>> displayMetadataGroups(ServerPlayer player) {
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        ListTag order = root.m_128437_(ORDER, 8);
        Map<String, List<CompoundTag>> groups = new LinkedHashMap<>();
        for (int i = 0; i < order.size(); i++) {
            String id = order.m_128778_(i);
            if (!entries.m_128425_(id, 10)) continue;
            // These records lack ENTITY_DATA, so they can be listed but not respawned.
            CompoundTag record = metadata(entries.m_128469_(id));
            String key = record.m_128471_(UNIQUE) ? "unique:" + record.m_128461_(ID) : "stack:" + record.m_128461_(STACK_KEY);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Same lookup as get, but the entity data is left out; returns null when the id is absent.
     */
    public static CompoundTag getMetadata(ServerPlayer player, String id) {
        CompoundTag entries = getRoot(player).m_128469_(ENTRIES);
        return entries.m_128425_(id, 10) ? metadata(entries.m_128469_(id)) : null;
    }

    /**
     * Copies each top-level field except ENTITY_DATA and normalizes only that copy, so the stored
     * entry is never modified.
     */
    private static CompoundTag metadata(CompoundTag stored) {
        CompoundTag copy = new CompoundTag();
        for (String key : stored.m_128431_()) {
            if (!key.equals(ENTITY_DATA)) copy.m_128365_(key, stored.m_128423_(key).m_6426_());
        }
        return normalizeBucket(copy);
    }

    /**
     * Only the flag is written; the stack key is worked out again by normalizeBucket whenever the
     * record is read.
     */
    public static boolean setUnique(ServerPlayer player, String spiritId, boolean unique) {
        return mutate(player, spiritId, record -> record.m_128379_(UNIQUE, unique));
    }

    /**
     * Hands the consumer the stored compound for the id and then saves the root; returns false
     * without calling the consumer when there is no compound entry. The record is neither
     * normalized nor validated after the change.
     */
    public static boolean mutate(ServerPlayer player, String spiritId, Consumer<CompoundTag> mutation) {
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        if (!entries.m_128425_(spiritId, 10)) return false;
        mutation.accept(entries.m_128469_(spiritId));
        root.m_128365_(ENTRIES, entries);
        saveRoot(player, root);
        return true;
    }

    /**
     * Counts each compound entry passed to the consumer, whether or not the consumer changed it,
     * and saves only when at least one was visited. Iteration follows the entries map, not the
     * order list.
     */
    public static int mutateAll(ServerPlayer player, Consumer<CompoundTag> mutation) {
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        int changed = 0;
        for (String id : entries.m_128431_()) {
            if (!entries.m_128425_(id, 10)) continue;
            mutation.accept(entries.m_128469_(id));
            changed++;
        }
        if (changed > 0) {
            root.m_128365_(ENTRIES, entries);
            saveRoot(player, root);
        }
        return changed;
    }

    /**
     * Reading with type 8 gives an empty result when the list is missing or holds another type.
     */
    public static List<String> abilityNames(CompoundTag record) {
        ListTag tags = record.m_128437_(ABILITY_NAMES, 8);
        List<String> result = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) result.add(tags.m_128778_(i));
        return result;
    }

    /**
     * Reading with type 3 gives an empty result when the list is missing or holds another type.
     */
    public static List<Integer> discoveredSkills(CompoundTag record) {
        ListTag tags = record.m_128437_(DISCOVERED_SKILLS, 3);
        List<Integer> result = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) result.add(tags.m_128763_(i));
        return result;
    }

    /**
     * Replaces both lists on the given tag and marks it with discovery version 2. Null names
     * become empty strings, while a null element in skills throws on unboxing. Only the tag passed
     * in is edited, so saving it needs mutate or add.
     */
    public static void putAbilities(CompoundTag record, List<String> names, List<Integer> skills) {
        record.m_128405_("csm_discovery_version", 2);
        ListTag nameTags = new ListTag();
        for (String name : names) nameTags.add(StringTag.m_129297_(name == null ? "" : name));
        ListTag skillTags = new ListTag();
        for (int skill : skills) skillTags.add(IntTag.m_128679_(skill));
        record.m_128365_(ABILITY_NAMES, nameTags);
        record.m_128365_(DISCOVERED_SKILLS, skillTags);
    }

    /**
     * Deletes the entry, rebuilds the order list without every occurrence of the id, saves, and
     * then releases any reservation; returns false with no change when the id is not stored.
     */
    public static boolean remove(ServerPlayer player, String spiritId) {
        CompoundTag root = getRoot(player);
        CompoundTag entries = root.m_128469_(ENTRIES);
        if (!entries.m_128425_(spiritId, 10)) return false;
        entries.m_128473_(spiritId);
        root.m_128365_(ENTRIES, entries);
        ListTag oldOrder = root.m_128437_(ORDER, 8);
        ListTag newOrder = new ListTag();
        for (int i = 0; i < oldOrder.size(); i++) {
            String id = oldOrder.m_128778_(i);
            if (!spiritId.equals(id)) newOrder.add(StringTag.m_129297_(id));
        }
        root.m_128365_(ORDER, newOrder);
        saveRoot(player, root);
        releaseReservation(player, spiritId);
        return true;
    }

    /**
     * A reservation is attempted only for ids that currently have a stored record.
     */
    public static boolean reserve(ServerPlayer player, String spiritId, String purpose) {
        return get(player, spiritId) != null
                && CsmDeploymentRegistry.reserve(player, spiritId, purpose);
    }

    public static void releaseReservation(ServerPlayer player, String spiritId) {
        CsmDeploymentRegistry.release(player, spiritId);
    }

    public static boolean isReserved(ServerPlayer player, String spiritId) {
        return CsmDeploymentRegistry.isReserved(player, spiritId);
    }

    /**
     * Deletes the whole storage root and the reserved key, then clears the player's registry
     * state.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_(ROOT);
        player.getPersistentData().m_128473_(RESERVED);
        CsmDeploymentRegistry.clear(player);
    }

    public static void clearReservations(ServerPlayer player) {
        player.getPersistentData().m_128473_(RESERVED);
        CsmDeploymentRegistry.clearReservations(player);
    }

    /**
     * The copy includes the version and default fields that getRoot fills in.
     */
    public static CompoundTag copyStorage(ServerPlayer player) {
        return getRoot(player).m_6426_();
    }

    /**
     * Stores a copy of the given tag as it is, so later edits to the argument do not reach
     * storage, and drops the reserved key.
     */
    public static void restoreStorage(ServerPlayer player, CompoundTag storage) {
        saveRoot(player, storage.m_6426_());
        player.getPersistentData().m_128473_(RESERVED);
    }

    /**
     * Frees every spirit the player owns and then empties the storage. Stored records are spawned
     * into the player's current level, and deployed spirits owned by the player on any level lose
     * their ownership. Nothing happens when the player is not in a server level.
     */
    public static void releaseAll(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Random random = new Random();
        for (CompoundTag record : orderedRecords(player)) {
            // Rebuilds the entity, with any passengers, from a copy of its saved data; the
            // identity function accepts each loaded entity unchanged. Records that cannot be built
            // are skipped.
            Entity spirit = EntityType.m_20645_(
                    record.m_128469_(ENTITY_DATA).m_6426_(), level, loaded -> loaded);
            if (spirit == null) continue;
            // Places the spirit around the player with a Gaussian offset of standard deviation 2
            // blocks on x and z, 0.5 above the player's y, with a random yaw and the entity's
            // current pitch.
            spirit.m_7678_(player.m_20185_() + random.nextGaussian() * 2.0,
                    player.m_20186_() + 0.5,
                    player.m_20189_() + random.nextGaussian() * 2.0,
                    random.nextFloat() * 360.0F, spirit.m_146909_());
            // Ownership and deployment markers are removed, and invulnerability and disabled AI
            // are switched off, so the spawned spirit acts as a free mob.
            CompoundTag runtime = spirit.getPersistentData();
            runtime.m_128473_("CSM_DEPLOYED");
            runtime.m_128473_("CSM_UNIQUE");
            runtime.m_128473_("CSM_STACK_KEY");
            runtime.m_128473_("OWNER_UUID");
            runtime.m_128473_("TARGET_UUID");
            runtime.m_128473_("friend_num");
            runtime.m_128473_("friend_num_worker");
            runtime.m_128473_("Player");
            spirit.m_20331_(false);
            if (spirit instanceof Mob mob) mob.m_21557_(false);
            level.m_7967_(spirit);
        }

        // Second pass: deployed spirits whose OWNER_UUID matches the player's UUID string, on any
        // server level, stay in the world but lose their flags, owner, target and AI lock.
        String owner = player.m_20149_();
        for (ServerLevel serverLevel : player.f_8924_.m_129785_()) {
            for (Entity spirit : serverLevel.m_8583_()) {
                CompoundTag runtime = spirit.getPersistentData();
                if (!runtime.m_128471_("CSM_DEPLOYED") || !owner.equals(runtime.m_128461_("OWNER_UUID"))) continue;
                runtime.m_128473_("CSM_DEPLOYED");
                runtime.m_128473_("CSM_UNIQUE");
                runtime.m_128473_("OWNER_UUID");
                runtime.m_128473_("TARGET_UUID");
                runtime.m_128473_("friend_num");
                runtime.m_128473_("friend_num_worker");
                runtime.m_128473_("Player");
                if (spirit instanceof Mob mob) {
                    mob.m_6710_(null);
                    mob.m_21557_(false);
                }
            }
        }
        // Clearing comes last, after orderedRecords has already been read for the spawn pass.
        clear(player);
    }

    /**
     * A record needs a non-empty spirit id, a non-empty type and a compound under ENTITY_DATA; a
     * null record is rejected.
     */
    public static boolean isValidRecord(CompoundTag record) {
        return record != null
                && !record.m_128461_(ID).isEmpty()
                && !record.m_128461_(TYPE).isEmpty()
                && record.m_128425_(ENTITY_DATA, 10);
    }

    /**
     * Returns the stored root when there is one, otherwise a new one that persists only once
     * saveRoot writes it. Each call stamps DATA_VERSION, adds an empty entries map and order list
     * (type 9) when missing or of the wrong type, and passes every entry to
     * CsmDiscoveryMigration.record, so every access runs the migration over all entries.
     */
    private static CompoundTag getRoot(Entity player) {
        CompoundTag persistent = player.getPersistentData();
        CompoundTag root = persistent.m_128425_(ROOT, 10) ? persistent.m_128469_(ROOT) : new CompoundTag();
        root.m_128405_(VERSION, DATA_VERSION);
        if (!root.m_128425_(ENTRIES, 10)) root.m_128365_(ENTRIES, new CompoundTag());
        if (!root.m_128425_(ORDER, 9)) root.m_128365_(ORDER, new ListTag());
        CompoundTag entries = root.m_128469_(ENTRIES);
        for (String id : entries.m_128431_()) CsmDiscoveryMigration.record(entries.m_128469_(id));
        return root;
    }

    private static void saveRoot(Entity player, CompoundTag root) {
        player.getPersistentData().m_128365_(ROOT, root);
    }
}
