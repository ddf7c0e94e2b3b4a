/*
 * Finds spirits held in the storage dimension by scanning every living entity there, by slot
 * height or by UUID, and freezes stored entities in place. Slot lookups prefer the exact CSM_YDATA
 * value over an entity's actual height.
 */
package com.obsadex.jujutsuslop.csm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class CsmStorageLookup {
    private CsmStorageLookup() {}

    /**
     * Matches the player's entities at a slot: an entity carrying CSM_YDATA must be within 0.01 of
     * yData, and one without it within 0.5 by its real y. Tagged matches win outright: for yData
     * 64.0, an entity tagged 64.005 is returned, while an untagged one at y 64.3 is returned only
     * when no tagged one matches.
     */
    public static List<Entity> findOwnedAtSlot(
            ServerLevel csmDim, ServerPlayer player, double yData) {
        List<Entity> exact = new ArrayList<>();
        List<Entity> legacy = new ArrayList<>();
        String owner = player.m_20149_();
        for (Entity entity : csmDim.m_8583_()) {
            if (!entity.m_6084_()) continue;
            CompoundTag pd = entity.getPersistentData();
            if (!owner.equals(pd.m_128461_("OWNER_UUID"))) continue;
            if (pd.m_128441_("CSM_YDATA")) {
                if (Math.abs(pd.m_128459_("CSM_YDATA") - yData) < 0.01) exact.add(entity);
            } else if (Math.abs(entity.m_20186_() - yData) < 0.5) {
                legacy.add(entity);
            }
        }
        return exact.isEmpty() ? legacy : exact;
    }

    /**
     * Same slot rule as findOwnedAtSlot, without the owner check.
     */
    public static List<Entity> findAnyAtSlot(ServerLevel csmDim, double yData) {
        List<Entity> exact = new ArrayList<>();
        List<Entity> legacy = new ArrayList<>();
        for (Entity entity : csmDim.m_8583_()) {
            if (!entity.m_6084_()) continue;
            CompoundTag pd = entity.getPersistentData();
            if (pd.m_128441_("CSM_YDATA")) {
                if (Math.abs(pd.m_128459_("CSM_YDATA") - yData) < 0.01) exact.add(entity);
            } else if (Math.abs(entity.m_20186_() - yData) < 0.5) {
                legacy.add(entity);
            }
        }
        return exact.isEmpty() ? legacy : exact;
    }

    /**
     * Returns the first living entity with this UUID whose OWNER_UUID is the player, or null when
     * there is none.
     */
    public static Entity findOwnedByUuid(ServerLevel csmDim, ServerPlayer player, String uuid) {
        String owner = player.m_20149_();
        for (Entity entity : csmDim.m_8583_()) {
            if (entity.m_6084_() && uuid.equals(entity.m_20149_())
                    && owner.equals(entity.getPersistentData().m_128461_("OWNER_UUID"))) return entity;
        }
        return null;
    }

    /**
     * Switches off gravity, zeroes motion, makes the entity invulnerable and, for mobs, disables
     * AI.
     */
    public static void stabilizeStored(Entity entity) {
        entity.m_20242_(true);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20331_(true);
        if (entity instanceof Mob mob) mob.m_21557_(true);
    }
}
