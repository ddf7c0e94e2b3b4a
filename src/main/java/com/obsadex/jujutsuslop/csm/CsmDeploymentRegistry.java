/*
 * Keeps one compound entry per CSM record id in the player's persistent data. A reserved entry
 * holds a purpose; a deployed entry holds the entity's UUID, dimension, chunk and a snapshot copy
 * for recovery. Every public call passes through root(), which stamps the data version and folds
 * the older reserved-only compound into the new one. Deployed entries are turned back into
 * entities on demand by dimension and UUID. The recovery methods hand a lost summon's snapshot
 * back to CsmSpiritStorage and drop its entry.
 */
package com.obsadex.jujutsuslop.csm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Player-owned CSM lifecycle state: reservations, live summons, and deliberate releases. */
public final class CsmDeploymentRegistry {
    private static final String ROOT = "jslop_csm_lifecycle";
    private static final String LEGACY_RESERVED = "jslop_csm_reserved";
    private static final String STATE = "state";
    private static final String PURPOSE = "purpose";
    private static final String ENTITY = "entity_uuid";
    private static final String DIMENSION = "dimension";
    private static final String CHUNK_X = "chunk_x";
    private static final String CHUNK_Z = "chunk_z";
    private static final String SNAPSHOT = "recovery_snapshot";
    private static final String VERSION = "_version";
    private static final String LEGACY_ADOPTED = "jslop_csm_lifecycle_adopted";
    private static final int DATA_VERSION = 2;

    /**
     * Values of the state field; a missing entry reads with an empty state, so it is neither
     * reserved nor deployed.
     */
    public static final String DEPLOYED = "deployed";
    public static final String RESERVED = "reserved";

    private CsmDeploymentRegistry() {}

    /**
     * Returns the root compound after putting it into the player data; callers that change it
     * still put it back afterwards.
     */
    private static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag root = data.m_128469_(ROOT);
        root.m_128405_(VERSION, DATA_VERSION);
        CompoundTag legacy = data.m_128469_(LEGACY_RESERVED);
        for (String id : legacy.m_128431_()) {
            // Tag type 10 is a compound; an id that already has a new-style entry keeps it, so the
            // legacy reservation loses.
            if (!root.m_128425_(id, 10)) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_(STATE, RESERVED);
                entry.m_128359_(PURPOSE, legacy.m_128461_(id));
                root.m_128365_(id, entry);
            }
        }
        // The legacy compound is removed only when it held entries, because an empty one reads the
        // same as an absent one.
        if (!legacy.m_128456_()) data.m_128473_(LEGACY_RESERVED);
        data.m_128365_(ROOT, root);
        return root;
    }

    public static boolean reserve(ServerPlayer player, String recordId, String purpose) {
        CompoundTag root = root(player);
        // Any existing entry blocks the id, whatever its state, so a deployed record cannot be
        // reserved until released.
        if (root.m_128425_(recordId, 10)) return false;
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(STATE, RESERVED);
        entry.m_128359_(PURPOSE, purpose);
        root.m_128365_(recordId, entry);
        player.getPersistentData().m_128365_(ROOT, root);
        return true;
    }

    public static boolean isReserved(ServerPlayer player, String recordId) {
        CompoundTag entry = root(player).m_128469_(recordId);
        return RESERVED.equals(entry.m_128461_(STATE));
    }

    /**
     * Replaces any previous entry for the id, including a reservation, and stores a copy of the
     * snapshot rather than the caller's tag.
     */
    public static void markDeployed(ServerPlayer player, String recordId, CompoundTag recoverySnapshot, Entity entity) {
        CompoundTag root = root(player);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(STATE, DEPLOYED);
        entry.m_128359_(PURPOSE, "summon");
        entry.m_128365_(SNAPSHOT, recoverySnapshot.m_6426_());
        attach(entry, entity);
        root.m_128365_(recordId, entry);
        player.getPersistentData().m_128365_(ROOT, root);
    }

    public static void attachReservedEntity(ServerPlayer player, String recordId, Entity entity) {
        CompoundTag root = root(player);
        // Does nothing for an unknown id and leaves the state alone, so a reserved entry stays
        // reserved after attaching.
        if (!root.m_128425_(recordId, 10)) return;
        CompoundTag entry = root.m_128469_(recordId);
        attach(entry, entity);
        root.m_128365_(recordId, entry);
        player.getPersistentData().m_128365_(ROOT, root);
    }

    private static void attach(CompoundTag entry, Entity entity) {
        // UUID, dimension and chunk are taken at this call and are not updated as the entity later
        // moves.
        entry.m_128359_(ENTITY, entity.m_20149_());
        entry.m_128359_(DIMENSION, entity.m_9236_().m_46472_().m_135782_().toString());
        entry.m_128405_(CHUNK_X, entity.m_146902_().f_45578_);
        entry.m_128405_(CHUNK_Z, entity.m_146902_().f_45579_);
    }

    public static void release(ServerPlayer player, String recordId) {
        CompoundTag root = root(player);
        root.m_128473_(recordId);
        player.getPersistentData().m_128365_(ROOT, root);
    }

    public static void clearReservations(ServerPlayer player) {
        CompoundTag root = root(player);
        // Keys are copied first because entries are removed during the loop.
        for (String id : new ArrayList<>(root.m_128431_())) {
            if (RESERVED.equals(root.m_128469_(id).m_128461_(STATE))) root.m_128473_(id);
        }
        player.getPersistentData().m_128365_(ROOT, root);
    }

    public static void clear(ServerPlayer player) {
        // The adopted flag is kept, so the owner-tag scan does not run again after a clear.
        player.getPersistentData().m_128473_(ROOT);
        player.getPersistentData().m_128473_(LEGACY_RESERVED);
    }

    public static String recordId(Entity entity) {
        return entity.getPersistentData().m_128461_("JSLOP_CSM_RECORD_ID");
    }

    public static List<Entity> deployedEntities(ServerPlayer player) {
        List<Entity> result = new ArrayList<>();
        if (!player.getPersistentData().m_128471_(LEGACY_ADOPTED)) {
            // First access migrates older owner-tagged entities into the player-owned registry.
            String owner = player.m_20149_();
            // The scan covers only entities currently loaded in each level, and the flag is set
            // afterwards regardless of what was found.
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    CompoundTag data = entity.getPersistentData();
                    String id = data.m_128461_("JSLOP_CSM_RECORD_ID");
                    if (!id.isEmpty() && owner.equals(data.m_128461_("JSLOP_CSM_OWNER"))) {
                        // If a snapshot or attach throws for one entity, that entity is skipped
                        // and the scan continues.
                        try { markDeployed(player, id, CsmSpiritStorage.snapshot(entity), entity); }
                        catch (RuntimeException ignored) {}
                    }
                }
            }
            player.getPersistentData().m_128379_(LEGACY_ADOPTED, true);
        }
        CompoundTag root = root(player);
        for (String id : root.m_128431_()) {
            CompoundTag entry = root.m_128469_(id);
            if (!DEPLOYED.equals(entry.m_128461_(STATE))) continue;
            Entity entity = resolve(player, entry);
            // Only loaded, living entities are returned; entries whose entity cannot be found stay
            // in the registry.
            if (entity != null && entity.m_6084_()) result.add(entity);
        }
        return result;
    }

    public static Entity resolveDeployed(ServerPlayer player, String recordId) {
        CompoundTag entry = root(player).m_128469_(recordId);
        // Reserved or unknown ids give null, as do entities that are unloaded or dead.
        if (!DEPLOYED.equals(entry.m_128461_(STATE))) return null;
        Entity entity = resolve(player, entry);
        return entity != null && entity.m_6084_() ? entity : null;
    }

    private static Entity resolve(ServerPlayer player, CompoundTag entry) {
        try {
            // An unparsable dimension or UUID string throws a RuntimeException, which is caught
            // and turned into null.
            ResourceLocation key = new ResourceLocation(entry.m_128461_(DIMENSION));
            ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
            if (level == null) return null;
            return level.m_8791_(UUID.fromString(entry.m_128461_(ENTITY)));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Answers true when the dimension is missing or the entry cannot be parsed. Recovery therefore
     * treats such an entity as lost rather than waiting for a chunk load.
     */
    private static boolean entitiesLoaded(ServerPlayer player, CompoundTag entry) {
        try {
            ResourceLocation key = new ResourceLocation(entry.m_128461_(DIMENSION));
            ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
            if (level == null) return true;
            return level.m_143319_(ChunkPos.m_45589_(entry.m_128451_(CHUNK_X), entry.m_128451_(CHUNK_Z)));
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    public static void recoverMissingDeployments(ServerPlayer player) {
        CompoundTag root = root(player);
        for (String id : new ArrayList<>(root.m_128431_())) {
            CompoundTag entry = root.m_128469_(id);
            // Only deployed entries whose entity cannot be found in its loaded chunk are recovered;
            // reserved entries, live summons and entries in unloaded chunks stay.
            if (!DEPLOYED.equals(entry.m_128461_(STATE)) || resolve(player, entry) != null
                    || !entitiesLoaded(player, entry)) continue;
            CompoundTag snapshot = entry.m_128469_(SNAPSHOT);
            // An entry with an empty snapshot is still removed, and nothing is returned to storage
            // for it.
            if (!snapshot.m_128456_()) CsmSpiritStorage.add(player, snapshot);
            root.m_128473_(id);
        }
        player.getPersistentData().m_128365_(ROOT, root);
    }

    public static boolean recoverUnexpectedRemoval(ServerPlayer player, String recordId) {
        CompoundTag root = root(player);
        if (!root.m_128425_(recordId, 10)) return false;
        CompoundTag entry = root.m_128469_(recordId);
        if (!DEPLOYED.equals(entry.m_128461_(STATE))) return false;
        CompoundTag snapshot = entry.m_128469_(SNAPSHOT);
        // If storage already holds this id, add is skipped and the entry is released. An empty
        // snapshot or a failed add keeps the entry and returns false.
        boolean restored = !snapshot.m_128456_()
                && (CsmSpiritStorage.get(player, recordId) != null || CsmSpiritStorage.add(player, snapshot));
        if (restored) release(player, recordId);
        return restored;
    }
}
