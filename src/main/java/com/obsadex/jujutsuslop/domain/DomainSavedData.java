/*
 * Persists domain state for the whole server as one saved-data record: active domain instances
 * keyed by instance id, pending return records keyed by entity id, and a counter that hands out
 * interior anchor points on a fixed grid. get loads the record from the level's data storage under
 * NAME, or creates an empty one if none exists. Every method that changes the maps or the counter
 * marks the record dirty so the game writes it on its next save. m_7176_ and load use the same
 * three keys. Both maps keep insertion order, which fixes the save order and decides which
 * instance byCaster finds first.
 */
package com.obsadex.jujutsuslop.domain;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class DomainSavedData extends SavedData {

    private static final String NAME = "jujutsuslop_domain_instances";
    /**
     * With 1001 columns the centred indexes run from -500 to 500 on each axis, and anchors sit
     * 4096 blocks apart along x and z.
     */
    private static final int INTERIOR_GRID_WIDTH = 1001;
    private static final double INTERIOR_SPACING = 4_096.0D;
    /**
     * 1001 × 1001 = 1,002,001 slots before allocateInteriorAnchor throws.
     */
    private static final long INTERIOR_SLOT_CAPACITY =
            (long) INTERIOR_GRID_WIDTH * INTERIOR_GRID_WIDTH;

    private final Map<UUID, DomainInstance> instances = new LinkedHashMap<>();
    private final Map<UUID, DomainEntryRecord> pendingReturns = new LinkedHashMap<>();
    /**
     * The shown code only ever increases this counter, so removing an instance does not free its
     * slot. It is saved, so slots stay unique across restarts.
     */
    private long nextInteriorSlot;

    public static DomainSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DomainSavedData::load,
                DomainSavedData::new,
                NAME
        );
    }

    public Collection<DomainInstance> instances() {
        return instances.values();
    }

    public Optional<DomainInstance> byId(UUID id) {
        return Optional.ofNullable(instances.get(id));
    }

    /**
     * This is a linear scan; if several instances share a caster, the one inserted earliest wins.
     */
    public Optional<DomainInstance> byCaster(UUID casterId) {
        return instances.values().stream()
                .filter(it -> it.casterId().equals(casterId))
                .findFirst();
    }

    public void put(DomainInstance instance) {
        instances.put(instance.instanceId(), instance);
        m_77762_();
    }

    public Vec3 allocateInteriorAnchor() {
        if (nextInteriorSlot >= INTERIOR_SLOT_CAPACITY) {
            throw new IllegalStateException(
                    "Unlimited Void interior allocation space exhausted"
            );
        }
        long slot = nextInteriorSlot++;
        // Slots fill a row along x first, then move to the next z row. Slot 0 gives indexes (-500,
        // -500), which becomes the anchor (-2,048,000, 2, -2,048,000). Slot 501,000 (500 × 1001 +
        // 500) gives (0, 0), which becomes the anchor (0, 2, 0).
        int xIndex = (int) (slot % INTERIOR_GRID_WIDTH) - INTERIOR_GRID_WIDTH / 2;
        int zIndex = (int) (slot / INTERIOR_GRID_WIDTH) - INTERIOR_GRID_WIDTH / 2;
        // The record is marked dirty even though no instance changed, because the advanced counter
        // must be saved.
        m_77762_();
        return new Vec3(xIndex * INTERIOR_SPACING, 2.0D, zIndex * INTERIOR_SPACING);
    }

    public void queueReturn(DomainEntryRecord record) {
        // Records are keyed by entity id, so a second record for the same entity replaces the
        // first.
        pendingReturns.put(record.entityId(), record);
        m_77762_();
    }

    public Optional<DomainEntryRecord> pendingReturn(UUID entityId) {
        return Optional.ofNullable(pendingReturns.get(entityId));
    }

    public void clearPendingReturn(UUID entityId) {
        if (pendingReturns.remove(entityId) != null) {
            m_77762_();
        }
    }

    /**
     * Returns null, not an empty Optional, when the caster has no instance, so callers must check
     * for it.
     */
    public DomainInstance removeByCaster(UUID casterId) {
        Optional<DomainInstance> found = byCaster(casterId);
        if (found.isEmpty()) {
            return null;
        }
        instances.remove(found.get().instanceId());
        m_77762_();
        return found.get();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (DomainInstance instance : instances.values()) {
            list.add(instance.save());
        }
        tag.m_128365_("Instances", list);
        ListTag pending = new ListTag();
        for (DomainEntryRecord record : pendingReturns.values()) {
            pending.add(record.save());
        }
        tag.m_128365_("PendingReturns", pending);
        tag.m_128356_("NextInteriorSlot", nextInteriorSlot);
        return tag;
    }

    private static DomainSavedData load(CompoundTag tag) {
        DomainSavedData data = new DomainSavedData();
        // 10 is the compound tag type id
        for (Tag entry : tag.m_128437_("Instances", 10)) {
            DomainInstance instance = DomainInstance.load((CompoundTag) entry);
            data.instances.put(instance.instanceId(), instance);
        }
        // A later entry with the same entity id overwrites an earlier one.
        for (Tag entry : tag.m_128437_("PendingReturns", 10)) {
            DomainEntryRecord record = DomainEntryRecord.load((CompoundTag) entry);
            data.pendingReturns.put(record.entityId(), record);
        }
        // A missing key reads as 0, so allocation starts from the first slot.
        data.nextInteriorSlot = tag.m_128454_("NextInteriorSlot");
        return data;
    }
}
